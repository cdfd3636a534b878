/*
 * Shows a paged, pull-to-refresh history of hospital jaundice readings for one baby, fetched from
 * the server's HospitalJaundice.Page call fifteen records at a time. Each successful page is
 * appended to mResultValueList, then ItemAdapter rebuilds mConvertList from it, sorts it newest
 * first and marks the first row of each date so that row draws a date header. Readings are shown
 * in mg/dL or μmol/L according to a stored preference, and are converted when a record's own unit
 * differs. For mother accounts a swipe menu removes a row locally at once and then asks the server
 * to delete it, reloading everything if that fails. initControl must run before initializ, because
 * loading uses the views that initControl looks up.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.SwipeMenu;
import com.handmark.pulltorefresh.library.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.SwipeMenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UIEventListener so the controller can deliver progress-list retry events, which
 * handleUIEvent answers with a full reload.
 */
public class HistoryHospitalJaundiceFragment extends Fragment implements UIEventListener{
    private Activity mAttach = null;
    private View mContainer = null;

    /**
     * Display unit switch: true shows mg/dL and false shows μmol/L. It is read from preferences in
     * onAttach and defaults to true.
     */
    private boolean bIsMgdL= true;
    private PullToRefreshSwipeMenuListView mListView = null;
    private ItemAdapter mAdapter = null;
    /**
     * Next page to request, counted from 1. initControl and onRefresh reset it to 1, and each page
     * that arrives increments it, so after page 1 has loaded it holds 2.
     */
    private int mPageIndex = 1;
    /**
     * Page count taken from the last response's PageValue. onLoadMore compares mPageIndex against
     * it.
     */
    private int mTotalPageCount;
    private Calendar mCalendar = Calendar.getInstance();
    private String mCurrentDate;
    private String mCurrentDay;
    private BabyInfoItem mItem;
    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;
    /**
     * Raw records from every page loaded so far, in server order, and null until the first
     * successful page. mConvertList is rebuilt from this list, so a removal must also be made here
     * or the row comes back on the next rebuild.
     */
    private List<hospitalJaundiceItem> mResultValueList = null;
    private SharedPreferences spUserSet;
    private ProgressListBar mProgressListBar;
    /**
     * Sorted display rows for ItemAdapter. Positions passed to list callbacks index into this
     * list.
     */
    public List<Value> mConvertList = new ArrayList<Value>();


