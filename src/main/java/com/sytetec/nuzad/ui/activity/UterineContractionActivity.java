/*
 * Times uterine contractions and shows today's contraction records fetched from the server. One
 * button alternates between starting and stopping a timing. On stop, the length is read from the
 * chronometer text, and the gap since the previous stop is worked out from a stop time kept in
 * shared preferences, counted only on the same day. These values are posted, and a successful post
 * reloads today's summary and list. While a timing runs, the circle view tracks the seconds of the
 * current minute, and leaving needs a second back press within two seconds.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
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
import com.sytetec.nuzad.http.item.HistoryUterineContractionListItem.Records;
import com.sytetec.nuzad.http.item.HistoryUterineContractionListItem.ResultValue;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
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

/**
 * 宫缩
 */
public class UterineContractionActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "UterineContraction";
    private ActionBarView mActionBarView;
    private CircleProgressView mCircleView;
    private Chronometer mCounterTime;
    private TextView mStartTimeTxt, mPregnantText, mIntervalTimeTxt;
    private Button mManualStopBtn;
    private final long TIME = 1000 * 60, INTERVAL = 1000;
    /**
     * True while a contraction is being timed. onClick flips it only after a start or an accepted
     * stop.
     */
    private Boolean mIsStartCount = false;
    /**
     * Time of the last exit warning. Both back handlers compare against it to require a second
     * press within 2000 ms.
     */
    private long mLastTimeMillis = 0;
    private Calendar mStartTimeCalendar;
    /**
     * Both values are in seconds and are sent as the duration and interval of the record.
     */
    private long mDurationTime, mIntervalTime;
    /**
     * mStartTime holds only the clock time (HH:mm:ss) and is what the server gets as beginTime.
     * mLastRecordStopTime holds date and time and is persisted under UCLastRecordStopTime.
     */
    private String mStartTime, mLastRecordStopTime;
    private SharedPreferences spUserSet;
    /**
     * Parses the stored stop time, so its pattern must match the one written in stopCounterTime.
     */
    private SimpleDateFormat simpleDateFormat2;
    private TextView mUCDate, mUCPregnantState, mUCTotalUCCount;
    private TextView mUCAvgIntervalTime, mUCAvgDurationTime;
    private View mUCTodayRecord;
    private boolean bJumpFromStat;
    private FullListview mUCTodayListview;
    private ChildAdapter mAdapter = null;
    /**
     * Shared by the fetch callback and ChildAdapter. It is created on the first successful fetch
     * and then only cleared and refilled, so the adapter keeps reading the same instance.
     */
    private List<Records> mList = null;
    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uterine_contraction);
        mApp=(MobileApplication)getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        Util.setToolbar(this,getResources().getColor(R.color.blue_bg));
        spUserSet=getSharedPreferences(Constants.strMyMobile,MODE_PRIVATE);
        // Loaded before any timing so that even the first contraction after a restart can get an
        // interval. An empty string means no earlier stop is known.
        mLastRecordStopTime=spUserSet.getString("UCLastRecordStopTime", "");
        simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        bJumpFromStat=getIntent().getBooleanExtra("JumpFromStat",false);
        initActionBar();
        initControl();
        // Runs after initControl because the response callback writes into the views looked up
        // there.
        getTodayUterineContractionRecord();
    }

    private void initActionBar() {
    	ActionBar actionBar=getActionBar();
		if(actionBar!=null)
		{
			actionBar.setTitle(R.string.uterine_contraction);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView=new ActionBarView(UterineContractionActivity.this);
			mActionBarView.setBackgroundColor(getResources().getColor(R.color.pink_uc));
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setTitle(R.string.uterine_contraction);
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While timing, the first press only warns and records the time, and a press
					// within 2 seconds of it finishes. For example, a press at 0 ms warns, one at
					// 1500 ms exits, but one at 2500 ms warns again.
					if (mIsStartCount) {
						if (System.currentTimeMillis() - mLastTimeMillis > 2000) {
							mLastTimeMillis = System.currentTimeMillis();
							Toast.makeText(UterineContractionActivity.this, R.string.uterine_contraction_exit_confirm, Toast.LENGTH_SHORT).show();
						} else {
							finish();
						}
					} else {
						finish();
					}
				}
			});
			mActionBarView.setRightText(R.string.home_menu_edit);
			mActionBarView.setRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent= new Intent(UterineContractionActivity.this,InstructionsActivity.class);
					intent.putExtra("backTitle", R.string.uterine_contraction);
					intent.putExtra("title", getString(R.string.uterine_contraction_help));
					intent.putExtra("name", "UterineContraction.htm");
					startActivity(intent);
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
    }

    private void initControl() {
        mCircleView = (CircleProgressView) findViewById(R.id.circleView);
        // A maximum of 60 matches the seconds in a minute that the tick listener feeds in.
        mCircleView.setMaxValue(60);
        mCircleView.setValue(0);
        mCounterTime = (Chronometer) findViewById(R.id.counter_time);
        mCounterTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chrono) {
                // Assumes MM:SS chronometer text. The seconds get one added so the arc animates
                // toward the next second over 1000 ms: "00:59" gives 60 and fills the circle. At
                // "01:00" (minute not 0, second 1) the arc is reset and animated 0 to 1 instead of
                // sweeping back from 60.
                int minute = Integer.parseInt(chrono.getText().toString().substring(0, 2));
                int second = Integer.parseInt(chrono.getText().toString().substring(3, 5)) + 1;

                if (minute == 0 || second != 1) {
                    mCircleView.setValueAnimated(second, 1000);
                } else {
                    mCircleView.setValue(0);
                    mCircleView.setValueAnimated(0, 1, 1000);
                }
            }
        });
        mPregnantText = (TextView) findViewById(R.id.willBirthTimeText);
        // The pregnancy status and days-left strings stored in preferences, joined by a space.
        // Each defaults to empty.
        mPregnantText.setText(spUserSet.getString(Constants.PregnantStatusString, "") + " " + spUserSet.getString(Constants.BabyBornLeftDaysString, ""));

        mStartTimeTxt = (TextView) findViewById(R.id.start_time_txt);
        mIntervalTimeTxt = (TextView) findViewById(R.id.interval_time_txt);
        mManualStopBtn = (Button) findViewById(R.id.manualStopBtn);
        mManualStopBtn.setOnClickListener(this);

        /**今日统计*/
        mUCTodayRecord =findViewById(R.id.uc_today_record_layout);
        mUCDate = (TextView) findViewById(R.id.uc_date);
        mUCPregnantState = (TextView) findViewById(R.id.uc_pregnant_state);
        mUCTotalUCCount = (TextView) findViewById(R.id.total_uc_num);
        mUCAvgDurationTime = (TextView) findViewById(R.id.avg_duration_time);
        mUCAvgIntervalTime = (TextView) findViewById(R.id.avg_interval_time);
        mUCTodayListview = (FullListview) findViewById(R.id.uc_today_listview);

        findViewById(R.id.statisticsBtn).setOnClickListener(this);
    }

    /**
     * 开始
     */
    private void startCounterTime() {
        mCircleView.setValueAnimated(0);
        // Setting the base to now makes the chronometer start from 00:00 for each contraction.
        mCounterTime.setBase(SystemClock.elapsedRealtime());
        mCounterTime.start();
        mManualStopBtn.setText("结束");

        // Kept so onClick can measure the elapsed time for the five-second check when stopping.
        mStartTimeCalendar = Calendar.getInstance();
        mStartTime = (String) DateFormat.format("HH:mm:ss", mStartTimeCalendar);
        mStartTimeTxt.setText("开始：" + mStartTime);

        mIntervalTime = 0;
        // An interval is computed only when a stop time is stored and its first ten characters
        // (the date) equal today. Otherwise it stays 0, which convertSecond shows as a
        // placeholder. For example, a stop at 10:00:00 and a start at 10:05:30 on the same day
        // give 330 seconds, shown as 5 minutes 30 seconds.
        if (!Util.isEmpty(mLastRecordStopTime)) {
            try {
                Date lastStopTime = simpleDateFormat2.parse(mLastRecordStopTime);
                String nowDate = (String) DateFormat.format("yyyy-MM-dd", mStartTimeCalendar);

                if (mLastRecordStopTime.substring(0, 10).equals(nowDate)) {
                    mIntervalTime = (mStartTimeCalendar.getTime().getTime() - lastStopTime.getTime()) / 1000;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mIntervalTimeTxt.setText("间隔：" + convertSecond((int) mIntervalTime));
    }

    /**
     * 结束
     */
    private void stopCounterTime() {
        mCounterTime.stop();
        mManualStopBtn.setText("开始");

        String counterTime = mCounterTime.getText().toString();
        // Minutes times 60 plus seconds, taken from the frozen chronometer text. For example,
        // "01:25" gives 85 seconds.
        mDurationTime = (!counterTime.substring(0, 2).equals("00") ? Integer.parseInt(counterTime.substring(0, 2)) : 0) * 60 + (!counterTime.substring(3, 5).equals("00") ? Integer.parseInt(counterTime.substring(3, 5)) : 0);
        mStartTimeTxt.setText("持续：" + convertSecond((int) mDurationTime));

        // Saved both in the field and in preferences so the next start measures its interval from
        // here, even after the activity is recreated.
        mLastRecordStopTime = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance());
        spUserSet.edit().putString("UCLastRecordStopTime", mLastRecordStopTime).commit();
        // Posts the start, duration and interval captured across this start/stop pair.
        addUterineContractionRecord();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manualStopBtn:
                if (!mIsStartCount) {
                    //开始
                    startCounterTime();
                } else {
                    //结束
                    long diffTime = (Calendar.getInstance().getTime().getTime() - mStartTimeCalendar.getTime().getTime()) / 1000;
                    if (diffTime <= 5) {
                        //5秒内结束无效
                        Toast.makeText(UterineContractionActivity.this, R.string.early_stop_uterine_contraction_note, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    stopCounterTime();
                }
                // Reached only after a start or an accepted stop, which keeps the flag in step
                // with the chronometer.
                mIsStartCount = !mIsStartCount;
                break;
            case R.id.statisticsBtn:
                // 宫缩历史页
                Intent statistics = new Intent(this, PregnantPagerRecordActivity.class);
                statistics.putExtra("index", 2);
                startActivity(statistics);
                break;
        }
    }

    /**
     * 保存宫缩
     */
    private void addUterineContractionRecord() {
        RequestParams params=new RequestParams();
		params.put("userid",Constants.strMyInfoId);
		params.put("beginTime", mStartTime);
		params.put("duration",mDurationTime);
		params.put("interval",mIntervalTime);
		// The parameters are sent as their toString form under this method name. Success leads to
		// a refresh of today's data.
		HttpPostRequest.post(UterineContractionActivity.this, "HealthRecord.AddUterineContraction", params.toString(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// A missing body counts as bad data and is reported with a toast.
						if(responseBody == null){
							Toast.makeText(UterineContractionActivity.this,R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
							return;
						}
						try {

							JSONObject obj = new JSONObject(new String(responseBody));
							String strState = obj.getString("ResultType");
							int ResultType = Integer.valueOf(strState);
							// Only ResultType 1 triggers the refresh. Any other value is silently
							// ignored.
							if (ResultType == 1) {
                                //刷新数据
                                getTodayUterineContractionRecord();
                            }

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// Shows the server's body text when there is one, and a generic
						// submit-error string otherwise.
						String strNetError = getString(R.string.submit_error_data);
						if (responseBody != null)
							strNetError = new String(responseBody);
						Toast.makeText(UterineContractionActivity.this, strNetError,
								Toast.LENGTH_SHORT).show();
					}
				});
    }

    /**
     * 获取今天宫缩
     */
    private void getTodayUterineContractionRecord() {
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        // The device's current day in yyyy-MM-dd, the same form as the date prefix checked when
        // computing intervals.
        String nowDate = (String) DateFormat.format("yyyy-MM-dd", Calendar.getInstance());
        params.put("date", nowDate);
        HttpPostRequest.post(this, "HealthRecord.GetUterineContraction", params.toString(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (responseBody == null) {
                            Toast.makeText(UterineContractionActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(new String(responseBody));
                            String strState = obj.getString("ResultType");
                            int ResultType = Integer.valueOf(strState);
                            if (ResultType == 1) {
                                // Clears and notifies before refilling, so an answer with no
                                // records leaves an empty list instead of stale rows.
                                if (mList != null) {
                                    mList.clear();
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                if (mList == null) {
                                    mList = new ArrayList<>();
                                }

                                // The ResultValue JSON string is converted into a list via a Gson
                                // TypeToken.
                                List<ResultValue> resultValues = (List<ResultValue>) Json.JsonToObject(obj.getString("ResultValue"), new TypeToken<List<ResultValue>>() {
                                }.getType());

                                /**
                                 * 隐藏统计
                                 */
                                mUCTodayRecord.setVisibility(View.GONE);
                                if (resultValues != null && resultValues.size() > 0) {
                                    ResultValue resultValue = resultValues.get(0);
                                    if (resultValue != null) {
                                        mUCTodayRecord.setVisibility(View.VISIBLE);
                                        mUCDate.setText(resultValue.Date + "(今天)");
                                        mUCPregnantState.setText(resultValue.PregnancyDays);
                                        mUCTotalUCCount.setText(resultValue.TotalCount);
                                        mUCAvgDurationTime.setText(convertSecond(resultValue.AverageDuration));
                                        mUCAvgIntervalTime.setText(convertSecond(resultValue.AverageInterval));

                                        mList.addAll(resultValue.Records);
                                        // The adapter is created and attached on the first
                                        // non-empty result. Later refreshes only notify it.
                                        if (mList.size() > 0) {
                                            if (mAdapter == null) {
                                                mAdapter = new ChildAdapter();
                                                mUCTodayListview.setAdapter(mAdapter);
                                            } else {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String strNetError = getString(R.string.submit_error_data);
                        if (responseBody != null)
                            strNetError = new String(responseBody);
                        Toast.makeText(UterineContractionActivity.this, strNetError,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Turns a count of seconds into display text. Values of 3600 or more return the over-one-hour
     * text. Otherwise, 85 gives 1 minute 25 seconds, 45 gives seconds only, 120 gives whole
     * minutes, and 0 gives the placeholder.
     */
    public String convertSecond(int mSecond) {
        String sReturn;

        //超过1小时的数据
        if (mSecond >= 60 * 60) {
            sReturn = "大于1小时";
            return sReturn;
        }

        int iMinute = mSecond / 60;
        int iSecond = mSecond % 60;

        sReturn = iMinute + "分" + iSecond + "秒";
        if (iMinute == 0 && iSecond != 0)
            sReturn = iSecond + "秒";
        if (iMinute != 0 && iSecond == 0)
            sReturn = iMinute + "分钟";

        // Zero, which includes an interval that was never computed, is shown as the placeholder
        // instead of a time.
        if (iMinute == 0 && iSecond == 0)
            sReturn = "--:--";

        return sReturn;
    }

    @Override
    public void onBackPressed() {
        // Uses the same two-press rule as the action bar back button. When not timing, the default
        // back behaviour applies.
        if (mIsStartCount) {
            if (System.currentTimeMillis() - mLastTimeMillis > 2000) {
                mLastTimeMillis = System.currentTimeMillis();
                Toast.makeText(this, R.string.uterine_contraction_exit_confirm, Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the chronometer so no more ticks reach the circle view after destruction.
        mCounterTime.stop();
    }

    /**
     * Binds the activity's shared mList, one row per contraction record of today.
     */
    private class ChildAdapter extends BaseAdapter {

        public ChildAdapter() {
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
            ViewHolder viewHolder = null;

            if (null == convertView) {
                convertView = LayoutInflater.from(UterineContractionActivity.this)
                        .inflate(R.layout.item_child, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();

            Records record = mList.get(position);

            viewHolder.quickeningLayout.setVisibility(View.GONE);
            viewHolder.uterineContractionLayout.setVisibility(View.VISIBLE);
            viewHolder.ucStartTime.setText(record.BeginTime);
            // Record durations and intervals go through the same convertSecond rules as the
            // summary.
            viewHolder.ucAvgDurationTime.setText(convertSecond(record.Duration));
            viewHolder.ucAvgIntervalTime.setText(convertSecond(record.Interval));

            return convertView;
        }

        /**
         * Caches the row's view lookups so recycled rows skip findViewById.
         */
        private class ViewHolder {
            View quickeningLayout, uterineContractionLayout;
            TextView ucStartTime, ucAvgDurationTime, ucAvgIntervalTime;

            public ViewHolder(View view) {
                quickeningLayout = view.findViewById(R.id.quickening_child_layout);
                uterineContractionLayout = view.findViewById(R.id.uterine_contraction_child_layout);

                ucStartTime = (TextView) view.findViewById(R.id.uc_start_time);
                ucAvgDurationTime = (TextView) view.findViewById(R.id.uc_duration_time);
                ucAvgIntervalTime = (TextView) view.findViewById(R.id.uc_interval_time);
            }
        }
    }
}
