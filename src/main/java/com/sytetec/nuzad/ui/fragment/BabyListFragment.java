/*
 * Shows a paged, filterable list of the babies bound to the doctor whose id comes from the host
 * BabyListAndNewsActivity. getBindUsers posts "Chat.PageContacts" with a page size of 30, the
 * current mPageIndex and the filter fields. Its callback passes the response on to the shared
 * mAsyncHttpResponseHandler, which appends the page to mResultValueList and advances mPageIndex.
 * Pulling up at the end of the list loads the next page. Returning from the advanced search
 * screen, or tapping the clear icon, resets the list and page index and bumps mRequestGeneration,
 * so replies to earlier requests are dropped. Tapping a row opens BabyInfoActivity, and tapping a
 * row's photo icon opens JaundiceStatisticsActivity.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BindBabyGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.BabyAdvancedSearchActivity;
import com.sytetec.nuzad.ui.activity.BabyInfoActivity;
import com.sytetec.nuzad.ui.activity.BabyListAndNewsActivity;
import com.sytetec.nuzad.ui.activity.JaundiceStatisticsActivity;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ProgressListBar;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyListFragment extends Fragment {

    /**
     * Set in onAttach and used as the Context for requests, toasts, intents and row inflation.
     */
    private Activity mAttach = null;
    private View mContainer = null;
    private PullToRefreshListView mListView = null;
    private ItemAdapter mAdapter = null;
    private ProgressListBar mProgress;

    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;

    /**
     * The 1-based page that the next request asks for. It grows only after a page within
     * TotalPageCount is accepted, and resets to 1 whenever the filters change.
     */
    private int mPageIndex = 1;
    /**
     * Incremented whenever the filters change. Each request captures the value current when it is
     * sent, and its reply is dropped if the value has changed since.
     */
    private int mRequestGeneration = 0;
    /**
     * Backing list for ItemAdapter; pages are appended to it in the order their replies are
     * accepted.
     */
    private List<BindBabyGroup> mResultValueList;
    private String mDoctorId = null;



    private View mLayoutBabySearch;
    private View mTag;
    private ImageView ivDelete;
    /**
     * The filter values sent with every page request; the clear icon restores these defaults.
     */
    private int mSearchType = 0;
    private int mPhotoStatus = 0;
    private int mPayStatus = 0;
    private int mDateStatus = 0;
    private String mStartDay = "";
    private String mEndDay = "";
    private String mPhoneNumber = "";
    private String mMotherName = "";

    /**
     * Shown only when the server reports zero total pages; each new request hides it again.
     */
    private TextView mNoSearchedBabyNote;

    /**
     * Takes the application, controller and HTTP controller here, so they are ready before
     * onActivityCreated starts loading.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = activity;
        mApp = (MobileApplication) activity.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_baby_list, container, false);

    }

    /**
     * With no network a toast is shown, but the list is still set up and the request is still
     * sent. The cast requires the host activity to be a BabyListAndNewsActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!Util.isNetworkAvailable(mAttach)) {
            Toast.makeText(mAttach, R.string.home_text_no_network, Toast.LENGTH_SHORT).show();
        }
        mContainer = getView();
        mDoctorId = ((BabyListAndNewsActivity) mAttach).getDoctorID();
        // initControl must come first, because getBindUsers uses mContainer, mNoSearchedBabyNote
        // and the list view that it prepares.
        initControl();
        getBindUsers();
    }

    /**
     * Requests the page at mPageIndex with the current filters. Only replies whose captured
     * generation still matches are passed to mAsyncHttpResponseHandler, which closes the progress
     * bar shown here.
     */
    private void getBindUsers() {

        mNoSearchedBabyNote.setVisibility(View.GONE);

        RequestParams requestParams = new RequestParams();
        requestParams.put("size", 30);
        requestParams.put("page", mPageIndex);
        requestParams.put("doctorid", mDoctorId);
        requestParams.put("filter_photouser", mPhotoStatus);
        requestParams.put("filter_mobile", mPhoneNumber);
        requestParams.put("filter_name", mMotherName);
        requestParams.put("filter_pay", mPayStatus);
        requestParams.put("filter_date", mDateStatus);
        requestParams.put("filter_begindate", mStartDay);
        requestParams.put("filter_enddate", mEndDay);
        mProgress = (ProgressListBar) mContainer.findViewById(R.id.progressbar);
        mProgress.show();
        // For example, a request is sent with generation 0, and the user then applies a search,
        // which sets the generation to 1 and sends a new request. When the old reply arrives, 0 !=
        // 1, so it is ignored and is not appended to the new result list.
        final int generation = mRequestGeneration;
        HttpPostRequest.post(mAttach, "Chat.PageContacts", requestParams.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (generation == mRequestGeneration)
                    mAsyncHttpResponseHandler.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (generation == mRequestGeneration)
                    mAsyncHttpResponseHandler.onFailure(statusCode, headers, responseBody, error);
            }
        });

    }

    private void initControl() {
        mContainer = getView();

        mResultValueList = new ArrayList<BindBabyGroup>();
        mLayoutBabySearch = mContainer.findViewById(R.id.layout_baby_search);
        mLayoutBabySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mAttach, BabyAdvancedSearchActivity.class);
                intent.putExtra("backTitle",R.string.activity_baby_list_title);
                startActivityForResult(intent,19815);
            }
        });

        // Restores every filter to its default, empties the list and reloads from page 1.
        ivDelete = (ImageView) mContainer.findViewById(R.id.iv_delete0);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchType = 0;
                mPhoneNumber = "";
                mMotherName = "";
                mPhotoStatus = 0;
                mPayStatus = 0;
                mDateStatus = 0;
                mStartDay = "";
                mEndDay = "";
                if (mResultValueList != null)
                    mResultValueList.clear();
                mPageIndex = 1;
                // The bump must come before getBindUsers, so the new request captures the new
                // value while any request still pending becomes stale.
                mRequestGeneration++;
                getBindUsers();
            }
        });

        mListView = (PullToRefreshListView) mContainer.findViewById(R.id.list);
        // Only pulling up from the bottom is enabled; each pull asks for the page at mPageIndex,
        // that is, the next page.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getBindUsers();
            }
        });

        mListView.getRefreshableView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Positions are shifted by one for the list's header row. For example,
                        // position 3 reads item 2, and positions 0 and 1 both read item 0.
                        int idx = (position - 1 > 0) ? position - 1 : 0;
                        BindBabyGroup bindInfo = mResultValueList.get(idx);
                        Intent intent = new Intent(mAttach, BabyInfoActivity.class);
                        intent.putExtra("backTitle",R.string.activity_baby_list_title);
                        intent.putExtra("doctorId", mDoctorId);
                        intent.putExtra("doctorName", mAttach.getIntent().getStringExtra("doctorName"));
                        intent.putExtra("UserInfoId", bindInfo.UserInfoId);
                        intent.putExtra("BabyInfoId", bindInfo.BabyInfoId);
                        startActivity(intent);
                    }
                });

        // Returning true consumes the long press, so no item click follows it.
        mListView.getRefreshableView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {

                        return true;
                    }
                });

        mNoSearchedBabyNote = (TextView) mContainer.findViewById(R.id.no_searched_baby_note);
        mNoSearchedBabyNote.setVisibility(View.GONE);


    }

    /**
     * Request code 19815 matches the advanced search launch in initControl. The returned extras
     * replace every filter, and the list then restarts from page 1 under a new generation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null)
            return;
        if (requestCode == 19815) {
            mPhoneNumber = "";
            mMotherName = "";
            mSearchType = data.getIntExtra("SearchType", 0);
            mPhoneNumber = data.getStringExtra("PhoneNumber");
            mMotherName = data.getStringExtra("MotherName");
            mPhotoStatus = data.getIntExtra("PhotoStatus", 0);
            mPayStatus = data.getIntExtra("PayStatus", 0);
            mDateStatus = data.getIntExtra("DateStatus", 0);
            mStartDay = data.getStringExtra("StartDay");
            mEndDay = data.getStringExtra("EndDay");
            if (mResultValueList != null)
                mResultValueList.clear();
            mPageIndex = 1;
            mRequestGeneration++;
            getBindUsers();
        }
    }

    /**
     * One handler is shared by every current page request, so each response is appended to the same list
     * using the current mPageIndex.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        // The progress bar and the pull indicator are closed first, so they stop even when the
        // body is null or cannot be parsed.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            mProgress.close(true);
            mListView.onRefreshComplete();
            if(responseBody == null)
            {
                Toast.makeText(mAttach,R.string.activity_login_error_data,Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jObj = new JSONObject(new String((responseBody)));
                Integer resultType = Integer.valueOf(jObj.getString("ResultType"));

                if (resultType == 1) {

                    JSONObject pageValue = new JSONObject(jObj
                            .getString("PageValue"));
                    // If mPageIndex is past TotalPageCount and pages exist, there is nothing more
                    // to load; for example, page 4 of 3 returns without changes. If TotalPageCount
                    // is 0, the list is emptied and the no-results note is shown.
                    int TotalPageCount = pageValue.getInt("TotalPageCount");
                    if (mPageIndex > TotalPageCount){
                        if(TotalPageCount > 0){
                            return;
                        }
                        if (mAdapter == null) {
                            mAdapter = new ItemAdapter();
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                        mResultValueList.clear();
                        mNoSearchedBabyNote.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The index advances before ResultValue is parsed, so the next pull asks for
                    // the following page.
                    mPageIndex++;
                    Type type = new TypeToken<List<BindBabyGroup>>() {
                    }.getType();
                    List<BindBabyGroup> resultValueList = (List<BindBabyGroup>) Json
                            .JsonToObject(jObj.getString("ResultValue"), type);
                    // The page is appended, so the list grows across pulls rather than being
                    // replaced.
                    mResultValueList.addAll(resultValueList);

                    // The adapter is created and attached on the first page that arrives; later
                    // pages only notify it.
                    if (mAdapter == null) {
                        mAdapter = new ItemAdapter();
                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // On failure only the indicators stop; mPageIndex is unchanged, so the next pull asks for
        // the same page again.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            mProgress.close(true);
            mListView.onRefreshComplete();
        }
    };

    /**
     * Reads mResultValueList directly, so appends or clears become visible after
     * notifyDataSetChanged or when a new adapter is set.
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
            // The row position doubles as the item id.
            return position;
        }

        /**
         * Inflates a row and its ViewHolder only when no recycled view is offered; otherwise it
         * reuses the holder stored in the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mAttach).inflate(
                        R.layout.list_item_baby, parent, false);
                holder.Name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.Mobile = (TextView) convertView.findViewById(R.id.tv_mobile);
                holder.isNewMsg = (ImageView) convertView.findViewById(R.id.ic_new_msg);
                holder.isBabyHasPhoto = (ImageView) convertView.findViewById(R.id.ic_has_photo);
                holder.isPaid = (ImageView) convertView.findViewById(R.id.iv_paid);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BindBabyGroup bindBabyGroup = mResultValueList.get(position);
            // These final copies are captured by this row's photo-icon listener, so a tap opens
            // the statistics screen for the baby shown in that row.
            final String fBabyInfoId = bindBabyGroup.BabyInfoId;
            final String fBirthday = bindBabyGroup.Birthday;
            final String fName = bindBabyGroup.Name;
            final String fMobilePhone = bindBabyGroup.MobilePhone;
            holder.Mobile.setText(bindBabyGroup.MobilePhone);
            // Shows the info_null string when the name is empty.
            holder.Name.setText(Util.isEmpty(bindBabyGroup.Name) ? getString(R.string.info_null) : bindBabyGroup.Name);
            // The photo icon and its click listener are set only when PhotoCount is above 0.
            // Otherwise the icon is hidden, so a recycled row does not show a stale icon.
            if (bindBabyGroup.PhotoCount > 0) {
                holder.isBabyHasPhoto.setVisibility(View.VISIBLE);
                holder.isBabyHasPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //医生查看新生儿黄疸检测
                        Intent intent = new Intent(mAttach, JaundiceStatisticsActivity.class);
                        intent.putExtra("backTitle",R.string.activity_baby_list_title);
                        intent.putExtra("doctorId",mDoctorId);
                        intent.putExtra("DoctorSeeMother",true);
                        intent.putExtra("BabyInfoId", fBabyInfoId);
                        intent.putExtra("BabyBirthday",fBirthday);
                        intent.putExtra("MotherName",fName);
                        intent.putExtra("MotherPhone",fMobilePhone);
                        startActivity(intent);
                    }
                });
            } else {
                holder.isBabyHasPhoto.setVisibility(View.GONE);
            }

            // The paid badge is visible only when IsPaid is above 0.
            if (bindBabyGroup.IsPaid > 0) {
                holder.isPaid.setVisibility(View.VISIBLE);
            } else {
                holder.isPaid.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches a row's child views, so findViewById runs only when the row view is first
         * inflated.
         */
        private class ViewHolder{
            TextView Name;
            TextView Mobile;
            TextView Birthday;
            ImageView isNewMsg;
            ImageView isBabyHasPhoto;
            ImageView isPaid;
        }
    }
}
