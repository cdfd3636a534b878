/*
 * Shows a splash screen that waits for the privacy terms to be accepted, pauses briefly, and then
 * opens either the main screen or an advertisement screen. On creation it copies the logged-in
 * mother or doctor identity from the application object into static fields of Constants and into
 * preferences. It then starts several independent asynchronous POST requests whose responses fill
 * Constants, the app-wide preference store, a per-user preference store named after the mobile
 * number, and the database controller. The IM request chains into the relation request, and the
 * settings request can chain into the advertisement-list request. The navigation timer does not
 * wait for any of these requests, so bShowAd only counts if the settings response arrives before
 * the delayed message is handled.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.UIDfineAction;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.AdvertisementListItem;
import com.sytetec.nuzad.http.item.AppSetItem;
import com.sytetec.nuzad.http.item.CustomService;
import com.sytetec.nuzad.http.item.IMInfoItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.http.item.WxappInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.SignCheck;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for the finish-all UI event in onCreate and removes that registration in
 * onDestroy, so the dispatcher can close the splash like any other screen.
 */
public class SplashActivity extends Activity implements UIEventListener {
	private MobileApplication mApp;	
	private Controller mController;
	private HttpController mHttpController;
	/**
	 * spAppSet is the app-wide store. spUserSet is a per-user store named by Constants.strMyMobile
	 * and is assigned only when the role is mother or doctor; for any other role it is never
	 * assigned.
	 */
	private SharedPreferences spAppSet, spUserSet;

	private View mLayoutTransparentBackground, mLayoutPolicy;	
	private TextView mTvPolicyContent3;
	private Button mBtnPolicyAgree, mBtnPolicyNotAgree;

	/**
	 * Read only when the delayed splash message is handled. AppSet.GetSet sets it to true when ads
	 * are enabled, and it is cleared when the settings name a single ad with image id "0" or the
	 * downloaded ad list is empty.
	 */
	private boolean bShowAd = false;
	private RequestHandle mRequestHandle;
	
	/**
	 * Delay in milliseconds that delayGotoNextPage reads when its thread runs. Tapping agree
	 * lowers it to 500, so the screen leaves sooner right after the dialog closes.
	 */
	private int SPLASH_TIME = 1500; // 3000代表3秒
	
