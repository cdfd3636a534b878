/*
 * Lets the user view and change pregnancy details: the due date, a due-date calculation from the
 * last period and cycle length, mother status, reminder interval, voice switch, region and
 * hospital. The due date lives in mBirthday as "yyyy-MM-dd". setPregnantDate turns it into the
 * pregnancy week and day, the days left to birth and the days to the next antenatal checkup, then
 * shows them and saves them to spUserSet. Every due-date change runs setPregnantDate and then
 * updateDueDate, which posts the date to the server and, on success, stores it and fetches the
 * checkup reminder into static Constants fields. bFromHome, read from the launching intent,
 * switches on the completion button, removes the back action from the action bar and makes the
 * back key require a double press that exits the app.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.UserInfoItem;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ActionSheetView;
import com.sytetec.nuzad.view.SwitchView;
import com.sytetec.nuzad.view.WheelView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 编辑孕妇信息
 */

public class EditPregnantInfoActivity extends Activity implements UIEventListener, View.OnClickListener {

	private Controller mController;
	private HttpController mHttpController;
	private ActionBarView mActionBarView = null;
	private MobileApplication mApp = null;

	private TextView mPregnantDate = null;
	private TextView mBabyBirthDate = null;
	private TextView mNextAntenatalCareDate = null;
	/**
	 * True only when the launching intent carries "fromHome"; it must be read before initActionBar
	 * and initControl, which both branch on it.
	 */
	private boolean bFromHome = false;
	private Button btnComplete = null;

	/**
	 * Parses mBirthday in setPregnantDate; the pattern must match the "yyyy-MM-dd" text that
	 * mBirthday always holds.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Today with hour, minute and second cleared but milliseconds kept; setPregnantDate measures
	 * the days to the due date from it.
	 */
	private Date mCurrentDate = null;
	/**
	 * Parsed due date, set only by setPregnantDate; the due-date picker opens on it when mBirthday
	 * is not empty.
	 */
	private Date mEndDate = null;
	/**
	 * Shared by both date-picker listeners; each picker click assigns a fresh instance, so earlier
	 * picks are not mutated.
	 */
	private Calendar mCalendar = null;
	private DatePickerDialog mDatePickerDialog = null;

	TextView mMotherStatusTxt = null;
	private View mMotherStatusLayout = null;

	TextView mBornDateTxt = null;
	private View mBornDateLayout = null;

	private Button btnCalcBornDate = null;
	private View mCalcBornDateLayout = null;
	private View mCalcBornDateDetailLayout = null;
	private TextView mLastMenstruationDateTxt = null;
	private DatePickerDialog mDatePickerDialog2 = null;
	private View mLastMenstruationDateLayout = null;
	private TextView mMenstruationDayCountTxt = null;
	private View mMenstruationDayCountLayout = null;
	private TextView mIntervalTimeTxt = null;
	private View mIntervalTimeLayout = null;
	private SwitchView mVoiceSwith = null;
	private View mRegionLayout = null;
	private View mHospitalLayout = null;

	private TextView mRegion = null;
	private TextView mHospital = null;

	/**
	 * Due date as "yyyy-MM-dd", or empty when unknown; setPregnantDate does nothing while it is
	 * empty.
	 */
	private String mBirthday = "";
	private static final long[] mAntenatalCareWeek = { 12, 16, 20, 24, 28,
			30, 32, 34, 36, 37, 38, 39, 40 };
	// 各次产检对应的孕期天数
	private static final long[] mAntenatalCareDay = { 84, 112, 140, 168, 196,
			210, 224, 238, 252, 259, 266, 272, 280 };

