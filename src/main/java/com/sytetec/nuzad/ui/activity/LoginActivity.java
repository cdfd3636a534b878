/*
 * Logs in with a mobile number and password through two chained requests. login sets the global
 * mobile, posts the credentials without a token to obtain one, and stores the raw reply under that
 * mobile. getAccount then fetches the account, writes role, profiles and ids, and restarts the app
 * at SplashActivity. Failures in these callbacks go through loginFailed, which restores the
 * earlier mobile, closes the dialog and toasts a message from getServerMessage.
 * MobileVerifyActivity reuses the static login after registering or resetting a password.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.HttpsPostConstants;
import com.sytetec.nuzad.http.item.LoginReturnDateItem;
import com.sytetec.nuzad.http.item.TokenItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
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
 * 登录界面：手机号+密码。
 * 登录过程（login，MobileVerifyActivity注册/重置密码后也调用）：
 * 1. Constants.strMyMobile = 手机号（GetTokenSingleton按手机号命名的preferences读取Token）；
 * 2. Auth/GetToken（无token的post）取得TokenItem，原样存入该preferences的Token；
 * 3. Account.getAccount取得LoginReturnDateItem，写入角色、数据库中的用户/宝宝或医生信息、
 *    Constants.strMyInfoId/iUserType、APP_SET MyInfoId/MyMobile；
 * 4. 经SplashActivity进入主界面（Splash会再取IM账号、APP设置、客户设置等）。
 * GetTokenSingleton在token失效且当前界面就是本界面时调用dismissDialog()。
 */
public class LoginActivity extends Activity implements UIEventListener, OnClickListener {

