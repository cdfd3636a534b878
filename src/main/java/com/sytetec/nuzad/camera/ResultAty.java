/*
 * Shows the outcome of a photo analysis, either a jaundice reading with a risk band or a stool
 * colour result. onCreate picks one of three result layouts and a matching voice prompt. A
 * jaundice reading arrives in mg/dL through intent extras and is compared with two thresholds.
 * That comparison yields a needle angle that onResume animates, and the value can be switched
 * between mg/dL and μmol/L, with the choice saved in the per-user preferences. A stool serial
 * number picks the layout, and for a mother with a baby record the result is posted to the server.
 * When another app launched the screen, a dialog offers to return there with the reading and
 * follow-up fields; mothers can also pay through IWXAPI with a PayReq filled from server-signed
 * order fields.
 */
package com.sytetec.nuzad.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.FaecesInfoItem;
import com.sytetec.nuzad.http.item.JaundiceFollowUpItem;
import com.sytetec.nuzad.http.item.PaymentInfoItem;
import com.sytetec.nuzad.http.item.ShitInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.DoctorShitStatisticsActivity;
import com.sytetec.nuzad.ui.activity.IMMessageActivity;
import com.sytetec.nuzad.ui.activity.InstructionsActivity;
import com.sytetec.nuzad.ui.activity.JaundiceStatisticsActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PagerRecordActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultAty extends Activity {
    /**
     * Root view inflated for the chosen result layout. It replaces the layout passed to the first
     * setContentView call, so every findViewById below looks up views in this copy.
     */
    View main;

    private final static String LOG_TAG = "Result";

    /**
     * When true (extra HideRisk), the thresholds are not read from extras and the risk text is
     * hidden. The needle angle also stays 0, and the green styling is used whatever the value.
     */
    private boolean bHideRisk = false;
    /**
     * Set by the DoctorTakePhotoForMother extra; it only changes the back-button title in jaundice
     * mode.
     */
    private boolean bDoctorTakePhotoForMother = false;
    /**
     * Reading formatted to one decimal place in mg/dL, built by initLayout and shown by
     * setJaundiceUnitStatus.
     */
    private String strResult;
    /**
     * μmol/L form of strResult, derived from the already rounded text times 17.1. The local
     * strResult1 in onCreate is a separate variable built the same way.
     */
    private String strResult1;
    /**
     * Large value text: result_value in jaundice mode, but initFaecesLayout repoints it to
     * result_faeces_note.
     */
    private TextView tvLayout;
    /**
     * Reading in mg/dL from the ResultValue extra; stays 0 when there are no extras.
     */
    private float fResultValue = 0;
    /**
     * Lower band edge: values below it count as normal and map to 0–60 degrees. The 8 default
     * survives only with no extras or with HideRisk; otherwise a missing RiskLow extra reads as 0.
     */
    private float fRiskLow = 8f;
    /**
     * Upper band edge: values from fRiskLow up to but excluding this count as high, values at or
     * above it as higher. It is also the 120-degree mark of the needle.
     */
    private float fRiskMiddle = 12f;
    private TextView tvRisk;
    /**
     * Non-zero when another app launched this screen to get a reading. It triggers the return
     * dialog and hides the statistics and ask-doctor entries. The value 1 selects the
     * follow-up-specific button and error texts.
     */
    private int iAnotherApp = 0;
    /**
     * Value from the UnitState extra, only handed back unchanged to the calling app.
     */
    private int iUnitState = 0;
    /**
     * Follow-up fields copied from extras when iAnotherApp > 0, so result_back_another_app can
     * send them back with the reading.
     */
    private JaundiceFollowUpItem jaundiceFollowUpItem = new JaundiceFollowUpItem();
    /**
     * Dismissed by the dialog click handlers when non-null.
     */
    private Dialog dialog;
    /**
     * Checked by the doctor's back button in stool mode: when true, the record is reported with
     * isaccord 0 before the screen closes.
     */
    private boolean bErrorShitResult = false;

    /**
     * Order matters here. The app, controller and both preference files are set up before the
     * extras are read, because playSound, called while choosing the layout, reads spAppSet and the
     * role. bIsMgdL must also be loaded before initLayout formats the value.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MobileApplication) this.getApplication();
        mHttpController = mApp.getController().getHttpController();

        spAppSet = getSharedPreferences(Constants.APP_SET,
                Context.MODE_PRIVATE);

        // The API object is created and registered on each creation; sendPayReq and the payment
        // response handler depend on it.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WX_APP_ID");
        // PayReq exists only for mothers. The payment handler fills it, and that handler is
        // reached only through result_goto_msgpay, which checks the same role.
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER)
            payReq = new PayReq();

        spUserSet = getSharedPreferences(Constants.strMyMobile,
                Context.MODE_PRIVATE);
        // Unit choice defaults to mg/dL when nothing is stored.
        bIsMgdL = spUserSet.getBoolean(Constants.IsMgdL, true);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // Assignment inside the condition: bIsFaeces keeps the extra's value, and the stool
            // item and image path are read only when it is true. Stool mode therefore requires a
            // FaecesInfoItem extra, since later steps dereference faecesInfo.
            if (bIsFaeces = extras.getBoolean("IsFaeces", false)) {
                faecesInfo = (FaecesInfoItem) getIntent().getSerializableExtra(
                        "FaecesInfoItem");
                // Falls back to TakePhoto when no path was passed; only the part after the last
                // slash is sent to the server.
                strImgName = extras.getString("ImgName", "TakePhoto");
            }
            bDoctorTakePhotoForMother = extras.getBoolean(
                    "DoctorTakePhotoForMother", false);
            bHideRisk = extras.getBoolean("HideRisk", false);
            fResultValue = extras.getFloat("ResultValue");
            // Thresholds are read only when the risk band is shown; a missing key reads as 0.0f.
            if (false == bHideRisk) {
                fRiskLow = extras.getFloat("RiskLow");
                fRiskMiddle = extras.getFloat("RiskMiddle");
            }

            iAnotherApp = extras.getInt("AnotherApp");
            // The follow-up fields and unit state are only kept for the return trip to the calling
            // app.
            if (iAnotherApp > 0) {
                iUnitState = extras.getInt("UnitState");
                jaundiceFollowUpItem.name = extras
                        .getString("JaundiceFollowUpName");
                jaundiceFollowUpItem.phone = extras
                        .getString("JaundiceFollowUpPhone");
                jaundiceFollowUpItem.birthTime0 = extras
                        .getString("JaundiceFollowUpBirthTime0");
                jaundiceFollowUpItem.birthTime = extras
                        .getString("JaundiceFollowUpBirthTime");
                jaundiceFollowUpItem.gestationalAge = extras
                        .getString("JaundiceFollowUpGestationalAge");
                jaundiceFollowUpItem.feedingPatterns = extras
                        .getString("JaundiceFollowUpFeedingPatterns");
                jaundiceFollowUpItem.phototherapy = extras
                        .getString("JaundiceFollowUpPhototherapy");
                jaundiceFollowUpItem.earyDischarge = extras
                        .getString("JaundiceFollowUpEaryDischarge");
                jaundiceFollowUpItem.hematoma = extras
                        .getString("JaundiceFollowUpHematoma");
                jaundiceFollowUpItem.lossWeight = extras
                        .getString("JaundiceFollowUpLossWeight");
                jaundiceFollowUpItem.sex = extras
                        .getString("JaundiceFollowUpSex");
            }
        }

        // Jaundice mode: each band picks a layout, a voice prompt and the needle angle. The scale
        // maps 0..fRiskLow to 0–60 degrees, fRiskLow..fRiskMiddle to 60–120, and fRiskMiddle..19
        // to 120–180.
        if (!bIsFaeces) {
            // Without a risk band the normal layout and low-risk prompt are used, and angle stays
            // 0.
            if (bHideRisk) {
                setContentView(R.layout.activity_result_normal_aty);
                LayoutInflater inflater = getLayoutInflater();
                main = LayoutInflater.from(ResultAty.this).inflate(
                        R.layout.activity_result_normal_aty, null);
                // normal result
                // risk
                playSound("lowrisk");
            } else {
                if (fResultValue < fRiskLow) { // normal result risk
                    setContentView(R.layout.activity_result_normal_aty);
                    LayoutInflater inflater = getLayoutInflater();
                    main = inflater.from(ResultAty.this).inflate(
                            R.layout.activity_result_normal_aty, null);
                    playSound("lowrisk");
                    // With thresholds 8 and 12, a reading of 4 gives 4 * 60 / 8 = 30 degrees.
                    angle = fResultValue * 60 / fRiskLow;
                } else if (fResultValue >= fRiskLow
                        && fResultValue < fRiskMiddle) { // high result risk
                    setContentView(R.layout.activity_result_high_aty);
                    LayoutInflater inflater = getLayoutInflater();
                    main = inflater.from(ResultAty.this).inflate(
                            R.layout.activity_result_high_aty, null);
                    playSound("midrisk");
                    // A reading of 10 gives 60 + 2 * 60 / 4 = 90 degrees. Division is safe here
                    // because this branch needs fRiskLow <= value < fRiskMiddle, so the difference
                    // is positive.
                    angle = 60
                            + (fResultValue - fRiskLow) * 60
                            / (fRiskMiddle - fRiskLow);
                } else { // higher result risk
                    setContentView(R.layout.activity_result_higher_aty);
                    LayoutInflater inflater = getLayoutInflater();
                    main = inflater.from(ResultAty.this).inflate(
                            R.layout.activity_result_higher_aty, null);
                    playSound("highrisk");
                    // A reading of 15.5 gives 120 + 3.5 * 60 / 7 = 150 degrees. A reading of 25
                    // gives about 231 and is capped to 180 below, so the needle never passes the
                    // end of the scale.
                    angle = (float) (120 + (fResultValue - fRiskMiddle) * 60
                            / (19.0 - fRiskMiddle));
                    if (angle > 180) {
                        angle = 180;
                    }
                }
            }
            // Replaces the layout set in the branch above with the separately inflated copy held
            // in main.
            setContentView(main);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 透明状态栏

            tvRisk = (TextView) findViewById(R.id.result_range);

            // Doctors taking a photo for a mother see the jaundice statistics title on the back
            // button.
            if (bDoctorTakePhotoForMother) {
                TextView textView = (TextView) findViewById(R.id.back_title);
                textView.setText(getResources().getString(
                        R.string.activity_jaundice_statist_title));
            }

            findViewById(R.id.result_top_title_return).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View v) {
                            // When another app launched this screen, back goes to this app's
                            // MainActivity with a slide transition instead of the previous screen.
                            // finish runs in both cases.
                            if (iAnotherApp > 0) { // back home page of this
                                // app
                                startActivity(new Intent(ResultAty.this,
                                        MainActivity.class));
                                ResultAty.this
                                        .overridePendingTransition(
                                                R.anim.in_from_left,
                                                R.anim.out_from_right);
                            }
                            finish();
                        }
                    });

            btn_mgdL = (Button) findViewById(R.id.btn_mgdl);
            btn_umolL = (Button) findViewById(R.id.btn_umoll);
            // Each unit button saves the choice synchronously with commit, then restyles the
            // buttons and swaps the shown value in place.
            btn_mgdL.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    bIsMgdL = true;
                    spUserSet.edit()
                            .putBoolean(Constants.IsMgdL, bIsMgdL)
                            .commit();
                    setJaundiceUnitStatus();
                }
            });

            btn_umolL.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    bIsMgdL = false;
                    spUserSet.edit()
                            .putBoolean(Constants.IsMgdL, bIsMgdL)
                            .commit();
                    setJaundiceUnitStatus();
                }
            });

            // Needs tvRisk and both unit buttons assigned above, since it ends in
            // setJaundiceUnitStatus.
            initLayout();

            // Opens risk.htm in InstructionsActivity; backTitle is passed as a string resource id,
            // not as text.
            findViewById(R.id.introduction_jaundice).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(ResultAty.this,
                                    InstructionsActivity.class);
                            intent.putExtra("title",
                                    getString(R.string.result_risk_claims));
                            intent.putExtra("backTitle", R.string.Jaundice_Result);
                            intent.putExtra("name", "risk.htm");
                            startActivity(intent);
                        }
                    });
        } else { // IsFaeces
            // Stool mode: the serial number picks the band. 5–7 and 10 or more are normal, 4 and 9
            // get the middle layout with a notice prompt, and 3 or less and 8 get the abnormal
            // layout. For example, 2 is abnormal, 9 is a notice and 12 is normal. A non-numeric
            // SerialNumber throws NumberFormatException.
            int index = Integer.parseInt(faecesInfo.SerialNumber);
            if (index >= 5 && index <= 7) {
                setContentView(R.layout.activity_result_normal_aty);
                LayoutInflater inflater = getLayoutInflater();
                main = LayoutInflater.from(ResultAty.this).inflate(
                        R.layout.activity_result_normal_aty, null);
                // normal result
                // risk
                playSound("normal");
            } else if (index > 3 && index != 8) {
                // Reached for 4, 9 and 10 or more, since 5–7 were taken above and 8 is excluded.
                if (index != 4 && index != 9) {
                    setContentView(R.layout.activity_result_normal_aty);
                    LayoutInflater inflater = getLayoutInflater();
                    main = LayoutInflater.from(ResultAty.this).inflate(
                            R.layout.activity_result_normal_aty, null);
                    playSound("normal");
                } else {
                    setContentView(R.layout.activity_result_high_aty);
                    LayoutInflater inflater = getLayoutInflater();
                    main = LayoutInflater.from(ResultAty.this).inflate(
                            R.layout.activity_result_high_aty, null);
                    playSound("notice");
                }
            } else {
                setContentView(R.layout.activity_result_higher_aty);
                LayoutInflater inflater = getLayoutInflater();
                main = LayoutInflater.from(ResultAty.this).inflate(
                        R.layout.activity_result_higher_aty, null);
                playSound("abnormal");
            }

            setContentView(main);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 透明状态栏

            // Only a mother with a baby record posts the stool result. The timestamp is taken
            // once, so CreateTime, ShitDate and ShitTime agree.
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getBabyInfo() != null) { // patients
                Calendar cal = Calendar.getInstance();
                ShitInfoItem shitItem = new ShitInfoItem();
                shitItem.BabyInfoId = mApp.getBabyInfo().BabyInfoId;
                shitItem.CreateTime = (String) DateFormat.format(
                        "yyyy-MM-dd HH:mm:ss", cal);
                shitItem.ShitDate = (String) DateFormat
                        .format("yyyy-MM-dd", cal);
                shitItem.ShitTime = (String) DateFormat.format("HH:mm", cal);
                shitItem.ShitColorId = faecesInfo.ColorName;
                // ShitType and Status are fixed values sent with every record from this screen.
                shitItem.ShitType = "0";
                shitItem.Status = "1";
                // Keeps the file name after the last slash, so a/b/c.jpg becomes c.jpg. With no
                // slash, lastIndexOf gives -1 and the whole string is kept.
                shitItem.ShitImageUrl = strImgName.substring(
                        strImgName.lastIndexOf("/") + 1, strImgName.length());
                shitItem.ShitDataId = faecesInfo.ShitDataId;
                RequestParams entity = new RequestParams();
                entity.put("ShitInfo", Json.ObjectToJson(shitItem));
                // The reply goes to mAsyncHttpResponseHandler, which shows a message only on a
                // failed request or a body that is not JSON.
                HttpPostRequest.post(ResultAty.this,
                        "ShitInfos.ShitInfoinsert", entity.toString(),
                        mAsyncHttpResponseHandler);
            }

            // Runs after setContentView(main) so its lookups find the stool views of the chosen
            // layout.
            initFaecesLayout();

            findViewById(R.id.result_top_title_return).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View v) {
                            // In stool mode back never goes to MainActivity. A doctor may first
                            // send the Accord notice, whose response is ignored; finish then runs
                            // without waiting for it.
                            if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                                if (bErrorShitResult) { // doctor marked the
                                    // result as wrong, notify server
                                    RequestParams entity = new RequestParams();
                                    entity.put("id",
                                            faecesInfo.ShitPhotoRecordId);
                                    entity.put("isaccord", 0);
                                    HttpPostRequest.post(ResultAty.this,
                                            "Shitinfos.Accord",
                                            entity.toString(),
                                            new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(
                                                        int statusCode,
                                                        Header[] headers,
                                                        byte[] responseBody) {
                                                }

                                                @Override
                                                public void onFailure(
                                                        int statusCode,
                                                        Header[] headers,
                                                        byte[] responseBody,
                                                        Throwable error) {
                                                }
                                            });
                                }
                            }
                            finish();
                        }
                    });

            // Same info link as jaundice mode, but pointing to stool.htm with the stool knowledge
            // title.
            findViewById(R.id.introduction_jaundice).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(ResultAty.this,
                                    InstructionsActivity.class);
                            intent.putExtra("title",
                                    getString(R.string.result_knowledge2));
                            intent.putExtra("backTitle", R.string.Jaundice_Result);
                            intent.putExtra("name", "stool.htm");
                            startActivity(intent);
                        }
                    });

            // Doctors get the statistics icon here. The shared block below keeps it in stool mode
            // unless the mother/HideRisk condition replaces its listener.
            if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) { // doctor
                ImageView rightView = (ImageView) findViewById(R.id.result_top_title_jaundice);
                rightView.setVisibility(View.VISIBLE);
                rightView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ResultAty.this,
                                DoctorShitStatisticsActivity.class);
                        intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }

        // Shared by both modes: visibility of the right icon and the ask-doctor link depends on
        // role, baby record and bHideRisk.
        ImageView rightView = (ImageView) findViewById(R.id.result_top_title_jaundice);
        TextView askDoctorTextView = (TextView) findViewById(R.id.Result_ask_doctor);
        if ((mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getBabyInfo() != null)
                || bHideRisk) { // patient's and child exist
            rightView.setVisibility(View.VISIBLE);
            if (!bIsFaeces) {
                rightView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ResultAty.this,
                                JaundiceStatisticsActivity.class);
                        // Baby info is passed only when the risk band is shown, because with
                        // HideRisk this block runs even without a mother's baby record.
                        if (bHideRisk == false)
                            intent.putExtra("Item", mApp.getBabyInfo());
                        intent.putExtra("backTitle",
                                R.string.activity_main_tabhost_home);
                        startActivity(intent);
                        finish();
                    }
                });
            } else { // faeces
                rightView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ResultAty.this,
                                PagerRecordActivity.class);
                        intent.putExtra("backTitle", R.string.Faeces_Result);
                        // Opens the record pager at index 2; unlike the jaundice path, this screen
                        // stays open underneath.
                        intent.putExtra("index", 2);
                        startActivity(intent);
                    }
                });
            }

            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getBabyInfo() != null) {
                askDoctorTextView.setVisibility(View.VISIBLE);
                // The ask-doctor link is hidden while no service client number is set, and
                // otherwise opens IMMessageActivity with doctor type 0.
                if (Util.isEmpty(Constants.strServiceClientNum)
                        && Util.isEmpty(Constants.strServiceClientNum)) {
                    askDoctorTextView.setVisibility(View.INVISIBLE);
                } else {
                    askDoctorTextView.setVisibility(View.VISIBLE);
                    askDoctorTextView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(ResultAty.this,
                                    IMMessageActivity.class);
                            intent.putExtra("iDoctorType", 0);
                            intent.putExtra("backTitle", R.string.Jaundice_Result);
                            startActivity(intent);
                        }
                    });
                }
            } else {
                askDoctorTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            // In stool mode the icon keeps its earlier visibility, so a doctor's statistics icon
            // stays visible.
            if (!bIsFaeces) {
                rightView.setVisibility(View.INVISIBLE);
            }
            askDoctorTextView.setVisibility(View.INVISIBLE);
        }

        // Launched by another app: the icons are hidden and a dialog shows the reading in the
        // stored unit, with a button that returns to the caller.
        if (iAnotherApp > 0) {
            rightView.setVisibility(View.INVISIBLE);
            askDoctorTextView.setVisibility(View.INVISIBLE);

            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            String strResult0 = decimalFormat.format(fResultValue);
            // μmol/L is the one-decimal mg/dL text times 17.1; 10.0 becomes 171.0.
            String strResult1 = decimalFormat.format(decimalFormat
                    .parse(strResult0, new ParsePosition(0)).floatValue() * 17.1f);

            String myString = "黄疸值为：" + strResult0 + " mg/dL";
            // The label follows the stored unit preference, defaulting to mg/dL, the same source
            // as bIsMgdL.
            if (!spUserSet.getBoolean(Constants.IsMgdL, true)) {
                myString = "黄疸值为：" + strResult1 + " \u03BCmol/L";
            }

            String btnText = "返回";
            // Caller type 1 gets a follow-up-specific return label; any other positive value gets
            // the plain one.
            if (1 == iAnotherApp) {
                btnText = "返回婴黄随访";
            }
            DialogUtil.showDialogReturn(this, myString, btnText,
                    result_back_another_app);
        }
    }

    /**
     * Sends the reading and every follow-up field back to a fixed component in another package
     * through an explicit Intent, then closes this screen. If that component cannot be started,
     * startActivity throws, and the catch shows a toast and leaves this screen open.
     */
    private View.OnClickListener result_back_another_app = new OnClickListener() {
        public void onClick(View v) {
            if (null != dialog) {
                dialog.dismiss();
            }

            try {
                Intent it = new Intent();
                it.setComponent(new ComponentName("com.qixun.medical",
                        "com.qixun.medical.biz.DoctorCalculateActivity"));
                // Values go back as received; JaundiceValue is the raw float, not the rounded
                // text.
                it.putExtra("AnotherApp", iAnotherApp);
                it.putExtra("UnitState", iUnitState);
                it.putExtra("JaundiceValue", fResultValue);
                it.putExtra("JaundiceFollowUpName", jaundiceFollowUpItem.name);
                it.putExtra("JaundiceFollowUpPhone", jaundiceFollowUpItem.phone);
                it.putExtra("JaundiceFollowUpBirthTime0",
                        jaundiceFollowUpItem.birthTime0);
                it.putExtra("JaundiceFollowUpBirthTime",
                        jaundiceFollowUpItem.birthTime);
                it.putExtra("JaundiceFollowUpGestationalAge",
                        jaundiceFollowUpItem.gestationalAge);
                it.putExtra("JaundiceFollowUpFeedingPatterns",
                        jaundiceFollowUpItem.feedingPatterns);
                it.putExtra("JaundiceFollowUpPhototherapy",
                        jaundiceFollowUpItem.phototherapy);
                it.putExtra("JaundiceFollowUpEaryDischarge",
                        jaundiceFollowUpItem.earyDischarge);
                it.putExtra("JaundiceFollowUpHematoma",
                        jaundiceFollowUpItem.hematoma);
                it.putExtra("JaundiceFollowUpLossWeight",
                        jaundiceFollowUpItem.lossWeight);
                it.putExtra("JaundiceFollowUpSex", jaundiceFollowUpItem.sex);
                startActivity(it);
                finish();
            } catch (Exception e) {
                String errStr = "返回失败";
                if (1 == iAnotherApp) {
                    errStr = "返回婴黄随访失败";
                }
                Toast.makeText(ResultAty.this, errStr, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Dismisses the dialog and starts an Intent without component or action, then finishes. Any
     * exception shows a toast and keeps the screen open.
     */
    private View.OnClickListener result_stay_this_app = new OnClickListener() {
        public void onClick(View v) {
            if (null != dialog) {
                dialog.dismiss();
            }
            try {
                Intent it = new Intent();
                startActivity(it);
                finish();
            } catch (Exception e) {
                Toast.makeText(ResultAty.this, "跳转到首页失败",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Button btn_mgdL;
    private Button btn_umolL;
    /**
     * App-wide settings; playSound reads the voice switch from here.
     */
    private SharedPreferences spAppSet;
    /**
     * Per-user preferences keyed by Constants.strMyMobile, holding the unit choice, result page
     * and payment state.
     */
    private SharedPreferences spUserSet;
    private boolean bIsFaeces = false;
    /**
     * Current unit, where true shows mg/dL. Loaded in onCreate and changed by the unit buttons.
     */
    private boolean bIsMgdL = true;
    private String strImgName;
    private FaecesInfoItem faecesInfo;
    private MobileApplication mApp;
    private HttpController mHttpController;
    /**
     * Needle rotation in degrees, 0 to 180, set in onCreate and applied in onResume. It stays 0 in
     * stool mode and when the risk band is hidden.
     */
    private float angle = 0;

    /**
     * Fills the jaundice views: rounds the reading, picks which result box shows, writes the band
     * text, and sizes the value box and text from the screen width.
     */
    private void initLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        strResult = decimalFormat.format(fResultValue);
        // The μmol/L text is built from the rounded mg/dL text, not the raw float: 12.34 becomes
        // 12.3, then 210.33, shown as 210.3.
        strResult1 = decimalFormat.format(decimalFormat.parse(strResult, new ParsePosition(0)).floatValue() * 17.1f);
        Log.e(LOG_TAG, strResult + " ; " + strResult1);

        tvLayout = (TextView) findViewById(R.id.result_value);

        RelativeLayout layoutBox = (RelativeLayout) findViewById(R.id.result_show_box);
        TextView faecesNoteText = (TextView) findViewById(R.id.result_note);
        RelativeLayout layoutBox2 = (RelativeLayout) findViewById(R.id.result_risk);
        // Stored page choice: 1 shows the risk box instead of the value box, but only for mothers.
        int iShowPage = spUserSet.getInt("JaundiceResultPage", 0);

        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && iShowPage == 1) {
            layoutBox.setVisibility(View.GONE);
            layoutBox2.setVisibility(View.VISIBLE);
        } else {
            layoutBox.setVisibility(View.VISIBLE);
            layoutBox2.setVisibility(View.GONE);
        }

        // The band text written here is written again by setJaundiceUnitStatus in the current unit
        // at the end of this method.
        if (bHideRisk) {
            tvRisk.setVisibility(View.INVISIBLE);
            faecesNoteText.setVisibility(View.GONE);
        } else {
            if (fResultValue < fRiskLow) { // normal result risk
                tvRisk.setText(String.format(
                        getString(R.string.normal_result_risk), fRiskLow));
            } else if (fResultValue >= fRiskLow && fResultValue < fRiskMiddle) { // high
                // result
                // risk
                tvRisk.setText(String.format(
                        getString(R.string.high_result_risk), fRiskLow,
                        fRiskMiddle));
            } else { // higher result risk
                tvRisk.setText(String.format(
                        getString(R.string.higher_result_risk), fRiskMiddle));
            }
        }

        // layout surface box
        ViewGroup.LayoutParams paramsLayout = layoutBox
                .getLayoutParams();
        Log.e(LOG_TAG, "Result Box WH : " + paramsLayout.width + " x "
                + paramsLayout.height + "px");
        // Box height follows a 580:320 aspect of the width minus 40 dp. On a 1080 px screen at
        // density 3: (1080 - 120) * 320 / 580 = 529 px with integer division.
        paramsLayout.height = (screenWidth - (int) (40 * density)) * 320 / 580;
        Log.e(LOG_TAG, "Result Box WH : " + paramsLayout.width + " x "
                + paramsLayout.height + "px");
        layoutBox.setLayoutParams(paramsLayout);

        // layout center value Image
        ViewGroup.LayoutParams paramsLeft = tvLayout.getLayoutParams();
        Log.e(LOG_TAG, "Left Image WH : " + paramsLeft.width + " x "
                + paramsLeft.height + "px");
        // The value text gets 5/8 of the box, 330 px in that example, and a font of 0.8 of that
        // height, 264 px. The size is set in raw pixels because the height is already in pixels.
        paramsLeft.height = paramsLayout.height * 5 / 8;
        Log.e(LOG_TAG, "Left Image WH : " + paramsLeft.width + " x "
                + paramsLeft.height + "px");
        tvLayout.setLayoutParams(paramsLeft);
        tvLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX, paramsLeft.height
                * 0.8f);

        setJaundiceUnitStatus();
    }

    /**
     * Switches the shared layout to stool mode: hides the value box and unit controls, shows the
     * colour swatch and name, retitles the page and sizes the note text.
     */
    private void initFaecesLayout() {
        ((RelativeLayout) findViewById(R.id.result_show_box))
                .setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.result_show_box_faeces))
                .setVisibility(View.VISIBLE);
        findViewById(R.id.result_faeces_layout)
                .setVisibility(View.VISIBLE);

        TextView faecesNoteText = (TextView) findViewById(R.id.result_note);
        // Doctors see neither the note nor the knowledge link in stool mode.
        if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR)
            faecesNoteText.setVisibility(View.GONE);

        TextView colorTextView1 = (TextView) findViewById(R.id.result_faeces_color);
        // The swatch colour comes from R, G and B strings in faecesInfo. Each must parse as an
        // int, and Color.rgb expects values from 0 to 255.
        colorTextView1.setBackgroundColor(Color.rgb(
                Integer.parseInt(faecesInfo.R),
                Integer.parseInt(faecesInfo.G), Integer.parseInt(faecesInfo.B)));

        TextView colorTextView = (TextView) findViewById(R.id.result_faeces_text);
        colorTextView.setText(faecesInfo.ColorName);

        TextView unitTextView1 = (TextView) findViewById(R.id.result_range);
        unitTextView1.setVisibility(View.GONE);
        TextView unitTextView2 = (TextView) findViewById(R.id.result_blank_text);
        unitTextView2.setVisibility(View.GONE);
        LinearLayout unitLayout = (LinearLayout) findViewById(R.id.result_unit);
        unitLayout.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.result_title);
        title.setText(R.string.Faeces_Result);
        TextView subtitle = (TextView) findViewById(R.id.result_subtitle);
        subtitle.setText(R.string.result_faeces_subtitle);

        TextView introductionTextView = (TextView) findViewById(R.id.introduction_jaundice);
        introductionTextView.setText(R.string.result_knowledge2);
        if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
            introductionTextView.setVisibility(View.GONE);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        RelativeLayout layoutBox = (RelativeLayout) findViewById(R.id.result_show_box_faeces);
        ViewGroup.LayoutParams paramsLayout = layoutBox
                .getLayoutParams();
        // Height uses 237/580 of the width minus 40 dp: 960 * 237 / 580 = 392 px in the 1080 px,
        // density 3 example. The note font is half of that, 196 px.
        paramsLayout.height = (screenWidth - (int) (40 * density)) * 237 / 580;
        layoutBox.setLayoutParams(paramsLayout);

        // The unit buttons are assigned only in jaundice mode, so setJaundiceUnitStatus is only
        // called there; from here tvLayout holds the stool note.
        tvLayout = (TextView) findViewById(R.id.result_faeces_note);
        tvLayout.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                paramsLayout.height / 2);
        tvLayout.setText(faecesInfo.Status);
    }

    /**
     * Shows the value in the current unit and restyles the two segment buttons. The selected
     * button gets white text and a solid background. The other gets a hollow background and text
     * in the band colour: green, orange or red, using the same thresholds as onCreate. It needs
     * tvLayout, tvRisk and both buttons set, so it runs only in jaundice mode after initLayout has
     * built strResult and strResult1.
     */
    private void setJaundiceUnitStatus() {
        if (bIsMgdL) {
            tvLayout.setText(strResult);

            btn_mgdL.setTextColor(getResources().getColor(R.color.btn_white));
            // With HideRisk the green style is always used and the band text is left alone, since
            // tvRisk is hidden.
            if (bHideRisk) { // mgdL
                btn_umolL.setTextColor(getResources().getColor(
                        R.color.normal_result));
                btn_mgdL.setBackgroundResource(R.drawable.green_left_soild);
                btn_umolL.setBackgroundResource(R.drawable.green_right_hollow);
            } else {
                if (fResultValue < fRiskLow) {
                    btn_umolL.setTextColor(getResources().getColor(
                            R.color.normal_result));
                    btn_mgdL.setBackgroundResource(R.drawable.green_left_soild);
                    btn_umolL
                            .setBackgroundResource(R.drawable.green_right_hollow);
                    tvRisk.setText(String.format(
                            getString(R.string.normal_result_risk), fRiskLow));
                } else if (fResultValue >= fRiskLow
                        && fResultValue < fRiskMiddle) {
                    btn_umolL.setTextColor(getResources().getColor(
                            R.color.high_result));
                    btn_mgdL.setBackgroundResource(R.drawable.orange_left_soild);
                    btn_umolL
                            .setBackgroundResource(R.drawable.orange_right_hollow);
                    tvRisk.setText(String.format(
                            getString(R.string.high_result_risk), fRiskLow,
                            fRiskMiddle));
                } else {
                    btn_umolL.setTextColor(getResources().getColor(
                            R.color.higher_result));
                    btn_mgdL.setBackgroundResource(R.drawable.red_left_soild);
                    btn_umolL
                            .setBackgroundResource(R.drawable.red_right_hollow);
                    tvRisk.setText(String.format(
                            getString(R.string.higher_result_risk),
                            fRiskMiddle));
                }
            }
        } else { // umoL
            tvLayout.setText(strResult1);

            btn_umolL.setTextColor(getResources().getColor(R.color.btn_white));
            if (bHideRisk) {
                btn_mgdL.setTextColor(getResources().getColor(
                        R.color.normal_result));
                btn_mgdL.setBackgroundResource(R.drawable.green_left_hollow);
                btn_umolL.setBackgroundResource(R.drawable.green_right_soild);
            } else {
                if (fResultValue < fRiskLow) {
                    btn_mgdL.setTextColor(getResources().getColor(
                            R.color.normal_result));
                    btn_mgdL.setBackgroundResource(R.drawable.green_left_hollow);
                    btn_umolL.setBackgroundResource(R.drawable.green_right_soild);
                    // In μmol/L mode the thresholds are scaled by 17.1 as well: 8 and 12 are
                    // passed as 136.8 and 205.2.
                    tvRisk.setText(String.format(
                            getString(R.string.normal_result_risk),
                            fRiskLow * 17.1f));
                } else if (fResultValue >= fRiskLow
                        && fResultValue < fRiskMiddle) {
                    btn_mgdL.setTextColor(getResources().getColor(
                            R.color.high_result));
                    btn_mgdL.setBackgroundResource(R.drawable.orange_left_hollow);
                    btn_umolL.setBackgroundResource(R.drawable.orange_right_soild);
                    tvRisk.setText(String.format(
                            getString(R.string.high_result_risk),
                            fRiskLow * 17.1f, fRiskMiddle * 17.1f));
                } else {
                    btn_mgdL.setTextColor(getResources().getColor(
                            R.color.higher_result));
                    btn_mgdL.setBackgroundResource(R.drawable.red_left_hollow);
                    btn_umolL.setBackgroundResource(R.drawable.red_right_soild);
                    tvRisk.setText(String.format(
                            getString(R.string.higher_result_risk),
                            fRiskMiddle * 17.1f));
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen: animates the needle to angle, reloads the payment
        // fields for mothers, then checks for a pending payment result.
        super.onResume();
        ImageView imageView = (ImageView) findViewById(R.id.result_risk_point);
        // rotation animates to an absolute value, so a later resume with the needle already at
        // angle causes no visible movement.
        imageView.animate().rotation(angle);

        // msg pay
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
            iNuzadPayState = spUserSet.getInt(Constants.NuzadPayState, 0);
            // The price is stored in cents: 1990 becomes the text 19.9.
            strCost = String.valueOf(spUserSet.getInt(
                    Constants.NuzadPayMoney, 0) / 100f);
            strValidity = spUserSet
                    .getString(Constants.NuzadPayValidity, "");
            // WxappInfoId defaults to the text 0 and is sent unchanged by msgPayByServer.
            strWxappInfoId = spUserSet.getString(
                    Constants.NuzadPayWxappInfoId, "0");

            iJaundiceTakePhotoCounts = spUserSet.getInt(
                    Constants.JaundiceTakePhotoCounts, 0);
            iJaundiceTryCount = spUserSet.getInt(Constants.JaundiceTryCount, 0);

        }
        // Called for every role; the result flag lives in Constants, so the first ResultAty to
        // resume after it is set shows the dialog.
        processPayComplete();
    }

    /**
     * Consumes the one-shot payment-result flag in Constants. The flag is cleared before the
     * dialog opens, so each result is shown once. On code 0 the pay state becomes 2, and the
     * validity read in onResume is stored as the remaining days.
     */
    private void processPayComplete() {
        boolean bShowDialog = false;
        if (Constants.bMsgPayReturnFirst) {
            Constants.bMsgPayReturnFirst = false;
            String payTitle = Constants.iMsgPayReturnCode == 0 ? getString(R.string.MsgPayReturnSuccess)
                    : getString(R.string.MsgPayReturnFailed);
            DialogUtil.showDialogMsgPayReturn(this, payTitle);
            bShowDialog = true;
        }
        // bShowDialog limits the state change to the resume that consumed the flag; a leftover
        // success code alone changes nothing.
        if (bShowDialog && Constants.iMsgPayReturnCode == 0) {
            iNuzadPayState = 2;
            spUserSet
                    .edit()
                    .putInt(Constants.NuzadPayState, iNuzadPayState)
                    .commit();
            spUserSet
                    .edit()
                    .putString(Constants.NuzadPayRemainingDays, strValidity)
                    .commit();
        }
    }

    /**
     * Payment entry for mothers only, matching payReq being created only for mothers in onCreate.
     */
    private OnClickListener result_goto_msgpay = new OnClickListener() {
        public void onClick(View v) {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
                if (dialog != null)
                    dialog.dismiss();
                sendPayReq();
            }
        }
    };

    /**
     * Handles the reply to the stool record upload. Every ResultType is accepted silently, so only
     * an unreadable JSON body or a failed request shows a toast.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            if (responseBody == null)
                return;
            try {
                JSONObject object = new JSONObject(new String(responseBody));
                int resultType = Integer.valueOf(object.getString("ResultType"));
                switch (resultType) {
                    case 1: // SUCCESS
                        break;

                    case 0:
                    case -1:
                    case -2:
                    case -3:
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ResultAty.this, R.string.submit_error_data,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            String errStr = getString(R.string.submit_error_data);
            // Prefers the server's raw body as the message when one came back.
            if (responseBody != null) {
                errStr = new String(responseBody);
            }
            Toast.makeText(ResultAty.this, errStr, Toast.LENGTH_SHORT)
                    .show();
        }
    };

    private int iNuzadPayState;
    private String strCost;
    private String strValidity;
    private String strWxappInfoId;
    private String strOrderNo;
    private int iJaundiceTakePhotoCounts;
    private int iJaundiceTryCount;

    private IWXAPI msgApi;
    private PayReq payReq;

    private boolean IsDialogShowed = false;

    /**
     * Payment parameters from the server. On ResultType 1, the ResultValue JSON becomes a
     * PaymentInfoItem whose fields fill payReq before it is sent. Any other ResultType or bad JSON
     * shows an error toast, and an empty body shows the login error text.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetMsgPayParam = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            if (responseBody == null) {
                Toast.makeText(ResultAty.this,
                        R.string.activity_login_error_data, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            try {
                JSONObject object = new JSONObject(new String(responseBody));
                int resultType = Integer.valueOf(object.getString("ResultType"));
                switch (resultType) {
                    case 1: // SUCCESS
                        Type typeSignIn = new TypeToken<PaymentInfoItem>() {
                        }.getType();

                        PaymentInfoItem item = (PaymentInfoItem) Json
                                .JsonToObject(object.getString("ResultValue"),
                                        typeSignIn);

                        // The order id is kept in strOrderNo, the other fields are copied one to
                        // one, and the app is registered again right before sendReq.
                        strOrderNo = item.orderid;
                        payReq.appId = item.appid;
                        payReq.partnerId = item.partnerId;
                        payReq.prepayId = item.prepayId;
                        payReq.packageValue = item.packages;
                        payReq.nonceStr = item.nonceStr;
                        payReq.timeStamp = item.timeStamp;
                        payReq.sign = item.sign;
                        msgApi.registerApp("YOUR_WX_APP_ID");
                        msgApi.sendReq(payReq);
                        break;

                    case 0:
                    case -1:
                    case -2:
                    case -3:
                    default:
                        Toast.makeText(ResultAty.this, R.string.submit_error_data,
                                Toast.LENGTH_SHORT).show();
                        break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ResultAty.this, R.string.submit_error_data,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            String errString = getString(R.string.submit_error_data);
            if (responseBody != null) {
                String body = new String(responseBody);
                errString = body;
            }
            Toast.makeText(ResultAty.this, errString, Toast.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * Asks the server for a signed payment order for this user, role and WxappInfoId; the reply
     * goes to mAsyncHttpResponseHandlerGetMsgPayParam.
     */
    private void msgPayByServer() {
        RequestParams entity = new RequestParams();
        entity.put("UserId", Constants.strMyInfoId);
        entity.put("UserType", mApp.getRoleType());
        entity.put("WxappInfoId", strWxappInfoId);
        HttpPostRequest.post(ResultAty.this, "Payments.GetPaymentInfo",
                entity.toString(), mAsyncHttpResponseHandlerGetMsgPayParam);
    }

    /**
     * Checks run in order, and each failure shows its own toast and stops: client installed, API
     * supported, network available. Only then is the server asked for payment parameters.
     */
    private void sendPayReq() {
        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(ResultAty.this, R.string.WXNotInstall,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!msgApi.isWXAppSupportAPI()) {
            Toast.makeText(ResultAty.this, R.string.WXNotSupport,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Util.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.home_text_no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        msgPayByServer();
    }

    /**
     * Plays the named prompt through playSound after 1000 ms. The Handler is bound to the calling
     * thread's Looper, so the caller must be on a thread with one, such as the main thread.
     */
    private void delayPalySound(final String str) {
        Handler audioHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                playSound(str);
                return true;
            }
        });
        audioHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Plays a sound id directly after 2000 ms at the given volume on both channels, with none of
     * the checks that playSound makes.
     */
    private void palyDelayed(final int strVoiceNumber, final float fVolumn) {
        Handler audioHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Constants.soundPool.play(strVoiceNumber, fVolumn, fVolumn, 2, 0,
                        1);
                return true;
            }
        });
        audioHandler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * Silent when the voice setting is off (it defaults to on), for doctors, or when the shared
     * SoundPool has not been created. The volume is the music stream's current level over its
     * maximum, so 6 of 15 gives 0.4. That ratio is used on both channels with priority 2, no loop
     * and normal rate.
     */
    private void playSound(String str) {
        if (!spAppSet.getBoolean(Constants.PlayCameraVoice, true)) {
            return;
        }

        if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) { // doctor not play
            return;
        }

        if (null == Constants.soundPool) {
            return;
        }

        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float audioMaxVolumn = (float) mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = (float) mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumnRatio = volumnCurrent / audioMaxVolumn;
        Constants.soundPool.play(Constants.soundData.get(str), volumnRatio,
                volumnRatio, 2, 0, 1);
    }

    protected void onStop() {
        super.onStop();
    }
}
