/*
 * Lets the user pick one of two pregnancy statuses, mapped to 2 and 3. If the pick equals the
 * stored PregnancyStatus, the screen closes without a request. Otherwise it posts
 * UserInfos.UpdatePregnancyStatus. After a confirmed update it saves the status locally, resets
 * the ad-code preference, and then either returns the status to the caller or opens the next setup
 * screen.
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
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.UserInfoItem;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectStatusActivity extends Activity implements UIEventListener,View.OnClickListener {
	
	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;
	private SharedPreferences spAppSet;

	private View mSelectPregnant;
	private View mSelectBaby;
	
	/**
	 * 0 means no choice. The async success callback reads this field when the reply arrives, so it
	 * sees the latest tap rather than the value the request was sent with.
	 */
	private int mStatus = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_select_status_layout);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		// Private app-settings preferences, read for the colour-card flag and written with the ad
		// code after an update.
		spAppSet = getSharedPreferences(Constants.APP_SET, MODE_PRIVATE);
		
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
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
		ActionBar actionBar = getActionBar();
	    if (actionBar != null) {
	            actionBar.setTitle(R.string.activity_select_status_title);        
	            actionBar.setDisplayHomeAsUpEnabled(false);
	            actionBar.setHomeButtonEnabled(false);
	            actionBar.setDisplayShowTitleEnabled(false);
	            actionBar.setDisplayShowHomeEnabled(false);
	            actionBar.setDisplayUseLogoEnabled(false);
	            actionBar.setDisplayShowCustomEnabled(true);
	            mActionBarView = new ActionBarView(this);
	            mActionBarView.setTitle(R.string.activity_select_status_title);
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
	
	private void initControl(){	
		mSelectPregnant = findViewById(R.id.layout_select_pregnant);
		mSelectBaby = findViewById(R.id.layout_select_baby);
		mSelectPregnant.setOnClickListener(this);
		mSelectBaby.setOnClickListener(this);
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
		// Only the two status layouts use this listener; the default case leaves mStatus at 0, so
		// nothing is sent.
		switch (v.getId()) {
		case R.id.layout_select_pregnant:
			mStatus = 2;
			break;
		case R.id.layout_select_baby:
			mStatus = 3;
			break;

		default:
			mStatus = 0;
			break;
		}
		
		if(mStatus > 0)
		{
			if(mStatus == mApp.getUserInfo().PregnancyStatus)
			{
				finish();
			}
			else
			{
				RequestParams rp = new RequestParams();
				// The user id comes from the static Constants.strMyInfoId, not from the cached
				// UserInfoItem.
				rp.put("userid", Constants.strMyInfoId);
				rp.put("status", mStatus);
				HttpPostRequest.post(SelectStatusActivity.this,"UserInfos.UpdatePregnancyStatus", rp.toString(), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (responseBody == null) {
							Toast.makeText(SelectStatusActivity.this,
									R.string.submit_error_data, Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject jo;
						try {
							jo = new JSONObject(new String(responseBody));
							int result = Integer.valueOf(jo.getString("ResultType"));
							// A ResultType other than 1 returns with no message and no finish, so
							// the user stays on this screen.
							if (result != 1) {
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SelectStatusActivity.this,
									R.string.submit_error_data, Toast.LENGTH_SHORT).show();
							return;
						}
						// The cached user info and the database copy change only after the server
						// confirms the update.
						UserInfoItem uItem = mApp.getUserInfo();
						uItem.PregnancyStatus = mStatus;
						mController.getDBController().insertUserInfo(uItem);
						spAppSet.edit().putString(Constants.AdCode, "-1").commit();
						
						// When opened from an edit screen, the chosen status goes back to the
						// caller under "status" with result code 12345, and no other screen is
						// started.
						if(getIntent().getBooleanExtra("fromEdit", false))
						{
							Intent intent = new Intent();
							intent.putExtra("status", mStatus);
							SelectStatusActivity.this.setResult(12345, intent);
						}
						else
						{
							if(mStatus == 2)
							{
								//准妈妈走用户注册流程
								Intent intent4 = new Intent(SelectStatusActivity.this,EditPregnantInfoActivity.class);
								intent4.putExtra("fromHome", true);
								startActivity(intent4);
							}
							else if(mStatus == 3)
							{
								// The colour-card screen is shown only when both the "firstIn"
								// extra and the IsShowHaveColorCardPage preference are true;
								// otherwise the user goes to profile editing.
								boolean firstIn = getIntent().getBooleanExtra("firstIn", false);
								boolean isColorCard = spAppSet.getBoolean(Constants.IsShowHaveColorCardPage, false);
								if(firstIn && isColorCard)
								{
									Intent intent5 = new Intent(SelectStatusActivity.this,HaveColorCardActivity.class);
									startActivity(intent5);
								}
								else
								{
									Intent intent5 = new Intent(SelectStatusActivity.this,EditUserInfoActivity.class);
									intent5.putExtra("fromHome", true);
									startActivity(intent5);
								}								
							}
							else
							{
								startActivity(new Intent(SelectStatusActivity.this, MainActivity.class));
							}
						}
						// Reached on every successful update path, including after setResult, so
						// the result is delivered to the caller.
						finish();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the server's body text, if any, replaces the default message,
						// and the screen stays open so the user can tap again.
						String errorMsg = getString(R.string.submit_error_data);
						if (responseBody != null) {
							errorMsg = new String(responseBody);
						}
						Toast.makeText(SelectStatusActivity.this,
								errorMsg, 0).show();
					}
				});
			}
		}
	}
}
