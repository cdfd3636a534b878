/*
 * Times uterine contractions with a chronometer and a 60-step circular dial, posts each
 * contraction's start, duration and interval to the server, and shows today's summary and list.
 * The manual button toggles between startCounterTime and stopCounterTime, with mIsStartCount
 * tracking which state the timer is in. Stopping saves the stop time in SharedPreferences under
 * "UCLastRecordStopTime"; the next start reads it back to compute the interval, but only when both
 * fall on the same day. A successful upload, like every onResume, calls
 * getTodayUterineContractionRecord, which refills mList for ChildAdapter. convertSecond formats
 * every duration shown.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.circleprogress.CircleProgressView;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.HistoryUterineContractionListItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.SelectStatusActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.FullListview;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UterineContractionFragment extends Fragment implements
		android.view.View.OnClickListener {

	/**
	 * Log tag for this screen.
	 */
	private static final String TAG = "UterineContraction";

	private final long TIME = 1000 * 60;
	private final long INTERVAL = 1000;

	/**
	 * Application, controller and HTTP controller are all taken from the host activity in
	 * onAttach.
	 */
	private MobileApplication mApp;
	private Controller mController;
	/**
	 * Host activity, cast in onAttach; used as the Context for toasts, dialogs, requests and the
	 * adapter's inflater.
	 */
	private MainActivity mAttach = null;
	private HttpController mHttpController;

	private View mContainer = null;
	private View mFragmentLayout;

	private CircleProgressView mCircleView;
	private Chronometer mCounterTime; // 计时器
	/**
	 * elapsedRealtime value taken when timing starts, kept so a recreated view can resume the
	 * chronometer from the same base.
	 */
	private long mStartBaseTime;
	private String mTickTime;
	/**
	 * Minutes and seconds parsed from the chronometer's "MM:SS" text on each tick.
	 */
	private int mTickMinite;
	private int mTickSecond;

	private TextView mPregnantText;// 距待产时间的文本
	private TextView mBtnIsBabyBorn;// 是否已分娩的按钮
	private TextView mStartTimeTxt;// 收缩开始时间与持续时间（随后改变大小与属性）
	private TextView mIntervalTimeTxt;// 收缩间隔时间
	private Button mManualStopBtn;// 手动停止按钮
	/**
	 * Start time as "HH:mm:ss", shown on screen and sent as beginTime.
	 */
	private String mStartTime;
	/**
	 * Wall-clock start, used for the interval calculation and for the five-second stop guard in
	 * onClick.
	 */
	private Calendar mStartTimeCalendar;
	/**
	 * Whole seconds parsed from the chronometer text when timing stops.
	 */
	private long mDurationTime;// 持续时间
	/**
	 * Seconds from the previous stop to this start; 0 when there is no stored stop time, it is
	 * from another day, or it cannot be parsed.
	 */
	private long mIntervalTime;// 收缩间隔时间

	// 今日宫缩统计
	private TextView mUCDate;
	private TextView mUCPregnantState;
	private TextView mUCTotalUCCount;
	private TextView mUCAvgDurationTime;
	private TextView mUCAvgIntervalTime;
	private View mUCTitleBottomLine;
	private FullListview mUCTodayListview;

	private Toast mEarlyFinishToast;

	private SharedPreferences spUserSet;
	private Dialog mDialog;

	/**
	 * Previous stop time as "yyyy-MM-dd HH:mm:ss", or empty when none has been stored yet.
	 */
	private String mLastRecordStopTime;
	/**
	 * Parses mLastRecordStopTime back into a Date in startCounterTime.
	 */
	private SimpleDateFormat simpleDateFormat2;

	/**
	 * Not used by the methods in this class.
	 */
	private RequestHandle mRequestHandle;

	public UterineContractionFragment() {
		// empty constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mAttach = (MainActivity) activity;

		mApp = (MobileApplication) mAttach.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();

		spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile,
				Activity.MODE_PRIVATE);
		// Loaded here so the first contraction after launch can still get an interval from a stop
		// saved in an earlier session.
		mLastRecordStopTime = spUserSet.getString(
				"UCLastRecordStopTime", "");
		// Must match the pattern stopCounterTime uses when it writes the stop time.
		simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_uterine_contraction,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only warns; the view is still built and the requests are still sent.
		if (!Util.isNetworkAvailable(mAttach)) {
			Toast.makeText(mAttach, R.string.home_text_no_network,
					Toast.LENGTH_SHORT).show();
		}

		initControl();
		// mIsStartCount is a field of the fragment, so when only the view is rebuilt, timing
		// continues from the saved base instead of restarting.
		if (mIsStartCount) {
			mCounterTime.setBase(mStartBaseTime);
			mCounterTime.start();

			mTickTime = mCounterTime.getText().toString();
			// Same parsing as the tick listener: "00:07" gives minute 0 and second 8, so the dial
			// jumps straight to the current position.
			mTickMinite = Integer.parseInt(mTickTime.substring(0, 2));
			mTickSecond = Integer.parseInt(mTickTime.substring(3, 5));
			mTickSecond = mTickSecond + 1;
			mCircleView.setValue(mTickSecond);

			mStartTimeTxt.setText("开始：" + mStartTime);
			mIntervalTimeTxt.setText("间隔：" + convertSecond((int) mIntervalTime));
			mManualStopBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_color_pink_hollow));
			mManualStopBtn
					.setTextColor(getResources().getColor(R.color.pink_uc));
			mManualStopBtn.setText("结束");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		initActionBar();

		mPregnantText.setText(spUserSet.getString(
				Constants.PregnantStatusString, "")
				+ " "
				+ spUserSet.getString(Constants.BabyBornLeftDaysString, ""));
		// 若孕期不足273天，则不显示“宝宝已出生”横幅
		if (spUserSet.getInt(Constants.PregnantDays, 0) >= 273) {
			// The button stays GONE (as set in initControl) below 273 days, and its click listener
			// is only attached once it is shown.
			mBtnIsBabyBorn.setVisibility(View.VISIBLE);
			mBtnIsBabyBorn.setOnClickListener(this);
		}

		// Reloads today's summary on every resume, not only after an upload.
		getTodayUterineContractionRecord();

		// Built once per resume and reused by the five-second guard in onClick.
		mEarlyFinishToast = Toast.makeText(mAttach,
				R.string.early_stop_uterine_contraction_note,
				Toast.LENGTH_SHORT);
		mEarlyFinishToast.setGravity(Gravity.CENTER, 0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the chronometer's ticks only if timing was still running.
		if (mIsStartCount) {
			mCounterTime.stop();
		}

	}

	private void initActionBar() {
		mAttach.onCreateMenu(R.string.uterine_contraction);
	}

	private void initControl() {
		// Requires the view from onCreateView, so this can only run from onActivityCreated or
		// later.
		mContainer = getView();

		mFragmentLayout = mContainer
				.findViewById(R.id.fragment_uterine_contraction);

		mCircleView = (CircleProgressView) mContainer
				.findViewById(R.id.circleView);
		// With a maximum of 60, the dial advances one step per second and fills once per minute.
		mCircleView.setMaxValue(60);
		mCounterTime = (Chronometer) mContainer.findViewById(R.id.counter_time);
		mCounterTime
				.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					@Override
					public void onChronometerTick(Chronometer chronometer) {
						// The tick text is "MM:SS"; taking characters 0–2 and 3–5 assumes the
						// chronometer has not reached an hour.
						mTickTime = chronometer.getText().toString();
						mTickMinite = Integer.parseInt(mTickTime.substring(0,
								2));
						mTickSecond = Integer.parseInt(mTickTime.substring(3,
								5));
						mTickSecond = mTickSecond + 1;
						// At each minute rollover, e.g. "01:00", the second becomes 1 with a
						// non-zero minute. The dial is reset to 0 and animated to 1 instead of
						// sliding back from 60; otherwise "00:59" animates to 60, a full circle.
						if (mTickMinite != 0 && mTickSecond == 1) {
							mCircleView.setValue(0);
							mCircleView.setValueAnimated(0, 1, 1000);
						} else {
							mCircleView.setValueAnimated(mTickSecond, 1000);
						}
					}
				});

		mPregnantText = (TextView) mContainer
				.findViewById(R.id.willBirthTimeText);

		mBtnIsBabyBorn = (TextView) mContainer.findViewById(R.id.isBabyBornBtn);
		// Hidden by default; onResume decides from the stored pregnancy days whether to show it.
		mBtnIsBabyBorn.setVisibility(View.GONE);

		mStartTimeTxt = (TextView) mContainer.findViewById(R.id.start_time_txt);
		mIntervalTimeTxt = (TextView) mContainer
				.findViewById(R.id.interval_time_txt);

		mManualStopBtn = (Button) mContainer.findViewById(R.id.manualStopBtn);
		mManualStopBtn.setOnClickListener(this);

		// 今日宫缩统计
		mUCDate = (TextView) mContainer.findViewById(R.id.uc_date);
		mUCPregnantState = (TextView) mContainer
				.findViewById(R.id.uc_pregnant_state);
		mUCTotalUCCount = (TextView) mContainer.findViewById(R.id.total_uc_num);
		mUCAvgDurationTime = (TextView) mContainer
				.findViewById(R.id.avg_duration_time);
		mUCAvgIntervalTime = (TextView) mContainer
				.findViewById(R.id.avg_interval_time);
		mUCTitleBottomLine = mContainer
				.findViewById(R.id.uc_title_bottom_line);
		mUCTodayListview = (FullListview) mContainer
				.findViewById(R.id.uc_today_listview);
	}

	private void startCounterTime() {
		// 保持屏幕常亮
		mFragmentLayout.setKeepScreenOn(true);
		// 重置表盘时间
		mCircleView.setValueAnimated(0);

		// elapsedRealtime is unaffected by changes to the wall clock, so the displayed duration
		// stays steady.
		mStartBaseTime = SystemClock.elapsedRealtime();
		mCounterTime.setBase(mStartBaseTime);
		mCounterTime.start();
		mManualStopBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_color_pink_hollow));
		mManualStopBtn.setTextColor(getResources().getColor(R.color.pink_uc));
		mManualStopBtn.setText("结束");
		mStartTimeCalendar = Calendar.getInstance();
		// Captured after the chronometer starts and used for both the label and the interval.
		mStartTime = (String) DateFormat.format("HH:mm:ss", mStartTimeCalendar);
		mStartTimeTxt.setText("开始：" + mStartTime);

		mIntervalTime = 0;
		// With no stored stop time, the interval stays 0 and shows as "--:--".
		if (!Util.isEmpty(mLastRecordStopTime)) {
			Date lastRecordStopTimeDate = null;
			try {
				lastRecordStopTimeDate = simpleDateFormat2
						.parse(mLastRecordStopTime);
				// 仅当上次结束时间与本次开始时间在同一天时计算间隔
				if (mLastRecordStopTime.substring(0, 10).equals(
						(String) DateFormat.format("yyyy-MM-dd",
								mStartTimeCalendar))) {
					// Compares the first ten characters (the date) of both times, then divides
					// milliseconds by 1000. For example, a stop at 10:00:00 and a start at
					// 10:05:30 give 330, shown as "5分30秒".
					mIntervalTime = (mStartTimeCalendar.getTime().getTime() - lastRecordStopTimeDate
							.getTime()) / 1000;
				}
			} catch (Exception e) {
				// A parse failure leaves the interval at 0.
				e.printStackTrace();
			}
		}
		mIntervalTimeTxt.setText("间隔："
				+ convertSecond((int) mIntervalTime));
	}

	private void stopCounterTime() {
		// 取消屏幕常亮
		mFragmentLayout.setKeepScreenOn(false);

		mCounterTime.stop();
		mManualStopBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_color_pink));
		mManualStopBtn
				.setTextColor(getResources().getColor(R.color.btn_white));
		mManualStopBtn.setText("开始");

		String durationTime = mCounterTime.getText().toString();
		// The text "02:15" gives 2*60+15 = 135 seconds; the "00" branches produce the same result
		// as parsing.
		mDurationTime = (durationTime.substring(0, 2).equals("00") ? 0
				: Integer.parseInt(durationTime.substring(0, 2))) * 60
				+ (durationTime.substring(3, 5).equals("00") ? 0
						: Integer.parseInt(durationTime.substring(3, 5)));

		mStartTimeTxt.setText("持续：" + convertSecond((int) mDurationTime));

		// Written after the duration is read, so the next start measures the interval from this
		// stop.
		mLastRecordStopTime = (String) DateFormat.format(
				"yyyy-MM-dd HH:mm:ss", Calendar.getInstance());

		// commit writes synchronously, so the value is on disk before the upload starts.
		spUserSet
				.edit()
				.putString(
						"UCLastRecordStopTime",
						mLastRecordStopTime).commit();

		// Sent after the UI and preferences are updated; the list refreshes only if the server
		// reports success.
		addUterineContractionRecord();
	}

	/**
	 * True while a contraction is being timed; onClick flips it only after a start or an allowed
	 * stop.
	 */
	private boolean mIsStartCount = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manualStopBtn:
			if (!mIsStartCount) {
				startCounterTime();
			} else {
				// 开始后5秒内不允许结束
				if (((Calendar.getInstance().getTime().getTime() - mStartTimeCalendar
						.getTime().getTime()) / 1000) > 5) {
					// Elapsed seconds are truncated and must be greater than 5, so stopping is
					// allowed from six whole seconds after the start.
					stopCounterTime();
				} else {
					mEarlyFinishToast.show();
					// Returning here skips the toggle, so the timer keeps running.
					return;
				}

			}
			mIsStartCount = !mIsStartCount;
			break;
		case R.id.isBabyBornBtn:
			// is_baby_born runs on the confirm button; the cancel button has no listener, passed
			// as null.
			mDialog = DialogUtil.showDialogTwoButtonNoTitle(mAttach,
					getString(R.string.switch_to_baby_status),
					getString(R.string.cancel),
					getString(R.string.switch_btn_txt), null, is_baby_born,
					R.drawable.btn_color_pink);
			break;
		}
	}

	/**
	 * Confirm action of the "baby born" dialog: closes the dialog, then opens SelectStatusActivity
	 * with this screen's title as backTitle.
	 */
	private View.OnClickListener is_baby_born = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent localIntent = new Intent(mAttach,
					SelectStatusActivity.class);
			localIntent.putExtra("backTitle", R.string.uterine_contraction);
			mAttach.startActivity(localIntent);
		}
	};

	/**
	 * Sends the start as time of day only (no date), plus duration and interval in seconds.
	 */
	private void addUterineContractionRecord() {
		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("beginTime", mStartTime);
		params.put("duration", mDurationTime);
		params.put("interval", mIntervalTime);

		// The parameters are sent as their toString form under the method name
		// "HealthRecord.AddUterineContraction".
		HttpPostRequest.post(mAttach,
				"HealthRecord.AddUterineContraction", params.toString(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						if (responseBody == null) {
							Toast.makeText(mAttach,
									R.string.activity_login_error_data,
									Toast.LENGTH_SHORT).show();
							return;
						}

						try {
							JSONObject obj = new JSONObject(
									new String(responseBody));
							// A ResultType of 1 counts as success; any other value is ignored
							// without a message.
							if (Integer.valueOf(obj.getString("ResultType")) == 1) {
								getTodayUterineContractionRecord();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						String strFailure = getString(R.string.submit_error_data);

						// Shows the server's raw body when there is one, otherwise a generic
						// submit error.
						String strFailure1 = responseBody != null ? new String(
								responseBody) : strFailure;
						Toast.makeText(mAttach, strFailure1, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Null until the first successful fetch; afterwards the same list is cleared and refilled so
	 * the adapter always reads current data.
	 */
	private List<HistoryUterineContractionListItem.Records> mList = null;
	private ChildAdapter mAdapter = new ChildAdapter();

	/**
	 * Caches the views of a shared row layout that has three sections, of which this screen uses
	 * only the contraction section.
	 */
	private class ViewHolder {

		View FHRLayout;
		View quickeningLayout;
		View uterineContractionLayout;

		TextView ucStartTime;
		TextView ucAvgDurationTime;
		TextView ucAvgIntervalTime;

		public ViewHolder(View view) {
			FHRLayout = view.findViewById(R.id.fhr_child_layout);
			quickeningLayout = view.findViewById(R.id.quickening_child_layout);
			uterineContractionLayout = view
					.findViewById(R.id.uterine_contraction_child_layout);

			ucStartTime = (TextView) view.findViewById(R.id.uc_start_time);
			ucAvgDurationTime = (TextView) view
					.findViewById(R.id.uc_duration_time);
			ucAvgIntervalTime = (TextView) view
					.findViewById(R.id.uc_interval_time);
		}
	}

	/**
	 * Reads mList directly, so it may only be attached after mList has been created.
	 */
	private class ChildAdapter extends BaseAdapter {

		public ChildAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are inflated once and then reused through the tag holder.
			if (convertView == null) {

				convertView = LayoutInflater.from(mAttach).inflate(
						R.layout.item_child, parent, false);

				holder = new ViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HistoryUterineContractionListItem.Records item = mList.get(position);

			// Visibility is reset on every bind because a reused row may come from a different
			// section.
			holder.FHRLayout.setVisibility(View.GONE);
			holder.quickeningLayout.setVisibility(View.GONE);
			holder.uterineContractionLayout.setVisibility(View.VISIBLE);

			holder.ucStartTime.setText(item.BeginTime);
			// Duration and Interval are seconds, formatted the same way as the live labels.
			holder.ucAvgDurationTime.setText(convertSecond(item.Duration));
			holder.ucAvgIntervalTime.setText(convertSecond(item.Interval));

			return convertView;
		}

	}

	/**
	 * Requests records for today's date, "yyyy-MM-dd", for the current user.
	 */
	private void getTodayUterineContractionRecord() {
		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("date",
				(String) DateFormat.format("yyyy-MM-dd", Calendar.getInstance()));

		HttpPostRequest.post(mAttach,
				"HealthRecord.GetUterineContraction", params.toString(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						if (responseBody == null) {
							Toast.makeText(mAttach,
									R.string.activity_login_error_data,
									Toast.LENGTH_SHORT).show();
							return;
						}

						try {
							JSONObject obj = new JSONObject(
									new String(responseBody));
							if (Integer.valueOf(obj.getString("ResultType")) == 1) {
								// Clearing before reallocating keeps the adapter's list instance,
								// which the next setAdapter reads.
								if (mList != null)
									mList.clear();
								if (mList == null) {
									mList = new ArrayList<HistoryUterineContractionListItem.Records>();
								}

								// ResultValue is parsed as a list, but only its first element is
								// shown.
								List<HistoryUterineContractionListItem.ResultValue> mUCList = (List<HistoryUterineContractionListItem.ResultValue>) Json
										.JsonToObject(obj
												.getString("ResultValue"),
												new TypeToken<List<HistoryUterineContractionListItem.ResultValue>>() {
												}.getType());

								if (mUCList != null && mUCList.size() > 0) {
									HistoryUterineContractionListItem.ResultValue item = mUCList
											.get(0);

									if (item != null) {
										mUCTitleBottomLine
												.setVisibility(View.GONE);
										mUCTodayListview
												.setVisibility(View.VISIBLE);
										mUCDate.setText(item.Date + "（今天）");
										mUCPregnantState
												.setText(item.PregnancyDays);
										mUCTotalUCCount
												.setText(item.TotalCount);
										mUCAvgDurationTime
												.setText(convertSecond(item.AverageDuration));
										mUCAvgIntervalTime
												.setText(convertSecond(item.AverageInterval));

										// The adapter is set only when records exist; the list is
										// made visible even when it stays empty.
										mList.addAll(item.Records);
										if (mList != null && mList.size() > 0) {
											mUCTodayListview
													.setAdapter(mAdapter);
										}
									}
								} else {
									// No data for today: shows the separator line, hides the list,
									// and fills the date and pregnancy status from local values.
									mUCTitleBottomLine
											.setVisibility(View.VISIBLE);
									mUCTodayListview.setVisibility(View.GONE);
									mUCDate.setText((String) DateFormat.format(
											"yyyy-MM-dd",
											Calendar.getInstance())
											+ "（今天）");
									mUCPregnantState
											.setText(spUserSet
													.getString(
															Constants.PregnantStatusString,
															""));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Reads the string from the activity's resources, unlike the upload
						// handler, which calls getString on the fragment.
						String strFailure = mAttach.getResources().getString(
								R.string.submit_error_data);

						String strFailure1 = responseBody != null ? new String(
								responseBody) : strFailure;
						Toast.makeText(mAttach, strFailure1, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Formats seconds under an hour as minutes and seconds, e.g. 135 → "2分15秒", 45 → "45秒", 120 →
	 * "2分钟", 0 → "--:--"; 3600 or more → "大于1小时".
	 */
	public String convertSecond(int second) {
		String retString = "";

		if (second < 3600) {
			int minute = second / 60;
			int sec = second % 60;
			if (minute != 0 && sec != 0) {
				retString = minute + "分" + sec + "秒";
			} else if (minute == 0 && sec != 0) {
				retString = sec + "秒";
			} else if (minute != 0 && sec == 0) {
				retString = minute + "分钟";
			} else {
				retString = "--:--";
			}
		} else {
			retString = "大于1小时";
		}

		return retString;
	}

}
