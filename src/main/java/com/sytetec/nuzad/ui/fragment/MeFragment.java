/*
 * Shows the "me" tab of the host MainActivity and shapes it for the signed-in role, mother or
 * doctor. onActivityCreated checks that the application object holds the profile data the role
 * needs; if not, it clears that data, opens LoginActivity and switches the host to tab 0. Each
 * onResume reloads payment values from the per-user preferences, shows a one-time payment result
 * dialog and rebuilds the views through initControl. Clicks open other activities such as the QR
 * scanner, doctor info, feedback and settings. The WeChat API created in onCreate sends share
 * messages, and payment requests once the server has returned payment parameters.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.DepartmentItem;
import com.sytetec.nuzad.http.item.PaymentInfoItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.share.ShareDialog;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.activity.AskForCardActivity;
import com.sytetec.nuzad.ui.activity.BindDoctorInfoActivity;
import com.sytetec.nuzad.ui.activity.FeedbackActivity;
import com.sytetec.nuzad.ui.activity.JoinExperiment;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PayRecordActivity;
import com.sytetec.nuzad.ui.activity.RelativeMotherActivity;
import com.sytetec.nuzad.ui.activity.SettingActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.zxing.CaptureActivity;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for UI_EVENT_PROGRESS_LIST_RETRY only between onResume and onPause, because the listener
 * is added and removed in those two callbacks.
 */
public class MeFragment extends Fragment implements OnClickListener, UIEventListener {
    /**
     * Set by a cast in onAttach, so attaching this fragment to any activity other than
     * MainActivity throws ClassCastException.
     */
    private MainActivity mAttach = null;

    private ActionBar mActionBar = null;
    private View mContainer = null;

    private TextView mTextLocation = null;
    private TextView mTextHospital = null;
    private TextView mTextCalendar = null;
    private TextView mTextDoctor = null;
    private RelativeLayout mDoctorLayout = null;
    private RelativeLayout mDoctorImgLayout = null;
    private View mDoctorDivider;
    private ImageView mDoct;

    private View mJoinLayout = null;
    private View mShareLayout = null;
    private View mFeedbackLayout = null;
    private View mSettingLayout = null;
    private TextView mMobile = null;

    private Controller mController;
    private HttpController mHttpController = null;
    private RequestHandle mRequestHandle = null;

    /**
     * App-wide preferences, read for the area and hospital names and for the share link, title and
     * description.
     */
    private SharedPreferences spAppSet = null;

    /**
     * Reset and recomputed on every initControl call, and set to true only when a mother has a
     * related doctor or service record. It decides whether the doctor rows open the scanner or the
     * doctor info screen.
     */
    private Boolean bBindDoctor = false;
    /**
     * Doctor id passed as the "result" extra to BindDoctorInfoActivity; it keeps its last value
     * when no relation is found.
     */
    private String strDocotrID = null;

    private View mAskForCardLayout = null;
    private View mAskForCardBottomLine=null;
    private View mAskForCardBottomLine2=null;
    
    /**
     * For mothers only one of the two pay rows is shown, chosen by the stored UserSource in
     * initControl; both rows lead to the same activity.
     */
    private RelativeLayout mPayPhoto = null;
    private RelativeLayout mPayPhotoForOffline = null;

    private MobileApplication mApp;

    //微信支付平台
    private IWXAPI msgApi = null;
    /**
     * Created in onCreate only for the mother role and filled field by field from the server's
     * payment info before it is sent.
     */
    private PayReq payReq = null;
    private String strOrderNo = null;
    /**
     * strCost, strValidity and strWxappInfoId are reloaded from spUserSet on each onResume for
     * mothers; strValidity becomes the remaining-days value after a successful payment.
     */
    private String strCost = null;
    private String strValidity = null;
    private String strWxappInfoId = null;
    
    /**
     * Per-user preferences file named by Constants.strMyMobile; onCreate opens it only for
     * mothers, so for other roles it stays null.
     */
    private SharedPreferences spUserSet;
    private int iPhotoCount = 0;
    
