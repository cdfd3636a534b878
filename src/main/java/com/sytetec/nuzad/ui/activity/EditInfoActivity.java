/*
 * Edits one text value whose kind (email, name, phone, address, baby nickname, ID number, mother's
 * name or hospital name) comes from the "type" extra. On Save it validates the value, then either
 * posts it to the server or hands it back to the caller. onCreate reads the extras. initActionBar
 * installs the Save listener that validates and dispatches. initializ configures the EditText for
 * the chosen kind. Every server request shares mAsyncHttpResponseHandler, which dismisses the
 * mDialog set by the update method that sent it; on success it writes the value into the
 * application's cached item and local DB, then finishes.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.http.item.EmailInfoItem;
import com.sytetec.nuzad.http.item.UserInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends Activity implements UIEventListener {

	private ActionBarView mActionBarView;

	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;

	private EditText mEdtContent;

	/**
	 * Selects the EditText setup in initializ, the Save branch and the success-handler update; it
	 * falls back to 0 (email) when the extra is absent.
	 */
	private int mType = 0;
	/**
	 * String resource id shown as the bar title; the default is the email title.
	 */
	private int mTitle = R.string.activit_edit_info_email_title;
	private String mContent;
	/**
	 * Replaced in onCreate by the "EmailInfoId" extra and sent as the email record id; an empty
	 * value is sent as "0".
	 */
	private String mStrEmailInfoId = "0";

	/**
	 * Progress dialog created by whichever update method posted the request and dismissed by
	 * mAsyncHttpResponseHandler on success or failure.
	 */
	private Dialog mDialog;
	private RequestHandle mRequestHandle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(EditInfoActivity.this);
		setContentView(R.layout.activity_edit_info_layout);

		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

		// The extras must be read before initActionBar and initializ, because both use mType,
		// mTitle and mContent.
		mType = getIntent().getIntExtra("type", 0);
		mTitle = getIntent().getIntExtra("title",
				R.string.activit_edit_info_email_title);
		mContent = getIntent().getStringExtra("content");
		mStrEmailInfoId = getIntent().getStringExtra("EmailInfoId");

		initActionBar();
		// initControl has to run before initializ, which dereferences mEdtContent; the Save
		// listener reads the field only when clicked.
		initControl();
		initializ();

		// Paired with the removal in onDestroy so the controller stops calling this activity after
		// it is destroyed.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	/**
	 * Each case sets a hint, prefills mContent, caps the length and picks a keyboard class. The
	 * caps are email 25, phone 11, address and hospital 35, and 20 for the rest. A type outside
	 * 0–7 leaves the layout's defaults.
	 */
	private void initializ() {
		switch (mType) {
		case 0:// 电子邮箱
			mEdtContent.setHint(R.string.hint_input_email);
			mEdtContent.setText(mContent);

			// setFilters replaces any filters from the layout; because setText ran first, a longer
			// prefilled value is not cut, and only later edits are limited.
			InputFilter[] filter = new InputFilter[] { new InputFilter.LengthFilter(25) };
			mEdtContent.setFilters(filter);

			mEdtContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// setText(null) shows an empty field, so a null or empty mContent puts the cursor at
			// 0; otherwise it goes to the end, e.g. 12 for a 12-character address.
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		case 1:// 姓名
			mEdtContent.setHint(R.string.hint_name);
			mEdtContent.setText(mContent);

			filter = new InputFilter[] { new InputFilter.LengthFilter(20) };
			mEdtContent.setFilters(filter);

			mEdtContent.setInputType(InputType.TYPE_CLASS_TEXT);
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		case 2:// 电话号码
			mEdtContent.setHint(R.string.hint_phone);
			mEdtContent.setText(mContent);

			// Eleven digits with a numeric keyboard, matching the Util.isMobileNum check on Save.
			filter = new InputFilter[] { new InputFilter.LengthFilter(11) };
			mEdtContent.setFilters(filter);

			mEdtContent.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		case 3:// 地址
			mEdtContent.setHint(R.string.hint_address);
			mEdtContent.setText(mContent);

			filter = new InputFilter[] { new InputFilter.LengthFilter(35) };
			mEdtContent.setFilters(filter);

			mEdtContent.setInputType(InputType.TYPE_CLASS_TEXT);
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		case 4:// 宝宝昵称
			mEdtContent.setHint(R.string.hint_nickname);
			mEdtContent.setText(mContent);

			filter = new InputFilter[] { new InputFilter.LengthFilter(20) };
			mEdtContent.setFilters(filter);

			mEdtContent.setInputType(InputType.TYPE_CLASS_TEXT);
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		case 5:// 证件号码
			mEdtContent.setHint(R.string.hint_number);
			mEdtContent.setText(mContent);

			filter = new InputFilter[] { new InputFilter.LengthFilter(20) };
			mEdtContent.setFilters(filter);

			// ID numbers get a numeric keyboard and a 20-character cap.
			mEdtContent.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		case 6:// 妈妈姓名
			mEdtContent.setHint(R.string.hint_Name);
			mEdtContent.setText(mContent);

			filter = new InputFilter[] { new InputFilter.LengthFilter(20) };
			mEdtContent.setFilters(filter);

			mEdtContent.setInputType(InputType.TYPE_CLASS_TEXT);
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		case 7:// 医院名称
			mEdtContent.setHint(R.string.hint_HospitalName);
			mEdtContent.setText(mContent);

			filter = new InputFilter[] { new InputFilter.LengthFilter(35) };
			mEdtContent.setFilters(filter);

			mEdtContent.setInputType(InputType.TYPE_CLASS_TEXT);
			mEdtContent.setSelection(Util.isEmpty(mContent) ? 0 : mContent.length());
			break;
		}
	}

	/**
	 * When getActionBar returns null, no custom bar and so no Save button is installed.
	 */
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(mTitle);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(mTitle);
			// Passes -1 when the caller gave no "backTitle".
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditInfoActivity.this.finish();
				}
			});
			mActionBarView
					.setRightText(R.string.activity_dowload_biseka_menu_save);
			// Save runs in two stages. Types 0–3 are validated first and return early with a
			// toast. The first matching dispatch branch below then decides between a server
			// request and returning the text.
			mActionBarView.setRightClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mType == 0) {// 电子邮箱
						if (Util.isEmpty(mEdtContent.getText())
								|| !Util.isEmail(mEdtContent.getText().toString().trim())) {
							Toast.makeText(EditInfoActivity.this, R.string.input_email_error, Toast.LENGTH_SHORT).show();
							return;
						}
					} else if (mType == 1) {// 姓名
						if (Util.isEmpty(mEdtContent.getText())) {
							Toast.makeText(EditInfoActivity.this, R.string.input_name_error, Toast.LENGTH_SHORT).show();
							return;
						}
					} else if (mType == 2) {// 电话号码
						if (Util.isEmpty(mEdtContent.getText())
								|| !Util.isMobileNum(mEdtContent.getText().toString().trim())) {
							Toast.makeText(EditInfoActivity.this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT).show();
							return;
						}
					}else if(mType == 3){//地址
						if (Util.isEmpty(mEdtContent.getText())) {
							// The address hint string doubles as the empty-address error toast.
							Toast.makeText(EditInfoActivity.this, R.string.hint_address, Toast.LENGTH_SHORT).show();
							return;
						}
					}

					// Email is posted only when "isSave" is true; otherwise it falls to the final
					// else. Types 4 and 6 post only for the mother role. Type 1 posts for the
					// doctor role unless "need" is false (it defaults to true). Example: type 1
					// with the mother role reaches the else branch and returns result 10086.
					if (mType == 0
							&& getIntent().getBooleanExtra("isSave", false)) {
						EmailInfoItem item = new EmailInfoItem();
						item.Email = mEdtContent.getText().toString().trim();
						// Mothers send their user id and other roles send the doctor id; UserType
						// is the role number as a string.
						item.UserInfoId = mApp.getRoleType() == Constants.USER_TYPE_MOTHER ? mApp
								.getUserInfo().UserInfoId : mApp
								.getDoctorInfo().DoctorInfoId;
						item.UserType =  "" + mApp.getRoleType();
						item.EmailInfoId = mStrEmailInfoId;
						if(mStrEmailInfoId.isEmpty()){
							item.EmailInfoId = "0";
						}
						updateEmailInfo(item);
					}else if (mType == 4 && mApp.getRoleType() == Constants.USER_TYPE_MOTHER){//宝宝昵称
						if (Util.isEmpty(mEdtContent.getText())) {
							Toast.makeText(EditInfoActivity.this, R.string.activity_edit_user_info_error_nick_name, Toast.LENGTH_SHORT).show();
							return;
						}
						updateBabyName();
					}else if (mType == 6 && mApp.getRoleType() == Constants.USER_TYPE_MOTHER){//妈妈姓名
						if (Util.isEmpty(mEdtContent.getText())) {
							Toast.makeText(EditInfoActivity.this, R.string.activity_edit_user_info_error_mother_name, Toast.LENGTH_SHORT).show();
							return;
						}
						updateMotherName();
					}else if (mType == 1 && mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && getIntent().getBooleanExtra("need", true)){//医生姓名
                         updateDoctorName();
					}else if(mType == 7){//医院名称
						if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER){
							updateBabyBornHospital();
						}else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
							updateDoctorHospital();
						}
					}else {
						// No request is made; the caller gets the trimmed text in "content" with
						// result code 10086.
						Intent intent = new Intent();
						intent.putExtra("content", mEdtContent.getText()
								.toString().trim());
						EditInfoActivity.this.setResult(10086, intent);
						EditInfoActivity.this.finish();
					}
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	/* 修改邮箱信息 */
	private void updateEmailInfo(EmailInfoItem item) {
		// An empty or missing "content" extra means no email existed yet, so EmailInfoinsert is
		// called; otherwise EmailInfoupdate. The item travels as JSON under "EmailInfo".
		RequestParams params = new RequestParams();
		params.put("EmailInfo", Json.ObjectToJson(item));
		if (Util.isEmpty(getIntent().getStringExtra("content"))) {// 添加
			mDialog = DialogUtil.showIndeterminateProgressDialog(this,
					R.string.submitting);
			HttpPostRequest.post(this, "EmailInfos.EmailInfoinsert",
					params.toString(), mAsyncHttpResponseHandler);
		} else {// 修改
			mDialog = DialogUtil.showIndeterminateProgressDialog(this,
					R.string.submitting);
			HttpPostRequest.post(this, "EmailInfos.EmailInfoupdate",
					params.toString(), mAsyncHttpResponseHandler);
		}
	}

	/* 修改宝宝昵称 */
	private void updateBabyName(){
		// The baby nickname is sent with the baby id from mApp to BabyInfos.Update.
		RequestParams params = new RequestParams();
		params.put("BabyId", mApp.getBabyInfo().BabyInfoId);
		params.put("NiceName", mEdtContent.getText().toString().trim());
		mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
		HttpPostRequest.post(this, "BabyInfos.Update", params.toString(), mAsyncHttpResponseHandler);
	}
    /* 修改妈妈姓名 */
	private void updateMotherName(){
		// The mother's name is keyed by the logged-in user's UserInfoId.
		RequestParams params = new RequestParams();
		params.put("userId", mApp.getUserInfo().UserInfoId);
		params.put("name", mEdtContent.getText().toString().trim());
		mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
		HttpPostRequest.post(this, "UserInfos.Update", params.toString(), mAsyncHttpResponseHandler);
	}
	/* 修改医生姓名*/
	private void updateDoctorName(){
		// The doctor's name is keyed by the DoctorInfoId from mApp.
		RequestParams params = new RequestParams();
		params.put("DoctorId", mApp.getDoctorInfo().DoctorInfoId);
		params.put("DoctorName", mEdtContent.getText().toString().trim());
		mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
		HttpPostRequest.post(this, "DoctorInfos.Update", params.toString(), mAsyncHttpResponseHandler);
	}

    /* 修改宝宝出生医院 */
	private void updateBabyBornHospital(){
		RequestParams params = new RequestParams();
		params.put("BabyId", mApp.getBabyInfo().BabyInfoId);
		// Hospital id "0" is sent with the typed name; the success handler stores the same pair in
		// the local baby record.
		params.put("BornHospitalId", "0");
		params.put("CustomHospitalName",mEdtContent.getText().toString().trim());
		mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
		HttpPostRequest.post(this, "BabyInfos.Update", params.toString(), mAsyncHttpResponseHandler);
	}
    /* 修改医生医院*/
	private void updateDoctorHospital(){
		RequestParams params = new RequestParams();
		params.put("DoctorId", mApp.getDoctorInfo().DoctorInfoId);
		// Same pairing as the baby hospital update, applied to the doctor record.
		params.put("HospitalId", "0");
		params.put("CustomHospitalName", mEdtContent.getText().toString().trim());
		mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
		HttpPostRequest.post(this, "DoctorInfos.Update", params.toString(), mAsyncHttpResponseHandler);
	}
	
	private void initControl() {

		mEdtContent = (EditText) findViewById(R.id.edt_content);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard so it does not stay up after the screen loses focus.
		Util.closeInputKeyboard(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:

			EditInfoActivity.this.finish();

			break;
		}
	}

	/**
	 * Shared by every update method; the branch it takes on success depends on mType and the role,
	 * not on which endpoint was called.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if(mRequestHandle != null)
				DialogUtil.dismiss(mRequestHandle.getTag());
			// Relies on an update method having set mDialog before the request was sent.
			mDialog.dismiss();
			if (responseBody == null) {
				Toast.makeText(EditInfoActivity.this,R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject obj = new JSONObject(new String(responseBody));
				// Only ResultType 1 counts as success. Any other value shows the data-error toast
				// and keeps the screen open for another try.
				int nReqType = Integer.valueOf(obj.getString("ResultType"));
				switch (nReqType) {
				case 1:
					if(mType == 0){
					  Toast.makeText(EditInfoActivity.this, R.string.save_succeed, Toast.LENGTH_SHORT).show();
					}else{
					  Toast.makeText(EditInfoActivity.this, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
					}
					// Sets the new value on the item returned by mApp and passes it to the DB
					// controller's insert method. Example: a mother saving type 4 updates NiceName
					// on the baby item.
					if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER){
						if(mType == 6){//母亲姓名
							UserInfoItem item = mApp.getUserInfo();
							item.Name = mEdtContent.getText().toString().trim();
							mController.getDBController().insertUserInfo(item);
						}
						if(mType == 4){//宝宝昵称
							BabyInfoItem item = mApp.getBabyInfo();
							item.NiceName = mEdtContent.getText().toString().trim();
							mController.getDBController().insertBabyInfo(item);
						}			
						if(mType == 7){//宝宝出生医院
							BabyInfoItem item = mApp.getBabyInfo();
							item.BornHospitalId = "0";
							item.CustomHospitalName = mEdtContent.getText().toString().trim();
							mController.getDBController().insertBabyInfo(item);
						}
					}else if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
						if(mType == 1){//医生姓名
							DoctorInfoItem item = mApp.getDoctorInfo();
							item.DoctorName = mEdtContent.getText().toString().trim();
							mController.getDBController().insertDoctorInfo(item);
						}
						if(mType == 7){//医生医院
							DoctorInfoItem item = mApp.getDoctorInfo();
							item.HospitalId = "0";
							item.CustomHospitalName = mEdtContent.getText().toString().trim();
							mController.getDBController().insertDoctorInfo(item);
						}
					}
					// For type 7, the name is also committed synchronously to the APP_SET
					// preferences, for either role.
					if(mType == 7){//医院名称
						getSharedPreferences(Constants.APP_SET,0).edit().putString(Constants.HospitalName, mEdtContent.getText().toString().trim()).commit();
					}
					// No setResult is called, so the caller receives RESULT_CANCELED and no data.
					finish();
					break;
				default:
					Toast.makeText(EditInfoActivity.this,R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(EditInfoActivity.this,R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
			}
		}

		// On failure the dialog closes and the screen stays open with the typed text intact.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if(mRequestHandle != null)
				DialogUtil.dismiss(mRequestHandle.getTag());
			mDialog.dismiss();
			Toast.makeText(EditInfoActivity.this,R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * Unlike the shared handler, this one never touches mDialog. On a non-null body it returns the
	 * trimmed text with result code 10000 and finishes.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandlerFixEmail = new AsyncHttpResponseHandler() {


		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody == null) {
				if(mRequestHandle != null)
					DialogUtil.dismiss(mRequestHandle.getTag());
				Toast.makeText(EditInfoActivity.this,R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(EditInfoActivity.this,R.string.submit_succeed, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("content", mEdtContent.getText().toString().trim());
			EditInfoActivity.this.setResult(10000, intent);
			EditInfoActivity.this.finish();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if(mRequestHandle != null)
				DialogUtil.dismiss(mRequestHandle.getTag());
			Toast.makeText(EditInfoActivity.this,R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
		}

	};
}
