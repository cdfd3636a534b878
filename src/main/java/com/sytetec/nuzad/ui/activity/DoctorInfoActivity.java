/*
 * Shows a bound doctor's profile, taken from a serialized BindDoctorGroup in the launching intent,
 * and lets the user open a chat with the doctor or the doctor's baby list. onCreate reads the
 * item, builds the custom action bar and the views, then posts an Account.GetIM request. That
 * request's response handler stores the doctor's IM number, which the chat intent later carries.
 * The activity also registers with the controller for message events: handleUIEvent shows or hides
 * the new-message dot when the sender matches the item's ClientNumber, and closes the screen on
 * the finish-all event; onDestroy removes these registrations.
 */
package com.sytetec.nuzad.ui.activity;

import android.annotation.SuppressLint;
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
import com.sytetec.nuzad.http.item.BindDoctorGroup;
import com.sytetec.nuzad.http.item.IMInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生信息界面
 */
public class DoctorInfoActivity extends Activity implements UIEventListener {
	
	private ActionBarView mActionBarView;  // 主Title栏
	
	private Controller mController;
	private MobileApplication mApp;
	private HttpController mHttpController;
	
	/**
	 * Comes from the "Item" extra; onCreate finishes before any view setup when it is null, so the
	 * other methods read it without a null check.
	 */
	private BindDoctorGroup mItem;
	