    /**
     * Shape of one record in the ResultValue JSON array. getView treats UnitType 1 as a value in
     * μmol/L and UnitType 0 as a value in mg/dL.
     */
    private static class hospitalJaundiceItem {
        public int HospitalJaundiceId;
        public String RecordDate;
        public String RecordTime;
        public String Value;
        public int UnitType;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = activity;
        MobileApplication application = (MobileApplication)mAttach.getApplication();
        mApp = application;
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        // Mode 0 is private. The unit preference is read only here, so a change made elsewhere
        // shows only after the fragment is attached again.
        spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile, 0);
        bIsMgdL = spUserSet.getBoolean(Constants.IsMgdL, true);
        // The baby comes from the activity's "Item" extra, falling back to the application's
        // current baby. If both are null, initializ loads nothing.
        mItem = (BabyInfoItem)mAttach.getIntent().getSerializableExtra("Item");
        if (mItem == null)
        {
            mItem = mApp.getBabyInfo();
        }
        String format = "yyyy-MM-dd";
        mCurrentDate = DateFormat.format(format, mCalendar).toString();
        // Keeps the text after the last dash, which for a yyyy-MM-dd string is the two day digits.
        mCurrentDay = mCurrentDate.substring(mCurrentDate.lastIndexOf("-") + 1);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_hospital_jaundice, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initializ reads mContainer and the list view fields that initControl sets, so the two
        // calls must stay in this order.
        initControl();
        initializ();
    }

    /**
     * Resets paging and the list view, then wires the swipe menu and the pull listeners. It runs
     * on first display, on retry events and after a failed delete, each time followed by
     * initializ.
     */
    private void initControl() {
        mContainer = getView();
        mPageIndex = 1;
        if (mAdapter != null) {
            // The old adapter is emptied and notified before it is dropped, so the list view stops
            // showing stale rows. A new adapter is created when the next page arrives.
            mConvertList.clear();
            mAdapter.notifyDataSetChanged();
        }
        mAdapter = null;
        mListView = (PullToRefreshSwipeMenuListView) mContainer.findViewById(R.id.list5);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);

        // Only mother accounts get the swipe-to-delete menu. Other roles can browse but cannot
        // delete.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            mAttach.getApplicationContext());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                            0x3F, 0x25)));
                    // set item width
                    deleteItem.setWidth(Util.dip2px(mAttach, 90));
                    // set item title
                    deleteItem.setTitle(getString(R.string.btn_delete_txt));
                    // set item title fontsize
                    deleteItem.setTitleSize(18);
                    // set item title font color
                    deleteItem.setTitleColor(Color.WHITE);
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            };
            // set creator
            mListView.setMenuCreator(creator);


            // listen for item click events
            mListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // Index 0 is the delete item, the only item the creator adds.
                    if(index==0){
                        if (position < mConvertList.size()) {
                            final int hospitalJaundiceId = mConvertList.get(position).HospitalJaundiceId;

                            // If this row carried the date header and the next row shares its
                            // date, that row must now draw the header. When the dates differ, the
                            // flag is already true, so setting it again changes nothing.
                            if (mConvertList.get(position).isShowTitle) {
                                if (position + 1 < mConvertList.size()) {
                                    Value iValue = mConvertList.get(position + 1);
                                    iValue.isShowTitle = true;
                                }
                            }
                            // mConvertList is sorted, so find the matching raw item by id
                            for (int i = 0; i < mResultValueList.size(); i++) {
                                if (mResultValueList.get(i).HospitalJaundiceId == hospitalJaundiceId) {
                                    mResultValueList.remove(i);
                                    break;
                                }
                            }
                            // Both lists are updated before notifying, so a later notifyData
                            // rebuild cannot restore the row.
                            mConvertList.remove(position);
                            mAdapter.notifyDataSetChanged();

                            // The row disappears before the request is sent. Success is shown
                            // when the server answers; on failure the list is reloaded.
                            RequestParams iParams = new RequestParams();
                            iParams.put("hospitalJaundiceId", hospitalJaundiceId);

                            // The reply's JSON field ResultType equal to 1 means the server
                            // removed the record.
                            HttpPostRequest.post(mAttach, "HospitalJaundice.Delete", iParams.toString(), new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    try {
                                        if (Integer.valueOf(new JSONObject(new String(bytes)).getString("ResultType")) == 1) {
                                            Toast.makeText(mAttach, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A reply without ResultType 1, or one that cannot be parsed,
                                    // is handled as a failure.
                                    onFailure(i, headers, bytes, null);
                                }

                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                    Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                                    // The reload runs only while the fragment still has a view,
                                    // because initControl finds its widgets through getView.
                                    if (getView() != null) {
                                        initControl();
                                        initializ();
                                    }
                                }
                            });
                        }
                    }
                }
            });
            mListView.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {

                @Override
                public void onSwipeStart(int position) {
                    // swipe start
                }

                @Override
                public void onSwipeEnd(int position) {
                    // swipe end
                }
            });
        }
        mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // A pull down reloads from the first page. A pull up requests page mPageIndex and
                // appends to the list; mTotalPageCount stays 0 until the first page arrives, so a
                // pull up before then only closes the progress bar.
                if (mItem != null) {
                    // initializ then clears the raw records, so page 1 replaces everything instead
                    // of being appended.
                    mPageIndex = 1;
                    initializ();
                } else {
                    if (mRequestHandle != null) {
                        DialogUtil.dismiss(mRequestHandle.getTag());
                    }
                    mProgressListBar.close(true);
                }
            }

            @Override
            public void onLoadMore() {
                // Example: after page 2 of 3 arrives, mPageIndex is 3, so load-more fetches page
                // 3. Afterwards it is 4, and further pulls only close the bar.
                if (mItem != null && mPageIndex <= mTotalPageCount) {
                    getHospitalJaundiceList(false);
                } else {
                    if (mRequestHandle != null) {
                        DialogUtil.dismiss(mRequestHandle.getTag());
                    }
                    mProgressListBar.close(true);
                }
            }
        });

    }


    /**
     * Clears the raw records and requests page mPageIndex; callers set it to 1 first. With no baby
     * it returns before the progress bar is looked up.
     */
    private void initializ() {
        if (mItem == null) {
            return;
        }

        if (mResultValueList != null) {
            mResultValueList.clear();
        }
        mProgressListBar = (ProgressListBar) mContainer.findViewById(R.id.progressbar5);
        getHospitalJaundiceList(true);
    }

    private void getHospitalJaundiceList(boolean isRefresh) {
        RequestParams iParams = new RequestParams();
        iParams.put("BabyInfoId", mItem.BabyInfoId);
        // Page is sent as a string and Size as a number, so each request asks for at most 15
        // records.
        iParams.put("Page", mPageIndex+"");
        iParams.put("Size", 15);

        mProgressListBar.show();
        HttpPostRequest.post(mAttach, "HospitalJaundice.Page", iParams.toString(), mAsyncHttpResponseHandler);
    }


    /**
     * Shared by every page request. On ResultType 1 it appends the page to mResultValueList,
     * advances mPageIndex, stores the page count and refreshes or creates the adapter.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            mProgressListBar.close(true);
            if (responseBody == null) {
                // A null body closes the bar again in its failure state and shows the data error
                // toast.
                mProgressListBar.close(false);
                Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            } else {
                try {

                    String str = new String(responseBody);
                    JSONObject obj = new JSONObject(str);
                    int resultType = Integer.valueOf(obj.getString("ResultType"));
                    // Any other result type leaves the list as it is.
                    if (resultType == 1) {
                        mProgressListBar.close(true);
                        if (mResultValueList == null) {
                            mResultValueList = new ArrayList<hospitalJaundiceItem>();
                        }
                        JSONObject obj_pagevalue = new JSONObject(obj.getString("PageValue"));
                        mTotalPageCount = obj_pagevalue.getInt("TotalPageCount");

                        // The anonymous TypeToken subclass keeps the generic List element type, so
                        // the ResultValue array is read into hospitalJaundiceItem objects.
                        Type listType = new TypeToken<List<hospitalJaundiceItem>>() {
                        }.getType();
                        List<hospitalJaundiceItem> list = (List<hospitalJaundiceItem>) Json.JsonToObject(obj.getString("ResultValue"), listType);
                        // Advanced only after a page parses, so a failed page is requested again
                        // on the next load-more.
                        mPageIndex++;
                        mResultValueList.addAll(list);
                        // No adapter is made while nothing has loaded. Once one exists, it is
                        // refreshed even when the list is empty, so an emptied list is redrawn.
                        if (mResultValueList.size() > 0 || mAdapter != null) {
                            if (mAdapter == null) {
                                mAdapter = new ItemAdapter();
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyData();
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            mProgressListBar.close(false);
        }

    };

    /**
     * Shows mConvertList. Its constructor and notifyData both rebuild that list from all raw
     * records, rather than adding only the newest page.
     */
    private class ItemAdapter extends BaseAdapter {
        public ItemAdapter() {
            AddDatatoList();
        }

        public void notifyData() {
            AddDatatoList();
            this.notifyDataSetChanged();
        }

        /**
         * Parses "RecordDate RecordTime" with the yyyy-MM-dd HH:mm pattern and compares right to
         * left, so newer records sort first. A time such as 08:30:15 still parses, because parsing
         * stops after the minutes.
         */
        public final Comparator<Value> BY_DATE = new Comparator<Value>() {
            public int compare(Value left, Value right) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                    Date date_left = dateFormat.parse(left.RecordDate + " " + left.RecordTime);
                    Date date_right = dateFormat.parse(right.RecordDate + " " + right.RecordTime);
                    return date_right.compareTo(date_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If either string fails to parse, the left row is reported as coming first.
                return -1;
            }
        };

        /**
         * Copies each raw record into a fresh Value, sorts the copies, then flags header rows.
         * Because the Values are new, every isShowTitle starts false on each rebuild.
         */
        private void AddDatatoList() {
            mConvertList.clear();
            Value iValue;
            for (int i = 0; i < mResultValueList.size(); i++) {
                hospitalJaundiceItem iItem = mResultValueList.get(i);
                iValue = new Value();
                iValue.HospitalJaundiceId = iItem.HospitalJaundiceId;
                iValue.RecordDate = iItem.RecordDate;
                iValue.RecordTime = iItem.RecordTime;
                iValue.Value = iItem.Value;
                iValue.UnitType = iItem.UnitType;
                mConvertList.add(iValue);
            }

            Collections.sort(mConvertList, BY_DATE);
            // Example: sorted dates A, A, B give headers on rows 0 and 2. Row 1 gets none because
            // it matches the date of row 0.
            for (int j = 0; j < mConvertList.size(); j++) {
                iValue = mConvertList.get(j);
                if (j == 0) {
                    iValue.isShowTitle = true;
                } else {
                    Value iPvValue = mConvertList.get(j - 1);
                    if (!iPvValue.RecordDate.equals(iValue.RecordDate)) {
                        iValue.isShowTitle = true;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mConvertList.size();
        }

        @Override
        public Object getItem(int position) {
            return mConvertList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a row view through its ViewHolder tag, then fills in the month and day, the date
         * header when the row is flagged, the time, and the reading in the chosen unit.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mAttach).inflate(R.layout.list_item_jaundice1, parent, false);
                holder.month = (TextView) convertView.findViewById(R.id.tv_month);
                holder.day = (TextView) convertView.findViewById(R.id.tv_day);
                holder.subDay = (TextView) convertView.findViewById(R.id.tv_subday);
                holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.title_layout);
                holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.type = (TextView) convertView.findViewById(R.id.tv_type);
                holder.value = (TextView) convertView.findViewById(R.id.tv_value);
                holder.line = convertView.findViewById(R.id.divider);
                holder.lineLeft = convertView.findViewById(R.id.date_divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Value iValue = mConvertList.get(position);

            // The fixed offsets assume RecordDate is yyyy-MM-dd: characters 5 to 6 are the month
            // and 8 to 9 the day. A shorter string throws here.
            String iDay = iValue.RecordDate.substring(8, 10);
            String iMonth = iValue.RecordDate.substring(5, 7);
            holder.month.setText(iMonth + getString(R.string.month));
            holder.day.setText(iDay + getString(R.string.day));
            if (iValue.isShowTitle) {
                holder.lineLeft.setVisibility(View.VISIBLE);
                holder.titleLayout.setVisibility(View.VISIBLE);
                String iDateDiffoStr = null;
                if (!Util.isEmpty(iValue.RecordDate)) {
                    int iDateDiffo = Util.dateDiff(iValue.RecordDate);
                    // The label depends on Util.dateDiff: 0, 1 and 2 get the today, yesterday and
                    // day-before strings, any other value below 5 gets the number with a days-ago
                    // suffix, and anything else hides the label.
                    if (iDateDiffo == 0)
                        iDateDiffoStr = getString(R.string.today);
                    else if (iDateDiffo == 1)
                        iDateDiffoStr = getString(R.string.yesterday);
                    else if (iDateDiffo == 2)
                        iDateDiffoStr = getString(R.string.before_yesterday);
                    else if (iDateDiffo < 5) {
                        iDateDiffoStr = iDateDiffo+"天前";
                    }
                }
                if (iDateDiffoStr != null) {
                    holder.subDay.setVisibility(View.VISIBLE);
                    holder.subDay.setText(iDateDiffoStr);
                } else {
                    holder.subDay.setVisibility(View.GONE);
                    holder.subDay.setText(null);
                }
            } else {
                holder.lineLeft.setVisibility(View.GONE);
                holder.titleLayout.setVisibility(View.GONE);
            }
            String iRecordTime = iValue.RecordTime;
            // Trims a time such as HH:mm:ss to HH:mm. Shorter or null times are shown as they are.
            if (iRecordTime != null && iRecordTime.length() > 5) {
                iRecordTime = iRecordTime.substring(0, 5);
            }
            holder.time.setText(iRecordTime);

            // 1 mg/dL = 17.1 μmol/L, rounded to one decimal
            if (bIsMgdL) {
                String iunitType = iValue.Value;
                if (iValue.UnitType==1){
                    // Example: the value "171" with UnitType 1 becomes 171 / 17.1 = 10, times 10
                    // is 100, rounded to 100, divided by 10 gives "10.0 mg/dL".
                    iunitType=String.valueOf(Math.round(Float.valueOf(iValue.Value) / 17.1f * 10.0f) / 10.0f);
                }

                holder.type.setText(iunitType + " mg/dL");
            } else {
                String iunitType = iValue.Value;
                if (iValue.UnitType==0){
                    // Example: the value "5" with UnitType 0 becomes 5 × 17.1 × 10 = 855, rounded
                    // to 855, divided by 10 gives "85.5 μmol/L". Any UnitType other than 0 is
                    // shown unconverted.
                    iunitType=String.valueOf(Math.round(Float.valueOf(iValue.Value) * 17.1f * 10.0f) / 10.0f);
                }
                holder.type.setText(iunitType + " μmol/L");
            }


            return convertView;

        }

        /**
         * Holds the views looked up once per inflated row, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView month;
            TextView day;
            TextView subDay;
            LinearLayout titleLayout;
            TextView time;
            TextView type;
            TextView value;
            View line;
            View lineLeft;
        }
    }

    /**
     * A display row built from one raw record, plus a flag saying whether the row starts a new
     * date.
     */
    public static class Value {
        public int HospitalJaundiceId;
        /**
         * Set by AddDatatoList on the first row of each date, and passed on to the next row by the
         * delete handler.
         */
        public boolean isShowTitle = false;
        public String RecordDate;
        public String RecordTime;
        public int UnitType;
        public String Value;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The retry listener is registered only while the fragment is resumed, so retries are
        // ignored while it is paused.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            // A retry rebuilds the controls and reloads from page 1, just as on first display.
            case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
                initControl();
                initializ();
                break;
            default:
                break;
        }
    }

}
