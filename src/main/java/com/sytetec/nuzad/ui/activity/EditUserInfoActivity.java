/*
 * Shows and edits the signed-in mother's profile and her baby's details on one screen. Each row
 * either opens another screen (name, nickname, region, hospital, dates, weight, status) or shows
 * an action sheet. An action-sheet choice is mapped to a code and stored in a per-field ID,
 * mChangeType records which field changed, and changeBabyInfo posts that field to the server. The
 * shared response handler then copies the same field into the app's baby info and saves it to the
 * local database. onResume re-reads every row from the app's user and baby info. When opened with
 * the fromHome flag, the screen adds a completion check and a double-press back exit that finishes
 * all activities and kills the process.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ActionSheetView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the dispatcher's finish-all event from onCreate until onDestroy, and handles every
 * row click itself through onClick.
 */
public class EditUserInfoActivity extends Activity implements UIEventListener, View.OnClickListener {

	private MobileApplication mApp;
	private Controller mController;
	private Button btnComplete;
	private Dialog mDialog;
	/**
	 * Read from the fromHome extra in onCreate. When true, the complete button and edit note are
	 * shown, the action bar uses the input title, and the back key needs two presses to exit.
	 */
	private boolean bFromHome = false;
	private ActionBarView mActionBarView;

	private TextView mMobile;
	private TextView mName;
	private TextView mRegion;
	private TextView mHospital;
	private TextView mEarlyOutHospital;
	private TextView mHadJaundice;
	private TextView mNickname;
	private TextView mSex;
	private TextView mGestationalAge;
	private TextView mBrithday;
	private TextView mFeedType;
	private TextView mBornWeight;
	private TextView mWeightDecline;
	private TextView mHeadBlood;
	private TextView mHaveColorCard;
	private TextView mColorCard;

	private TextView mMotherStatusTxt;
	private View mMotherStatusLayout = null;
	private View mNameLayout = null;
	private View mRegionLayout = null;
	private View mHospitalLayout = null;
	private View mEarlyOutHospitalLayout = null;
	private View mHadJaundiceLayout = null;
	private View mNicknameLayout = null;
	private View mBrithdayLayout = null;
	private View mSexLayout = null;
	private View mGestationalAgeLayout = null;
	private View mFeedTypeLayout = null;
	private View mBornWeightLayout = null;
	private View mWeightDeclineLayout = null;
	private View mHeadBloodLayout = null;
	private View mHaveColorCardLayout = null;

	/**
	 * Which baby field the last action sheet changed: 1 early discharge, 2 phototherapy, 3 sex, 4
	 * feeding, 5 weight loss, 6 hematoma, 0 none. It is set before changeBabyInfo and read again
	 * by the response handler to patch the local copy.
	 */
	private int mChangeType = 0;

	/**
	 * Server codes for the action-sheet answers. The yes/no fields start at "0", while mSexID has
	 * no default and is only set by the sex sheet.
	 */
	private String mSexID;
	private String mEarlyOutHospitalID = "0";
	private String mHadJaundiceID = "0";
	private String mFeedTypeID = "0";
	private String mWeightDeclineID = "0";
	private String mHeadBloodID = "0";

	private SharedPreferences spAppSet;
	private SharedPreferences spUserSet;

