/*
 * Shows the user's jaundice self-test records as a list that grows one page at a time from the
 * "FollowUp.Page" server call. onCreate sets up the action bar and list, then initialize asks for
 * page 1. Pulling up from the bottom asks for the page at mPageIndex. Each accepted response
 * appends its items to mResultValueList and moves mPageIndex forward, and the inner adapter reads
 * that list directly. Rows open a detail screen, open a report screen, or show a waiting dialog,
 * depending on FollowUpId. The activity listens for the finish-all UI event from onCreate until
 * onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.sytetec.nuzad.http.item.JaundiceDiagnosticsItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黄疸自测
 */

public class JaundiceDiagnosticsRecordActivity extends Activity implements UIEventListener {
	
	private MobileApplication mApp;
	private ActionBarView mActionBarView;
	private Controller mController;
	private HttpController mHttpController;
	private SharedPreferences spUserSet;
	private RequestHandle mRequestHandle;
	/**
	 * listView
	 */
	private PullToRefreshListView mListView;
	private ItemAdapter mAdapter = null;
	private List<JaundiceDiagnosticsItem> mResultValueList = null;
	/**
	 * Next page to request, starting at 1; only onSuccess moves it forward, and only after it
	 * accepts a page.
	 */
	private int mPageIndex = 1;
	/**
	 * Taken from PageValue.TotalPageCount in the latest successful response; it decides whether
	 * the current page is still in range.
	 */
	private int mTotalPageCount = 1;
	private ProgressListBar mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_jaundice_diagnostics_record);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		spUserSet = this.getSharedPreferences(Constants.strMyMobile,
				Context.MODE_PRIVATE);
		Util.setToolbar(this,getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		initialize();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	/**
	 * 初始化控件
	 */
	private void initControl() {
		// 初始化ListView
		mPageIndex = 1;
		mAdapter = null;
		mListView = (PullToRefreshListView) findViewById(R.id.jaundice_diagnostics_list);
		// Only pulling up past the bottom fires onRefresh, so the gesture loads the following page
		// instead of reloading the list.
		mListView.setMode(Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Requests the page at the current mPageIndex; its rows are appended to the rows
				// already shown.
				getJaundiceDiagnosticsRecord(false);
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initialize() {
		// On the first call the list has not been created yet, so nothing is cleared; mPageIndex
		// keeps its value here.
		if (mResultValueList != null)
			mResultValueList.clear();
		getJaundiceDiagnosticsRecord(true);
	}
	
	/**
	 * 获取黄疸自测记录
	 */
	private void getJaundiceDiagnosticsRecord(boolean reset) {
		RequestParams params = new RequestParams();
		// Both the user id and the page number come from shared state at the moment of the call,
		// so they must be set before any request is made.
		params.put("userId", Constants.strMyInfoId);
		// 页码
		params.put("Page", mPageIndex + "");
		// 页大小
		params.put("Size", 15);
		mProgress = (ProgressListBar) findViewById(R.id.jaundice_diagnostics_progressbar);
		mProgress.show();
		// The response comes back later through mAsyncHttpResponseHandler, which also closes the
		// progress bar shown just above.
		HttpPostRequest.post(this, "FollowUp.Page",
				params.toString(), mAsyncHttpResponseHandler);
	}
	
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody) {
			// The progress bar and the pull state are closed before any check, so every later
			// return, null body included, leaves the list idle.
			mProgress.close(true);
			mListView.onRefreshComplete();
			if (responseBody == null) {
				Toast.makeText(JaundiceDiagnosticsRecordActivity.this,
						R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String jsonString = new String(responseBody);
				JSONObject jsonObj = new JSONObject(jsonString);
				String retType = jsonObj.getString("ResultType");
				// Only ResultType 1 changes anything; any other value leaves the list as it was
				// and shows no message.
				if (Integer.valueOf(retType) == 1) {
					// 如果集合为空
					if (mResultValueList == null)
						mResultValueList = new ArrayList<JaundiceDiagnosticsItem>();
					// 总页数
					JSONObject pageValueJson = new JSONObject(
							jsonObj.getString("PageValue"));
					mTotalPageCount = pageValueJson.getInt("TotalPageCount");
					// 获取数据Item
					Type type = new TypeToken<List<JaundiceDiagnosticsItem>>() {
					}.getType();
					// Gson turns the ResultValue JSON array into items through this TypeToken,
					// since a plain List class would lose the item type.
					List<JaundiceDiagnosticsItem> resultList = (List<JaundiceDiagnosticsItem>) Json
							.JsonToObject(jsonObj.getString("ResultValue"), type);
					
					// A page is accepted when mPageIndex <= mTotalPageCount, or when the count is
					// 0 but items came back. A zero count with no items just returns. Example:
					// with TotalPageCount 3, pages 1 to 3 are appended and mPageIndex reaches 4; a
					// fourth pull asks for page 4, fails the check and adds nothing.
					if (mTotalPageCount == 0) {
						// 数据为空
						if (resultList == null || resultList.size() <= 0) {
							return;
						}
					}
					// 只处理合理页数据
					if ((mTotalPageCount == 0 && resultList != null && resultList.size() > 0)
							|| mPageIndex <= mTotalPageCount) {
						// 页码+1
						mPageIndex += 1;
						// 把结果值添加到集合中
						mResultValueList.addAll(resultList);
						
						// 加载数据
						if (mResultValueList.size() > 0) {
							// The adapter is created and attached once, on the first non-empty
							// page; later pages only notify it, since it reads mResultValueList
							// itself.
							if (mAdapter == null) {
								mAdapter = new ItemAdapter();
								mListView.setAdapter(mAdapter);
							}
							
							else {
								mAdapter.notifyData();
							}
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(JaundiceDiagnosticsRecordActivity.this,
						R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
			}
		};
		
		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody, Throwable error) {
			// mPageIndex is left unchanged on failure, so the next pull asks for the same page
			// again.
			mProgress.close(true);
			mListView.onRefreshComplete();
		}
		
	};
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_jaundice_statist_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView
					.setTitle(R.string.activity_jaundice_statist_title);
			// Uses the caller's back title, or -1 when the intent carries none.
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					JaundiceDiagnosticsRecordActivity.this.finish();
				}
			});
			mActionBarView.setRightIcon(R.drawable.ic_add);
			mActionBarView.setRightClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add screen gets this screen's title as its own back title.
					Intent addRecordIntent = new Intent(JaundiceDiagnosticsRecordActivity.this,AddJaundiceRecordActivity.class);
					addRecordIntent.putExtra("backTitle", R.string.activity_jaundice_statist_title);
					JaundiceDiagnosticsRecordActivity.this.startActivity(addRecordIntent);
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销消息
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	/**
	 * 加载数据
	 */
	private class ItemAdapter extends BaseAdapter {
		public void notifyData() {
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Only called once the adapter is attached, which happens after mResultValueList has
			// been created and filled.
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
			ViewHolder holder = null;
			// Looks up each row's child views once, when the row is inflated, and keeps them in
			// the view tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(JaundiceDiagnosticsRecordActivity.this).inflate(
						R.layout.list_item_jaundice_no_value, parent, false);
				holder.layoutRecord  = convertView.findViewById(R.id.layout_yhsf_jaundice_record);
				holder.bornHours = (TextView) convertView.findViewById(R.id.tv_baby_born_day);
				holder.photoCount = (TextView) convertView.findViewById(R.id.tv_total_photo_num);
				holder.startTime = (TextView) convertView.findViewById(R.id.tv_photo_start_time);
				holder.endTime = (TextView) convertView.findViewById(R.id.tv_photo_end_time);
				holder.duration = (TextView) convertView.findViewById(R.id.tv_duration_time);
				holder.beingDiagnostics = convertView.findViewById(R.id.layout_jaundice_being_diagnostics);
				holder.completeDiagnostics = convertView.findViewById(R.id.layout_jaundice_show_diagnostics);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final JaundiceDiagnosticsItem item = mResultValueList.get(position);
			// A null entry skips all binding and returns the view as it is.
			if (item == null)
				return convertView;
			holder.bornHours.setText(item.BornHoursDisplay);
			holder.photoCount.setText(""+item.PhotoCount);
			holder.startTime.setText(item.BeginTimeDisplay);
			holder.endTime.setText(item.EndTimeDisplay);
			holder.duration.setText(item.DurationDisplay);
			// A FollowUpId above 0 shows the completed-report view; 0 or below shows the
			// still-diagnosing view.
			if(item.FollowUpId > 0){
				holder.completeDiagnostics.setVisibility(View.VISIBLE);
				holder.beingDiagnostics.setVisibility(View.GONE);
			}else{
				holder.completeDiagnostics.setVisibility(View.GONE);
				holder.beingDiagnostics.setVisibility(View.VISIBLE);
			}
			
			// Listeners are set again on every bind, so a reused row acts on the item now at its
			// position.
			holder.beingDiagnostics.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogUtil.showDialogOneButtonNoTitle(JaundiceDiagnosticsRecordActivity.this, getString(R.string.jaundice_wait_for_diagnose_report2), getString(R.string.good),
							null);
				}
			});
			holder.completeDiagnostics.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent instructionIntent = new Intent(JaundiceDiagnosticsRecordActivity.this,InstructionsActivity.class);
					instructionIntent.putExtra("title", getString(R.string.evaluate_report));
					// The report screen gets the item's report URL and follow-up id, plus this
					// screen's title as its back title.
					instructionIntent.putExtra("ReportUrl", item.DictReportSrc);
					instructionIntent.putExtra("FollowUpId", item.FollowUpId);
					instructionIntent.putExtra("backTitle",R.string.activity_jaundice_statist_title);
					JaundiceDiagnosticsRecordActivity.this.startActivity(instructionIntent);
				}
			});
			
			holder.layoutRecord.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent detailIntent = new Intent(JaundiceDiagnosticsRecordActivity.this,JaundiceDiagnosticsDetailActivity.class);
					detailIntent.putExtra("FollowUpId", item.FollowUpId);
					detailIntent.putExtra("backTitle",R.string.activity_jaundice_statist_title);
					JaundiceDiagnosticsRecordActivity.this.startActivity(detailIntent);
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView bornHours;
			TextView photoCount;
			TextView startTime;
			TextView endTime;
			TextView duration;
			View completeDiagnostics;
			View beingDiagnostics;
			View layoutRecord;
		}
	}
	
	@Override
	public void handleUIEvent(Message msg) {
		int progress = msg.what;
		// Only message code 1 closes this screen; other codes are ignored.
		if (progress == 1) {
			this.finish();
		}
	}
}
