/*
 * Shows a colour-card code, passed in as the code extra, in three text views, lets the user
 * replace it through a dialog, and reports it back. The change button opens the dialog, whose
 * confirm listener validates the typed code and updates the field and all three views. The confirm
 * button and the back key both post the current code to the server and then finish with result
 * 19117 carrying the code, whether the post succeeds or fails. The screen also finishes on the
 * controller's finish-all event, registered in onCreate and removed in onDestroy.
 */
package com.sytetec.nuzad.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class ColorCardCodeResultActivity extends Activity implements
		UIEventListener, View.OnClickListener {
	private ActionBarView mActionBarView;
	private MobileApplication mApp;
	private Controller mController;
	/**
	 * Current code: starts as the intent's code extra, is replaced only by a validated dialog
	 * entry, and is what goBack sends and returns.
	 */
	private String mDetectedCode;
	private TextView mTvTopCode;
	private TextView mTvBottomCode;
	private TextView mTvFinalCode;
	private Button mBtnChange;
	private Button mBtnConfirm;
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this); // 让每个Activity有Menu按钮
		setContentView(R.layout.activity_color_card_code_result);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		mDetectedCode = getIntent().getStringExtra("code");
		initActionBar();
		initController();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);

	}

	private void initController() {
		mTvTopCode = (TextView) findViewById(R.id.tv_top_code);
		mTvBottomCode = (TextView) findViewById(R.id.tv_bottom_code);
		mTvFinalCode = (TextView) findViewById(R.id.tv_final_code);
		mBtnChange = (Button) findViewById(R.id.btn_change_code);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm_code);
		mTvTopCode.setText(mDetectedCode);
		mTvBottomCode.setText(mDetectedCode);
		mTvFinalCode.setText(mDetectedCode);
		mBtnChange.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);

	}

	/**
	 * Hides the platform title and home parts and shows an ActionBarView instead, titled from the
	 * title extra or, when that is absent, the activity's own title string; the back title comes
	 * from backTitle with -1 as its default.
	 */
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar
					.setTitle(getIntent()
							.getIntExtra(
									"title",
									R.string.title_activity_color_card_code_result));
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle",
					-1));
			mActionBarView
					.setTitle(getIntent()
							.getIntExtra(
									"title",
									R.string.title_activity_color_card_code_result));
			mActionBarView.setLeftIcon(-1);
			actionBar.setCustomView(mActionBarView);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_change_code:
			// 显示修改编码框
			mDialog = DialogUtil.showDialogChangeCode(this, "修改编码",
					mDetectedCode, ocl_change_code);
			break;

		case R.id.btn_confirm_code:
			goBack();
			break;
		}
	}

	/**
	 * 提交编码后返回
	 */
	private void goBack() {
		// 提交编码和日志
		// 向server提交编码

		RequestParams params = new RequestParams();
		params.put("userId", Constants.strMyInfoId);
		params.put("code", mDetectedCode);
		// Both callbacks set the same result and finish, so the caller gets the current code even
		// when the update fails; only success also logs the code to the server.
		HttpPostRequest.post(this, "UserInfos.Update", params.toString(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] bs) {
						Util.addLogToServer(ColorCardCodeResultActivity.this, 2,
								"比色卡编码", "用户注册时主动提交的比色卡编码", mDetectedCode);
						Intent mIntent = new Intent();
						mIntent.putExtra("code", mDetectedCode);
						setResult(19117, mIntent);
						finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] bs, Throwable throwable) {
						Intent mIntent = new Intent();
						mIntent.putExtra("code", mDetectedCode);
						setResult(19117, mIntent);
						finish();

					}
				});

	}

	/**
	 * 按返回键时提交编码并返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so leaving by the back key goes through goBack and its server post
		// instead of an immediate finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
			finish();
			break;
		}
	}

	/** 修改编码事件 */
	private View.OnClickListener ocl_change_code = new View.OnClickListener() {
		public void onClick(View arg0) {
			String temp = ((EditText) mDialog.findViewById(R.id.edit_code))
					.getText().toString();
			// Accepts only a non-empty 12-character code whose first two characters match:
			// AA1234567890 passes, while AB1234567890 or an 11-character entry shows the error
			// toast and leaves the dialog open.
			if (Util.isEmpty(temp) || temp.length() != 12
					|| !(temp.substring(0, 1).equals(temp.substring(1, 2)))) {
				Toast.makeText(ColorCardCodeResultActivity.this, "请输入正确的编码",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ColorCardCodeResultActivity.this, "编码修改成功",
						Toast.LENGTH_SHORT).show();
				if (mDialog != null)
					mDialog.dismiss();
				// 编码有改变，更新编码显示的控件
				mDetectedCode = temp;
				mTvTopCode.setText(mDetectedCode);
				mTvBottomCode.setText(mDetectedCode);
				mTvFinalCode.setText(mDetectedCode);
			}
		}
	};

}