	private TextView mDoctorName, mMobile, mArea, mHospital, mDepartment;
	/**
	 * Stays null until the GetIM response succeeds with ResultType 1, so a chat opened earlier
	 * passes a null "toNumber".
	 */
	private String mDoctorIMNumber;
	private ImageView mNewMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_doctor_info_layout);
		mApp = (MobileApplication) this.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		Intent intent = getIntent();
		mItem = (BindDoctorGroup) intent.getSerializableExtra("Item");
		// Returning here skips the action bar, views, IM request and listener registration.
		if (mItem == null) {
			finish();
			return;
		}
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		initializ();
		// Registered only after initControl has assigned mNewMsg, which handleUIEvent changes.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	/**
	 * Asks the server for the doctor's IM account; the body sent is the string form of these
	 * parameters, and the reply goes to mAsyncHttpResponseHandlerGetDoctorIM.
	 */
	private void initializ(){
		RequestParams params = new RequestParams();
		params.put("UserID", mItem.DoctorInfoId);
		params.put("Type", "1");
		params.put("Create", "0");
		HttpPostRequest.post(this, "Account.GetIM", params.toString(), mAsyncHttpResponseHandlerGetDoctorIM);
	}
	
	/**
	 * ActionBar初始设定
	 */
	@SuppressLint("NewApi")
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_doctor_info_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			
			// The native title and home icon are hidden; ActionBarView draws the title and the
			// back button, whose back title is -1 when the extra is absent.
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_doctor_info_title);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 控件初期化
	 */
	private void initControl() {
		mNewMsg = (ImageView)findViewById(R.id.ic_new_msg);
		mDoctorName = (TextView)findViewById(R.id.tv_doctor_name);
		// Each text field falls back to the info_null string when its source value is empty.
		mDoctorName.setText(Util.isEmpty(mItem.DoctorName) ? getString(R.string.info_null) : mItem.DoctorName);
		mMobile = (TextView)findViewById(R.id.tv_mobile);
		mMobile.setText(Util.isEmpty(mItem.MobilePhone) ? getString(R.string.info_null) : mItem.MobilePhone);
		// Province and city are joined with a space; for example a province "Hubei" with an empty
		// city gives "Hubei " with a trailing space, and both empty give "" and so info_null.
		String strAddress = "";
		if (!Util.isEmpty(mItem.ProvinceName)) {
			strAddress = mItem.ProvinceName + " ";
		}
		if (!Util.isEmpty(mItem.CityName)) {
			strAddress += mItem.CityName;
		}
		mArea = (TextView)findViewById(R.id.tv_area);
		mArea.setText(Util.isEmpty(strAddress) ? getString(R.string.info_null) : strAddress);
		mHospital = (TextView)findViewById(R.id.tv_hospital);
		String strHospital = "";
		// A custom hospital name, when present, takes precedence over HospitalName.
		if (Util.isEmpty(mItem.CustomHospitalName)) {
			strHospital = mItem.HospitalName;
		} else {
			strHospital = mItem.CustomHospitalName; 
		}
		mHospital.setText(Util.isEmpty(strHospital) ?getString(R.string.info_null) : strHospital);
		mDepartment = (TextView)findViewById(R.id.tv_department);
		mDepartment.setText(Util.isEmpty(mItem.DepartmentName) ? getString(R.string.info_null) : mItem.DepartmentName);
		
		// The connected-baby row is made visible and clickable only for Direction "all" or
		// "active", ignoring case; for other values it keeps its layout visibility and gets no
		// listener.
		if (mItem.Direction != null) {
			if (mItem.Direction.equalsIgnoreCase("all") 
					|| mItem.Direction.equalsIgnoreCase("active")) {
				findViewById(R.id.layout_connectedbaby).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_connectedbaby).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(DoctorInfoActivity.this, BabyListActivity.class);
						intent.putExtra("doctorId", mItem.DoctorInfoId);
						intent.putExtra("doctorName", mItem.DoctorName);
						intent.putExtra("backTitle", R.string.activity_doctor_info_title);
						startActivity(intent);
					}
				});
			}
		}
		
		findViewById(R.id.layout_online_ask).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mobile view holds the info_null text when the phone is missing, so this
				// check sees that text and not an empty field.
				if (Util.isEmpty(mMobile.getText().toString()))
					return;
				
				// The dot is hidden at once; the thread then posts a READ event with fromuid set
				// to the doctor's ClientNumber, which this activity also receives through
				// handleUIEvent.
				mNewMsg.setVisibility(View.GONE);
				new Thread() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.putExtra("fromuid", mItem.ClientNumber);
						mApp.getDispatcher().sendMessage(mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, intent));
					}
				}.start();
				
				Intent intent = new Intent(DoctorInfoActivity.this, IMMessageActivity.class);
				// May be null if the GetIM reply has not arrived or failed.
				intent.putExtra("toNumber", mDoctorIMNumber);
				intent.putExtra("toPhone", mMobile.getText().toString());
				intent.putExtra("toUserType", 1);
				intent.putExtra("backTitle", R.string.activity_doctor_info_title);
				intent.putExtra("name", mItem.DoctorName);
				intent.putExtra("IsChatToDoctor", true); 
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Util.closeInputKeyboard(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Mirrors the registrations made in onCreate; the retry event is also removed, although
		// onCreate does not add it.
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}
	
	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
			case DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE:
			case DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE:
				IMMessage item = (IMMessage) msg.obj;
				// The dot is left unchanged while IMMessageActivity.sHasMessage is set; otherwise
				// it is shown only when the message's sender equals the doctor's ClientNumber.
				if (item != null && !IMMessageActivity.sHasMessage && mItem != null) {
					if (mItem.ClientNumber.equals(item.getFromuid()))
						mNewMsg.setVisibility(View.VISIBLE);
				}
				break;
			case DispatcherEventEnum.UI_EVENT_READ_NEW_MESSAGE_COMMPLTE:
				Intent cancelintent = (Intent) msg.obj;
				if (cancelintent != null && !IMMessageActivity.sHasMessage && mItem != null) {
					// Hides the dot with INVISIBLE, while the click handler uses GONE; either way
					// it disappears only for a fromuid matching this doctor.
					if (mItem.ClientNumber.equals(cancelintent.getStringExtra("fromuid")))
						mNewMsg.setVisibility(View.INVISIBLE);
				}
				break;
			case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
				finish();
				break;
		}
	}
	
	private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetDoctorIM = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responsebody) {
			if (responsebody == null)
				return;
			try {
				JSONObject jsonObj = new JSONObject(new String(responsebody));
				// ResultType arrives as a string and is parsed to an int; only 1 is acted on, and
				// any other value leaves mDoctorIMNumber unchanged.
				int ret = Integer.valueOf(jsonObj.getString("ResultType"));
				switch (ret) {
				case 1:
					Type type = new TypeToken<IMInfoItem>(){}.getType();
					// ResultValue is itself a JSON string, decoded into an IMInfoItem through the
					// shared Json helper.
					IMInfoItem imInfoItem = (IMInfoItem)Json.JsonToObject(jsonObj.getString("ResultValue"), type);
					if (imInfoItem != null) {
						mDoctorIMNumber = imInfoItem.ClientNumber;
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Failures are ignored, so the chat keeps a null IM number.
		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
		}
	};
}