	/**
	 * Cycle length; starts as "28天", but the wheel stores a bare number such as "30", so
	 * calcBabyWillBornDate reads only the first two characters to accept both forms.
	 */
	private String mMenstruationDayCount = "28天";
	private RequestHandle mRequestHandle = null;
	/**
	 * spAppSet holds the region and hospital names; spUserSet holds the per-user settings keyed by
	 * the names below plus the pregnancy summary strings.
	 */
	private SharedPreferences spAppSet = null;
	private SharedPreferences spUserSet = null;
	/**
	 * Points at the Calendar that mCalendar held when the last period was picked; later clicks
	 * give mCalendar a new instance, so this date is kept.
	 */
	private Calendar mLastMenstruationCalendar = null;
	/**
	 * Starts null even when the text view shows a saved date, so calcBabyWillBornDate asks for a
	 * date until the picker sets this.
	 */
	private String mLastMenstruationDate = null;

	private static final String strLastMenstruationDate = "LastMenstruationDate";
	private static final String strMenstruationDayCount = "MenstruationDayCount";
	private static final String strIntervalTime = "IntervalTime";
	private static final String strVoiceButtonEnable = "VoiceButtonEnable";
	private Boolean mIsVoiceButtonEnable = false;

	/**
	 * Toggled by the calculate row; true means the last-period and cycle-length rows are visible.
	 */
	private Boolean mIsShowCalcBornDateDetail = false;
	/**
	 * Cycle lengths 20 to 40 days; index 8 is "28", the entry the wheel preselects.
	 */
	private static final String[] DAY_COUNT_OPTIONS = new String[] { "20", "21",
			"22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32",
			"33", "34", "35","36","37","38","39","40" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are opened and bFromHome read before initActionBar and initControl, because
		// both use them; mCurrentDate, the formatter and mBirthday must exist before
		// setPregnantDate.
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);

		setContentView(R.layout.activity_edit_pregnant_info_layout);
		this.mApp = (MobileApplication) this.getApplication();
		this.mController = this.mApp.getController();
		this.mHttpController = mController.getHttpController();

