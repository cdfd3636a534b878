/*
 * Shows the user's fetal health records as a list loaded ten per page from the
 * HealthRecord.PageFetalIndicator call; pulling past the end fetches the next page, and a long
 * press offers to delete a record through HealthRecord.DeleteFetalIndicator. The page handler, the
 * adapter, the long-press listener and the delete handler all share the record list, the page
 * counters and the adapter. A reload is always initControl followed by initializ, which resets
 * paging and the adapter and then fetches the first page. It runs on first display, on the retry
 * event and after a failed delete.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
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
import com.sytetec.nuzad.http.item.HistoryFetusListItem.ResultValue;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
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

public class HistoryFetusFragment extends Fragment implements UIEventListener {
	private Activity mAttach = null;
	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private View mContainer = null;
	private PullToRefreshListView mListView = null;
	private ItemAdapter mAdapter = null;
	/**
	 * Created on the first successful page reply and null until then. The adapter reads it
	 * directly, so any change must be followed by notifyDataSetChanged.
	 */
	private List<ResultValue> mResultValueList = null;

	private RequestHandle mRequestHandle;

	private ProgressListBar mProgress;// 请求等待控件

	/**
	 * mPageIndex is the next page to request and moves forward only when a reply is accepted.
	 * mTotalPageCount holds the count from the latest reply.
	 */
	private int mPageIndex = 1, mTotalPageCount = 1;//当前页索引1,总的页数1
	/**
	 * Set by the long press and read when the delete button is pressed, so they describe the last
	 * row long-pressed.
	 */
	private int mDeleteRecordId;
	private int mDeletePosition; 
	private Dialog mDialog;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = activity;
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
		return inflater.inflate(R.layout.fragment_history_fetus_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initControl must come first: it stores the view in mContainer, which getFetusList uses
		// to find the progress bar.
		initControl();
		initializ();
	}

	/** 初始化控件 */
	private void initControl() {
		View v = mContainer = getView();
		mPageIndex = 1;
		// The old rows are cleared while the adapter is still attached, so the list empties before
		// a new adapter replaces it.
		if (mAdapter != null) {
			mResultValueList.clear();
			mAdapter.notifyDataSetChanged();
		}
		// A null adapter makes the next accepted page create a new adapter and attach it to the
		// list.
		mAdapter = null;

		// 获取到listview
		mListView = (PullToRefreshListView) v.findViewById(R.id.list1);
		// 设置上拉加载模式
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// Pulling from the end requests page mPageIndex, which is one past the last page added.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					getFetusList(false);
			}
		});
		mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of record indexes, so position 3 maps to record 2.
				// Positions past the last record fail the size check and open no dialog.
				int index = position - 1;
				if(index<mResultValueList.size()){
					mDeletePosition = index;
					mDeleteRecordId = mResultValueList.get(index).FetalIndicatorId;
					mDialog = DialogUtil.showDialogTwoButtonNoTitle(mAttach, getString(R.string.delete_record_confirm_txt), getString(R.string.btn_delete_txt),getString(R.string.cancel), delete_record, null, R.drawable.btn_color_fhr);
				}
				// Returning true consumes the long press, including when no dialog was shown.
				return true;
			}
		});
	}
	
	/**
	 * Button handler for the confirm dialog; it works on the position and id saved by the last
	 * long press.
	 */
	private View.OnClickListener delete_record = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mDialog!=null)
					mDialog.dismiss();
				// The row is removed before the delete request is sent, so the list does not wait on
				// the server's reply; the toast follows the reply, and a failure reloads the list.
				mResultValueList.remove(mDeletePosition);
				mAdapter.notifyDataSetChanged();
				deleteRecord();
			}
		};

	/**
	 * The old records are cleared so a reload replaces the list instead of adding to it. The page
	 * requested is whatever mPageIndex holds, which is 1 after initControl.
	 */
	private void initializ() {
		if (mResultValueList != null)
			mResultValueList.clear();
		getFetusList(true);
	}

	/** 获取胎儿历史记录列表 **/
	private void getFetusList(boolean initData) {
		RequestParams mRequestParams = new RequestParams();
		// Both branches put the same three values, so initData does not change the request.
		if (!initData) {
			mRequestParams.put("userid", Constants.strMyInfoId);// userid
			mRequestParams.put("Page", mPageIndex + "");// 页码
			mRequestParams.put("Size", 10);// 每页大小
		} else {
			mRequestParams.put("userid", Constants.strMyInfoId);// userid
			mRequestParams.put("Page", mPageIndex + "");// 页码
			mRequestParams.put("Size", 10);// 每页大小
		}
		mProgress = (ProgressListBar) mContainer.findViewById(R.id.progressbar1);
		mProgress.show();
		// The request body is the string form of the parameters, and the reply goes to the shared
		// page handler.
		HttpPostRequest.post(mAttach, "HealthRecord.PageFetalIndicator", mRequestParams.toString(), mAsyncHttpResponseHandler);
	}

	/** 删除胎儿历史记录 **/
	private void deleteRecord() {
		RequestParams mRequestParams = new RequestParams();
		mRequestParams.put("userid", Constants.strMyInfoId);// userid
		mRequestParams.put("recordid", mDeleteRecordId);
		// A handler is built for each delete, so every reply carries its own success and failure
		// path.
		AsyncHttpResponseHandler mDeleteRecordHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Success needs ResultType 1. Another value, unreadable JSON or a null body
					// falls through to onFailure with a null error.
					if (Integer.valueOf(new JSONObject(new String(responseBody)).getString("ResultType")) == 1) {
						Toast.makeText(mAttach, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				onFailure(statusCode, headers, responseBody, null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				// The reload runs only while the fragment still has a view, because initControl
				// looks up views through getView.
				if (getView() != null) {
					initControl();
					initializ();
				}
			}
		};
		HttpPostRequest.post(mAttach, "HealthRecord.DeleteFetalIndicator", mRequestParams.toString(), mDeleteRecordHandler);

	}
	

	/** 获取历史记录列表Handler **/
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The progress bar and the pull indicator are closed before the body is checked, so
			// they stop even when the reply is rejected.
			mProgress.close(true);
			mListView.onRefreshComplete();
			if (responseBody == null) {
				Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String json = new String(responseBody);
				JSONObject result = new JSONObject(json);
				// Any ResultType other than 1 leaves the list unchanged, with no message.
				int ResultType = Integer.valueOf(result.getString("ResultType").toString());
				if (ResultType == 1) {
					if (mResultValueList == null) {
						mResultValueList = new ArrayList<ResultValue>();
					}
					JSONObject mJSONObject = new JSONObject(result.getString("PageValue"));
					mTotalPageCount = mJSONObject.getInt("TotalPageCount");
					// Example: with three pages, accepting pages 1 to 3 leaves mPageIndex at 4. A
					// later pull asks for page 4, and since 4 > 3 it returns before any records
					// are added.
					if (mPageIndex <= mTotalPageCount) {
						mPageIndex++;
					} else {
						return;
					}
					// Records are appended, not replaced; a reload relies on initControl and
					// initializ having cleared the list beforehand.
					List<ResultValue> list = (List<ResultValue>) Json
							.JsonToObject(result.getString("ResultValue"), new TypeToken<List<ResultValue>>() {
							}.getType());
					mResultValueList.addAll(list);
					// While no records have arrived, no adapter is attached, so the list stays
					// empty.
					if (mResultValueList.size() > 0) {
						if (mAdapter == null) {
							mAdapter = new ItemAdapter();
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}//onSuccess

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// A failed page leaves mPageIndex unchanged, so the next pull asks for the same page
			// again.
			mProgress.close(false);
			mListView.onRefreshComplete();
		}

	};

	/** 列表数据适配器 */
	private class ItemAdapter extends BaseAdapter {
		/**
		 * Cached in each row's tag, so recycled rows reuse their looked-up views instead of
		 * searching again.
		 */
		private class ViewHolder {
			TextView time;
			TextView pregnantState;
			TextView tvFHR;
			TextView tvFetalPosition;

			View fhrLayout;
			View fetalPositionLayout;

			public ViewHolder(View v) {
				time = (TextView) v.findViewById(R.id.fetus_time);
				pregnantState = (TextView) v.findViewById(R.id.fetus_pregnant_state);
				fhrLayout = v.findViewById(R.id.layout_fetus_heart_rate);
				tvFHR = (TextView) v.findViewById(R.id.tv_fetus_heart_rate);
				fetalPositionLayout = v.findViewById(R.id.layout_fetus_position);
				tvFetalPosition = (TextView) v.findViewById(R.id.tv_fetus_position);
			}
		}

		public ItemAdapter() {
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
			// Row ids are only positions, so they change when a row above is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and tagged with a holder; recycled rows take the holder from
			// their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mAttach).inflate(R.layout.list_item_history_fetus, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ResultValue item = mResultValueList.get(position);
			// Keeps characters 0–9 and 11–15 and skips the separator at index 10, so a value
			// shaped like yyyy-MM-ddTHH:mm:ss is shown as yyyy-MM-dd HH:mm. The value needs at
			// least 16 characters.
			if (!Util.isEmpty(item.RecordTime))
				holder.time.setText(item.RecordTime.substring(0, 10) + " " + item.RecordTime.substring(10+1, 15+1));
			holder.pregnantState.setText(item.PregnancyDays);
			// Rows with a heart rate of zero or less hide the heart-rate line, and an empty
			// position hides the position line. Both are set on every bind, so a recycled row
			// keeps no stale visibility.
			if (item.FHR > 0) {
				holder.fhrLayout.setVisibility(View.VISIBLE);
				holder.tvFHR.setText(Float.toString(item.FHR));
			} else
				holder.fhrLayout.setVisibility(View.GONE);

			if (!Util.isEmpty(item.FetalPosition)) {
				holder.fetalPositionLayout.setVisibility(View.VISIBLE);
				holder.tvFetalPosition.setText(item.FetalPosition);
			} else
				holder.fetalPositionLayout.setVisibility(View.GONE);

			return convertView;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paging keeps its place when the fragment resumes, so loaded pages are not fetched and
		// appended again.
		// Event 3 reaches handleUIEvent only between onResume and onPause.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here matches the registration in onResume, so a paused fragment gets no
		// retry events.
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
			// A retry drops all loaded pages and starts again from the first page.
			initControl();
			initializ();
			break;

		default:
			break;
		}

	}

}
