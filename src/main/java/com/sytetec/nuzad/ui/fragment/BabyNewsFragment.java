/*
 * Lists messages from mothers bound to the current doctor. Pages of 30 come from
 * Chat.PageDoctorStaging and are appended to one list each time the user pulls up at the end.
 * onActivityCreated takes the doctor id from the host, resets paging in initControl and requests
 * the first page. The shared response handler advances mPageIndex only when a page arrives, so a
 * failed request retries the same page on the next pull. Tapping a row with unread messages first
 * posts a mark-read request and opens the chat only on success, restoring the unread count on
 * failure; other rows open the chat directly.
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

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BindBabyGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.BabyListAndNewsActivity;
import com.sytetec.nuzad.ui.activity.IMMessageActivity;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ProgressListBar;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生的消息列表：已绑定妈妈发来的消息(Chat.PageDoctorStaging)，分页上拉加载。
 * 点击一行：有新消息时先置为已读(DoctorNewsGroups.HaveReadNews)，再进入与该妈妈的聊天。
 */
public class BabyNewsFragment extends Fragment {

    private Activity mAttach = null;
    private View mContainer = null;
    private PullToRefreshListView mListView = null;
    private ItemAdapter mAdapter = null;
    private ProgressListBar mProgress;

    /**
     * Next page to request, starting at 1. It is incremented by the response handler only after a
     * page within TotalPageCount arrives.
     */
    private int mPageIndex = 1;
    /**
     * Backing list for ItemAdapter, shared with the click listener. Pages are appended in arrival
     * order, and the list is cleared only when the server reports zero pages.
     */
    private List<BindBabyGroup> mResultValueList;
    private String mDoctorId = null;

