/*
 * Fragment screen for recording one feeding: the user picks a date, a time of day and a duration,
 * then saves, which posts the record to the server and closes the host activity on success. A
 * single Calendar created in initControl is shared by every listener and holds the chosen date.
 * mYear/mMonth/mDay keep the same date so the time picker can reject future times. onAttach must
 * run first to supply the activity and application. initControl runs from onActivityCreated, once
 * the inflated view exists.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.FeedInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.view.WheelView;
import com.sytetec.nuzad.view.WheelView.OnWheelViewListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LactationFragment extends Fragment{
	
	private MobileApplication mApp;

	private Activity mAttach = null;
	
	private HttpController mHttpController;
	
	private View mContainer = null;
	
	private View mDateLayout = null;
	private TextView mDateTextView = null;
	
	private View mTimeLayout = null;
	private TextView mTimeTextView = null;
	
	private View mDurationLayout = null;
	private TextView mDurationTextView = null;
	
	private Button mBtnSave = null;
	
	private WheelView mWheelView = null;
	
	/**
	 * Choices offered on the duration wheel; the chosen string is sent unchanged as FeedValue.
	 */
	private static final String[] DURATIONS=new String[] {"5", "10", "15", "20", "25", "30"}; 
	/**
	 * Default matches DURATIONS[2], the entry the wheel preselects, so saving without opening the
	 * wheel sends "15".
	 */
	private String mCurrentValue="15";
	
	/**
	 * Last accepted date, used when checking time picks; Calendar.MONTH is zero-based (March is
	 * 2), the same as DatePicker's monthOfYear, so values pass straight between them.
	 */
	private int mYear=Calendar.getInstance().get(Calendar.YEAR);
	private int mMonth=Calendar.getInstance().get(Calendar.MONTH);
	private int mDay=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	
	/**
	 * Assigned just before each post and dismissed by the response handler.
	 */
	private Dialog mDialog;
	
	@Override
	public void onAttach(Activity activity) {
		// Kept for toasts, dialogs and finishing the host activity after a successful save.
		mAttach = activity;
		super.onAttach(activity);
		
		mApp = (MobileApplication) activity.getApplication();
		mHttpController = mApp.getController().getHttpController();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_lactation_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		initActionBar();
		// Must run here and not earlier, because it reads getView(), which is only set after
		// onCreateView returns.
		initControl();
	}
	
	private void initActionBar(){
	}
	
	private void initDate(){
		mYear=Calendar.getInstance().get(Calendar.YEAR);
		mMonth=Calendar.getInstance().get(Calendar.MONTH);
		mDay=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	
	private void initControl(){
		mContainer = getView();
		// Shared by all listeners below: date picks update its date fields, and save formats it as
		// CreateTime.
		final Calendar calendar = Calendar.getInstance();
		mDateTextView = (TextView)mContainer.findViewById(R.id.tv_date);
		mDateTextView.setText(DateFormat.format("yyy-MM-dd", calendar));
		
		mDateLayout = mContainer.findViewById(R.id.layout_date);
		mDateLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() { 
                     
                    @Override 
                    public void onDateSet(DatePicker view, int year, int monthOfYear, 
                            int dayOfMonth) { 
                    	// The stored date is only reset once the pick passes the check, so a
                    	// rejected pick leaves mYear/mMonth/mDay matching the text view.
                    	
                    	// a date in the future is rejected
                    	Calendar past=Calendar.getInstance();
                    	// The picked day takes the displayed time of day, so a day is rejected when it
                    	// would put the feeding time in the future.
                    	String[] hm=mTimeTextView.getText().toString().split(":");
                    	// Parses the displayed "H:mm" text, e.g. "9:05" gives hour 9 and minute 5;
                    	// the time text is always written in that form.
                    	past.set(year, monthOfYear, dayOfMonth, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                    	Calendar now=Calendar.getInstance();
                    	// Example: at 10:00 today, picking today while the time shows 14:30 lands
                    	// four and a half hours ahead and is rejected.
                    	if(now.getTime().before(past.getTime())){
                    		Toast.makeText(mAttach, R.string.after , Toast.LENGTH_SHORT).show();
                    		return;
                    	}
                    	
                    	initDate();
                    	mYear=year;
                    	mMonth=monthOfYear;
                    	mDay=dayOfMonth;
                    	
                    	// Only the date fields change, so the calendar keeps the time of day it
                    	// had when the screen was set up.
                    	calendar.set(year, monthOfYear, dayOfMonth);
        				mDateTextView.setText(DateFormat.format("yyy-MM-dd", calendar));
                    } 
                };
				// Opens at the last accepted date, since accepted picks are written back into
				// calendar.
				new DatePickerDialog(mAttach, listener, 
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		mTimeTextView = (TextView)mContainer.findViewById(R.id.tv_time);
		mTimeLayout = mContainer.findViewById(R.id.layout_time);
		// Pads only the minute, so 9:07 shows as "9:07", not "09:07".
		String minute=calendar.get(Calendar.MINUTE)<10? ("0"+calendar.get(Calendar.MINUTE)):(""+calendar.get(Calendar.MINUTE));
		mTimeTextView.setText(calendar.get(Calendar.HOUR_OF_DAY)+":"+minute);
		mTimeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TimePickerDialog.OnTimeSetListener listener=new OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						
						// a time in the future on the selected date is rejected
						Calendar past=Calendar.getInstance();
                    	// Checked against the accepted date: if yesterday is selected, any time
                    	// passes; if today is selected, a later time is refused.
                    	past.set(mYear, mMonth, mDay, hourOfDay, minute);
                    	
                    	Calendar now=Calendar.getInstance();
                    	if(now.getTime().before(past.getTime())){
                    		Toast.makeText(mAttach, R.string.after_time , Toast.LENGTH_SHORT).show();
                    		return;
                    	}
                    	
						String tm=minute<10? "0"+minute : "" + minute;
						mTimeTextView.setText(hourOfDay+":"+tm);
					}
				};
				// The last argument selects 24-hour mode. Time picks do not update calendar, so
				// the dialog opens at the time of day the screen was created.
				new TimePickerDialog(mAttach, listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		});
		
		mDurationTextView = (TextView)mContainer.findViewById(R.id.tv_duration);
		mDurationLayout = mContainer.findViewById(R.id.layout_duration);
		mDurationLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh wheel is built on each click and preselects index 2 ("15").
				View v2=LayoutInflater.from(mAttach).inflate(R.layout.view_wheel, null);
				WheelView wheelView=(WheelView) v2.findViewById(R.id.wheel_view_wv);
				wheelView.setOffset(2);
				wheelView.setItems(Arrays.asList(DURATIONS));
				wheelView.setSeletion(2);
				wheelView.setOnWheelViewListener(new OnWheelViewListener(){
					@Override
		            public void onSelected(int selectedIndex, String item) {
		            	// Only this callback changes mCurrentValue. The dialog's positive button
		            	// has no listener and just closes the dialog.
		            	mCurrentValue=item;
		            	mDurationTextView.setText(item+getString(R.string.activity_lactation_record_default_duration_unit));
		            }
				});
				
				new AlertDialog.Builder(mAttach)
		        .setTitle(R.string.activity_lactation_record_select_duration)
		        .setView(v2)
		        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
			}
		});
		
		mBtnSave = (Button)mContainer.findViewById(R.id.btn_save);
		mBtnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Date and time are taken from the displayed text, so the server receives exactly
				// what the user sees. FeedType and Status are fixed values.
				FeedInfoItem feedInfoItem=new FeedInfoItem();
				feedInfoItem.BabyInfoId=mApp.getBabyInfo().BabyInfoId;
				// Uses the shared calendar: the picked date combined with the time of day when the
				// screen opened.
				feedInfoItem.CreateTime=(String) DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar);
				feedInfoItem.FeedDate=mDateTextView.getText().toString();
				feedInfoItem.FeedTime=mTimeTextView.getText().toString();
				feedInfoItem.FeedValue=mCurrentValue;
				feedInfoItem.FeedType="0";
				feedInfoItem.Status="1";
				RequestParams params = new RequestParams();
				params.put("feedinfo", Json.ObjectToJson(feedInfoItem));
				// The dialog must be assigned before posting, because both response callbacks
				// dismiss it.
				mDialog=DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);
				HttpPostRequest.post(mAttach, "FeedInfos.feedinfoinsert", params.toString(), mAsyncHttpResponseHandler);
			}
		});
	}
	
	/**
	 * One handler serves every save; its callbacks run in response to HttpPostRequest.post.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler(){

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Dismissed first, so the progress dialog closes whatever the outcome.
			mDialog.dismiss();
			if(responseBody==null){
				Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				// A ResultType of 1 means success; any other value is reported as a submit error.
				int resultType=Integer.valueOf(jsonObject.getString("ResultType"));
				if(resultType!=1){
					Toast.makeText(mAttach, R.string.submit_error_data , Toast.LENGTH_SHORT).show();
					return;
				}
				else {
					Toast.makeText(mAttach, R.string.submit_succeed , Toast.LENGTH_SHORT).show();
					// Ends the host activity, closing the screen once the record is stored.
					mAttach.finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed body, or one without ResultType, is reported as a submit error.
				Toast.makeText(mAttach, R.string.submit_error_data , Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mDialog.dismiss();
			String message=mAttach.getString(R.string.submit_error_data);
			// When the server returns a body, its raw text replaces the generic error message in
			// the toast.
			if (responseBody != null) {
				message=new String(responseBody);
			}
			Toast.makeText(mAttach, message, Toast.LENGTH_SHORT).show();
		}
		
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroyView(){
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
}
