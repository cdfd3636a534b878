package com.sytetec.nuzad.ui.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.IM.common.ConnectionService;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.badgeview.Badge;
import com.sytetec.nuzad.badgeview.QBadgeView;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.AdUrlListItem;
import com.sytetec.nuzad.http.item.BindStatus;
import com.sytetec.nuzad.http.item.CustomService;
import com.sytetec.nuzad.http.item.DepartmentItem;
import com.sytetec.nuzad.http.item.IMMsgInfoItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.fragment.DiagnosticsReportFragment;
import com.sytetec.nuzad.ui.fragment.FetalHeartRateFragment;
import com.sytetec.nuzad.ui.fragment.GMsVideoFragment;
import com.sytetec.nuzad.ui.fragment.HomeFragment;
import com.sytetec.nuzad.ui.fragment.IMMessageFragment;
import com.sytetec.nuzad.ui.fragment.MeFragment;
import com.sytetec.nuzad.ui.fragment.PregnantMeFragment;
import com.sytetec.nuzad.ui.fragment.PregnantVideoFragment;
import com.sytetec.nuzad.ui.fragment.QrCodeFragment;
import com.sytetec.nuzad.ui.fragment.QuickeningFragment;
import com.sytetec.nuzad.ui.fragment.RecordFragment;
import com.sytetec.nuzad.ui.fragment.UterineContractionFragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main tabbed screen. Which tabs it shows depends on the role and, for role 0, on
 * PregnancyStatus. It rebuilds them on resume when either changes.
 */
