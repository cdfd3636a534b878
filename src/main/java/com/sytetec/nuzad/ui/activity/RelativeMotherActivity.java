/*
 * Shows a doctor's statistics for a chosen period and refreshes them whenever the period changes.
 * Four tab views set iQueryType to 1–4. Each tab click, and each accepted date from the two
 * custom-range pickers, calls getDoctorRelativeMotherInfo, which posts the mobile number and
 * period. The handler parses the JSON reply into DoctorRelativeInfoItem and writes its fields into
 * the count views. The start/end Calendars are shared by both pickers. The money row passes the
 * current period to MoneyStatisticsActivity. The activity registers for the finish-all event in
 * onCreate and unregisters in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DoctorRelativeInfoItem;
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
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RelativeMotherActivity extends Activity implements UIEventListener,View.OnClickListener {

	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private RequestHandle mRequestHandle;
	
	private ActionBarView mActionBarView;

	/**
	 * Tab labels and their underline views; onClick colours the selected label blue, greys the
	 * other three and shows only the selected underline.
	 */
	private TextView mTextToday = null;
	private TextView mTextLast7Day = null;
	private TextView mTextLast30Day = null;
	private TextView mTextSetDay = null;
	private View mLineToday = null;
	private View mLineLast7Day = null;
	private View mLineLast30Day = null;
	private View mLineSetDay = null;
	/**
	 * Count fields filled from the server reply in mAsyncHttpResponseHandler.onSuccess.
	 */
	private TextView mCntAllMoney = null;
	private TextView mCntAllMother = null;
	private TextView mCntTakePhotoMother = null;
	private TextView mCntAskMother = null;
	private TextView mCntAllAskMessage = null;
	private TextView mCntAskTextMessage = null;
	private TextView mCntAskVoiceMessage = null;
	private TextView mCntAskImageMessage = null;
	
	/**
	 * Custom-range panel, visible only while tab 4 is selected, with the two tappable date rows
	 * and their labels.
	 */
	private View mLayoutSetDay = null;
	private View mLayoutDayStart = null;
	private View mLayoutDayEnd = null;
	private TextView mTextDayStart = null;
	private TextView mTextDayEnd = null;
	/*      1、今日
	 		2、最近7日，【近7天】
			3、最近1个月，【近30天】
			4、自定义*/
	private int iQueryType = 1;
	/**
	 * yyyy-MM-dd strings, both set to today in initControl and updated by the pickers. They go to
	 * the server only for query type 4, but they are always passed to MoneyStatisticsActivity.
	 */
	private String strDayStart;
	private String strDayEnd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mApp must be set before initControl, because initControl ends with the first request,
		// which reads the doctor's mobile number from mApp.
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_relative_mother_layout);
		mApp = (MobileApplication)getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		initActionBar();
		initControl();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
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
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	private void initActionBar() {
		// The stock title and home views are switched off and an ActionBarView is shown instead,
		// so the title actually seen is the custom view's. Its back label comes from the
		// "backTitle" extra, or -1 when absent, and its left button closes the screen.
		ActionBar actionBar = getActionBar();
	    if (actionBar != null) {
	            actionBar.setTitle(R.string.activity_ask_for_card_title);        
	            actionBar.setDisplayHomeAsUpEnabled(false);
	            actionBar.setHomeButtonEnabled(false);
	            actionBar.setDisplayShowTitleEnabled(false);
	            actionBar.setDisplayShowHomeEnabled(false);
	            actionBar.setDisplayUseLogoEnabled(false);
	            actionBar.setDisplayShowCustomEnabled(true);
	            mActionBarView = new ActionBarView(this);
	            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
	            mActionBarView.setTitle(R.string.activity_relative_mother_title);
	            mActionBarView.setLeftClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                            finish();
	                    }
	            });
	            actionBar.setCustomView(mActionBarView);
	    }
	}
	
	private void initControl(){	
		mTextToday = (TextView)findViewById(R.id.rm_btn_today);
		mTextToday.setOnClickListener(this);
		mTextLast7Day = (TextView)findViewById(R.id.rm_btn_last_7_day);
		mTextLast7Day.setOnClickListener(this);
		mTextLast30Day = (TextView)findViewById(R.id.rm_btn_last_30_day);
		mTextLast30Day.setOnClickListener(this);
		mTextSetDay = (TextView)findViewById(R.id.rm_btn_set_day);
		mTextSetDay.setOnClickListener(this);
		mLineToday = findViewById(R.id.rm_line_today);
		mLineLast7Day = findViewById(R.id.rm_line_last_7_day);
		mLineLast30Day = findViewById(R.id.rm_line_last_30_day);
		mLineSetDay = findViewById(R.id.rm_line_set_day);
		
		mCntAllMoney = (TextView) findViewById(R.id.rm_num_all_money_count);
		mCntAllMother = (TextView) findViewById(R.id.rm_num_all_mother_count);
		mCntTakePhotoMother = (TextView) findViewById(R.id.rm_num_take_photo_mother_count);
		mCntAskMother = (TextView) findViewById(R.id.rm_num_ask_mother_count);
		mCntAllAskMessage = (TextView) findViewById(R.id.rm_num_all_ask_message_count);
		mCntAskTextMessage = (TextView) findViewById(R.id.rm_num_ask_text_message_count);
		mCntAskVoiceMessage = (TextView) findViewById(R.id.rm_num_ask_voice_message_count);
		mCntAskImageMessage = (TextView) findViewById(R.id.rm_num_ask_image_message_count);
		
		mLayoutSetDay = findViewById(R.id.layout_set_day);
		// Both Calendars start at the current instant and stay captured by the two picker
		// listeners below. Each picker opens on its Calendar's date and checks against the
		// other's.
		final Calendar cStart = Calendar.getInstance();
		final Calendar cEnd = Calendar.getInstance();
		mTextDayStart = (TextView)findViewById(R.id.tv_set_day_start);
		mTextDayStart.setText(DateFormat.format("yyyy-MM-dd", cStart));
		strDayStart = (String) DateFormat.format("yyyy-MM-dd", cStart);
		mTextDayEnd = (TextView)findViewById(R.id.tv_set_day_end);
		mTextDayEnd.setText(DateFormat.format("yyyy-MM-dd", cEnd));
		strDayEnd = (String) DateFormat.format("yyyy-MM-dd", cEnd);
		mLayoutDayStart = findViewById(R.id.layout_set_day_start);
		mLayoutDayStart.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new DatePickerDialog(RelativeMotherActivity.this, new DatePickerDialog.OnDateSetListener() {					
					@Override
					public void onDateSet(DatePicker picker, int year,
							int month, int dayOfMonth) {
						Calendar c = Calendar.getInstance();
						// month is zero-based, as DatePicker delivers it. set() keeps c's current
						// time of day, so the future check compares full instants; the end check compares dates only.
						c.set(year, month, dayOfMonth);
						if(Calendar.getInstance().getTime().before(c.getTime()))
						{
							Toast.makeText(RelativeMotherActivity.this, R.string.rm_date_error1, Toast.LENGTH_SHORT).show();
							return;
						}
						// Rejects a start later than the end by comparing the zero-padded
						// yyyy-MM-dd strings. Because every field has fixed width, string order
						// equals date order; for example, month 09 sorts before 10.
						if(DateFormat.format("yyyy-MM-dd", cEnd).toString().compareTo(DateFormat.format("yyyy-MM-dd", c).toString()) < 0)
						{
							Toast.makeText(RelativeMotherActivity.this, R.string.rm_date_error2, Toast.LENGTH_SHORT).show();
							return;
						}
						// Only after both checks pass are the shared Calendar, the label and
						// strDayStart updated and the stats reloaded. A rejected pick leaves
						// everything unchanged.
						cStart.set(year, month, dayOfMonth);
						mTextDayStart.setText(DateFormat.format("yyyy-MM-dd", cStart));
						strDayStart = (String) DateFormat.format("yyyy-MM-dd", cStart);
						getDoctorRelativeMotherInfo();
					}				
				}, cStart.get(Calendar.YEAR), cStart.get(Calendar.MONTH), cStart.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		mLayoutDayEnd = findViewById(R.id.layout_set_day_end);
		mLayoutDayEnd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new DatePickerDialog(RelativeMotherActivity.this, new DatePickerDialog.OnDateSetListener() {					
					@Override
					public void onDateSet(DatePicker picker, int year,
							int month, int dayOfMonth) {
						// The future check passes for today, because the Calendar used for "now"
						// is created after c, so it is never before it.
						Calendar c = Calendar.getInstance();
						c.set(year, month, dayOfMonth);
						if(Calendar.getInstance().getTime().before(c.getTime()))
						{
							Toast.makeText(RelativeMotherActivity.this, R.string.rm_date_error1, Toast.LENGTH_SHORT).show();
							return;
						}
						// Compares full instants. An end on the same day as the start still
						// passes, because c takes its time of day at pick time, which is later
						// than cStart's, taken when the screen was built or its date was last
						// picked.
						if(c.getTime().before(cStart.getTime()))
						{
							Toast.makeText(RelativeMotherActivity.this, R.string.rm_date_error3, Toast.LENGTH_SHORT).show();
							return;
						}
						cEnd.set(year, month, dayOfMonth);
						mTextDayEnd.setText(DateFormat.format("yyyy-MM-dd", cEnd));
						strDayEnd = (String) DateFormat.format("yyyy-MM-dd", cEnd);
						getDoctorRelativeMotherInfo();
					}				
				}, cEnd.get(Calendar.YEAR), cEnd.get(Calendar.MONTH), cEnd.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		// Opens the money breakdown with the period currently selected here, including the custom
		// dates even when another tab is active.
		findViewById(R.id.rm_num_all_money_layout).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RelativeMotherActivity.this,MoneyStatisticsActivity.class);
				intent.putExtra("QueryType", iQueryType);
				intent.putExtra("StartTime", strDayStart);
				intent.putExtra("EndTime", strDayEnd);
				intent.putExtra("backTitle", R.string.activity_relative_mother_title);
				startActivity(intent);
			}
		});
		// Initial load uses the default iQueryType of 1.
		getDoctorRelativeMotherInfo();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                    finish();
                    return true;
            }
            else return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void handleUIEvent(Message msg) {
		// Closes this screen when the controller dispatches the finish-all event; other events are
		// ignored.
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
		{
			finish();
		}
		break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the four tab views use this listener. Each case restyles the tabs, shows the date
		// panel only for the custom tab, and sets iQueryType.
		switch (v.getId()) {
		case R.id.rm_btn_today:
			mTextToday.setTextColor(getResources().getColor(R.color.blue_bg));
			mTextLast7Day.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextLast30Day.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextSetDay.setTextColor(getResources().getColor(R.color.camera_grey));
			mLineToday.setVisibility(View.VISIBLE);
			mLineLast7Day.setVisibility(View.INVISIBLE);
			mLineLast30Day.setVisibility(View.INVISIBLE);
			mLineSetDay.setVisibility(View.INVISIBLE);
			mLayoutSetDay.setVisibility(View.GONE);
			
			iQueryType = 1;
			break;

		case R.id.rm_btn_last_7_day:
			mTextLast7Day.setTextColor(getResources().getColor(R.color.blue_bg));
			mTextToday.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextLast30Day.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextSetDay.setTextColor(getResources().getColor(R.color.camera_grey));
			mLineLast7Day.setVisibility(View.VISIBLE);
			mLineToday.setVisibility(View.INVISIBLE);
			mLineLast30Day.setVisibility(View.INVISIBLE);
			mLineSetDay.setVisibility(View.INVISIBLE);
			mLayoutSetDay.setVisibility(View.GONE);
			
			iQueryType = 2;
			break;

		case R.id.rm_btn_last_30_day:
			mTextLast30Day.setTextColor(getResources().getColor(R.color.blue_bg));
			mTextLast7Day.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextToday.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextSetDay.setTextColor(getResources().getColor(R.color.camera_grey));
			mLineLast30Day.setVisibility(View.VISIBLE);
			mLineLast7Day.setVisibility(View.INVISIBLE);
			mLineToday.setVisibility(View.INVISIBLE);
			mLineSetDay.setVisibility(View.INVISIBLE);
			mLayoutSetDay.setVisibility(View.GONE);
			
			iQueryType = 3;
			break;

		case R.id.rm_btn_set_day:
			mTextSetDay.setTextColor(getResources().getColor(R.color.blue_bg));
			mTextLast7Day.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextLast30Day.setTextColor(getResources().getColor(R.color.camera_grey));
			mTextToday.setTextColor(getResources().getColor(R.color.camera_grey));
			mLineSetDay.setVisibility(View.VISIBLE);
			mLineLast7Day.setVisibility(View.INVISIBLE);
			mLineLast30Day.setVisibility(View.INVISIBLE);
			mLineToday.setVisibility(View.INVISIBLE);
			// Selecting the custom tab reloads right away using whatever dates are already stored,
			// which is today for both until a picker changes them.
			mLayoutSetDay.setVisibility(View.VISIBLE);
			
			iQueryType = 4;
			break;

		default:
			break;
		}
		
		// Every tab click reloads, even when the tab that was already selected is tapped again.
		getDoctorRelativeMotherInfo();
	}
	
	/**
	 * Builds the request from the current state. It always sends Mobile and QueryType, and adds
	 * StartTime/EndTime only for type 4. It posts the params' string form to the
	 * "DoctorInfos.QueryDoctorInfoStat" method. The reply is handled asynchronously by
	 * mAsyncHttpResponseHandler, so fast clicks can start several requests.
	 */
	private void getDoctorRelativeMotherInfo(){
		RequestParams rp = new RequestParams();
		rp.put("Mobile", mApp.getDoctorInfo().MobilePhone);
		rp.put("QueryType", iQueryType);
		if(iQueryType == 4)
		{
			rp.put("StartTime", strDayStart);
			rp.put("EndTime", strDayEnd);
		}
		
		HttpPostRequest.post(RelativeMotherActivity.this, "DoctorInfos.QueryDoctorInfoStat", rp.toString(), mAsyncHttpResponseHandler);
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// An empty body, a ResultType other than 1, or malformed JSON each show the same
			// network-error toast and leave the previous counts on screen.
			if (responseBody == null) {
				Toast.makeText(RelativeMotherActivity.this, R.string.rm_net_error, Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jo;
			try {
				jo = new JSONObject(new String(responseBody));
				int result = Integer.valueOf(jo.getString("ResultType"));
				if (result != 1) {
					Toast.makeText(RelativeMotherActivity.this, R.string.rm_net_error, Toast.LENGTH_SHORT).show();
					return;
				}
				// ResultValue holds a JSON string of its own, which is decoded a second time into
				// DoctorRelativeInfoItem through the TypeToken type.
				String value = jo.getString("ResultValue");
				Type dataType = new TypeToken<DoctorRelativeInfoItem>(){}.getType();
				DoctorRelativeInfoItem driItem = (DoctorRelativeInfoItem) Json.JsonToObject(value, dataType);
				mCntAllMoney.setText(driItem.UserMoney);
				mCntAllMother.setText(driItem.UserCount);
				mCntTakePhotoMother.setText(driItem.UserPhotoCount);
				mCntAskMother.setText(driItem.UserChatCount);
				mCntAllAskMessage.setText(driItem.UserMsgCount);
				mCntAskTextMessage.setText(driItem.UserTxtCount);
				mCntAskVoiceMessage.setText(driItem.UserVoiceMsgCount);
				mCntAskImageMessage.setText(driItem.UserPhotoMsgCount);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(RelativeMotherActivity.this,
						R.string.rm_net_error, Toast.LENGTH_SHORT).show();
				return;
			}
		}
				
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Shows the server's response body when there is one, otherwise a generic message,
			// prefixed with the network-failure text. A duration of 0 is Toast.LENGTH_SHORT.
			String errorMsg = getString(R.string.submit_error_data);
			if (responseBody != null) {
				errorMsg = new String(responseBody);
			}
			Toast.makeText(RelativeMotherActivity.this,
					getString(R.string.net_failure) + ":" + errorMsg, 0).show();
		}
	};
}
