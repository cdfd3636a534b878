/*
 * Verifies a mobile number by SMS code, then registers the account or resets its password,
 * chaining one request per callback. The code button runs getNonce then sendCode. The submit
 * button runs verifyCode, checkMobileExist, submit and finally LoginActivity.login. Every response
 * goes through ResultHandler, which continues only on ResultType 1 and otherwise calls onError.
 * mType and mFindType, read from the extras, choose between register and change-password and which
 * role's registration is checked.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.HttpRequest;
import com.sytetec.nuzad.http.HttpsPostConstants;
import com.sytetec.nuzad.http.item.MobileIsExistItem;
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
 * 手机验证：注册（findType 0）或找回密码（findType 1）。
 * 获取验证码：GET Account/Sms/Nonce，再 Account/Sms/SendCode；
 * 提交：Account/Sms/VerifyCode → Account/MobileExist → Account/Register 或 Account/ChangePwd，
 * 成功后用新密码登录（LoginActivity.login）。
 * Extras: Type（0 妈妈 / 1 医生），backTitle，findType。
 */
public class MobileVerifyActivity extends Activity implements UIEventListener, OnClickListener {

	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private ActionBarView mActionBarView;
	private EditText mMobileEdit;
	private EditText mCodeEdit;
	private EditText mPasswordEdit;
	private EditText mPasswordConfirmEdit;
	private Button mGetCodeBtn;
	private Button mSubmitBtn;
	private Dialog mDialog;
	/**
	 * Role sent as "type"; it is compared with USER_TYPE_DOCTOR to decide which registration flag
	 * applies on reset.
	 */
	private int mType = 0;
	/**
	 * 0 means register; checkMobileExist treats any other value as a password reset, and it also
	 * selects the submit button text.
	 */
	private int mFindType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_mobile_verify);
		mApp = ((MobileApplication) this.getApplication());
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		mType = getIntent().getIntExtra("Type", 0);
		mFindType = getIntent().getIntExtra("findType", 0);
		Util.setToolbar(MobileVerifyActivity.this, this.getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		// Paired with the removal in onDestroy.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_mobile_verify_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_mobile_verify_title);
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
		mCodeEdit = (EditText) findViewById(R.id.edt_code);
		mPasswordEdit = (EditText) findViewById(R.id.edt_password);
		mPasswordConfirmEdit = (EditText) findViewById(R.id.edt_password_confirm);
		mGetCodeBtn = (Button) findViewById(R.id.btn_get_code);
		mSubmitBtn = (Button) findViewById(R.id.btn_submit);

		// 注册 / 重置密码
		mSubmitBtn.setText(mFindType == 0 ? R.string.activity_mobile_verify_register
				: R.string.activity_mobile_verify_reset_password);
		mGetCodeBtn.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read once before the switch, because both buttons need the trimmed number.
		String strMobile = mMobileEdit.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_get_code:
			if (Util.isEmpty(strMobile) || !Util.isMobileNum(strMobile)) {
				Toast.makeText(this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT).show();
				return;
			}
			// Disabled until the code has been sent or onError re-enables it, which stops repeated
			// requests while one is pending.
			mGetCodeBtn.setEnabled(false);
			getNonce(strMobile);
			break;
		case R.id.btn_submit:
			String strCode = mCodeEdit.getText().toString().trim();
			String strPassword = mPasswordEdit.getText().toString();
			if (Util.isEmpty(strMobile) || !Util.isMobileNum(strMobile)) {
				Toast.makeText(this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT).show();
				return;
			}
			if (Util.isEmpty(strCode)) {
				Toast.makeText(this, R.string.activity_mobile_verify_error_code, Toast.LENGTH_SHORT).show();
				return;
			}
			// Rejects passwords shorter than Constants.MAX_PASSWORD_LENGTH; the confirmation below
			// must match exactly, untrimmed.
			if (strPassword.length() < Constants.MAX_PASSWORD_LENGTH) {
				Toast.makeText(this, R.string.activity_mobile_verify_error_password, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!strPassword.equals(mPasswordConfirmEdit.getText().toString())) {
				Toast.makeText(this, R.string.activity_mobile_verify_error_password_confirm, Toast.LENGTH_SHORT).show();
				return;
			}
			Util.closeInputKeyboard(this);
			// The dialog is closed by onError on any failing step, or handed to
			// LoginActivity.login, which closes it.
			mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
			verifyCode(strMobile, strCode, strPassword);
			break;
		}
	}

	/**
	 * 取发送验证码用的nonce（GET，无需token）
	 */
	private void getNonce(final String strMobile) {
		RequestParams params = new RequestParams();
		params.put("mobile", strMobile);
		// This step goes through the HttpController queue rather than HttpPostRequest. The nonce
		// in ResultValue is passed straight to sendCode.
		HttpRequest request = new HttpRequest(false, params, new ResultHandler() {
			@Override
			void onResultOk(JSONObject jo) throws JSONException {
				sendCode(strMobile, jo.getString("ResultValue"));
			}
		});
		request.setUrl(HttpsPostConstants.GET_VERIFY_CODE_NONCE);
		mHttpController.sendRequest(request);
	}

	private void sendCode(String strMobile, String strNonce) {
		RequestParams params = new RequestParams();
		params.put("mobile", strMobile);
		params.put("nonce", strNonce);
		HttpPostRequest.postNoToken(this, HttpsPostConstants.SEND_VERIFY_CODE, params, new ResultHandler() {
			@Override
			void onResultOk(JSONObject jo) {
				// The button is re-enabled here on success; on failure onError re-enables it.
				mGetCodeBtn.setEnabled(true);
				Toast.makeText(MobileVerifyActivity.this, R.string.activity_mobile_verify_code_sent, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void verifyCode(final String strMobile, final String strCode, final String strPassword) {
		RequestParams params = new RequestParams();
		params.put("mobile", strMobile);
		params.put("code", strCode);
		HttpPostRequest.postNoToken(this, HttpsPostConstants.CHECK_VERIFY_CODE, params, new ResultHandler() {
			@Override
			void onResultOk(JSONObject jo) {
				// Existence is checked only after the server has accepted the code.
				checkMobileExist(strMobile, strPassword);
			}
		});
	}

	/**
	 * 注册时手机号不能已注册（妈妈、医生共用唯一手机号）；找回密码时该类型下必须已注册
	 */
	private void checkMobileExist(final String strMobile, final String strPassword) {
		RequestParams params = new RequestParams();
		params.put("mobile", strMobile);
		HttpPostRequest.postNoToken(this, HttpsPostConstants.MOBILE_IS_EXIST, params, new ResultHandler() {
			@Override
			void onResultOk(JSONObject jo) throws JSONException {
				// Each flag means registered only when it equals 1. Example: registering with
				// user=0 and doctor=1 fails as already registered, because one number cannot hold
				// both roles. A doctor reset with doctor=0 fails as not registered.
				Type type = new TypeToken<MobileIsExistItem>(){}.getType();
				MobileIsExistItem item = (MobileIsExistItem) Json.JsonToObject(jo.getString("ResultValue"), type);
				if (item == null) {
					onError(getString(R.string.activity_login_error_data));
					return;
				}
				if (mFindType == 0) {
					if (item.user == 1 || item.doctor == 1) {
						onError(getString(R.string.activity_mobile_verify_error_registered));
						return;
					}
					submit(HttpsPostConstants.REGISTER, strMobile, strPassword);
				} else {
					int registered = (mType == Constants.USER_TYPE_DOCTOR) ? item.doctor : item.user;
					if (registered != 1) {
						onError(getString(R.string.activity_mobile_verify_error_not_registered));
						return;
					}
					submit(HttpsPostConstants.CHANGE_PASSWORD, strMobile, strPassword);
				}
			}
		});
	}

	/**
	 * Account/Register 或 Account/ChangePwd（手机号刚在Sms/VerifyCode验证过），成功后登录
	 */
	private void submit(String strUrl, final String strMobile, final String strPassword) {
		// The same params, including "type", serve both register and change-password.
		RequestParams params = new RequestParams();
		params.put("mobile", strMobile);
		params.put("password", strPassword);
		params.put("type", mType);
		HttpPostRequest.postNoToken(this, strUrl, params, new ResultHandler() {
			@Override
			void onResultOk(JSONObject jo) {
				// Passing mDialog keeps the progress dialog up through login. On success login
				// finishes this activity; on failure it toasts and the user stays here.
				LoginActivity.login(MobileVerifyActivity.this, strMobile, strPassword, mDialog);
			}
		});
	}

	/**
	 * Account接口的返回：ResultType为1时交给onResultOk，否则提示服务器说明（Message）
	 */
	private abstract class ResultHandler extends AsyncHttpResponseHandler {
		/**
		 * Receives the parsed body only when ResultType is 1. A JSONException it throws, such as a
		 * missing ResultValue, is caught in onSuccess and shown as the generic error.
		 */
		abstract void onResultOk(JSONObject jo) throws JSONException;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] result) {
			// An empty reply counts as a data error rather than success.
			if (result == null) {
				onError(getString(R.string.activity_login_error_data));
				return;
			}
			try {
				JSONObject jo = new JSONObject(new String(result));
				if (Integer.valueOf(jo.getString("ResultType")) != 1) {
					onError(LoginActivity.getServerMessage(MobileVerifyActivity.this, result));
					return;
				}
				onResultOk(jo);
			} catch (JSONException e) {
				e.printStackTrace();
				onError(getString(R.string.activity_login_error_data));
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] result, Throwable e) {
			// Network or HTTP failures show the body's Message when present, otherwise the generic
			// error.
			onError(LoginActivity.getServerMessage(MobileVerifyActivity.this, result));
		}
	}

	/**
	 * Also re-enables the code button even when the failing step came from submit, so the user can
	 * request a new code.
	 */
	private void onError(String strMsg) {
		DialogUtil.dismiss(mDialog);
		mGetCodeBtn.setEnabled(true);
		Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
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
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		// A finish-all event closes this screen.
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		}
	}
}
