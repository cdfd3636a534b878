/*
 * Shows the latest pregnancy health readings on a record tab inside MainActivity and routes taps
 * on each section to entry, history or tab-switching screens. Once attached, the fragment binds
 * its views in onActivityCreated. Each onResume posts a request for the last record of every
 * pregnancy category. The asynchronous handler parses the reply and fills the quickening,
 * contraction, mother and fetus panels, skipping any category that is absent. Clicks first check
 * that user and baby info exist and send the user to login otherwise. History screens are opened
 * for a result so that the chosen page can switch MainActivity's tab on return.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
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
import com.sytetec.nuzad.ui.activity.FetusRecordActivity;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PregnantPagerRecordActivity;
import com.sytetec.nuzad.ui.activity.PregnantWomanRecordActivity;
import com.sytetec.nuzad.ui.activity.SelectStatusActivity;
import com.sytetec.nuzad.util.DialogUtil;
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

/**
 * Holds the bound views as fields so the network callback can write into them after the view
 * hierarchy exists.
 */
public class PregnantRecordFragment  extends Fragment implements View.OnClickListener
{
	/**
	 * Set in onAttach by casting the host, so this fragment may only be attached to a
	 * MainActivity; the cast throws otherwise.
	 */
	private MainActivity mAttach = null;
	private MobileApplication mApp;
	/**
	 * Kept so the baby-born confirm listener can dismiss the dialog that onClick opened.
	 */
	private Dialog mDialog;
	private ActionBar mActionBar = null;
	private HttpController mHttpController;
	private SharedPreferences spUserSet;
	private RequestHandle mRequestHandle;
	private View mContainer = null;
	private View mQuickeningLayout = null;
	private View mUterineContractionLayout = null;
	private View mPregnantWomanLayout = null;
	private View mFetusLayout = null;
	private View mHistoryQuickeningLayout = null;
	private View mHistoryUterineContractionLayout = null;
	private View mHistoryPregnantWomanLayout = null;
	private View mHistoryFetusLayout = null;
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
	private View mPregnantWomanKeyValue2Layout = null;
	private TextView mPregnantWomanValue2Text = null;
	private TextView mPregnantWomanKey2Text = null;
	private TextView mDateFetusText = null;
	private TextView mDayFetusText = null;
	private TextView mTimeFetusText = null;
	private TextView mFetusValue1Text = null;
	private TextView mFetusKey1Text = null;
	private View mFetusKeyValue2Layout = null;
	private TextView mFetusValue2Text = null;
	private TextView mFetusKey2Text = null;
	private TextView mPregnantText;
	private TextView mBtnIsBabyBorn;
	
	
	/**
	 * Captured when the fragment instance is created, not when it is attached, so the date derived
	 * from it reflects construction time.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private String mCurrentDate;
	private String mCurrentDay;
	@Override
    public void onAttach(Activity attach) 
	{
        super.onAttach(attach);             
        // Everything below depends on the host being a MainActivity whose application is a
        // MobileApplication.
        mAttach = (MainActivity)attach; 
        mApp = (MobileApplication)mAttach.getApplication();
        mHttpController = mApp.getController().getHttpController();
        // Gives a text such as "yyyy-MM-dd"; the next line keeps only what follows the last dash,
        // that is the two-digit day of the month.
        mCurrentDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar);
		mCurrentDay = mCurrentDate.substring(mCurrentDate.lastIndexOf("-")+1); 
		// Mode 0 is private mode; initControl reads the pregnancy status text, days left and
		// pregnant day count from these preferences.
		spUserSet =mAttach. getSharedPreferences(Constants.strMyMobile, 0);
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);         
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {    	
        // Not attached to the container here; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_pregnant_record_layout, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);       
        // Must run after onCreateView, because initControl reads getView() and would fail on a
        // null view.
        initControl();
    }

    /**
     * Asks the server for the newest record of each pregnancy category; with no baby info it
     * returns before sending, and the panels keep their layout defaults.
     */
    private void initialize() 
    {    	
    	if(mApp.getBabyInfo() == null)
    	{
    		return;
    	}

    	RequestParams params = new RequestParams();
    	params.put("userid", Constants.strMyInfoId); 

    	// The reply arrives asynchronously in mAsyncHttpResponseHandler, which writes straight
    	// into the views bound by initControl.
    	HttpPostRequest.post(mAttach, "HealthRecord.GetLastRecordForAllPregnancy", params.toString(), mAsyncHttpResponseHandler);
    }

