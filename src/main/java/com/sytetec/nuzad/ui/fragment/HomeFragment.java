/*
 * Runs the home tab of the main screen for mothers and doctors, with a reduced layout for any
 * other role. Once the host activity exists it binds the views for the current role. On every
 * resume it re-reads stored preferences and sends independent asynchronous POST requests, whose
 * handlers fill in the latest chat message, jaundice reading, GMs video, stool record, relation
 * counts and unread dots. The int iCameraType is the shared mode (0 jaundice paper, 1 stool, 2 GMs
 * video): the tab buttons change it, the styling methods render it, and the take-photo, help and
 * introduction paths read it. Dispatcher events registered in onCreate and removed in onDestroy
 * refresh the dots between resumes. A three-step guide overlay runs when the app-wide first-login
 * flag is set.
 */
package com.sytetec.nuzad.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.badgeview.Badge;
import com.sytetec.nuzad.camera.JaundiceCameraActivity;
import com.sytetec.nuzad.camera.VideoRecordActivity;
import com.sytetec.nuzad.component.GuideComponent0;
import com.sytetec.nuzad.component.GuideComponent1;
import com.sytetec.nuzad.component.GuideComponent2;
import com.sytetec.nuzad.guideview.Guide;
import com.sytetec.nuzad.guideview.GuideBuilder;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BindStatus;
import com.sytetec.nuzad.http.item.IMMsgInfoItem;
import com.sytetec.nuzad.http.item.JaundiceDiagnosticsItem;
import com.sytetec.nuzad.http.item.JaundiceResultItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.http.item.ShitDataItem;
import com.sytetec.nuzad.http.item.UserDorctorBloodGroup;
import com.sytetec.nuzad.http.item.VideoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.activity.AddJaundiceRecordActivity;
import com.sytetec.nuzad.ui.activity.AskForCardActivity;
import com.sytetec.nuzad.ui.activity.BabyListActivity;
import com.sytetec.nuzad.ui.activity.DoctorListActivity;
import com.sytetec.nuzad.ui.activity.DoctorShitStatisticsActivity;
import com.sytetec.nuzad.ui.activity.DownloadBisekaActivity;
import com.sytetec.nuzad.ui.activity.EditUserInfoActivity;
import com.sytetec.nuzad.ui.activity.GMsVideoListActivity;
import com.sytetec.nuzad.ui.activity.IMMessageActivity;
import com.sytetec.nuzad.ui.activity.InstructionsActivity;
import com.sytetec.nuzad.ui.activity.JaundiceDiagnosticsRecordActivity;
import com.sytetec.nuzad.ui.activity.JaundiceStatisticsActivity;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PaymentActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements UIEventListener,View.OnClickListener {

    /**
     * Host activity, cast in onAttach. The fragment calls MainActivity-only methods on it (menu
     * setup, the tab badge, action-bar views and setHelpWeb), so any other host makes that cast
     * throw ClassCastException.
     */
    private MainActivity mAttach = null;
    private View mContainer = null;

    private MobileApplication mApp = null;
    private Controller mController = null;
    /**
     * Per-user preferences, opened in onCreate under the file name held in Constants.strMyMobile.
     * UserSource, PaySucceed, the unit flag, the show type and the update state are all read from
     * here. The field stays null until onCreate has run.
     */
    private SharedPreferences spUserSet = null;
    /**
     * App-wide preferences, opened in onAttach. They hold the first-login flag that gates the
     * guide and the flag that decides whether taking a jaundice photo first checks payment status.
     */
    private SharedPreferences spAppSet = null;

    private TextView mTextWelcome = null;

    // 母亲
    private LinearLayout mLayoutWelcome = null;
    private View mChoiceBtnLayout;
    private View mChoiceBtnTopLine;
    private Button mBtnJaundice = null;
    private Button mBtnShit = null;
    private Button mBtnGMS = null;
    private View mJaundiceLayout;
    private View mShitLayout;
    private View mGMsLayout;

    private View mStatistics = null;
    private TextView mJaundiceDate = null;
    private TextView mJaundiceDay = null;
    private TextView mJaundiceTime = null;
    private TextView mJaundiceContent = null;
    private ImageView mNewJaund = null;

    private View mGMsVideoStatistics = null;
    private TextView mGMsVideoDate = null;
    private TextView mGMsVideoDay = null;
    private TextView mGMsVideoTime = null;
    private TextView mGMsVideoContent = null;

    private View mOnlineAsk = null;
    private TextView mAskDate = null;
    private TextView mAskDay = null;
    private TextView mAskTime = null;
    private TextView mAskContent = null;
    private ImageView mNewMsg = null;
    /**
     * Badge on the host's online-consult tab, fetched in initControl. getChatNewsCnt checks it for
     * null before touching it and updates it only for users whose source is "online".
     */
    private Badge mTabOnlineConsultBadge;

    // 医生
    private View mDoctorChoiceBtnLayout;
    private Button mDoctorBtnJaundice = null;
    private Button mDoctorBtnShit = null;

    private Button mPhoto = null;
    private View mBabyNumber = null;
    private TextView mTvBabyNumber = null;
    private ImageView mBabyNewMsg = null;
    private View mDoctorNumber = null;
    private TextView mTvDoctorNumber = null;
    private ImageView mDoctorNewMsg = null;
    private ImageView mKFNewMsg = null;
    private View mShitStatistics = null;
    private TextView mShitDate = null;
    private TextView mShitDay = null;
    private TextView mShitTime = null;
    private TextView mShitContent = null;
    private TextView mShitRisk = null;
    // end 医生

    private LinearLayout mLayoutIntroduction = null;
    private LinearLayout mLayoutColorCard = null;
    private TextView mIntroductionText = null;
    private TextView mNeedColorCardText = null;
    private TextView mColorCardText = null;
    private TextView mColorCardNoClickText = null;
    private TextView mBtnAddJaundice = null;

    //Guide
    private Guide guide2;

    /**
     * Copy of the stored "JaundiceRecordShowType", read in onCreate and again on each onResume.
     * When it is 1, a mother sees a risk sentence instead of the numeric reading in
     * getLastJaundiceRecord. getUserSet refreshes the stored value asynchronously, so a change
     * shows only on a later resume.
     */
    private int mShowType;

    /**
     * Starts at -1 and is set only when getMotherLastMessage can match the last message's sender
     * or chat partner against the service or doctor client number. It is passed unchanged as the
     * "iDoctorType" extra when the chat screen is opened, so it may still be -1 there.
     */
    private int iDoctorType = -1;// 0-助理；1-医生

    /**
     * Mother tab buttons set this to 0, 1 or 2; doctor buttons set only 0 or 1. It is not saved,
     * so each new fragment instance starts in jaundice mode until a tab is tapped.
     */
    private int iCameraType = 0;// 0,试纸; 1,大便; 2, GMs
    //单位
    private boolean bIsMgdL = true;

    /**
     * Handed to GuideComponent2 in showGuideView2. That method turns auto-dismiss off for the last
     * guide step, and this listener dismisses it. It reads guide2, which is assigned only in
     * showGuideView2, so it relies on that method having built the guide first.
     */
    private View.OnClickListener home_close_guide = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        guide2.dismiss();

        }};

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate, so the application, controller and app preferences set
        // here are ready when onCreate registers listeners on mController.
        mAttach = (MainActivity)activity;
        mApp = (MobileApplication)mAttach.getApplication();
        mController = mApp.getController();
        spAppSet = mAttach.getSharedPreferences(Constants.APP_SET, activity.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Four dispatcher events are routed to handleUIEvent. onDestroy removes the same four;
        // keep both lists in step, or the controller keeps calling a destroyed fragment whose view
        // fields no longer belong to a live layout.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_JUND_COMMPLTE, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_DOCTOR_NEW_MESSAGE_COMMPLTE, this);

        // The per-user preferences are opened here and not in onAttach. With no stored values, the
        // unit flag defaults to true (mg/dL) and the show type to 0 (numeric display).
        spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile, Activity.MODE_PRIVATE);
        bIsMgdL = spUserSet.getBoolean(Constants.IsMgdL, true);
        mShowType = spUserSet.getInt("JaundiceRecordShowType", 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would add it twice.
        return inflater.inflate(R.layout.fragment_home_layout, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a network the fragment only warns. The requests still go out in onResume, and
        // each failure handler shows its own toast or hides its own dot.
        if (!Util.isNetworkAvailable(mAttach)) {
            Toast.makeText(mAttach, R.string.home_text_no_network, Toast.LENGTH_LONG)
                    .show();
        }
        // The order matters: initControl calls getView(), which is non-null only after
        // onCreateView. Every view field that initialize touches in onResume is assigned there, so
        // initControl must finish before the first resume.
        initActionBar();
        initControl();

        Log.e("Home", "UniqueId : " + Util.getUniqueId(mAttach));
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void initControl() {
        this.mContainer = getView();
        mTabOnlineConsultBadge = mAttach.getTabOnlineConsultBadge();
        mLayoutWelcome = (LinearLayout)mContainer.findViewById(R.id.layout_welcome);
        mTextWelcome = (TextView)mContainer.findViewById(R.id.tv_welcome);

        //母亲btn
        mChoiceBtnLayout = mContainer.findViewById(R.id.choice_btn_layout);
        mChoiceBtnTopLine = mContainer.findViewById(R.id.choice_btn_top_line);
        mBtnJaundice = (Button) mContainer.findViewById(R.id.btn_jaundice);
        mBtnShit = (Button) mContainer.findViewById(R.id.btn_shit);
        mBtnGMS = (Button) mContainer.findViewById(R.id.btn_gms);
        mJaundiceLayout = mContainer.findViewById(R.id.btn_jaundice_layout);
        mShitLayout = mContainer.findViewById(R.id.btn_shit_layout);
        mGMsLayout = mContainer.findViewById(R.id.btn_gms_layout);

        //医生BTN
        mDoctorChoiceBtnLayout = mContainer.findViewById(R.id.doctor_choice_btn_layout);
        mDoctorBtnJaundice = (Button) mContainer.findViewById(R.id.btn_jaundice_doctor);
        mDoctorBtnShit = (Button) mContainer.findViewById(R.id.btn_shit_doctor);

        mPhoto = (Button) mContainer.findViewById(R.id.btn_take_photo);

        mLayoutIntroduction = (LinearLayout)mContainer.findViewById(R.id.layout_home_introduction);
        mIntroductionText = (TextView)mContainer.findViewById(R.id.home_introduction_text);
        mNeedColorCardText = (TextView)mContainer.findViewById(R.id.home_need_colorcard_text);
        mLayoutColorCard = (LinearLayout) mContainer.findViewById(R.id.layout_home_colorcard);
        mColorCardText = (TextView) mContainer.findViewById(R.id.home_colorcard_text);
        mColorCardNoClickText = (TextView) mContainer.findViewById(R.id.home_colorcard_no_click_text);
        mBtnAddJaundice = (TextView) mContainer.findViewById(R.id.btn_add_jaundice);

        // These six click targets are wired for every role, and the role branches below add their
        // own. All clicks land in onClick, which sends a user with an unknown role to the login
        // screen before looking at which view was tapped.
        mLayoutWelcome.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        mLayoutIntroduction.setOnClickListener(this);
        mNeedColorCardText.setOnClickListener(this);
        mLayoutColorCard.setOnClickListener(this);
        mBtnAddJaundice.setOnClickListener(this);

        // The mother branch binds the jaundice, GMs-video and online-ask panels and the three-way
        // mode buttons, and hides the two-button doctor row.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            mTextWelcome.setText(R.string.fragment_home_welcom_monther_03);

            mStatistics = mContainer.findViewById(R.id.layout_statistics);
            mJaundiceDate = (TextView)mContainer.findViewById(R.id.tv_jaundice_date);
            mJaundiceDay = (TextView)mContainer.findViewById(R.id.tv_jaundice_day);
            mJaundiceTime = (TextView)mContainer.findViewById(R.id.tv_jaundice_time);
            mJaundiceContent = (TextView)mContainer.findViewById(R.id.tv_jaundice_content);
            mNewJaund = (ImageView)mContainer.findViewById(R.id.ic_new_jund);


            mGMsVideoStatistics = mContainer.findViewById(R.id.layout_mother_gms_video_statistics);
            mGMsVideoDate = (TextView)mContainer.findViewById(R.id.tv_gms_video_date);
            mGMsVideoDay = (TextView)mContainer.findViewById(R.id.tv_gms_video_day);
            mGMsVideoTime = (TextView)mContainer.findViewById(R.id.tv_gms_video_time);
            mGMsVideoContent = (TextView)mContainer.findViewById(R.id.tv_gms_video_content);

            mOnlineAsk = mContainer.findViewById(R.id.layout_online_ask);
            mAskDate = (TextView)mContainer.findViewById(R.id.tv_ask_date);
            mAskDay = (TextView)mContainer.findViewById(R.id.tv_ask_day);
            mAskTime = (TextView)mContainer.findViewById(R.id.tv_ask_time);
            mAskContent = (TextView)mContainer.findViewById(R.id.tv_ask_content);
            mNewMsg = (ImageView)mContainer.findViewById(R.id.ic_new_msg);

            mStatistics.setVisibility(View.VISIBLE);
            mGMsVideoStatistics.setVisibility(View.VISIBLE);
            mOnlineAsk.setVisibility(View.VISIBLE);

            mChoiceBtnLayout.setVisibility(View.VISIBLE);
            mChoiceBtnTopLine.setVisibility(View.VISIBLE);
            mDoctorChoiceBtnLayout.setVisibility(View.GONE);
            // A missing "UserSource" reads as an empty string, so only the exact value "offline"
            // swaps the colour-card request panel for the add-jaundice button and the
            // non-clickable colour-card text.
            if(spUserSet.getString("UserSource","").equals("offline")){
                mBtnAddJaundice.setVisibility(View.VISIBLE);
                mColorCardNoClickText.setVisibility(View.VISIBLE);
                mLayoutColorCard.setVisibility(View.GONE);
            } else {
                mBtnAddJaundice.setVisibility(View.GONE);
                mColorCardNoClickText.setVisibility(View.GONE);
                mLayoutColorCard.setVisibility(View.VISIBLE);

            }

            mStatistics.setOnClickListener(this);
            mGMsVideoStatistics.setOnClickListener(this);
            mOnlineAsk.setOnClickListener(this);

            mJaundiceLayout.setOnClickListener(this);
            mShitLayout.setOnClickListener(this);
            mGMsLayout.setOnClickListener(this);
            mBtnJaundice.setOnClickListener(this);
            mBtnShit.setOnClickListener(this);
            mBtnGMS.setOnClickListener(this);

        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            // The doctor branch hides the welcome row, binds the relation-count panels and the
            // stool panel, and reuses the jaundice field names for the doctor's own jaundice
            // panel. Code that fills those fields therefore serves both roles.
            mLayoutWelcome.setVisibility(View.GONE);

            mTextWelcome.setText(R.string.fragment_home_welcom_doctor);

            mBabyNumber = mContainer.findViewById(R.id.layout_baby_number);
            mTvBabyNumber = (TextView)mContainer.findViewById(R.id.tv_baby_number);
            mBabyNewMsg = (ImageView)mContainer.findViewById(R.id.ic_new_msg_baby);
            mTvDoctorNumber = (TextView)mContainer.findViewById(R.id.tv_doctor_number);
            mDoctorNumber = mContainer.findViewById(R.id.layout_doctor_number);
            mDoctorNewMsg = (ImageView)mContainer.findViewById(R.id.ic_new_msg_doctor);
            // This dot belongs to the host's action bar, not this layout. getChatNewsCnt and
            // handleUIEvent toggle it for doctors.
            mKFNewMsg = mAttach.getActionBarLeft1NewsMsg();

            mStatistics = mContainer.findViewById(R.id.layout_doctor_statistics);
            mJaundiceDate = (TextView)mContainer.findViewById(R.id.tv_jaundice_date_doctor);
            mJaundiceDay = (TextView)mContainer.findViewById(R.id.tv_jaundice_day_doctor);
            mJaundiceTime = (TextView)mContainer.findViewById(R.id.tv_jaundice_time_doctor);
            mJaundiceContent = (TextView)mContainer.findViewById(R.id.tv_jaundice_content_doctor);

            mShitStatistics = mContainer.findViewById(R.id.layout_doctor_shit_statistics);
            mShitDate = (TextView)mContainer.findViewById(R.id.tv_shit_date_doctor);
            mShitDay = (TextView)mContainer.findViewById(R.id.tv_shit_day_doctor);
            mShitTime = (TextView)mContainer.findViewById(R.id.tv_shit_time_doctor);
            mShitContent = (TextView)mContainer.findViewById(R.id.tv_shit_content_doctor);
            mShitRisk = (TextView)mContainer.findViewById(R.id.tv_shit_risk_doctor);

            mBabyNumber.setVisibility(View.VISIBLE);
            mDoctorNumber.setVisibility(View.VISIBLE);
            mStatistics.setVisibility(View.VISIBLE);
            mShitStatistics.setVisibility(View.VISIBLE);
            mDoctorChoiceBtnLayout.setVisibility(View.VISIBLE);
            mChoiceBtnLayout.setVisibility(View.GONE);
            mChoiceBtnTopLine.setVisibility(View.GONE);

            mBabyNumber.setOnClickListener(this);
            mDoctorNumber.setOnClickListener(this);
            mStatistics.setOnClickListener(this);
            mShitStatistics.setOnClickListener(this);

            mDoctorBtnJaundice.setOnClickListener(this);
            mDoctorBtnShit.setOnClickListener(this);

            // The counts come from values cached on the application, so something is shown before
            // getBindUsersStatus and getBindDoctorsStatus return, store fresh counts and rewrite
            // both texts.
            mTvBabyNumber.setText(String.format(getString(R.string.fragment_home_relation_baby_number), mApp.getDoctorAboutBabyCount()));
            mTvDoctorNumber.setText(String.format(getString(R.string.fragment_home_relation_doctor_number), mApp.getDoctorAboutDoctorCount()));
        } else {
            // Any other role gets only the statistics and online-ask panels made visible. Their
            // text views and click listeners are not bound here, and each request method returns
            // early for such a role, so none of them writes to the unbound fields.
            mTextWelcome.setText(R.string.fragment_home_welcome);

            mStatistics = mContainer.findViewById(R.id.layout_statistics);
            mOnlineAsk = mContainer.findViewById(R.id.layout_online_ask);

            mStatistics.setVisibility(View.VISIBLE);
            mOnlineAsk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on every onResume. Local styling comes first, then the requests. Each request method
     * checks the role itself and returns when it does not apply, so this list needs no role switch
     * of its own. Responses arrive in any order, and each handler writes only to its own views.
     */
    private void initialize() {
        showUpdateDialog();
        setBabyBrithday();
        setTakePhotoBtnStatus();
        setTakePhotoDoctorBtnStatus();

        getMotherLastMessage();

        // Offline mothers get their latest follow-up record; every other role goes through
        // getLastJaundiceRecord, which itself returns for roles other than mother and doctor.
        // UserSource is read now, so a change that getUserSet stores later in this pass takes
        // effect on the next resume.
        if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER && spUserSet.getString("UserSource","").equals("offline")){
            getOfflineUserLastJaundiceRecord();
        }else {
            getLastJaundiceRecord();

        }


        getMotherLastGMsVideo();
        getDoctorLastShitRecord();
        getBindUsersStatus();
        getBindDoctorsStatus();
        getMotherJaundiceNewsCnt();
        // 获取未读消息小红点
        getChatNewsCnt();
        // getUserSet runs last and asynchronously. The values it stores (show type, user source
        // and others) are read again only on a later onResume.
        getUserSet();
    }

    /**
     * mDialog holds whichever dialog was shown last, either the update dialog or the
     * payment-confirm dialog from gotoCameraPage. The update and payment listeners dismiss it
     * before they navigate away. IsShowedUpdateDialog is an instance field, so a recreated
     * fragment shows the optional update again.
     */
    private boolean IsShowedUpdateDialog=false;
    private Dialog mDialog = null;

    /**
     * 检查是否需要升级应用
     */
    private void showUpdateDialog() {
        // State 1 (optional update) shows its dialog only once per fragment instance. State 2
        // (forced) shows it on every initialize, and so on every resume. Any other value,
        // including the default 0, shows nothing. The tips text falls back to the built-in string
        // when none is stored.
        int state = spUserSet.getInt(Constants.NuzadUpdateState, 0);
        String tips = spUserSet.getString(Constants.NuzadUpdateTips, "哪吒保贝有新版本可用，请更新至最新版本");
        //0 :不更新
        //1 :更新(非强制)
        //2 :更新(强制)
        //IsShowedUpdateDialog 保证每次进入app只提醒一次
        if (state == 1 && (IsShowedUpdateDialog == false)) {
            IsShowedUpdateDialog = true;
            mDialog = DialogUtil.showDialogUdpateAppNotForce(mAttach, tips, home_goto_update);
        }
        if (state == 2) {
            mDialog = DialogUtil.showDialogUdpateAppForce(mAttach, tips, home_goto_update);
        }
    }

    /**
     * For a mother with baby info, replaces the welcome text with the time elapsed since the
     * stored birthday, as whole days plus leftover hours.
     */
    private void setBabyBrithday() {
        try {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getBabyInfo() != null) {
                String strBrthDay = mApp.getBabyInfo().Birthday;
                if (!Util.isEmpty(strBrthDay)) {
                    SimpleDateFormat formatter = null;
                    // The pattern is picked by length before any 'T' is replaced, and swapping 'T'
                    // for a space keeps the length. A 19-character value such as
                    // "yyyy-MM-ddTHH:mm:ss" gets the pattern with seconds; a 16-character
                    // "yyyy-MM-dd HH:mm" gets the minute pattern.
                    if (strBrthDay.length() == 19) {
                        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    } else {
                        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    }
                    if (strBrthDay.indexOf("T") != -1) {
                        strBrthDay = strBrthDay.substring(0, strBrthDay.indexOf("T")) + " "
                                + strBrthDay.substring(strBrthDay.indexOf("T")+1, strBrthDay.length());
                    }
                    Date dateTmp = formatter.parse(strBrthDay);

                    Calendar calNow = Calendar.getInstance();
                    Calendar calBrthDay = Calendar.getInstance();
                    calBrthDay.setTime(dateTmp);

                    // Math.abs makes a birthday in the future also give a positive gap. Example: a
                    // 50-hour gap is 180,000,000 ms; dividing by 86,400,000 gives iDay 2, the
                    // remainder 7,200,000 divided by 3,600,000 gives iHour 2. Both divisors fit in
                    // int, and the long difference is cast only after dividing.
                    long diffTime = Math.abs(calBrthDay.getTimeInMillis() - calNow.getTimeInMillis());// 得到时间差
                    int iDay = (int) (diffTime/(1000*60*60*24));
                    int iHoursTmp = (int) (diffTime%(1000*60*60*24));
                    int iHour = iHoursTmp/(1000*60*60);
                    mTextWelcome.setText(String.format(getString(R.string.fragment_home_welcom_monther), iDay, iHour));
                }
            }
        } catch (ParseException e) {
            // A birthday that fails to parse leaves the welcome text chosen in initControl in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * Doctor-only styling with two looks. Mode 0 gets the jaundice look; any other value gets the
     * stool look, which covers the only other value doctor buttons set (1). It restyles the toggle
     * buttons, introduction tag, colour-card tag and photo button.
     */
    private void setTakePhotoDoctorBtnStatus() {

        if (mApp.getRoleType() != Constants.USER_TYPE_DOCTOR) {
            return;
        }
        if (iCameraType == 0) {

            mDoctorBtnJaundice.setTextColor(getResources().getColor(R.color.btn_white));
            mDoctorBtnShit.setTextColor(getResources().getColor(R.color.color_shit));

            mDoctorBtnJaundice.setBackgroundResource(R.drawable.btn_jaundice_solid);
            mDoctorBtnShit.setBackgroundResource(R.drawable.btn_shit_hollow);

            mIntroductionText.setText(R.string.jaundice);
            mIntroductionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_jaundice));
            mIntroductionText.setTextColor(getResources().getColor(R.color.color_system_link));

            mColorCardText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_jaundice));
            mColorCardText.setTextColor(getResources().getColor(R.color.color_system_link));

            mPhoto.setBackgroundResource(R.drawable.btn_take_photo);
        } else {

            mDoctorBtnJaundice.setTextColor(getResources().getColor(R.color.color_system));
            mDoctorBtnShit.setTextColor(getResources().getColor(R.color.btn_white));

            mDoctorBtnJaundice.setBackgroundResource(R.drawable.btn_jaundice_hollow);
            mDoctorBtnShit.setBackgroundResource(R.drawable.btn_shit_solid);

            mIntroductionText.setText(R.string.excrement);
            mIntroductionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_shit));
            mIntroductionText.setTextColor(getResources().getColor(R.color.color_shit));

            mColorCardText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_shit));
            mColorCardText.setTextColor(getResources().getColor(R.color.color_shit));

            mPhoto.setBackgroundResource(R.drawable.btn_shit_take_photo);
        }
        // The current mode goes to the host, which uses it to choose its help page, so both
        // styling methods end with this call after every mode change.
        mAttach.setHelpWeb(iCameraType);
    }

    /**
     * Mother-only styling for the three modes. It changes views only and never changes
     * iCameraType; onClick sets the mode before calling this.
     */
    private void setTakePhotoBtnStatus() {

        if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER) {
            return;
        }

        //0 试纸 1，大便 2，GMs
       if(iCameraType == 1){

            // A background resource of 0 clears the drawable, so only the selected tab keeps its
            // rounded background.
            mBtnJaundice.setBackgroundResource(0);
            mBtnShit.setBackgroundResource(R.drawable.btn_color_corner_shit);
            mBtnGMS.setBackgroundResource(0);

            mIntroductionText.setText(R.string.excrement);
            mIntroductionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_shit));
            mIntroductionText.setTextColor(getResources().getColor(R.color.color_shit));
            mColorCardText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_shit));
            mColorCardText.setTextColor(getResources().getColor(R.color.color_shit));

           mColorCardNoClickText.setTextColor(getResources().getColor(R.color.color_shit));

            mNeedColorCardText.setText(R.string.fragment_home_jaundice_take_photo1);
            mNeedColorCardText.setVisibility(View.VISIBLE);
            mColorCardText.setVisibility(View.VISIBLE);

            mPhoto.setBackgroundResource(R.drawable.btn_shit_take_photo);


           // Offline users keep the non-clickable colour-card text in stool mode but lose the
           // add-jaundice button, which only the jaundice branch shows again. mLayoutColorCard is
           // not touched here; initControl alone sets its visibility.
           if(spUserSet.getString("UserSource","").equals("offline")) {
               mBtnAddJaundice.setVisibility(View.GONE);
               mColorCardNoClickText.setVisibility(View.VISIBLE);

           }

        } else if(iCameraType == 2) {
           mBtnJaundice.setBackgroundResource(0);
           mBtnShit.setBackgroundResource(0);
           mBtnGMS.setBackgroundResource(R.drawable.btn_color_corner_gms);

           mIntroductionText.setText(R.string.gms_introduction);
           mIntroductionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_gms));
           mIntroductionText.setTextColor(getResources().getColor(R.color.color_gms));

           // GMs mode hides all three colour-card texts. Going back to mode 0 or 1 shows the
           // need-card and card texts again, but the non-clickable text only for offline users,
           // which matches how initControl left it for the other users.
           mNeedColorCardText.setVisibility(View.GONE);
           mColorCardText.setVisibility(View.GONE);
           mColorCardNoClickText.setVisibility(View.GONE);

           mPhoto.setBackgroundResource(R.drawable.btn_gms_vidio_record);

           if (spUserSet.getString("UserSource", "").equals("offline")) {
               mBtnAddJaundice.setVisibility(View.GONE);

           }
       } else {

           mBtnJaundice.setBackgroundResource(R.drawable.btn_color_corner_jaundice1);
           mBtnShit.setBackgroundResource(0);
           mBtnGMS.setBackgroundResource(0);

           mIntroductionText.setText(R.string.jaundice);
           mIntroductionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_jaundice1));
           mIntroductionText.setTextColor(getResources().getColor(R.color.color_system));

           mColorCardText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_corner_jaundice1));
           mColorCardText.setTextColor(getResources().getColor(R.color.color_system));
           mColorCardNoClickText.setTextColor(getResources().getColor(R.color.color_system));

           mNeedColorCardText.setText(R.string.fragment_home_jaundice_take_photo1);
           mNeedColorCardText.setVisibility(View.VISIBLE);
           mColorCardText.setVisibility(View.VISIBLE);

           mPhoto.setBackgroundResource(R.drawable.btn_take_photo);

           if(spUserSet.getString("UserSource","").equals("offline")) {
               mBtnAddJaundice.setVisibility(View.VISIBLE);
               mColorCardNoClickText.setVisibility(View.VISIBLE);

           }
       }
        mAttach.setHelpWeb(iCameraType);
    }

    /**
     * Fetches the newest chat message between this mother and the service and doctor accounts, and
     * fills the online-ask panel with its date, relative-day label, time and a short preview.
     */
    private void getMotherLastMessage() {
        if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("UserId", Constants.strMyClientNum);
        params.put("ChatUserNumber", Constants.strServiceClientNum);
        params.put("ChatDoctorNumber", Constants.strDoctorClientNum);

        HttpPostRequest.post(mAttach, "IMChatInfos.GetLastIMChatInfo", params.toString(),new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body shows an error toast. A ResultType other than 1 returns silently
                // and leaves the previous preview on screen.
                if (responseBody == null) {
                    Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    int resultType = Integer.valueOf(obj.getString("ResultType"));
                    if (resultType != 1) {
                        return;
                    }

                    Type dataType = new TypeToken<IMMsgInfoItem>(){}.getType();
                    IMMsgInfoItem jItem = (IMMsgInfoItem) Json.JsonToObject(obj.getString("ResultValue"), dataType);

                    if (jItem == null) {
                        return;
                    }
                    // For a value shaped like "yyyy-MM-dd...", characters 5 to 9 are the "MM-dd"
                    // part shown as the date; a value shorter than 10 characters is shown as it
                    // is.
                    String strTmp = jItem.SendTime;
                    if (!Util.isEmpty(strTmp) && strTmp.length() >= 10) {
                        strTmp = strTmp.substring(5, 10);
                    }
                    mAskDate.setText(strTmp);

                    // 时间
                    String strDay = "";
                    // Util.dateDiff gets only the first 10 characters. Its result 0, 1 or 2 picks
                    // the today, yesterday or day-before string; any other result below 5 becomes
                    // that number followed by the "天前" suffix. A result of 5 or more leaves the
                    // label empty, and the view is then hidden.
                    if (!Util.isEmpty(jItem.SendTime)) {
                        int iTime = Util.dateDiff(
                                jItem.SendTime
                                        .length() > 10 ? jItem.SendTime
                                        .substring(0, 10)
                                        : jItem.SendTime);
                        if (iTime == 0) {
                            strDay = getString(R.string.today);
                        } else if (iTime == 1) {
                            strDay = getString(R.string.yesterday);
                        } else if (iTime == 2) {
                            strDay = getString(R.string.before_yesterday);
                        } else if (iTime < 5) {
                            strDay = iTime + "天前";
                        }
                    }
                    if (strDay.equals("")) {
                        mAskDay.setVisibility(View.GONE);
                    } else {
                        mAskDay.setVisibility(View.VISIBLE);
                        mAskDay.setText(strDay);
                    }

                    // The time is what follows 'T', or else the first space, cut to 5 characters;
                    // for example "...T08:30:15" gives "08:30:15" and then "08:30". This step
                    // calls indexOf on SendTime directly, so it expects the field to be present
                    // even though the label step above checks it for emptiness.
                    String strTime = jItem.SendTime;
                    if (strTime.indexOf("T") != -1) {
                        strTime = strTime.substring(
                                strTime.indexOf("T") + 1,
                                strTime.length());
                    } else if (strTime.indexOf(" ") != -1) {
                        strTime = strTime.substring(
                                strTime.indexOf(" ") + 1, strTime.length());
                    }
                    if (strTime.length() > 5) {
                        strTime = strTime.substring(0, 5);
                    }

                    mAskTime.setText(strTime);

                    // Content ending in an audio suffix ("amr" or "wav") is shown as a voice
                    // placeholder and ".jpg" content as an image placeholder; anything else is
                    // shown as the message text.
                    String contentStr = jItem.MsgString;
                    if (contentStr.endsWith("amr") || contentStr.endsWith("wav")) {
                        contentStr = "[语音]";
                    } else if (contentStr.endsWith("jpg")) {
                        contentStr = "[图片]";
                    }
                    mAskContent.setText(contentStr);

                    // The sender is checked before the chat partner: the service number gives 0,
                    // the doctor number gives 1. If neither field matches either number,
                    // iDoctorType keeps its previous value.
                    if (jItem.UserId.equals(Constants.strServiceClientNum)) {
                        iDoctorType = 0;
                    } else if (jItem.UserId.equals(Constants.strDoctorClientNum)) {
                        iDoctorType = 1;
                    } else if (jItem.ChatUserNumber.equals(Constants.strServiceClientNum)) {
                        iDoctorType = 0;
                    } else if (jItem.ChatUserNumber.equals(Constants.strDoctorClientNum)) {
                        iDoctorType = 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String result = getString(R.string.submit_error_data);
                if (responseBody != null) {
                    result = new String(responseBody);
                }
                Toast.makeText(mAttach, result, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Mothers only: loads the newest uploaded GMs video and fills its panel, using the same date,
     * day-label and time steps as the chat preview, applied to CreateTime.
     */
    private void getMotherLastGMsVideo() {

        if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        params.put("usertype", mApp.getRoleType());
        HttpPostRequest.post(mAttach, "Video.GetLastUserUpload", params.toString(),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (responseBody == null) {
                            Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(new String(responseBody));
                            int resultType = Integer.valueOf(obj.getString("ResultType"));
                            if (resultType != 1) {
                                return;
                            }

                            Type dataType = new TypeToken<VideoItem>() {
                            }.getType();
                            VideoItem jItem = (VideoItem) Json.JsonToObject(obj.getString("ResultValue"), dataType);

                            if (jItem == null) {
                                return;
                            }
                            String strTmp = jItem.CreateTime;
                            if (!Util.isEmpty(strTmp) && strTmp.length() >= 10) {
                                strTmp = strTmp.substring(5, 10);
                            }
                            mGMsVideoDate.setText(strTmp);

                            // 时间
                            String strDay = "";
                            if (!Util.isEmpty(jItem.CreateTime)) {
                                int iTime = Util.dateDiff(
                                        jItem.CreateTime
                                                .length() > 10 ? jItem.CreateTime
                                                .substring(0, 10)
                                                : jItem.CreateTime);
                                if (iTime == 0) {
                                    strDay = getString(R.string.today);
                                } else if (iTime == 1) {
                                    strDay = getString(R.string.yesterday);
                                } else if (iTime == 2) {
                                    strDay = getString(R.string.before_yesterday);
                                } else if (iTime < 5) {
                                    strDay = iTime + "天前";
                                }
                            }
                            if (strDay.equals("")) {
                                mGMsVideoDay.setVisibility(View.GONE);
                            } else {
                                mGMsVideoDay.setVisibility(View.VISIBLE);
                                mGMsVideoDay.setText(strDay);
                            }

                            String strTime = jItem.CreateTime;
                            if (strTime.indexOf("T") != -1) {
                                strTime = strTime.substring(
                                        strTime.indexOf("T") + 1,
                                        strTime.length());
                            } else if (strTime.indexOf(" ") != -1) {
                                strTime = strTime.substring(
                                        strTime.indexOf(" ") + 1, strTime.length());
                            }
                            if (strTime.length() > 5) {
                                strTime = strTime.substring(0, 5);
                            }

                            mGMsVideoTime.setText(strTime);

                            // A paid video still being assessed shows the in-progress text. Once
                            // completed, DiagResult 1, 2 or 3 picks the complete, not-qualified or
                            // continue-recording text, and any other value leaves the content
                            // empty. An unpaid video shows the not-paid text whatever its other
                            // fields hold.
                            String contentStr = "";
                            if (jItem.IsPaid == 1) {
                                if (jItem.IsCompleted == 0) {
                                    contentStr = getString(R.string.gms_video_diagnostics);
                                } else {
                                    if (jItem.DiagResult == 1) {
                                        contentStr = getString(R.string.gms_video_diagnostics_complete);
                                    } else if (jItem.DiagResult == 2) {
                                        contentStr = getString(R.string.gms_video_diagnostics_not_qualified);
                                    } else if (jItem.DiagResult == 3) {
                                        contentStr = getString(R.string.gms_video_diagnostics_should_continue_record);
                                    }
                                }
                            } else {
                                contentStr = getString(R.string.me_pay_photo_no);
                            }
                            mGMsVideoContent.setText(contentStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        String result = getString(R.string.submit_error_data);
                        if (responseBody != null) {
                            result = new String(responseBody);
                        }
                        Toast.makeText(mAttach, result, Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Used by mothers (except offline ones) and by doctors. It sends the role as "Type", and the
     * result fills whichever jaundice panel initControl bound to the shared jaundice fields.
     */
    private void getLastJaundiceRecord() {
        if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER && mApp.getRoleType() != Constants.USER_TYPE_DOCTOR) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("UserId", Constants.strMyInfoId);
        params.put("Type", mApp.getRoleType());

        HttpPostRequest.post(mAttach, "JaundiceInfos.GetLast", params.toString(),
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                if (responseBody == null) {
                    Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    int resultType = Integer.valueOf(obj.getString("ResultType"));
                    // When there is no record, the date becomes INVISIBLE so it still takes up its
                    // space in the row, while day, time and content are removed with GONE.
                    if (resultType != 1) {
                        mJaundiceDate.setVisibility(View.INVISIBLE);
                        mJaundiceDay.setVisibility(View.GONE);
                        mJaundiceTime.setVisibility(View.GONE);
                        mJaundiceContent.setVisibility(View.GONE);

                        return;
                    }
                    // ResultValue is read as a plain JSONObject, so a missing CreateTime, Unit,
                    // JaundiceValue or Risk key throws JSONException, which ends in the error
                    // toast with the fields left half-updated.
                    JSONObject resultValueJSON = new JSONObject(obj.getString("ResultValue"));

                    String strTmp = resultValueJSON.getString("CreateTime");


                    //日期
                    if (!Util.isEmpty(strTmp) && strTmp.length() >= 10) {
                        mJaundiceDate.setVisibility(View.VISIBLE);
                        mJaundiceDate.setText(strTmp.substring(5, 10));
                    } else {
                        mJaundiceDate.setVisibility(View.INVISIBLE);
                    }


                    String strDay = "";
                    if (!Util.isEmpty(strTmp)) {
                        int iTime = Util.dateDiff(
                                strTmp.length() > 10 ? strTmp.substring(0, 10)
                                        : strTmp);
                        if (iTime == 0) {
                            strDay = getString(R.string.today);
                        } else if (iTime == 1) {
                            strDay = getString(R.string.yesterday);
                        } else if (iTime == 2) {
                            strDay = getString(R.string.before_yesterday);
                        } else if (iTime < 5) {
                            strDay = iTime + "天前";
                        }
                    }
                    if (!strDay.equals("")) {
                        mJaundiceDay.setVisibility(View.VISIBLE);
                        mJaundiceDay.setText(strDay);
                    } else {
                        mJaundiceDay.setVisibility(View.GONE);
                    }

                    if (strTmp.indexOf("T") != -1) {
                        strTmp = strTmp.substring(
                                strTmp.indexOf("T") + 1,
                                strTmp.length());
                    } else if (strTmp.indexOf(" ") != -1) {
                        strTmp = strTmp.substring(
                                strTmp.indexOf(" ") + 1, strTmp.length());
                    }
                    //时间
                    if (!Util.isEmpty(strTmp)) {
                        mJaundiceTime.setVisibility(View.VISIBLE);
                        if (strTmp.length() > 5) {
                            strTmp = strTmp.substring(0, 5);
                        }
                        mJaundiceTime.setText(strTmp);
                    } else {
                        mJaundiceTime.setVisibility(View.GONE);
                    }

                    // With no conversion the server's string is shown as it is. Example (mg/dL
                    // chosen, Unit 1): 205.2 / 17.1 = 12.0, times 10 gives 120, rounded 120,
                    // divided by 10 gives "12.0mg/dL". The reverse, for the μmol/L choice and a
                    // stored unit other than 1: 12 × 17.1 = 205.2, times 10 gives 2052, shown as
                    // "205.2μmol/L".
                    int unit = resultValueJSON.getInt("Unit");
                    String strResult = resultValueJSON.getString("JaundiceValue");
                    String strUnit;
                    if (bIsMgdL ) {//用户选择使用mg/dL
                        strUnit = "mg/dL";
                        if (unit == 1) {//系统存储单位为μmol/L
                            strResult = String.valueOf(Math.round(Float.valueOf(resultValueJSON.getString("JaundiceValue"))/17.1f*10.0f)/10.0f);
                        }
                    } else {//用户选择使用μmol/L
                        strUnit = "\u03bcmol/L";
                        if (unit != 1) {//系统存储单位为mg/dL
                            strResult = String.valueOf(Math.round(Float.valueOf(resultValueJSON.getString("JaundiceValue"))*17.1f*10.0f)/10.0f);
                        }
                    }

                    // A non-empty result is shown. For a mother with show type 1, Risk "2" and "3"
                    // pick the high and higher sentences and any other value the normal sentence;
                    // otherwise the value plus unit stays. The colour is chosen afterwards from
                    // Risk alone, whichever text is shown: "2" high, "3" higher, anything else
                    // normal.
                    if (!Util.isEmpty(strResult)) {
                        mJaundiceContent.setVisibility(View.VISIBLE);
                        //结果
                        mJaundiceContent.setText(strResult + strUnit);

                        // 风险
                        String strRisk = resultValueJSON.getString("Risk");

                        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mShowType == 1) {
                            if (strRisk.equals("2")) {
                                mJaundiceContent.setText(R.string.high_result_text);
                            } else if (strRisk.equals("3")) {
                                mJaundiceContent.setText(R.string.higher_result_text);
                            } else {
                                mJaundiceContent.setText(R.string.normal_result_text);
                            }
                        } else {
                            mJaundiceContent.setText(strResult + strUnit);
                        }

                        if (strRisk.equals("1")) {
                            mJaundiceContent.setTextColor(getResources()
                                    .getColor(R.color.normal_result));
                        } else if (strRisk.equals("2")) {
                            mJaundiceContent.setTextColor(getResources()
                                    .getColor(R.color.high_result));
                        } else if (strRisk.equals("3")) {
                            mJaundiceContent.setTextColor(getResources()
                                    .getColor(R.color.higher_result));
                        } else {
                            mJaundiceContent.setTextColor(getResources()
                                    .getColor(R.color.normal_result));
                        }
                    } else {
                        mJaundiceContent.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                String result = getString(R.string.submit_error_data);
                if (responseBody != null) {
                    result = new String(responseBody);
                }
                Toast.makeText(mAttach, result, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Offline mothers only: loads their latest follow-up entry from FollowUp.GetLast into the
     * jaundice panel, showing an evaluation state instead of a numeric reading.
     */
    private void getOfflineUserLastJaundiceRecord() {
        if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER || !spUserSet.getString("UserSource","").equals("offline")) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("UserId",Constants.strMyInfoId);


        HttpPostRequest.post(mAttach, "FollowUp.GetLast", params.toString(),
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                if (responseBody == null) {
                    Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    int resultType = Integer.valueOf(obj.getString("ResultType"));
                    if (resultType != 1) {
                        mJaundiceDate.setVisibility(View.INVISIBLE);
                        mJaundiceDay.setVisibility(View.GONE);
                        mJaundiceTime.setVisibility(View.GONE);
                        mJaundiceContent.setVisibility(View.GONE);

                        return;
                    }


                    Type dataType = new TypeToken<JaundiceDiagnosticsItem>(){}.getType();
                    JaundiceDiagnosticsItem jItem = (JaundiceDiagnosticsItem) Json.JsonToObject(obj.getString("ResultValue"), dataType);

                    if(jItem == null) {
                        return;
                    }

                    //日期
                    mJaundiceDate.setVisibility(View.VISIBLE);
                    // EndTimeDisplay is cut by fixed positions, characters 0 to 4 as the date and
                    // 6 to 10 as the time, so it has to be at least 11 characters long. The
                    // relative-day label is not used for this record.
                    mJaundiceDate.setText(jItem.EndTimeDisplay.substring(0,5));
                    mJaundiceDay.setVisibility(View.GONE);
                    mJaundiceTime.setVisibility(View.VISIBLE);
                    mJaundiceTime.setText(jItem.EndTimeDisplay.substring(6,11));
                    mJaundiceContent.setVisibility(View.VISIBLE);

                    // A positive FollowUpId shows the evaluation-complete text in the normal
                    // colour; zero or below shows the in-evaluation text in a muted colour.
                    if(jItem.FollowUpId > 0){
                        mJaundiceContent.setText(R.string.jaundice_evaluate_complete);
                        mJaundiceContent.setTextColor(getResources().getColor(R.color.normal_result));
                    }else {

                        mJaundiceContent.setText(R.string.jaundice_being_evaluate);
                        mJaundiceContent.setTextColor(getResources().getColor(R.color.color_system_font_middle_light));
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                String result = getString(R.string.submit_error_data);
                if (responseBody != null) {
                    result = new String(responseBody);
                }
                Toast.makeText(mAttach, result, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Doctors with loaded doctor info only: looks up the newest stool record by the doctor's
     * mobile number and fills the stool panel with the same date, day-label and time steps as the
     * jaundice panel.
     */
    private void getDoctorLastShitRecord() {
        if (mApp.getRoleType() != Constants.USER_TYPE_DOCTOR || mApp.getDoctorInfo() == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("mobile", mApp.getDoctorInfo().MobilePhone);

        HttpPostRequest.post(mAttach, "ShitInfos.GetLast", params.toString(),
                new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                if (responseBody == null) {
                    Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    int resultType = Integer.valueOf(obj.getString("ResultType"));
                    if (resultType != 1) {
                        return;
                    }

                    Type dataType = new TypeToken<ShitDataItem>() {
                    }.getType();
                    ShitDataItem resultValueJSON = (ShitDataItem) Json.JsonToObject(obj.getString("ResultValue"), dataType);

                    if(resultValueJSON == null) {
                        return;
                    }

                    //日期
                    String strTmp = resultValueJSON.CreateTime;
                    if (!Util.isEmpty(strTmp) && strTmp.length() >= 10) {
                        mShitDate.setVisibility(View.VISIBLE);
                        strTmp = strTmp.substring(5, 10);
                        mShitDate.setText(strTmp);
                    } else {
                        mShitDate.setVisibility(View.INVISIBLE);
                    }


                    String strDay = "";
                    if (!Util.isEmpty(resultValueJSON.CreateTime)) {
                        int iTime = Util.dateDiff(
                                resultValueJSON.CreateTime
                                        .length() > 10 ? resultValueJSON.CreateTime
                                        .substring(0, 10)
                                        : resultValueJSON.CreateTime);
                        if (iTime == 0) {
                            strDay = getString(R.string.today);
                        } else if (iTime == 1) {
                            strDay = getString(R.string.yesterday);
                        } else if (iTime == 2) {
                            strDay = getString(R.string.before_yesterday);
                        } else if (iTime < 5) {
                            strDay = iTime + "天前";
                        }
                    }
                    if (!strDay.equals("")) {
                        mShitDay.setVisibility(View.VISIBLE);
                        mShitDay.setText(strDay);
                    } else {
                        mShitDay.setVisibility(View.GONE);
                    }

                    String strTime = resultValueJSON.CreateTime;
                    if (strTime.indexOf("T") != -1) {
                        strTime = strTime.substring(strTime.indexOf("T") + 1,
                                strTime.length());
                    } else if (strTime.indexOf(" ") != -1) {
                        strTime = strTime.substring(
                                strTime.indexOf(" ") + 1, strTime.length());
                    }
                    if (!Util.isEmpty(strTime)) {
                        mShitTime.setVisibility(View.VISIBLE);
                        if (strTime.length() > 5) {
                            strTime = strTime.substring(0, 5);
                        }
                        mShitTime.setText(strTime);
                    } else {
                        mShitTime.setVisibility(View.GONE);
                    }

                    // The colour text is shown as sent. The risk text is compared with three exact
                    // result strings, which pick the normal, high and higher colours; any other
                    // value falls back to the normal colour. ShitResult is dereferenced directly,
                    // so it must be present.
                    mShitContent.setText(resultValueJSON.ShitColor);

                    mShitRisk.setText(resultValueJSON.ShitResult);
                    if (resultValueJSON.ShitResult.equals("正常")) {
                        mShitRisk
                                .setTextColor(getResources().getColor(R.color.normal_result));
                    } else if (resultValueJSON.ShitResult.equals("注意")) {
                        mShitRisk
                                .setTextColor(getResources().getColor(R.color.high_result));
                    } else if (resultValueJSON.ShitResult.equals("不正常")){
                        mShitRisk
                                .setTextColor(getResources().getColor(R.color.higher_result));
                    } else {
                        mShitRisk
                                .setTextColor(getResources().getColor(R.color.normal_result));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mAttach, R.string.submit_error_data,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                String result = getString(R.string.submit_error_data);
                if (responseBody != null) {
                    result = new String(responseBody);
                }
                Toast.makeText(mAttach, result, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Doctors only. Stores the bound-user count on the application, where initControl reads it the
     * next time it builds the view, then rewrites the baby-count text. A null item stores an empty
     * count.
     */
    private void getBindUsersStatus() {
        if (mApp.getRoleType() != Constants.USER_TYPE_DOCTOR || mApp.getDoctorInfo() == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("doctorid", Constants.strMyInfoId);

        HttpPostRequest.post(mAttach, "DoctorInfos.GetBindUsersStatus",
                params.toString(), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        if (responseBody == null) {
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(new String(responseBody));
                            int resultType = Integer.valueOf(obj
                                    .getString("ResultType"));
                            if (resultType != 1) {
                                return;
                            }
                            Type dataType = new TypeToken<BindStatus>() {
                            }.getType();
                            BindStatus jItem = (BindStatus) Json.JsonToObject(
                                    obj.getString("ResultValue"), dataType);
                            String count = jItem != null ? jItem.Count : "";
                            String newsCount = jItem != null ? jItem.NewsCount
                                    : "";

                            mApp.setDoctorAboutBabyCount(count);

                            mTvBabyNumber.setText(String.format(getString(R.string.fragment_home_relation_baby_number), mApp.getDoctorAboutBabyCount()));

                            // NewsCount is parsed with Integer.valueOf, so a non-empty value has
                            // to be numeric text. The dot shows for any count above zero, and an
                            // empty count hides it.
                            if (!Util.isEmpty(newsCount)
                                    && Integer.valueOf(newsCount) > 0) {
                                mBabyNewMsg.setVisibility(View.VISIBLE);
                            } else {
                                mBabyNewMsg.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mBabyNewMsg.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // On failure or bad JSON the dot is hidden; the count text keeps its last
                        // value.
                        mBabyNewMsg.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Doctor-to-doctor version of getBindUsersStatus: the same parsing and the same empty-count
     * and dot rules, written to the doctor-count cache, text and dot.
     */
    private void getBindDoctorsStatus() {

        if (mApp.getRoleType() != Constants.USER_TYPE_DOCTOR || mApp.getDoctorInfo() == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("doctorid", Constants.strMyInfoId);

        HttpPostRequest.post(mAttach, "DoctorInfos.GetBindDoctorsStatus",
                params.toString(), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        if (responseBody == null) {
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(new String(responseBody));
                            int resultType = Integer.valueOf(obj
                                    .getString("ResultType"));
                            if (resultType != 1) {
                                return;
                            }
                            Type dataType = new TypeToken<BindStatus>() {
                            }.getType();
                            BindStatus jItem = (BindStatus) Json.JsonToObject(
                                    obj.getString("ResultValue"), dataType);

                            String count = jItem != null ? jItem.Count : "";
                            String newsCount = jItem != null ? jItem.NewsCount: "";

                            mApp.setDoctorAboutDoctorCount(count);
                            mTvDoctorNumber.setText(String.format(getString(R.string.fragment_home_relation_doctor_number), mApp.getDoctorAboutDoctorCount()));

                            if (!Util.isEmpty(newsCount) && Integer.valueOf(newsCount) > 0) {
                                mDoctorNewMsg.setVisibility(View.VISIBLE);
                            } else {
                                mDoctorNewMsg.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mDoctorNewMsg.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        mDoctorNewMsg.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * 母亲小红点
     */
    private void getMotherJaundiceNewsCnt() {
        // Needs the baby info and the related-doctor row from the local database; without either,
        // the new-jaundice dot keeps its current state.
        if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER || mApp.getBabyInfo() == null) {
            return;
        }
        RelationDoctorGroup item = mController.getDBController().getMotherRelativeDoctorInfo();
        if (item == null) {
            return;
        }
        RequestParams params = new RequestParams();

        // The request carries a UserDorctorBloodGroup built from the baby and doctor ids and
        // serialized to JSON as a single parameter.
        UserDorctorBloodGroup jItem = new UserDorctorBloodGroup();
        jItem.BabyInfoId = mApp.getBabyInfo().BabyInfoId;
        jItem.DoctorInfoId = item.DoctorId;

        params.put("UserDorctorBloodGroup", Json.ObjectToJson(jItem));
        HttpPostRequest.post(mAttach, "UserDorctorBloodGroups.UserDorctorBloodGroupInfo", params.toString(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    int resultType = Integer.valueOf(obj.getString("ResultType"));
                    if (resultType != 1) {
                        mNewJaund.setVisibility(View.GONE);
                        return;
                    }
                    Type dataType = new TypeToken<UserDorctorBloodGroup>() {
                    }.getType();

                    UserDorctorBloodGroup jItem = (UserDorctorBloodGroup) Json.JsonToObject(obj.getString("ResultValue"), dataType);
                    // Any AddCount above zero shows the dot and stores the returned object as the
                    // dot's tag. onClick on the statistics panel sends that tag back to reset the
                    // count, so the tag has to stay set while the dot is visible.
                    if (jItem != null) {
                        if (!Util.isEmpty(jItem.AddCount)
                                && Integer.valueOf(jItem.AddCount) > 0) {
                            mNewJaund.setTag(jItem);
                            mNewJaund.setVisibility(View.VISIBLE);
                        } else {
                            mNewJaund.setVisibility(View.GONE);
                        }
                    } else {
                        mNewJaund.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mNewJaund.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mNewJaund.setVisibility(View.GONE);
            }

        });

    }

    /**
     * Mothers query the unread chat count for their client number; doctors query the
     * service-account status. Other roles send nothing.
     */
    private void getChatNewsCnt() {
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            RequestParams params = new RequestParams();
            params.put("ClientNumber", Constants.strMyClientNum);

            HttpPostRequest.post(mAttach, "IMInfos.GetNewsCount", params.toString(), new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody == null) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(new String(responseBody));
                        int resultType = Integer.valueOf(obj.getString("ResultType"));

                        if (resultType != 1) {
                            mNewMsg.setVisibility(View.GONE);
                            return;
                        }
                        String result = obj.getString("ResultValue");
                        // The tab badge changes only for users whose source is exactly "online": a
                        // positive count sets -1, zero or empty sets 0. The panel's own dot
                        // follows the count for every mother.
                        if(spUserSet.getString("UserSource","").equals("online") && mTabOnlineConsultBadge != null) {
                            if (!Util.isEmpty(result) && Integer.valueOf(result) > 0) {
                                mTabOnlineConsultBadge.setBadgeNumber(-1);
                            } else {
                                mTabOnlineConsultBadge.setBadgeNumber(0);
                            }
                        }
                        if (!Util.isEmpty(result) && Integer.valueOf(result) > 0) {
                            mNewMsg.setVisibility(View.VISIBLE);
                        } else {
                            mNewMsg.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mNewMsg.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mNewMsg.setVisibility(View.GONE);
                }
            });

        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            // For doctors the unread count comes back as NewsCount inside a BindStatus item and
            // drives the action-bar dot set up in initControl.
            RequestParams params = new RequestParams();
            params.put("doctorid", Constants.strMyInfoId);
            HttpPostRequest.post(mAttach, "DoctorInfos.GetKfStatus", params.toString(), new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    if (responseBody == null) {
                        return;
                    }
                    try {
                        JSONObject obj = new JSONObject(new String(responseBody));
                        int resultType = Integer.valueOf(obj.getString("ResultType"));

                        if (resultType != 1) {
                            return;
                        }
                        Type dataType = new TypeToken<BindStatus>() {
                        }.getType();
                        BindStatus jItem = (BindStatus) Json.JsonToObject(obj.getString("ResultValue"), dataType);
                        String newsCount = jItem != null ? jItem.NewsCount : "";

                        if (!Util.isEmpty(newsCount) && Integer.valueOf(newsCount) > 0) {
                            mKFNewMsg.setVisibility(View.VISIBLE);
                        } else {
                            mKFNewMsg.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mKFNewMsg.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mKFNewMsg.setVisibility(View.GONE);

                }
            });
        }

    }

    /**
     * Mothers only. Copies the server-side settings into the per-user preferences; the rest of the
     * fragment reads them from there on later resumes.
     */
    private void getUserSet() {

        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            RequestParams params = new RequestParams();
            params.put("userid", Constants.strMyInfoId);
            params.put("usertype", mApp.getRoleType());
            HttpPostRequest.post(mAttach, "UserSet.GetUserSet", params.toString(),
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {

                            if (responseBody == null) {
                                return;
                            }
                            try {
                                JSONObject obj = new JSONObject(new String(responseBody));
                                int resultType = Integer.valueOf(obj.getString("ResultType"));

                                if (resultType != 1) {
                                    return;
                                }
                                JSONObject jObj = new JSONObject(obj.getString("ResultValue"));
                                // Each value is committed on its own. Every getInt throws
                                // JSONException if its key is missing, in which case the values
                                // committed before it stay and the later ones are skipped.
                                spUserSet.edit().putInt("JaundiceResultPage", jObj.getInt("JaundiceResultPage")).commit();
                                spUserSet.edit().putInt("JaundiceRecordShowType", jObj.getInt("JaundiceRecordShowType")).commit();
                                spUserSet.edit().putInt("DownloadColorCard", jObj.getInt("DownloadColorCard")).commit();
                                spUserSet.edit().putInt("ExpressColorCard", jObj.getInt("ExpressColorCard")).commit();
                                String userSource = Util.isEmpty(jObj.getString("UserSource")) ? "" : jObj.getString("UserSource");

                                // The old UserSource is copied to "PreUserSource" before it is
                                // overwritten; swapping these two lines would store the new value
                                // in both keys. An empty server value is stored as an empty
                                // string.
                                spUserSet.edit().putString("PreUserSource", spUserSet.getString("UserSource","")).commit();
                                spUserSet.edit().putString("UserSource", userSource).commit();


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }

                    });
        }
    }



    /**
     * Order on each resume: check the guide, re-read the unit and show-type preferences so changes
     * made elsewhere apply, reload everything, then handle a pending payment. A "PaySucceed" value
     * of 0 is reset to 2 before the camera starts, so coming back here does not open it again; the
     * default when unset is 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        showGuide();
        bIsMgdL = spUserSet.getBoolean(Constants.IsMgdL, true);
        mShowType = spUserSet.getInt("JaundiceRecordShowType", 0);

        initialize();
        if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER && spUserSet.getInt("PaySucceed", 2) == 0) {
            spUserSet.edit().putInt("PaySucceed", 2).commit();
            startActivity(new Intent(mAttach, JaundiceCameraActivity.class));
        }

    }

    /**
     * The guide runs only when the first-login flag is true, for mothers or doctors, and for
     * mothers only when PregnancyStatus is 3. The flag is cleared at the end only when all checks
     * pass, so a mother with another status can still see the guide on a later resume once her
     * status is 3.
     */
    public void showGuide() {
        if(!(spAppSet.getBoolean(Constants.FirstLogin, false)
        )){
        return;
        }

        if(!(mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR)) {
            return;
        }
        if(!(mApp.getRoleType() != Constants.USER_TYPE_MOTHER || mApp.getUserInfo().PregnancyStatus == 3)){
            return;
        }

        // Showing waits for the next global layout so the target views have positions. The
        // listener removes itself on its first call so the guide starts once; the removal method
        // name differs before and after API 16.
        if((mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo().PregnancyStatus == 3) || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                getActivity().getWindow().getDecorView().getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                getActivity().getWindow().getDecorView().getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }

                            showGuideView0();
                        }
                    });
        }
        //first login
        spAppSet.edit().putBoolean(Constants.FirstLogin,false).commit();
    }
    //第一步引导
    public void showGuideView0(){
        //创建建造者
        GuideBuilder builder = new GuideBuilder();
        // Step one highlights the take-photo button. Its dismiss callback picks the next step:
        // offline users skip the colour-card step and go straight to step three, all other users
        // see step two.
        builder.setTargetView(mContainer.findViewById(R.id.btn_take_photo))

                .setAlpha(150)
                .setHighTargetCorner(0)
                .setHighTargetPadding(10)
                .setHighTargetGraphStyle(1)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                String source = spUserSet.getString("UserSource","");
                if(source.equals("offline")) {
                    showGuideView2();
                }else {
                    showGuideView1();
                }

            }
        });

        builder.addComponent(new GuideComponent0());

        //获取创建的导航页
        Guide guide = builder.createGuide();
        //设置是否检查在活动窗口中的位置
        guide.setShouldCheckLocInWindow(true);
        /*
         * 参数1：Activity
         */
        guide.show(this.getActivity());

    }

    //第二步引导
    public void showGuideView1(){
        //创建建造者
        GuideBuilder builder = new GuideBuilder();

        // Step two highlights the colour-card text with rounded corners and leads to step three
        // when dismissed.
        builder.setTargetView(mContainer.findViewById(R.id.home_colorcard_text))
                .setAlpha(150)
                .setHighTargetCorner(30)
                .setHighTargetPadding(8)
                .setHighTargetGraphStyle(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                showGuideView2();
            }
        });
        builder.addComponent(new GuideComponent1());
        //获取创建的导航页
        Guide guide = builder.createGuide();
        //设置是否检查在活动窗口中的位置
        guide.setShouldCheckLocInWindow(true);
        /*
         * 参数1：Activity
         */
        guide.show(this.getActivity());


    }

    //第三步引导
    public void showGuideView2(){
        //创建建造者
        GuideBuilder builder = new GuideBuilder();
        // Step three highlights the host's right action-bar text and has auto-dismiss turned off.
        // It is kept in guide2 so home_close_guide, passed to its component, can dismiss it.
        builder.setTargetView(mAttach.getActionBarRightTxt())

                .setAlpha(150)
                .setHighTargetCorner(0)
                .setHighTargetPadding(0)
                .setHighTargetGraphStyle(0)
                .setAutoDismiss(false)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {

            }
        });
        builder.addComponent(new GuideComponent2(home_close_guide));

        //获取创建的导航页
        guide2 = builder.createGuide();
        //设置是否检查在活动窗口中的位置
        guide2.setShouldCheckLocInWindow(true);
        /*
         * 参数1：Activity
         */
        guide2.show(this.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initActionBar() {
        mAttach.onCreateMenu(R.string.activity_main_tabhost_home);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_JUND_COMMPLTE, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_DOCTOR_NEW_MESSAGE_COMMPLTE, this);

    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void handleUIEvent(Message msg) {
        // Runs when the controller delivers one of the four events registered in onCreate. It only
        // updates dots and the chat preview; it sends a request only for the mother message case.
        switch (msg.what) {
            // 新的即时消息
            case DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE:

            // Received and sent messages share this case by fall-through, since the get case has
            // no break.
            case DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE:{

            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {

                // The static sHasMessage flag in IMMessageActivity decides the dot: when it is
                // false the dot shows and the preview is reloaded, but only while getActivity() is
                // non-null, since the reload uses getString. When it is true the dot is hidden.
                if (!IMMessageActivity.sHasMessage) {
                    mNewMsg.setVisibility(View.VISIBLE);

                    if(getActivity() != null) {
                        getMotherLastMessage();
                    }

                } else {
                    mNewMsg.setVisibility(View.GONE);
                }
            } else if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                // For doctors msg.obj must be an IMMessage. A sender id starting with "11000" goes
                // to the baby dot. A sender equal to the service group's client number goes to the
                // action-bar dot. Everything else goes to the doctor dot. Each dot is hidden when
                // sHasMessage is true.
                IMMessage item = (IMMessage) msg.obj;
                if(item.getFromuid().startsWith("11000")) {
                    mBabyNewMsg.setVisibility(IMMessageActivity.sHasMessage?View.GONE:View.VISIBLE);
                } else {
                    RelationDoctorGroup group = mController.getDBController().getMotherRelativeServiceInfo();
                    if (group != null && item.getFromuid().equals(group.DoctorClientNumber)) {
                        mKFNewMsg.setVisibility(IMMessageActivity.sHasMessage?View.GONE:View.VISIBLE);
                    } else {
                        mDoctorNewMsg.setVisibility(IMMessageActivity.sHasMessage?View.GONE:View.VISIBLE);
                    }

                }
            }
            break;
        }
        // 新的黄疸记录
        case DispatcherEventEnum.UI_EVENT_GET_NEW_JUND_COMMPLTE:
            // The tag is replaced on every such event, but the dot shows only when AddCount is
            // exactly "1", while getMotherJaundiceNewsCnt shows it for any count above zero.
            if (msg.obj != null && msg.obj instanceof UserDorctorBloodGroup) {
                UserDorctorBloodGroup item = (UserDorctorBloodGroup) msg.obj;

                mNewJaund.setTag(item);

                if("1".equals(item.AddCount)){
                    mNewJaund.setVisibility(View.VISIBLE);
                } else {
                    mNewJaund.setVisibility(View.GONE);
                }
            }
            break;
        // 未读消息数
        case DispatcherEventEnum.UI_EVENT_GET_DOCTOR_NEW_MESSAGE_COMMPLTE:
            // The payload must be an Integer; anything else leaves the chat dot as it is.
            if (msg.obj != null && msg.obj instanceof Integer) {
                Integer item = (Integer) msg.obj;
                if(item > 0){
                    mNewMsg.setVisibility(View.VISIBLE);
                } else {
                    mNewMsg.setVisibility(View.GONE);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opened from the payment-confirm dialog created in gotoCameraPage. It reads
     * jaundiceResultItem, which that request's handler stores before creating the dialog, and
     * copies the price, invitation, pay-code and binding fields into PaymentActivity extras. Only
     * mothers get past the role check.
     */
    private View.OnClickListener home_goto_msgpay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                if(mDialog != null) {
                    mDialog.dismiss();
                }
                Intent intent = new Intent(mAttach, PaymentActivity.class);
                intent.putExtra("AppName", "nuzad");
                intent.putExtra("PayMsg", jaundiceResultItem.PayMsg);
                intent.putExtra("PayCost", jaundiceResultItem.PayCost);
                intent.putExtra("InvitationMsg", jaundiceResultItem.InvitationMsg);
                intent.putExtra("RealCost", jaundiceResultItem.RealCost);
                intent.putExtra("WxappInfoId", jaundiceResultItem.PaymentTypeId);
                intent.putExtra("PayCode", jaundiceResultItem.PayCode);

                intent.putExtra("PayMode", jaundiceResultItem.PayMode);
                intent.putExtra("PaySetId", jaundiceResultItem.CodePaySetId);
                intent.putExtra("CodeBindMode", jaundiceResultItem.CodeBindMode);
                intent.putExtra("InvitationId", jaundiceResultItem.InvitationId);


                startActivity(intent);
            }
        }
    };
    /**
     * Mothers and doctors only. A stored update link overrides the built-in default, and the link
     * opens through a generic VIEW intent.
     */
    private View.OnClickListener home_goto_update = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                String updateUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.sytetec.nuzad&g_f=991653";
                updateUrl = spUserSet.getString(Constants.NuzadUpdateURL, updateUrl);
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(updateUrl));
                startActivity(intent);
            }
        }
    };

    /**
     * Dismisses the current dialog and opens the colour-card download screen, with the home tab
     * name as the back title.
     */
    private View.OnClickListener home_goto_colorcard = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            Intent intent = new Intent(mAttach, DownloadBisekaActivity.class);
            intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
            startActivity(intent);
        }
    };

    /**
     * A user with an unknown role is sent to login before the switch, whatever view was tapped.
     */
    @Override
    public void onClick(View v) {
        if (mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
            mAttach.startActivity(new Intent(mAttach, LoginActivity.class));
            return;
        }

        switch (v.getId()) {
            case R.id.btn_add_jaundice: {
                Intent intent = null;
                intent=new Intent(mAttach, AddJaundiceRecordActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                startActivity(intent);
                break;
            }
            // Tapping the active mode does nothing. A new mode is stored first and then rendered,
            // because setTakePhotoBtnStatus reads iCameraType.
            case R.id.btn_jaundice:
            case R.id.btn_jaundice_layout:
                if (iCameraType != 0) {
                    iCameraType = 0;
                    setTakePhotoBtnStatus();
                }
                break;
            case R.id.btn_shit:
            case R.id.btn_shit_layout:
                if (iCameraType != 1) {
                    iCameraType = 1;
                    setTakePhotoBtnStatus();
                }
                break;
            case R.id.btn_gms:
            case R.id.btn_gms_layout:
                if (iCameraType != 2) {
                    iCameraType = 2;
                    setTakePhotoBtnStatus();
                }
                break;
                // The doctor buttons share iCameraType with the mother buttons but use the
                // two-state doctor styling.
                case R.id.btn_jaundice_doctor:
            if (iCameraType != 0) {
                iCameraType = 0;
                setTakePhotoDoctorBtnStatus();
            }
            break;
            case R.id.btn_shit_doctor:
                if (iCameraType != 1) {
                    iCameraType = 1;
                    setTakePhotoDoctorBtnStatus();
                }
                break;
            case R.id.btn_take_photo: {
                clickTakePhotoButton();
                break;
            }
            case R.id.home_need_colorcard_text: {

                if (mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
                    DialogUtil.showDialogPhoto(mAttach);
                    break;
                }
                break;
            }

            // The colour-card panel opens the card request screen for mothers and doctors only.
            case R.id.layout_home_colorcard:
                if (mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
                    DialogUtil.showDialogPhoto(mAttach);
                    break;
                }
                if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                    Intent intent = new Intent(mAttach, AskForCardActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                    startActivity(intent);
                }
                break;

            case R.id.layout_welcome:
                if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                    mAttach.startActivity(new Intent(mAttach, EditUserInfoActivity.class));
                } else if (mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
                    mAttach.startActivity(new Intent(mAttach, LoginActivity.class));
                }
                break;
            // Offline mothers open the follow-up record list instead. Otherwise a tagged
            // new-jaundice dot sends a reset request, and both outcomes hide the dot and clear the
            // tag. The statistics screen opens at once without waiting for that reply.
            case R.id.layout_statistics:
                if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER && spUserSet.getString("UserSource","").equals("offline")) {
                    Intent intent = new Intent(mAttach, JaundiceDiagnosticsRecordActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                    startActivity(intent);
                    break;
                }
                if(mNewJaund.getTag() != null) {
                    RequestParams params = new RequestParams();
                    params.put("UserDorctorBloodGroup", Json.ObjectToJson(mNewJaund.getTag()));
                    HttpPostRequest.post(mAttach, "UserDorctorBloodGroups.UserDorctorBloodGroupSetZero", params.toString(), new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            mNewJaund.setVisibility(View.GONE);
                            mNewJaund.setTag(null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            mNewJaund.setVisibility(View.GONE);
                            mNewJaund.setTag(null);
                        }

                    });
                }

                // This Intent is declared in the switch's shared block scope, and the later cases
                // assign it without declaring their own. Putting this case in braces or moving the
                // declaration would stop those cases from compiling.
                Intent intent = new Intent(mAttach, JaundiceStatisticsActivity.class);
                intent.putExtra("Item", mApp.getBabyInfo());
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                startActivity(intent);
                break;
            case R.id.layout_mother_gms_video_statistics:
                intent = new Intent(mAttach, GMsVideoListActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                startActivity(intent);
                break;
            // The dot is hidden locally first, the server is told the messages are read, and the
            // chat opens with the sender type worked out in getMotherLastMessage.
            case R.id.layout_online_ask:
                mNewMsg.setVisibility(View.GONE);
                setMotherReadNewMsg();
                intent = new Intent(mAttach, IMMessageActivity.class);
                intent.putExtra("iDoctorType", iDoctorType);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                startActivity(intent);
                break;
            case R.id.layout_baby_number:
                intent = new Intent(mAttach, BabyListActivity.class);
                intent.putExtra("doctorId", Constants.strMyInfoId);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                mAttach.startActivity(intent);
                break;
            case R.id.layout_doctor_number:
                intent = new Intent(mAttach, DoctorListActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                mAttach.startActivity(intent);
                break;
            case R.id.layout_doctor_statistics:
                intent = new Intent(mAttach, JaundiceStatisticsActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                startActivity(intent);
                break;
            case R.id.layout_doctor_shit_statistics:
                intent = new Intent(mAttach, DoctorShitStatisticsActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                startActivity(intent);
                break;
            // The introduction page follows the mode: 1 gives the stool page, 2 the GMs page,
            // anything else the jaundice page, each with its matching title.
            case R.id.layout_home_introduction:
                intent = new Intent(mAttach, InstructionsActivity.class);
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                if (iCameraType == 1) {
                    intent.putExtra("title", getString(R.string.result_knowledge2));
                    intent.putExtra("name", "stool.htm");
                } else if(iCameraType == 2){
                    intent.putExtra("title", getString(R.string.result_knowledge3));
                    intent.putExtra("name", "gms.htm");
                } else{
                    intent.putExtra("title", getString(R.string.result_knowledge));
                    intent.putExtra("name", "jaundice.htm");
                }
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /*-------------------Message more actions----------------------*/
    private void setMotherReadNewMsg() {
        // Marks the mother's chat messages as read on the server; both outcomes hide the local
        // dot, so a failed request still clears it.
        RequestParams params = new RequestParams();
        params.put("ClientNumber", Constants.strMyClientNum);

        HttpPostRequest.post(mAttach, "IMInfos.HaveReadNews", params.toString(),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        mNewMsg.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        mNewMsg.setVisibility(View.GONE);
                    }

                });
    }

    /*-------------------Take Photo----------------------*/
    // Camera, storage and microphone permissions
    private String[] mPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * On API 23 and up, missing permissions are collected in array order (camera, storage, audio;
     * the indexes 0 to 2 are relied on below). Only the first missing one gets a toast, then all
     * missing ones are requested with code 123 and the method returns. Example: storage and audio
     * missing in stool mode gives the storage toast and no camera. Below API 23 the camera opens
     * directly.
     */
    private void clickTakePhotoButton() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // 动态权限检测
            List<String> permissionList = new ArrayList<>();
            for(String permission : mPermissions) {
                if(ContextCompat.checkSelfPermission(mAttach, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }
            if(!permissionList.isEmpty()) {
                Log.e("permission", "有权限被拒绝");
                for(int i = 0; i < permissionList.size(); i++) {
                    if(permissionList.get(i).equals(mPermissions[0])) {
                        Log.e("permission", "相机权限被拒绝");
                        if(iCameraType == 1) {
                            Toast.makeText(mAttach, "相机权限被拒绝，无法进行大便拍照", Toast.LENGTH_LONG).show();
                        } else if(iCameraType == 2) {
                            Toast.makeText(mAttach, "相机权限被拒绝，无法进行脑发育录像", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mAttach, "相机权限被拒绝，无法进行黄疸拍照", Toast.LENGTH_LONG).show();
                        }
                        break;
                    } else if(permissionList.get(i).equals(mPermissions[1])){
                        Log.e("permission", "存储卡读写权限被拒绝");
                        if(iCameraType == 1) {
                            Toast.makeText(mAttach, "存储卡读写权限被拒绝，无法进行大便拍照", Toast.LENGTH_LONG).show();
                        } else if(iCameraType == 2) {
                            Toast.makeText(mAttach, "存储卡读写权限被拒绝，无法进行脑发育录像", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mAttach, "存储卡读写权限被拒绝，无法进行黄疸拍照", Toast.LENGTH_LONG).show();
                        }
                        break;
                    } else if(permissionList.get(i).equals(mPermissions[2])) {
                        Log.e("permission", "麦克风权限被拒绝");
                        if(iCameraType == 2) {
                            Toast.makeText(mAttach, "麦克风权限被拒绝，无法进行脑发育录像", Toast.LENGTH_LONG).show();
                        } else {
                            // When audio is the only missing permission and the mode is not GMs,
                            // the camera page opens here, and the permission request below still
                            // follows.
                            gotoCameraPage();
                        }
                        break;
                    }
                }
                ActivityCompat.requestPermissions(this.getActivity(), permissionList.toArray(new String[permissionList.size()]), 123);
                return;
            }
            Log.e("permission", "相机、麦克风和存储卡读写权限，都已授权");
        }
        gotoCameraPage();
    }

    /**
     * Stool mode opens the camera with the "IsFaeces" extra set to true, GMs mode opens video
     * recording, and jaundice mode may first check payment status.
     */
    private void gotoCameraPage() {
        if (iCameraType == 1) {
            Intent intent = new Intent(mAttach, JaundiceCameraActivity.class);
            intent.putExtra("IsFaeces", true);
            startActivity(intent);
        } else if (iCameraType == 2) {
            Intent intent = new Intent(mAttach, VideoRecordActivity.class);
            startActivity(intent);
        } else {
            // Only mothers with the app-wide colour-card flag set go through the payment-status
            // request; everyone else goes straight to the jaundice camera.
            boolean showColorCard = spAppSet.getBoolean(Constants.IsShowHaveColorCardPage, false);
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && showColorCard) {
                RequestParams params = new RequestParams();
                params.put("userId", Constants.strMyInfoId);
                params.put("Version", Util.getVersion(mAttach));
                params.put("DeviceId", Util.getUniqueId(mAttach));
                params.put("OpenAppCode", "nuzad_app");
                HttpPostRequest.post(mAttach, "Payments.GetCodePayStatus", params.toString(),
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] responseBody) {
                                if (responseBody == null) {
                                    Toast.makeText(mAttach, R.string.get_error_data, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                try {

                                    Type dataType = new TypeToken<JaundiceResultItem>() {}.getType();
                                    // The whole body, not a ResultValue field, is parsed into the
                                    // item and kept in jaundiceResultItem for home_goto_msgpay.
                                    // The broad catch turns parse errors, a null item or a
                                    // non-numeric ResultType into the error toast.
                                    jaundiceResultItem = (JaundiceResultItem) Json.JsonToObject(new String(responseBody), dataType);
                                    if (Integer.valueOf(jaundiceResultItem.ResultType) != 1) {
                                        Log.d("TAG", "------>>>>>> 获取支付结果失败result = " + new String(responseBody));
                                        Toast.makeText(mAttach, R.string.get_error_data, Toast.LENGTH_SHORT).show();

                                        return;
                                    } else {
                                        Log.d("TAG", "------>>>>>> 获取支付结果: " + new String(responseBody));
                                        // IsPay 0 opens the camera. Any other value shows the
                                        // payment-confirm dialog, kept in mDialog, whose confirm
                                        // action is home_goto_msgpay.
                                        if(jaundiceResultItem.IsPay == 0){
                                            Intent intent = new Intent(mAttach, JaundiceCameraActivity.class);
                                            startActivity(intent);
                                        } else {
                                            mDialog = DialogUtil.showDialogPayConfirm(
                                                    mAttach,
                                                    jaundiceResultItem.PayMsg,
                                                    jaundiceResultItem.InvitationId,
                                                    jaundiceResultItem.InvitationMsg,
                                                    jaundiceResultItem.RealCost,
                                                    false,
                                                    null,
                                                    home_goto_msgpay
                                            );
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mAttach, R.string.get_error_data, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Toast.makeText(mAttach, R.string.get_error_data, Toast.LENGTH_SHORT).show();

                            }
                        });
            } else {
                Intent intent = new Intent(mAttach, JaundiceCameraActivity.class);
                startActivity(intent);
            }
        }
    }

    /*-------------------OtherActions----------------------*/
    private JaundiceResultItem jaundiceResultItem;
}