	private final int SPLASH_END = 0;
	/**
	 * The handler is built with no looper argument while the activity is being constructed, so it
	 * binds to the main looper. startActivity and finish therefore run on the UI thread even
	 * though delayGotoNextPage posts from a worker thread.
	 */
	private final Handler mSplashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SPLASH_END) {
				// The ad page is a candidate only when FirstIn is stored as false (a missing key
				// counts as a first run), bShowAd is true and the role is mother or doctor. Every
				// other case goes to MainActivity.
				if (!spAppSet.getBoolean(Constants.FirstIn, true) && bShowAd 
						&&(mApp.getRoleType() == Constants.USER_TYPE_MOTHER
						|| mApp.getRoleType() == Constants.USER_TYPE_DOCTOR)) {
					// A mother with no user info or with PregnancyStatus 0 still skips the ad
					// page. For example, a doctor with bShowAd true reaches AdvertisementActivity,
					// while a mother whose PregnancyStatus is 0 gets MainActivity.
					if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER
							&& (mApp.getUserInfo() == null
							|| mApp.getUserInfo().PregnancyStatus == 0)) {
						startActivity(new Intent(SplashActivity.this, MainActivity.class));
					} else {
						startActivity(new Intent(SplashActivity.this, AdvertisementActivity.class));
					}
				} else {
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
				}
				
				// Called right after startActivity so the fade applies to this transition. finish
				// then removes the splash, so Back from the next screen does not return here.
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();				
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Util.setOverflowShowingAlways(this);	//设置menu key弹出action bar
        
        setContentView(R.layout.activity_splash_layout);
        
        // The signature check runs before any state is loaded. A mismatch only shows the SignCheck
        // tips, and onCreate carries on.
        singCheck();
        
        mApp = (MobileApplication) this.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        // Must be loaded before the role block and initControl, because both read and write it.
        spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);  
        
        closeAndroidPDialog();
        
        // For a mother or doctor, the id and mobile number go into static Constants, which every
        // request below sends as the user id. If the role matches but its info object is null, the
        // static fields keep whatever they held before.
        if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER 
        		|| mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
        	if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER
	        		&& mApp.getUserInfo() != null) {
        		Constants.strMyInfoId = mApp.getUserInfo().UserInfoId;
        		Constants.strMyMobile = mApp.getUserInfo().MobilePhone;        		
        		Constants.iUserType = Constants.USER_TYPE_MOTHER;
        	} else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR 
	        		&& mApp.getDoctorInfo() != null){
        		Constants.strMyInfoId = mApp.getDoctorInfo().DoctorInfoId;
        		Constants.strMyMobile = mApp.getDoctorInfo().MobilePhone;
        		Constants.iUserType = Constants.USER_TYPE_DOCTOR;
        	}  
        	
            // These values are written even when no info object was found, so the earlier static
            // values can be persisted. Each edit is committed synchronously on its own.
            spAppSet.edit().putString(Constants.MyInfoId, Constants.strMyInfoId).commit();
            spAppSet.edit().putString(Constants.MyMobile, Constants.strMyMobile).commit();
            
            spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);        
        } else {
        	// For any other role the identity is cleared. Every request method below returns early
        	// for such roles; getAPPSet still updates its version keys first.
        	Constants.strMyInfoId = "";
    		Constants.strMyMobile = "";  
        }
        
		// This is only a warning. The requests below still start and end up in their onFailure or
		// fallback paths.
		if (!Util.isNetworkAvailable(SplashActivity.this)) {
			Toast.makeText(SplashActivity.this, R.string.home_text_no_network, Toast.LENGTH_LONG).show();
		}
        
        // Must come after the identity setup, because every request reads Constants.strMyInfoId
        // and the role.
        initControl();
        
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }     
    
	/**
	 * Two separate try blocks, so a failed lookup in the first does not skip the second. The first
	 * looks up a PackageParser$Package constructor and makes it accessible. The second gets the
	 * current ActivityThread through reflection and sets its mHiddenApiWarningShown flag to true.
	 * If a class, method or field is absent on a platform version, the exception is printed and
	 * ignored.
	 */
	private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Passes a fixed colon-separated certificate fingerprint to SignCheck. A false result only
	 * triggers showCheckErrorTips and does not stop the activity.
	 */
	private void singCheck(){
		SignCheck signCheck = new SignCheck(this, "91:AF:D1:DA:71:94:B0:22:8C:8D:51:4C:6A:33:A0:C6:70:E2:66:C1");
		boolean result = signCheck.check();
		if(!result)    //检测错误
			signCheck.showCheckErrorTips();
	}

	/**
	 * Each call only starts an asynchronous request, so this order is the order the requests
	 * start, not the order they finish. showPolicyDialog comes last because it is what starts the
	 * navigation timer.
	 */
	private void initControl() {
		updateAppVersion();
		
		//获取即时通讯会话id		
		getIMInfo();

		//APP设置
		getAPPSet();

		//获取客户设置
		getUserSet();
		
		//检查医生认证状态
		getDoctorAuthenticationState();
		
		//获取产检提醒
		getAntenatalCareState();

		showPolicyDialog();
	}

	/**
	 * Navigation starts only once agreement is on record, either already stored or given by
	 * tapping agree. While the dialog is open, no delayed message exists.
	 */
	private void showPolicyDialog(){
		mLayoutTransparentBackground = findViewById(R.id.layout_transparent_background);
		mLayoutPolicy = findViewById(R.id.layout_privacy_policy);
		mTvPolicyContent3 = findViewById(R.id.tv_policy_content3);
		mBtnPolicyNotAgree = findViewById(R.id.btn_policy_not_agree);
		mBtnPolicyAgree = findViewById(R.id.btn_policy_agree);

		// System.exit(0) ends the whole process right after finish, dropping any requests still in
		// flight.
		mBtnPolicyNotAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				System.exit(0);
			}
		});

		mBtnPolicyAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Persisting AgreePolicy makes later launches hide the dialog and go straight to
				// delayGotoNextPage at the default 1500 ms.
				spAppSet.edit().putBoolean(Constants.AgreePolicy, true).commit();
				mLayoutTransparentBackground.setVisibility(View.GONE);
				mLayoutPolicy.setVisibility(View.GONE);
				// Must be set before delayGotoNextPage, whose thread reads SPLASH_TIME when it
				// posts.
				SPLASH_TIME = 500;

				delayGotoNextPage();
			}
		});

		initPolicyText();

		// Defaults to false, so a fresh install or cleared data shows the dialog.
		if (spAppSet.getBoolean(Constants.AgreePolicy, false) == false) {
			mLayoutTransparentBackground.setVisibility(View.VISIBLE);
			mLayoutPolicy.setVisibility(View.VISIBLE);
		} else {
			mLayoutTransparentBackground.setVisibility(View.GONE);
			mLayoutPolicy.setVisibility(View.GONE);

			delayGotoNextPage();
		}
	}

	/**
	 * The two links are placed by fixed character offsets into the appended text. The first 40
	 * characters precede the first bracketed title, so span 40 to 48 covers its 8 characters
	 * including brackets, "及" sits at 48, and span 49 to 55 covers the 6-character second title.
	 * Any edit before or inside those titles shifts the links.
	 */
	private void initPolicyText(){
		SpannableStringBuilder spannableString = new SpannableStringBuilder();
		spannableString.append("我们非常重视你的隐私保护和个人信息保护。在你使用哪吒保贝APP服务前，请认真阅读" +
				"《用户服务协议》" + "及" + "《隐私政策》" + "全部条款，你同意并接受全部条款后再开始使用我们的服务。");
		// Opens ProtocolActivity for the agreement page. updateDrawState uses the paint's link
		// colour and turns off the underline.
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = null;
				intent = new Intent(SplashActivity.this, ProtocolActivity.class);
				intent.putExtra("title", getString(R.string.protocol));
				// backTitle is sent as a string resource id (an int), while title is an already
				// resolved string.
				intent.putExtra("backTitle", R.string.activity_login_title);
				intent.putExtra("name", "protocolmother.htm");
				startActivity(intent);
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(ds.linkColor);
				ds.setUnderlineText(false);
			}
		}, 40, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = null;
				intent = new Intent(SplashActivity.this, ProtocolActivity.class);
				// This link passes a literal title instead of a resource, together with the
				// privacy-policy page name.
				intent.putExtra("title", "隐私政策");
				intent.putExtra("backTitle", R.string.activity_login_title);
				intent.putExtra("name", "PrivacyPolicy.htm");
				startActivity(intent);
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(ds.linkColor);
				ds.setUnderlineText(false);
			}
		}, 49, 55, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
		mTvPolicyContent3.setMovementMethod(LinkMovementMethod.getInstance());
		mTvPolicyContent3.setText(spannableString);
	}

	//根据客户角色调用相关接口，获取IM通讯的会话ID	
	private void getIMInfo() {	
		// Runs only for a mother or doctor. It sends the user id, the role and Create "1", then
		// stores the returned IM client number.
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER 
				|| mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
			RequestParams params = new RequestParams();
			params.put("UserId", Constants.strMyInfoId);
			params.put("Type", mApp.getRoleType());
			params.put("Create", "1");
			
			HttpPostRequest.post(SplashActivity.this, "Account.GetIM", params.toString(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] result) {
					// With no body, the cached client number is restored and the method returns.
					// Unlike the JSONException and onFailure paths, this return skips the login
					// broadcast and getRelationServiceAndDoctor.
					if(result == null) {	
						Toast.makeText(SplashActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
						Constants.strMyClientNum = spAppSet.getString(Constants.MyClientNum, "");
						return;
					}							
	
					try {			
						JSONObject jo = new JSONObject(new String(result));	

						// A ResultType other than 1 also restores the cached number and returns
						// before the broadcast and the relation fetch.
						if (Integer.valueOf(jo.getString("ResultType")) != 1) {
							Constants.strMyClientNum = spAppSet.getString(Constants.MyClientNum, "");
							return;
						} 
	
						// The anonymous TypeToken subclass keeps the generic type at runtime so
						// Json.JsonToObject can build an IMInfoItem.
						Type listType = new TypeToken<IMInfoItem>() {}.getType();
						IMInfoItem im = (IMInfoItem) Json.JsonToObject(jo.getString("ResultValue"), listType);
	
						// The IM record is stored under the user id. The client number is cached
						// in spAppSet and becomes the fallback value on later failures.
						mController.getDBController().insertIMInfo(im, Constants.strMyInfoId);
						
						Constants.strMyClientNum = im.ClientNumber;
						spAppSet.edit().putString(Constants.MyClientNum, Constants.strMyClientNum).commit();
					} catch (JSONException e) {	
						Constants.strMyClientNum = spAppSet.getString(Constants.MyClientNum, "");
						e.printStackTrace();
						Toast.makeText(SplashActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
					}						
					
					// Reached after a successful parse or a JSONException, so the relation fetch
					// is chained after the IM number has been settled.
					sendBroadcast(new Intent(UIDfineAction.ACTION_LOGIN));	//刷新客服界面
					getRelationServiceAndDoctor();/*初始化其他账号信息*/
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {	
					// A network failure still restores the cached number, broadcasts and chains
					// the relation fetch. It then shows the server body as the toast text if one
					// was returned.
					Constants.strMyClientNum = spAppSet.getString(Constants.MyClientNum, "");	
					sendBroadcast(new Intent(UIDfineAction.ACTION_LOGIN));	//刷新客服界面					
					getRelationServiceAndDoctor();/*初始化其他账号信息*/
					
					String strResult = getString(R.string.submit_error_data);
					if (result != null) {
						strResult = new String(result);
					}
					Toast.makeText(SplashActivity.this, strResult, Toast.LENGTH_SHORT).show();
				}
			});
		} 
	}
	
    /*孕妇与客服、客服与孕妇相关联*/
    private void getRelationServiceAndDoctor(){
    	// For a mother, the related doctors and service accounts are fetched and stored. For a
    	// doctor, only the doctor's customer-service account is fetched.
    	if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
    		RequestParams params = new RequestParams();
    		params.put("UserInfoId", Constants.strMyInfoId);

    		HttpPostRequest.post(SplashActivity.this, "Users.GetUserRelationDoctorInfoList", params.toString(), new AsyncHttpResponseHandler() {
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
    				if(result == null) {
    					Toast.makeText(SplashActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
    					return;
    				}

    				try {
    					JSONObject jo = new JSONObject(new String(result));

    					if (Integer.valueOf(jo.getString("ResultType")) != 1) {
    						return;
    					}

    					if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER) { /*孕妇*/
    						// Both inserts are called with null before the list is parsed; the
    						// filled entries are inserted inside the loop.
    						mController.getDBController().insertMotherRelativeServiceInfo(null);
    						mController.getDBController().insertMotherRelativeDoctorInfo(null);

    						Type builderType = new TypeToken<List<RelationDoctorGroup>>(){}.getType();
    						List<RelationDoctorGroup> listPersonalInfo = (List<RelationDoctorGroup>) Json.JsonToObject(jo.getString("ResultValue"), builderType);

    						// Entries whose UserType is null or not "1" are treated as doctors,
    						// and "1" as service. Later entries overwrite the static client
    						// numbers, so for the list [doctor A, service S, doctor B],
    						// strDoctorClientNum ends as B and strServiceClientNum as S.
    						for(int i = 0; i < listPersonalInfo.size(); i++)	{
    							RelationDoctorGroup RelationUserInfo = listPersonalInfo.get(i);

    							if (RelationUserInfo.UserType == null
    									|| RelationUserInfo.UserType.equals("1") == false) {
    								mController.getDBController().insertMotherRelativeDoctorInfo(RelationUserInfo);
    								Constants.strDoctorClientNum = RelationUserInfo.DoctorClientNumber;
    								continue;
    							}

    							if(RelationUserInfo.UserType.equals("1")){	//客服
    								// Users whose stored UserSource is "offline" get the service
    								// name replaced by a fixed string resource. UserSource is
    								// written by getUserSet, which may finish before or after this
    								// response.
    								if (spUserSet.getString("UserSource", "").equals("offline")) {
    									RelationUserInfo.DoctorName = getResources().getString(R.string.im_doctor11);
    								}

    								mController.getDBController().insertMotherRelativeServiceInfo(RelationUserInfo);
    								Constants.strServiceClientNum = RelationUserInfo.DoctorClientNumber;
    							}
    						}
    						// If the list held no entry of a kind, the matching static value keeps
    						// its earlier content, and that content is what gets persisted.
    						spAppSet.edit().putString(Constants.MotherRelateServiceClientNum, Constants.strServiceClientNum).commit();
    						spAppSet.edit().putString(Constants.MotherRelateDoctorClientNum, Constants.strDoctorClientNum).commit();

    						// Called after the inserts; their return values are not used here.
    						mController.getDBController().getMotherRelativeServiceInfo();
    						mController.getDBController().getMotherRelativeDoctorInfo();
    					}
    				} catch (JSONException e) {	
    					e.printStackTrace();
    					Toast.makeText(SplashActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
    				}	
    			}

    			@Override
    			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
    				String strResult = getString(R.string.submit_error_data);
    				if (result != null) {
    					strResult = new String(result);
    				}
    				Toast.makeText(SplashActivity.this, strResult, Toast.LENGTH_SHORT).show();
    			}
    		});
    	} else if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {	//医生
    		RequestParams params = new RequestParams();
    		params.put("doctorid", Constants.strMyInfoId);

    		// For a doctor, a RelationDoctorGroup is built from the CustomService reply only when
    		// ClientNumber is non-empty. It is stored through the same service insert that mothers
    		// use.
    		HttpPostRequest.post(SplashActivity.this, "DoctorInfos.GetKf", params.toString(), new AsyncHttpResponseHandler() {
    			@Override
    			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
    				if(result == null) {
    					return;
    				}

    				try {
    					JSONObject jo = new JSONObject(new String(result));

    					if (Integer.valueOf(jo.getString("ResultType")) != 1) {
    						return;
    					}

    					Type listType = new TypeToken<CustomService>(){}.getType();
    					CustomService customService = (CustomService) Json.JsonToObject(jo.getString("ResultValue"), listType);

    					if (customService != null
    							&& customService.ClientNumber != null
    							&& !customService.ClientNumber.isEmpty()) {
    						RelationDoctorGroup RelationUserInfo = new RelationDoctorGroup();

    						RelationUserInfo.DoctorId = customService.DoctorId;
    						RelationUserInfo.DoctorMobile = customService.Mobile;
    						RelationUserInfo.DoctorClientNumber = customService.ClientNumber;

    						mController.getDBController().insertMotherRelativeServiceInfo(RelationUserInfo);
    					}
    				} catch (JSONException e) {	
    					e.printStackTrace();
    				}	
    			}

    			@Override
    			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
    			}
    		});    		
    	}
    }
    
    //获取APP设置
    private void getAPPSet() {
    	try {
    		// The installed versionName is compared with the stored one, which defaults to
    		// "1.0.0". A different value, such as stored "1.0.0" against installed "2.1.0", sets
    		// FirstLogin and resets the camera-help counter. A matching value leaves both
    		// untouched.
    		String idVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;   
    		if (!idVersion.equals(spAppSet.getString(Constants.AppVersion, "1.0.0")) ) {
    			spAppSet.edit().putBoolean(Constants.FirstLogin, true).commit();
    			spAppSet.edit().putInt(Constants.ShowCameraHelpCnt, Constants.iCameraHelpCnt).commit();
    		}

    		// Written on every launch, so the reset above happens once per version change.
    		spAppSet.edit().putString(Constants.AppVersion, idVersion).commit();

    		// Roles other than mother and doctor stop here, after the version bookkeeping but
    		// before the settings request.
    		if(mApp.getRoleType() != Constants.USER_TYPE_MOTHER
    				&& mApp.getRoleType() != Constants.USER_TYPE_DOCTOR) {
    			return;
    		}

			RequestParams params = new RequestParams();
			params.put("userid", Constants.strMyInfoId);
			params.put("usertype", mApp.getRoleType());
			params.put("appversion", Util.getVersion(this));
			params.put("OpenAppCode", "nuzad_app");

			HttpPostRequest.post(SplashActivity.this, "AppSet.GetSet", params.toString(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] result) {
					if (result == null)
						return;

					try {
						JSONObject jo = new JSONObject(new String(result));

						if (Integer.valueOf(jo.getString("ResultType")) != 1) {
							return;
						}

						Type listType = new TypeToken<AppSetItem>() {}.getType();
						AppSetItem item = (AppSetItem) Json.JsonToObject(jo.getString("ResultValue"),listType);
						
						// The "1"/other string flags are stored as booleans, and EnableUserCode 1
						// enables the colour-card page. Other values are stored as received.
						spAppSet.edit().putBoolean(Constants.MustLogin, "1".equals(item.MustLogin)).commit();
						spAppSet.edit().putBoolean(Constants.IsShowAd, "1".equals(item.IsShowAd)).commit();
						spAppSet.edit().putString(Constants.AdDisplayType, item.AdDisplayType).commit();
						spAppSet.edit().putString(Constants.AdCloseType, item.AdCloseType).commit();
						spAppSet.edit().putString(Constants.AdImageId, item.AdImageId).commit();
						spAppSet.edit().putString(Constants.ShareTitle, item.ShareTitle).commit();
						spAppSet.edit().putString(Constants.ShareContent, item.ShareContent).commit();
						spAppSet.edit().putString(Constants.ShareLink, item.ShareLink).commit();
						spAppSet.edit().putInt(Constants.CameraTakePhotoType, item.PhotoType).commit();
						spAppSet.edit().putInt(Constants.FhrRiskMin, item.FhrRiskMin).commit();
						spAppSet.edit().putInt(Constants.FhrRiskMax, item.FhrRiskMax).commit();
						spAppSet.edit().putString(Constants.FreeStartCode, item.FreeStartCode).commit();
						spAppSet.edit().putBoolean(Constants.IsShowHaveColorCardPage, item.EnableUserCode == 1).commit();
						
						// A single display with image id "0" turns ads off. Otherwise IsShowAd
						// must be "1", or the method returns and bShowAd keeps its earlier value,
						// which is false unless an earlier response in this launch set it.
						if ("single".equals(item.AdDisplayType) && item.AdImageId.equals("0")) {
							bShowAd = false;
						} else {
							if (item.IsShowAd == null || !item.IsShowAd.equals("1")) {
								return;
							}

							bShowAd = true;

							// "-1" means no ad code has been stored yet. When the stored code
							// equals the server's, the ad list is already on hand and no download
							// happens.
							final String strAdCode = spAppSet.getString(Constants.AdCode, "-1");
							if(strAdCode.equals(item.AdCode)) {
								return;
							}

							// Asks for the ad list of the new code. Mothers also send their user
							// id.
							RequestParams params = new RequestParams();
							params.put("code", item.AdCode);
							
							if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
								params.put("userid", Constants.strMyInfoId);
							}
							
							HttpPostRequest.post(SplashActivity.this, "AppSet.GetAdListForBase64", params.toString(), new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] result) {
									if (result == null)
										return;

									try {
										JSONObject jo = new JSONObject(new String(result));

										if (Integer.valueOf(jo.getString("ResultType")) != 1) {
											return;
										}

										Type listType = new TypeToken<AdvertisementListItem>() {}.getType();
										AdvertisementListItem items = (AdvertisementListItem) Json.JsonToObject(jo.getString("ResultValue"), listType);

										if (null == items || null == items.List) {
											return;
										}

										// An empty list turns ads off for this launch and leaves
										// AdCode unchanged, so the next launch asks again.
										if (items.List.size() == 0) {
											bShowAd = false;
										} else {
											// The first download goes to the main ad list with
											// CacheAdImg false, and a changed code goes to the
											// backup list with CacheAdImg true. For example,
											// stored "-1" and server "A7" fill the main list and
											// store "A7"; a later "B2" fills the backup list.
											if(strAdCode.equals("-1")) {
												mController.getDBController().insertAdUrlList(items.List);
											} else {	//广告code变化后，放入备份广告列表
												mController.getDBController().insertAdUrlBackupList(items.List);
											}

											spAppSet.edit().putString(Constants.AdCode, item.AdCode).commit();
											spAppSet.edit().putBoolean(Constants.CacheAdImg, strAdCode.equals("-1") ? false : true).commit();
										}
									} catch (JSONException e) {	
										e.printStackTrace();
									}	
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
								}
							});		
						}
					} catch (JSONException e) {	
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
				}
			});    		
		} catch (Exception e) {	
			e.printStackTrace();
		}
    }
    
    //获取客户设置
    private void getUserSet() {
		// Runs only for a mother with user info and writes into the per-user store opened in
		// onCreate.
		if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER
				|| mApp.getUserInfo() == null) {
			return;
		}
    	
		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("usertype", mApp.getRoleType());

		HttpPostRequest.post(SplashActivity.this, "UserSet.GetUserSet", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if (result == null)
					return;

				try {
					JSONObject jo = new JSONObject(new String(result));

					if (Integer.valueOf(jo.getString("ResultType")) != 1) {
						return;
					} 

					JSONObject json = new JSONObject(jo.getString("ResultValue"));
                    // Each field is read with getInt, so a missing or non-numeric value throws
                    // JSONException. Keys already committed before that point stay written.
                    spUserSet.edit().putInt("JaundiceResultPage", json.getInt("JaundiceResultPage")).commit();
                    spUserSet.edit().putInt("JaundiceRecordShowType", json.getInt("JaundiceRecordShowType")).commit();
                    spUserSet.edit().putInt("DownloadColorCard", json.getInt("DownloadColorCard")).commit();
                    spUserSet.edit().putInt("ExpressColorCard", json.getInt("ExpressColorCard")).commit();

                    // An empty UserSource is stored as "". The old value is copied to
                    // PreUserSource before the overwrite, so both the previous and the current
                    // source stay available.
                    String strUserSource = Util.isEmpty(json.getString("UserSource")) ? "" : json.getString("UserSource");
                    spUserSet.edit().putString("PreUserSource", spUserSet.getString("UserSource", "")).commit();            		
            		spUserSet.edit().putString("UserSource", strUserSource).commit();
				} catch (JSONException e) {	
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
			}
		});    		
    }
    
    /**
     * Reports the app version, the device id and ostype "1" for a mother or doctor. It stores the
     * upgrade state, URL and tips in the per-user store.
     */
    private void updateAppVersion() {
		if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER
				&& mApp.getRoleType() != Constants.USER_TYPE_DOCTOR) {
			return;
		}

    	RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("usertype", mApp.getRoleType());
		params.put("ostype", "1");
		params.put("appversion", Util.getVersion(this));
		params.put("DeviceId", Util.getUniqueId(this));	
		params.put("OpenAppCode", "nuzad_app");

		HttpPostRequest.post(SplashActivity.this, "AppSet.UpdateAppVersion", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if(result == null) {
					return;
				}

				try {
					JSONObject jo = new JSONObject(new String(result));

					if (Integer.valueOf(jo.getString("ResultType")) != 1) {
						return;
					}

					JSONObject json = new JSONObject(jo.getString("ResultValue"));
					// The state is 0 when no upgrade is offered, 1 for optional and 2 for forced.
					// For example, IsUpgrade true with IsForceUpgrade false gives 1, and IsUpgrade
					// false gives 0 whatever the force flag is.
					int state = 0;
					Boolean isUpgrade = json.getBoolean("IsUpgrade");
					Boolean isForceUpgrade = json.getBoolean("IsForceUpgrade");
					if (isUpgrade) {
						if (isForceUpgrade) {
							state = 2;	//强制升级
						}
						else {
							state = 1;	//可选升级
						}
					}
		            spUserSet.edit().putInt(Constants.NuzadUpdateState, state).commit();
		            spUserSet.edit().putString(Constants.NuzadUpdateURL, json.getString("Url")).commit();
		            spUserSet.edit().putString(Constants.NuzadUpdateTips, json.getString("UpgradeTips")).commit();
				} catch (JSONException e) {	
					e.printStackTrace();
				}	
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
			}
		});
    }
    
    /**
     * Fetches payment info for a mother and derives a pay state plus per-app price details into
     * the per-user store.
     */
    private void getMotherNuzadPayState() {
		if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER
				|| mApp.getUserInfo() == null) {
			return;
		}
		
    	RequestParams params = new RequestParams();
		params.put("userid", mApp.getUserInfo().UserInfoId);
		params.put("usertype", 0);
		params.put("appname", "NUZAD_BSKNUZAD_BSK");

		HttpPostRequest.post(SplashActivity.this, "Payments.GetWxappInfo", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if(result == null) {
					return;
				}

				try {
					JSONObject jo = new JSONObject(new String(result));

					if (Integer.valueOf(jo.getString("ResultType")) != 1) {
						return;
					}

					Type listType = new TypeToken<WxappInfoItem>(){}.getType();
					WxappInfoItem payItem = (WxappInfoItem) Json.JsonToObject(jo.getString("ResultValue"), listType);
					if (payItem == null) {
						return;
					}
					
					// 0: 免费, 1: 未付费, 2: 已付费, 3: 已过期
					int state = 0;
					// When IsNeedPay is false the state stays 0. Otherwise paid and not expired
					// gives 2 and stores the usage days, unpaid gives 1, and expired overrides
					// both with 3. For example, paid and expired skips both first branches and
					// ends at 3.
					if (payItem.IsNeedPay) {
						if (payItem.IsPaid && !payItem.IsExpired) {
							state = 2;
							spUserSet.edit().putString(Constants.NuzadPayRemainingDays, payItem.PaidInfo.UsageDays).commit();
							spUserSet.edit().putString(Constants.NuzadPayAppName, payItem.PaidInfo.AppName).commit();
						}
						else if (!payItem.IsPaid) {
							state = 1;
						}
						
						if (payItem.IsExpired) {
							state = 3;
						}
					}
		            spUserSet.edit().putInt(Constants.NuzadPayState, state).commit();
		            
		            // The three ids are cleared before the loop, so an app missing from
		            // NotPaidInfos does not keep an id from an earlier response.
		            spUserSet.edit().putString(Constants.NuzadPayWxappInfoId, "").commit();
		            spUserSet.edit().putString(Constants.BSKNuzadPayWxappInfoId, "").commit();
		            spUserSet.edit().putString(Constants.BSKPayWxappInfoId, "").commit();
		            WxappInfoItem.NotPaidOrExpired it = null;
					for(int i = 0; i < payItem.NotPaidInfos.size(); i++){
						it = payItem.NotPaidInfos.get(i);
						// App names are compared after toUpperCase, so the match ignores case.
						// Each name fills its own group of keys, and only the "NUZAD" group also
						// stores TryCount.
						if (it.AppName.toUpperCase().equals("NUZAD")) {
							spUserSet.edit().putString(Constants.NuzadPayWxappInfoId, it.WxappInfoId).commit();
				            spUserSet.edit().putInt(Constants.NuzadPayMoney, it.Cost).commit();
				            spUserSet.edit().putInt(Constants.NuzadDiscounts, it.Discounts).commit();
				            spUserSet.edit().putInt(Constants.NuzadRealPayMoney, it.RealCost).commit();
				            spUserSet.edit().putString(Constants.NuzadPayValidity, it.Validity).commit();
				            spUserSet.edit().putString(Constants.NuzadPayTips, it.Tips).commit();
				            spUserSet.edit().putInt(Constants.JaundiceTryCount, it.TryCount).commit();
						}
						if (it.AppName.toUpperCase().equals("BSKNUZAD")) {
							spUserSet.edit().putString(Constants.BSKNuzadPayWxappInfoId, it.WxappInfoId).commit();
				            spUserSet.edit().putInt(Constants.BSKNuzadPayMoney, it.Cost).commit();
				            spUserSet.edit().putInt(Constants.BSKNuzadDiscounts, it.Discounts).commit();
				            spUserSet.edit().putInt(Constants.BSKNuzadRealPayMoney, it.RealCost).commit();
				            spUserSet.edit().putString(Constants.BSKNuzadPayValidity, it.Validity).commit();
				            spUserSet.edit().putString(Constants.BSKNuzadPayTips, it.Tips).commit();
						}
						if (it.AppName.toUpperCase().equals("BSK")) {
							spUserSet.edit().putString(Constants.BSKPayWxappInfoId, it.WxappInfoId).commit();
				            spUserSet.edit().putInt(Constants.BSKPayMoney, it.Cost).commit();
						}
					}
					
					// The texts are chosen by matching each option's WxappInfoId with the ids just
					// stored above. The "1" default applies only if a key is missing.
					if (payItem.SelectPayOptions != null) {
						WxappInfoItem.SelectPayInfos si = null;
						for(int i = 0; i < payItem.SelectPayOptions.size(); i++){
							si = payItem.SelectPayOptions.get(i);
							if (si.WxappInfoId.equals(spUserSet.getString(Constants.NuzadPayWxappInfoId, "1"))){
								spUserSet.edit().putString(Constants.NuzadPayContent, si.MainText).commit();
					            spUserSet.edit().putString(Constants.NuzadPaySelect, si.SelectText).commit();
							}
							if (si.WxappInfoId.equals(spUserSet.getString(Constants.BSKNuzadPayWxappInfoId, "1"))){
								spUserSet.edit().putString(Constants.BSKNuzadPayContent, si.MainText).commit();
					            spUserSet.edit().putString(Constants.BSKNuzadPaySelect, si.SelectText).commit();
							}
						}
					}					
				} catch (JSONException e) {	
					e.printStackTrace();
				}	
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
			}
		});    		
    }
    
	//检查医生认证状态
	private void getDoctorAuthenticationState() {
		// Runs only for a doctor with doctor info.
		if (mApp.getRoleType() != Constants.USER_TYPE_DOCTOR
				|| mApp.getDoctorInfo() == null) {
			return;
		}
		
    	RequestParams params = new RequestParams();
		// Reads getDoctorInfo(), which the check above has found to be non-null.
		params.put("DoctorInfoId", mApp.getDoctorInfo().DoctorInfoId);

		HttpPostRequest.post(SplashActivity.this, "DoctorInfos.GetDoctorAuthenticationStatus", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if(result == null) {	
					Constants.iIdentificationState = spAppSet.getInt(Constants.DoctorIdentificationState, 0);
					return;
				}	

				try {			
					JSONObject jo = new JSONObject(new String(result));	

					if (Integer.valueOf(jo.getString("ResultType")) == 1) {
						JSONObject jData = new JSONObject(jo.getString("ResultData"));
						
						// This reply reads ResultData rather than ResultValue. A JSON null status
						// comes back from getString as the text "null" and maps to 2; any other
						// value is parsed as an integer and persisted.
						Constants.iIdentificationState = jData.getString("status").equals("null") ? 2 : Integer.valueOf(jData.getString("status"));
						spAppSet.edit().putInt(Constants.DoctorIdentificationState, Constants.iIdentificationState).commit();
					} 
				} catch (JSONException e) {	
					e.printStackTrace();
				}		
				
				// Whatever happened above, the static state is reloaded from preferences, so it
				// matches the stored value and defaults to 0.
				Constants.iIdentificationState = spAppSet.getInt(Constants.DoctorIdentificationState, 0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {	
				Constants.iIdentificationState = spAppSet.getInt(Constants.DoctorIdentificationState, 0);
			}
		});
	}
	
	/**
	 * Runs only for a mother with user info whose PregnancyStatus is 2 and whose DueDate is not
	 * empty.
	 */
	private void getAntenatalCareState() {
		if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER
				|| mApp.getUserInfo() == null) {
			return;
		}

		if (mApp.getUserInfo().PregnancyStatus != 2
				|| Util.isEmpty(mApp.getUserInfo().DueDate)) {
			return;
		}

		// Reset before the request, so a failed or non-1 reply leaves no reminder from an earlier
		// value.
		Constants.IsAntenatalCareRemind = 0;

		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);

		HttpPostRequest.post(SplashActivity.this, "AntenatalCare.GetRemind", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if (result == null) {
					return;
				}

				try {
					JSONObject jo = new JSONObject(new String(result));

					if (Integer.valueOf(jo.getString("ResultType")) == 1) {
						JSONObject jo2 = new JSONObject(jo.getString("ResultValue"));

						Constants.IsAntenatalCareRemind = jo2.getInt("IsRemind");
						Constants.AntenatalCareRemindContent = jo2.getString("RemindContent");
						Constants.AntenatalCareRemindWeek = jo2.getInt("AntenatalCareWeek");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
			}
		});
	}

	/**
	 * The worker thread only posts a delayed SPLASH_END message; the navigation itself runs later
	 * in mSplashHandler on the UI thread. SPLASH_TIME is read when the thread runs.
	 */
	private void delayGotoNextPage(){
        Thread mythread = new Thread() {		// ini thread
            public void run() {
            	Message msg = new Message();
        		msg.what = SPLASH_END;
            	mSplashHandler.sendMessageDelayed(msg, SPLASH_TIME);					
            }
        };
        mythread.start();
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
	    
	    // Matches the registration in onCreate, so the dispatcher no longer calls into a destroyed
	    // activity.
	    mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back removes the pending SPLASH_END, so the splash cannot start the next screen
				// after the user leaves. The key then goes to the default handling.
				mSplashHandler.removeMessages(SPLASH_END);
			break;

		 	default:
		 		break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void handleUIEvent(Message msg) {
		// The finish-all event closes the splash without navigating. Any pending SPLASH_END
		// message is left in the handler.
		switch (msg.what) {
			case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			{
				finish();
			}
			break;
		}		
	}
}