public class MainActivity extends FragmentActivity implements UIEventListener,
        TabHost.OnTabChangeListener {

    // UI
    private LayoutInflater mLayoutInflater;
    private ActionBarView mActionBarView;
    private View mIndicator;
    private FragmentTabHost mTabHost;
    private SharedPreferences spAppSet;
    private SharedPreferences spUserSet;

    // Logic Controller
    private MobileApplication mApp;
    private Controller mController;

    // TAB type
    private final String TAB_TYPE_HOME = "HOME";
    private final String TAB_TYPE_RECORD = "RECORD";
    private final String TAB_TYPE_QR = "QR";
    private final String TAB_TYPE_VIDEO = "VIDEO";
    private final String TAB_TYPE_ME = "ME";
    private final String TAB_TYPE_ONLINE_CONSULT = "ONLINECONSULT";
    private final String TAB_TYPE_DIAGNOSTICS_REPORT = "DIAGNOSTICSREPORT";
    private final String TAB_TYPE_FHR = "FHR";
    private final String TAB_TYPE_QUICKENING = "QUICKENING";
    private final String TAB_TYPE_UTERINE_CONTRACTION = "UTERINECONTRACTION";
    private final String TAB_TYPE_PREGNANT_RECORD = "PREGNANTRECORD";
    private final String TAB_TYPE_PREGNANT_VIDEO = "PREGNANTVIDEO";
    private final String TAB_TYPE_PREGNANT_ME = "PREGNANTME";

    private Badge mBadge;
    private Badge mTabOnlineConsultBadge;

    private int iDefaultPage = 0;

    /**
     * -1 means no chat has been matched yet.
     */
    private int iDoctorType = -1;//0-客服，1-医生

    private long mLastTimeMillis = 0;

    private String[] mPermissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_main_layout);

        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mApp.setMainActivity(MainActivity.this);

        // Mode 0 is MODE_PRIVATE.
        spAppSet = getSharedPreferences(Constants.APP_SET, 0);//SharedPreferences存储

        // Starts the connection service as the activity is created.
        if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER || mApp.getRoleType() != Constants.USER_TYPE_DOCTOR) {
            startService(new Intent(MainActivity.this, ConnectionService.class));
        }

        // get Bundle object from the Intent
        Bundle bundle = getIntent().getExtras();
        // defaultPage picks the starting tab. Without extras, tab 0 is used.
        if (bundle != null) {
            iDefaultPage = bundle.getInt("defaultPage");
        }

        Log.e("FHR", "FHR : Main-onCreate");

        // initialize controller
        initActionBar();
        initControl();
        initializ();
        // Listener id 1 is registered here and removed with the same id in onDestroy.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);

        applyPermission();
    }

    // 初始化
    private void initializ() {

        // Departments are loaded only for roles 0 and 1. Failures are ignored, and the stored list
        // stays as it was.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            HttpPostRequest.post(MainActivity.this,
                    "DepartmentDictionarys.DepartmentDictionaryList", "", new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            if (responseBody == null) {
                                return;
                            }

                            try {
                                JSONObject jsonConverter = new JSONObject(new String(responseBody));
                                // ResultType arrives as a string and is parsed. Only 1 counts as
                                // success. Every other value leaves the departments untouched.
                                int iResultType = Integer.valueOf(jsonConverter.getString("ResultType"));
                                if (iResultType == 1) {
                                    Type type = new TypeToken<List<DepartmentItem>>() {
                                    }.getType();
                                    final List<DepartmentItem> item = (List<DepartmentItem>) Json
                                            .JsonToObject(jsonConverter.getString("ResultValue"), type);

                                    // The department list is written on a background thread to
                                    // keep database work off the main thread. The list may be null
                                    // if ResultValue does not parse.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mController.getDBController().insertDepartment(item);
                                        }
                                    }).start();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                              Throwable error) {

                        }
                    });
        }

        SharedPreferences spAppSet = getSharedPreferences(Constants.APP_SET, 0);

        // When CacheAdImg is set, the backup ad list is copied into the live list once. The flag
        // is then cleared so this happens only once per setting.
        if (spAppSet.getBoolean(Constants.CacheAdImg, false)) {

            List<AdUrlListItem> adList = mController.getDBController().getAdUrlBackupList();
            mController.getDBController().insertAdUrlList(adList);

            spAppSet.edit().putBoolean(Constants.CacheAdImg, false).commit();
        }
    }

    /**
     * Rebuilds the action bar for whichever tab is current. Tab tags are compared
     * case-insensitively.
     */
    public void onCreateMenu(int resId) {
        // set ActionBarView

        mActionBarView.setTitle(resId);
        mActionBarView.setBackgroundColor(getResources().getColor(R.color.blue_bg));

        // Every slot is cleared first so that icons and click listeners from the previous tab do
        // not carry over to this one.
        mActionBarView.setLeftIcon(-1);
        mActionBarView.setLeftClickListener(null);
        mActionBarView.setRightIcon(-1);
        mActionBarView.setRightClickListener(null);
        mActionBarView.setRight1Icon(-1);
        mActionBarView.setRight1ClickListener(null);
        mActionBarView.setRight2Icon(-1);
        mActionBarView.setRight2ClickListener(null);

        String strCurTabTag = mTabHost.getCurrentTabTag();
        if (TAB_TYPE_ME.equalsIgnoreCase(strCurTabTag)) {

            Util.setToolbar(MainActivity.this, getResources().getColor(R.color.blue_bg));

            mActionBarView.setLeftIcon(-1);
            mActionBarView.setLeftClickListener(null);
            mActionBarView.setRightText(R.string.me_menu_edit);
            mActionBarView.setRightClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                        Intent intent = new Intent(MainActivity.this,
                                EditUserInfoActivity.class);
                        intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                        startActivity(intent);
                    } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                        Intent intent = new Intent(MainActivity.this,
                                EditDoctorInfoActivity.class);
                        intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                        startActivity(intent);
                    }
                }
            });

        } else if (TAB_TYPE_HOME.equalsIgnoreCase(strCurTabTag)) {

            Util.setToolbar(MainActivity.this, getResources().getColor(R.color.blue_bg));

            mActionBarView.setRightText(R.string.home_menu_edit);

            // Only role 1 gets the left1 button, which opens a chat with the cached customer
            // service contact.
            if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {

                getChatNewsCnt();

                mActionBarView.showLeft1Icon();
                mActionBarView.setLeft1ClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        //隐藏消息提示红点
                        mActionBarView.hideLeftNewsMsg1();

                        RelationDoctorGroup data = mController.getDBController()
                                .getMotherRelativeServiceInfo();
                        // A cached contact with a client number opens the chat directly. A cached
                        // contact without one does nothing.
                        if (data != null && !Util.isEmpty(data.DoctorClientNumber)) {
                            Intent intent = new Intent(MainActivity.this,
                                    IMMessageActivity.class);
                            intent.putExtra("toNumber", data.DoctorClientNumber);
                            intent.putExtra("toPhone", data.DoctorMobile);
                            intent.putExtra("toUserType", 1);
                            intent.putExtra("name", "客服");
                            intent.putExtra("IsChatToDoctor", true);
                            intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                            startActivity(intent);
                        } else if (data == null) {
                            RequestParams params = new RequestParams();
                            params.put("doctorid", Constants.strMyInfoId);

                            HttpPostRequest.post(MainActivity.this,
                                    "DoctorInfos.GetKf", params.toString(), new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                            if (responseBody == null) {
                                                return;
                                            }

                                            JSONObject jsonConverter = null;

                                            try {
                                                jsonConverter = new JSONObject(new String(responseBody));

                                                int iResultType = Integer.valueOf(jsonConverter.getString("ResultType"));
                                                if (iResultType == 1) {
                                                    Type type = new TypeToken<CustomService>() {
                                                    }.getType();
                                                    CustomService tmp = (CustomService) Json
                                                            .JsonToObject(jsonConverter.getString("ResultValue"), type);

                                                    // The contact is stored and the chat opened only
                                                    // when the server returns a non-empty ClientNumber.
                                                    // Otherwise the tap has no effect.
                                                    if (tmp != null && tmp.ClientNumber != null && !tmp.ClientNumber.isEmpty()) {
                                                        RelationDoctorGroup group = new RelationDoctorGroup();
                                                        group.DoctorId = tmp.DoctorId;
                                                        group.DoctorMobile = tmp.Mobile;
                                                        group.DoctorClientNumber = tmp.ClientNumber;
                                                        mController.getDBController().insertMotherRelativeServiceInfo(group);

                                                        Intent intent = new Intent(MainActivity.this,
                                                                IMMessageActivity.class);
                                                        intent.putExtra("toNumber", group.DoctorClientNumber);
                                                        intent.putExtra("toPhone", group.DoctorMobile);
                                                        intent.putExtra("toUserType", 1);
                                                        intent.putExtra("name", "客服");
                                                        intent.putExtra("IsChatToDoctor", true);
                                                        intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                                                        startActivity(intent);
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {

                                        }
                                    });
                        }
                    }

                });
            }

            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                    intent.putExtra("title", getString(R.string.home_menu_edit));
                    // Role 1 gets the doctor instructions page. Every other role gets the paid
                    // photo page.
                    intent.putExtra("name", (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) ? "TakePhotoDoctor.htm" : "TakePhotoForPay.htm");
                    startActivity(intent);
                }
            });
        } else if (TAB_TYPE_FHR.equalsIgnoreCase(strCurTabTag)) {

            Util.setToolbar(MainActivity.this, getResources().getColor(R.color.fetus));

            mActionBarView.setBackgroundColor(getResources().getColor(R.color.fetus));

            mActionBarView.showLeft0Icon();
            mActionBarView.setLeftNewMsgIconWhite();
            getChatNewsCnt();
            mActionBarView.setLeft0ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //隐藏消息提示红点
                    mActionBarView.hideLeftNewsMsg();

                    // Unread messages are marked read on the server when the chat is opened, not
                    // when it is closed.
                    setMotherReadNewMsg(); //设置已读

                    Intent intent = new Intent(MainActivity.this, IMMessageActivity.class);
                    // iDoctorType stays -1 until getMotherLastMessage has matched the last chat,
                    // so the chat screen can receive -1.
                    intent.putExtra("iDoctorType", iDoctorType);
                    intent.putExtra("backTitle", R.string.fetus_heart_rate);
                    startActivity(intent);
                }
            });

            mActionBarView.setRightIcon(R.drawable.ic_help);
            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                    intent.putExtra("backTitle", R.string.fetus_heart_rate);
                    intent.putExtra("title", getString(R.string.fhr_help));
                    intent.putExtra("barColor", R.color.fetus);
                    intent.putExtra("name", "FHR.htm");
                    startActivity(intent);
                }
            });

            mActionBarView.setRight1Icon(R.drawable.ic_statistics2);
            mActionBarView.setRight1ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, PregnantPagerRecordActivity.class);
                    intent.putExtra("index", 0);
                    intent.putExtra("FromHome", true);
                    // The index extra selects the statistics page: 0 here for FHR, 1 for
                    // quickening, 2 for contraction. The returned CurIndex is handled in
                    // onActivityResult.
                    startActivityForResult(intent, 11111);
                }
            });

        } else if (TAB_TYPE_QUICKENING.equalsIgnoreCase(strCurTabTag)) {

            Util.setToolbar(MainActivity.this, getResources().getColor(R.color.blue_bg));

            mActionBarView.showLeft0Icon();
            mActionBarView.setLeftNewMsgIconRed();
            getChatNewsCnt();
            mActionBarView.setLeft0ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //隐藏消息提示红点
                    mActionBarView.hideLeftNewsMsg();

                    setMotherReadNewMsg(); //设置已读

                    Intent intent = new Intent(MainActivity.this, IMMessageActivity.class);
                    intent.putExtra("iDoctorType", iDoctorType);
                    intent.putExtra("backTitle", R.string.quickening);
                    startActivity(intent);
                }
            });

            mActionBarView.setRightIcon(R.drawable.ic_help);
            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                    intent.putExtra("backTitle", R.string.quickening);
                    intent.putExtra("title", getString(R.string.quickening_help));
                    intent.putExtra("name", "Quickening.htm");
                    startActivity(intent);
                }
            });

            mActionBarView.setRight1Icon(R.drawable.ic_statistics2);
            mActionBarView.setRight1ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, PregnantPagerRecordActivity.class);
                    intent.putExtra("index", 1);
                    intent.putExtra("FromHome", true);
                    startActivityForResult(intent, 11111);
                }
            });

            mActionBarView.setRight2Icon(R.drawable.ic_settings);
            mActionBarView.setRight2ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, QuickeningSettingActivity.class);
                    intent.putExtra("backTitle", R.string.quickening);
                    startActivity(intent);
                }
            });

        } else if (TAB_TYPE_UTERINE_CONTRACTION.equalsIgnoreCase(strCurTabTag)) {

            Util.setToolbar(MainActivity.this, getResources().getColor(R.color.pink_uc));

            mActionBarView.setBackgroundColor(getResources().getColor(R.color.pink_uc));

            mActionBarView.showLeft0Icon();
            mActionBarView.setLeftNewMsgIconRed();
            getChatNewsCnt();
            mActionBarView.setLeft0ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //隐藏消息提示红点
                    mActionBarView.hideLeftNewsMsg();

                    setMotherReadNewMsg(); //设置已读

                    Intent intent = new Intent(MainActivity.this, IMMessageActivity.class);
                    intent.putExtra("iDoctorType", iDoctorType);
                    intent.putExtra("backTitle", R.string.uterine_contraction);
                    startActivity(intent);
                }
            });

            mActionBarView.setRightIcon(R.drawable.ic_help);
            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                    intent.putExtra("backTitle", R.string.uterine_contraction);
                    intent.putExtra("title", getString(R.string.uterine_contraction_help));
                    intent.putExtra("barColor", R.color.pink_uc);
                    intent.putExtra("name", "UterineContraction.htm");
                    startActivity(intent);
                }
            });

            mActionBarView.setRight1Icon(R.drawable.ic_statistics2);
            mActionBarView.setRight1ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, PregnantPagerRecordActivity.class);
                    intent.putExtra("index", 2);
                    intent.putExtra("FromHome", true);
                    startActivityForResult(intent, 11111);
                }
            });

        } else if (TAB_TYPE_PREGNANT_ME.equalsIgnoreCase(strCurTabTag)) {

            Util.setToolbar(MainActivity.this, getResources().getColor(R.color.blue_bg));

            mActionBarView.setRightIcon(R.drawable.ic_settings);
            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                        Intent intent = new Intent(MainActivity.this,
                                EditPregnantInfoActivity.class);
                        intent.putExtra("backTitle", R.string.activity_main_tabhost_me);
                        startActivity(intent);
                    }
                }
            });

        } else {

            Util.setToolbar(MainActivity.this, getResources().getColor(R.color.blue_bg));

        }
    }

    //将妈妈的新消息标记为已读
    private void setMotherReadNewMsg() {
        RequestParams params = new RequestParams();
        params.put("ClientNumber", Constants.strMyClientNum);

        HttpPostRequest.post(MainActivity.this,
                "IMInfos.HaveReadNews", params.toString(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {

                    }
                });
    }

    /**
     * These accessors return views owned by the ActionBarView created in initActionBar.
     */
    public TextView getActionBarRightTxt() {
        return mActionBarView.getRightText();
    }

    public ImageView getActionBarRightNewsMsg(){
        return mActionBarView.getRightNewsMsg();
    }

    public ImageView getActionBarLeft1NewsMsg() {
        return mActionBarView.getLeft1NewsMsg();
    }

    public Badge getBadge() {
        return mBadge;
    }

    public Badge getTabOnlineConsultBadge() {
        return mTabOnlineConsultBadge;
    }

    /**
     * Replaces the right-button listener of the current action bar. For role 0, iType 0, 1 and 2
     * pick a page; for role 1, iType 0 and 1 do. Any other iType or role 0 source falls back to
     * TakePhotoMotherCommon.htm. Roles other than 0 and 1 get a listener that does nothing.
     */
    public void setHelpWeb(final int iType) {
        mActionBarView.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                    Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                    intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                    intent.putExtra("title", getString(R.string.home_menu_edit));

                    String Url = "TakePhotoMotherCommon.htm";
                    if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                        switch (iType) {
                            case 0:
                                // With UserSource empty or anything other than "online" or
                                // "offline", the common page is kept.
                                String strUserSource = spUserSet.getString("UserSource", "");
                                if (strUserSource.equals("online")) {
                                    Url = "TakePhotoForPay.htm";
                                } else if (strUserSource.equals("offline")) {
                                    Url = "TakePhotoMotherOffline.htm";
                                }
                                break;
                            case 1:
                                Url = "TakePhotoShit.htm";
                                break;
                            case 2:
                                Url = "gmsvideo.htm";
                                break;
                        }
                    } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                        switch (iType) {
                            case 0:
                                Url = "TakePhotoDoctor.htm";
                                break;
                            case 1:
                                Url = "TakePhotoShit.htm";
                                break;
                        }
                    }

                    intent.putExtra("name", Url);
                    startActivity(intent);
                }
            }
        });
    }

    private void initActionBar() {

        // The action bar's title and home views are turned off and replaced by ActionBarView. If
        // there is no action bar, nothing is set up here.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_main_tabhost_home);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);

            // disable default Home Logo
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);

            mActionBarView.setTitle(R.string.activity_main_tabhost_home);
            mActionBarView.setLeftIcon(-1);

            actionBar.setCustomView(mActionBarView);
        }
    }

    private void initControl() {
        // setup must run before any addTab call, because the host needs the fragment manager and
        // the content container id.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mLayoutInflater = LayoutInflater.from(this);

        addTabs();
        // The default tab is selected before the change listener is attached, so the initial
        // selection does not reach onTabChanged.
        mTabHost.setCurrentTab(iDefaultPage);

        // field mTabChangeListener
        mTabHost.setOnTabChangedListener(this);
    }

    private void addTabs() {

        // The PregnancyStatus 2 layout has five tabs: FHR, quickening, contraction, video and me.
        // Its first three indices (0, 1, 2) are the CurIndex values that onActivityResult and the
        // statistics buttons rely on.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null && mApp.getUserInfo().PregnancyStatus == 2) {
            //中孕
            mIndicator = mLayoutInflater.inflate(R.layout.tabhost_fhr, null);
            mTabHost.addTab(createTabSpec(TAB_TYPE_FHR, mIndicator),
                    FetalHeartRateFragment.class, null);

            mIndicator = mLayoutInflater.inflate(R.layout.tabhost_quickening, null);
            mTabHost.addTab(createTabSpec(TAB_TYPE_QUICKENING, mIndicator),
                    QuickeningFragment.class, null);

            mIndicator = mLayoutInflater.inflate(R.layout.tabhost_uc, null);
            mTabHost.addTab(createTabSpec(TAB_TYPE_UTERINE_CONTRACTION, mIndicator),
                    UterineContractionFragment.class, null);

            mIndicator = mLayoutInflater.inflate(R.layout.tabhost_pregnant_video, null);
            mTabHost.addTab(createTabSpec(TAB_TYPE_PREGNANT_VIDEO, mIndicator),
                    PregnantVideoFragment.class, null);

            mIndicator = mLayoutInflater.inflate(R.layout.tabhost_pregnant_me, null);
            mTabHost.addTab(createTabSpec(TAB_TYPE_PREGNANT_ME, mIndicator),
                    PregnantMeFragment.class, null);
            // iTabHostStatus records which tab set is currently built: 2 for this set, 3 for the
            // other. onResume compares it with PregnancyStatus and rebuilds only on a mismatch.
            Constants.iTabHostStatus = 2;//中孕
        } else {
            // This set (home, record or QR, third tab, me) is used for every case except role 0
            // with PregnancyStatus 2.
            mIndicator = mLayoutInflater.inflate(R.layout.tabhost_home, null);
            mTabHost.addTab(createTabSpec(TAB_TYPE_HOME, mIndicator),
                    HomeFragment.class, null);

            // Role -1 gets the same record tab as role 0. Any other role gets the QR code tab.
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
                mIndicator = mLayoutInflater.inflate(R.layout.tabhost_record, null);
                mTabHost.addTab(createTabSpec(TAB_TYPE_RECORD, mIndicator),
                        RecordFragment.class, null);
            } else {
                mIndicator = mLayoutInflater.inflate(R.layout.tabhost_qrcode, null);
                mTabHost.addTab(createTabSpec(TAB_TYPE_QR, mIndicator),
                        QrCodeFragment.class, null);
            }

            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER || mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
                // spUserSet is assigned only here (for roles 0 and -1) and in onResume.
                // setHelpWeb, getChatNewsCnt and the PregnancyStatus 3 path read it and assume one
                // of these has already run.
                spUserSet = getSharedPreferences(Constants.strMyMobile, 0);
                String strUserSource = spUserSet.getString("UserSource", "");
                if (strUserSource.equals("online")) {

                    mIndicator = mLayoutInflater.inflate(R.layout.tabhost_online_consult, null);
                    View msgLayout = mIndicator.findViewById(R.id.tabhost_online_consult_layout);
                    // This badge exists only when UserSource is "online". Otherwise
                    // getTabOnlineConsultBadge returns null, or a badge left over from an earlier
                    // build.
                    mTabOnlineConsultBadge = new QBadgeView(this).bindTarget(msgLayout).setBadgeNumber(0)
                            .setShowShadow(false).setBadgePadding(4, true).setBadgeGravity(Gravity.TOP | Gravity.END)
                            .setGravityOffset(8, 0, true);
                    mTabHost.addTab(createTabSpec(TAB_TYPE_ONLINE_CONSULT, mIndicator),
                            IMMessageFragment.class, null);
                } else if (strUserSource.equals("offline")) {

                    mIndicator = mLayoutInflater.inflate(R.layout.tabhost_diagnostics_report, null);
                    mTabHost.addTab(createTabSpec(TAB_TYPE_DIAGNOSTICS_REPORT, mIndicator),
                            DiagnosticsReportFragment.class, null);
                }
            } else {
                // Only role 1 doctors with IsDiagnosticDoctor 1 get the video tab. They then have
                // no third tab between QR and me.
                if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && mApp.getDoctorInfo() != null && mApp.getDoctorInfo().IsDiagnosticDoctor == 1) {

                    mIndicator = mLayoutInflater.inflate(R.layout.tabhost_gms_video, null);
                    View view = mIndicator.findViewById(R.id.tabhost_gms_video_layout);
                    // mBadge is created only for role 1 when IsDiagnosticDoctor is 1, so getBadge
                    // returns null for everyone else.
                    mBadge = new QBadgeView(this).bindTarget(view).setBadgeNumber(0)
                            .setShowShadow(false).setBadgeGravity(Gravity.TOP | Gravity.END)
                            .setGravityOffset(0, -2, true);
                    mTabHost.addTab(createTabSpec(TAB_TYPE_VIDEO, mIndicator),
                            GMsVideoFragment.class, null);

                    RequestParams params = new RequestParams();
                    params.put("doctorid", Constants.strMyInfoId);
                    HttpPostRequest.post(MainActivity.this,
                            "Video.GetToBeDiagnosedCount", params.toString(), new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                    if (responseBody == null) {
                                        return;
                                    }

                                    JSONObject jsonConverter = null;

                                    try {
                                        jsonConverter = new JSONObject(new String(responseBody));

                                        int iResultType = Integer.valueOf(jsonConverter.getString("ResultType"));
                                        if (iResultType == 1) {
                                            jsonConverter = new JSONObject(jsonConverter.getString("ResultValue"));
                                            int count = jsonConverter.getInt("ToBeCount");
                                            int count2 = jsonConverter.getInt("DiagnosingCount");
                                            // The badge shows videos waiting plus videos in
                                            // progress. For example, ToBeCount 3 and
                                            // DiagnosingCount 2 show 5.
                                            mBadge.setBadgeNumber(count + count2);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {

                                }
                            });
                }
            }

            mIndicator = mLayoutInflater.inflate(R.layout.tabhost_me, null);
            mTabHost.addTab(createTabSpec(TAB_TYPE_ME, mIndicator),
                    MeFragment.class, null);

            // The value 3 is checked in onResume when PregnancyStatus is 3, and in getChatNewsCnt
            // to decide where the unread marker goes.
            Constants.iTabHostStatus = 3;//辅助
        }

    }

    /**
     * Builds a tab spec whose tag is the TAB_TYPE value that onCreateMenu later compares against.
     */
    private TabHost.TabSpec createTabSpec(String tag, View indicator) {

        TabHost.TabSpec spec = null;
        spec = mTabHost.newTabSpec(tag);
        spec.setIndicator(indicator);
        return spec;
    }

    /**
     * Does nothing before initControl has created the tab host.
     */
    public void setCurrentTab(int iTab) {
        if (mTabHost != null) {
            mTabHost.setCurrentTab(iTab);
        }
    }

    public void hideActionBarLeftIcon() {
        mActionBarView.setLeftIcon(-1);
        mActionBarView.setLeftClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The last chat is fetched on every resume, so iDoctorType follows whichever contact spoke
        // most recently.
        getMotherLastMessage();

        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null) {
            if (mApp.getUserInfo().PregnancyStatus == 0) {
                //未选择检测状态
                Intent intent = new Intent(MainActivity.this, SelectStatusActivity.class);
                intent.putExtra("firstIn", true);
                startActivity(intent);
            } else if (mApp.getUserInfo().PregnancyStatus == 2) {
                //中孕切换标签页
                if (Constants.iTabHostStatus != 2) {
                    mTabHost.clearAllTabs();
                    addTabs();
                    mTabHost.setCurrentTab(0);
                    if (mApp.CheckUserInfo() == 0) {
                        spAppSet.edit().putBoolean(Constants.FirstIn, true).commit();
                    }
                }
                if (spAppSet.getBoolean(Constants.FirstIn, true)) {
                    spAppSet.edit().putBoolean(Constants.FirstIn, false).commit();
                }
                // A non-zero CheckUserInfo2 result sends the user to the pregnancy info editor on
                // every resume until it returns 0.
                if (mApp.CheckUserInfo2() != 0) {
                    Intent intent = new Intent(MainActivity.this,
                            EditPregnantInfoActivity.class);
                    intent.putExtra("fromHome", true);
                    startActivity(intent);
                }
            } else if (mApp.getUserInfo().PregnancyStatus == 3) {
                //辅助切换标签页
                if (Constants.iTabHostStatus != 3) {
                    mTabHost.clearAllTabs();
                    addTabs();
                    mTabHost.setCurrentTab(0);
                    if (mApp.CheckUserInfo() == 0) {
                        spAppSet.edit().putBoolean(Constants.FirstIn, true).commit();
                    }
                }
                if (spAppSet.getBoolean(Constants.FirstIn, true)) {
                    spAppSet.edit().putBoolean(Constants.FirstIn, false).commit();
                }
                // With CheckUserInfo non-zero, the IsFirstGoInHaveColorCardPage flag decides
                // between the status selection screen and the user info editor.
                if (mApp.CheckUserInfo() != 0) {
                    if (spUserSet.getBoolean(Constants.IsFirstGoInHaveColorCardPage, false)) {//判断是否第一次进入有无色卡界面
                        Intent intent = new Intent(MainActivity.this, SelectStatusActivity.class);//(调用默认选择界面)
                        intent.putExtra("firstIn", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this,
                                EditUserInfoActivity.class);
                        intent.putExtra("fromHome", true);
                        startActivity(intent);
                    }
                }

                spUserSet = getSharedPreferences(Constants.strMyMobile, 0);
                String strUserSource = spUserSet.getString("UserSource", "");
                String strPreUserSource = spUserSet.getString("PreUserSource", "");
                // PreUserSource records the UserSource the tabs were last built for. When the two
                // differ, the tab set is rebuilt, because the third tab (online consult or
                // diagnostics report) depends on UserSource. Storing the new value afterwards
                // makes later resumes skip the rebuild.
                if (!strUserSource.equals(strPreUserSource)) { //线上线下发生改变
                    // Tab 0 is selected before the tabs are cleared, so the host leaves whichever
                    // tab was showing before the rebuild.
                    mTabHost.setCurrentTab(0);
                    mTabHost.clearAllTabs();
                    addTabs();
                    // Switching to tab 1 and back to 0 forces a real change of tab. After
                    // clearAllTabs and addTabs, the host may already sit on index 0, and
                    // setCurrentTab ignores a request for the tab that is already current. Without
                    // the detour, the rebuilt first tab might not be shown as a fresh selection.
                    mTabHost.setCurrentTab(1);
                    mTabHost.setCurrentTab(0);
                    spUserSet.edit().putString("PreUserSource", spUserSet.getString("UserSource", "")).commit();
                }
            }

        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && mApp.getDoctorInfo() != null) {

            SharedPreferences sp = getSharedPreferences(Constants.APP_SET, 0);

            // A doctor is sent back to the editor on every resume until CheckDoctorInfo returns 0
            // and the stored identification state is 2.
            if (mApp.CheckDoctorInfo() != 0 || sp.getInt(Constants.DoctorIdentificationState, 0) != 2) {
                //如果认证信息不完善
                Intent intent = new Intent(MainActivity.this,
                        EditDoctorInfoActivity.class);
                intent.putExtra("fromHome", true);
                startActivity(intent);
            }
        } else {
            SharedPreferences sp = getSharedPreferences(Constants.APP_SET, 0);

            //当前启动界面，需要跳转到登录界面
            if (sp.getBoolean(Constants.MustLogin, true)) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        }

        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // CurIndex lets the launching intent choose a tab. A value of -1 or the key being
                // absent leaves the current tab unchanged.
                int iTabSeekTo = bundle.getInt("CurIndex", -1);
                if (iTabSeekTo >= 0) {
                    setCurrentTab(iTabSeekTo);
                }
                //CurIndex只使用一次
                getIntent().removeExtra("CurIndex");
            }
        }
    }

    //获取未读聊天消息数
    private void getChatNewsCnt() {
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {

            RequestParams params = new RequestParams();
            params.put("ClientNumber", Constants.strMyClientNum);

            HttpPostRequest.post(MainActivity.this,
                    "IMInfos.GetNewsCount", params.toString(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            if (responseBody == null) {
                                return;
                            }


                            JSONObject jsonConverter = null;
                            try {
                                jsonConverter = new JSONObject(new String(responseBody));

                                int iResultType = Integer.valueOf(jsonConverter.getString("ResultType"));

                                // Any ResultType other than 1, a JSON error or a failed request
                                // hides the marker, so a stale marker never stays visible.
                                if (iResultType != 1) {
                                    mActionBarView.hideLeftNewsMsg();
                                } else {

                                    String strResultValue = jsonConverter.getString("ResultValue");

                                    // In tab set 3 the unread marker goes on the online consult
                                    // tab badge. In every other set it goes on the action bar's
                                    // left icon.
                                    if (Constants.iTabHostStatus == 3) { //辅助

                                        // The badge is turned on only for online users with a
                                        // positive count. In all other cases it is reset to 0.
                                        if (!Util.isEmpty(strResultValue) && Integer.valueOf(strResultValue) > 0
                                                && spUserSet.getString("UserSource", "").equals("online")) {
                                            mTabOnlineConsultBadge.setBadgeNumber(-1);
                                        } else {
                                            mTabOnlineConsultBadge.setBadgeNumber(0);
                                        }
                                    } else {
                                        if (!Util.isEmpty(strResultValue) && Integer.valueOf(strResultValue) > 0) {
                                            mActionBarView.showLeftNewsMsg();
                                        } else {
                                            mActionBarView.hideLeftNewsMsg();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                mActionBarView.hideLeftNewsMsg();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                            mActionBarView.hideLeftNewsMsg();
                        }
                    });
        } else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) { //医生

            RequestParams params = new RequestParams();
            params.put("doctorid", Constants.strMyInfoId);

            HttpPostRequest.post(MainActivity.this,
                    "DoctorInfos.GetKfStatus", params.toString(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            if (responseBody == null) {
                                return;
                            }

                            JSONObject jsonConverter = null;
                            try {
                                jsonConverter = new JSONObject(new String(responseBody));

                                int iResultType = Integer.valueOf(jsonConverter.getString("ResultType"));

                                if (iResultType != 1) {
                                    mActionBarView.hideLeftNewsMsg1();
                                } else {

                                    Type type = new TypeToken<BindStatus>() {
                                    }.getType();
                                    BindStatus bindStatus = (BindStatus) Json
                                            .JsonToObject(jsonConverter.getString("ResultValue"), type);

                                    String NewsCount = "";
                                    if (bindStatus != null) {
                                        NewsCount = bindStatus.NewsCount;
                                    }

                                    // A missing BindStatus, or an empty or zero NewsCount, hides
                                    // the marker.
                                    if (!Util.isEmpty(NewsCount) && Integer.valueOf(NewsCount) > 0) {
                                        mActionBarView.showLeftNewsMsg1();
                                    } else {
                                        mActionBarView.hideLeftNewsMsg1();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                mActionBarView.hideLeftNewsMsg1();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                            mActionBarView.hideLeftNewsMsg1();
                        }
                    });
        }
    }

    //获取与客服或专家的最后一条聊天记录
    private void getMotherLastMessage() {
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {

            RequestParams params = new RequestParams();
            params.put("UserId", Constants.strMyClientNum);
            params.put("ChatUserNumber", Constants.strServiceClientNum);
            params.put("ChatDoctorNumber", Constants.strDoctorClientNum);

            HttpPostRequest.post(MainActivity.this,
                    "IMChatInfos.GetLastIMChatInfo", params.toString(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            // The user is told about an empty reply even on success, because the
                            // doctor type cannot be resolved without one.
                            if (responseBody == null) {
                                Toast.makeText(MainActivity.this, R.string.submit_error_data,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            JSONObject jsonConverter = null;
                            try {
                                jsonConverter = new JSONObject(new String(responseBody));

                                int iResultType = Integer.valueOf(jsonConverter.getString("ResultType"));

                                if (iResultType == 1) { //prompt success
                                    Type type = new TypeToken<IMMsgInfoItem>() {
                                    }.getType();
                                    IMMsgInfoItem item = (IMMsgInfoItem) Json
                                            .JsonToObject(jsonConverter.getString("ResultValue"), type);

                                    // A null or unparsable ResultValue leaves iDoctorType as it
                                    // was.
                                    if (item == null) {
                                        return;
                                    }

                                    // The sender is checked before the receiver. A message that
                                    // matches neither stored number leaves iDoctorType unchanged.
                                    if (item.UserId.equals(Constants.strServiceClientNum)) {
                                        iDoctorType = 0;
                                    } else if (item.UserId.equals(Constants.strDoctorClientNum)) {
                                        iDoctorType = 1;
                                    } else if (item.ChatUserNumber.equals(Constants.strServiceClientNum)) {
                                        iDoctorType = 0;
                                    } else if (item.ChatUserNumber.equals(Constants.strDoctorClientNum)) {
                                        iDoctorType = 1;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, R.string.submit_error_data,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
                            String errMsg = getString(R.string.submit_error_data);

                            if (responseBody != null) {
                                // On failure, a server body that is present is shown to the user
                                // as the error text.
                                errMsg = new String(responseBody);
                            }

                            Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no result data there is no CurIndex to read, so the result code alone changes
        // nothing.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 11111: {
                // The statistics screens are started with request code 11111 and may return
                // CurIndex. Only 0, 1 and 2 are accepted, which match the FHR, quickening and
                // contraction tabs. Any other value, including the -1 default, is ignored.
                int iTabSeekTo = data.getIntExtra("CurIndex", -1);
                switch (iTabSeekTo) {
                    case 0:
                    case 1:
                    case 2:
                        mTabHost.setCurrentTab(iTabSeekTo);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Returns -1 until getMotherLastMessage has resolved a contact.
     */
    public int getDoctorType() {
        return iDoctorType;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.e("FHR", "FHR : Main-onPause");
        // The soft keyboard is closed whenever the screen loses focus.
        Util.closeInputKeyboard(MainActivity.this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.e("FHR", "FHR : Main-onDestroy");

        // Clearing the application's reference stops it from holding on to a destroyed activity.
        mApp.setMainActivity(null);
        // unregister UI event listener
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press, or one more than 2000 ms after the last, only shows the exit
            // hint and restarts the window. A second press within 2000 ms exits. For example,
            // presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms show the hint twice.
            if ((System.currentTimeMillis() - mLastTimeMillis) > 2000) {
                mLastTimeMillis = System.currentTimeMillis();
                Toast.makeText(MainActivity.this, R.string.activity_main_exit_confirm,
                        Toast.LENGTH_SHORT).show();
            } else {
                exitApp();
            }
            // Back is always consumed here, so the default finish never runs from this key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exitApp() {

        // Message 1 is posted first, and the database close and process kill wait 300 ms. This
        // gives the message a chance to be handled before the process ends.
        mApp.getDispatcher().sendMessage(mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mController.getDBController().closeDB();

                //终止程序
                android.os.Process.killProcess(android.os.Process.myPid());

                System.gc();
            }
        }, 300);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            // Event 1 disconnects the IM engine before finishing the activity.
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY: {
                mApp.getIMEngine().disConnect();
                finish();
            }
            break;
        }
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    public void applyPermission() {
        // Runtime permission requests exist only from API 23 on. Below that, the manifest grants
        // them at install.
        if (Build.VERSION.SDK_INT >= 23) {

            List<String> mPermissionList = new ArrayList<>();
            mPermissionList.clear();
            for (int i = 0; i < mPermissions.length; i++) {
                // Only permissions not yet granted are collected, so an empty list means all three
                // are already granted.
                if (ContextCompat.checkSelfPermission(this, mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(mPermissions[i]);
                }
            }
            if (!mPermissionList.isEmpty()) {
                for (int i = 0; i < mPermissionList.size(); i++) {
                    if (mPermissionList.get(i).equals(mPermissions[0])) {
                        Log.e("permission", "动态申请相机权限");
                    } else if (mPermissionList.get(i).equals(mPermissions[1])) {
                        Log.e("permission", "动态申请麦克风权限");
                    } else if (mPermissionList.get(i).equals(mPermissions[2])) {
                        Log.e("permission", "动态申请存储卡读写权限");
                    }
                }
                // This local array hides the field of the same name. Only the missing permissions
                // are requested here. The field keeps all three entries, which
                // onRequestPermissionsResult compares against by index 0, 1 and 2.
                String[] mPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
                // Request code 123 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(MainActivity.this, mPermissions, 123);
            } else {
                Log.e("permission", "相机、麦克风和存储卡读写权限，都已授权");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass.
        if (requestCode == 123) {
            int grantResultsFailNum = 0;
            String errorMes = "";
            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    // 判断是否勾选禁止后不再询问
                    // 返回false，则表示选择了不再提醒。
                    if (permissions[i].equals(mPermissions[0])) {
                        Log.e("permission", "相机授权被拒绝");

                        // Only denials that can still be asked again are counted. When the user
                        // has chosen never to be asked, this returns false, the denial is not
                        // counted, and so it does not trigger another request.
                        boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i]);
                        if (showRequestPermission) {
                            Log.e("permission", "未勾选不再提醒");
                            Toast.makeText(MainActivity.this, "拒绝该权限则无法完成黄疸拍照", Toast.LENGTH_LONG).show();
                            grantResultsFailNum++;
                            // This is the first message that can be set, so it assigns. The later
                            // cases append.
                            errorMes = "1.相机授权被拒绝；";
                        }
                    } else if (permissions[i].equals(mPermissions[1])) {
                        Log.e("permission", "麦克风授权被拒绝");

                        boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i]);
                        if (showRequestPermission) {
                            Log.e("permission", "未勾选不再提醒");
                            Toast.makeText(MainActivity.this, "拒绝该权限则无法录制脑发育视频", Toast.LENGTH_LONG).show();
                            grantResultsFailNum++;
                            errorMes += "2.麦克风授权被拒绝；";
                        }
                    } else if (permissions[i].equals(mPermissions[2])) {
                        Log.e("permission", "存储卡读写授权被拒绝");

                        boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i]);
                        if (showRequestPermission) {
                            Log.e("permission", "未勾选不再提醒");
                            Toast.makeText(MainActivity.this, "拒绝该权限则无法完成黄疸拍照", Toast.LENGTH_LONG).show();
                            grantResultsFailNum++;
                            errorMes += "3.麦克风授权被拒绝；";
                        }
                    }
                }
            }
            // Any counted denial is logged to the server with the collected messages before asking
            // again.
            if(grantResultsFailNum > 0 ) {
                Util.addLogToServer(MainActivity.this, 4, "Permission被拒绝", "有权限被用户拒绝", errorMes);
                // Asks again for whatever is still missing. This repeats on each counted denial
                // until every permission is either granted or denied with "don't ask again".
                applyPermission();
            }else{
                // This branch also runs when the only denials were permanent ones, because those
                // are not counted in grantResultsFailNum.
                Log.e("permission", "同意授权");
                // The image and camera folders are created only on this branch.
                Util.createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
                Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
            }
        }
    }
}
