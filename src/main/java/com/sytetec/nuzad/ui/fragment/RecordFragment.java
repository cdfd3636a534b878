/*
 * Shows the most recent health record of each kind (temperature, feeding, excretion, growth,
 * hospital jaundice) for the application's current baby, and sends taps to entry or history
 * screens. onAttach caches the host MainActivity, the application, today's date and the
 * preferences. onActivityCreated then binds the views, and each onResume posts a request whose
 * response handler fills those views. setDate turns a record's date and time into a relative day
 * label, a month-day text and an hour:minute text. onClick sends the user to the login screen
 * unless both user and baby info are present.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.FaecesRecordActivity;
import com.sytetec.nuzad.ui.activity.GrowthActivity;
import com.sytetec.nuzad.ui.activity.HospitalJaundiceRecordActivity;
import com.sytetec.nuzad.ui.activity.LactationRecordActivity;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PagerRecordActivity;
import com.sytetec.nuzad.ui.activity.TemperatureRecordActivity;
import com.sytetec.nuzad.util.Util;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach by a cast, so attaching this fragment to any activity other than
	 * MainActivity throws ClassCastException there.
	 */
	private MainActivity mAttach = null;

	private MobileApplication mApp;

	private ActionBar mActionBar = null;

	private View mContainer = null;

	private View mTemperatureLayout = null;
	private View mLactationLayout = null;
	private View mFaecesLayout = null;
	private View mGrowthLayout = null;
	private View mHospitalJaundiceLayout = null;

	private View mHistoryTemperLayout = null;
	private View mHistoryFoodLayout = null;
	private View mHistoryFaecesLayout = null;
	private View mHistoryWeightLayout = null;
	private View mHistoryHospitalJaundiceLayout = null;

	private TextView mDateTemperText = null;
	private TextView mDayTemperText = null;
	private TextView mTimeTemperText = null;
	private TextView mValueTemperText = null;

	private TextView mDateFooderText = null;
	private TextView mDayTypeFooderText = null;
	private TextView mTimeTypeFooderText = null;
	private TextView mValueFooderText = null;
	private TextView mUnitFooderText = null;

	private TextView mDateFaecesText = null;
	private TextView mDayFaecesText = null;
	private TextView mTimeTypeFaecesText = null;
	private TextView mValueFaecesText = null;
	private TextView mUnitFaecesText = null;

	private TextView mDateWeightText = null;
	private TextView mDayWeightText = null;
	private TextView mTimeTypeWeightText = null;
	private TextView mValueWeightText = null;
	private TextView mUnitWeightText = null;

	private TextView mDateHospitalJaundiceText = null;
	private TextView mDayHospitalJaundiceText = null;
	private TextView mTimeTypeHospitalJaundiceText = null;
	private TextView mValueHospitalJaundiceText = null;
	private TextView mUnitHospitalJaundiceText = null;

	/**
	 * Opened in onAttach and read only when showing jaundice, to choose between mg/dL and μmol/L.
	 */
	private SharedPreferences spUserSet;

	/**
	 * Set once in onAttach in "yyyy-MM-dd" form, so it stays fixed for the life of the attachment
	 * and does not roll over at midnight.
	 */
	private String mCurrentDate;

	/**
	 * The text after the last dash of mCurrentDate, i.e. the two-digit day of month such as "07".
	 */
	private String mCurrentDay;

	/**
	 * Created when the fragment object is built, so the date formatted in onAttach is the
	 * construction time, not the attach time.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	private HttpController mHttpController;

	private RequestHandle mRequestHandle;

	/**
	 * Target type for the ResultValue JSON. Each section is filled independently, and any of them
	 * may be null when the server has no record of that kind.
	 */
	private static class LastHealthRecord {
		TemperatureInfo Temperature;
		FeedInfo Feed;
		ShitInfo ShitAndPee;
		GrowthInfo Growth;
		HospitalJaundiceInfo HospitalJaundice;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = (MainActivity) activity;
		mApp = (MobileApplication) mAttach.getApplication();
		mHttpController = mApp.getController().getHttpController();
		// Substring from lastIndexOf("-") + 1 drops "yyyy-MM-", leaving only the day digits.
		mCurrentDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar);
		mCurrentDay = mCurrentDate.substring(mCurrentDate.lastIndexOf("-") + 1);
		spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile,Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_record_layout, container,
				false);
	}

	/**
	 * Views are bound here rather than in onCreateView because initControl reads them through
	 * getView(), which is only set after onCreateView returns.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();
		initControl();
	}

	/**
	 * With no baby info it returns without a request, so the views keep whatever text they already
	 * had.
	 */
	private void initialize() {
		if (mApp.getBabyInfo() == null)
			return;

		RequestParams params = new RequestParams();
		params.put("BabyInfoId", mApp.getBabyInfo().BabyInfoId);

		// The parameters are sent as params.toString(), and the reply goes to
		// mAsyncHttpResponseHandler.
		HttpPostRequest.post(mAttach, "BabyInfos.GetLastHealthRecord",
				params.toString(), mAsyncHttpResponseHandler);

	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// A null body is ignored silently, leaving the previous values on screen.
			if (responseBody == null)
				return;

			try {
				String rspstr = new String(responseBody);
				JSONObject jObj = new JSONObject(rspstr);
				// ResultType is read as a string and parsed. A non-numeric value throws
				// NumberFormatException, which the JSONException catch below does not handle.
				String str = jObj.getString("ResultType");

				int resultType = Integer.valueOf(str);

				// Only ResultType 1 updates the screen; any other value is dropped without
				// feedback.
				if (resultType == 1) {
					Type lhr = new TypeToken<LastHealthRecord>() {
					}.getType();
					LastHealthRecord record = (LastHealthRecord) Json
							.JsonToObject(jObj.getString("ResultValue"), lhr);

					// Each section is checked on its own, so a missing temperature does not stop
					// feeding or growth from being shown.
					if (record.Temperature != null) {
						setDate(record.Temperature.RecordDate,
								record.Temperature.RecordTime,
								mDayTemperText, mDateTemperText,
								mTimeTemperText);

						mValueTemperText
								.setText(record.Temperature.Value + "℃");
					}

					if (record.Feed != null) {
						setDate(record.Feed.RecordDate, record.Feed.RecordTime,
								mDayTypeFooderText, mDateFooderText,
								mTimeTypeFooderText);

						// FeedType 0 means breast milk measured with the duration unit string; any
						// other value means bottle in mL. For example, FeedType 1 with Value "90"
						// shows "90mL".
						String strType = record.Feed.FeedType == 0 ? mAttach.getString(R.string.breast_milk)
								: mAttach.getString(R.string.feeder);
						String strUnit = record.Feed.FeedType == 0 ? mAttach.getString(R.string.activity_lactation_record_default_duration_unit)
								: "mL";
						mValueFooderText.setText(strType);
						mUnitFooderText.setText(record.Feed.Value + strUnit);
					}

					if (record.ShitAndPee != null) {
						setDate(record.ShitAndPee.RecordDate,
								record.ShitAndPee.RecordTime, mDayFaecesText,
								mDateFaecesText, mTimeTypeFaecesText);
						// ShitType 0 selects the excrement string and anything else selects pee.
						// The colour goes into the value view and the type into the unit view.
						String strType = record.ShitAndPee.ShitType == 0 ? mAttach.getString(R.string.excrement)
								: mAttach.getString(R.string.pee);
						mValueFaecesText.setText(record.ShitAndPee.Color);
						mUnitFaecesText.setText(strType);
					}

					if (record.Growth != null) {
						setDate(record.Growth.RecordDate,
								record.Growth.RecordTime, mDayWeightText,
								mDateWeightText, mTimeTypeWeightText);

						// Weight and height strings are shown as received, with only the unit
						// appended.
						mValueWeightText.setText(record.Growth.Weight + "kg");
						mUnitWeightText.setText(record.Growth.Height + "cm");
					}

					if (record.HospitalJaundice != null) {
						setDate(record.HospitalJaundice.RecordDate,
								record.HospitalJaundice.RecordTime, mDayHospitalJaundiceText,
								mDateHospitalJaundiceText, mTimeTypeHospitalJaundiceText);
                        String jaundice = "";
                        // 17.1 converts between μmol/L and mg/dL, rounded to one decimal
                        if(spUserSet.getBoolean(Constants.IsMgdL, true))
                        {
                            // The preference defaults to true, so without a saved setting the
                            // value is shown in mg/dL. In this branch, only UnitType 1 values are
                            // converted; others are shown as stored.
                            jaundice = record.HospitalJaundice.Value;
                            if(record.HospitalJaundice.UnitType == 1)
                            {

                                float firlProportionJaundice = Float.valueOf(record.HospitalJaundice.Value);
                                // Math.round of a float returns an int, which is cast back to
                                // float and divided by 10 to keep one decimal. For example, 200
                                // gives 200/17.1 = 11.696, then ×10 = 116.96, which rounds to 117,
                                // giving "11.7". A non-numeric Value throws NumberFormatException
                                // here.
                                jaundice = String.valueOf((float)Math.round(firlProportionJaundice / 17.1F * 10) / 10);
                            }
                            jaundice = jaundice + "mg/dL";

                        }else
                        {
                            jaundice = record.HospitalJaundice.Value;
                            // In μmol/L mode, only UnitType 0 values are multiplied. For example,
                            // 12.3 × 17.1 = 210.33, then ×10 rounds to 2103, giving "210.3μmol/L".
                            if(record.HospitalJaundice.UnitType == 0)
                            {
                                float firlProportionJaundice = Float.valueOf(record.HospitalJaundice.Value);
                                jaundice = String.valueOf((float)Math.round(firlProportionJaundice * 17.1F * 10) / 10);
                            }
                            jaundice = jaundice + "\u03bcmol/L";
                        }
                        // The text is replaced on each response, so switching the preference takes
                        // effect on the next onResume.
                        mValueHospitalJaundiceText.setText(jaundice);
					}
				}

			} catch (JSONException e) {

				// A malformed response is only logged. Sections already written before the failing
				// call keep their new text.
				e.printStackTrace();
			}

		}

		// Failures are ignored, so the screen keeps the last values it showed.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

		}
	};

	/**
	 * Writes the three texts for one record; an empty dateStr or timeStr leaves the matching views
	 * untouched.
	 */
	private void setDate(String dateStr, String timeStr, TextView dayText,
			TextView dateText, TextView timeText) {
		String dateTime = "";
		if (!Util.isEmpty(dateStr)) {
			// The day label depends on what Util.dateDiff returns: 0, 1 and 2 map to today,
			// yesterday and the day before; 3 and 4 give "N天前" (N days earlier). Any value from 5
			// up leaves dateTime empty, and that empty string still overwrites the old label.
			int date = Util.dateDiff(dateStr);

			if (date == 0)
				dateTime = mAttach.getString(R.string.today);
			else if (date == 1)
				dateTime = mAttach.getString(R.string.yesterday);
			else if (date == 2)
				dateTime = mAttach.getString(R.string.before_yesterday);
			else if (date < 5)
				dateTime = date + "天前";

			dayText.setText(dateTime);

			// For "yyyy-MM-dd" this keeps "MM-dd". A longer value such as a date with a time
			// appended is cut to characters 5–10, which again is "MM-dd". A string of five
			// characters or fewer changes neither the text nor the visibility.
			if (dateStr.length() > 5) {
				String dateValStr = dateStr.substring(5, dateStr.length());
				dateValStr = dateStr.length() > 10 ? dateStr.substring(5, 10)
						: dateValStr;
				dateText.setText(dateValStr);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		if (!Util.isEmpty(timeStr)) {
			// The time is cut to its first five characters, so "08:30:00" shows as "08:30" and a
			// shorter string is kept as is.
			timeStr = (timeStr != null && (timeStr.length()) > 5) ? timeStr
					.substring(0, 5) : timeStr;
			timeText.setText(timeStr);
		}
	}

	/**
	 * Must run after the view exists. Every id looked up here has to be present in
	 * fragment_record_layout, or the following setOnClickListener or setText calls throw
	 * NullPointerException.
	 */
	private void initControl() {
		mContainer = getView();

		mTemperatureLayout = mContainer.findViewById(R.id.layout_temperature);
		mTemperatureLayout.setOnClickListener(this);

		mLactationLayout = mContainer.findViewById(R.id.layout_lactation);
		mLactationLayout.setOnClickListener(this);

		mFaecesLayout = mContainer.findViewById(R.id.layout_faeces);
		mFaecesLayout.setOnClickListener(this);

		mGrowthLayout = mContainer.findViewById(R.id.layout_growth);
		mGrowthLayout.setOnClickListener(this);

		mHospitalJaundiceLayout = mContainer
				.findViewById(R.id.layout_hospital_jaundice);
		mHospitalJaundiceLayout.setOnClickListener(this);

		mHistoryTemperLayout = mContainer
				.findViewById(R.id.layout_history_temper);
		mHistoryTemperLayout.setOnClickListener(this);

		mHistoryFoodLayout = mContainer.findViewById(R.id.layout_history_food);
		mHistoryFoodLayout.setOnClickListener(this);

		mHistoryFaecesLayout = mContainer
				.findViewById(R.id.layout_history_faeces);
		mHistoryFaecesLayout.setOnClickListener(this);

		mHistoryWeightLayout = mContainer
				.findViewById(R.id.layout_history_weight);
		mHistoryWeightLayout.setOnClickListener(this);

		mHistoryHospitalJaundiceLayout = mContainer
				.findViewById(R.id.layout_history_hospital_jaundice);
		mHistoryHospitalJaundiceLayout.setOnClickListener(this);

		// Some names do not match their use: mUnitFaecesText (tv_type_faeces) shows the
		// excrement/pee type, and mUnitWeightText (tv_height_weight) shows height.
		mDateTemperText = (TextView) mContainer.findViewById(R.id.tv_date_temper);
		mValueTemperText = (TextView) mContainer
				.findViewById(R.id.tv_value_temper);

		mDateFooderText = (TextView) mContainer.findViewById(R.id.tv_date_fooder);
		mTimeTypeFooderText = (TextView) mContainer.findViewById(R.id.tv_time_type_fooder);
		mValueFooderText = (TextView) mContainer.findViewById(R.id.tv_value_fooder);

		mDateFaecesText = (TextView) mContainer.findViewById(R.id.tv_date_faeces);
		mTimeTypeFaecesText = (TextView) mContainer.findViewById(R.id.tv_time_type_faeces);
		mValueFaecesText = (TextView) mContainer.findViewById(R.id.tv_value_faeces);

		mDateWeightText = (TextView) mContainer.findViewById(R.id.tv_date_weight);
		mTimeTypeWeightText = (TextView) mContainer.findViewById(R.id.tv_time_type_weight);
		mValueWeightText = (TextView) mContainer.findViewById(R.id.tv_value_weight);

		mDateHospitalJaundiceText = (TextView) mContainer.findViewById(R.id.tv_date_hospital_jaundice);
		mTimeTypeHospitalJaundiceText = (TextView) mContainer.findViewById(R.id.tv_time_type_hospital_jaundice);
		mValueHospitalJaundiceText = (TextView) mContainer.findViewById(R.id.tv_value_hospital_jaundice);

		mDayTemperText = (TextView) mContainer.findViewById(R.id.tv_day_temper);
		mTimeTemperText = (TextView) mContainer.findViewById(R.id.tv_time_temper);

		mUnitFooderText = (TextView) mContainer.findViewById(R.id.tv_unit_fooder);
		mDayTypeFooderText = (TextView) mContainer.findViewById(R.id.tv_day_type_fooder);

		mDayFaecesText = (TextView) mContainer.findViewById(R.id.tv_day_type_faeces);
		mUnitFaecesText = (TextView) mContainer.findViewById(R.id.tv_type_faeces);

		mDayWeightText = (TextView) mContainer.findViewById(R.id.tv_day_type_weight);
		mUnitWeightText = (TextView) mContainer.findViewById(R.id.tv_height_weight);

		mDayHospitalJaundiceText = (TextView) mContainer.findViewById(R.id.tv_day_type_hospital_jaundice);
		mUnitHospitalJaundiceText = (TextView) mContainer.findViewById(R.id.tv_height_hospital_jaundice);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The request is repeated on each resume, so coming back from an entry or history screen
		// reloads the latest records.
		initialize();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initActionBar() {
		// The host builds its menu using the record tab title resource.
		mAttach.onCreateMenu(R.string.activity_main_tabhost_record);
	}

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
	public void onClick(View v) {
		// This check runs before the switch, so without user or baby info every tap, history rows
		// included, opens the login screen instead.
		if (mApp.getUserInfo() == null || mApp.getBabyInfo() == null) {
			Intent intent = new Intent(mAttach, LoginActivity.class);
			mAttach.startActivity(intent);
			return;
		}

		Intent intent;
		switch (v.getId()) {
		case R.id.layout_temperature:
			intent = new Intent(mAttach, TemperatureRecordActivity.class);
			// backTitle is passed as a string resource id (an int), not as text.
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			mAttach.startActivity(intent);
			break;
		case R.id.layout_lactation:
			intent = new Intent(mAttach, LactationRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			mAttach.startActivity(intent);
			break;
		case R.id.layout_faeces:
			intent = new Intent(mAttach, FaecesRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			mAttach.startActivity(intent);
			break;
		case R.id.layout_growth:
			intent = new Intent(mAttach, GrowthActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			mAttach.startActivity(intent);
			break;
		case R.id.layout_hospital_jaundice:
			intent = new Intent(mAttach, HospitalJaundiceRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			mAttach.startActivity(intent);
			break;

		case R.id.layout_history_temper:
			intent = new Intent(mAttach, PagerRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			// History rows all open PagerRecordActivity, differing only in index: 0 to 4 follow
			// the order temperature, feeding, excretion, weight, jaundice.
			intent.putExtra("index", 0);
			mAttach.startActivity(intent);
			break;

		case R.id.layout_history_food:
			intent = new Intent(mAttach, PagerRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			intent.putExtra("index", 1);
			mAttach.startActivity(intent);
			break;

		case R.id.layout_history_faeces:
			intent = new Intent(mAttach, PagerRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			intent.putExtra("index", 2);
			mAttach.startActivity(intent);
			break;

		case R.id.layout_history_weight:
			intent = new Intent(mAttach, PagerRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			intent.putExtra("index", 3);
			mAttach.startActivity(intent);
			break;

		case R.id.layout_history_hospital_jaundice:
			intent = new Intent(mAttach, PagerRecordActivity.class);
			intent.putExtra("backTitle",
					R.string.activity_main_tabhost_record);
			intent.putExtra("index", 4);
			mAttach.startActivity(intent);
			break;
		}

	}

	private static class TemperatureInfo {
		public int TemperatureInfoId;
		public String RecordDate;
		public String RecordTime;
		public String Value;
	}

	private static class GrowthInfo {
		public int GrowthInfoId;
		public String RecordDate;
		public String RecordTime;
		public String Weight;
		public String Height;
	}

	private static class HospitalJaundiceInfo {
		public int HospitalJaundiceId;
		public String RecordDate;
		public String RecordTime;
		public String Value;
		/**
		 * Compared with 0 and 1 in onSuccess to decide whether Value needs converting for the
		 * chosen display unit.
		 */
		public int UnitType;
	}

	private static class ShitInfo {
		public int ShitInfoId;
		public String RecordDate;
		public String RecordTime;
		public int ShitType;
		public String Color;
	}

	private static class FeedInfo {
		public int FeedInfoId;
		public String RecordDate;
		public String RecordTime;
		/**
		 * 0 selects the breast-milk label and duration unit; every other value selects the bottle
		 * label and mL.
		 */
		public int FeedType;
		public String Value;
	}

}