		spAppSet = getSharedPreferences(Constants.APP_SET, 0);
		spUserSet = getSharedPreferences(Constants.strMyMobile, 0);
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			bFromHome = bundle.getBoolean("fromHome", false);
		}

		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		mCurrentDate = c.getTime();
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// A stored due date with a time part is cut to its first ten characters, the "yyyy-MM-dd"
		// part; a shorter value is kept whole.
		if (!Util.isEmpty(mApp.getUserInfo().DueDate)) {
			mBirthday = mApp.getUserInfo().DueDate.substring(0, Math.min(10,
					mApp.getUserInfo().DueDate.length()));
		}

		initActionBar();
		initControl();

		setPregnantDate();

		// Paired with the removal in onDestroy so the dispatcher drops this activity once it is
		// gone.
		this.mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_edit_user_info_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			// When opened from home the custom bar has no left icon or click handler, so leaving
			// is possible only through onKeyDown or the completion button.
			mActionBarView = new ActionBarView(this);
			if (!bFromHome) {
				mActionBarView.setTitle(R.string.activity_edit_user_info_title);
				mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle",
						-1));
				mActionBarView.setLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} else {
				mActionBarView
						.setTitle(R.string.activity_input_user_info_title);
				mActionBarView.setLeftIcon(-1);
			}
			actionBar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {
		// btnComplete is looked up only in this mode and stays null otherwise; it is used only in
		// the onClick branch for its own id.
		if (bFromHome) {
			btnComplete = (Button) findViewById(R.id.btn_user_info_complete);
			btnComplete.setVisibility(View.VISIBLE);
			btnComplete.setOnClickListener(this);
		}

		btnCalcBornDate = (Button) findViewById(R.id.btn_calc_born_date);
		btnCalcBornDate.setOnClickListener(this);

		mPregnantDate = (TextView) findViewById(R.id.txt_pregnant_date);
		mNextAntenatalCareDate = (TextView) findViewById(R.id.txt_next_antenatal_care_date);
		mBabyBirthDate = (TextView) findViewById(R.id.txt_baby_birth_date);

		mMotherStatusTxt = (TextView) findViewById(R.id.tv_mother_status);
		// Status 2 shows the pregnant label; any other value shows the baby label.
		if (mApp.getUserInfo().PregnancyStatus == 2) {
			mMotherStatusTxt.setText(getString(R.string.mother_status_pregnant));
		} else {
			mMotherStatusTxt.setText(getString(R.string.mother_status_baby));
		}
		mMotherStatusLayout = findViewById(R.id.layout_mother_status);
		mMotherStatusLayout.setOnClickListener(this);

		mBornDateTxt = (TextView) findViewById(R.id.tv_born_date);
		mBornDateTxt.setText(mBirthday);
		mBornDateLayout = findViewById(R.id.layout_born_date);
		mBornDateLayout.setOnClickListener(this);

		mCalcBornDateLayout = findViewById(R.id.layout_calc_born_date);
		mCalcBornDateLayout.setOnClickListener(this);
		mCalcBornDateDetailLayout = findViewById(R.id.layout_calc_born_date_detail);

		// last menstruation date
		mLastMenstruationDateTxt = (TextView) findViewById(R.id.tv_last_menstruation_date);
		// Texts are seeded from spUserSet, with defaults "28天" for the cycle and "5分钟" for the
		// interval when nothing is saved.
		mLastMenstruationDateTxt.setText(spUserSet.getString(
				strLastMenstruationDate, ""));
		mLastMenstruationDateLayout = findViewById(R.id.layout_last_menstruation_date);
		mLastMenstruationDateLayout.setOnClickListener(this);

		// menstruation day count
		mMenstruationDayCountTxt = (TextView) findViewById(R.id.tv_menstruation_day_count);
		mMenstruationDayCountTxt.setText(spUserSet.getString(
				strMenstruationDayCount, "28天"));
		mMenstruationDayCountLayout = findViewById(R.id.layout_menstruation_day_count);
		mMenstruationDayCountLayout.setOnClickListener(this);

		mIntervalTimeTxt = (TextView) findViewById(R.id.tv_interval_time);
		mIntervalTimeTxt.setText(spUserSet.getString(strIntervalTime, "5分钟"));
		mIntervalTimeLayout = findViewById(R.id.layout_interval_time);
		mIntervalTimeLayout.setOnClickListener(this);

		// voice switch
		mIsVoiceButtonEnable = spUserSet.getBoolean(strVoiceButtonEnable, false);
		mVoiceSwith = (SwitchView) findViewById(R.id.voice_switch_btn);
		mVoiceSwith.setOpened(mIsVoiceButtonEnable);
		mVoiceSwith.setOnClickListener(this);

		mRegion = (TextView) findViewById(R.id.tv_region);
		mRegion.setText(spAppSet.getString(Constants.AreaName, ""));
		mRegionLayout = findViewById(R.id.layout_region);
		mRegionLayout.setOnClickListener(this);

		mHospital = (TextView) findViewById(R.id.tv_antenatal_hospital);
		mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
		mHospitalLayout = findViewById(R.id.layout_hospital);
		mHospitalLayout.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Region and hospital are picked in other screens started without a result, so their names
		// are re-read from spAppSet whenever this screen returns to the front.
		if (mApp.getUserInfo() != null && mApp.getBabyInfo() != null) {
			mRegion.setText(spAppSet.getString(Constants.AreaName, ""));
			mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);

	}

	private long mLastTimeMillis = 0;

	/**
	 * From home, the first back press stores its time and shows a toast; a second press within
	 * 2000 ms exits, and a later one starts over. Returning true consumes the key so the activity
	 * is not finished.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (bFromHome) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (System.currentTimeMillis() - mLastTimeMillis > 2000) {
					mLastTimeMillis = System.currentTimeMillis();
					Toast.makeText(this, R.string.activity_main_exit_confirm,
							Toast.LENGTH_SHORT).show();
				} else {
					exitApp();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void exitApp() {
		// Sends the finish-all event through the dispatcher, then closes the database and kills
		// the process 300 ms later, which gives the listeners time to handle the message first.
		mApp.getDispatcher().sendMessage(
				mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY));

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mController.getDBController().closeDB();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.gc();
			}
		}, 300);
	}

	@Override
	public void handleUIEvent(Message msg) {
		// Ends this screen when the finish-all event is dispatched; other events are ignored.
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_calc_born_date: {
			calcBabyWillBornDate();
			break;
		}
		case R.id.voice_switch_btn: {
			// Flips the stored flag, mirrors it on the switch and saves it at once, so the switch
			// and the preference stay in step.
			mIsVoiceButtonEnable = !mIsVoiceButtonEnable;
			mVoiceSwith.setOpened(mIsVoiceButtonEnable);
			spUserSet.edit()
					.putBoolean(strVoiceButtonEnable, mIsVoiceButtonEnable)
					.commit();
			break;
		}
		case R.id.btn_user_info_complete: {
			// CheckUserInfo2 returns 0 when the info is complete; any other value is a string
			// resource id that the toast shows, and the screen stays open.
			int result = mApp.CheckUserInfo2();
			if (result != 0) {
				Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				return;
			}

			finish();
			break;
		}
		case R.id.layout_mother_status: {
			Intent i = new Intent(this, SelectStatusActivity.class);
			i.putExtra("backTitle", R.string.activity_edit_user_info_title);
			i.putExtra("fromEdit", true);
			// Request code 12345 is the one onActivityResult checks for a status reply.
			startActivityForResult(i, 12345);
			break;
		}
		case R.id.layout_born_date: {
			// The picker opens on the saved due date when one exists, otherwise on today.
			mCalendar = Calendar.getInstance();
			if (!Util.isEmpty(mBirthday)) {
				mCalendar.setTime(mEndDate);
			}

			mDatePickerDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							mDatePickerDialog.dismiss();
							// Save the activated date.
							Date currentTime = Calendar.getInstance().getTime();
							Calendar c = Calendar.getInstance();
							c.set(year, monthOfYear, dayOfMonth);

							// c is built after currentTime and keeps the current clock time, so
							// today itself passes and only earlier days are refused.
							if (currentTime.after(c.getTime())) {
								Toast.makeText(EditPregnantInfoActivity.this,
										"日期不能小于今天", Toast.LENGTH_SHORT).show();
								return;
							} else {
								mCalendar.set(year, monthOfYear, dayOfMonth);
								mBirthday = (String) DateFormat.format(
										"yyyy-MM-dd", mCalendar);
								mBornDateTxt.setText(mBirthday);

								// The new date is shown, the derived values are recomputed and
								// saved, and then the date is sent to the server.
								setPregnantDate();
								updateDueDate();
							}
						}
					}, mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));

			Calendar minDate = Calendar.getInstance();
			DatePicker minDatePicker = mDatePickerDialog.getDatePicker();

			// The picker allows today, with the minimum one second back so today is selectable,
			// through 280 days ahead, the full pregnancy length setPregnantDate counts with.
			minDatePicker.setMinDate(minDate.getTimeInMillis() - 1000);
			minDate.add(Calendar.DAY_OF_MONTH, 280);
			minDatePicker.setMaxDate(minDate.getTimeInMillis());

			if (!mDatePickerDialog.isShowing()) {
				mDatePickerDialog.show();
			}

			break;
		}
		case R.id.layout_calc_born_date: {
			mIsShowCalcBornDateDetail = !mIsShowCalcBornDateDetail;
			// Opening the details clears the last-period date and resets the cycle to "28天", so
			// each calculation starts from fresh input; closing keeps the values.
			if (mIsShowCalcBornDateDetail == true) {
				mCalcBornDateDetailLayout.setVisibility(View.VISIBLE);

				mLastMenstruationDate = "";
				mLastMenstruationDateTxt.setText("");
				mMenstruationDayCount = "28天";
				mMenstruationDayCountTxt.setText("28天");
			} else {
				mCalcBornDateDetailLayout.setVisibility(View.GONE);
			}

			break;
		}
		case R.id.layout_last_menstruation_date: {
			mCalendar = Calendar.getInstance();
			mDatePickerDialog2 = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							mDatePickerDialog2.dismiss();
							// Save the activated date.
							Calendar c = Calendar.getInstance();
							c.set(year, monthOfYear, dayOfMonth);

							Date currentTime = Calendar.getInstance().getTime();
							// c is built before currentTime with the same clock time, so today
							// passes and only later days are refused.
							if (currentTime.before(c.getTime())) {
								Toast.makeText(EditPregnantInfoActivity.this,
										"日期不能大于今天", Toast.LENGTH_SHORT).show();
							} else {
								mCalendar.set(year, monthOfYear, dayOfMonth);
								// mLastMenstruationCalendar now shares this Calendar with
								// mCalendar; calcBabyWillBornDate reads its date.
								mLastMenstruationCalendar = mCalendar;

								mLastMenstruationDate = (String) DateFormat
										.format("yyy-MM-dd", mCalendar);
								mLastMenstruationDateTxt
										.setText(mLastMenstruationDate);
							}
						}
					}, mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH));

			Calendar maxDate = Calendar.getInstance();
			DatePicker minDatePicker = mDatePickerDialog2.getDatePicker();
			// The latest selectable day is today; one second is taken off the current time.
			minDatePicker.setMaxDate(maxDate.getTimeInMillis() - 1000);

			if (!mDatePickerDialog2.isShowing()) {
				mDatePickerDialog2.show();
			}

			break;
		}
		case R.id.layout_menstruation_day_count: {

			final View view = LayoutInflater.from(this).inflate(
					R.layout.view_wheel_day, null);
			WheelView wheelView = (WheelView) view
					.findViewById(R.id.wheel_view_wv);
			// Offset 2 is passed to the wheel before its items; selection index 8 preselects "28".
			wheelView.setOffset(2);

			List<String> items = Arrays.asList(DAY_COUNT_OPTIONS);
			wheelView.setItems(items);
			wheelView.setSeletion(8);
			wheelView
					.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
						@Override
						public void onSelected(int selectedIndex, String item) {
							// Each wheel selection applies at once; the dialog's button has no
							// listener and only closes it. The value is not saved to spUserSet
							// here.
							mMenstruationDayCount = item;
							mMenstruationDayCountTxt.setText(item + "天");
						}
					});

			new AlertDialog.Builder(this)
					.setTitle(R.string.menstruation_day_count)
					.setView(view)
					.setPositiveButton(R.string.activity_lactation_record_finish, null)
					.show();

			break;

		}
		case R.id.layout_interval_time: {
			ActionSheetView.createBuilder(this, getFragmentManager())
					.setCancelButtonTitle("取消")
					.setOtherButtonTitles("1分钟", "2分钟", "3分钟", "4分钟", "5分钟")
					.setCancelableOnTouchOutside(true)
					.setListener(new ActionSheetView.ActionSheetViewListener() {
						@Override
						public void onDismiss(ActionSheetView actionSheet,
								boolean isCancel) {
						}

						@Override
						public void onOtherButtonClick(
								ActionSheetView actionSheet, int index) {
							// The chosen title, such as "3分钟", is shown and saved under
							// strIntervalTime; cancelling changes nothing.
							mIntervalTimeTxt.setText(actionSheet
									.getButtonTitleAtIndex(index));
							spUserSet
									.edit()
									.putString(strIntervalTime,
											actionSheet
													.getButtonTitleAtIndex(index))
									.commit();
						}
					}).show();
			break;
		}
		case R.id.layout_region: {
			Intent i = new Intent(this, ProvinceActivity.class);
			i.putExtra("backTitle", R.string.activity_edit_user_info_title);
			i.putExtra("type", 100);
			startActivity(i);
			break;
		}
		case R.id.layout_hospital: {
			// A hospital list needs an area, so a missing or "0" AreaId stops here with a toast;
			// otherwise the area id is passed as "CityID".
			if (Util.isEmpty(mApp.getBabyInfo().AreaId)
					|| mApp.getBabyInfo().AreaId.equals("0")) {
				Toast.makeText(this, R.string.select_area_first,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent i = new Intent(this, HospitalActivity.class);
			i.putExtra("CityID", mApp.getBabyInfo().AreaId);
			i.putExtra("type", 100);
			startActivity(i);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply without an intent is ignored.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case 12345: {
			int motherStatus = data.getIntExtra("status", 0);
			// Status 3 closes this screen; any other status leaves it open.
			if (motherStatus == 3) {
				finish();
				return;
			}

			break;
		}
		}
	}

	private void setPregnantDate() {
		try {

			// An empty due date leaves all views and saved values unchanged; a date that fails to
			// parse is caught below with the same effect.
			if (!mBirthday.isEmpty()) {
				mEndDate = simpleDateFormat.parse(mBirthday);

				// mCurrentDate is today at 00:00:00 but keeps its milliseconds, so the gap to a
				// midnight due date falls just short of whole days and the floor below rounds
				// down. The +1 below restores the count: due in 100 days gives 99 + 1 = 100.
				long diff = mEndDate.getTime() - mCurrentDate.getTime();
				long days = (long) Math.floor((double) diff / (1000 * 60 * 60 * 24));
				days += 1;

				// Days pregnant is 280 minus days to the due date, split into weeks and days.
				// Example: due in 100 days gives 180 days, which is 25 weeks and 5 days.
				long lDay = 280 - days;
				long weeks = 0;
				long nextAntenatalCareDay = 0;
				long antenatalCareDays = 0;

				weeks = lDay / 7;
				lDay = lDay % 7;

				String strPregnantDate = String.format(
						getString(R.string.pregnant_date), weeks, lDay);
				// The days to birth are floored at 0, so an overdue date shows 0 rather than a
				// negative count.
				String strBabyBornDate = String.format(
						getString(R.string.baby_birth_date),
						Math.max(days, 0L));

				// Picks the next checkup day. At or below 84 it counts to the first checkup; above
				// 280, an overdue date, it is 0. Otherwise the loop finds the first entry whose
				// predecessor is below and which is at or above the count. Example: 180 lies
				// between 168 and 196, so the next checkup is 196 - 180 = 16 days away.
				long nDisLenBorn = 280 - days;
				if (nDisLenBorn <= mAntenatalCareDay[0]) {
					antenatalCareDays = mAntenatalCareDay[0] - nDisLenBorn;
				} else if (nDisLenBorn > mAntenatalCareDay[mAntenatalCareDay.length - 1])
					antenatalCareDays = 0;
				else {
					for (int i = 1; i < mAntenatalCareDay.length; i++) {
						if (nDisLenBorn > mAntenatalCareDay[i - 1]
								&& nDisLenBorn <= mAntenatalCareDay[i]) {
							nextAntenatalCareDay = mAntenatalCareDay[i];
							break;
						}
					}
					antenatalCareDays = nextAntenatalCareDay - nDisLenBorn;
				}

				String strAntenatalCareTime = String.format(
						getString(R.string.antenatal_care_date),
						antenatalCareDays);

				mPregnantDate.setText(strPregnantDate);
				mNextAntenatalCareDate.setText(strAntenatalCareTime);

				mBabyBirthDate.setText(strBabyBornDate);

				// The pregnancy day count and the three display strings are saved so other screens
				// can read them; each value is committed on its own.
				spUserSet.edit()
						.putInt(Constants.PregnantDays, (int) nDisLenBorn)
						.commit();
				spUserSet
						.edit()
						.putString(Constants.PregnantStatusString,
								strPregnantDate).commit();
				spUserSet
						.edit()
						.putString(Constants.BabyBornLeftDaysString,
								strBabyBornDate).commit();
				spUserSet
						.edit()
						.putString(Constants.AntenatalCareLeftDaysString,
								strAntenatalCareTime).commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void calcBabyWillBornDate() {
		// The date is required; when it is set, mLastMenstruationCalendar was set by the same
		// picker callback.
		if (Util.isEmpty(mLastMenstruationDate)) {
			Toast.makeText(this, R.string.please_select_last_menstruation_date,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 预产期 = 末次月经 + 280天，按月经周期与28天的差值调整
		int nDay = Integer.parseInt(mMenstruationDayCount.substring(0, 2));
		nDay = nDay - 28 + 280;
		Calendar cTmp = Calendar.getInstance();
		// Copies into a new Calendar so adding days leaves the picked date untouched.
		cTmp.setTime(mLastMenstruationCalendar.getTime());
		cTmp.add(Calendar.DAY_OF_MONTH, nDay);
		mBirthday = (String) DateFormat.format("yyyy-MM-dd", cTmp);
		mBornDateTxt.setText(mBirthday);
		// Same follow-up as the due-date picker: recompute, save, then send.
		setPregnantDate();
		updateDueDate();
	}

	private void updateDueDate() {
		// Only the mother role sends the date. setPregnantDate has already run, so the screen and
		// preferences show the new date whatever the server replies.
		if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("duedate", mBirthday);
		// Posts the user id and the due date under the "UserInfos.UpdateDueDate" method name, with
		// the parameters passed as their string form.
		HttpPostRequest.post(this, "UserInfos.UpdateDueDate",
				params.toString(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						// A null body, a ResultType other than 1 or unparsable JSON each show the
						// same submit-error toast.
						if (arg2 == null) {
							Toast.makeText(EditPregnantInfoActivity.this,
									R.string.submit_error_data,
									Toast.LENGTH_SHORT).show();
							return;
						}

						String strData = null;
						try {
							strData = new String(arg2);
							JSONObject jsonObject = new JSONObject(strData);
							String strResultType = jsonObject
									.getString("ResultType");
							int nResultType = Integer.valueOf(strResultType);
							if (nResultType != 1) {
								Toast.makeText(EditPregnantInfoActivity.this,
										R.string.submit_error_data,
										Toast.LENGTH_SHORT).show();
								return;
							}

							// On success the in-memory user info takes the new due date and goes
							// to the database, then the reminder state is refreshed.
							UserInfoItem userInfo = mApp.getUserInfo();
							userInfo.DueDate = mBirthday;
							mController.getDBController().insertUserInfo(
									userInfo);

							getAntenatalCareState();

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(EditPregnantInfoActivity.this,
									R.string.submit_error_data,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						// Shows the server's response body as text when one came back, otherwise
						// the generic submit-error message.
						String strError = getString(R.string.submit_error_data);
						if (arg2 != null) {
							strError = new String(arg2);
						}
						Toast.makeText(EditPregnantInfoActivity.this,
								strError, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void getAntenatalCareState() {
		if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER) {
			return;
		}

		// The reminder flag is cleared first, so a failed or rejected request leaves no reminder
		// on.
		Constants.IsAntenatalCareRemind = 0;

		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		HttpPostRequest.post(this, "AntenatalCare.GetRemind",
				params.toString(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						if (arg2 == null) {
							return;
						}

						String strData = null;
						try {
							strData = new String(arg2);
							JSONObject jsonObject = new JSONObject(strData);
							String strResultType = jsonObject
									.getString("ResultType");
							int nResultType = Integer.valueOf(strResultType);
							if (nResultType != 1) {
								return;
							}

							// ResultValue holds a JSON object as a string, parsed again to read
							// the reminder flag, its text and the checkup week into static
							// Constants fields.
							JSONObject objAntenatalCareInfo = new JSONObject(
									jsonObject.getString("ResultValue"));
							Constants.IsAntenatalCareRemind = objAntenatalCareInfo
									.getInt("IsRemind");
							Constants.AntenatalCareRemindContent = objAntenatalCareInfo
									.getString("RemindContent");
							Constants.AntenatalCareRemindWeek = objAntenatalCareInfo
									.getInt("AntenatalCareWeek");

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Failures are ignored, so the reminder stays cleared.
					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
					}
				});
	}
}
