/*
 * Lets the signed-in doctor join a study. It shows the doctor's name, phone, area, hospital and
 * department, with a submit button that sends StudyStatus 1 through "DoctorInfos.Update". On
 * success the in-memory doctor record is set to "1" and saved to the local database.
 * setButtonStatus then greys out and disables the button and shows the success note. onResume
 * fills the fields again from app state, preferences and the database. The activity listens for
 * the finish-all UI event from onCreate until onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DepartmentItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinExperiment extends Activity implements UIEventListener {
	private MobileApplication mApp;
	private ActionBarView mActionBarView;
	private Controller mController;
	private HttpController mHttpController;
	/**
	 * Holds the area and hospital names shown on the form.
	 */
	private SharedPreferences spAppSet;
	private RequestHandle mRequestHandle;
	/**
	 * Created in updateDoctorStudyStatus and dismissed by both response callbacks.
	 */
	private Dialog mDialog;

	private TextView mName;
	private TextView mPhone;
	private TextView mArea;
	private TextView mHospital;
	private TextView mDepartment;
	private Button mBtnSubmit;
	private TextView mSucceedNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_experiment);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		spAppSet = this.getSharedPreferences(Constants.APP_SET,
				Context.MODE_PRIVATE);
		Util.setToolbar(this,getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		mController.addUIEventListener(
				DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_activity_join_experiment);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.title_activity_join_experiment);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					JoinExperiment.this.finish();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {
		// 姓名
		mName = (TextView) findViewById(R.id.join_name);
		// Name and phone come from the in-memory doctor record; area and hospital come from
		// preferences and are empty text when unset.
		mName.setText(mApp.getDoctorInfo().DoctorName);
		// 手机号
		mPhone = (TextView) findViewById(R.id.join_phone);
		mPhone.setText(mApp.getDoctorInfo().MobilePhone);
		// 区域
		mArea = (TextView) findViewById(R.id.join_area);
		mArea.setText(spAppSet.getString(Constants.AreaName, ""));
		// 医院
		mHospital = (TextView) findViewById(R.id.join_hospital);
		mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
		// 科室
		mDepartment = (TextView) findViewById(R.id.join_dep);
		// The department name is looked up in the local database by the doctor's DepartmentId and
		// stays blank when no row matches.
		DepartmentItem departmentItem = mApp.getController().getDBController().getDepartmentById(mApp.getDoctorInfo().DepartmentId);
		if (departmentItem != null) {
			mDepartment.setText(departmentItem.DepartmentName);
		}
		
		mBtnSubmit = (Button) findViewById(R.id.btn_join_submit);
		mBtnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A result of 0 means the profile passes; any other value is used as a string
				// resource id for the toast, and no request is sent.
				int retValue = mApp.CheckDoctorInfo();
				if (retValue != 0) {
					Toast.makeText(JoinExperiment.this, retValue,
							Toast.LENGTH_SHORT).show();
					return;
				}
				updateDoctorStudyStatus();
			}
		});

		mSucceedNote = (TextView) findViewById(R.id.txt_join_succeed);
		// Needs both mBtnSubmit and mSucceedNote, so it runs only after both views are found.
		setButtonStatus();
	}

	// 修改用户学习状态
	private void updateDoctorStudyStatus() {
		RequestParams retestParams = new RequestParams();
		retestParams.put("DoctorId", mApp.getDoctorInfo().DoctorInfoId);
		retestParams.put("StudyStatus", "1");
		mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
		HttpPostRequest.post(this,
				"DoctorInfos.Update", retestParams.toString(),
				mAsyncHttpResponseHandlerGetDoctor);
	}

	// 修改用户学习响应
	private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetDoctor = new AsyncHttpResponseHandler() {
		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody) {
			mDialog.dismiss();
			if (responseBody == null) {
				Toast.makeText(JoinExperiment.this,
						R.string.activity_login_error_data, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			try {
				String jsonString = new String(responseBody);
				JSONObject jsonObj = new JSONObject(jsonString);
				String retType = jsonObj.getString("ResultType");
				// Only ResultType 1 changes local state; any other value only shows the error
				// toast.
				if (Integer.valueOf(retType) == 1) {
					DoctorInfoItem doctorInfo = mApp.getDoctorInfo();
					doctorInfo.StudyStatus = "1";
					// Saving the record lets later reads from the database see the new study
					// status.
					mController.getDBController().insertDoctorInfo(doctorInfo);
					setButtonStatus();
				} else {
					Toast.makeText(JoinExperiment.this,
							R.string.activity_login_error_data,
							Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(JoinExperiment.this,
						R.string.activity_login_error_data, Toast.LENGTH_SHORT)
						.show();
			}
		};

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				byte[] response, Throwable e) {
			mDialog.dismiss();
			Toast.makeText(JoinExperiment.this,
					R.string.activity_login_error_data, Toast.LENGTH_SHORT)
					.show();
		}
	};

	// 按钮状态
	private void setButtonStatus() {
		String studyStatus = mApp.getDoctorInfo().StudyStatus;
		// "1" or "2" counts as joined and "0" or null as not joined; any other value leaves the
		// button as it is.
		if (studyStatus != null
				&& (studyStatus.equals("1") || studyStatus.equals("2"))) {
			mBtnSubmit
					.setText(R.string.activity_join_experiment_btn_submit_succeed);
			mBtnSubmit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_color_grey));
			mBtnSubmit.setEnabled(false);
			mSucceedNote.setVisibility(View.VISIBLE);
		}
		if (studyStatus == null || studyStatus.equals("0")) {
			mBtnSubmit.setText(R.string.activity_get_card_by_email_submit);
			mBtnSubmit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_color_system));
			mBtnSubmit.setEnabled(true);
			mSucceedNote.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mApp.getDoctorInfo() != null) {
			mName.setText(mApp.getDoctorInfo().DoctorName);
			mArea.setText(spAppSet.getString(Constants.AreaName, ""));
			mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
			// Here the department id is read from the database copy of the doctor record, while
			// initControl used the in-memory copy.
			String departmentId = mController.getDBController().getDoctorInfo().DepartmentId;
			DepartmentItem departmentItem = mApp.getController().getDBController().getDepartmentById(departmentId);
			if (departmentItem != null) {
				mDepartment.setText(departmentItem.DepartmentName);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销消息
		mController.removeUIEventListener(
				DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		int progress = msg.what;
		// Only message code 1 closes this screen.
		if (progress == 1) {
			this.finish();
		}
	}
}