    /**
     * Splits a server timestamp into a relative-day label, a month-day label and an hour-minute
     * label, and writes them into the three given views. An empty string leaves all three
     * unchanged. Otherwise the string must hold at least 16 characters, because fixed positions
     * are cut from it.
     */
    private void setDate(String strDate, TextView day, TextView date, TextView time)
    {
    	if(Util.isEmpty(strDate))
    	{
    		return;
    	}

		// With "yyyy-MM-dd HH:mm:ss", characters 0 to 9 give the date part and 11 to 15 give
		// "HH:mm".
		String strRecordDate = strDate.substring(0, 10);
		String strRecordTime = strDate.substring(11, 16);
		if(!Util.isEmpty(strRecordDate))
		{
			int year = Util.dateDiff(strRecordDate);
			// Util.dateDiff gives a day difference here. 0 shows today, 1 yesterday, 2 the day
			// before, 3 or 4 "N天前", and larger values leave the label empty.
			day.setText(year == 0 ? mAttach.getString(R.string.today) : year == 1 ? mAttach.getString(R.string.yesterday) : year == 2 ? mAttach.getString(R.string.before_yesterday) : year < 5 ? year + "天前" : "");
			
			// The date part is always 10 characters here, so this branch always runs and the label
			// becomes "MM-dd" from position 5 on.
			if(strRecordDate.length() > 5)
			{
				String strDateTime = strRecordDate.substring(5, strRecordDate.length());
				date.setText(strRecordDate.length() > 10 ? strRecordDate.substring(5,10) : strDateTime);
				date.setVisibility(View.VISIBLE);
			}
		}
		if(!Util.isEmpty(strRecordTime))
		{
			// The time part is at most 5 characters after the earlier cut, so it is shown as is.
			time.setText(strRecordTime == null ? strRecordTime : strRecordTime.length() > 5 ? strRecordTime.substring(0, 5) : strRecordTime); 
		}
    }

    /**
     * 将时间由秒转换为 【* 分钟】【** 秒】
     * 
     * @param second 秒
     * @return 返回转换后的时间
     */
    public String convertSecond(int second)
	{
    	// For any input below one hour, the result is one of four forms. For example, 125 becomes
    	// "2:5" with no zero padding, 45 becomes "45秒", 120 becomes "2分钟", and 0 stays "--:--".
    	String strTime = "--:--"; 
    	// 3600 seconds or more collapses to a single over-one-hour label.
    	if(second >= 60 * 60)
    	{
    		strTime = ">1小时";
    	}
    	else
    	{
	    	int min = second / 60;
	    	int sec = second % 60;
	    	strTime = min != 0 && sec != 0 ? min + ":" + sec : min == 0 && sec != 0 ? sec + "秒" : min != 0 && sec == 0 ? min + "分钟" : "--:--";
    	}
    	return strTime;
	}

