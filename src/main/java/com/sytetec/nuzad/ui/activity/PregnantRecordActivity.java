/*
 * Shows the latest pregnancy health readings as four cards: fetal heart rate, fetal movement,
 * contractions and the mother's indicators. Each card has a history row under it. onCreate
 * inflates the layout, builds the custom action bar, looks up every view in initControl and
 * registers for the finish-all event. Each onResume then calls initialize, which posts a request;
 * mAsyncHttpResponseHandler parses the JSON reply into the nested LastHealthRecord classes. That
 * handler fills a card only when its section is present, using setDate for the day, date and time
 * labels and convertSecond for contraction times. Taps on cards and history rows go through
 * onClick to other activities.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PregnantRecordActivity extends Activity implements
		 OnClickListener, UIEventListener {

	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private SharedPreferences spAppSet, spUserSet;
	private ActionBarView mActionBarView;
	private RequestHandle mRequestHandle;

	/** 胎动 */
	private View mQuickeningLayout = null;
	/** 宫缩 */
	private View mUterineContractionLayout = null;
	/** 孕妇指标*/
	private View mPregnantWomanLayout = null;
	/** 胎心*/
	private View mFHRLayout = null;
	
	/**
	 * History rows under each card; onClick opens the paged history screen with an index that
	 * selects the tab.
	 */
	private View mHistoryQuickeningLayout = null;
	private View mHistoryUterineContractionLayout = null;
	private View mHistoryPregnantWomanLayout = null;
	private View mHistoryFHRLayout = null;

	private TextView mDateQuickeningText = null;
	private TextView mDayQuickeningText = null;
	private TextView mTimeQuickeningText = null;
	private TextView mQuickeningCountText = null;
	private TextView mQuickeningCountDescription = null;
	private TextView mQuickeningDurationText = null;
	private TextView mQuickeningDurationDescription = null;
	
	private TextView mDateUterineContractionText = null;
	private TextView mDayUterineContractionText = null;
	private TextView mTimeUterineContractionText = null;
	private TextView mUterineContractionDurationText = null;
	private TextView mUterineContractionDurationDescription = null;
	private TextView mUterineContractionIntervalText = null;
	private TextView mUterineContractionIntervalDescription = null;
	
	private TextView mDatePregnantWomanText = null;
	private TextView mDayPregnantWomanText = null;
	private TextView mTimePregnantWomanText = null;
	private TextView mPregnantWomanValue1Text = null;
	private TextView mPregnantWomanKey1Text = null;
	/**
	 * Container for the second indicator slot of the mother's card; the handler hides it first and
	 * shows it only once two indicators have been filled.
	 */
	private View mPregnantWomanKeyValue2Layout = null;
	private TextView mPregnantWomanValue2Text = null;
	private TextView mPregnantWomanKey2Text = null;
	
	private TextView mDateFHRText = null;
	private TextView mDayFHRText = null;
	private TextView mTimeFHRText = null;
	private TextView mFHRValue1Text = null;
	private TextView mFHRKey1Text = null;
	private TextView mFHRValue2Text = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initControl, because every findViewById there would
		// otherwise return null and the setOnClickListener calls would throw.
		setContentView(R.layout.activity_pregnant_record);

		mApp = (MobileApplication) this.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
		spUserSet = getSharedPreferences(Constants.strMyMobile,
				Context.MODE_PRIVATE);
		Util.setToolbar(this,getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		// Paired with the removal in onDestroy, so the controller does not keep delivering events
		// to a destroyed activity.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	/**
	 * Hides every default action bar element and shows only the custom ActionBarView, which
	 * supplies the title, a back label and a help icon.
	 */
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_main_tabhost_record);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_main_tabhost_record);
			// The caller's label for the back button; -1 is passed through when the launching
			// intent carries no backTitle.
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mActionBarView.setRightIcon(R.drawable.ic_help);
			// The help icon opens InstructionsActivity on the AntenatalCare.htm page and passes
			// this screen's title as that page's back label.
			mActionBarView.setRightClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PregnantRecordActivity.this,
							InstructionsActivity.class);
					intent.putExtra("backTitle",
							R.string.activity_main_tabhost_record);
					intent.putExtra("title",
							getString(R.string.antenatal_care_schedule));
					intent.putExtra("name", "AntenatalCare.htm");
					intent.putExtra("showPregnantStatus", true);
					startActivity(intent);
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	/**
	 * Caches every card view and registers this activity as the click listener of all eight
	 * tappable layouts, so all taps are routed through onClick.
	 */
	private void initControl() {
		mQuickeningLayout = findViewById(R.id.layout_quickening);
		mQuickeningLayout.setOnClickListener(this);
		mUterineContractionLayout = findViewById(R.id.layout_uterine_contraction);
		mUterineContractionLayout.setOnClickListener(this);
		mPregnantWomanLayout = findViewById(R.id.layout_pregnant_woman);
		mPregnantWomanLayout.setOnClickListener(this);
		mFHRLayout = findViewById(R.id.layout_fhr);
		mFHRLayout.setOnClickListener(this);
		
		mHistoryQuickeningLayout = findViewById(R.id.layout_history_quickening);
		mHistoryQuickeningLayout.setOnClickListener(this);
		mHistoryUterineContractionLayout = findViewById(R.id.layout_history_uterine_contraction);
		mHistoryUterineContractionLayout.setOnClickListener(this);
		mHistoryPregnantWomanLayout = findViewById(R.id.layout_history_pregnant_woman);
		mHistoryPregnantWomanLayout.setOnClickListener(this);
		mHistoryFHRLayout = findViewById(R.id.layout_history_fhr);
		mHistoryFHRLayout.setOnClickListener(this);
		
		mDateQuickeningText = (TextView)findViewById(R.id.tv_date_quickening);
		mDayQuickeningText = (TextView)findViewById(R.id.tv_day_quickening);
		mTimeQuickeningText = (TextView)findViewById(R.id.tv_time_quickening);
		mQuickeningCountText = (TextView)findViewById(R.id.tv_quickening_count);
		mQuickeningCountDescription = (TextView)findViewById(R.id.txt_quickening_count);
		mQuickeningDurationText = (TextView)findViewById(R.id.tv_quickening_duration);
		mQuickeningDurationDescription = (TextView)findViewById(R.id.txt_quickening_duration);
		
		mDateUterineContractionText = (TextView)findViewById(R.id.tv_date_uterine_contraction);
		mDayUterineContractionText = (TextView)findViewById(R.id.tv_day_uterine_contraction);
		mTimeUterineContractionText = (TextView)findViewById(R.id.tv_time_uterine_contraction);
		mUterineContractionDurationText = (TextView)findViewById(R.id.tv_uterine_contraction_duration);
		mUterineContractionDurationDescription = (TextView)findViewById(R.id.txt_uterine_contraction_duration);
		mUterineContractionIntervalText = (TextView)findViewById(R.id.tv_uterine_contraction_interval);
		mUterineContractionIntervalDescription = (TextView)findViewById(R.id.txt_uterine_contraction_interval);
		
		mDatePregnantWomanText = (TextView)findViewById(R.id.tv_date_pregnant_woman);
		mDayPregnantWomanText = (TextView)findViewById(R.id.tv_day_pregnant_woman);
		mTimePregnantWomanText = (TextView)findViewById(R.id.tv_time_pregnant_woman);
		mPregnantWomanKey1Text = (TextView)findViewById(R.id.tv_pregnant_woman_key1);
		mPregnantWomanValue1Text = (TextView)findViewById(R.id.tv_pregnant_woman_value1);
		mPregnantWomanKeyValue2Layout = findViewById(R.id.layout_pregnant_woman_key_value2);
		mPregnantWomanKey2Text = (TextView)findViewById(R.id.tv_pregnant_woman_key2);
		mPregnantWomanValue2Text = (TextView)findViewById(R.id.tv_pregnant_woman_value2);
		
		mDateFHRText = (TextView)findViewById(R.id.tv_date_fhr);
		mDayFHRText = (TextView)findViewById(R.id.tv_day_fhr);
		mTimeFHRText = (TextView)findViewById(R.id.tv_time_fhr);
		
		mFHRKey1Text = (TextView)findViewById(R.id.tv_fhr_key1);
		mFHRValue1Text = (TextView)findViewById(R.id.tv_fhr_value1);
		mFHRValue2Text = (TextView)findViewById(R.id.tv_fhr_value2);
	}
	
	/**
	 * Asks the server for the latest record of every pregnancy category for the user in
	 * Constants.strMyInfoId. Because onResume calls this, the cards refresh each time the screen
	 * comes back into view; the reply is handled by mAsyncHttpResponseHandler.
	 */
	private void initialize(){
		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		
		HttpPostRequest.post(this, "HealthRecord.GetLastRecordForAllPregnancy", 
				params.toString(), mAsyncHttpResponseHandler);
	}
	
	/**
	 * Splits a timestamp into a relative day label, a month-day date and an hours-minutes time. It
	 * reads characters 0–9 as the date and 11–15 as the time, so fullTime must have at least 16
	 * characters or substring throws. Null or empty input changes no view.
	 */
	private void setDate(String fullTime,TextView dayText, TextView dateText, TextView timeText){
		if(Util.isEmpty(fullTime)){
			return;
		}
		String date = fullTime.substring(0,10);
		String time = fullTime.substring(11,16);
		if (!Util.isEmpty(date)) {
			// The day difference comes from Util.dateDiff. Values 0, 1 and 2 map to the today,
			// yesterday and before-yesterday strings. Any other value below 5 becomes the number
			// plus 天前, so 3 gives "3天前". A value of 5 or more leaves the label empty, clearing any
			// earlier text.
			int value = Util.dateDiff(date);
			
			String day = "";
			if(value == 0){
				day = getString(R.string.today);
			}
			else if(value == 1){
				day = getString(R.string.yesterday);
			}
			else if(value == 2){
				day = getString(R.string.before_yesterday);
			}
			else if(value < 5){
				day = value + "天前";
			}
			dayText.setText(day);
			
			// date here is always ten characters, so realDate is characters 5–9, the part after
			// the year in a yyyy-MM-dd string. The date view is made visible only at this point.
			if(date.length() > 5){
				String realDate = date.substring(5,date.length());
				if(date.length() > 10){
					realDate = date.substring(5,10);
				}
				dateText.setText(realDate);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		if(!Util.isEmpty(time)){
			String realTime = time;
			if(time != null && time.length() > 5){
				realTime = time.substring(0,5);
			}
			timeText.setText(realTime);
		}
	}
	
	/**
	 * Created as a field while the activity is constructed, so loopj delivers its callbacks on the
	 * main thread and the views can be updated directly.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody == null) {
				return;
			}
			try {
				// The body is decoded with the platform default charset. The JSON needs a
				// ResultType and, when that is 1, a ResultValue string holding the nested record.
				String linestr = new String(responseBody);
				JSONObject jo = new JSONObject(linestr);
				int result = Integer.valueOf(jo.getString("ResultType"));
				// Any ResultType other than 1 leaves every card as it was.
				if (result == 1) {
					Type type = new TypeToken<LastHealthRecord>(){}.getType();
					LastHealthRecord lastRecord = (LastHealthRecord) Json.JsonToObject(jo.getString("ResultValue"), type);
					// Each section is optional in the reply, so the four blocks are checked
					// separately and a missing section keeps whatever its card showed before.
					if(lastRecord.FHR != null){
						setDate(lastRecord.FHR.RecordTime,mDayFHRText,mDateFHRText,mTimeFHRText);
						mFHRKey1Text.setText(getString(R.string.fetus_heart_rate));
						mFHRValue1Text.setText(lastRecord.FHR.Avg);
						mFHRValue2Text.setText(lastRecord.FHR.Risk);
					}
					
					if(lastRecord.FetalMovement != null){
						setDate(lastRecord.FetalMovement.RecordTime,mDayQuickeningText,mDateQuickeningText,mTimeQuickeningText);
						// The count and duration are shown with fixed unit suffixes; the
						// description labels are hidden in the layout until data arrives.
						mQuickeningCountText.setText(lastRecord.FetalMovement.MoveCount + "次");
						mQuickeningCountDescription.setVisibility(View.VISIBLE);
						mQuickeningDurationText.setText(lastRecord.FetalMovement.Duration + "分钟");
						mQuickeningDurationDescription.setVisibility(View.VISIBLE);
					}
					
					if(lastRecord.UterineContraction != null){
						setDate(lastRecord.UterineContraction.RecordTime,mDayUterineContractionText,mDateUterineContractionText,mTimeUterineContractionText);
						// Duration and Interval are seconds, formatted by convertSecond, so 90
						// seconds appears as "1:30".
						mUterineContractionDurationText.setText(convertSecond(lastRecord.UterineContraction.Duration));
						mUterineContractionDurationDescription.setVisibility(View.VISIBLE);
						mUterineContractionIntervalText.setText(convertSecond(lastRecord.UterineContraction.Interval));
						mUterineContractionIntervalDescription.setVisibility(View.VISIBLE);
					}
					
					if(lastRecord.PregnantIndicator != null){
						setDate(lastRecord.PregnantIndicator.RecordTime,mDayPregnantWomanText,mDatePregnantWomanText,mTimePregnantWomanText);
						
						// Fills at most two key/value slots with the first indicators that have
						// values, in the order weight, blood pressure, glucose, fundal height,
						// abdominal girth. itemIndex counts the slots filled; once it reaches 1,
						// the next iteration writes into the second slot.
						int itemIndex = 0;
						TextView keyText = mPregnantWomanKey1Text;
						TextView valueText = mPregnantWomanValue1Text;
						// Hidden first so that a reply with only one usable indicator does not
						// show a stale second slot from an earlier refresh.
						mPregnantWomanKeyValue2Layout.setVisibility(View.INVISIBLE);
						
						for (int i = 0; i < 5; i++) {
							if(itemIndex == 1){
								keyText = mPregnantWomanKey2Text;
								valueText = mPregnantWomanValue2Text;	
							}
							
							switch (i) {
								case 0:
								{//体重
									// Zero or negative means not recorded, so that indicator is
									// skipped and the same slot stays free for the next one.
									if (lastRecord.PregnantIndicator.Weight > 0) {
										keyText.setText(getString(R.string.pregnant_woman_weight));
										valueText.setText(lastRecord.PregnantIndicator.Weight
												+ "kg");
										itemIndex++;
									}
								}
									break;
								case 1:
								{//血压
									if (lastRecord.PregnantIndicator.BloodPressureLow > 0
											&& lastRecord.PregnantIndicator.BloodPressureHigh > 0) {
										keyText.setText(getString(R.string.pregnant_woman_blood_pressure));
										// Both pressures are cast to int, which truncates
										// decimals: low 70.6 and high 110.2 display as "70-110".
										valueText.setText((int) lastRecord.PregnantIndicator.BloodPressureLow
												+ "-"
												+ (int) lastRecord.PregnantIndicator.BloodPressureHigh);
										itemIndex++;
									}
										
								}
									break;
								case 2:
								{//血糖
									if (lastRecord.PregnantIndicator.BloodGlucose > 0) {
										keyText.setText(getString(R.string.pregnant_woman_blood_glucose));
										valueText.setText(""
												+ (lastRecord.PregnantIndicator.BloodGlucose));
										itemIndex++;
									}
										
								}
									break;
								case 3:
								{//宫底高
									if (lastRecord.PregnantIndicator.FundalHeight > 0) {
										keyText.setText(getString(R.string.pregnant_woman_fundal_height));
										valueText.setText(lastRecord.PregnantIndicator.FundalHeight
												+ "cm");
										itemIndex++;
									}
									
								}
									break;
								case 4:
								{//腹围
									if (lastRecord.PregnantIndicator.AbdominalGirth > 0) {
										keyText.setText(getString(R.string.pregnant_woman_abdominal_girth));
										valueText.setText((int) lastRecord.PregnantIndicator.AbdominalGirth
												+ "cm");
										itemIndex++;
									}
										
								}
									break;
								case 5:
								{//胎心（次/分）
									if (lastRecord.PregnantIndicator.FHR > 0) {
										keyText.setText(getString(R.string.fetus_heart_rate));
										valueText.setText(""
												+ (int) lastRecord.PregnantIndicator.FHR);
										itemIndex++;
									}
										
								}
									break;
								case 6:
								{//胎方位
									if (!Util
											.isEmpty(lastRecord.PregnantIndicator.FetalPosition)) {
										keyText.setText(getString(R.string.fetus_position));
										valueText
												.setText(lastRecord.PregnantIndicator.FetalPosition);
										itemIndex++;
									}
								}
									break;
								default:
									break;
								}
							// After two slots are filled the layout is shown and the loop stops.
							// Example: weight 0, blood pressure 70/110 and glucose 5.2 put blood
							// pressure in slot 1 and glucose in slot 2, and girth is never
							// checked.
							if(itemIndex == 2){
								mPregnantWomanKeyValue2Layout.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Nothing is done on failure, so the cards keep their previous contents.
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

		}
	};
	
	/**
	 * Formats a count of seconds as a short label. For values below 3600 it splits into minutes
	 * and seconds without zero padding: 125 gives "2:5", 45 gives "45秒", 120 gives "2分钟" and 0
	 * gives "--:--". 3600 or more gives ">1小时".
	 */
	public String convertSecond(int second){
		String value = "";
		if(second < 3600){
			int minute = second / 60;
			second = second % 60;
			if(minute != 0 && second != 0){
				value = minute + ":" + second;
			}
			else if(minute == 0 && second != 0){
				value = second + "秒";
			}
			else if(minute != 0 && second == 0){
				value = minute + "分钟";
			}
			else{
				value = "--:--";
			}
		}
		else{
			value = ">1小时";
		}
		return value;
	}
	
	/**
	 * The nested classes receive the objects inside ResultValue. LastHealthRecord's field names
	 * are the section names the handler reads, and the inner fields carry the values each card
	 * shows.
	 */
	private static class QuickeningInfo{
		public int ClickCount;
		public int MoveCount;
		public int Duration;
		public String RecordTime;
	}
	
	private static class UterineContractionInfo{
		public int Duration;
		public int Interval;
		public String RecordTime;
	}
	
	/**
	 * Numeric indicators are floats, and a value of 0 means absent; the handler skips any
	 * indicator at or below zero.
	 */
	private static class PregnantWomanInfo{
		public String RecordTime;
		public float Weight;
		public float BloodPressureLow;
		public float BloodPressureHigh;
		public float BloodGlucose;
		public float FundalHeight;
		public float AbdominalGirth;
		public float FHR;
		public String FetalPosition;
		public int PregnantIndicatorId;
	}
	
	/**
	 * Heart-rate figures arrive as strings and are shown exactly as received.
	 */
	private static class FHRInfo{
		public String Avg;
		public String Max;
		public String Min;
		public String Risk;
		public String RecordTime;
	}
	
	private static class LastHealthRecord{
		QuickeningInfo FetalMovement;
		UterineContractionInfo UterineContraction;
		PregnantWomanInfo PregnantIndicator;
		FHRInfo FHR;
	}

	@Override
	public void onClick(View v) {
		// The quickening, contraction and heart-rate cards open MainActivity at tab 1, 2 or 0 and
		// finish this screen. The mother's card opens its own record screen and keeps this one on
		// the back stack.
		switch (v.getId()) {
		case R.id.layout_quickening:
		{
			Intent intent = new Intent(PregnantRecordActivity.this, MainActivity.class);
			intent.putExtra("CurIndex", 1);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.layout_uterine_contraction:
		{
			Intent intent = new Intent(PregnantRecordActivity.this, MainActivity.class);
			intent.putExtra("CurIndex", 2);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.layout_pregnant_woman:
		{
			Intent intent = new Intent(PregnantRecordActivity.this, PregnantWomanRecordActivity.class);
			intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
			startActivity(intent);
		}
			break;
		case R.id.layout_fhr:
		{
			Intent intent = new Intent(PregnantRecordActivity.this, MainActivity.class);
			intent.putExtra("CurIndex", 0);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.layout_history_quickening:
		{
			// History rows share PregnantPagerRecordActivity; index 0 is heart rate, 1 fetal
			// movement, 2 contractions and 3 the mother's indicators.
			Intent intent = new Intent(PregnantRecordActivity.this,PregnantPagerRecordActivity.class);
			intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
			intent.putExtra("index", 1);
			startActivity(intent);
		}
			break;
		case R.id.layout_history_uterine_contraction:
		{
			Intent intent = new Intent(PregnantRecordActivity.this,PregnantPagerRecordActivity.class);
			intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
			intent.putExtra("index", 2);
			startActivity(intent);
		}
			break;
		case R.id.layout_history_pregnant_woman:
		{
			Intent intent = new Intent(PregnantRecordActivity.this,PregnantPagerRecordActivity.class);
			intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
			intent.putExtra("index", 3);
			startActivity(intent);
		}
			break;
		case R.id.layout_history_fhr:
		{
			Intent intent = new Intent(PregnantRecordActivity.this,PregnantPagerRecordActivity.class);
			intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
			intent.putExtra("index", 0);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requesting here rather than in onCreate refreshes the cards after returning from any of
		// the screens opened by onClick.
		initialize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	/**
	 * Called by the controller for events registered in onCreate; the finish-all event closes this
	 * screen along with the others listening for it.
	 */
	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		// 退出
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		
		}
	}
}