    private TextView mNoNewsNote;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_baby_news, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No network only produces a toast. Loading still goes ahead, and a failed request ends in
        // the handler's onFailure.
        if (!Util.isNetworkAvailable(mAttach)) {
            Toast.makeText(mAttach, R.string.home_text_no_network, Toast.LENGTH_SHORT).show();
        }
        mContainer = getView();
        // 宿主必须是 BabyListAndNewsActivity，医生ID由它提供
        mDoctorId = ((BabyListAndNewsActivity) mAttach).getDoctorID();
        initControl();
        getNewsList();
    }

    private void initControl() {
        mResultValueList = new ArrayList<BindBabyGroup>();
        mPageIndex = 1;
        // Nulling the adapter makes the first successful response create and attach a fresh
        // ItemAdapter instead of notifying an old one.
        mAdapter = null;

        mListView = (PullToRefreshListView) mContainer.findViewById(R.id.list);
        // 只允许上拉加载下一页
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getNewsList();
            }
        });

        mListView.getRefreshableView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // 列表带一个头部，位置需减一（与 BabyListFragment 相同）
                        int idx = (position - 1 > 0) ? position - 1 : 0;
                        // Example: position 1, the first data row under the header, maps to index
                        // 0. Position 0, the header itself, is also clamped to index 0.
                        BindBabyGroup item = mResultValueList.get(idx);
                        // The unread count is zeroed locally before the server confirms, so the
                        // new-message icon disappears at once. setDoctorReadNewMsg puts the count
                        // back if the request fails.
                        if (item.NewsCount > 0) {
                            setDoctorReadNewMsg(item);
                            item.NewsCount = 0;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // No unread messages, so the chat opens without the HasNewMsg extra.
                            startChat(item, false);
                        }
                    }
                });

        mNoNewsNote = (TextView) mContainer.findViewById(R.id.no_news_note);
        mNoNewsNote.setVisibility(View.GONE);
    }

    private void getNewsList() {
        // Hidden before every request. Only a response reporting zero total pages makes it visible
        // again.
        mNoNewsNote.setVisibility(View.GONE);

        RequestParams requestParams = new RequestParams();
        requestParams.put("size", 30);
        requestParams.put("page", mPageIndex);
        requestParams.put("doctorid", mDoctorId);
        // Stored in mProgress so the shared response handler can close it when the request ends.
        mProgress = (ProgressListBar) mContainer.findViewById(R.id.progressbar);
        mProgress.show();
        HttpPostRequest.post(mAttach, "Chat.PageDoctorStaging", requestParams.toString(), mAsyncHttpResponseHandler);
    }

    // 置为已读后进入聊天（同 BabyListActivity.setDoctorReadNewMsg）
    private void setDoctorReadNewMsg(final BindBabyGroup item) {
        // Captured before the click listener zeroes NewsCount, so onFailure can restore the
        // original unread count and the icon reappears.
        final int newsCount = item.NewsCount;
        RequestParams requestParams = new RequestParams();
        requestParams.put("ClientNumber", item.ClientNumber); // 用户账号
        // The doctor account comes from the logged-in number in Constants, not from mDoctorId.
        requestParams.put("DoctorClientNumber", Constants.strMyClientNum);// 医生账号
        HttpPostRequest.post(mAttach, "DoctorNewsGroups.HaveReadNews", requestParams.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                item.NewsCount = newsCount;
                // Guarded because the adapter exists only after the first successful page.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                // The chat opens only after the server accepts the mark-read request; true adds
                // HasNewMsg="1" to the intent.
                startChat(item, true);
            }
        });
    }

    private void startChat(BindBabyGroup item, boolean hasNewMsg) {
        Intent intent = new Intent(mAttach, IMMessageActivity.class);
        intent.putExtra("backTitle", R.string.news_list);
        intent.putExtra("toNumber", item.ClientNumber);
        intent.putExtra("toPhone", item.MobilePhone); //家长Phone，非IM
        intent.putExtra("BabyInfoId", item.BabyInfoId);
        intent.putExtra("name", item.Name); //家长姓名
        if (hasNewMsg) {
            intent.putExtra("HasNewMsg", "1");
        }
        intent.putExtra("doctorId", mDoctorId);
        // Forwards the doctor name from the host activity's own launch intent; it is null if that
        // intent has no such extra.
        intent.putExtra("doctorName", mAttach.getIntent().getStringExtra("doctorName"));
        intent.putExtra("UserInfoId", item.UserInfoId);
        startActivity(intent);
    }

    /**
     * 所有分页请求共用，结果追加到同一个列表
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Loading indicators are closed before anything else, so every outcome below,
            // including the early returns, ends the loading state.
            mProgress.close(true);
            mListView.onRefreshComplete();
            if (responseBody == null) {
                Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jObj = new JSONObject(new String((responseBody)));
                Integer resultType = Integer.valueOf(jObj.getString("ResultType"));

                // Only ResultType 1 is treated as data. Any other value leaves the list and
                // mPageIndex unchanged.
                if (resultType == 1) {
                    JSONObject pageValue = new JSONObject(jObj.getString("PageValue"));
                    int TotalPageCount = pageValue.getInt("TotalPageCount");
                    // Example: with TotalPageCount 2 and mPageIndex 3, a pull loads nothing more.
                    // With TotalPageCount 0, even page 1 is past the end, so the list is emptied
                    // and the no-news note is shown.
                    if (mPageIndex > TotalPageCount) {
                        // 没有任何消息
                        if (TotalPageCount == 0) {
                            mResultValueList.clear();
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            mNoNewsNote.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    // Advanced before parsing. A page counts as consumed even if its ResultValue
                    // yields no items.
                    mPageIndex++;
                    Type type = new TypeToken<List<BindBabyGroup>>() {
                    }.getType();
                    List<BindBabyGroup> resultValueList = (List<BindBabyGroup>) Json
                            .JsonToObject(jObj.getString("ResultValue"), type);
                    if (resultValueList != null) {
                        mResultValueList.addAll(resultValueList);
                    }

                    // The first successful page attaches the adapter. Later pages only notify it,
                    // because the same list object keeps growing.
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

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failure only ends the loading state. mPageIndex is unchanged, so the next pull
            // requests the same page again.
            mProgress.close(true);
            mListView.onRefreshComplete();
        }
    };

    /**
     * Adapter positions are plain indices into mResultValueList. The item click listener shifts by
     * one for the list header before indexing the same list.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each recycled row is inflated once, and its child views are cached in a ViewHolder
            // stored as the view's tag, so rebinding needs no findViewById.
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

            BindBabyGroup item = mResultValueList.get(position);
            holder.Mobile.setText(item.MobilePhone);
            // A null or empty name shows the info_null placeholder string instead.
            holder.Name.setText(Util.isEmpty(item.Name) ? getString(R.string.info_null) : item.Name);
            // 行会复用，每次都要设置可见性
            holder.isNewMsg.setVisibility(item.NewsCount > 0 ? View.VISIBLE : View.GONE);
            // The photo icon is always hidden in this list.
            holder.isBabyHasPhoto.setVisibility(View.GONE);
            // The paid badge shows for any IsPaid value above zero.
            holder.isPaid.setVisibility(item.IsPaid > 0 ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private class ViewHolder {
            TextView Name;
            TextView Mobile;
            ImageView isNewMsg;
            ImageView isBabyHasPhoto;
            ImageView isPaid;
        }
    }
}
