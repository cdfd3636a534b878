/*
 * Shows the signed-in mother's profile tab: area, hospital, phone, bound doctor and pregnancy
 * countdown texts read from shared preferences and the local database, plus rows that open the
 * related screens, share the app through WeChat, or log out. onAttach caches the application,
 * controller and both preference files, which every later step depends on. onActivityCreated
 * checks that the session data for the current role exists and sends the user to login if it does
 * not. Each onResume rebuilds the views through initControl and re-registers the UI event
 * listener, which onPause removes again. Clicks are routed by view ID in onClick.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.share.ShareDialog;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.activity.AboutMeActivity;
import com.sytetec.nuzad.ui.activity.AbresignActivity;
import com.sytetec.nuzad.ui.activity.BindDoctorInfoActivity;
import com.sytetec.nuzad.ui.activity.FeedbackActivity;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PregnantRecordActivity;
import com.sytetec.nuzad.ui.activity.QuickeningSettingActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.zxing.CaptureActivity;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;

/**
 * Is the fragment for the "me" tab of MainActivity; it is its own click listener and UI event
 * listener, so every row registered in initControl arrives at onClick.
 */
public class PregnantMeFragment extends Fragment implements View.OnClickListener,
		UIEventListener {

	private MainActivity mAttach = null;

	/**
	 * 窗口.
	 */
	private View mContainer = null;
	private TextView mTextLocation = null;
	private TextView mTextHospital = null;
	private TextView mTextCalendar = null;
	private TextView mNextAntenatalCareDate = null;
	private TextView mTextBabyBornDay = null;
	private TextView mTextDoctor = null;
	private TextView mMobile;
	private View mHealthRecordLayout;
	private View mFeedbackLayout;
	private View mShareLayout;
	private View mRsignLayout;
	private View mAboutLayout;
	private View mExitLoginLayout;
	/**
	 * Holds the ID of the doctor shown in the "my doctor" row; it is passed as the "result" extra
	 * to the doctor info screen and is only set when a doctor relation exists.
	 */
	private String strDocotrID;

	private MobileApplication mApp;
	private HttpController mHttpController;
	private RequestHandle mRequestHandle;
	private Controller mController = null;
	private SharedPreferences spAppSet;
	/**
	 * Is opened under the name held in Constants.strMyMobile at attach time, so it reads the
	 * settings file of the user who was signed in when the fragment attached.
	 */
	private SharedPreferences spUserSet;

	// 微信
	private IWXAPI msgApi;
	private PayReq payReq;

	private DatePickerDialog mDatePickerDialog;

	private Date mCurrentDate;

	private Date mEndDate;

	private SimpleDateFormat simpleDateFormat;

	private String mBirthday;

	private Calendar mCalendar;

	private DatePickerDialog mDatePickerDialog2;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts without a check, so this fragment can only be attached to MainActivity;
		// setCurrentTab and onCreateMenu are used through this reference later.
		mAttach = (MainActivity) activity;
		mApp = (MobileApplication) mAttach.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		spAppSet = mAttach.getSharedPreferences(Constants.APP_SET,
				Context.MODE_PRIVATE);
		spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile,
				Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the WeChat API handle used by sendShareReq; the app must be registered before
		// any request is sent.
		msgApi = WXAPIFactory.createWXAPI(mAttach, null);
		msgApi.registerApp("YOUR_WEIXIN_APP_ID");
		payReq = new PayReq();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pregnant_me_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Decides whether the session is usable: role -1 always restarts; role 0 needs both user
		// and baby info; role 1 needs doctor info; any other role value is accepted as is. For
		// example, role 0 with baby info null sets bRestart.
		int nRole = mApp.getRoleType();
		boolean bRestart = false;
		if (nRole != -1) {
			if (nRole == 0) {
				if (mApp.getUserInfo() == null || mApp.getBabyInfo() == null) {
					bRestart = true;
				}
			} else if (nRole == 1) {
				if (mApp.getDoctorInfo() == null) {
					bRestart = true;
				}
			}
		} else {
			bRestart = true;
		}

		// Clears all cached session objects before opening login, so the next login starts with no
		// stale data, and switches MainActivity back to the first tab.
		if (bRestart) {
			mApp.setBabyInfo(null);
			mApp.setDoctorInfo(null);
			mApp.setUserInfo(null);
			Intent intent = new Intent(mAttach, LoginActivity.class);
			mAttach.startActivity(intent);
			mAttach.setCurrentTab(0);
		}
	}

	/**
	 * Runs on every resume, so the views are refreshed with the latest preference and database
	 * values each time the tab comes back into view. It must run after onResume has checked that
	 * user info is not null, since the phone number is read from it directly.
	 */
	private void initControl() {
		mContainer = getView();
		mTextLocation = (TextView) mContainer.findViewById(R.id.tv_location);
		mTextHospital = (TextView) mContainer.findViewById(R.id.tv_hospital);
		mTextCalendar = (TextView) mContainer.findViewById(R.id.tv_calendar);
		mNextAntenatalCareDate = (TextView) mContainer
				.findViewById(R.id.tv_next_antenatal_care_day);
		mTextBabyBornDay = (TextView) mContainer
				.findViewById(R.id.tv_baby_born_day);

		// Falls back to an empty string when the area or hospital name has never been saved.
		mTextLocation.setText(spAppSet.getString(Constants.AreaName, ""));
		mTextHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
		mMobile = (TextView) mContainer.findViewById(R.id.tv_mobile);
		mMobile.setText(mApp.getUserInfo().MobilePhone);
		mDoctorLayout = mContainer.findViewById(R.id.layout_my_doctor);
		mDoctorLayout.setOnClickListener(this);
		mTextDoctor = (TextView) mContainer.findViewById(R.id.tv_my_doctor);
		mTextDoctor.setOnClickListener(this);
		mDoctorImgLayout = mContainer.findViewById(R.id.layout_im_my_doctor);
		mDoctorImgLayout.setOnClickListener(this);

		RelationDoctorGroup mRelationDoctorGroupService = mController
				.getDBController().getMotherRelativeServiceInfo();
		RelationDoctorGroup mRelationDoctorGroupMonitor = mController
				.getDBController().getMotherRelativeDoctorInfo();
		// Resets the binding flag each time, so a relation removed from the database is reflected
		// on the next resume.
		bBindDoctor = false;
		// Prefers the monitoring doctor over the service doctor: if both relations exist, the
		// monitoring doctor's name and ID are shown; if neither exists, the row text and
		// strDocotrID keep their earlier values and bBindDoctor stays false.
		if (mRelationDoctorGroupMonitor != null) {
			mTextDoctor.setText(mRelationDoctorGroupMonitor.DoctorName);
			strDocotrID = mRelationDoctorGroupMonitor.DoctorId;
			bBindDoctor = true;
		} else if (mRelationDoctorGroupService != null) {
			mTextDoctor.setText(mRelationDoctorGroupService.DoctorName);
			strDocotrID = mRelationDoctorGroupService.DoctorId;
			bBindDoctor = true;
		}

		mHealthRecordLayout = mContainer
				.findViewById(R.id.layout_health_record);
		mHealthRecordLayout.setOnClickListener(this);

		mQuickeningSettingLayout = mContainer
				.findViewById(R.id.layout_quickening_setting);
		mQuickeningSettingLayout.setOnClickListener(this);

		mFeedbackLayout = mContainer.findViewById(R.id.layout_feedback);
		mFeedbackLayout.setOnClickListener(this);

		mShareLayout = mContainer.findViewById(R.id.layout_share);
		mShareLayout.setOnClickListener(this);

		mRsignLayout = mContainer.findViewById(R.id.layout_resign);
		mRsignLayout.setOnClickListener(this);

		mAboutLayout = mContainer.findViewById(R.id.layout_about);
		mAboutLayout.setOnClickListener(this);

		mExitLoginLayout = mContainer.findViewById(R.id.layout_exit_login);
		mExitLoginLayout.setOnClickListener(this);

		// Shows pregnancy status and the days left until the next antenatal visit and until birth
		// as stored strings; this code only displays them and does not compute them.
		mTextCalendar.setText(spUserSet.getString(Constants.PregnantStatusString,""));
		mNextAntenatalCareDate.setText(spUserSet.getString(Constants.AntenatalCareLeftDaysString,""));
		mTextBabyBornDay.setText(spUserSet.getString(Constants.BabyBornLeftDaysString,""));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers for the retry event only while the fragment is in the foreground; onPause
		// removes the same pair, so the two calls must stay matched.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);

		// Truncates today to midnight in hours, minutes and seconds so the stored date can be
		// compared with whole days.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		mCurrentDate = c.getTime();

		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Stops before reading DueDate or building the views when no user info is loaded, since
		// initControl would fail on the phone number.
		if (mApp.getUserInfo() == null) {
			return;
		}
		mBirthday = mApp.getUserInfo().DueDate;
		
		initActionBar();

		initControl();
	}

	@Override
	public void onPause() {
		super.onPause();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	private void initActionBar() {
		// Asks the host activity to set its menu title to the "me" tab string.
		mAttach.onCreateMenu(R.string.activity_main_tabhost_me);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	// 我的医生
	private View mDoctorLayout = null;
	private View mDoctorImgLayout = null;
	/**
	 * Uses the Boolean wrapper; it is compared with auto-unboxing in onClick and is never assigned
	 * null here.
	 */
	private Boolean bBindDoctor = false;
	private View mQuickeningSettingLayout = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Every child screen gets the "me" tab string as "backTitle", so it can label its back
		// action.
		case R.id.layout_quickening_setting:
			Intent intentQuickeningSettingActivity = new Intent(mAttach, QuickeningSettingActivity.class);
			intentQuickeningSettingActivity.putExtra("backTitle", R.string.activity_main_tabhost_me);
			startActivity(intentQuickeningSettingActivity);
			break;
		case R.id.layout_my_doctor: {
			// Without a bound doctor the row opens the QR scanner for a result with request code
			// 10245; with one it opens the doctor's info screen, passing the ID and "hide" as the
			// "hideButton" extra.
			if (!bBindDoctor) {
				Intent intent;

				// 绑定二维码
				intent = new Intent(mAttach, CaptureActivity.class);
				intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
				startActivityForResult(intent, 10245);
			} else {
				Intent intent = new Intent(mAttach,
						BindDoctorInfoActivity.class);
				intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
				intent.putExtra("hideButton", "hide");
				intent.putExtra("result", strDocotrID);
				startActivity(intent);
			}
		}
			break;
		case R.id.layout_im_my_doctor: {
			// Opens the scanner only when a doctor is already bound or the user's role is doctor;
			// otherwise a tap on this image does nothing.
			if (bBindDoctor || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
				Intent intent;

				// 绑定二维码
				intent = new Intent(mAttach, CaptureActivity.class);
				intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
				startActivityForResult(intent, 10245);
			}
		}
			break;
		case R.id.tv_my_doctor: {
			// Tapping the name text opens the doctor info only when bound; an unbound tap does
			// nothing, unlike the surrounding layout.
			if (bBindDoctor) {
				Intent intent = new Intent(mAttach,
						BindDoctorInfoActivity.class);
				intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
				intent.putExtra("hideButton", "hide");
				intent.putExtra("result", strDocotrID);
				startActivity(intent);
			}
		}
			break;
		case R.id.layout_health_record: {
			Intent intent = new Intent(mAttach, PregnantRecordActivity.class);
			intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
			startActivity(intent);
		}
			break;
		case R.id.layout_feedback: {
			Intent intent = new Intent(mAttach, FeedbackActivity.class);
			intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
			startActivity(intent);
		}
			break;
		case R.id.layout_share:
			// The share dialog reports the tapped item position, which sendShareReq turns into a
			// WeChat scene.
			new ShareDialog(mAttach, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					sendShareReq(position);
				}
			}).show();
			break;
		case R.id.layout_resign:
			Intent intentAbresignActivity = new Intent(mAttach, AbresignActivity.class);
			intentAbresignActivity.putExtra("backTitle", R.string.activity_main_tabhost_me);
			startActivity(intentAbresignActivity);
			break;
		case R.id.layout_about:
			Intent intentAboutMeActivity = new Intent(mAttach, AboutMeActivity.class);
			intentAboutMeActivity.putExtra("backTitle", R.string.activity_main_tabhost_me);
			startActivity(intentAboutMeActivity);
			break;
		case R.id.layout_exit_login:
			// Logout runs only after the two-button dialog confirms it.
			DialogUtil.showDialogTwoBtn(mAttach, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logout();
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the logout request and then clears the local session. The success and failure handlers
	 * do the same work, so the user is logged out locally whatever the server answers.
	 */
	private void logout() {
		RequestParams mRequestParams = new RequestParams();
		mRequestParams.put("userId", Constants.strMyInfoId);
		mRequestParams.put("userType", mApp.getRoleType());
		HttpPostRequest.post(mAttach, "Account.Logout",
				mRequestParams.toString(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							// Clears the role and session objects first, so a later
							// onActivityCreated sees role unknown and shows login.
							mApp.setRoleType(Constants.USER_TYPE_UNKNOW);
							mApp.setBabyInfo(null);
							mApp.setDoctorInfo(null);
							mApp.setUserInfo(null);
							if (mApp.getMainActivity() != null) {
								mApp.getMainActivity().finish();
							}
							mApp.setMainActivity(null);
							// Disconnects the IM engine after dropping the main activity
							// reference.
							mApp.getIMEngine().disConnect();

							// Empties the shared user ID and phone; strMyMobile also names the
							// user preference file opened on the next attach.
							Constants.strMyInfoId = "";
							Constants.strMyMobile = "";

							Intent intent = new Intent(mAttach,
									LoginActivity.class);
							startActivity(intent);
							// Finishes the host after starting login; mApp.getMainActivity() may
							// already have finished it above.
							mAttach.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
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

							Intent intent = new Intent(mAttach,
									LoginActivity.class);
							startActivity(intent);
							mAttach.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		}
	}

	private void sendShareReq(int flag) {
		// Checks in order that WeChat is installed, that it supports the API, and that the network
		// is up; the first failed check shows its toast and stops the share.
		if (!msgApi.isWXAppInstalled()) {
			Toast.makeText(mAttach, R.string.WXNotInstall, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (!msgApi.isWXAppSupportAPI()) {
			Toast.makeText(mAttach, R.string.WXNotSupport, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (!Util.isNetworkAvailable(mAttach)) {
			Toast.makeText(mAttach, R.string.home_text_no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}

		WXWebpageObject webPage = new WXWebpageObject();
		// Link, title and description come from app settings, with built-in defaults when no value
		// has been saved.
		webPage.webpageUrl = spAppSet.getString(Constants.ShareLink,
				"www.share.example");

		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = spAppSet.getString(Constants.ShareTitle, "哪吒保贝");
		msg.description = spAppSet.getString(Constants.ShareContent,"新生儿黄疸监护APP");
		msg.setThumbImage(BitmapFactory.decodeResource(mAttach.getResources(),R.drawable.logo_136x136));
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Uses the current time in milliseconds as the transaction tag, so each request gets its
		// own ID, e.g. "1700000000000".
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Position 0 shares to a chat session; any other position, such as 1, shares to the
		// timeline.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;

		// 调用api接口发送数据到微信
		msgApi.sendReq(req);
	}
}
