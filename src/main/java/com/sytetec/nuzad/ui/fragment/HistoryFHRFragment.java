/*
 * Shows a paged history of fetal heart rate records as a two-level list. Each result group from
 * the server, with its Date and PregnancyDays text, becomes a parent row, and that group's Records
 * fill a nested list inside the row. onActivityCreated resets paging and requests page 1. Each
 * accepted response appends a page and advances mPageIndex, and pulling up from the list end
 * requests the next page through the same shared response handler. Long-pressing a record stores
 * its id and opens a confirm dialog whose delete button posts a delete request; on success the
 * list is cleared and reloaded from page 1.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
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
import com.sytetec.nuzad.http.item.HistoryFHRListItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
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

/**
 * 胎心记录
 */
public class HistoryFHRFragment extends Fragment implements UIEventListener {
    /**
     * Host activity saved in onAttach; used as the Context for requests, toasts, inflation and
     * dialogs.
     */
    private Activity mAttach = null;
    private View mContainer = null;
    private PullToRefreshListView mListView = null;
    private ParentAdapter mAdapter = null;
    /**
     * Groups from every page loaded so far, created on the first successful page. ParentAdapter
     * reads this list by reference, so clearing it and calling notifyDataSetChanged empties the
     * rows on screen.
     */
    private List<HistoryFHRListItem.ResultValue> mResultValueList = null;

    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private ProgressListBar mProgress;
    /**
     * 1-based number of the next page to request. It is sent as Page and advanced only after a
     * page is accepted.
     */
    private int mPageIndex = 1;
    /**
     * TotalPageCount from the latest page response, compared with mPageIndex to decide whether a
     * result is appended.
     */
    private int mTotalPageCount = 1;
    private RequestHandle mRequestHandle;

    /**
     * Confirm dialog from the latest long-press, kept so the delete button's listener can dismiss
     * it.
     */
    private Dialog mDialog;
    /**
     * Id of the record chosen by the latest long-press. deleteRecord reads it later, so a second
     * long-press before confirming replaces it.
     */
    private int mDeleteRecordId;

    /**
     * Thresholds read in onAttach, defaulting to 120 and 160 when the preference is absent;
     * ChildAdapter compares a flagged average against iFhrRiskMin.
     */
    private int iFhrRiskMin;
    private int iFhrRiskMax;

    private SharedPreferences spAppSet;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = activity;
        mApp = (MobileApplication)activity.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();

