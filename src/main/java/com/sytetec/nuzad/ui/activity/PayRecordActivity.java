/*
 * Loads payment records for the current user page by page from the "Payments.GetPaymentRecord"
 * action and lists each record's name, time and amount. onResume and the retry UI event reset
 * paging to page 1 and call initializ, which clears the rows and sends a request. The shared
 * response handler appends each accepted page, advances mPageIndex and creates or refreshes the
 * adapter. mPendingRequests counts posts still in flight, and mIsLast stops appending once a short
 * page arrives. Finish-all and retry events are registered in onCreate and removed in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.PayRecordItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRecordActivity extends Activity implements UIEventListener {
    /**
     * Both pull gestures are turned off in initControl.
     */
    private PullToRefreshSwipeMenuListView mListView = null;
    private ItemAdapter mAdapter = null;
    private MobileApplication mApp;
    private Controller mController;
    /**
     * Stays null until the first successful response; accumulates rows across pages and is cleared
     * when page 1 is reloaded.
     */
    private List<PayRecordItem> mResultValueList = null;
    private HttpController mHttpController;
    private ProgressListBar mProgress;
    private RequestHandle mRequestHandle;
    private ActionBarView mActionBarView;
    /**
     * 1-based number of the next page to request; advanced only when a page is applied.
     */
    private int mPageIndex = 1;
    /**
     * Set once a page with fewer than 15 items arrives; after that, later pages are ignored until
     * a reset.
     */
    private boolean mIsLast = false;
    /**
     * Incremented per post that returns a handle, decremented on each success or failure; only a
     * success that brings it to 0 is applied.
     */
    private int mPendingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        Util.setToolbar(PayRecordActivity.this, getResources().getColor(R.color.blue_bg));

        initActionBar();
        initControl();
        // event 1: close the screen, event 3: reload the list
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    /**
     * Clears the rows already shown, if any, so the old list disappears while page mPageIndex is
     * fetched.
     */
    private void initializ() {
        if (mResultValueList != null) {
            mResultValueList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        getPayRecordList();
    }

    private void getPayRecordList() {
        // The size of 15 must match the 15 used in onSuccess to detect the last page.
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("usertype", mApp.getRoleType());
        params.put("page", "" + mPageIndex);
        params.put("size", 15);
        mProgress = (ProgressListBar) findViewById(R.id.pay_record_shit_progressbar);
        mProgress.show();
        // The counter grows only when post returns a non-null handle, so a request that was never
        // sent is not waited for.
        if (HttpPostRequest.post(PayRecordActivity.this, "Payments.GetPaymentRecord", params.toString(), mAsyncHttpResponseHandler) != null)
            mPendingRequests++;
    }

    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int rspStatusCode, Header[] rspHeaders, byte[] rspBody) {
            // The spinner closes on every success, including responses that are then discarded.
            mProgress.close(true);
            // only the response of the most recent request is applied
            if (--mPendingRequests > 0)
                return;
            if (rspBody == null)
                return;
            try {
                String strResp = new String(rspBody);
                JSONObject response = new JSONObject(strResp);
                // Only ResultType 1 changes the list; any other value leaves it as it was.
                int result = Integer.valueOf(response.getString("ResultType")).intValue();
                switch (result) {
                    case 1:
                        if (mResultValueList == null) {
                            mResultValueList = new ArrayList<>();
                        }

                        java.lang.reflect.Type listType = new TypeToken<List<PayRecordItem>>() {
                        }.getType();
                        // ResultValue is a JSON array string, turned into PayRecordItem objects
                        // through Gson's TypeToken list type.
                        List<PayRecordItem> itemList = (List<PayRecordItem>) Json.JsonToObject(response.getString("ResultValue"), listType);
                        // Once the last page has been seen, further responses neither add rows nor
                        // advance mPageIndex.
                        if (mIsLast) {
                            break;
                        }
                        // a page shorter than the page size is the last one
                        if (itemList.size() < 15) {
                            mIsLast = true;
                        }
                        // A first-page response replaces the contents, and dropping the adapter
                        // makes a new one be set on the list.
                        if (mPageIndex == 1) {
                            mResultValueList.clear();
                            mAdapter = null;
                        }
                        mPageIndex++;
                        mResultValueList.addAll(itemList);
                        // An adapter is created only when there is at least one row; an empty
                        // first page attaches none.
                        if (mResultValueList.size() > 0) {
                            if (mAdapter == null) {
                                mAdapter = new ItemAdapter();
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int rspStatusCode, Header[] rspHeaders, byte[] rspBody, Throwable error) {
            // A failure only releases the counter and the spinner; rows and paging stay as they
            // were.
            mPendingRequests--;
            mProgress.close(true);
        }
    };

    /**
     * Resets paging state and configures the list; called once from onCreate, while onResume
     * resets paging again.
     */
    private void initControl() {

        mPageIndex = 1;
        mAdapter = null;
        mIsLast = false;
        mListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.pay_record_list);
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(false);
        // A null menu creator gives the rows no swipe menu.
        mListView.setMenuCreator(null);
        mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Requests page mPageIndex, the page after the last one applied.
                getPayRecordList();
            }
        });
    }

    /**
     * Reads mResultValueList directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class ItemAdapter extends BaseAdapter {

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Inflates a row only when no recycled view is given, and caches its child views in a
            // ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(PayRecordActivity.this).inflate(R.layout.list_item_pay_record, parent, false);
                holder.costName = (TextView) view.findViewById(R.id.tv_cost_name);
                holder.payTime = (TextView) view.findViewById(R.id.tv_pay_time);
                holder.cost = (TextView) view.findViewById(R.id.tv_cost);
                holder.line = view.findViewById(R.id.divider);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            PayRecordItem item = mResultValueList.get(position);
            holder.costName.setText(item.CostName);
            // Assumes CreateTime has at least 16 characters: it keeps characters 0 to 9 and 11 to
            // 15, so "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD hh:mm".
            String time = item.CreateTime.substring(0, 10) + " " + item.CreateTime.substring(11, 16);
            holder.payTime.setText(time);
            // cost is given in cents
            String cost = String.valueOf(new DecimalFormat("##0.00").format(Integer.valueOf(item.Cost) / 100F));
            holder.cost.setText(cost);

            return view;
        }

        private class ViewHolder {
            TextView costName;
            TextView payTime;
            TextView cost;
            View line;
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_activity_pay_record);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            //若引入自定义标题栏
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.title_activity_pay_record);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads from page 1 and allows paging again.
        mIsLast = false;
        mPageIndex = 1;
        initializ();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard before leaving the screen.
        Util.closeInputKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // The retry event is raised by the shared progress-list UI, and finish-all closes this
        // screen; other events are ignored.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
            case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
                // Reloads from the first page and re-enables paging.
                mIsLast = false;
                mPageIndex = 1;
                initializ();
                break;

        }
    }
}
