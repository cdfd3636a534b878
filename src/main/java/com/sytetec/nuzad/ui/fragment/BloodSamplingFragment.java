/*
 * Records one timed reading in μmol/L and sends it to a server, either as a new record or as an
 * edit of an existing one. onAttach reads two flags in Constants to decide which of three host
 * activities it is in, and stores that host plus the shared context and activity.
 * onActivityCreated then calls initControl, which fills the date, time and value views (from the
 * host's loaded item when editing) and wires pickers that check each choice against the current
 * time. Save picks one of four submit methods by the same flags, and every request reports back
 * through the one shared response handler, which closes the host on success.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.activity.AddJaundiceRecordActivity;
import com.sytetec.nuzad.ui.activity.HospitalJaundiceRecordActivity;
import com.sytetec.nuzad.ui.activity.JaundiceActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.view.WheelView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodSamplingFragment extends Fragment {
	private MobileApplication mApp = null;
	private HttpController mHttpController = null;
	private RequestHandle mRequestHandle = null;
	
	/**
	 * Only one of these three is set in onAttach, picked by the flags; the other two stay null, so
	 * each method that reads one of them must only run in the matching mode.
	 */
	private JaundiceActivity mAttach = null;
	private HospitalJaundiceRecordActivity mAttach2 = null;
	private AddJaundiceRecordActivity mAttach3 = null;
	
	private View mContainer = null;
	private View mDateLayout = null;
	private TextView mDateTextView = null;
	private View mTimeLayout = null;
	private TextView mTimeTextView = null;
	private View mValueLayout = null;
	private TextView mValueText = null;
	private Button mBtnSave = null;
	
	/**
	 * Set by each submit method just before posting; the response handler dismisses it without a
	 * null check, so requests must go through those methods.
	 */
	private Dialog mDialog = null;
	
	/**
	 * Both hold the same host activity: mContext is used for dialogs and toasts, mActivity for the
	 * title and for finishing.
	 */
	private Context mContext = null;
	private Activity mActivity = null;
	
	/**
	 * Wheel items are digit strings in order, so an item's index equals its digit value; that is
	 * why the listeners store Integer.parseInt(item) as the position. The hundreds wheel stops at
	 * 5, the others run 0 to 9.
	 */
	private static final String[] PLANETS1 = new String[] { "0", "1", "2", "3", "4", "5" };
	private static final String[] PLANETS2 = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	/**
	 * Digit strings joined into the value as hundreds, decade, unit, ".", decimal; the defaults
	 * give "250.0". An empty hundreds or decade string stands for a suppressed leading zero.
	 */
	private String hundreds = "2";
	private String decade = "5";
	private String unit = "0";
	private String decimal = "0";
	
	/**
	 * Wheel positions that match the digit strings above, so each wheel reopens on the last chosen
	 * digit.
	 */
	private int iHundredsPos = 2;
	private int iDecadePos = 5;
	private int iUnitPos = 0;
	private int iDecimalPos = 0;

	/**
	 * Start as today's date when the fragment is built; initControl overwrites them when an
	 * existing item is loaded.
	 */
	private int mYear = Calendar.getInstance().get(Calendar.YEAR);
	private int mMonth = Calendar.getInstance().get(Calendar.MONTH);
	private int mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

	 /**
	  * The flags are checked in order, so if both are set the first branch wins. The cast throws
	  * ClassCastException if the host is not the type that mode expects.
	  */
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        if (Constants.bIsYHSFJaundiceAdd) {
	            mAttach3 = (AddJaundiceRecordActivity) activity;
	            mApp = (MobileApplication) mAttach3.getApplication();
	            mContext = mAttach3;
	            mActivity = mAttach3;
	        }else if(Constants.bIsHospitalJaundiceAdd){
	        	mAttach2 = (HospitalJaundiceRecordActivity) activity;
	        	mApp = (MobileApplication) mAttach2.getApplication();
	        	mContext = mAttach2;
	        	mActivity = mAttach2;
	        }else{
	        	mAttach = (JaundiceActivity) activity;
	        	mApp = (MobileApplication) mAttach.getApplication();
	            mContext = mAttach;
	            mActivity = mAttach;
	        }
	        mHttpController = mApp.getController().getHttpController();
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // attachToRoot is false because the fragment framework adds the returned view to the
	        // container itself.
	        return inflater.inflate(R.layout.fragment_blood_sampling_layout, container, false);
	    }


	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // Runs after onCreateView, so getView() in initControl already returns the inflated
	        // layout.
	        mActivity.setTitle(R.string.activity_jaundice_title_2);
	        initControl();
	        
	    }
	    /**
	     * Resets the date fields to today; onDateSet calls it first, so after a rejected future
	     * pick these fields hold today's date while the text keeps the earlier choice.
	     */
	    private void initDate(){
	    	mYear = Calendar.getInstance().get(Calendar.YEAR);
	    	mMonth = Calendar.getInstance().get(Calendar.MONTH);
	    	mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	    }

	    private void initControl(){
	    	// Any exception in setup, such as a ParseException from the stored date, is only
	    	// printed, and every view bound after the failing step is left without text or
	    	// listener.
	    	try{
	    		mContainer = this.getView();
	    		// Captured by the listeners below: it holds the shown date and is the starting
	    		// point for both pickers. It stays at the current time unless an existing item is
	    		// loaded.
	    		final Calendar c = Calendar.getInstance();
	    		mDateTextView = (TextView)mContainer.findViewById(R.id.tv_date);
				// RecordDate and RecordTime from the item must join into this pattern, for example
				// a "yyyy-MM-dd" date plus a space and an "HH:mm" time.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// Both add modes keep today's date and the default digits; only JaundiceActivity
				// with a loaded item preloads the fields.
				if(Constants.bIsYHSFJaundiceAdd){
				}else if(Constants.bIsHospitalJaundiceAdd){
				}else{
		    		if(mAttach.getItem() != null){
		    			c.setTime(format.parse(mAttach.getItem().RecordDate +" "+mAttach.getItem().RecordTime));
		    			mYear = c.get(Calendar.YEAR);
		    			mMonth = c.get(Calendar.MONTH);
		    			mDay = c.get(Calendar.DAY_OF_MONTH);
		    			String sValue = mAttach.getItem().JaundiceValue;
		    			// Splits the stored value by length, skipping the decimal point: "123.4"
		    			// gives 1, 2, 3 and 4; "23.4" gives "0", 2, 3 and 4; "3.4" gives "0", "0",
		    			// 3 and 4. Any other length keeps the default digits.
		    			if(sValue.length() == 5){
		    				hundreds = sValue.substring(0,1);
							decade = sValue.substring(1,2);
							unit = sValue.substring(2,3);
							decimal = sValue.substring(4,5);
		    			}else if(sValue.length() == 4){
		    				hundreds = "0";
							decade = sValue.substring(0,1);
							unit = sValue.substring(1,2);
							decimal = sValue.substring(3,4);
		    			}else if(sValue.length() == 3){
		    				hundreds = "0";
							decade = "0";
							unit = sValue.substring(0,1);
							decimal = sValue.substring(2,3);
		    			}
		    			// A hundreds or tens "0" set by the shorter branches becomes "" with wheel
		    			// position 0, so "23.4" displays without a leading zero.
		    			if(hundreds == "0"){
		    				iHundredsPos = 0;
		    				hundreds = "";
		    			}else{
		    				iHundredsPos = Integer.parseInt(hundreds);
		    			}
		    			if(decade == "0"){
		    				iDecadePos = 0;
		    				decade = "";
		    			}else{
		    				iDecadePos = Integer.parseInt(decade);
		    			}
		    			iUnitPos = Integer.parseInt(unit);
		    			iDecimalPos = Integer.parseInt(decimal);
		    		}
				}
				// This date text later becomes the first half of the record time sent to the
				// server.
				mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
	    		mDateLayout = mContainer.findViewById(R.id.layout_date);
	    		mDateLayout.setOnClickListener(
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View view) {
	                            // The picker opens on c's date, which is the last accepted pick or
	                            // the loaded or current date.
	                            new DatePickerDialog(mContext,
	                                    new DatePickerDialog.OnDateSetListener() {
	                                        @Override
	                                        public void onDateSet(
	                                                DatePicker datePicker,
	                                                int year, int month, int day) {
	                                        	initDate();
	                                        	Calendar cHopcitalDate = Calendar.getInstance();
	                                            cHopcitalDate.set(year, month, day);
	                                            Calendar cCurrnetDate = Calendar.getInstance();
	                                            // cHopcitalDate keeps the current time of day and
	                                            // only its date fields change, and it is made just
	                                            // before cCurrnetDate. So picking today passes and
	                                            // any later day shows the toast.
	                                            if(cCurrnetDate.getTime().before(cHopcitalDate.getTime())){
	                                            	Toast.makeText(mContext, R.string.after, Toast.LENGTH_SHORT).show();
	                                            	return;
	                                            }else{
		                                            mYear = year;
		                                            mMonth = month;
		                                            mDay = day;
		                                            // Only c's date fields change, so the time picker
		                                            // still opens at the hour and minute c started with.
		                                            c.set(mYear, mMonth, mDay);
		                                            mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
	                                            }
	                                        }
	                                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
	                                    c.get(Calendar.DAY_OF_MONTH)).show();
	                        }
	                    }
	            );
	    		String sMinute = "";
	    		mTimeTextView = (TextView)mContainer.findViewById(R.id.tv_time);
	    		mTimeLayout = mContainer.findViewById(R.id.layout_time);
				// Pads minutes under 10, so 9 h 5 min shows as "9:05"; the hour is not padded.
				if(c.get(Calendar.MINUTE) < Integer.valueOf(10)){
					sMinute =  "0" + c.get(Calendar.MINUTE);
				}else{
					sMinute =  c.get(Calendar.MINUTE)+"";
				}
				mTimeTextView.setText(c.get(Calendar.HOUR_OF_DAY) + ":" +sMinute);
	    		mTimeLayout.setOnClickListener(
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View view) {
	                            // Opens in 24-hour mode at c's hour and minute. An accepted time
	                            // is written only to the text view, not to c, so each reopen
	                            // starts from that initial time.
	                            new TimePickerDialog(mContext,
	                                    new TimePickerDialog.OnTimeSetListener() {
	                                        @Override
	                                        public void onTimeSet(
	                                                TimePicker timePicker,
	                                                int hourOfDay, int minute) {
	                                        	Calendar cHopcitalDate = Calendar.getInstance();
	                                        	// Combines the chosen date fields with the picked
	                                        	// time, so on today's date a time later than now
	                                        	// (say 23:00 when it is 10:00) is rejected.
	                                        	cHopcitalDate.set(mYear, mMonth, mDay, hourOfDay, minute);
	                                        	Calendar cCurrnetDate = Calendar.getInstance();
	                                            if(cCurrnetDate.getTime().before(cHopcitalDate.getTime())){
	                                            	Toast.makeText(mContext, R.string.after_time, Toast.LENGTH_SHORT).show();
	                                            	return;
	                                            }else{
	                                            	String sMinute1 ="";
	    											if(minute < Integer.valueOf(10)){
	    												sMinute1 =  "0" + minute;
	    											}else{
	    												sMinute1 =  minute+"";
	    											}
	    											mTimeTextView.setText(hourOfDay + ":" +sMinute1);
	                                            }
	                                        }
	                                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true)
	                                    .show();
	                        }
	                    }
	            );
	    		mValueText = (TextView)mContainer.findViewById(R.id.tv_color);
	    		// With hundreds "", decade "", unit "7" and decimal "3" this shows "7.3μmol/L";
	    		// with the defaults it shows "250.0μmol/L".
	    		mValueText.setText(hundreds +decade+unit+"."+decimal+"μmol/L");
	    		mValueLayout = mContainer.findViewById(R.id.layout_color);
	    		mValueLayout.setOnClickListener(
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View view) {
	                        	mValueText.setText(hundreds +decade+unit+"."+decimal+"μmol/L");
	                        	LayoutInflater inflater = LayoutInflater.from(mContext);
	                    		// A fresh wheel layout is inflated on each open, and each wheel is
	                    		// set from its stored position so the last choice shows again.
	                    		View layout = inflater.inflate(R.layout.view_wheel_four, null);
	                    		
	                    		
	                    		WheelView wv = (WheelView) layout.findViewById(R.id.wheel_view_wv);
	                    		wv.setOffset(2);
	                    		wv.setItems(Arrays.asList(PLANETS1));
	                    		wv.setSeletion(iHundredsPos);
	                    		wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
	                    			@Override
	                    			public void onSelected(int selectedIndex,String item) {
	                    				// Choosing 0 for hundreds stores "" so the value has no
	                    				// leading zero. A tens digit blanked as a leading zero
	                    				// becomes an inner 0 again.
	                    				if(Integer.valueOf(item) > 0){
	                    					hundreds = item;
	                    					iHundredsPos = Integer.parseInt(item);
	                    					// Example: from "7.3", choosing 1 on the hundreds
	                    					// wheel turns decade "" into "0" and gives "107.3".
	                    					if(decade == ""){
	                    						decade = "0";
	                    					}
	                    				}else{
	                    					hundreds = "";
	                    					iHundredsPos = 0;
	                    				}
	                    				mValueText.setText(hundreds +decade+unit+"."+decimal+"μmol/L");
	                    			}
	                    		});
	                    		
	                    		WheelView wv1 = (WheelView) layout.findViewById(R.id.wheel_view_wv1);
	                    		wv1.setOffset(2);
	                    		wv1.setItems(Arrays.asList(PLANETS2));
	                    		wv1.setSeletion(iDecadePos);
	                    		wv1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
	                    			@Override
	                    			public void onSelected(int selectedIndex,String item) {
	                    				// With hundreds blank, a tens 0 is a leading zero and is
	                    				// stored as ""; once hundreds is set, a tens 0 is kept, so
	                    				// hundreds "1" and tens 0 give "10x".
	                    				if(hundreds == ""){
	                    					if(Integer.valueOf(item) > 0){
	                    						decade = item;
	                    						iDecadePos = Integer.parseInt(item);
	                    					}else{
	                    						decade = "";
	                    						iDecadePos = 0;
	                    					}
	                    				}else{
	                    					decade = item;
	                    					iDecadePos = Integer.parseInt(item);
	                    				}
	                    				mValueText.setText(hundreds +decade+unit+"."+decimal+"μmol/L");
	                    			}
	                    		});
	                    		
	                    		WheelView wv2 = (WheelView) layout.findViewById(R.id.wheel_view_wv2);
	                    		wv2.setOffset(2);
	                    		wv2.setItems(Arrays.asList(PLANETS2));
	                    		wv2.setSeletion(iUnitPos);
	                    		wv2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
	                    			@Override
	                    			public void onSelected(int selectedIndex,String item) {
	                    				// Unit and decimal digits are always stored as chosen,
	                    				// never blanked, so the value keeps a digit on each side
	                    				// of the point.
	                    				unit = item;
	                    				iUnitPos = Integer.parseInt(item);
	                    				mValueText.setText(hundreds +decade+unit+"."+decimal+"μmol/L");
	                    			}
	                    		});
	                    		
	                    		WheelView wv3 = (WheelView) layout.findViewById(R.id.wheel_view_wv3);
	                    		wv3.setOffset(2);
	                    		wv3.setItems(Arrays.asList(PLANETS2));
	                    		wv3.setSeletion(iDecimalPos);
	                    		wv3.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
	                    			@Override
	                    			public void onSelected(int selectedIndex,String item) {
	                    				decimal = item;
	                    				iDecimalPos = Integer.parseInt(item);
	                    				mValueText.setText(hundreds +decade+unit+"."+decimal+"μmol/L");
	                    			}
	                    		});
	                    		
	                    		// Every wheel writes its digit the moment it is chosen, so the
	                    		// button has no listener and only closes the dialog; closing it
	                    		// any other way keeps the changes too.
	                    		new AlertDialog.Builder(mContext)
	                    		.setTitle(R.string.select)
	                    		.setView(layout)
	                    		.setPositiveButton(R.string.activity_lactation_record_finish, null)
	                    		.show();
	                        }
	                    }
	            );
	    		mBtnSave = (Button)mContainer.findViewById(R.id.btn_save);
	    		mBtnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same flag order as onAttach, so it always matches the host that was
						// cast. In JaundiceActivity mode, a null item means add and a loaded item
						// means update.
						if(Constants.bIsYHSFJaundiceAdd){
							addYHSFJaundiceRecord();
						}else if(Constants.bIsHospitalJaundiceAdd){
							addHospitalJaundiceRecord();
						}else{
							if(mAttach.getItem() == null){
								addJaundiceRecord();
							}else{
								updateJaundiceRecord();
							}
						}
	    			}
	            });
	    	}catch (Exception e){
	    		e.printStackTrace();
	    	}
	    }

	    /**
	     * Posts the joined date and time text, the value without its unit, measurement type 1, the
	     * host's baby id and the doctor id from Constants, then waits for
	     * mAsyncHttpResponseHandler.
	     */
	    private void addJaundiceRecord()
	    {
	    	RequestParams params =new RequestParams(); 
	    	params.put("RecordDateTime",mDateTextView.getText().toString() +" "+mTimeTextView.getText().toString());
	    	params.put("JaundiceValue", hundreds +decade+unit+"."+decimal);
	    	params.put("MeasurementType", 1);
	    	params.put("BabyId", mAttach.getBabyInfoId());
	    	params.put("DoctorId", Constants.strMyInfoId);
	        mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);
	        HttpPostRequest.post(mAttach, "JaundiceInfos.DoctorAddJaundiceInfo", params.toString(), mAsyncHttpResponseHandler);
	    }
	    
	    /**
	     * Takes the baby id and record id from the loaded item, so it only runs when getItem() is
	     * non-null; no measurement type or doctor id is sent.
	     */
	    private void updateJaundiceRecord()
	    {
	    	RequestParams params =new RequestParams(); 
	    	params.put("RecordDateTime",mDateTextView.getText().toString() +" "+mTimeTextView.getText().toString());
	    	params.put("JaundiceValue", hundreds +decade+unit+"."+decimal);
	    	params.put("BabyId", mAttach.getItem().BabyInfoId);
	    	params.put("RecordId", mAttach.getItem().JaundiceInfoId);
	        mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);
	        HttpPostRequest.post(mAttach, "JaundiceInfos.UpdateJaundiceInfo", params.toString(), mAsyncHttpResponseHandler);
	    }
	    
	    /**
	     * Takes the baby id from the application rather than the host, and sends the date and time
	     * under the key RecordTime with unit type "1".
	     */
	    private void addHospitalJaundiceRecord()
	    {
	    	RequestParams params =new RequestParams(); 
	    	params.put("BabyInfoId",  mApp.getBabyInfo().BabyInfoId);
	    	params.put("JaundiceValue", hundreds +decade+unit+"."+decimal);
	    	params.put("RecordTime",mDateTextView.getText().toString() +" "+mTimeTextView.getText().toString());
	    	params.put("UnitType","1");
	    	mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach2, R.string.submitting);
	        HttpPostRequest.post(mAttach2, "HospitalJaundice.Insert", params.toString(), mAsyncHttpResponseHandler);
	    }
	    
	    /**
	     * Sends the value converted rather than in μmol/L; for "250.0", 250.0 / 17.1 ≈ 14.62,
	     * times 10 rounds to 146, and 146 / 10 gives "14.6".
	     */
	    private void addYHSFJaundiceRecord()
	    {
	    	// μmol/L divided by 17.1, rounded to one decimal place
	    	String sValue = ((float)(Math.round((float)Float.valueOf(hundreds +decade+unit+"."+decimal)/17.1f*10))/10)+"";
	    	RequestParams params =new RequestParams(); 
	    	params.put("userId",  Constants.strMyInfoId);
	    	params.put("JaundiceValue",sValue);
	    	params.put("RecordTime",mDateTextView.getText().toString() +" "+mTimeTextView.getText().toString());
	    	mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach3, R.string.submitting);
	        HttpPostRequest.post(mAttach3, "PhotoRecords.AddTsb", params.toString(), mAsyncHttpResponseHandler);
	    }
	    
	    /**
	     * Shared by all four submit methods, so success and failure look the same whichever
	     * endpoint was called.
	     */
	    private AsyncHttpResponseHandler mAsyncHttpResponseHandler =
	            new AsyncHttpResponseHandler() {
	                @Override
	                public void onSuccess(
	                        int statusCode, Header[] headers, byte[] responseBody) {
	                	// Dismissed first so the progress dialog closes on every outcome of the
	                	// response.
	                	mDialog.dismiss();
	                    if (responseBody != null) {
	                        try {
	                        	JSONObject jsonObject
	                                    = new JSONObject(new String(responseBody));
	                        	
	                        	// ResultType is read as a string and parsed; only 1 counts as
	                        	// success, and any other number shows the data-error toast.
	                        	Integer nResultType = Integer.valueOf(jsonObject.getString("ResultType"));
	                        	if (nResultType == 1) {
	                        		Toast.makeText(mContext, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
	                        		// Closes the host activity, leaving this screen once the
	                        		// record is accepted.
	                        		mActivity.finish();
	                            }else{
	                            	Toast.makeText(mContext, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
	                            }
	                        } catch (JSONException e) {
	                        	e.printStackTrace();
	                            Toast.makeText(
	                            		mContext,
	                            		R.string.submit_error_data, Toast.LENGTH_SHORT).show();
	                        }
	                    } else {
	                    	Toast.makeText(
	                            		mContext,
	                            		R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
	                    }
	                }

	                @Override
	                public void onFailure(int statusCode, Header[] headers,
	                                      byte[] responseBody,
	                                      Throwable error) {
	                	mDialog.dismiss();
	                	// Shows the raw response body if the server sent one, otherwise the
	                	// generic submit-error text.
	                	String strMessage = mContext.getString(R.string.submit_error_data);

	                    if (responseBody != null) {
	                        strMessage = new String(responseBody);
	                    }
	                    Toast.makeText(mContext, strMessage, Toast.LENGTH_SHORT).show();
	                }
	            };

	    /**
	     * These lifecycle overrides only call the superclass and add no behaviour.
	     */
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

    
}
