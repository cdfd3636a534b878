/*
 * Shows one doctor's records from the "ShitInfos.GetShitByDoctor" service as a paged list with
 * date headers, where each row can be swiped to reveal a delete button. onResume, a retry event
 * and a failed delete each set mPageIndex to 1, clear mIsLast and call initializ, which posts the
 * page request. mAsyncHttpResponseHandler appends each page to mResultValueList, advances
 * mPageIndex, and either builds a new ItemAdapter or refreshes the current one. ItemAdapter copies
 * the raw items into mConvertList as display rows and sorts them by date. The swipe-delete
 * listener removes a row from both lists and then posts "ShitInfos.Delete".
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import com.sytetec.nuzad.http.item.ShitDataItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生便便统计，可进行滑动删除操作
 */
public class DoctorShitStatisticsActivity extends Activity implements UIEventListener {

    /**
     * Pull-to-refresh list with load-more and per-row swipe menus. Load-more asks for the page at
     * mPageIndex.
     */
    private PullToRefreshSwipeMenuListView mListView = null;
    private ItemAdapter mAdapter = null;
    /**
     * Raw items gathered across pages, in server order. It stays null until the first successful
     * response, and ItemAdapter reads it as soon as it is built.
     */
    private List<ShitDataItem> mResultValueList = null;
    /**
     * 1-based number of the next page to request. It goes up by one after each accepted page and
     * goes back to 1 whenever the list reloads.
     */
    private int mPageIndex = 1;
    /**
     * Set when a page returns fewer than 15 items. While it is true, every later response is
     * thrown away before it touches the list.
     */
    private boolean mIsLast = false;

    private ProgressListBar mProgress = null;
    private RequestHandle mRequestHandle = null;
    private MobileApplication mApp = null;
    private Controller mController = null;
    private HttpController mHttpController = null;

