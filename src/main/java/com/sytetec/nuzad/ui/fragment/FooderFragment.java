/*
 * A screen where the user records one feeding: they pick an amount from a horizontal Gallery, a
 * date and a time, then post the record to the server. onAttach stores the host Activity and
 * application, and onActivityCreated then fills the list of amount labels before the controls are
 * wired, because the adapter and the default amount read that list. The Calendar made in
 * initControl is shared by the date picker, the time picker and the save button. The response
 * handler reports the server result and closes the host Activity once a save succeeds.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.FeedInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.DialogUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FooderFragment extends Fragment{
	/**
	 * Host Activity saved in onAttach and used as the Context for dialogs, toasts and inflation,
	 * and finished after a successful save.
	 */
	private Activity					mAttach = null;
	private View						mContainer = null;
	
	//开始时间
	private View						mDateLayout = null;
	private TextView					mDateTextView = null;
	private View						mTimeLayout = null;
	private TextView					mTimeTextView = null;
	private Button						mBtnSave = null;
	
	private MobileApplication			mApp;
	private Gallery						mGallery;
	

	/**
	 * String resource ids shown by the Gallery, in display order; an item's position is its index
	 * here.
	 */
	private List<Integer>				mResIdList = null;
	/**
	 * Text of the selected amount label that is sent as FeedValue; initControl replaces this
	 * literal before any save can run.
	 */
	private String						mFooderUnit = "30";
	/**
	 * Progress dialog opened by the save button and dismissed by either response callback.
	 */
	private Dialog										mDialog;
	/**
	 * Chosen date parts, with Calendar.MONTH counting from zero; onTimeSet reads them to build the
	 * moment it checks.
	 */
	private int						mYear = Calendar.getInstance().get(Calendar.YEAR);
	private int						mMonth = Calendar.getInstance().get(Calendar.MONTH);
	private int						mDay = Calendar.getInstance().get(Calendar.DATE);
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = activity;
		// The cast assumes the host's Application is a MobileApplication; the save button reads
		// the current baby's id from it.
		mApp = (MobileApplication)activity.getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fooder_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initResource has to run before initControl, since ItemAdapter and the default
		// mFooderUnit both index mResIdList.
		initActionBar();
		initResource();
		
		initControl();
	}
	
	/**
	 * Clears and refills the list, so calling it again gives the same 27 entries instead of
	 * appending duplicates.
	 */
	private void initResource() {
		if(mResIdList == null){
			mResIdList = new ArrayList<Integer>();
		}
		mResIdList.clear();
		
		mResIdList.add(R.string.activity_lactation_record_10);
		mResIdList.add(R.string.activity_lactation_record_20);
		mResIdList.add(R.string.activity_lactation_record_30);
		mResIdList.add(R.string.activity_lactation_record_40);
		mResIdList.add(R.string.activity_lactation_record_50);
		mResIdList.add(R.string.activity_lactation_record_60);
		mResIdList.add(R.string.activity_lactation_record_70);
		mResIdList.add(R.string.activity_lactation_record_80);
		mResIdList.add(R.string.activity_lactation_record_90);
		mResIdList.add(R.string.activity_lactation_record_100);
		mResIdList.add(R.string.activity_lactation_record_110);
		mResIdList.add(R.string.activity_lactation_record_120);
		mResIdList.add(R.string.activity_lactation_record_130);
		mResIdList.add(R.string.activity_lactation_record_140);
		mResIdList.add(R.string.activity_lactation_record_150);
		mResIdList.add(R.string.activity_lactation_record_160);
		mResIdList.add(R.string.activity_lactation_record_170);
		mResIdList.add(R.string.activity_lactation_record_180);
		mResIdList.add(R.string.activity_lactation_record_190);
		mResIdList.add(R.string.activity_lactation_record_200);
		mResIdList.add(R.string.activity_lactation_record_210);
		mResIdList.add(R.string.activity_lactation_record_220);
		mResIdList.add(R.string.activity_lactation_record_230);
		mResIdList.add(R.string.activity_lactation_record_240);
		mResIdList.add(R.string.activity_lactation_record_250);
		mResIdList.add(R.string.activity_lactation_record_260);
		mResIdList.add(R.string.activity_lactation_record_270);
	}

	/**
	 * 获取日期
	 */
	private void initDate() {
		// Resets the fields to today; onDateSet calls it before its check, so a rejected pick
		// leaves them at today's date.
		mYear = Calendar.getInstance().get(Calendar.YEAR);
		mMonth = Calendar.getInstance().get(Calendar.MONTH);
		mDay = Calendar.getInstance().get(Calendar.DATE);
	}

	private void initControl() {
		mContainer = getView();
		mGallery = (Gallery)mContainer.findViewById(R.id.gallery);
		mGallery.setAdapter(new ItemAdapter());
		mGallery.setSelection(5);
		// The default amount is the label at index 2, set directly here rather than through the
		// listener.
		mFooderUnit = getString(mResIdList.get(2));
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps mFooderUnit matching the centred Gallery item while the user scrolls.
				mFooderUnit = getString(mResIdList.get(position));
			}
		});

		// This one Calendar seeds both pickers, sets the initial date and time text, and supplies
		// CreateTime on save; onDateSet changes its date.
		Calendar c = Calendar.getInstance();
		mDateTextView = (TextView)mContainer.findViewById(R.id.tv_date);
		mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
		mDateLayout = mContainer.findViewById(R.id.layout_date);
		mDateLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog dpd=new DatePickerDialog(mAttach,new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						initDate();
						Calendar beginTime = Calendar.getInstance();
						// Only the date fields are set, so beginTime keeps the current time of
						// day; any date after today therefore lands after now and is rejected.
						beginTime.set(year , monthOfYear, dayOfMonth);
						Calendar currentTime = Calendar.getInstance();
						if(currentTime.getTime().before(beginTime.getTime())){
							Toast.makeText(mAttach, R.string.after, Toast.LENGTH_SHORT).show();
							return;
						}
						mYear = year;
						mMonth = monthOfYear;
						mDay = dayOfMonth;
						// The shared Calendar takes the accepted date, so later opens of the
						// picker start on it and CreateTime uses it.
						c.set(year , monthOfYear , dayOfMonth);
						mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
				dpd.show();
			}
		});
		mTimeTextView = (TextView)mContainer.findViewById(R.id.tv_time);
		mTimeLayout = mContainer.findViewById(R.id.layout_time);
		// Pads minutes to two digits but not hours, so 9:05 displays as "9:05".
		String m = c.get(Calendar.MINUTE)<10?"0"+c.get(Calendar.MINUTE):""+c.get(Calendar.MINUTE);
		mTimeTextView.setText(c.get(Calendar.HOUR_OF_DAY)+":"+m);
		mTimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TimePickerDialog tpd=new TimePickerDialog(mAttach, 
						new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								Calendar beginTime = Calendar.getInstance();
								// Joins the chosen date with the picked hour and minute; seconds
								// stay at the current value. Example: on today at 14:30, picking
								// 15:00 is later than now and gets rejected, while 14:00 is
								// accepted.
								beginTime.set(mYear , mMonth, mDay ,hourOfDay, minute);
								Calendar currentTime = Calendar.getInstance();
								if(currentTime.getTime().before(beginTime.getTime())){
									Toast.makeText(mAttach, R.string.after_time, Toast.LENGTH_SHORT).show();
									return;
								}   
								// Uses the same H:mm form as the initial text; the text view is
								// the only place the chosen time is kept.
								String m = minute<10?"0"+minute:""+minute;
								mTimeTextView.setText(hourOfDay+":"+m);
					}
				},c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
				tpd.show();
			}
		});
		mBtnSave = (Button)mContainer.findViewById(R.id.btn_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds the record from what the screen shows: date and time come from the text
				// views, and the amount is the label text in mFooderUnit.
				FeedInfoItem item = new FeedInfoItem();
				item.BabyInfoId = mApp.getBabyInfo().BabyInfoId;
				// CreateTime is formatted from the shared Calendar, which holds the time the
				// controls were set up on whatever date was last accepted.
				item.CreateTime = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", c);
				item.FeedDate = mDateTextView.getText().toString();
				item.FeedTime = mTimeTextView.getText().toString();
				item.FeedValue = mFooderUnit;
				item.FeedType = "1";
				item.Status = "1";
				RequestParams params = new RequestParams();
				// The whole item is serialized to JSON and sent as one "feedinfo" parameter.
				params.put("feedinfo", Json.ObjectToJson(item));
				// The dialog is shown before the request starts, and both callbacks of
				// mAsyncHttpResponseHandler dismiss it.
				mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);
				HttpPostRequest.post(mAttach, "FeedInfos.feedinfoinsert", 
						params.toString(), mAsyncHttpResponseHandler);
				
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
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

	private void initActionBar() {
	}

	/**
	 * Feeds the Gallery one TextView per entry of mResIdList, showing the string resource at that
	 * position.
	 */
	public class ItemAdapter extends BaseAdapter{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView unitText;
			if(convertView == null){
				convertView = LayoutInflater.from(mAttach).inflate(R.layout.gallery_item_text, parent, false);
				unitText = (TextView)convertView.findViewById(R.id.tv_temperature);
				// The inner TextView is stored as the tag, so recycled views skip findViewById.
				convertView.setTag(unitText);
			}else{
				unitText = (TextView)convertView.getTag();
			}
			unitText.setText(mResIdList.get(position));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The item id is the string resource id itself, not the position.
			return mResIdList.get(position);
		}

		@Override
		public Object getItem(int position) {
			return mResIdList.get(position);
		}

		@Override
		public int getCount() {
			return mResIdList.size();
		}
		
	}
	
	
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Dismissed first, so the dialog closes whatever the body contains.
			mDialog.dismiss();
			if(responseBody == null){
				Toast.makeText(mAttach, R.string.activity_login_error_data,Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				JSONObject obj = new JSONObject(new String(responseBody));
				// The server signals success with ResultType equal to 1; any other value is shown
				// as a submit error.
				int errorCode = Integer.valueOf(obj.getString("ResultType"));
				if(errorCode != 1){
					Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(mAttach, R.string.submit_succeed,Toast.LENGTH_SHORT).show();
				// Closes the host Activity only after a confirmed save, so the user stays on the
				// form after any error.
				mAttach.finish();
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not JSON, or has no ResultType, is reported as the same submit
				// error.
				Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			mDialog.dismiss();
			String errorResponse = getString(R.string.submit_error_data);
			// Shows the raw response body when there is one; otherwise it falls back to the
			// generic submit error text.
			if(responseBody != null)errorResponse = new String(responseBody);
			Toast.makeText(mAttach, errorResponse,Toast.LENGTH_SHORT).show();
		}
	};
}