    /**
     * Binds every panel and value view and registers this fragment as the click listener for the
     * eight section layouts.
     */
    private void initControl() 
    {
        mContainer = getView();  
        mQuickeningLayout = mContainer.findViewById(R.id.layout_quickening);
        mQuickeningLayout.setOnClickListener(this);
        mUterineContractionLayout = mContainer.findViewById(R.id.layout_uterine_contraction);
        mUterineContractionLayout.setOnClickListener(this);
        mPregnantWomanLayout = mContainer.findViewById(R.id.layout_pregnant_woman);
        mPregnantWomanLayout.setOnClickListener(this);
        mFetusLayout = mContainer.findViewById(R.id.layout_fetus);
        mFetusLayout.setOnClickListener(this);
        mHistoryQuickeningLayout = mContainer.findViewById(R.id.layout_history_quickening);
        mHistoryQuickeningLayout.setOnClickListener(this);
        mHistoryUterineContractionLayout = mContainer.findViewById(R.id.layout_history_uterine_contraction);
        mHistoryUterineContractionLayout.setOnClickListener(this);
        mHistoryPregnantWomanLayout = mContainer.findViewById(R.id.layout_history_pregnant_woman);
        mHistoryPregnantWomanLayout.setOnClickListener(this);
        mHistoryFetusLayout = mContainer.findViewById(R.id.layout_history_fetus);
        mHistoryFetusLayout.setOnClickListener(this);
        
        mDateQuickeningText = (TextView)mContainer.findViewById(R.id.tv_date_quickening);
        mDayQuickeningText = (TextView)mContainer.findViewById(R.id.tv_day_quickening);
        mTimeQuickeningText = (TextView)mContainer.findViewById(R.id.tv_time_quickening);
        mQuickeningCountText = (TextView)mContainer.findViewById(R.id.tv_quickening_count);
        mQuickeningCountDescription = (TextView)mContainer.findViewById(R.id.txt_quickening_count);
        mQuickeningDurationText = (TextView)mContainer.findViewById(R.id.tv_quickening_duration);
        mQuickeningDurationDescription = (TextView)mContainer.findViewById(R.id.txt_quickening_duration);
        mDateUterineContractionText = (TextView)mContainer.findViewById(R.id.tv_date_uterine_contraction);
        mDayUterineContractionText = (TextView)mContainer.findViewById(R.id.tv_day_uterine_contraction);
        mTimeUterineContractionText = (TextView)mContainer.findViewById(R.id.tv_time_uterine_contraction);
        mUterineContractionDurationText = (TextView)mContainer.findViewById(R.id.tv_uterine_contraction_duration);
        mUterineContractionDurationDescription = (TextView)mContainer.findViewById(R.id.txt_uterine_contraction_duration);
        mUterineContractionIntervalText = (TextView)mContainer.findViewById(R.id.tv_uterine_contraction_interval);
        mUterineContractionIntervalDescription = (TextView)mContainer.findViewById(R.id.txt_uterine_contraction_interval);
        mDatePregnantWomanText = (TextView)mContainer.findViewById(R.id.tv_date_pregnant_woman);
        mDayPregnantWomanText = (TextView)mContainer.findViewById(R.id.tv_day_pregnant_woman);
        mTimePregnantWomanText = (TextView)mContainer.findViewById(R.id.tv_time_pregnant_woman);
        mPregnantWomanKey1Text = (TextView)mContainer.findViewById(R.id.tv_pregnant_woman_key1);
        mPregnantWomanValue1Text = (TextView)mContainer.findViewById(R.id.tv_pregnant_woman_value1);
        mPregnantWomanKeyValue2Layout = mContainer.findViewById(R.id.layout_pregnant_woman_key_value2);
        mPregnantWomanKey2Text = (TextView)mContainer.findViewById(R.id.tv_pregnant_woman_key2);
        mPregnantWomanValue2Text = (TextView)mContainer.findViewById(R.id.tv_pregnant_woman_value2);
        mDateFetusText = (TextView)mContainer.findViewById(R.id.tv_date_fetus);
        mDayFetusText = (TextView)mContainer.findViewById(R.id.tv_day_fetus);
        mTimeFetusText = (TextView)mContainer.findViewById(R.id.tv_time_fetus);
        mFetusKey1Text = (TextView)mContainer.findViewById(R.id.tv_fetus_key1);
        mFetusValue1Text = (TextView)mContainer.findViewById(R.id.tv_fetus_value1);
        mFetusKeyValue2Layout = mContainer.findViewById(R.id.layout_fetus_key_value2);
        mFetusKey2Text = (TextView)mContainer.findViewById(R.id.tv_fetus_key2);
        mFetusValue2Text = (TextView)mContainer.findViewById(R.id.tv_fetus_value2);
        
        mPregnantText = (TextView)mContainer.findViewById(R.id.willBirthTimeText);
        // The header joins the stored pregnancy status text and days-left text with a space;
        // either missing key contributes an empty string.
        mPregnantText.setText(spUserSet.getString(Constants.PregnantStatusString, "") + " "+spUserSet.getString(Constants.AntenatalCareLeftDaysString, ""));
        mBtnIsBabyBorn = (TextView) mContainer.findViewById(R.id.isBabyBornBtn);
        mBtnIsBabyBorn.setVisibility(View.GONE);
		// Hidden by default; the baby-born button only appears and only gets a click listener once
		// the stored pregnant day count reaches 273.
		if(spUserSet.getInt(Constants.PregnantDays,0)>=273){
	        mBtnIsBabyBorn.setVisibility(View.VISIBLE);
	        mBtnIsBabyBorn.setOnClickListener(this);
		}
    }

