/*
 * Shows the user's uterine-contraction history as a paged list of dated groups, each with a nested
 * list of single contraction records. onActivityCreated resets the view state in initControl, then
 * initialize requests page mPageIndex. Each pull from the list end requests the next page, and the
 * shared response handler adds the returned groups to mResultValueList and moves the page forward.
 * Long-pressing a record stores its id and opens a confirm dialog; its delete button posts the
 * deletion, and on success the list is cleared and reloaded from page 1. A retry event from the
 * dispatcher, received only while resumed, also reloads from page 1.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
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
import com.sytetec.nuzad.http.item.HistoryUterineContractionListItem;
import com.sytetec.nuzad.http.item.HistoryUterineContractionListItem.Records;
import com.sytetec.nuzad.http.item.HistoryUterineContractionListItem.ResultValue;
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

public class HistoryUterineContractionFragment extends Fragment implements
		UIEventListener {

	private Activity mAttach = null;

	private View mContainer = null;

	private PullToRefreshListView mListView = null;
	
	private ParentAdapter mAdapter = null;
	
	/**
	 * Backs the parent adapter. It stays null until the first successful page response, and a
	 * reload clears it in place, so the adapter keeps reading the same list.
	 */
	private List<ResultValue> mResultValueList = null;
	
	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;

	/**
	 * The 1-based page to request next. It moves forward only after a successful page that lies
	 * within the known page count, and initControl and a successful delete set it back to 1.
	 */
	private int mPageIndex = 1;
	/**
	 * Page count from the last successful response, compared with mPageIndex to stop adding rows
	 * past the last page.
	 */
	private int mTotalPageCount = 1;
	
	/**
	 * Confirm dialog from the latest long-press, closed by delete_record before the deletion is
	 * posted.
	 */
	private Dialog mDialog;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mAttach = activity;
		// The controller is fetched here so that onResume and onPause can register and unregister
		// with the dispatcher.
		mApp = (MobileApplication) this.mAttach.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(
				R.layout.fragment_history_uterine_contraction_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initControl must run before initialize, because the request looks up the progress bar
		// through mContainer, and initControl sets mContainer.
		super.onActivityCreated(savedInstanceState);

		// 初始化控件
		initControl();

		// 初始化数据
		initialize();

	}

	/**
	 * 初始化控件
	 */
	private void initControl() {
		mContainer = getView();
		
		mPageIndex = 1;
		if (mAdapter != null) {
			mResultValueList.clear();
			mAdapter.notifyDataSetChanged();
		}
		// With no adapter, the next non-empty response creates a new ParentAdapter and attaches it
		// to the list view.
		mAdapter = null;
		
		mListView = (PullToRefreshListView) mContainer.findViewById(R.id.list2);
		// Only a pull up from the bottom fires onRefresh, and onRefresh loads the next page rather
		// than reloading the current one.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getUterineContractionList();
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initialize() {
		
		// On the first load the list is still null, so nothing is cleared. On later calls the old
		// rows are removed before the request. The caller decides which page is requested, because
		// this method does not reset mPageIndex.
		if(mResultValueList != null){
			mResultValueList.clear();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
		getUterineContractionList();
	}
	
	/**
	 * 获取宫缩数据
	 */
	private void getUterineContractionList(){
		RequestParams params = new RequestParams();
		// The body is the string form of these params, so with mPageIndex 2 it carries Page "2"
		// along with a Size of 5.
		params.put("userid",Constants.strMyInfoId);
		params.put("Page",mPageIndex + "");
		params.put("Size",5);
				
		// The bar is looked up on every request and kept in mProgress, and the response handler
		// closes it, so a response depends on this call having run first.
		mProgress = (ProgressListBar) mContainer.findViewById(R.id.progressbar2);
		mProgress.show();
		
		HttpPostRequest.post(mAttach, "HealthRecord.PageUterineContraction",
				params.toString(), mAsyncHttpResponseHandler);
	}
	
	
	/**
	 * 删除记录
	 */
	private void deleteRecord() {

		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		// The id comes from the last long-pressed child record.
		params.put("recordid", mDeleteRecordId);

		HttpPostRequest.post(mAttach, "HealthRecord.DeleteUterineContraction",
				params.toString(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						if (responseBody == null) {
							if (mRequestHandle != null) {
								DialogUtil.dismiss(mRequestHandle.getTag(),
										false);
							}
							return;
						}

						try {
							JSONObject jsonobject = new JSONObject(new String(
									responseBody));

							String ResultType = jsonobject
									.getString("ResultType");

							// Only ResultType 1 counts as success. Any other value leaves the list
							// unchanged and shows no message.
							if (Integer.valueOf(ResultType) == 1) {
								Toast.makeText(mAttach,
										R.string.delete_successful_txt,
										Toast.LENGTH_SHORT).show();

								// Going back to page 1 before initialize means the cleared list is
								// refilled from the first page, without the deleted record.
								mPageIndex = 1;
								initialize();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	private RequestHandle mRequestHandle;
	private ProgressListBar mProgress;
	private int mDeleteRecordId;

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {

			// Both loading indicators are stopped before parsing, so they also stop when the body
			// is empty or cannot be parsed.
			mProgress.close(true);
			mListView.onRefreshComplete();
			
			if (responseBody == null) {
				Toast.makeText(mAttach, R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				JSONObject jsonobject = new JSONObject(new String(responseBody));

				String ResultType = jsonobject.getString("ResultType");

				if (Integer.valueOf(ResultType) == 1) {
					
					if(mResultValueList == null){
						mResultValueList = new ArrayList<HistoryUterineContractionListItem.ResultValue>();
					}
					
					JSONObject pageObject = new JSONObject(jsonobject.getString("PageValue"));
					mTotalPageCount = pageObject.getInt("TotalPageCount");
					
					// Example: with TotalPageCount 3, loading page 3 moves mPageIndex to 4. The
					// next pull sends Page 4, this check returns, and nothing is added. A count of
					// 0 on the first request also returns here, leaving the list empty and no
					// adapter set.
					if (mPageIndex > mTotalPageCount) {
						return;
					}
					
					// The page moves forward only after the range check, so a request past the
					// last page never pushes mPageIndex further.
					mPageIndex = mPageIndex + 1;
					
					// Json.JsonToObject parses the ResultValue string as a list of groups, using
					// the generic type captured by the TypeToken.
					List<ResultValue> resultValues = (List<ResultValue>) Json.JsonToObject(jsonobject.getString("ResultValue"), new TypeToken<List<ResultValue>>(){}.getType());
					mResultValueList.addAll(resultValues);
					
					// An empty first page never creates an adapter. An existing one was already
					// notified when initialize cleared the list.
					if (mResultValueList.size() > 0) {
						
						if (mAdapter == null) {
							mAdapter = new ParentAdapter(1);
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
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// A failure leaves mPageIndex unchanged, so the next pull asks for the same page
			// again.
			mProgress.close(false);
			mListView.onRefreshComplete();
		}

	};

	/**
	 * 秒转换成分钟
	 */
	public String convertSecond(int second) {
		// Example: 125 gives 2分5秒, 120 gives 2分钟, 45 gives 45秒, and 0 gives --:--. Any value of
		// 3600 or more gives the fixed text at the top instead of minutes.
		if (second >= 3600) {
			return "大于1小时";
		}
		int quotient = second / 60;
		int remainder = second % 60;
		
		if (quotient != 0 && remainder != 0) {
			return quotient + "分" + remainder + "秒";
		} else if (quotient == 0 && remainder != 0) {
			return remainder + "秒";
		} else if (quotient != 0 && remainder == 0) {
			return quotient + "分钟";
		} else {
			return "--:--";
		}
	}

	/**
	 * ListView嵌套ListView 父类适配器
	 */
	private class ParentAdapter extends BaseAdapter {

		/**
		 * Picks which of the row's sections is filled. This fragment only ever passes 1.
		 */
		private int mType;

		public ParentAdapter(int type) {
			mType = type;
		}

		@Override
		public int getCount() {
			// The adapter is created only after mResultValueList exists, so the list is never null
			// here.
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
			
			ResultValue parent1 = mResultValueList.get(position);
			// Rows are reused, so every bind creates a new ChildAdapter for this group's Records
			// and replaces the long-press listener that held the previous group.
			ChildAdapter adapter = new ChildAdapter(parent1.Records,mType);
			holder.child_listview.setAdapter(adapter);
			
			final ResultValue item = parent1;
			
			holder.child_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions outside this group's records are ignored, and the long-press is
					// consumed either way.
					if(position < item.Records.size()){
						// The id is shared state read later by deleteRecord. A second long-press
						// before confirming replaces the first id.
						mDeleteRecordId = item.Records.get(position).Id;
						mDialog = DialogUtil.showDialogTwoButtonNoTitle(mAttach, getString(R.string.delete_record_confirm_txt), getString(R.string.btn_delete_txt), getString(R.string.cancel), delete_record, null,R.drawable.btn_color_pink);
					}
					return true;
				}
			});

			// Only type 1 fills the views. With any other type, a row keeps its layout's default
			// visibility and text.
			if (mType == 1) {
				holder.quickeningLayout.setVisibility(View.GONE);
				holder.uterineContractionLayout.setVisibility(View.VISIBLE);
				holder.fhrLayout.setVisibility(View.GONE);
				
				holder.ucDate.setText(parent1.Date);
				holder.ucPregnantState.setText(parent1.PregnancyDays);
				holder.ucTotalUCCount.setText(parent1.TotalCount);
				holder.ucAvgDurationTime
						.setText(convertSecond(parent1.AverageDuration));
				holder.ucAvgIntervalTime
						.setText(convertSecond(parent1.AverageInterval));

				holder.child_listview.setBackgroundResource(R.drawable.btn_bottom_corner_pink_hollow);
				holder.child_listview.setDivider(new ColorDrawable(getResources().getColor(R.color.pink_uc)));
				// The density cast to int gives one density-independent pixel in whole pixels,
				// truncated: density 1.5 gives 1 px, and density 3.0 gives 3 px.
				holder.child_listview.setDividerHeight(
						(int)getResources().getDisplayMetrics().density);
			}

			return convertView;
		}

		/**
		 * 父类适配器ViewHolder
		 */
		private class ViewHolder {
			// 胎动
			View quickeningLayout;
			TextView qkDate;
			TextView qkPregnantState;
			TextView qkResult;
			TextView qkTotalClickCount;
			TextView qkTotalQuickeningCount;
			TextView qkHalfDayCount;

			// 宫缩
			View uterineContractionLayout;
			TextView ucDate;
			TextView ucPregnantState;
			TextView ucTotalUCCount;
			TextView ucAvgDurationTime;
			TextView ucAvgIntervalTime;

			// 胎心
			View fhrLayout;
			TextView fhrDate;
			TextView fhrPregnantState;

			// 嵌套List
			FullListview child_listview;

			/**
			 * All three sections are looked up so that any type can switch them on or off. This
			 * fragment fills only the contraction views and hides the other two.
			 */
			public ViewHolder(View v) {

				// 胎动
				quickeningLayout = v
						.findViewById(R.id.quickening_total_layout);
				qkDate = (TextView) v.findViewById(R.id.quickening_date);
				qkPregnantState = (TextView) v
						.findViewById(R.id.quickening_pregnant_state);
				qkResult = (TextView) v.findViewById(R.id.quickening_result);
				qkTotalClickCount = (TextView) v
						.findViewById(R.id.total_click_num);
				qkTotalQuickeningCount = (TextView) v
						.findViewById(R.id.total_quickening_num);
				qkHalfDayCount = (TextView) v.findViewById(R.id.half_day_num);

				// 宫缩
				uterineContractionLayout = v
						.findViewById(R.id.uterine_contraction_total_layout);
				ucDate = (TextView) v.findViewById(R.id.uc_date);
				ucPregnantState = (TextView) v
						.findViewById(R.id.uc_pregnant_state);
				ucTotalUCCount = (TextView) v.findViewById(R.id.total_uc_num);
				ucAvgDurationTime = (TextView) v
						.findViewById(R.id.avg_duration_time);
				ucAvgIntervalTime = (TextView) v
						.findViewById(R.id.avg_interval_time);

				// 胎心
				fhrLayout = v.findViewById(R.id.fhr_total_layout);
				fhrDate = (TextView) v.findViewById(R.id.fhr_date);
				fhrPregnantState = (TextView) v
						.findViewById(R.id.fhr_pregnant_state);

				// 嵌套List
				child_listview = (FullListview) v.findViewById(R.id.child_listview);

			}
		}

	}

	/**
	 * ListView嵌套ListView 子类适配器
	 */
	private class ChildAdapter extends BaseAdapter {

		/**
		 * The Records list of a single parent group, kept by reference from the group.
		 */
		private List<Records> mRecordsList;
		private int mType;

		public ChildAdapter(List<Records> list, int type) {
			mRecordsList = list;
			mType = type;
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

			Records item = mRecordsList.get(position);

			// For type 1 each record shows its start time, plus its own duration and interval
			// passed through convertSecond.
			if (mType == 1) {
				holder.quickeningLayout.setVisibility(View.GONE);
				holder.uterineContractionLayout.setVisibility(View.VISIBLE);
				holder.fhrRecordLayout.setVisibility(View.GONE);

				holder.ucStartTime.setText(item.BeginTime);
				holder.ucAvgDurationTime
						.setText(convertSecond(item.Duration));
				holder.ucAvgIntervalTime
						.setText(convertSecond(item.Interval));

			}
			return convertView;
		}

		/**
		 * 子类适配器ViewHolder
		 */
		private class ViewHolder {
			// 胎动
			View quickeningLayout;
			TextView qkClickCount;
			TextView qkQuickeningCount;
			TextView qkDurationTime;
			TextView qkIntervalTime;

			// 宫缩
			View uterineContractionLayout;
			TextView ucStartTime;
			TextView ucAvgDurationTime;
			TextView ucAvgIntervalTime;

			// 胎心
			View fhrRecordLayout;
			TextView fhrRecordTime;
			TextView fhrRecordValue;
			TextView fhrRecordRange;

			/**
			 * Like the parent holder, this looks up every section so that type 1 can hide the
			 * quickening and heart-rate layouts.
			 */
			public ViewHolder(View v) {
				// 胎动
				quickeningLayout = v
						.findViewById(R.id.quickening_child_layout);
				qkClickCount = (TextView) v.findViewById(R.id.click_num);
				qkQuickeningCount = (TextView) v
						.findViewById(R.id.quickening_num);
				qkDurationTime = (TextView) v.findViewById(R.id.total_time_txt);
				qkIntervalTime = (TextView) v
						.findViewById(R.id.time_region_txt);

				// 宫缩
				uterineContractionLayout = v
						.findViewById(R.id.uterine_contraction_child_layout);
				ucStartTime = (TextView) v.findViewById(R.id.uc_start_time);
				ucAvgDurationTime = (TextView) v
						.findViewById(R.id.uc_duration_time);
				ucAvgIntervalTime = (TextView) v
						.findViewById(R.id.uc_interval_time);

				// 胎心
				fhrRecordLayout = v.findViewById(R.id.fhr_child_layout);
				fhrRecordTime = (TextView) v.findViewById(R.id.fhr_record_time);
				fhrRecordValue = (TextView) v
						.findViewById(R.id.fhr_record_value);
				fhrRecordRange = (TextView) v
						.findViewById(R.id.fhr_record_range);

			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the screen keeps the next page, so paging continues after the loaded list.
		// A later refresh event or delete reloads from the first page.
		// Events are received only while resumed. onPause removes the same registration so a
		// paused fragment is not reloaded.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the registration that onResume adds, so only a resumed fragment reacts to retry
		// events.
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
		if(msg.what == DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY){
			// Reloading (the loading bar's retry) starts again from page 1.
			initControl();
			initialize();
		}
	}

	
	private View.OnClickListener delete_record = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mDialog stays null until a record has been long-pressed.
			if(mDialog != null){
				mDialog.dismiss();
			}
			// The deletion uses the mDeleteRecordId saved by the long-press that opened this
			// dialog.
			deleteRecord();
		}
	};
	
}