	/**
	 * Shared by every changeBabyInfo request. Each path dismisses mDialog, so changeBabyInfo must
	 * create the dialog before posting.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			mDialog.dismiss();

			if (responseBody == null) {
				Toast.makeText(EditUserInfoActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				// The body is decoded with the platform default charset and must be a JSON object
				// whose ResultType string parses to an integer; only 1 counts as success.
				JSONObject obj = new JSONObject(new String(responseBody));
				int temp = Integer.valueOf(obj.getString("ResultType"));
				if (temp != 1) {
					Toast.makeText(EditUserInfoActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EditUserInfoActivity.this, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
					
					// 更新本地数据库数据
					BabyInfoItem babyinfoItem = mApp.getBabyInfo();
					// Writes only the field named by mChangeType into the app's baby info,
					// mirroring the parameter changeBabyInfo sent, then saves the whole item
					// locally. Example: after picking the second option for head blood,
					// mChangeType is 6 and Hematoma becomes "0".
					switch (mChangeType) {
					case 1:
						babyinfoItem.EarlyDischarge = mEarlyOutHospitalID;
						break;
					case 2:
						babyinfoItem.PhotoTherapy = mHadJaundiceID;
						break;
					case 3:
						babyinfoItem.SexId = mSexID;
						break;
					case 4:
						babyinfoItem.Feeding = mFeedTypeID;
						break;
					case 5:
						babyinfoItem.LossWeight = mWeightDeclineID;
						break;
					case 6:
						babyinfoItem.Hematoma = mHeadBloodID;
						break;
					}
					mController.getDBController().insertBabyInfo(babyinfoItem);
				}
			} catch (JSONException e) {
				// A body that is not valid JSON, or that lacks ResultType, lands here and gets the
				// same error toast as a rejected update.
				e.printStackTrace();
				Toast.makeText(EditUserInfoActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// On a network or HTTP error nothing is written locally. The row text set by the
			// action sheet stays until onResume refreshes it from the app's baby info.
			mDialog.dismiss();
			Toast.makeText(EditUserInfoActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置悬浮Menu可见
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_edit_user_info_layout);
		mApp = (MobileApplication) this.getApplication();
		mController = mApp.getController();
		// App-wide preferences supply the area and hospital names shown by initialize. The second
		// preferences file is keyed by the user's mobile number.
		spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
		spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
		
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		
		// The extras bundle may be absent, in which case bFromHome stays false and the screen
		// behaves as a normal edit screen.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			bFromHome = bundle.getBoolean("fromHome", false);
		}
		
		initActionBar();
		initControl();
		
		// Registered here and removed in onDestroy, so an exitApp broadcast finishes this screen
		// while it exists.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	/** 初始化ActionBar */
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_edit_user_info_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);// 改用自定义ActionBar
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			
			mActionBarView = new ActionBarView(this);
			
			// Normal mode shows the backTitle extra (-1 if missing) and finishes on the left
			// click. fromHome mode uses the input title and sets no left click listener.
			if(!bFromHome) {
				mActionBarView.setTitle(R.string.activity_edit_user_info_title);
				mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
				mActionBarView.setLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
			} else {
				mActionBarView.setTitle(R.string.activity_input_user_info_title);
				mActionBarView.setLeftIcon(-1);
			}
			
			actionBar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {
		// The complete button and edit note exist in the layout but are only shown and wired when
		// the screen is opened from home.
		if(bFromHome) {
			btnComplete = (Button) findViewById(R.id.btn_user_info_complete);
			btnComplete.setVisibility(View.VISIBLE);
			btnComplete.setOnClickListener(this);
			TextView editNote = (TextView)findViewById(R.id.tv_user_info_edit_note);
			editNote.setVisibility(View.VISIBLE);
		}

		mMotherStatusTxt = (TextView) findViewById(R.id.tv_mother_status);
		// PregnancyStatus 2 shows the pregnant label; any other value shows the baby label.
		if (mApp.getUserInfo().PregnancyStatus == 2) {
			mMotherStatusTxt.setText(getString(R.string.mother_status_pregnant));
		} else {
			mMotherStatusTxt.setText(getString(R.string.mother_status_baby));
		}
		mMotherStatusLayout = findViewById(R.id.layout_mother_status);
		mMotherStatusLayout.setOnClickListener(this);

		// The mobile row is display-only and gets no click listener.
		mMobile = (TextView) findViewById(R.id.tv_mobile);

		mName = (TextView) findViewById(R.id.tv_mother_name);
		mNameLayout = findViewById(R.id.layout_mother_name);
		mNameLayout.setOnClickListener(this);

		mRegion = (TextView) findViewById(R.id.tv_region);
		mRegionLayout = findViewById(R.id.layout_region);
		mRegionLayout.setOnClickListener(this);

		mHospital = (TextView) findViewById(R.id.tv_hospital);
		mHospitalLayout = findViewById(R.id.layout_hospital);
		mHospitalLayout.setOnClickListener(this);

		mEarlyOutHospital = (TextView) findViewById(R.id.tv_early_out_hospital);
		mEarlyOutHospitalLayout = findViewById(R.id.layout_early_out_hospital);
		mEarlyOutHospitalLayout.setOnClickListener(this);

		mHadJaundice = (TextView) findViewById(R.id.tv_had_jaundice);
		mHadJaundiceLayout = findViewById(R.id.layout_had_jaundice);
		mHadJaundiceLayout.setOnClickListener(this);

		mNickname = (TextView) findViewById(R.id.tv_nick_name);
		mNicknameLayout = findViewById(R.id.layout_nick_name);
		mNicknameLayout.setOnClickListener(this);

		mSex = (TextView) findViewById(R.id.tv_sex);
		mSexLayout = findViewById(R.id.layout_sex);
		mSexLayout.setOnClickListener(this);

		mGestationalAge = (TextView) findViewById(R.id.tv_gestational_age);
		mGestationalAgeLayout = findViewById(R.id.layout_gestational_age);
		mGestationalAgeLayout.setOnClickListener(this);

		mBrithday = (TextView) findViewById(R.id.tv_birthday);
		mBrithdayLayout = findViewById(R.id.layout_brithday);
		mBrithdayLayout.setOnClickListener(this);

		mFeedType = (TextView) findViewById(R.id.tv_feed_type);
		mFeedTypeLayout = findViewById(R.id.layout_feed_type);
		mFeedTypeLayout.setOnClickListener(this);

		mBornWeight = (TextView) findViewById(R.id.tv_born_weight);
		mBornWeightLayout = findViewById(R.id.layout_born_weight);
		mBornWeightLayout.setOnClickListener(this);

		mWeightDecline = (TextView) findViewById(R.id.tv_weight_decline);
		mWeightDeclineLayout = findViewById(R.id.layout_weight_decline);
		mWeightDeclineLayout.setOnClickListener(this);

		mHeadBlood = (TextView) findViewById(R.id.tv_head_blood);
		mHeadBloodLayout = findViewById(R.id.layout_head_blood);
		mHeadBloodLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_user_info_complete:
			// CheckUserInfo returns 0 when the profile is complete, otherwise a string resource id
			// that is shown as the toast. Only a complete profile closes the screen.
			int muserinfo = mApp.CheckUserInfo();
			if (muserinfo != 0) {
				Toast.makeText(this, muserinfo, Toast.LENGTH_SHORT).show();
				return;
			} else {
				this.finish();
			}
			break;
		case R.id.layout_mother_status:
			intent = new Intent(EditUserInfoActivity.this, SelectStatusActivity.class);
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			intent.putExtra("fromEdit", true);
			// Started for a result, with this request code, so onActivityResult can close this
			// screen when the chosen status is 2.
			startActivityForResult(intent, 0x3039);
			break;
		case R.id.layout_mother_name:
			intent = new Intent(EditUserInfoActivity.this, EditInfoActivity.class);
			intent.putExtra("title", R.string.activity_edit_user_info_mother_name);
			// Name and nickname both open EditInfoActivity, told apart by type 6 and 4. Each
			// passes its current text as content.
			intent.putExtra("type", 6);
			intent.putExtra("content", mName.getText().toString());
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			startActivity(intent);
			break;
		case R.id.layout_region:
			intent = new Intent(EditUserInfoActivity.this, ProvinceActivity.class);
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			intent.putExtra("type", 100);
			startActivity(intent);
			break;
		case R.id.layout_hospital:
			// A hospital list needs an area. An empty AreaId or "0" stops here with a toast;
			// otherwise the area id is passed as CityID.
			if (Util.isEmpty(mApp.getBabyInfo().AreaId) || mApp.getBabyInfo().AreaId.equals("0")) {
				Toast.makeText(this, R.string.select_area_first, Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(EditUserInfoActivity.this, HospitalActivity.class);
			intent.putExtra("CityID", mApp.getBabyInfo().AreaId);
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			intent.putExtra("type", 100);
			startActivity(intent);
			break;
		case R.id.layout_early_out_hospital:
			ActionSheetView.createBuilder(this, getFragmentManager()).setCancelButtonTitle(getResources().getString(R.string.cancel))
					.setOtherButtonTitles("是", "否").setCancelableOnTouchOutside(true).setListener(new ActionSheetView.ActionSheetViewListener() {
	
						@Override
						public void onDismiss(ActionSheetView actionSheet, boolean isCancel) {
						}
	
						@Override
						public void onOtherButtonClick(ActionSheetView actionSheet, int index) {
							mEarlyOutHospital.setText(actionSheet.getButtonTitleAtIndex(index));
							// The option title is mapped back to a code: the literal "是" gives "1"
							// and the other option gives "0". mChangeType is set before
							// changeBabyInfo because both that method and the response handler
							// pick the field from it.
							mEarlyOutHospitalID = "是".equals(mEarlyOutHospital.getText().toString().trim()) ? "1" : "0";
							mChangeType = 1;
							changeBabyInfo();
						}
					}).show();
			break;
		case R.id.layout_had_jaundice:
			ActionSheetView.createBuilder(this, getFragmentManager()).setCancelButtonTitle(getResources().getString(R.string.cancel))
					.setOtherButtonTitles("是", "否").setCancelableOnTouchOutside(true).setListener(new ActionSheetView.ActionSheetViewListener() {
	
						@Override
						public void onDismiss(ActionSheetView actionSheet, boolean isCancel) {
						}
	
						@Override
						public void onOtherButtonClick(ActionSheetView actionSheet, int index) {
							mHadJaundice.setText(actionSheet.getButtonTitleAtIndex(index));
							mHadJaundiceID = "是".equals(mHadJaundice.getText().toString().trim()) ? "1" : "0";
							mChangeType = 2;
							changeBabyInfo();
						}
					}).show();
			break;
		case R.id.layout_nick_name:
			intent = new Intent(EditUserInfoActivity.this, EditInfoActivity.class);
			intent.putExtra("title", R.string.activity_edit_user_info_nick_name);
			intent.putExtra("type", 4);
			intent.putExtra("content", mNickname.getText().toString());
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			startActivity(intent);
			break;
		case R.id.layout_sex:
			ActionSheetView.createBuilder(this, getFragmentManager()).setCancelButtonTitle(getResources().getString(R.string.cancel))
					.setOtherButtonTitles(getResources().getString(R.string.boy), getResources().getString(R.string.girl)).setCancelableOnTouchOutside(true)
					.setListener(new ActionSheetView.ActionSheetViewListener() {
	
						@Override
						public void onDismiss(ActionSheetView actionSheet, boolean isCancel) {
						}
	
						@Override
						public void onOtherButtonClick(ActionSheetView actionSheet, int index) {
							mSex.setText(actionSheet.getButtonTitleAtIndex(index));
							// The sex code is "1" only when the chosen title equals the literal
							// "男", else "0". initialize reverses this, showing "女" for "0" and "男"
							// for anything else, including null.
							mSexID = "男".equals(mSex.getText().toString().trim()) ? "1" : "0";
							mChangeType = 3;
							changeBabyInfo();
						}
					}).show();
			break;
		case R.id.layout_gestational_age:
			// BirthdayActivity serves three rows, chosen by type: 1 gestational age, 0 birthday, 2
			// birth weight.
			intent = new Intent(EditUserInfoActivity.this, BirthdayActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("title", R.string.activity_edit_user_info_gestational_age);
			intent.putExtra("content", mGestationalAge.getText().toString());
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			startActivity(intent);
			break;
		case R.id.layout_brithday:
			intent = new Intent(EditUserInfoActivity.this, BirthdayActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("title", R.string.activity_edit_user_info_birthday);
			intent.putExtra("content", mBrithday.getText().toString());
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			startActivity(intent);
			break;
		case R.id.layout_feed_type:
			ActionSheetView.createBuilder(this, getFragmentManager()).setCancelButtonTitle(getResources().getString(R.string.cancel))
					.setOtherButtonTitles(getResources().getString(R.string.feed_type_1), getResources().getString(R.string.feed_type_2),
							getResources().getString(R.string.feed_type_3)).setCancelableOnTouchOutside(true)
					.setListener(new ActionSheetView.ActionSheetViewListener() {
	
						@Override
						public void onDismiss(ActionSheetView actionSheet, boolean isCancel) {
						}
	
						@Override
						public void onOtherButtonClick(ActionSheetView actionSheet, int index) {
							mFeedType.setText(actionSheet.getButtonTitleAtIndex(index));
							// Feed codes are not in button order: feed_type_1 maps to "0",
							// feed_type_2 to "2", and anything else (feed_type_3) to "1".
							// initialize uses the same table in reverse.
							mFeedTypeID = getResources().getString(R.string.feed_type_1).equals(mFeedType.getText().toString().trim()) ? "0" : getResources()
									.getString(R.string.feed_type_2).equals(mFeedType.getText().toString().trim()) ? "2" : "1";
							mChangeType = 4;
							changeBabyInfo();
						}
					}).show();
			break;
		case R.id.layout_born_weight:
			intent = new Intent(EditUserInfoActivity.this, BirthdayActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("title", R.string.activity_edit_user_info_born_weight);
			intent.putExtra("content", mBornWeight.getText().toString());
			intent.putExtra("backTitle", R.string.activity_edit_user_info_title);
			startActivity(intent);
			break;
		case R.id.layout_weight_decline:
			ActionSheetView.createBuilder(this, getFragmentManager()).setCancelButtonTitle(getResources().getString(R.string.cancel))
					.setOtherButtonTitles("是", "否").setCancelableOnTouchOutside(true).setListener(new ActionSheetView.ActionSheetViewListener() {
	
						@Override
						public void onDismiss(ActionSheetView actionSheet, boolean isCancel) {
						}
	
						@Override
						public void onOtherButtonClick(ActionSheetView actionSheet, int index) {
							mWeightDecline.setText(actionSheet.getButtonTitleAtIndex(index));
							mWeightDeclineID = "是".equals(mWeightDecline.getText().toString().trim()) ? "1" : "0";
							mChangeType = 5;
							changeBabyInfo();
						}
					}).show();
			break;
		case R.id.layout_head_blood:
			ActionSheetView.createBuilder(this, getFragmentManager()).setCancelButtonTitle(getResources().getString(R.string.cancel))
					.setOtherButtonTitles("是", "否").setCancelableOnTouchOutside(true).setListener(new ActionSheetView.ActionSheetViewListener() {
	
						@Override
						public void onDismiss(ActionSheetView actionSheet, boolean isCancel) {
						}
	
						@Override
						public void onOtherButtonClick(ActionSheetView actionSheet, int index) {
							mHeadBlood.setText(actionSheet.getButtonTitleAtIndex(index));
							mHeadBloodID = "是".equals(mHeadBlood.getText().toString().trim()) ? "1" : "0";
							mChangeType = 6;
							changeBabyInfo();
						}
					}).show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data, such as a cancelled one, is ignored.
		if (data == null) {
			return;
		}

		switch (requestCode) {
		case 0x3039:
			// A missing status defaults to 0; only status 2 closes this screen.
			int status = data.getIntExtra("status", 0);
			if (status == 2) {
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 修改宝宝信息
	private void changeBabyInfo() {
		// Does nothing unless an action sheet has set mChangeType to 1 through 6. The request
		// always carries BabyId plus exactly one changed field.
		if (mChangeType > 0 && mChangeType <= 6) {
			RequestParams params = new RequestParams();
			params.put("BabyId", mApp.getBabyInfo().BabyInfoId);
			switch (mChangeType) {
			case 1:
				params.put("EarlyDischarge", mEarlyOutHospitalID);
				break;
			case 2:
				params.put("PhotoTherapy", mHadJaundiceID);
				break;
			case 3:
				params.put("SexId", mSexID);
				break;
			case 4:
				params.put("Feeding", mFeedTypeID);
				break;
			case 5:
				params.put("LossWeight", mWeightDeclineID);
				break;
			case 6:
				params.put("Hematoma", mHeadBloodID);
				break;
			}
			
			// The dialog is assigned before the post because the shared handler dismisses mDialog
			// on both success and failure.
			mDialog = DialogUtil.showIndeterminateProgressDialog(EditUserInfoActivity.this, R.string.submitting);
			// Parameters are sent as the string form of RequestParams to the BabyInfos.Update
			// method, and the reply goes to the shared handler.
			HttpPostRequest.post(EditUserInfoActivity.this, "BabyInfos.Update", params.toString(), mAsyncHttpResponseHandler);
		}
	}

	/**
	 * Posts the code with the stored user id to UserInfos.Update. Both response callbacks are
	 * empty, so the result is not checked.
	 */
	private void updateUserColorCardCode(String code) {
		RequestParams params = new RequestParams();
		params.put("userId", Constants.strMyInfoId);
		params.put("code", code);
		HttpPostRequest.post(EditUserInfoActivity.this, "UserInfos.Update", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so rows edited in the screens started from
		// onClick are refreshed from the app's current data.
		initialize();
	}

	private void initialize() {
		// If either the user or the baby info is missing, the rows keep their previous text.
		if(null == mApp.getUserInfo() || null == mApp.getBabyInfo()) {
			return; 
		}
		
		BabyInfoItem babyInfoItem = mApp.getBabyInfo();

		mMobile.setText(Constants.strMyMobile);
		mName.setText(mApp.getUserInfo().Name);
		mRegion.setText(spAppSet.getString(Constants.AreaName, ""));
		mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
		// Yes/no codes display as follows: empty or null gives a blank row, "0" gives "否", and any
		// other value gives "是".
		mEarlyOutHospital.setText(Util.isEmpty(babyInfoItem.EarlyDischarge) ? "" : "0".equals(babyInfoItem.EarlyDischarge) ? "否" : "是");
		mHadJaundice.setText(Util.isEmpty(babyInfoItem.PhotoTherapy) ? "" : "0".equals(babyInfoItem.PhotoTherapy) ? "否" : "是");
		mNickname.setText(babyInfoItem.NiceName);
		mBrithday.setText(babyInfoItem.Birthday);
		mSex.setText("0".equals(babyInfoItem.SexId) ? "女" : "男");
		mGestationalAge.setText(babyInfoItem.GestationalAge);
		babyInfoItem = mApp.getBabyInfo();
		mFeedType.setText(Util.isEmpty(babyInfoItem.Feeding) ? "":("0".equals(babyInfoItem.Feeding) ?  getResources().getString(R.string.feed_type_1):
																	("2".equals(babyInfoItem.Feeding) ? getResources().getString(R.string.feed_type_2) : getResources().getString(R.string.feed_type_3))));
				
		// A missing weight or the exact string "0.0" shows blank. Otherwise the unit is appended,
		// so "3.2" becomes "3.2 " followed by the weight unit.
		if (Util.isEmpty(babyInfoItem.BornWeight) || babyInfoItem.BornWeight.equals("0.0")) {
			mBornWeight.setText("");
		} else {
			mBornWeight.setText(babyInfoItem.BornWeight + " " + getString(R.string.activity_growth_weight_default_unit));
		}
		
		mWeightDecline.setText(Util.isEmpty(babyInfoItem.LossWeight) ? "" : "0".equals(babyInfoItem.LossWeight) ? "否" : "是");
		mHeadBlood.setText(Util.isEmpty(babyInfoItem.Hematoma) ? "" : "0".equals(babyInfoItem.Hematoma) ? "否" : "是");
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only in fromHome mode. The first back press shows a toast and records the time, and a
		// second press within 2000 ms exits. Example: presses at 10000 and 11500 ms differ by
		// 1500, so the app exits. Because mLastTimeMillis starts at 0, the first press only shows
		// the toast.
		if(bFromHome && keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mLastTimeMillis) > 2000) {
				mLastTimeMillis = System.currentTimeMillis();
				Toast.makeText(EditUserInfoActivity.this, R.string.activity_main_exit_confirm, Toast.LENGTH_SHORT).show();
			} else {
				exitApp();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Time, in milliseconds, of the last back press that showed the exit toast.
	 */
	private long mLastTimeMillis = 0;

	public void exitApp() {
		// Broadcasts finish-all to every registered screen, this one included. After a 300 ms
		// delay on this thread, it closes the database and kills the process.
		mApp.getDispatcher().sendMessage(mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 关闭数据库
				mController.getDBController().closeDB();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.gc();// GC收集器回收内存
			}
		}, 300);
	}

	@Override
	public void handleUIEvent(Message msg) {
		// Only the finish-all event is handled, and it closes this screen.
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		}
	}
}