        // Read once per attach, so a changed setting takes effect only after the fragment is
        // attached again.
        spAppSet = mAttach.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
        iFhrRiskMin = spAppSet.getInt(Constants.FhrRiskMin,120);
        iFhrRiskMax = spAppSet.getInt(Constants.FhrRiskMax,160);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_fhr_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initControl must run first, because it sets mContainer and mListView, which getFHRList
        // and the response handler use.
        this.initControl();
        this.initializ();
    }

    /**
     * Resets paging to page 1 and drops the adapter, so the next accepted page builds a fresh
     * ParentAdapter and sets it on the list view.
     */
    private void initControl() {
        View view = getView();
        mContainer = view;
        mPageIndex = 1;
        // The list is cleared only when an adapter exists; with no adapter, nothing has been bound
        // yet.
        if (mAdapter != null) {
            mResultValueList.clear();
            mAdapter.notifyDataSetChanged();
        }
        mAdapter = null;
        mListView = (PullToRefreshListView) view.findViewById(R.id.list1);
        // Only pulling up from the end refreshes. Each pull requests page mPageIndex, which after
        // a successful load is the following page.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getFHRList(false);
            }
        });
    }

    /**
     * Empties the shown data in place and requests page 1. This method does not reset mPageIndex,
     * so callers must do it first: initControl resets it, and the delete path sets it directly.
     */
    private void initializ() {
        if (mResultValueList != null) {
            mResultValueList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        getFHRList(true);
    }

    /**
     * Posts the page request for mPageIndex with five groups per page, and
     * mAsyncHttpResponseHandler handles the reply. The progress bar is looked up from mContainer
     * on every call and stored in mProgress so the handler can close it.
     */
    private void getFHRList(boolean isProgress) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("userid", Constants.strMyInfoId);
        requestParams.put("Page", mPageIndex + "");
        requestParams.put("Size", 5);

        mProgress = (ProgressListBar) mContainer.findViewById(R.id.progressbar1);
        mProgress.show();

        // Parameters are sent as the text from RequestParams.toString, under the method name
        // HealthRecord.PageFHR.
        HttpPostRequest.post(mAttach, "HealthRecord.PageFHR", requestParams.toString(), mAsyncHttpResponseHandler);
    }

    /**
     * Posts a delete for mDeleteRecordId. Only a ResultType of 1 counts as success: a toast is
     * shown and the list reloads from page 1. Any other result, an empty body or a failure changes
     * nothing on screen.
     */
    private void deleteRecord() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("userid", Constants.strMyInfoId);
        requestParams.put("recordid", mDeleteRecordId);

        HttpPostRequest.post(mAttach, "HealthRecord.DeleteFHR", requestParams.toString(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseBody == null)
                {
                    return;
                }

                try {
                    JSONObject jObject = new JSONObject(new String(responseBody));
                    String dataJson = jObject.getString("ResultType");
                    // ResultType arrives as a string and is parsed to an int before the
                    // comparison.
                    int maResultType = Integer.valueOf(dataJson);
                    if (maResultType == 1) {
                        Toast.makeText(mAttach, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
                        // Paging is reset here because initializ does not reset it. The existing
                        // adapter is kept and notified when page 1 arrives.
                        mPageIndex = 1;
                        initializ();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events with id 3 arrive only between onResume and onPause. Resuming keeps the current
        // paging and does not reload.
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
    public void handleUIEvent(Message message) {
        // Only message 3 (the loading bar's retry) reloads the list, from page 1.
        if (message.what == DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY) {
            // initControl runs before initializ so that mAdapter is null and the reloaded first
            // page binds a new adapter.
            this.initControl();
            this.initializ();
        }
    }

    /**
     * 一级适配器
     */
    private class ParentAdapter extends BaseAdapter {
        /**
         * Record kind chosen by the creator. This fragment passes 2, the only value getView fills
         * in; for any other value the row is returned as inflated.
         */
        private int mType;

        public ParentAdapter(int iType) {
            this.mType = iType;
        }

        @Override
        public int getCount() {
            // Assumes mResultValueList is non-null. This holds because the response handler
            // allocates the list before it ever creates this adapter.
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
                convertView = LayoutInflater.from(mAttach).inflate(
                        R.layout.item_parent, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every bind sets a new ChildAdapter and a new long-click listener, so a recycled row
            // never keeps the previous group's records or listener.
            final HistoryFHRListItem.ResultValue item = mResultValueList.get(position);
            ChildAdapter childAdapter = new ChildAdapter(item.Records, mType);
            holder.child_listview.setAdapter(childAdapter);
            holder.child_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parentView,
                        View itemView, int itemPosition, long itemId) {
                    // Positions at or past the record count are ignored. Returning true consumes
                    // the long press in either case.
                    if(itemPosition < item.Records.size()){
                        mDeleteRecordId = item.Records.get(itemPosition).Id;
                        mDialog = DialogUtil.showDialogTwoButtonNoTitle(mAttach,
                                getString(R.string.delete_record_confirm_txt), getString(R.string.btn_delete_txt), getString(R.string.cancel),
                                delete_record, null, R.drawable.btn_color_fhr);
                    }
                    return true;
                }
            });

            switch (mType) {

            // item_parent holds three record sections; for this type, the other two are hidden and
            // only the FHR section is shown.
            case 2: // 胎心
                holder.quickeningLayout.setVisibility(View.GONE);
                holder.uterineContractionLayout.setVisibility(View.GONE);
                holder.fhrLayout.setVisibility(View.VISIBLE);
                holder.fhrDate.setText(item.Date);
                holder.fhrPregnantState.setText(item.PregnancyDays);
                holder.child_listview.setBackgroundResource(R.drawable.btn_bottom_corner_red_hollow);
                holder.child_listview.setDivider(new ColorDrawable(getResources().getColor(R.color.fetus)));
                // The divider height is one density unit in pixels, truncated by the int cast:
                // density 2.0 gives 2 px, and 1.5 gives 1 px.
                holder.child_listview.setDividerHeight((int)getResources().getDisplayMetrics().density);
                break;

            default:
                break;
            }
            return convertView;
        }

        /**
         * 优化ListView适配器，记录组件集合以便复用，避免多次查找 findViewById
         */
        private class ViewHolder {

            View quickeningLayout; // 胎动记录 视图
            TextView qkDate; // 日期
            TextView qkPregnantState; // 孕X天
            TextView qkResult; // 结果判断
            TextView qkTotalClickCount; // 累计点击数
            TextView qkTotalQuickeningCount; // 累计胎动数
            TextView qkHalfDayCount; // 半日数

            View uterineContractionLayout; // 宫缩记录 视图
            TextView ucDate; // 日期
            TextView ucPregnantState; // 孕X天
            TextView ucTotalUCCount; // 累计宫缩数
            TextView ucAvgDurationTime; // 平均每次持续时间
            TextView ucAvgIntervalTime; // 平均间隔时间

            View fhrLayout; // 胎心率 视图
            TextView fhrDate; // 日期
            TextView fhrPregnantState; // 孕X天
            FullListview child_listview; // 子菜单

            /**
             * Views for all three sections are looked up once per inflated row, whatever type is
             * shown, so rebinding never calls findViewById.
             */
            public ViewHolder(View v) {
                quickeningLayout = v.findViewById(R.id.quickening_total_layout);
                qkDate = (TextView) v.findViewById(R.id.quickening_date);
                qkPregnantState = (TextView) v.findViewById(R.id.quickening_pregnant_state);
                qkResult = (TextView) v.findViewById(R.id.quickening_result);
                qkTotalClickCount = (TextView) v.findViewById(R.id.total_click_num);
                qkTotalQuickeningCount = (TextView) v.findViewById(R.id.total_quickening_num);
                qkHalfDayCount = (TextView) v.findViewById(R.id.half_day_num);

                uterineContractionLayout = v.findViewById(R.id.uterine_contraction_total_layout);
                ucDate = (TextView) v.findViewById(R.id.uc_date);
                ucPregnantState = (TextView) v.findViewById(R.id.uc_pregnant_state);
                ucTotalUCCount = (TextView) v.findViewById(R.id.total_uc_num);
                ucAvgDurationTime = (TextView) v.findViewById(R.id.avg_duration_time);
                ucAvgIntervalTime = (TextView) v.findViewById(R.id.avg_interval_time);

                fhrLayout = v.findViewById(R.id.fhr_total_layout);
                fhrDate = (TextView) v.findViewById(R.id.fhr_date);
                fhrPregnantState = (TextView) v.findViewById(R.id.fhr_pregnant_state);
                child_listview = (FullListview) v.findViewById(R.id.child_listview);
            }
        }
    }

    /**
     * 二级适配器
     */
    private class ChildAdapter extends BaseAdapter {
        private int mType;
        /**
         * The group's Records list, held by reference. ParentAdapter builds a new ChildAdapter on
         * each bind instead of updating this one.
         */
        private List<HistoryFHRListItem.Records> mRecordsList;

        public ChildAdapter(List<HistoryFHRListItem.Records> mRecords, int iType) {
            this.mType = iType;
            this.mRecordsList = mRecords;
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
                convertView = LayoutInflater.from(mAttach).inflate(
                        R.layout.item_child, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HistoryFHRListItem.Records item = mRecordsList.get(position);

            switch (mType) {

            case 2: // 胎心
                holder.quickeningLayout.setVisibility(View.GONE);
                holder.uterineContractionLayout.setVisibility(View.GONE);
                holder.fhrRecordLayout.setVisibility(View.VISIBLE);
                // substring(11, 16) keeps characters 11 to 15 of RecordTime. For a value laid out
                // as yyyy-MM-dd HH:mm:ss, that is the HH:mm part, so RecordTime must be at least
                // 16 characters long.
                holder.fhrRecordTime.setText(item.RecordTime.substring(11, 16));
                // Any analysis text other than the exact expected string, including null or empty,
                // is shown as not detected. The range is hidden but keeps its space (INVISIBLE),
                // and the risk label is removed (GONE).
                if(Util.isEmpty(item.FhrAnalysis) || !item.FhrAnalysis.equals("胎心音正常")){
                    holder.fhrRecordRange.setVisibility(View.INVISIBLE);
                    holder.fhrRecordRisk.setVisibility(View.GONE);
                    holder.fhrRecordValue.setText("未检测到");
                    holder.fhrRecordValue.setTextColor(getResources().getColor(R.color.color_seriousness));
                    holder.fhrRecordValue.setTextSize(16);
                }else{
                    // Rows are recycled, so this branch sets the range and risk views visible
                    // again after the other branch may have hidden them.
                    holder.fhrRecordValue.setText(item.Avg+"");
                    holder.fhrRecordRange.setVisibility(View.VISIBLE);
                    holder.fhrRecordRange.setText(item.Min+" - "+item.Max);
                    holder.fhrRecordRisk.setVisibility(View.VISIBLE);
                    // Risk is compared with a fixed string, so item.Risk must be non-null here;
                    // size and color are set in both branches so that recycled rows do not keep
                    // the other style.
                    if(item.Risk.equals("正常")){
                        holder.fhrRecordValue.setTextColor(getResources().getColor(R.color.color_safe));
                        holder.fhrRecordValue.setTextSize(16);
                        holder.fhrRecordRisk.setTextColor(getResources().getColor(R.color.color_safe));
                        holder.fhrRecordRisk.setTextSize(12);
                        holder.fhrRecordRisk.setText("正常");
                    }else
                    {
                        holder.fhrRecordValue.setTextColor(getResources().getColor(R.color.color_seriousness));
                        holder.fhrRecordValue.setTextSize(18);
                        holder.fhrRecordRisk.setTextColor(getResources().getColor(R.color.color_seriousness));
                        holder.fhrRecordRisk.setTextSize(14);
                        // A flagged average below iFhrRiskMin gets the low label, and every other
                        // flagged average gets the high label. With the default 120, averages of
                        // 110 and 130 under a non-normal Risk show low and high respectively.
                        if(item.Avg<iFhrRiskMin){
                            holder.fhrRecordRisk.setText("偏低");
                        }else{
                            holder.fhrRecordRisk.setText("偏高");
                        }
                    }

                }
                break;

            default:
                break;
            }
            return convertView;
        }

        /**
         * 优化ListView适配器，记录组件集合以便复用，避免多次查找 findViewById
         */
        private class ViewHolder {

            View quickeningLayout; // 胎动 父列视图
            TextView qkClickCount; // 点击计数
            TextView qkQuickeningCount; // 胎动计数
            TextView qkDurationTime; // 持续时间(总时间)
            TextView qkIntervalTime; // 间隔时间(时间区间)

            View uterineContractionLayout; // 宫缩 父列视图
            TextView ucStartTime; // 开始时间
            TextView ucAvgDurationTime; // 平均持续时间
            TextView ucAvgIntervalTime; // 平均间隔时间

            View fhrRecordLayout; // 胎心 父列视图
            TextView fhrRecordTime; // 记录时间
            TextView fhrRecordValue; // 胎心均值
            TextView fhrRecordRisk; // 风险预警
            TextView fhrRecordRange; // 波动范围

            /**
             * As in the parent holder, all sections are looked up once per inflated child row, and
             * only the FHR section is filled in.
             */
            public ViewHolder(View v) {
                quickeningLayout = v
                        .findViewById(R.id.quickening_child_layout);
                qkClickCount = (TextView) v.findViewById(R.id.click_num);
                qkQuickeningCount = (TextView) v
                        .findViewById(R.id.quickening_num);
                qkDurationTime = (TextView) v.findViewById(R.id.total_time_txt);
                qkIntervalTime = (TextView) v
                        .findViewById(R.id.time_region_txt);

                uterineContractionLayout = v.findViewById(R.id.uterine_contraction_child_layout);
                ucStartTime = (TextView) v.findViewById(R.id.uc_start_time);
                ucAvgDurationTime = (TextView) v.findViewById(R.id.uc_duration_time);
                ucAvgIntervalTime = (TextView) v.findViewById(R.id.uc_interval_time);

                fhrRecordLayout = v.findViewById(R.id.fhr_child_layout);
                fhrRecordTime = (TextView) v.findViewById(R.id.fhr_record_time);
                fhrRecordValue = (TextView) v.findViewById(R.id.fhr_record_value);
                fhrRecordRisk = (TextView) v.findViewById(R.id.fhr_record_risk);
                fhrRecordRange = (TextView) v.findViewById(R.id.fhr_record_range);
            }
        }
    }

    /**
     * Set at construction, so it already exists when getView passes it to the dialog as the delete
     * button's listener. It dismisses the dialog before posting the delete.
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
     * Shared by every page request. Both callbacks close the progress bar and end the
     * pull-to-refresh state so that another pull can start.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            mProgress.close(false);
            mListView.onRefreshComplete();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The bar is closed as successful before the body is checked, so an empty body only
            // produces a toast.
            mProgress.close(true);
            mListView.onRefreshComplete();
            if (responseBody == null) {
                Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                int iResultType = Integer.valueOf(jsonObject.getString("ResultType")).intValue();
                if (iResultType == 1) {
                    if (mResultValueList == null) {
                        mResultValueList = new ArrayList<HistoryFHRListItem.ResultValue>();
                    }
                    // PageValue is itself JSON text and is parsed again to read TotalPageCount.
                    JSONObject jObject = new JSONObject(jsonObject.getString("PageValue"));
                    mTotalPageCount = jObject.getInt("TotalPageCount");
                     // A page past the reported total is dropped without advancing. For example,
                     // with TotalPageCount 3, pages 1 to 3 move mPageIndex to 4; a later pull
                     // requests page 4, its reply returns here, and mPageIndex stays at 4.
                     if (mPageIndex > mTotalPageCount) {
                         return;
                     }
                    mPageIndex = mPageIndex + 1;

                    String dataJason = jsonObject.getString("ResultValue");
                    // The TypeToken captures List of ResultValue as a runtime Type for
                    // Json.JsonToObject.
                    java.lang.reflect.Type type = new TypeToken<List<HistoryFHRListItem.ResultValue>>() {}.getType();
                    List<HistoryFHRListItem.ResultValue> list = (List<HistoryFHRListItem.ResultValue>) Json.JsonToObject(dataJason, type);
                    mResultValueList.addAll(list);
                    // An empty page leaves any existing adapter untouched. The adapter is created
                    // and bound on the first non-empty result, and later pages only notify it.
                    if(mResultValueList.size() > 0)
                    {
                        if (mAdapter == null) {
                            mAdapter = new ParentAdapter(2);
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
    };
}
