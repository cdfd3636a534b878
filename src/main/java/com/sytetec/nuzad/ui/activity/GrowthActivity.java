/*
 * Lets the user record a baby's growth entry: a date, a time, a weight and a height, which are
 * then posted to the server. Tapping a row opens a date or time picker, or a dialog of digit
 * wheels. Those pickers write straight into the row's text view, and the weight and height wheels
 * also write into the digit fields. On save, the text views themselves are read back, packed into
 * a GrowthInfoItem and sent as JSON. The shared response handler closes the progress dialog and
 * finishes the activity once the server accepts the entry.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.GrowthInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.WheelView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体重身高
 */
public class GrowthActivity extends Activity implements UIEventListener {
	/**
	 * Holds the controller and the current baby, whose BabyInfoId goes into every submitted entry.
	 */
	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;
	private View mDateLayout = null;
	private TextView mDateTextView = null;
	private View mTimeLayout = null;
	private TextView mTimeTextView = null;
	private View mWeightLayout = null;
	private TextView mWeightTextView = null;
	private View mHeightLayout = null;
	private TextView mHeightTextView = null;
	private Button mBtnSave = null;
	/**
	 * Weight digits, joined as decade + unit + "." + decimal + decimal2. An empty decade means no
	 * leading tens digit, so the defaults show 3.50.
	 */
	private String decade = "", unit = "3", decimal = "5", decimal2 = "0";
	/**
	 * Height digits, joined as decadeHeight + unitHeight + "." + decimalHeight; the defaults show
	 * 55.0.
	 */
	private String decadeHeight = "5", unitHeight = "5", decimalHeight = "0";
	/**
	 * The tens digit of the weight can only be 0 or 1, which caps the weight wheels at 19.99.
	 */
	private static final String[] DIGITS_ONE = new String[]
			{
					"0", "1"
			};
	/**
	 * Each digit sits at the index equal to its value, so setSeletion(n) below preselects digit n.
	 */
	private static final String[] DIGITS_TEN = new String[]
			{
					"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
			};
	/**
	 * The chosen date, starting as today and changed only by an accepted date pick. The time check
	 * reads it to build the full chosen moment.
	 */
	private int mYear= Calendar.getInstance().get(Calendar.YEAR);
	private int mMonth = Calendar.getInstance().get(Calendar.MONTH);
	private int mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	/**
	 * The progress dialog shown on save; the response handler dismisses it, so it must be set
	 * before the request is posted.
	 */
	private Dialog mDialog;
	/**
	 * True when opened from the statistics screen; the record-list button is then hidden.
	 */
	private boolean bJumpFromStat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_growth_layout);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		Util.setToolbar(GrowthActivity.this,getResources().getColor(R.color.blue_bg));

		// Must be read before initActionBar, which decides from it whether to add the right-hand
		// button.
		bJumpFromStat = getIntent().getBooleanExtra("JumpFromStat",false);
		
		initActionBar();
		initControl();

		// Lets a global finish-all broadcast close this screen; onDestroy removes the
		// registration.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY,
				this);
	}

	private void initActionBar() {
		ActionBar bar = getActionBar();
		if(bar != null) {
			bar.setTitle(R.string.activity_growth_title);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setHomeButtonEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_growth_title);
			// A backTitle of -1 is passed through when the caller sent none.
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GrowthActivity.this.finish();
				}
			});

			if(!bJumpFromStat){
				// Opens the record list at index 3, marked JumpFromAdd, with this screen's title
				// as its back label.
				mActionBarView.setRightText(R.string.activity_pager_record_title);
				mActionBarView.setRightClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GrowthActivity.this,PagerRecordActivity.class);
						intent.putExtra("backTitle", R.string.activity_growth_title);
						intent.putExtra("index", 3);
						intent.putExtra("JumpFromAdd",true);
						startActivity(intent);
					}
				});
			}

			bar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {

		// Shared by the date picker, the time picker's start values and the CreateTime sent on
		// save. Only the date pick changes it, so it keeps the clock time at which the screen was
		// created.
		final Calendar c = Calendar.getInstance();

		mDateTextView = (TextView) findViewById(R.id.tv_date);
		mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
		mDateLayout = findViewById(R.id.layout_date);
		mDateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(GrowthActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								Calendar tc = Calendar.getInstance();
								tc.set(year, monthOfYear, dayOfMonth);
								Calendar now = Calendar.getInstance();
								if(now.getTime().before(tc.getTime())){
									Toast.makeText(GrowthActivity.this, R.string.after, Toast.LENGTH_SHORT).show();
									return;
								}

								mYear = year;
								mMonth = monthOfYear;
								mDay = dayOfMonth;
								c.set(year, monthOfYear, dayOfMonth);
								mDateTextView.setText(DateFormat
										.format("yyy-MM-dd", c));
							}
						}, c.get(Calendar.YEAR),
						c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		mTimeTextView = (TextView) findViewById(R.id.tv_time);
		mTimeLayout = findViewById(R.id.layout_time);

		// Pads minutes to two digits but not hours, so 9:05 shows as "9:05".
		String sMin = "";
		if(c.get(Calendar.MINUTE)<10){
			sMin = "0" + c.get(Calendar.MINUTE);
		}else{
			sMin = "" + c.get(Calendar.MINUTE);
		}
		mTimeTextView.setText(c.get(Calendar.HOUR_OF_DAY) + ":" +sMin);
		mTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new TimePickerDialog(
						GrowthActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								Calendar tc = Calendar.getInstance();
								tc.set(mYear, mMonth, mDay, hourOfDay, minute);
								Calendar now = Calendar.getInstance();
								if(now.getTime().before(tc.getTime())){
									Toast.makeText(GrowthActivity.this, R.string.after_time, Toast.LENGTH_SHORT).show();
									return;
								}
								String min = "" +minute;
								if(minute < 10){
									min = "0" + minute;
								}
								mTimeTextView.setText(hourOfDay + ":" + min);
							}
						}, c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE), true).show();
			}
		});

		mWeightTextView = (TextView) findViewById(R.id.tv_weight);
		mWeightLayout = findViewById(R.id.layout_weight);
		mWeightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each opening resets the weight to 3.50, matching the wheel preselections below
				// (index 0, 3, 5, 0), so the text and the wheels agree before any scrolling.
				decade = "";unit = "3"; decimal = "5"; decimal2 = "0";
				mWeightTextView.setText(unit +"." + decimal + decimal2 +
						getString(R.string.activity_growth_weight_default_unit));

				LayoutInflater inflater = LayoutInflater.from(GrowthActivity.this);
				View view = inflater.inflate(
						R.layout.view_wheel_four_kg, null);
				WheelView wv = (WheelView)view.findViewById(R.id.wheel_view_wv);
				wv.setOffset(2);
				wv.setItems(Arrays.asList(DIGITS_ONE));
				wv.setSeletion(0);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						// Choosing 0 clears the tens digit, so the weight reads 3.50 rather than
						// 03.50; choosing 1 gives 13.50.
						if (Integer.valueOf(item) > 0) {
							decade = item;
						}else{
							decade = "";
						}
						mWeightTextView.setText(decade +unit+"." + decimal + decimal2 +
								getString(R.string.activity_growth_weight_default_unit));
					}
				});
				WheelView wv1 = (WheelView)view.findViewById(R.id.wheel_view_wv1);
				wv1.setOffset(2);
				wv1.setItems(Arrays.asList(DIGITS_TEN));
				wv1.setSeletion(3);
				wv1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						unit = item;
						mWeightTextView.setText(decade +unit+"." + decimal + decimal2 +
								getString(R.string.activity_growth_weight_default_unit));
					}
				});
				WheelView wv2 = (WheelView)view.findViewById(R.id.wheel_view_wv2);
				wv2.setOffset(2);
				wv2.setItems(Arrays.asList(DIGITS_TEN));
				wv2.setSeletion(5);
				wv2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						decimal = item;
						mWeightTextView.setText(decade +unit+"." + decimal + decimal2 +
								getString(R.string.activity_growth_weight_default_unit));
					}
				});
				WheelView wv3 = (WheelView)view.findViewById(R.id.wheel_view_wv3);
				wv3.setOffset(2);
				wv3.setItems(Arrays.asList(DIGITS_TEN));
				wv3.setSeletion(0);
				wv3.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						decimal2 = item;
						mWeightTextView.setText(decade +unit+"." + decimal + decimal2 +
								getString(R.string.activity_growth_weight_default_unit));
					}
				});

				// The button has no listener and only closes the dialog, because every wheel
				// change is already written into the text view.
				new AlertDialog.Builder(GrowthActivity.this)
						.setTitle(R.string.activity_growth_weight_select)
						.setView(view)
						.setPositiveButton(R.string.activity_lactation_record_finish, null)
						.show();
			}
		});


		mHeightTextView = (TextView)findViewById(R.id.tv_height);
		mHeightLayout = findViewById(R.id.layout_height);
		mHeightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each opening resets the height to 55.0, matching the wheel preselections 5, 5
				// and 0.
				decadeHeight = "5"; unitHeight = "5"; decimalHeight = "0";
				mHeightTextView.setText(decadeHeight + unitHeight + "." + decimalHeight +
						getString(R.string.activity_growth_height_default_unit));

				LayoutInflater inflater = LayoutInflater.from(GrowthActivity.this);
				View view = inflater.inflate(
						R.layout.view_wheel_three_cm, null);
				WheelView wv = (WheelView)view.findViewById(R.id.wheel_view_wv);
				wv.setOffset(2);
				wv.setItems(Arrays.asList(DIGITS_TEN));
				wv.setSeletion(5);
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						// Choosing 0 for the tens digit drops it, so the wheels 0, 8, 0 show 8.0
						// instead of 08.0.
						if (Integer.valueOf(item) > 0) {
							decadeHeight = item;
						}else{
							decadeHeight = "";
						}
						mHeightTextView.setText(decadeHeight + unitHeight + "." + decimalHeight +
								getString(R.string.activity_growth_height_default_unit));
					}
				});
				WheelView wv1 = (WheelView)view.findViewById(R.id.wheel_view_wv1);
				wv1.setOffset(2);
				wv1.setItems(Arrays.asList(DIGITS_TEN));
				wv1.setSeletion(5);
				wv1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						unitHeight = item;
						mHeightTextView.setText(decadeHeight + unitHeight + "." + decimalHeight +
								getString(R.string.activity_growth_height_default_unit));
					}
				});
				WheelView wv2 = (WheelView)view.findViewById(R.id.wheel_view_wv2);
				wv2.setOffset(2);
				wv2.setItems(Arrays.asList(DIGITS_TEN));
				wv2.setSeletion(0);
				wv2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						decimalHeight = item;
						mHeightTextView.setText(decadeHeight + unitHeight + "." + decimalHeight +
								getString(R.string.activity_growth_height_default_unit));
					}
				});

				new AlertDialog.Builder(GrowthActivity.this)
						.setTitle(R.string.activity_growth_weight_select2)
						.setView(view)
						.setPositiveButton(R.string.activity_lactation_record_finish, null)
						.show();
			}
		});

		mBtnSave = (Button) findViewById(R.id.btn_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GrowthInfoItem item = new GrowthInfoItem();
				item.BabyInfoId = mApp.getBabyInfo().BabyInfoId;
				// CreateTime comes from c, so it is the picked date joined to the creation-time
				// clock. The time picked by the user goes only into GrowthTime.
				item.CreateTime = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", c);
				item.GrowthDate = mDateTextView.getText().toString();
				item.GrowthTime = mTimeTextView.getText().toString();
				// Takes the value by cutting the last two characters, meaning the unit suffix
				// added by the wheel listeners. That cut leaves a plain number only when the unit
				// strings are two characters long, e.g. "55.0" plus a two-character unit gives
				// "55.0".
				item.Height = mHeightTextView.getText().toString().substring(0,mHeightTextView.getText().toString().length()-2);
				item.Weight = mWeightTextView.getText().toString().substring(0,mWeightTextView.getText().toString().length()-2);
				item.Status = "1";
				RequestParams rp = new RequestParams();
				rp.put("GrowthInfo", Json.ObjectToJson(item));
				mDialog = DialogUtil.showIndeterminateProgressDialog(GrowthActivity.this,
						R.string.submitting);
				// Posted asynchronously; the result comes back through mAsyncHttpResponseHandler,
				// which closes mDialog.
				HttpPostRequest.post(GrowthActivity.this, "GrowthInfos.GrowthInfoinsert",
						rp.toString(), mAsyncHttpResponseHandler);
			}
		});
	}

	/**
	 * Shared by every save press, so each response is handled the same way whichever press sent
	 * it.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Dismissed first, so the spinner closes whatever the body holds.
			mDialog.dismiss();
			if (responseBody == null) {
				Toast.makeText(GrowthActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(responseBody));

				// ResultType arrives as a string; only the value 1 counts as success, and only
				// then is the screen finished.
				int iResultType = Integer.valueOf(json.getString("ResultType"));
				if(iResultType == 1){
					Toast.makeText(GrowthActivity.this, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
					GrowthActivity.this.finish();
				}else{
					Toast.makeText(GrowthActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(GrowthActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mDialog.dismiss();
			String message = getString(R.string.submit_error_data);
			// When the server sent a body, it is shown as-is in place of the generic error text.
			if(responseBody != null){
				message = new String(responseBody);
			}
			Toast.makeText(GrowthActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// With the home button disabled in initActionBar, this case only matters if something else
		// sends the home item.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the controller does not keep a finished
		// activity as a listener.
		mController.removeUIEventListener(
				DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		// Any other message is ignored.
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();

			break;
		}
	}

}
