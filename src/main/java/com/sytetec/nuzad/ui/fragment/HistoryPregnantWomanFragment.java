/*
 * Shows the user's pregnancy indicator history as a paged list loaded from the server, and lets
 * the user delete a row with a long press. initControl resets the page counter and adapter, and
 * initializ clears the rows and asks for page 1. Each pull at the bottom of the list asks for the
 * next page, and mAsyncHttpResponseHandler appends the rows and advances mPageIndex. A long press
 * stores the row to delete and opens a confirm dialog; its delete button runs delete_record, which
 * calls deleteRecord. Retry events are handled only between onResume and onPause.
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
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.sytetec.nuzad.http.item.HistoryPregnantWomanListItem;
import com.sytetec.nuzad.http.item.HistoryPregnantWomanListItem.ResultValue;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPregnantWomanFragment extends Fragment implements
		UIEventListener {
	private Activity mAttach = null;
	private View mContainer = null;
	private PullToRefreshListView mListView = null;
	private ItemAdapter mAdapter = null;
	private List<ResultValue> mResultValueList = null;
	private Dialog mDialog;
	/**
	 * Set by the long-press listener and read later by delete_record and deleteRecord, so both
	 * always refer to the row the user last pressed.
	 */
	private int mDeletePosition;
	private int mDeleteRecordId;

	private ProgressListBar mProgress;
	/**
	 * Next page to request, starting at 1; it advances only after a page's rows have been
	 * appended.
	 */
	private int mPageIndex = 1;
	/**
	 * Taken from PageValue.TotalPageCount in the latest successful list response.
	 */
	private int mTotalPageCount = 1;

	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private RequestHandle mRequestHandle;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = activity;
		// Gets the shared controllers from the application object once, while the activity is
		// known.
		mApp = (MobileApplication) activity.getApplication();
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
		return inflater.inflate(R.layout.fragment_history_pregnant_woman_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initControl must run first, because getPregnantWomanList finds the progress bar through
		// mContainer, which initControl sets.
		initControl();
		initializ();
	}

	private void initControl() {
		mContainer = getView();

		mPageIndex = 1;
		// A previous adapter is emptied and refreshed before being dropped, so the list shows no
		// stale rows. The next non-empty response then builds a new adapter and sets it on the
		// list.
		if (mAdapter != null) {
			mResultValueList.clear();
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = null;

		mListView = (PullToRefreshListView) mContainer
				.findViewById(R.id.list4);
		// Only pulling up at the bottom triggers a load, and each load fetches the next page
		// rather than reloading.
		mListView.setMode(Mode.PULL_FROM_END);
		mListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getPregnantWomanList(false);
					}
				});

		mListView.getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The code treats list position 1 as the first data row, so a long press at
				// position 3 maps to row index 2.
				int adapterPosition = position - 1;
				// Positions past the loaded rows are ignored, so no dialog opens for them.
				if (adapterPosition < mResultValueList.size()) {
					mDeletePosition = adapterPosition;
					mDeleteRecordId = mResultValueList.get(adapterPosition).PregnantIndicatorId;
					mDialog = DialogUtil.showDialogTwoButtonNoTitle(
							mAttach,
							getString(R.string.delete_record_confirm_txt),
							getString(R.string.btn_delete_txt),
							getString(R.string.cancel), delete_record, null,
							R.drawable.btn_color_weight);
				}
				// Returning true consumes the long press, so no normal item click follows it.
				return true;
			}
		});
	}

	private void initializ() {
		// On the first load the list is still null; the response handler creates it.
		if (mResultValueList != null) {
			mResultValueList.clear();
		}
		getPregnantWomanList(true);

	}

	private void getPregnantWomanList(boolean isLoading) {
		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("Page", mPageIndex + "");
		// Pages hold 10 rows, and Page is sent as a string built from mPageIndex.
		params.put("Size", 10);

		mProgress = (ProgressListBar) mContainer
				.findViewById(R.id.progressbar4);
		// The progress bar is looked up again on every request; both branches of
		// mAsyncHttpResponseHandler close it.
		mProgress.show();
		HttpPostRequest.post(mAttach, "HealthRecord.PagePregnantIndicator",
				params.toString(), mAsyncHttpResponseHandler);

	}

	private void deleteRecord() {
		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("recordid", mDeleteRecordId);

		HttpPostRequest.post(mAttach, "HealthRecord.DeletePregnantIndicator",
				params.toString(), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// Only a ResultType of 1 counts as success. Any other value, or an
							// exception while parsing, falls through to onFailure below.
							if (Integer.valueOf(new JSONObject(new String(responseBody)).getString("ResultType")) == 1) {
								Toast.makeText(mAttach, R.string.delete_successful_txt,
										Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						onFailure(statusCode, headers, responseBody, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						Toast.makeText(mAttach, R.string.activity_login_error_data,
								Toast.LENGTH_SHORT).show();
						// The reload is skipped when the fragment has no view, because initControl
						// reads its widgets through getView(). A reload brings back the row that
						// delete_record already removed locally.
						if (getView() != null) {
							initControl();
							initializ();
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page index keeps its place; the rows already loaded stay until a refresh event
		// clears them.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so retry events never reach this fragment while
		// it is paused.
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
		// 刷新
		case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY: {
			// A refresh event (the loading bar's retry) empties the rows and reloads from page 1.
			initControl();
			initializ();
		}
			break;
		}
	}

	/**
	 * Runs from the confirm dialog's delete button, using the position and record id saved by the
	 * long-press listener.
	 */
	private View.OnClickListener delete_record = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// The row is removed before the server call; the toast follows the reply, and a
			// failed delete reloads the list from the server.
			mResultValueList.remove(mDeletePosition);
			mAdapter.notifyDataSetChanged();
			deleteRecord();
		}
	};

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The progress bar and the pull-to-refresh spinner are stopped first, so they stop on
			// every path below, including errors.
			mProgress.close(true);
			mListView.onRefreshComplete();
			if (responseBody == null) {
				Toast.makeText(mAttach, R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String strJson = new String(responseBody);
				JSONObject object = new JSONObject(strJson);
				int resultType = Integer.valueOf(object
						.getString("ResultType"));
				// Only a ResultType of 1 changes the rows; any other value leaves the list as it
				// is and shows nothing.
				if (resultType == 1) {
					if (mResultValueList == null) {
						mResultValueList = new ArrayList<HistoryPregnantWomanListItem.ResultValue>();
					}

					// PageValue is read as a string and parsed as a second JSON object.
					JSONObject pageValue = new JSONObject(
							object.getString("PageValue"));
					mTotalPageCount = pageValue.getInt("TotalPageCount");
					// 当前页码超出范围
					if (mPageIndex > mTotalPageCount) {
						return;
					}


					List<ResultValue> resultValueList = (List<ResultValue>) Json.JsonToObject(
							object.getString("ResultValue"),
							new TypeToken<List<ResultValue>>() {
							}.getType());
					mResultValueList.addAll(resultValueList);
					mPageIndex++;

					// With an empty history no adapter is created, so the list stays without one
					// until a page brings rows.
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
				Toast.makeText(mAttach, R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Passes false here, while the success path passes true.
			mProgress.close(false);
			mListView.onRefreshComplete();
		}
	};

	/**
	 * Reads mResultValueList directly rather than a copy, so every change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	private class ItemAdapter extends BaseAdapter {
		/**
		 * Holds the looked-up child views of one row layout. It is stored as the row's tag, so
		 * recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView time;
			TextView pregnantState;

			View weightLayout;
			TextView tvWeight;
			View bloodPressureLayout;
			TextView tvBloodPressureLow;
			TextView tvBloodPressureHigh;
			View bloodGlucoseLayout;
			TextView tvBloodGlucose;
			View fundalHeightLayout;
			TextView tvFundalHeight;
			View abdominalGirthLayout;
			TextView tvAbdominalGirth;
			View fhrLayout;
			TextView tvFHR;
			View fetalPositionLayout;
			TextView tvFetalPosition;

			public ViewHolder(View view) {
				time = (TextView) view.findViewById(R.id.pregnant_woman_time);
				pregnantState = (TextView) view
						.findViewById(R.id.pregnant_woman_pregnant_state);

				weightLayout = view.findViewById(R.id.layout_pw_weight);
				tvWeight = (TextView) view.findViewById(R.id.tv_pw_weight);
				bloodPressureLayout = view
						.findViewById(R.id.layout_pw_blood_pressure);
				tvBloodPressureLow = (TextView) view
						.findViewById(R.id.tv_pw_blood_pressure_low);
				tvBloodPressureHigh = (TextView) view
						.findViewById(R.id.tv_pw_blood_pressure_high);
				bloodGlucoseLayout = view
						.findViewById(R.id.layout_pw_blood_glucose);
				tvBloodGlucose = (TextView) view
						.findViewById(R.id.tv_pw_blood_glucose);
				fundalHeightLayout = view
						.findViewById(R.id.layout_pw_fundal_height);
				tvFundalHeight = (TextView) view
						.findViewById(R.id.tv_pw_fundal_height);
				abdominalGirthLayout = view
						.findViewById(R.id.layout_pw_abdominal_girth);
				tvAbdominalGirth = (TextView) view
						.findViewById(R.id.tv_pw_abdominal_girth);
				fhrLayout = view.findViewById(R.id.layout_fetus_heart_rate);
				tvFHR = (TextView) view.findViewById(R.id.tv_fetus_heart_rate);
				fetalPositionLayout = view
						.findViewById(R.id.layout_fetus_position);
				tvFetalPosition = (TextView) view
						.findViewById(R.id.tv_fetus_position);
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
			// Row ids are just positions, so they change when a row above is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mAttach);
				convertView = inflater.inflate(
						R.layout.list_item_history_pregnant_woman, parent,
						false);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ResultValue data = mResultValueList.get(position);
			if (!Util.isEmpty(data.RecordTime)) {
				// Keeps characters 0 to 9 and 11 to 15, so an ISO-style timestamp in date, T, time
				// form shows as the date, a space, and hours:minutes.
				holder.time.setText(data.RecordTime.substring(0, 10) + " "
						+ data.RecordTime.substring(11, 16));
			}

			holder.pregnantState.setText(data.PregnancyDays);

			// Each measurement block is shown only for a positive value and is otherwise set to
			// GONE. The GONE must be set explicitly, because a recycled row keeps the visibility
			// left by the previous data.
			if (data.Weight > 0) {
				holder.weightLayout.setVisibility(View.VISIBLE);
				holder.tvWeight.setText(data.Weight + "");
			} else {
				holder.weightLayout.setVisibility(View.GONE);
			}

			// One positive side is enough to show both values. Both are cast to int, which
			// truncates, so 120.7 shows as 120.
			if (data.BloodPressureLow > 0 || data.BloodPressureHigh > 0) {
				holder.bloodPressureLayout.setVisibility(View.VISIBLE);
				holder.tvBloodPressureLow.setText((int) data.BloodPressureLow
						+ "");
				holder.tvBloodPressureHigh.setText((int) data.BloodPressureHigh
						+ "");
			} else {
				holder.bloodPressureLayout.setVisibility(View.GONE);
			}

			if (data.BloodGlucose > 0) {
				holder.bloodGlucoseLayout.setVisibility(View.VISIBLE);
				holder.tvBloodGlucose.setText(data.BloodGlucose + "");
			} else {
				holder.bloodGlucoseLayout.setVisibility(View.GONE);
			}

			if (data.FundalHeight > 0) {
				holder.fundalHeightLayout.setVisibility(View.VISIBLE);
				holder.tvFundalHeight.setText(data.FundalHeight + "");
			} else {
				holder.fundalHeightLayout.setVisibility(View.GONE);
			}

			if (data.AbdominalGirth > 0) {
				holder.abdominalGirthLayout.setVisibility(View.VISIBLE);
				// The girth is truncated the same way, unlike weight, glucose and fundal height,
				// which print their full value.
				holder.tvAbdominalGirth.setText(((int) data.AbdominalGirth)
						+ "");
			} else {
				holder.abdominalGirthLayout.setVisibility(View.GONE);
			}

			if (data.FHR > 0) {
				holder.fhrLayout.setVisibility(View.VISIBLE);
				// Float.toString always prints a decimal part, so a rate of 140 shows as 140.0.
				holder.tvFHR.setText(Float.toString(data.FHR));
			} else {
				holder.fhrLayout.setVisibility(View.GONE);
			}

			if (!Util.isEmpty(data.FetalPosition)) {
				holder.fetalPositionLayout.setVisibility(View.VISIBLE);
				holder.tvFetalPosition.setText(data.FetalPosition);
			} else {
				holder.fetalPositionLayout.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
}