    private Dialog dialog = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = (MainActivity) activity;
        // The application object holds the role and profiles that every later step reads, and it
        // supplies the controller that gives the HTTP and database access.
        mApp = (MobileApplication) mAttach.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();

        spAppSet = mAttach.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is created with a null app id, so registerApp is called on the next line to bind
        // the id before any share or payment request.
        msgApi = WXAPIFactory.createWXAPI(mAttach, null);

        // 将应用的appId注册到微信
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        // Only mothers can pay, so only they get a PayReq and the per-user preferences.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            payReq = new PayReq();
            spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_me_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Boolean check = false;
        // Mothers pass only with both user and baby info and doctors only with doctor info; any
        // other known role passes, and the unknown role fails.
        if (mApp.getRoleType() != Constants.USER_TYPE_UNKNOW) {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                if (mApp.getUserInfo() != null && mApp.getBabyInfo() != null) {
                    check = true;
                } else {
                    check = false;
                }
            } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                if (mApp.getDoctorInfo() != null) {
                    check = true;
                } else {
                    check = false;
                }
            } else {
                check = true;
            }
        } else {
            check = false;
        }

        // On failure all three profile objects are cleared so nothing stale survives into the next
        // login, and the early return skips the action bar setup.
        if (!check) {
            mApp.setBabyInfo(null);
            mApp.setDoctorInfo(null);
            mApp.setUserInfo(null);
            mAttach.startActivity(new Intent(mAttach, LoginActivity.class));
            mAttach.setCurrentTab(0);
            return;
        }

        initActionBar();
    }

    private void initControl() {

        // getView is valid here because initControl runs from onResume, after onCreateView has
        // returned the layout.
        mContainer = getView();

        mDoct = (ImageView) mContainer.findViewById(R.id.ic_me_icon);
        mTextLocation = (TextView) mContainer.findViewById(R.id.tv_location);
        mTextHospital = (TextView) mContainer.findViewById(R.id.tv_hospital);
        mTextCalendar = (TextView) mContainer.findViewById(R.id.tv_calendar);

        // Empty defaults leave the labels blank when no area or hospital has been chosen.
        mTextLocation.setText(spAppSet.getString(Constants.AreaName, ""));
        mTextHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            try {

                // getBabyInfo is not null here, because onResume returns before initControl when a
                // mother has no baby info.
                String strBirthday = mApp.getBabyInfo().Birthday;
                if (strBirthday == null || strBirthday.isEmpty()) {
                    mTextCalendar.setText(R.string.me_unset);
                    
                } else {

                    SimpleDateFormat iso8601Format;

                    // A 19-character value matches the pattern with seconds; any other length is
                    // parsed with the minutes-only pattern, and a value that fits neither ends in
                    // the ParseException branch.
                    if (strBirthday.length() == 19) {
                        iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    } else {
                        iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    }

                    // An ISO-style "T" between date and time is replaced by a space so the value
                    // matches the space-separated patterns above.
                    if (strBirthday.indexOf("T") != -1) {
                        strBirthday = strBirthday.substring(0, strBirthday.indexOf("T")) + " " + strBirthday.substring(strBirthday.indexOf("T") + 1, strBirthday.length());
                    }

                    // parse throws ParseException on a malformed value, which the catch below
                    // turns into the "unset" text.
                    Date mBirthday = iso8601Format.parse(strBirthday);

                    Calendar mCalendar = Calendar.getInstance();
                    Calendar mBirthdayCalendar = Calendar.getInstance();
                    mBirthdayCalendar.setTime(mBirthday);

                    // Math.abs makes the count work whether the stored time is before or after
                    // now. Example: a gap of 90,000,000 ms gives 90,000,000 / 86,400,000 = 1 day,
                    // and the remaining 3,600,000 ms / 3,600,000 = 1 hour.
                    long lDiffTime = Math.abs(mBirthdayCalendar.getTimeInMillis() - mCalendar.getTimeInMillis());
                    // Integer division truncates, so 23 hours 59 minutes still counts as 0 days
                    // and 23 hours.
                    int iPregnancyDays = (int) (lDiffTime / (1000 * 60 * 60 * 24));
                    int iPregnancyHours = (int) (lDiffTime % (1000 * 60 * 60 * 24) / (1000 * 60 * 60));
                    mTextCalendar.setText(String.format(getString(R.string.fragment_home_welcom_monther), iPregnancyDays, iPregnancyHours));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                mTextCalendar.setText(R.string.me_unset);
            }

        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {

            mDoct.setImageResource(R.drawable.ic_me_consultion);
            // getDoctorInfo is not null here for the same reason as the baby info: the onResume
            // guard. A department missing from the local database leaves the calendar label
            // unchanged.
            DepartmentItem departmentItem = mController.getDBController().getDepartmentById(mApp.getDoctorInfo().DepartmentId);
            if (departmentItem != null) {
                mTextCalendar.setText(departmentItem.DepartmentName);
            }

        }

        mDoctorDivider = mContainer.findViewById(R.id.divider);
        mTextDoctor = (TextView) mContainer.findViewById(R.id.tv_my_doctor);
        mTextDoctor.setOnClickListener(this);
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            RelationDoctorGroup serviceInfo = mController.getDBController().getMotherRelativeServiceInfo();
            RelationDoctorGroup doctorInfo = mController.getDBController().getMotherRelativeDoctorInfo();
            bBindDoctor = false;

            // A related doctor wins over a related service record; with neither, the label keeps
            // its layout text and bBindDoctor stays false.
            if (doctorInfo != null) {
                mTextDoctor.setText(doctorInfo.DoctorName);
                strDocotrID = doctorInfo.DoctorId;
                bBindDoctor = true;
            } else if (serviceInfo != null) {
                mTextDoctor.setText(serviceInfo.DoctorName);
                strDocotrID = serviceInfo.DoctorId;
                bBindDoctor = true;
            }
        }
        mDoctorLayout = (RelativeLayout) mContainer.findViewById(R.id.layout_my_doctor);
        mDoctorLayout.setOnClickListener(this);
        mDoctorImgLayout = (RelativeLayout) mContainer.findViewById(R.id.layout_im_my_doctor);
        mDoctorImgLayout.setOnClickListener(this);
        // Both roles get the doctor row with a 20 dp left divider margin. Doctors also get the row
        // relabelled with me_connect_doctor and the doctor name hidden, because the row is used to
        // scan rather than to show a bound doctor.
        if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            mDoctorLayout.setVisibility(View.VISIBLE);
            LayoutParams params = (LayoutParams) mDoctorDivider.getLayoutParams();
            params.setMargins(Util.dip2px(mAttach, 20), 0, 0, 0);
            mDoctorDivider.setLayoutParams(params);
            ((TextView) mContainer.findViewById(R.id.txt_02)).setText(R.string.me_connect_doctor);
            mTextDoctor.setVisibility(View.GONE);
        } else if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            mDoctorLayout.setVisibility(View.VISIBLE);
            LayoutParams params = (LayoutParams) mDoctorDivider.getLayoutParams();
            params.setMargins(Util.dip2px(mAttach, 20), 0, 0, 0);
            mDoctorDivider.setLayoutParams(params);
        }

        // 医生的“我的患者”：关联妈妈统计
        View patientLayout = mContainer.findViewById(R.id.layout_my_patient);
        patientLayout.setOnClickListener(this);
        // The patient row, which opens the list of related mothers, is shown only to doctors.
        patientLayout.setVisibility(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR ? View.VISIBLE : View.GONE);

        mJoinLayout = mContainer.findViewById(R.id.layout_join);
        mJoinLayout.setOnClickListener(this);
        // Hidden first and then shown for doctors, so every other role ends with the row gone.
        mJoinLayout.setVisibility(View.GONE);
        if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            mJoinLayout.setVisibility(View.VISIBLE);
        }

        mShareLayout = mContainer.findViewById(R.id.layout_share);
        mShareLayout.setOnClickListener(this);
        mFeedbackLayout = mContainer.findViewById(R.id.layout_feedback);
        mFeedbackLayout.setOnClickListener(this);
        mSettingLayout = mContainer.findViewById(R.id.layout_setting);
        mSettingLayout.setOnClickListener(this);
        mMobile = (TextView) mContainer.findViewById(R.id.tv_mobile);
        // The null checks leave the layout's own text in place when the profile for the role is
        // missing.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null) {
            mMobile.setText(mApp.getUserInfo().MobilePhone);
        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && mApp.getDoctorInfo() != null) {
            mMobile.setText(mApp.getDoctorInfo().MobilePhone);
        }

        mAskForCardLayout = mContainer.findViewById(R.id.layout_ask_for_card);
        mAskForCardBottomLine = mContainer.findViewById(R.id.ask_for_card_bottom_line);
        mAskForCardBottomLine2 = mContainer.findViewById(R.id.ask_for_card_bottom_line2);
        mAskForCardLayout.setOnClickListener(this);
        mPayPhoto = (RelativeLayout) mContainer.findViewById(R.id.layout_pay_photo);
        mPayPhoto.setOnClickListener(this);
        mPayPhotoForOffline = (RelativeLayout) mContainer.findViewById(R.id.layout_pay_photo_for_offline);
        mPayPhotoForOffline.setOnClickListener(this);

        // Doctors lose the mother's pay row, and the divider under the ask-for-card row switches
        // to the second line variant.
        if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            mPayPhoto.setVisibility(View.GONE);
            mAskForCardBottomLine.setVisibility(View.GONE);
            mAskForCardBottomLine2.setVisibility(View.VISIBLE);
        } else if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            mPayPhoto.setVisibility(View.VISIBLE);
            mAskForCardBottomLine.setVisibility(View.VISIBLE);
            mAskForCardBottomLine2.setVisibility(View.GONE);
            // A stored UserSource of "offline" hides the ask-for-card row and the normal pay row
            // and shows the offline pay row. Any other value, including the empty default, shows
            // the online rows.
            String strUserSource = spUserSet.getString("UserSource", "");
            if(strUserSource.equals("offline")){
                mAskForCardLayout.setVisibility(View.GONE);
                mPayPhoto.setVisibility(View.GONE);
                mPayPhotoForOffline.setVisibility(View.VISIBLE);
            }else{
                mAskForCardLayout.setVisibility(View.VISIBLE);
                mPayPhoto.setVisibility(View.VISIBLE);
                mPayPhotoForOffline.setVisibility(View.GONE);
            }
        }
        
        
    }

    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause so the controller never dispatches to a paused
        // fragment.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
        if(dialog != null){
            dialog.dismiss();
        }
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            // The stored amount is an integer of hundredths, divided by 100.0f for display: 1990
            // becomes "19.9", and the default 0 becomes "0.0".
            strCost = String.valueOf(spUserSet.getInt(Constants.NuzadPayMoney, 0) / 100.0f);
            strValidity = spUserSet.getString(Constants.NuzadPayValidity, "");
            // "0" is the fallback id sent to the server when no WeChat app info id is stored.
            strWxappInfoId = spUserSet.getString(Constants.NuzadPayWxappInfoId, "0");
            iPhotoCount = spUserSet.getInt(Constants.JaundiceTakePhotoCounts, 0);
        }
        
        // Runs before the profile guard, so a pending payment result is shown even when the views
        // are not rebuilt.
        processPayComplete();
        // Skips initControl when the role's profile is missing, since initControl reads baby or
        // doctor info without null checks.
        if ((mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getBabyInfo() == null) || (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && mApp.getDoctorInfo() == null)) {
            return;
        }
        initControl();
    }
    
    /**
     * Consumes the static payment result flag: it clears the flag on first read so the result
     * dialog appears once per result. A return code of 0 counts as success.
     */
    private void processPayComplete() {
        Boolean bProcessed = false;
        String strMessage = "";
        
        if (Constants.bMsgPayReturnFirst) {
            bProcessed = true;
            Constants.bMsgPayReturnFirst = false;
            if (Constants.iMsgPayReturnCode == 0) {
                strMessage = getString(R.string.MsgPayReturnSuccess);
            } else {
                strMessage = getString(R.string.MsgPayReturnFailed);
            }
            DialogUtil.showDialogMsgPayReturn(mAttach, strMessage);
        }
        
        // On success the pay state is stored as 2 and the remaining days take the validity loaded
        // in onResume; the two values are written in two separate commits.
        if (bProcessed && Constants.iMsgPayReturnCode == 0) {
            spUserSet.edit().putInt(Constants.NuzadPayState, 2).commit();
            spUserSet.edit().putString(Constants.NuzadPayRemainingDays, strValidity).commit();
        }
    }

    public void onPause() {
        super.onPause();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    private void initActionBar() {
        // Gives the host's menu and title the "me" tab text and hides the left action bar icon
        // while this tab is shown.
        mAttach.onCreateMenu(R.string.activity_main_tabhost_me);
        mAttach.hideActionBarLeftIcon();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();


    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        
            case R.id.layout_im_my_doctor:
                {
                    // Mothers reach the scanner from this icon only once they are bound to a
                    // doctor; doctors always can. The scanner is started with request code 10245
                    // and gets the back title as an extra.
                    if (bBindDoctor || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                        intent = new Intent(mAttach, CaptureActivity.class);
                        intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                        startActivityForResult(intent, 10245);
                    }
                    break;
                }
            case R.id.layout_my_patient:
                if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                    intent = new Intent(mAttach, RelativeMotherActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                    startActivity(intent);
                }
                break;
            case R.id.layout_my_doctor:
                // An unbound mother is sent to the scanner to bind a doctor; once bound, she sees
                // the doctor's info with its button hidden through the "hideButton" extra.
                if (!bBindDoctor) {
                    intent = new Intent(mAttach, CaptureActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                    startActivityForResult(intent, 10245);
                } else {
                    intent = new Intent(mAttach, BindDoctorInfoActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                    intent.putExtra("hideButton", "hide");
                    intent.putExtra("result", strDocotrID);
                    startActivity(intent);
                }
                break;
            case R.id.tv_my_doctor:
                // The name label only acts once a doctor is bound, because before that it has no
                // id to show.
                if (bBindDoctor) {
                    intent = new Intent(mAttach, BindDoctorInfoActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                    intent.putExtra("hideButton", "hide");
                    intent.putExtra("result", strDocotrID);
                    startActivity(intent);
                }
                break;
            case R.id.layout_join:
                if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                    intent = new Intent(mAttach, JoinExperiment.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                    startActivity(intent);
                }
                break;
            case R.id.layout_share:
                // The dialog's clicked position is passed on unchanged; sendShareReq treats
                // position 0 as chat and any other as timeline.
                new ShareDialog(mAttach, new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        sendShareReq(position);

                    }
                }).show();

                break;
            case R.id.layout_feedback:
                intent = new Intent(mAttach, FeedbackActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                startActivity(intent);
                break;
            // Both pay rows fall through to the same branch and open the payment records, for
            // mothers only.
            case R.id.layout_pay_photo:
            case R.id.layout_pay_photo_for_offline:
            	if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER){
                    intent = new Intent(mAttach, PayRecordActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                    startActivity(intent);
            	}	
                break;
            case R.id.layout_ask_for_card:
                intent = new Intent(mAttach, AskForCardActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                startActivity(intent);
                break;
            case R.id.layout_setting:
                intent = new Intent(mAttach, SettingActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
        }
    }
    
    /**
     * Handles the reply to Payments.GetPaymentInfo. The body must be JSON whose ResultType equals
     * 1, and then ResultValue is parsed into a PaymentInfoItem whose fields fill payReq before it
     * is sent to WeChat.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetMsgPayParam = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            // A success status with no body is reported as a data error and nothing is sent.
            if (bytes == null) {
                String strMessage = mAttach.getString(R.string.activity_login_error_data);
                Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(new String(bytes));
                String strResultType = jsonObject.getString("ResultType");
                // Any ResultType other than 1 is shown as a submit error and stops before payReq
                // is touched.
                if (Integer.valueOf(strResultType) != 1) {
                    String strMessage = mAttach.getString(R.string.submit_error_data);
                    Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
                    return;
                }

                // TypeToken keeps the full generic type that Gson needs to build the object from
                // the ResultValue string.
                Type listType = new TypeToken<PaymentInfoItem>() {}.getType();
                PaymentInfoItem info = (PaymentInfoItem) Json.JsonToObject(jsonObject.getString("ResultValue"), listType);

                // The order id is kept in the fragment; payReq itself carries only the WeChat
                // fields below.
                strOrderNo = info.orderid;

                //微信提供的
                payReq.appId = info.appid;
                // Each field is copied across as it arrived; the server's "packages" field fills
                // packageValue.
                payReq.partnerId = info.partnerId;
                payReq.prepayId = info.prepayId;
                payReq.packageValue = info.packages;
                payReq.nonceStr = info.nonceStr;
                payReq.timeStamp = info.timeStamp;
                payReq.sign = info.sign;

                // The app id is registered again just before sending, so the request goes out
                // under a registered app.
                msgApi.registerApp("YOUR_WECHAT_APP_ID");
                //在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信  
                msgApi.sendReq(payReq);

            } catch (JSONException e) {
                e.printStackTrace();
                String strMessage = mAttach.getString(R.string.submit_error_data);
                Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            // The server's body text, when present, replaces the generic message in the toast.
            String strMessage = getString(R.string.submit_error_data);
            if (bytes != null) {
                strMessage = new String(bytes);
            }
            Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
        }
    };
    
    private OnClickListener me_goto_msgpay = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                if(dialog != null){
                    dialog.dismiss();
                }
                sendPayReq();
            }
        }
    };
    
    /**
     * Sends the user id, role and WeChat app info id to Payments.GetPaymentInfo, with
     * params.toString() as the post body; the reply goes to the handler above.
     */
    private void msgPayByServer(){
        RequestParams params = new RequestParams();
        params.put("UserId", Constants.strMyInfoId);
        params.put("UserType", mApp.getRoleType());
        params.put("WxappInfoId", strWxappInfoId);
        HttpPostRequest.post(mAttach, "Payments.GetPaymentInfo", params.toString(), mAsyncHttpResponseHandlerGetMsgPayParam);
    }

    /**
     * Runs three checks in order (WeChat installed, API supported, network available), and the
     * first one that fails shows its toast and stops before any server call.
     */
    private void sendPayReq() {
        String strMessage = getString(R.string.WXNotInstall);

        // check wechat install
        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        strMessage = getString(R.string.WXNotSupport);
        // check wechat api
        if (!msgApi.isWXAppSupportAPI()) {
            Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        strMessage = getString(R.string.home_text_no_network);

        // check networking
        if (!Util.isNetworkAvailable(mAttach)) {
            Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        
        msgPayByServer();

    }

    /**
     * Uses the same three checks as sendPayReq, then builds a web page message from the app
     * preferences and hands it to WeChat.
     */
    private void sendShareReq(int iIndex) {

        String strMessage = getString(R.string.WXNotInstall);

        // check wechat install
        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        strMessage = getString(R.string.WXNotSupport);
        // check wechat api
        if (!msgApi.isWXAppSupportAPI()) {
            Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        strMessage = getString(R.string.home_text_no_network);

        // check networking
        if (!Util.isNetworkAvailable(mAttach)) {
            Toast.makeText(mAttach, strMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        // Link, title and description come from the app preferences, with built-in defaults when a
        // key is absent.
        webpage.webpageUrl = spAppSet.getString(Constants.ShareLink, "www.share-link.example");
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = spAppSet.getString(Constants.ShareTitle, "哪吒保贝");
        msg.description = spAppSet.getString(Constants.ShareContent, "新生儿黄疸监护APP");
        // The thumbnail is decoded from the bundled logo on each share and attached to the
        // message.
        Bitmap thumb = BitmapFactory.decodeResource(mAttach.getResources(), R.drawable.logo_136x136);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction id, which WeChat
        // returns with the response.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Index 0 sends to a chat session, and every other index posts to the timeline.
        req.scene = (iIndex == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        msgApi.sendReq(req);

    }

}
