/*
 * Runs the settings screen, whose rows lead to logout, feedback, terms, privacy policy and about
 * pages, plus a notification toggle. onCreate opens preferences, builds the custom action bar,
 * binds the rows and joins the Controller's finish-all event, which onDestroy leaves again.
 * onClick starts the page activities, passing this screen's title as backTitle; the notify row has
 * its own listener that flips a boolean in the application's shared preferences. Logout first asks
 * for confirmation, then posts Account.Logout. Whether that request succeeds or fails, it clears
 * the session held by the application and Constants and opens LoginActivity.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class SettingActivity extends Activity implements UIEventListener, OnClickListener {

	private ActionBarView mActionBarView;
	private MobileApplication mApp;
	private Controller mController;
	private View mExitLoginLayout;
    private View mFeedbackLayout;
    private View mServiceLayout;
    private View mPolicyLayout;
    private View mAboutLayout;
    private TextView mOpen;
    private View mNotifyLayout;
    /**
     * Preferences file named by Constants.strMyMobile as it stands in onCreate; logout writes an
     * empty token into it.
     */
    private SharedPreferences spUserSet;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_setting_layout);
		mApp = ((MobileApplication) this.getApplication());
		mController = mApp.getController();
		spUserSet = this.getSharedPreferences(Constants.strMyMobile, Activity.MODE_PRIVATE);
		Util.setToolbar(SettingActivity.this, this.getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_setting_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_setting_title);
			int id = getIntent().getIntExtra("backTitle", -1);
			mActionBarView.setBackTitle(id);
			mActionBarView.setLeftClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {
        mOpen = (TextView) findViewById(R.id.open);
        mExitLoginLayout = findViewById(R.id.layout_exit_login);
        mExitLoginLayout.setOnClickListener(this);
        
        mFeedbackLayout = findViewById(R.id.layout_feedback2);
        mFeedbackLayout.setOnClickListener(this);
        
        mServiceLayout = findViewById(R.id.layout_service);
        mServiceLayout.setOnClickListener(this);
        
        mPolicyLayout = findViewById(R.id.layout_policy);
        mPolicyLayout.setOnClickListener(this);
        
        mAboutLayout = findViewById(R.id.layout_about);
        mAboutLayout.setOnClickListener(this);
        
        // The "set" flag defaults to true, so a user who has never toggled it sees the enabled
        // label.
        mOpen.setText(mApp.getSharedPreferences().getBoolean("set", true) ? "已开启" : "已关闭");
        mNotifyLayout = findViewById(R.id.layout_notify);
        mNotifyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the current flag (default true) and negates it. commit writes
                // synchronously before the label is updated, so the label matches what was stored.
                // Example: stored false gives cache true, and the enabled label is shown.
                boolean cache =!mApp.getSharedPreferences().getBoolean("set",true);
                mApp.getSharedPreferences().edit().putBoolean("set", cache).commit();


                if(cache){
                    mOpen.setText("已开启");
                }else{
                    mOpen.setText("已关闭");
                }
            }
        });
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

	@Override
	public void handleUIEvent(Message msg) {
		int msgId = msg.what;
		// Only the finish-all event closes this screen; other message ids fall through unhandled.
		switch (msgId) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.layout_exit_login:
			showExitLogin();
			break;
		case R.id.layout_feedback2:
			Intent intent = new Intent(this, FeedbackActivity.class);
			intent.putExtra("backTitle", R.string.activity_setting_title);
			startActivity(intent);
			break;
        case R.id.layout_service:
            Intent IntentPriService = new Intent(this, ProtocolActivity.class);
            IntentPriService.putExtra("title",getString(R.string.protocol));
            IntentPriService.putExtra("backTitle", R.string.activity_setting_title);
            // Doctors get the doctor terms page; every other role, including unknown, gets the
            // mother page.
            if(mApp.getRoleType()== Constants.USER_TYPE_DOCTOR) {
                IntentPriService.putExtra("name", "protocoldoctor.htm");
            }else {
                IntentPriService.putExtra("name", "protocolmother.htm");
            }
            startActivity(IntentPriService);
            break;
		case R.id.layout_policy:
			//隐私政策
			Intent intentPro = new Intent(this, ProtocolActivity.class);
			intentPro.putExtra("title","隐私政策");
			// The privacy policy page is the same for every role.
			intentPro.putExtra("name", "PrivacyPolicy.htm");
			intentPro.putExtra("backTitle", R.string.activity_setting_title);
			startActivity(intentPro);
			break;
			
		case R.id.layout_about:
			Intent intent4 = new Intent(this, AboutMeActivity.class);
			intent4.putExtra("backTitle", R.string.activity_setting_title);
			startActivity(intent4);
			break;
		}
	}

	/**
	 * Logout runs only from the listener handed to the two-button dialog.
	 */
	private void showExitLogin() {
		DialogUtil.showDialogTwoBtn(SettingActivity.this, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
			}
			
		});
	}
	
	private void logout(){
		RequestParams param = new RequestParams();
		// The user id and role are read here, before the callbacks below clear them from Constants
		// and the application.
		param.put("userId", Constants.strMyInfoId);
		param.put("userType", mApp.getRoleType());
		HttpPostRequest.post(SettingActivity.this, "Account.Logout", param.toString(),
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// Clean-up order: role and cached profiles are cleared first. Then the main
					// activity is finished and its reference dropped, the IM connection is closed,
					// ids are blanked and the token is emptied. Last, LoginActivity is started
					// before this screen finishes.
					mApp.setRoleType(Constants.USER_TYPE_UNKNOW);
					mApp.setBabyInfo(null);
					mApp.setDoctorInfo(null);
					mApp.setUserInfo(null);
					// The main activity reference may already be null, hence the check before
					// finishing it.
					if (mApp.getMainActivity() != null) {
						mApp.getMainActivity().finish();
					}

					mApp.setMainActivity(null);
					mApp.getIMEngine().disConnect();
					Constants.strMyInfoId = "";
					Constants.strMyMobile = "";
					spUserSet.edit().putString(Constants.Token, "").commit();
					Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
					SettingActivity.this.startActivity(intent);
					SettingActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				try {
					mApp.setRoleType(Constants.USER_TYPE_UNKNOW);
					mApp.setBabyInfo(null);
					mApp.setDoctorInfo(null);
					mApp.setUserInfo(null);
					if (mApp.getMainActivity() != null) {
						mApp.getMainActivity().finish();
					}

					mApp.setMainActivity(null);
					mApp.getIMEngine().disConnect();
					Constants.strMyInfoId = "";
					Constants.strMyMobile = "";
					spUserSet.edit().putString(Constants.Token, "").commit();
					Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
					SettingActivity.this.startActivity(intent);
					SettingActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