	/**
	 * Gson type tokens are built once and reused for every response.
	 */
	private static Type tokenType = new TypeToken<TokenItem>(){}.getType();
	private static Type accountType = new TypeToken<LoginReturnDateItem>(){}.getType();

	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;
	private EditText mMobileEdit;
	private EditText mPasswordEdit;
	private Button mLoginBtn;
	private TextView mRegisterText;
	private TextView mForgetPasswordText;
	private TextView mLogoutReasonText;
	/**
	 * Progress dialog of the current login attempt; it is kept so dismissDialog can close it from
	 * outside this class.
	 */
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_login);
		mApp = ((MobileApplication) this.getApplication());
		mController = mApp.getController();
		Util.setToolbar(LoginActivity.this, this.getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		// Registered here and removed in onDestroy, so the controller does not keep calling a
		// destroyed activity.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// This title is not displayed because title display is turned off; the visible title
			// comes from ActionBarView.
			actionBar.setTitle(R.string.activity_login_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_login_title);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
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
		mMobileEdit = (EditText) findViewById(R.id.edt_mobile);
		mPasswordEdit = (EditText) findViewById(R.id.edt_password);
		mLoginBtn = (Button) findViewById(R.id.btn_login);
		mRegisterText = (TextView) findViewById(R.id.tv_register);
		mForgetPasswordText = (TextView) findViewById(R.id.tv_forget_password);
		mLogoutReasonText = (TextView) findViewById(R.id.tv_logout_reason);

		// All three views share this activity's onClick, which switches on the view id.
		mLoginBtn.setOnClickListener(this);
		mRegisterText.setOnClickListener(this);
		mForgetPasswordText.setOnClickListener(this);

		// GetTokenSingleton强制退出时传入：true表示之前有手机号登录着，token失效被退出
		if (getIntent().getBooleanExtra("ShowLogoutReason", false)) {
			mLogoutReasonText.setText(R.string.activity_login_logout_reason);
			mLogoutReasonText.setVisibility(View.VISIBLE);
		} else {
			mLogoutReasonText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String strMobile = mMobileEdit.getText().toString().trim();
			String strPassword = mPasswordEdit.getText().toString();
			// The mobile is trimmed before validation but the password is not, so leading or
			// trailing spaces stay part of the password.
			if (Util.isEmpty(strMobile) || !Util.isMobileNum(strMobile)) {
				Toast.makeText(this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT).show();
				return;
			}
			if (Util.isEmpty(strPassword)) {
				Toast.makeText(this, R.string.activity_login_error_password, Toast.LENGTH_SHORT).show();
				return;
			}
			Util.closeInputKeyboard(this);
			mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.activity_login_logining);
			// The request is asynchronous; the dialog is closed either by loginFailed or in
			// getAccount's success path.
			login(this, strMobile, strPassword, mDialog);
			break;
		case R.id.tv_register:
			// 注册：先选择妈妈/医生，再手机验证
			Intent intentRegister = new Intent(this, SelectTypeActivity.class);
			intentRegister.putExtra("backTitle", R.string.activity_login_title);
			startActivity(intentRegister);
			break;
		case R.id.tv_forget_password:
			// 找回密码：同一流程，findType=1，最后调用Account/ChangePwd
			Intent intentFind = new Intent(this, SelectTypeActivity.class);
			intentFind.putExtra("backTitle", R.string.activity_login_title);
			// The only difference from the register intent is findType 1.
			intentFind.putExtra("findType", 1);
			startActivity(intentFind);
			break;
		}
	}

	/**
	 * 用手机号和密码登录，成功后经SplashActivity进入主界面并关闭activity；
	 * 失败时关闭dialog，提示服务器返回的原因（或通用错误），停留在当前界面。
	 */
	public static void login(final Activity activity, final String strMobile, String strPassword, final Dialog dialog) {
		// 必须在任何取token的调用之前设置；登录失败时恢复原值
		final String strPreMobile = Constants.strMyMobile;
		// The previous value is captured in a final local so every callback of both requests can
		// restore it on failure.
		Constants.strMyMobile = strMobile;

		RequestParams params = new RequestParams();
		params.put("mobile", strMobile);
		params.put("password", strPassword);
		params.put("AppVersion", Util.getVersion(activity));
		params.put("DeviceId", Util.getUniqueId(activity));
		params.put("OpenAppCode", "nuzad_app");

		// No token exists yet for this mobile, so this request goes out without one.
		HttpPostRequest.postNoToken(activity, HttpsPostConstants.LOGIN, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				// A null body is treated as empty text. The token counts as missing when parsing
				// yields null or an empty accessToken; the toast then uses the body's Message
				// field if there is one.
				String strToken = (result == null) ? "" : new String(result);
				TokenItem token = (TokenItem) Json.JsonToObject(strToken, tokenType);
				if (token == null || Util.isEmpty(token.accessToken)) {
					loginFailed(activity, strPreMobile, dialog, getServerMessage(activity, result));
					return;
				}
				// 与刷新token一样，保存接口返回的原始内容
				activity.getSharedPreferences(strMobile, Context.MODE_PRIVATE).edit()
						.putString(Constants.Token, strToken).commit();
				// commit writes synchronously, so the token is already stored before getAccount
				// sends its token-based request.
				getAccount(activity, strMobile, strPreMobile, dialog);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
				// The failure is logged with the mobile and HTTP status before the earlier mobile
				// is restored.
				Util.addLogToServer(activity, 4, Constants.LogType_Login, "获取Token失败",
						strMobile + "：" + statusCode);
				loginFailed(activity, strPreMobile, dialog, getServerMessage(activity, result));
			}
		});
	}

	/**
	 * 取账户信息并写入本地：角色、用户+宝宝或医生信息、我的ID和手机号
	 */
	private static void getAccount(final Activity activity, final String strMobile, final String strPreMobile,
			final Dialog dialog) {
		RequestParams params = new RequestParams();
		params.put("mobile", strMobile);

		// Unlike the token call, this uses the token-based post and sends the params converted to
		// a string.
		HttpPostRequest.post(activity, HttpsPostConstants.GET_ACCOUNT, params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				if (result == null) {
					loginFailed(activity, strPreMobile, dialog, activity.getString(R.string.activity_login_error_data));
					return;
				}
				try {
					JSONObject jo = new JSONObject(new String(result));
					// ResultType arrives as a string and is parsed to an integer; any value other
					// than 1 counts as a rejection whose Message is shown.
					if (Integer.valueOf(jo.getString("ResultType")) != 1) {
						loginFailed(activity, strPreMobile, dialog, getServerMessage(activity, result));
						return;
					}
					// ResultValue holds the account as nested JSON text, which Gson parses a
					// second time.
					LoginReturnDateItem item = (LoginReturnDateItem) Json.JsonToObject(jo.getString("ResultValue"), accountType);
					if (item == null) {
						loginFailed(activity, strPreMobile, dialog, activity.getString(R.string.activity_login_error_data));
						return;
					}

					MobileApplication app = (MobileApplication) activity.getApplication();
					// A doctor login clears the user and baby profiles, and any other type clears
					// the doctor profile, so the application keeps only the current role's data.
					// strMyInfoId comes from that same profile.
					if (item.UserType == Constants.USER_TYPE_DOCTOR) {
						app.setUserInfo(null);
						app.setBabyInfo(null);
						app.setDoctorInfo(item.DoctorInfo);
						Constants.strMyInfoId = item.DoctorInfo.DoctorInfoId;
					} else {
						app.setDoctorInfo(null);
						app.setUserInfo(item.UserInfo);
						app.setBabyInfo(item.BabyInfo);
						Constants.strMyInfoId = item.UserInfo.UserInfoId;
					}
					Constants.iUserType = item.UserType;
					app.setRoleType(item.UserType);
					// The id and mobile are also stored in APP_SET preferences, so they outlast
					// this process.
					activity.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE).edit()
							.putString(Constants.MyInfoId, Constants.strMyInfoId)
							.putString(Constants.MyMobile, Constants.strMyMobile).commit();

					DialogUtil.dismiss(dialog);
					// 经启动页进入主界面：启动页取IM账号、APP设置、客户设置等；清掉登录、注册等界面
					Intent intent = new Intent(activity, SplashActivity.class);
					// NEW_TASK with CLEAR_TASK removes every activity in the task, including login
					// and verification screens, so Back cannot return to them.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
					// Finishes whichever activity called login, which may be MobileVerifyActivity.
					activity.finish();
				} catch (JSONException e) {
					e.printStackTrace();
					loginFailed(activity, strPreMobile, dialog, activity.getString(R.string.activity_login_error_data));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
				loginFailed(activity, strPreMobile, dialog, getServerMessage(activity, result));
			}
		});
	}

	/**
	 * Shared by the failure paths of both requests; restoring strMyMobile keeps later token
	 * lookups on the number that was active before this attempt.
	 */
	private static void loginFailed(Activity activity, String strPreMobile, Dialog dialog, String strMsg) {
		// 未登录成功：恢复登录前的手机号
		Constants.strMyMobile = strPreMobile;
		DialogUtil.dismiss(dialog);
		Toast.makeText(activity, strMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 服务器拒绝时返回的说明（JSON中的Message），没有时为通用错误提示
	 */
	public static String getServerMessage(Context context, byte[] result) {
		// Example: a body of {"ResultType":0,"Message":"X"} returns "X". A body that is not JSON,
		// has no Message, or is null returns the generic error string, because optString gives ""
		// for a missing key.
		if (result != null) {
			try {
				JSONObject jo = new JSONObject(new String(result));
				String strMsg = jo.optString("Message");
				if (!Util.isEmpty(strMsg)) {
					return strMsg;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return context.getString(R.string.activity_login_error_data);
	}

	/**
	 * Public so code outside this activity can close the progress dialog of a login in progress.
	 */
	public void dismissDialog() {
		DialogUtil.dismiss(mDialog);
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
	protected void onDestroy() {
		super.onDestroy();
		// Mirrors the registration in onCreate.
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		// A finish-all event closes this screen along with the rest.
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		}
	}
}