    private ActionBarView mActionBarView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_shit_statistics);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        // finish() only schedules the close, so the rest of onCreate still runs when the user is
        // not a doctor or has no doctor info.
        if (mApp.getRoleType() != Constants.USER_TYPE_DOCTOR || mApp.getDoctorInfo() == null) {
            finish();
        }

        initActionBar();
        initControl();

        // onDestroy removes both registrations. Without that, the controller would keep a
        // reference to the destroyed activity and keep delivering events to it.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    /**
     * Callers set mPageIndex to 1 and mIsLast to false first. Otherwise the response would be
     * appended to the old rows or dropped.
     */
    private void initializ() {
        if (mResultValueList != null) {
            mResultValueList.clear();
        }
        getDoctorShitList();
    }

    /**
     * The page size of 15 sent here matches the "fewer than 15" test in the response handler that
     * marks the last page. Every page response goes to the shared mAsyncHttpResponseHandler.
     */
    private void getDoctorShitList() {
        RequestParams params = new RequestParams();
        params.put("PageSize", 15);
        params.put("PageIndex", "" + mPageIndex);
        params.put("userId", Constants.strMyInfoId);
        // The progress bar is looked up again for each request. It is closed in both callbacks of
        // the response handler.
        mProgress = (ProgressListBar) findViewById(R.id.doctor_shit_progressbar);
        mProgress.show();
        HttpPostRequest.post(DoctorShitStatisticsActivity.this, "ShitInfos.GetShitByDoctor", params.toString(),
                mAsyncHttpResponseHandler);
    }

    /**
     * Resets paging, then sets up the swipe menu and the list listeners. onCreate calls it once,
     * before the first load in onResume.
     */
    private void initControl() {
        mPageIndex = 1;
        mAdapter = null;
        mIsLast = false;
        mListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.doctor_shit_list);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        // Each row's menu holds a single item, so in the click listener below, menu index 0 is
        // always delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // The width is 90 dp, converted to pixels for the current screen density.
                deleteItem.setWidth(Util.dip2px(DoctorShitStatisticsActivity.this, 90));
                deleteItem.setTitle(getString(R.string.btn_delete_txt));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);
        // listener item click event
        mListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // position indexes mConvertList, the sorted display rows, not
                        // mResultValueList. That is why the raw item is found below by its id.
                        if (position >= mConvertList.size()) {
                            break;
                        }
                        String id = mConvertList.get(position).ShitPhotoRecordId;
                        // If the deleted row carried its date header, the next row takes it over,
                        // so the group keeps a header. For example, with rows A (header) and B of
                        // the same day, deleting A makes B show the header.
                        if (mConvertList.get(position).isShowTitle && position + 1 < mConvertList.size()) {
                            mConvertList.get(position + 1).isShowTitle = true;
                        }
                        // The row is dropped from both lists before the delete request is sent.
                        // The toast is shown on success; a failed request reloads the list from page 1.
                        for (int i = 0; i < mResultValueList.size(); i++) {
                            if (TextUtils.equals(mResultValueList.get(i).ShitPhotoRecordId, id)) {
                                mResultValueList.remove(i);
                                break;
                            }
                        }
                        // The display row is removed in place, and notifyDataSetChanged redraws
                        // without a rebuild, so the header moved above is kept. notifyData would
                        // rebuild every row from the raw list instead.
                        mConvertList.remove(position);
                        mAdapter.notifyDataSetChanged();
                        RequestParams params = new RequestParams();
                        params.put("id", id);
                        HttpPostRequest.post(DoctorShitStatisticsActivity.this, "ShitInfos.Delete",
                                params.toString(), new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        Toast.makeText(DoctorShitStatisticsActivity.this, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        // Reloading from page 1 replaces the rows that were
                                        // changed locally with whatever the server now returns.
                                        mIsLast = false;
                                        mPageIndex = 1;
                                        initializ();
                                    }
                                });
                        break;
                }
            }
        });

        // set SwipeListener
        mListView.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Requests the page at mPageIndex. The response is ignored if mIsLast was already
                // set.
                getDoctorShitList();
            }
        });

    }

    /**
     * Hides the built-in title and home icon and puts ActionBarView in their place. Its left
     * button closes the screen, and its back title comes from the "backTitle" intent extra, which
     * is -1 when absent.
     */
    private void initActionBar() {
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.fragment_home_doctor_shit_statistics);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.fragment_home_doctor_shit_statistics);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DoctorShitStatisticsActivity.this.finish();
                }
            });

            mActionBar.setCustomView(mActionBarView);
        }
    }

    /**
     * Every return to the foreground reloads from page 1, so the list is current after visiting
     * other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mIsLast = false;
        mPageIndex = 1;
        initializ();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the soft keyboard when the screen loses focus.
        Util.closeInputKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public void handleUIEvent(android.os.Message msg) {
        switch (msg.what) {
            // Event 1 closes the screen, and event 3 reloads the list from page 1.
            case 1:
                this.finish();
                break;
            case 3:
                mIsLast = false;
                mPageIndex = 1;
                initializ();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by every page request. It runs once per response, and the order of calls depends on
     * mPageIndex and mIsLast.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            // The progress bar is closed before the null check, so it stops even when the body is
            // empty.
            mProgress.close(true);
            if (responseBody == null) {
                return;
            }
            try {
                String result = new String(responseBody);
                JSONObject resultJson = new JSONObject(result);
                // ResultType is read as a string and parsed to an int. Only 1 is handled, and any
                // other value leaves the list and paging unchanged.
                int resultType = Integer.valueOf(resultJson.getString("ResultType"));
                if (resultType == 1) {
                    if (mResultValueList == null) {
                        mResultValueList = new ArrayList<ShitDataItem>();
                    }
                    // The anonymous TypeToken subclass captures the generic type
                    // List<ShitDataItem>, so Json.JsonToObject can build typed items.
                    Type objectType = new TypeToken<List<ShitDataItem>>() {
                    }.getType();
                    List<ShitDataItem> items = (List<ShitDataItem>) Json.JsonToObject(
                            resultJson.getString("ResultValue"), objectType);
                    if (mIsLast) {
                        return;
                    }
                    // Fewer than 15 items marks the last page. For example, 40 records arrive as
                    // 15, 15 and 10. The third page sets mIsLast, so the response to a fourth
                    // load-more is discarded.
                    if (items.size() < 15) {
                        mIsLast = true;
                    }
                    // A first page replaces the list instead of extending it. The adapter is also
                    // dropped, so a new ItemAdapter is built and set below.
                    if (mPageIndex == 1) {
                        mResultValueList.clear();
                        mAdapter = null;
                    }
                    mPageIndex++;
                    mResultValueList.addAll(items);
                    // When the combined list is empty, an adapter is still set if none exists, so
                    // stale rows are cleared.
                    if (mResultValueList.size() > 0 || mAdapter == null) {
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

        // The page index is not changed, so the next load-more asks for the same page again.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            mProgress.close(true);
        }

    };

    /**
     * 显示列表
     */
    public List<Value> mConvertList = new ArrayList<Value>();

    /**
     * The constructor fills mConvertList at once, so it must only be called after mResultValueList
     * exists. notifyData rebuilds all rows and then redraws them.
     */
    private class ItemAdapter extends BaseAdapter {

        public ItemAdapter() {
            AddDatatoList();
        }

        public void notifyData() {
            AddDatatoList();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds every display row from the raw list. title is the first 10 characters of
         * CreateTime. Header flags are set by comparing each item with the one before it in server
         * order, before sorting, so they are only correct if the server returns each day's items
         * together.
         */
        private void AddDatatoList() {
            mConvertList.clear();
            for (int i = 0; i < mResultValueList.size(); i++) {
                ShitDataItem itme = mResultValueList.get(i);
                Value value = new Value();
                value.ShitPhotoRecordId = itme.ShitPhotoRecordId;
                value.CreateTime = itme.CreateTime;
                value.ShitValue = itme.ShitValue;
                value.ShitColor = itme.ShitColor;
                value.ShitResult = itme.ShitResult;
                String date = itme.CreateTime.length() > 10 ? itme.CreateTime.substring(0, 10) : itme.CreateTime;
                value.title = date;
                if (i == 0) { // 列表中的第一条数据
                    value.isShowTitle = true;// 显示日期标题
                } else {
                    // 与上一条数据进行比较，如果日期不一样时就显示日期标题
                    String pre = mResultValueList.get(i - 1).CreateTime.length() > 10 ? mResultValueList.get(i - 1).CreateTime.substring(0, 10) : mResultValueList.get(i - 1).CreateTime;
                    if (!TextUtils.equals(pre, value.title)) {
                        value.isShowTitle = true;
                    }
                }
                mConvertList.add(value);
            }
            // 比较日期排序
            Collections.sort(mConvertList, BY_DATE);
        }

        /**
         * Parses titles as yyyy-MM-dd and compares d2 with d1, so newer days sort first.
         * Collections.sort is stable, so rows from the same day keep their server order. If a
         * title fails to parse, the result is -1.
         */
        public final Comparator<Value> BY_DATE = new Comparator<Value>() {
            public int compare(Value clk1, Value clk2) {
                int RSLTDATE = -1;
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date d1 = format.parse(clk1.title);
                    Date d2 = format.parse(clk2.title);
                    RSLTDATE = d2.compareTo(d1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return RSLTDATE;
            }

        };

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
            // The id is just the row position, so it changes when rows are deleted or reordered.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(DoctorShitStatisticsActivity.this).inflate(
                        R.layout.list_item_shit, parent, false);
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

            Value value = mConvertList.get(position);

            // 显示日期
            String day = value.title.substring(8, 10);// 日
            // Expects title in yyyy-MM-dd form. Characters 5 to 7 hold the month and 8 to 10 the
            // day.
            String month = value.title.substring(5, 7);// 月
            holder.month.setText(month + getString(R.string.month));
            holder.day.setText(day + getString(R.string.day));

            if (value.isShowTitle) {
                holder.titleLayout.setVisibility(View.VISIBLE);
                // 显示
                String subDay = null;
                if (!Util.isEmpty(value.title)) {
                    // A difference of 0, 1 or 2 uses the today, yesterday and day-before strings.
                    // 3 or 4 becomes the number followed by a suffix. 5 or more leaves subDay
                    // null, which hides the label.
                    int date = Util.dateDiff(value.title); //相差天数
                    if (date == 0) {
                        subDay = getString(R.string.today);
                    } else if (date == 1) {
                        subDay = getString(R.string.yesterday);
                    } else if (date == 2) {
                        subDay = getString(R.string.before_yesterday);
                    } else if (date < 5) {
                        subDay = date + "天前";
                    }
                }
                if (subDay != null) {
                    holder.subDay.setVisibility(View.VISIBLE);
                    holder.subDay.setText(subDay);
                } else {
                    holder.subDay.setVisibility(View.GONE);
                    // The text is cleared as well as hidden, because recycled rows may still hold
                    // an older label.
                    holder.subDay.setText(null);
                }
            } else {
                // INVISIBLE keeps the header's space, so rows with and without a header are laid
                // out the same.
                holder.titleLayout.setVisibility(View.INVISIBLE);
            }

            // Takes the text from index 11 up to the last character, then keeps at most 5
            // characters. For a 19-character "yyyy-MM-ddTHH:mm:ss" string, this gives "HH:mm:s"
            // and then "HH:mm".
            String time = value.CreateTime.substring(11, value.CreateTime.length() - 1);
            time = time != null && time.length() > 5 ? time.substring(0, 5) : time;
            holder.time.setText(time);
            holder.type.setText(value.ShitColor);
            holder.type.setTextColor(getResources().getColor(R.color.color_system_font));
            holder.value.setText(value.ShitResult);
            setColor(holder.value, value.ShitResult);
            if (value.isShowTitle) {
                holder.lineLeft.setVisibility(View.VISIBLE);
            } else {
                // The left date divider follows the header flag, so it appears only on the first
                // row of each date group.
                holder.lineLeft.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Sets size 16 and a default color, then matches the result text against three exact
         * strings. Anything else, including an unlisted value, gets the same color as the first
         * match.
         */
        public void setColor(TextView tv_STATUS, String statu) {
            tv_STATUS.setTextColor(getResources().getColor(R.color.color_safe));
            tv_STATUS.setTextSize(16);
            if (statu.equals("正常")) {

                tv_STATUS.setTextColor(getResources().getColor(R.color.color_safe));
            } else if (statu.equals("注意")) {
                tv_STATUS.setTextColor(getResources().getColor(R.color.color_warn));
            } else if (statu.equals("不正常")) {
                tv_STATUS.setTextColor(getResources().getColor(R.color.color_seriousness));
            } else {
                tv_STATUS.setTextColor(getResources().getColor(R.color.color_safe));
            }
        }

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
     * A display row copied from one raw item. title is the date part of CreateTime, and
     * isShowTitle marks the row that draws its date's header.
     */
    public static class Value {
        public String ShitPhotoRecordId = null;
        public String title;
        public String CreateTime;
        public String ShitValue;
        public String ShitColor;
        public String ShitResult;
        public boolean isShowTitle = false;
    }
}