	@Override
    public void onResume() 
    {
        super.onResume();
        // The action bar title is reset and the record reloaded on every resume, so returning from
        // an entry screen refreshes the panels.
        initActionBar();
    	initialize();
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * @Description: 设置ActionBar
	 */
	private void initActionBar() 
	{
		mAttach.onCreateMenu(R.string.activity_main_tabhost_record);
	}
    
    @Override
    public void onDestroyView() 
    {
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();                        
    }
    
    @Override
    public void onDetach() 
    {
        super.onDetach();       
    }

    @Override
    public void onClick(View view)
    {
    	// Every click, including the baby-born button, is redirected to login when either user or
    	// baby info is missing, and no section action runs.
    	if(mApp.getUserInfo() == null || mApp.getBabyInfo() == null) 
    	{
    		Intent intent = new Intent(mAttach, LoginActivity.class);
    		mAttach.startActivity(intent);
    		return;
    	}

    	switch(view.getId())
    	{
    	case R.id.layout_quickening:
    		// Quickening and contraction are tabs of MainActivity, numbered 0 and 1, rather than
    		// separate screens.
    		mAttach.setCurrentTab(0);
    		break;
    	case R.id.layout_uterine_contraction:
    		mAttach.setCurrentTab(1);
    		break;
    	case R.id.layout_pregnant_woman:
    	{
    		Intent intent = new Intent(mAttach, PregnantWomanRecordActivity.class);
    		// Each launched screen gets the resource id of this tab's title as "backTitle".
    		intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
            mAttach.startActivity(intent);
    	}
    		break;
    	case R.id.layout_fetus:
    	{
	    	Intent intent = new Intent(mAttach, FetusRecordActivity.class);
	    	intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
	        mAttach.startActivity(intent); 
    	}
	    	break;
    	case R.id.layout_history_quickening:
    	{
    		// The four history sections open the same pager screen at page 0 to 3. Request code
    		// 12345 lets onActivityResult recognise the return.
    		Intent intent = new Intent(mAttach, PregnantPagerRecordActivity.class);
    		intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
    		intent.putExtra("index", 0);
			startActivityForResult(intent, 12345);
    	}
    		break;
    	case R.id.layout_history_uterine_contraction:
    	{
    		Intent intent = new Intent(mAttach, PregnantPagerRecordActivity.class);
    		intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
    		intent.putExtra("index", 1);
			startActivityForResult(intent, 12345);
    	}
    		break;
    	case R.id.layout_history_pregnant_woman:
    	{
    		Intent intent = new Intent(mAttach, PregnantPagerRecordActivity.class);
    		intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
    		intent.putExtra("index", 2);
			startActivityForResult(intent, 12345);
    	}
    		break;
    	case R.id.layout_history_fetus:
    	{
    		Intent intent = new Intent(mAttach, PregnantPagerRecordActivity.class);
    		intent.putExtra("backTitle", R.string.activity_main_tabhost_record);
    		intent.putExtra("index", 3);
			startActivityForResult(intent, 12345);
    	}
    		break;
    	case R.id.isBabyBornBtn: 
    		// is_baby_born handles the switch button. The cancel button gets a null listener, and
    		// the dialog is kept in mDialog so the switch handler can close it.
    		mDialog = DialogUtil.showDialogTwoButtonNoTitle(mAttach, getString(R.string.switch_to_baby_status), 
    				getString(R.string.cancel), getString(R.string.switch_btn_txt), null, is_baby_born, 0);
    		break;
    	default: break;
    	}
    } 
    
    /**
     * Closes the confirm dialog if one is showing, then opens the status selection screen with the
     * same back title.
     */
    private View.OnClickListener is_baby_born = new View.OnClickListener() {  
        @Override  
        public void onClick(View view) {  
           if (mDialog != null) {  
               mDialog.dismiss();  
           }  
           //跳转孕后选择状态的界面
           Intent intent = new Intent(mAttach, SelectStatusActivity.class);  
           intent.putExtra("backTitle", R.string.activity_main_tabhost_record);  
            mAttach.startActivity(intent);  
        }  
    };
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns without data, such as a plain back press that sets no result, are ignored.
		if(data == null)
		{
			return;
		}

		if(requestCode == 12345)
		{
			// Only pages 0 and 1 map to MainActivity tabs. The default -1 and pages 2 and 3 leave
			// the current tab as it is.
			int index = data.getIntExtra("CurIndex", -1);
			if(index == 0 || index == 1)
			{
				mAttach.setCurrentTab(index);
			}
		}
	}

