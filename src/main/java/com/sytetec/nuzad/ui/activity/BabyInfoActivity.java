/*
 * Shows a doctor's view of one bound mother-and-baby record. onCreate reads doctorId, UserInfoId
 * and BabyInfoId from the launching Intent, then sends two asynchronous HTTP posts whose handlers
 * fill the screen. The GetBindUserDetail response is parsed into mBindUserItem and drawn by
 * initialize(). The UserDorctorBloodGroupInfo response only toggles the mNewJaun dot. The
 * jaundice-statistics and online-chat click handlers read mBindUserItem, so they rely on the
 * detail request having finished. Controller UI events, registered in onCreate and removed in
 * onDestroy, close the screen or raise the new-message dot.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.BindBabyGroup;
import com.sytetec.nuzad.http.item.UserDorctorBloodGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyInfoActivity extends Activity implements UIEventListener
{
	private ActionBarView mActionBarView;
	
	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	
	private TextView mMotherName;
	private TextView mMobile;
	private TextView mArea;
	private TextView mHospital;
	
	private TextView mNickname;
	private TextView mSex;
	private TextView mAge;
	private TextView mBornWeight;
	private TextView mBrithyDay;
	
	/**
	 * Ids from the launching Intent; each is null when its extra was absent, and they are sent
	 * as-is in both requests and passed on to the next screens.
	 */
	private String mDoctorId;
	private String mUserInfoId;
	private String mBabyInfoId;
	
	private ImageView mNewMsg;
	private ImageView mNewJaun;
	
	private String mUserIMNumber;
	
	/**
	 * Parsed ResultValue of the bind-detail request; it stays null until that request succeeds
	 * with ResultType 1, and the click handlers and handleUIEvent check or read it.
	 */
	private BindBabyGroup mBindUserItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Util.setOverflowShowingAlways(this);
		
		setContentView(R.layout.activity_baby_info_layout);
		
		mApp = (MobileApplication)getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		
		mDoctorId = getIntent().getStringExtra("doctorId");
		mUserInfoId = getIntent().getStringExtra("UserInfoId");
		mBabyInfoId = getIntent().getStringExtra("BabyInfoId");
		
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		
		initActionBar();
		
		initControl();
		
		// Both requests run asynchronously and may complete in either order; initControl() must
		// run before them because their handlers write to the views it looks up.
		getNewPhotoStatus();
		
		getBindUserDetail();
		
		// Each registration here has a matching removal in onDestroy.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	
	/**
	 * Asks the UserDorctorBloodGroupInfo endpoint whether to show the mNewJaun dot, sending the
	 * baby and doctor ids as one JSON string under the UserDorctorBloodGroup form key.
	 */
	private void getNewPhotoStatus()
	{
		RequestParams params = new RequestParams();

		UserDorctorBloodGroup group = new UserDorctorBloodGroup();
		group.BabyInfoId = mBabyInfoId;
		group.DoctorInfoId = mDoctorId;
		
		params.put("UserDorctorBloodGroup", Json.ObjectToJson(group));

		HttpPostRequest.post(BabyInfoActivity.this, "UserDorctorBloodGroups.UserDorctorBloodGroupInfo", params.toString(), new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
			{
				// Any outcome other than ResultType 1 hides the dot; on success the dot is shown
				// only when AddCount is "1", and any other AddCount leaves its visibility as it
				// was.
				if (responseBody == null)
				{
					mNewJaun.setVisibility(View.GONE);
					return;
				}

				try 
				{
					JSONObject json = new JSONObject(new String(responseBody));

					// ResultType arrives as a string and is parsed to int; only 1 counts as
					// success.
					int type = Integer.valueOf(json.getString("ResultType"));

					if (type != 1) 
					{
						mNewJaun.setVisibility(View.GONE);
						return;
					}

					// The anonymous TypeToken subclass captures the generic type, so
					// Json.JsonToObject can map ResultValue onto UserDorctorBloodGroup.
					Type resultType = new TypeToken<UserDorctorBloodGroup>()
					{
					}.getType();

					UserDorctorBloodGroup result = (UserDorctorBloodGroup) Json.JsonToObject(json.getString("ResultValue"), resultType);

					// AddCount为"1"时显示红点提示
					if ("1".equals(result.AddCount)) 
					{
						mNewJaun.setVisibility(View.VISIBLE);
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();

					mNewJaun.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) 
			{
				mNewJaun.setVisibility(View.GONE);
			}
		});
	}
	
	
	/**
	 * Loads the bound user's profile using the userid and doctorid form fields, stores it in
	 * mBindUserItem and draws it. A null body, a ResultType other than 1, a JSON error or a
	 * network failure leaves mBindUserItem and the views unchanged.
	 */
	private void getBindUserDetail()
	{
		RequestParams params = new RequestParams();
		params.put("userid", mUserInfoId);
		params.put("doctorid", mDoctorId);
        
        HttpPostRequest.post(this, "DoctorInfos.GetBindUserDetail", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody == null) {
					return;
				}
				
				try {
					JSONObject json = new JSONObject(new String(responseBody));
					
					int type = Integer.valueOf(json.getString("ResultType"));
					
					if (type != 1) {
						return;
					}
					
					Type resultType = new TypeToken<BindBabyGroup>(){}.getType();
					
					mBindUserItem = (BindBabyGroup) Json.JsonToObject(json.getString("ResultValue"), resultType);
					
					// The handler was created on the main thread, so AsyncHttpResponseHandler
					// delivers this callback there and initialize() can touch views directly.
					initialize();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}
	
	/**
	 * Replaces the standard action bar title and home controls with a custom ActionBarView whose
	 * left button finishes the activity; backTitle is the caller's string resource id, or -1 when
	 * absent.
	 */
	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.activity_baby_info_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);//true会出现logo或icon
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_baby_info_title);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));

			mActionBarView.setLeftClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					finish();
				}			
			});
			
			actionBar.setCustomView(mActionBarView);
		}
	}
	
	//响应android.R.id.home按钮（返回键）
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    int id = item.getItemId();

	    switch (id) 
	    {
		    // Fallback for the system home item; with the home button disabled above, back
		    // navigation normally goes through the ActionBarView left listener.
		    case android.R.id.home:
		    {
		        finish();
		        return true;
		    }		    
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Looks up every view used later and wires the three row clicks; the response handlers depend
	 * on these lookups being done first.
	 */
	private void initControl()
	{
		mNewMsg = (ImageView)findViewById(R.id.ic_new_msg);
		mNewJaun = (ImageView)findViewById(R.id.ic_new_jaun);
		
		mMotherName = (TextView)findViewById(R.id.tv_mother_name);
		mMobile = (TextView)findViewById(R.id.tv_mobile);
		mArea = (TextView)findViewById(R.id.tv_area);
		mHospital = (TextView)findViewById(R.id.tv_hospital);
		
		mNickname = (TextView)findViewById(R.id.tv_nickname);
		mSex = (TextView)findViewById(R.id.tv_sex);
		mBrithyDay = (TextView)findViewById(R.id.tv_day);
		mAge = (TextView)findViewById(R.id.tv_age);
		mBornWeight = (TextView)findViewById(R.id.tv_born_weight);
		
		// 查看其他医生的用户时，隐藏在线咨询，显示该医生姓名
		 if (mDoctorId != null && !mDoctorId.equalsIgnoreCase(mApp.getDoctorInfo().DoctorInfoId) )
		 {
	     	findViewById(R.id.layout_online_ask).setVisibility(View.GONE);
	     	findViewById(R.id.layout_doctor).setVisibility(View.VISIBLE);	     	
	     	
	     	String doctorName = getIntent().getStringExtra("doctorName");
	     	
	     	((TextView)findViewById(R.id.tv_doctor_name_value)).setText(Util.isEmpty(doctorName) ? getString(R.string.info_null):doctorName);
	     }
		
		//黄疸监测
		findViewById(R.id.layout_jaundice_statistics).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// Ignored until the detail request has filled mBindUserItem, because birthday,
				// name and phone come from it.
				if (mBindUserItem == null)
				{
					return;
				}
				
				Intent intent = new Intent(BabyInfoActivity.this, JaundiceStatisticsActivity.class);
				
				intent.putExtra("backTitle", R.string.activity_baby_info_title);
				intent.putExtra("doctorId", mDoctorId);
				intent.putExtra("DoctorSeeMother", true);
				intent.putExtra("BabyInfoId", mBabyInfoId);
				intent.putExtra("BabyBirthday", mBindUserItem.Birthday);
				intent.putExtra("MotherName", mBindUserItem.Name);
				intent.putExtra("MotherPhone", mBindUserItem.MobilePhone);
				
				startActivity(intent);
			}
		});
		
		findViewById(R.id.layout_record).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Only BabyInfoId is set on the passed item, so this row works before the details
				// load; PagerRecordActivity opens at index 0.
				BabyInfoItem babyInfoItem = new BabyInfoItem();
				babyInfoItem.BabyInfoId = mBabyInfoId;
				
				Intent intent = new Intent(BabyInfoActivity.this, PagerRecordActivity.class);
				
				intent.putExtra("backTitle", R.string.activity_baby_info_title);
				intent.putExtra("index", 0);
				intent.putExtra("Item", babyInfoItem);
				startActivity(intent);
			}
		});
		
		//在线咨询
		findViewById(R.id.layout_online_ask).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Returns while the phone text view is empty. Otherwise it hides the new-message
				// dot and opens the chat with the bound user's client number, phone, baby id and
				// name.
				if(Util.isEmpty(mMobile.getText().toString()))
				{
					return;
				}
				mNewMsg.setVisibility(View.GONE);
				
				Intent intent = new Intent(BabyInfoActivity.this, IMMessageActivity.class);
				intent.putExtra("backTitle", R.string.activity_baby_info_title);
				intent.putExtra("toNumber", mBindUserItem.ClientNumber);
				intent.putExtra("toPhone", mBindUserItem.MobilePhone);
				intent.putExtra("BabyInfoId", mBindUserItem.BabyInfoId);
				intent.putExtra("name", mBindUserItem.Name);
				startActivity(intent);
			}		
		});
	}
	
	/**
	 * Writes mBindUserItem into the views, using the info_null string for each empty field.
	 * Example: ProvinceName P with CityName C gives "P C", while P alone gives "P " with a
	 * trailing space.
	 */
	private void initialize()
	{
		if(mBindUserItem == null)
		{
			return;
		}
		
		// A positive NewsCount raises the dot; zero or less leaves it as it was.
		if(mBindUserItem.NewsCount > 0)
		{
			mNewMsg.setVisibility(View.VISIBLE);
		}
		
		mMotherName.setText(Util.isEmpty(mBindUserItem.Name) ? getString(R.string.info_null):mBindUserItem.Name);
		mMobile.setText(Util.isEmpty(mBindUserItem.MobilePhone) ? getString(R.string.info_null):mBindUserItem.MobilePhone);
		
		String area = "";
		if(!Util.isEmpty(mBindUserItem.ProvinceName))
		{
			area += mBindUserItem.ProvinceName + " ";
		}
		if(!Util.isEmpty(mBindUserItem.CityName))
		{
			area += mBindUserItem.CityName;
		}

		mArea.setText(Util.isEmpty(area) ? getString(R.string.info_null):area);
		
		// A custom hospital name takes precedence over HospitalName.
		String hospital = "";
		if(Util.isEmpty(mBindUserItem.CustomHospitalName))
		{
			hospital = mBindUserItem.HospitalName;
		}
		else
		{
			hospital = mBindUserItem.CustomHospitalName;
		}
		mHospital.setText(Util.isEmpty(hospital) ? getString(R.string.info_null):hospital);
		
		mNickname.setText(Util.isEmpty(mBindUserItem.NiceName) ? getString(R.string.info_null):mBindUserItem.NiceName);
		// SexId "0" maps to girl, and any other non-empty value maps to boy.
		mSex.setText(Util.isEmpty(mBindUserItem.SexId) ? getString(R.string.info_null):getString(mBindUserItem.SexId.equals("0") ? R.string.girl : R.string.boy));
		
		try 
		{
			String birthday = mBindUserItem.Birthday;
			if (birthday == null || birthday.isEmpty()) 
			{
				mBrithyDay.setText(R.string.info_null);
			} 
			else 
			{
				SimpleDateFormat dateFormat;
				// A 19-character value carries seconds (yyyy-MM-ddTHH:mm:ss); any other length is
				// parsed without seconds. A ParseException is only logged and leaves the birthday
				// text unchanged.
				if (birthday.length() == 19) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				} else {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				}

				// The "T" separator is replaced by a space to match the patterns above; strings
				// without a T pass through unchanged.
				String time = birthday
						.indexOf("T") == -1 ? birthday

						: birthday.substring(0, birthday.indexOf("T")) + " "

								+ birthday.substring(birthday.indexOf("T") + 1,
										birthday.length());

				Date date = dateFormat.parse(time);

				Calendar now = Calendar.getInstance();

				Calendar birth = Calendar.getInstance();

				birth.setTime(date);

				// Math.abs makes a birthday in the future give a positive span too. Example: a
				// diff of 90,000,000 ms gives days = 90,000,000 / 86,400,000 = 1 and hours =
				// 3,600,000 / 3,600,000 = 1, shown as 1天1小时.
				long diff = Math.abs(birth.getTimeInMillis()
						- now.getTimeInMillis());

				int days = (int) (diff / (1000 * 60 * 60 * 24));

				int hours = (int) ((diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));

				mBrithyDay.setText(days + "天" + hours + "小时");
			}

		} catch (ParseException e) {

			e.printStackTrace();

		}

		mAge.setText(Util.isEmpty(mBindUserItem.GestationalAge) ? getString(R.string.info_null):mBindUserItem.GestationalAge);
		// BornWeight "0.0" counts as missing; any other non-empty value gets a space and the
		// default weight unit appended.
		mBornWeight.setText(Util.isEmpty(mBindUserItem.BornWeight) || mBindUserItem.BornWeight.equals("0.0")
				? getString(R.string.info_null)
				:mBindUserItem.BornWeight + " " + getString(R.string.activity_growth_weight_default_unit));
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Hides any open soft keyboard whenever the screen leaves the foreground.
		Util.closeInputKeyboard(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}
	
	/**
	 * FINISH_ALL_ACTIVITY closes the screen. A received or sent message raises the dot only when
	 * IMMessageActivity.sHasMessage is false, the details have loaded, and the message's fromuid
	 * equals the bound ClientNumber. READ_NEW_MESSAGE and any other code reach default and do
	 * nothing.
	 */
	@Override
	public void handleUIEvent(Message event) 
	{
		switch(event.what)
		{
			case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			{	
				finish();
				break;
			}
			case DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE:
			case DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE:
			{
				IMMessage message = (IMMessage)event.obj;
								
				if(!IMMessageActivity.sHasMessage && message != null && mBindUserItem != null && mBindUserItem.ClientNumber.equals(message.getFromuid()))
				{
					mNewMsg.setVisibility(View.VISIBLE);
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
