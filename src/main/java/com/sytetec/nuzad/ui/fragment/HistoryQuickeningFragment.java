/*
 * Shows a paged history of fetal-movement summaries, each holding an inner list of its records.
 * Each list request asks the server for page mPageIndex, and the shared response handler appends
 * the returned summaries to mResultValueList and advances the page. Pulling up at the end of the
 * list fetches the next page. A long press on a record asks for confirmation, then deletes that
 * record and reloads from page one. A retry event received while the fragment is resumed resets
 * the list state and loads it again.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.HistoryQuickeningListItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.view.FullListview;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 历史胎动
* */
public class HistoryQuickeningFragment extends Fragment implements UIEventListener {

    /**
     * Set in onAttach and used as the context for requests, inflation and toasts.
     */
    private Activity mAttach = null;
    private View mContainer = null;
    private PullToRefreshListView mListView = null;
    private ParentAdapter mAdapter = null;
    /**
     * Stays null until the first accepted page arrives; after that, each page is appended to it.
     * Both adapters read it directly, so clearing it must be followed by notifyDataSetChanged to
     * keep the view in step.
     */
    private List<HistoryQuickeningListItem.ResultValue> mResultValueList = null;
    /**
     * The 1-based page that the next list request asks for. The response handler raises it by one
     * for each accepted page; the reload paths set it back to 1.
     */
    private int mPageIndex = 1;
    /**
     * Written from the PageValue of each successful response and read only by the handler's
     * stop-paging check.
     */
    private int mTotalPageCount = 1;
    /**
     * Written by a long press and read by deleteRecord once the delete button is clicked.
     */
    private int mDeleteRecordId;

    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    /**
     * The last confirmation dialog shown; the delete button's listener dismisses it.
     */
    private Dialog mDialog;
    /**
     * Looked up again on every list request and closed by the response handler.
     */
    private ProgressListBar mProgress;
    private RequestHandle mRequestHandle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = activity;
        // The cast requires the application object to be a MobileApplication; any other type
        // throws ClassCastException here.
        mApp = (MobileApplication) activity.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_quickening_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: initControl sets mContainer, which getUterineContractionList needs in
        // order to find the progress bar. It also drops mAdapter, so the next successful response
        // attaches a new adapter to this view's list.
        initControl();
        initializ();
    }

    private void initControl() {
        mContainer = getView();
        mPageIndex = 1;
        // mResultValueList is never null here, because an adapter is only created after the
        // handler has created the list.
        if (mAdapter != null) {
            mResultValueList.clear();
            mAdapter.notifyDataSetChanged();
        }
        // Without this, the handler would only call notifyDataSetChanged on an old adapter, and a
        // freshly inflated list view would stay empty.
        mAdapter = null;
        mListView = (PullToRefreshListView) mContainer.findViewById(R.id.list3);
        // Only pulling at the bottom triggers a refresh, and that refresh appends the next page
        // rather than replacing the rows.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getUterineContractionList(false);
            }
        });
    }

    /**
     * Empties the loaded rows but leaves mPageIndex alone, so callers set the page first. For
     * example, after a delete the page is set to 1, the rows are cleared here, and page 1 is
     * requested again.
     */
    private void initializ() {
        if (mResultValueList != null) {
            mResultValueList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        getUterineContractionList(true);
    }

    /**
     * The page size is fixed at 5 summaries. The progress bar is shown before every request,
     * including pull-to-refresh, and the parameters go to the server as the string form of
     * RequestParams.
     */
    private void getUterineContractionList(boolean isProgress) {
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("Page", "" + mPageIndex);
        params.put("Size", 5);
        mProgress = (ProgressListBar) mContainer.findViewById(R.id.progressbar3);
        mProgress.show();
        // Every list request shares one handler, and that handler is what advances mPageIndex, so
        // the page asked for here only moves on after a successful response.
        HttpPostRequest.post(mAttach, "HealthRecord.PageFetalMovement", params.toString(), mAsyncHttpResponseHandler);
    }

    /**
     * Sends the id captured by the last long press. The list is only reloaded after the server
     * reports success.
     */
    private void deleteRecord() {
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("recordid", mDeleteRecordId);
        HttpPostRequest.post(mAttach, "HealthRecord.DeleteFetalMovement", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body only dismisses the dialog linked to mRequestHandle, if there is
                // one; no message is shown.
                if (responseBody == null) {
                    if(mRequestHandle != null) {
                        DialogUtil.dismiss(mRequestHandle.getTag(), false);
                    }
                    return;
                }

                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    // ResultType is read as a string and parsed. A non-numeric value throws
                    // NumberFormatException, which the JSONException catch below does not handle.
                    if (Integer.valueOf(json.getString("ResultType")) == 1) {
                        Toast.makeText(mAttach, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
                        // The existing adapter is kept, so the reloaded first page reaches the
                        // screen through notifyDataSetChanged rather than setAdapter.
                        mPageIndex = 1;
                        initializ();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed delete leaves the list and dialog state unchanged and shows nothing.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The next list request continues after the pages already loaded.
        // Refresh events are received only between onResume and onPause. Events sent while paused
        // are not seen.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the listener is registered only while the
        // fragment is resumed.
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
            case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
                initControl();
                initializ();
                break;
        }
    }

    /**
     * Builds one row per summary in mResultValueList. mType chooses which of the three blocks in
     * the row layout is shown, and only type 0 is filled in here.
     */
    private class ParentAdapter extends BaseAdapter {

        private int mType;

        public ParentAdapter(int type) {
            mType = type;
        }

        @Override
        public int getCount() {
            return mResultValueList.size();
        }

        @Override
        public Object getItem(int position) {
            return mResultValueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The ViewHolder is stored in the view's tag, so a recycled row skips the
                // findViewById lookups.
                convertView = LayoutInflater.from(mAttach).inflate(R.layout.item_parent, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final HistoryQuickeningListItem.ResultValue item = mResultValueList.get(position);
            // A new ChildAdapter is built on every bind, because a recycled row may have shown a
            // different summary's records before.
            ChildAdapter adapter = new ChildAdapter(item.Records, mType);
            holder.child_listview.setAdapter(adapter);
            // The listener is replaced on every bind and captures this row's item, so a long press
            // deletes from the summary that is currently shown.
            holder.child_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A position at or beyond the end of the record list opens no dialog, but the
                    // press is still reported as handled.
                    if (position < item.Records.size()) {
                        HistoryQuickeningListItem.Records records = item.Records.get(position);
                        mDeleteRecordId = records.Id;
                        // The delete button runs delete_record; cancel has no listener.
                        mDialog = DialogUtil.showDialogTwoButtonNoTitle(mAttach, getString(R.string.delete_record_confirm_txt), getString(R.string.btn_delete_txt), getString(R.string.cancel), delete_record, null, 0);
                    }
                    return true;
                }
            });

            // Rows of any other type keep whatever visibility and text they were inflated or
            // recycled with.
            if (mType == 0) {
                holder.quickeningLayout.setVisibility(View.VISIBLE);
                holder.uterineContractionLayout.setVisibility(View.GONE);
                holder.fhrLayout.setVisibility(View.GONE);
                holder.qkDate.setText(item.Date);
                holder.qkPregnantState.setText(item.PregnancyDays);
                holder.qkTotalClickCount.setText(item.TotalClickCount);
                holder.qkTotalQuickeningCount.setText(item.TotalMoveCount);
                holder.qkHalfDayCount.setText(item.MoveCount_Hours12);
                // The comparisons below call equals on this value, so a null risk value throws
                // NullPointerException.
                holder.qkResult.setText(item.MoveCount_Hours12_RiskContent);
                // Only these two risk values change the colour. Any other value gets the text
                // colour the row was inflated with.
                if (item.MoveCount_Hours12_RiskContent.equals("注意")) {
                    holder.qkResult.setTextColor(getResources().getColor(R.color.high_result));
                } else if (item.MoveCount_Hours12_RiskContent.equals("异常")) {
                    holder.qkResult.setTextColor(getResources().getColor(R.color.higher_result));
                } else {
                    // Resetting the colour is needed because a recycled row may still carry a
                    // warning colour from an earlier item.
                    holder.qkResult.setTextColor(holder.qkResultDefaultColor);
                }
            }

            return convertView;
        }

        private class ViewHolder {
            View quickeningLayout;
            TextView qkDate;
            TextView qkPregnantState;
            TextView qkResult;
            ColorStateList qkResultDefaultColor;
            TextView qkTotalClickCount;
            TextView qkTotalQuickeningCount;
            TextView qkHalfDayCount;

            View uterineContractionLayout;
            TextView ucDate;
            TextView ucPregnantState;
            TextView ucTotalUCCount;
            TextView ucAvgDurationTime;
            TextView ucAvgIntervalTime;

            View fhrLayout;
            TextView fhrDate;
            TextView fhrPregnantState;

            FullListview child_listview;

            public ViewHolder(View view) {
                quickeningLayout = view.findViewById(R.id.quickening_total_layout);
                qkDate = (TextView) view.findViewById(R.id.quickening_date);
                qkPregnantState = (TextView) view.findViewById(R.id.quickening_pregnant_state);
                qkResult = (TextView) view.findViewById(R.id.quickening_result);
                // Captured when the row is created, before any setTextColor call, so it holds the
                // colour from the layout.
                qkResultDefaultColor = qkResult.getTextColors();
                qkTotalClickCount = (TextView) view.findViewById(R.id.total_click_num);
                qkTotalQuickeningCount = (TextView) view.findViewById(R.id.total_quickening_num);
                qkHalfDayCount = (TextView) view.findViewById(R.id.half_day_num);

                uterineContractionLayout = view.findViewById(R.id.uterine_contraction_total_layout);
                ucDate = (TextView) view.findViewById(R.id.uc_date);
                ucPregnantState = (TextView) view.findViewById(R.id.uc_pregnant_state);
                ucTotalUCCount = (TextView) view.findViewById(R.id.total_uc_num);
                ucAvgDurationTime = (TextView) view.findViewById(R.id.avg_duration_time);
                ucAvgIntervalTime = (TextView) view.findViewById(R.id.avg_interval_time);

                fhrLayout = view.findViewById(R.id.fhr_total_layout);
                fhrDate = (TextView) view.findViewById(R.id.fhr_date);
                fhrPregnantState = (TextView) view.findViewById(R.id.fhr_pregnant_state);
                child_listview = (FullListview) view.findViewById(R.id.child_listview);
            }
        }
    }

    /**
     * Builds one row per record of a single summary. It holds the summary's list itself, not a
     * copy, and, like the parent adapter, fills in only type 0.
     */
    private class ChildAdapter extends BaseAdapter {

        private int mType;
        private List<HistoryQuickeningListItem.Records> mRecordsList;

        public ChildAdapter(List<HistoryQuickeningListItem.Records> recordsList, int type) {

            mType = type;
            mRecordsList = recordsList;
        }

        @Override
        public int getCount() {
            return mRecordsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecordsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mAttach).inflate(R.layout.item_child, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HistoryQuickeningListItem.Records records = mRecordsList.get(position);
            if (mType == 0) {
                holder.quickeningLayout.setVisibility(View.VISIBLE);
                holder.uterineContractionLayout.setVisibility(View.GONE);
                holder.fhrRecordLayout.setVisibility(View.GONE);
                holder.qkClickCount.setText(records.ClickCount);
                holder.qkQuickeningCount.setText(records.MoveCount);
                // The duration is wrapped in fixed label text. For example, Duration 30 shows the
                // number 30 between the prefix and the suffix.
                holder.qkDurationTime.setText("计时" + records.Duration + "分钟");
                // The start and end times are joined with " - ", so 09:00 and 09:30 show as "09:00
                // - 09:30".
                holder.qkIntervalTime.setText(records.BeginTime + " - " + records.EndTime);
            }

            return convertView;
        }

        private class ViewHolder {
            View quickeningLayout;
            TextView qkClickCount;
            TextView qkQuickeningCount;
            TextView qkDurationTime;
            TextView qkIntervalTime;

            View uterineContractionLayout;
            TextView ucStartTime;
            TextView ucAvgDurationTime;
            TextView ucAvgIntervalTime;

            View fhrRecordLayout;
            TextView fhrRecordTime;
            TextView fhrRecordValue;
            TextView fhrRecordRange;

            public ViewHolder(View view) {
                quickeningLayout = view.findViewById(R.id.quickening_child_layout);
                qkClickCount = (TextView) view.findViewById(R.id.click_num);
                qkQuickeningCount = (TextView) view.findViewById(R.id.quickening_num);
                qkDurationTime = (TextView) view.findViewById(R.id.total_time_txt);
                qkIntervalTime = (TextView) view.findViewById(R.id.time_region_txt);

                uterineContractionLayout = view.findViewById(R.id.uterine_contraction_child_layout);
                ucStartTime = (TextView) view.findViewById(R.id.uc_start_time);
                ucAvgDurationTime = (TextView) view.findViewById(R.id.uc_duration_time);
                ucAvgIntervalTime = (TextView) view.findViewById(R.id.uc_interval_time);

                fhrRecordLayout = view.findViewById(R.id.fhr_child_layout);
                fhrRecordTime = (TextView) view.findViewById(R.id.fhr_record_time);
                fhrRecordValue = (TextView) view.findViewById(R.id.fhr_record_value);
                fhrRecordRange = (TextView) view.findViewById(R.id.fhr_record_range);
            }
        }
    }

    /**
     * Closes the confirmation dialog before the request, so the dialog is gone while the delete
     * runs.
     */
    private View.OnClickListener delete_record = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            deleteRecord();
        }
    };

    /**
     * Handles every list-page response: it updates the paging state, appends rows, and creates the
     * adapter on the first non-empty result.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // These run before any early return, so the progress bar and the pull indicator always
            // stop on success.
            mProgress.close(true);
            mListView.onRefreshComplete();

            if (responseBody == null) {
                Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject json = new JSONObject(new String(responseBody));

                // Any ResultType other than 1 changes nothing and shows no message.
                if (Integer.valueOf(json.getString("ResultType")) == 1) {
                    if (mResultValueList == null) {
                        mResultValueList = new ArrayList<HistoryQuickeningListItem.ResultValue>();
                    }

                    JSONObject pageJson = new JSONObject(json.getString("PageValue"));
                    mTotalPageCount = pageJson.getInt("TotalPageCount");
                    // Example with TotalPageCount 3: pages 1 to 3 are accepted and mPageIndex
                    // reaches 4. The next pull asks for page 4, 4 > 3, so the handler returns with
                    // nothing added, and later pulls do the same until a reset.
                    if (mPageIndex > mTotalPageCount) {
                        return;
                    } else {
                        // The index moves on before ResultValue is read, so if reading ResultValue
                        // throws JSONException, this page is skipped on the next pull.
                        mPageIndex ++;
                    }
                    String oString = json.getString("ResultValue");
                    // The cast is unchecked, and the element type comes from the TypeToken.
                    List<HistoryQuickeningListItem.ResultValue> resultValueList = (List<HistoryQuickeningListItem.ResultValue>) Json.JsonToObject(oString, new TypeToken<List<HistoryQuickeningListItem.ResultValue>>() {
                    }.getType());
                    mResultValueList.addAll(resultValueList);
                    // An empty first page attaches no adapter, so the list stays blank until a
                    // later page brings rows.
                    if(mResultValueList.size() > 0) {
                        if (mAdapter == null) {
                            // Type 0 selects the fetal-movement block in both the parent and child
                            // rows.
                            mAdapter = new ParentAdapter(0);
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // The paging state is not touched, so the next pull asks for the same page again. The
            // progress bar is closed with false here, unlike the true used on success.
            mProgress.close(false);
            mListView.onRefreshComplete();
        }
    };
}