	/**
	 * Runs when the last-record request completes and fills each panel whose data came back. A
	 * category missing from the reply leaves its panel showing the earlier values.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() 
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			// An empty success body leaves every panel unchanged.
			if(responseBody == null) 
			{
				return;
			}

			try
			{
				String strResponseValue = new String(responseBody);
				JSONObject json = new JSONObject(strResponseValue);				
				// ResultType is read as a string and parsed. Only 1 counts as success; any other
				// value leaves the panels untouched.
				int resultType = Integer.valueOf(json.getString("ResultType"));				
				if(resultType == 1)
				{
					// The TypeToken gives the full generic type for the converter, and ResultValue
					// is itself a JSON string holding the four category objects.
					Type type = new TypeToken<LastHealthRecord>(){}.getType();
					LastHealthRecord items = (LastHealthRecord) Json.JsonToObject(json.getString("ResultValue"), type);	  				 

					if(items.FetalMovement != null)
					{
						setDate(items.FetalMovement.RecordTime, mDayQuickeningText, mDateQuickeningText, mTimeQuickeningText);
						// The count is shown as "N次" and Duration as "N分钟", so quickening Duration
						// is taken as minutes, unlike the contraction values below.
						mQuickeningCountText.setText(items.FetalMovement.MoveCount + "次");
						mQuickeningCountDescription.setVisibility(View.VISIBLE);
						mQuickeningDurationText.setText(items.FetalMovement.Duration + "分钟");
						mQuickeningDurationDescription.setVisibility(View.VISIBLE);
					}

					if(items.UterineContraction != null)
					{
						setDate(items.UterineContraction.RecordTime, mDayUterineContractionText, mDateUterineContractionText, mTimeUterineContractionText);
						// Contraction duration and interval are seconds, formatted by
						// convertSecond; for example, an interval of 300 shows "5分钟".
						mUterineContractionDurationText.setText(convertSecond(items.UterineContraction.Duration));
						mUterineContractionDurationDescription.setVisibility(View.VISIBLE);
						mUterineContractionIntervalText.setText(convertSecond(items.UterineContraction.Interval));
						mUterineContractionIntervalDescription.setVisibility(View.VISIBLE);
					}

					if(items.PregnantIndicator != null)
					{
						// Shows at most two of five indicators in fixed priority order: weight,
						// blood pressure, glucose, fundal height, then girth. count tracks how
						// many slots are filled; after the first, output moves to the second key
						// and value pair.
						int count = 0;
						setDate(items.PregnantIndicator.RecordTime, mDayPregnantWomanText, mDatePregnantWomanText, mTimePregnantWomanText);
						TextView txtKey = mPregnantWomanKey1Text;
						TextView txtValue = mPregnantWomanValue1Text;
						// The second row starts hidden and becomes visible only when a second
						// indicator is found. With one indicator, only row one is updated; with
						// none, row one keeps its old text.
						mPregnantWomanKeyValue2Layout.setVisibility(View.INVISIBLE);
						for(int i = 0; i < 5; i++)
						{
							if(count == 1) 
							{
								txtKey = mPregnantWomanKey2Text;
								txtValue = mPregnantWomanValue2Text;
							}

							switch(i)
							{
							case 0:
								if(items.PregnantIndicator.Weight > 0)
								{
									txtKey.setText(mAttach.getString(R.string.pregnant_woman_weight));
									txtValue.setText(items.PregnantIndicator.Weight + "kg");
									count++;
								}
								break;
							case 1:
								// Both pressure values must be positive; they are cut to whole
								// numbers and shown low first. For example, 70.0 and 110.0 give
								// "70-110".
								if(items.PregnantIndicator.BloodPressureLow > 0 && items.PregnantIndicator.BloodPressureHigh > 0)
								{
									txtKey.setText(mAttach.getString(R.string.pregnant_woman_blood_pressure));
									txtValue.setText((int)items.PregnantIndicator.BloodPressureLow + "-" + (int)items.PregnantIndicator.BloodPressureHigh);
									count++;
								}
								break;
							case 2:
								if(items.PregnantIndicator.BloodGlucose > 0)
								{
									txtKey.setText(mAttach.getString(R.string.pregnant_woman_blood_glucose));
									txtValue.setText(items.PregnantIndicator.BloodGlucose + "");
									count++;
								}
								break;
							case 3:
								if(items.PregnantIndicator.FundalHeight > 0)
								{
									txtKey.setText(mAttach.getString(R.string.pregnant_woman_fundal_height));
									txtValue.setText(items.PregnantIndicator.FundalHeight + "cm");
									count++;
								}
								break;
							case 4:
								if(items.PregnantIndicator.AbdominalGirth > 0)
								{
									txtKey.setText(mAttach.getString(R.string.pregnant_woman_abdominal_girth));
									txtValue.setText((int)items.PregnantIndicator.AbdominalGirth + "cm");
									count++;
								}
								break;
							}

							// After two slots are filled the loop stops, so later indicators are
							// skipped. For example, weight 0, pressure 70/110 and glucose 5.2 show
							// pressure and glucose, and fundal height is never checked.
							if(count == 2)
							{
								mPregnantWomanKeyValue2Layout.setVisibility(View.VISIBLE);
								break;
							}
						}
					}

					if(items.FetalIndicator != null)
					{
						setDate(items.FetalIndicator.RecordTime, mDayFetusText, mDateFetusText, mTimeFetusText);
						// The second fetus row is hidden on every update and shown only when both
						// heart rate and position are available.
						mFetusKeyValue2Layout.setVisibility(View.INVISIBLE);
						// A positive heart rate takes the first row, shown as a whole number, and
						// the position moves to the second row. Otherwise the position alone fills
						// the first row.
						if(items.FetalIndicator.FHR > 0)
						{
							mFetusKey1Text.setText(mAttach.getString(R.string.fetus_heart_rate));
							mFetusValue1Text.setText("" + (int)items.FetalIndicator.FHR);
							if(!Util.isEmpty(items.FetalIndicator.FetalPosition))
							{
								mFetusKeyValue2Layout.setVisibility(View.VISIBLE);
								mFetusKey2Text.setText(mAttach.getString(R.string.fetus_position));
								mFetusValue2Text.setText(items.FetalIndicator.FetalPosition);
							}
						}
						else
						{
							mFetusKey1Text.setText(mAttach.getString(R.string.fetus_position));
							mFetusValue1Text.setText(items.FetalIndicator.FetalPosition);
						}
					}
				}
			}
			catch(JSONException e)
			{
				// A malformed body or a missing key ends the update early. Panels already written
				// keep their new values, and the rest keep their old ones.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{}
	};

	// 最后一份检测记录
	private static class LastHealthRecord
	{
		QuickeningInfo FetalMovement;
		UterineContractionInfo UterineContraction;
		PregnantWomanInfo PregnantIndicator;
		FetusInfo FetalIndicator;
	}

	private static class QuickeningInfo 
	{
		/**
		 * RecordTime is passed to setDate and so must be empty or at least 16 characters long.
		 */
		public String RecordTime;
		public int ClickCount;
		public int Duration;
		public int MoveCount;
	}

	private static class UterineContractionInfo
	{
		public String RecordTime;
		/**
		 * Both values are seconds, because the fragment formats them through convertSecond.
		 */
		public int Duration;
		public int Interval;
	}

	private static class PregnantWomanInfo
	{
		public String RecordTime;
		public int PregnantIndicatorId;
		/**
		 * Each indicator counts as present only when it is above zero. Girth and the two pressures
		 * are cut to whole numbers for display, while weight, glucose and fundal height keep their
		 * decimals.
		 */
		public float AbdominalGirth;
		public float Weight;
		public float BloodPressureHigh;
		public float BloodPressureLow;
		public float BloodGlucose;
		public float FundalHeight;
	}

	private static class FetusInfo
	{
		public String RecordTime;
		public int FetalIndicatorId;
		/**
		 * FHR decides the fetus panel layout: zero or less shows only the position.
		 */
		public float FHR;
		public String FetalPosition;
	}
}
