/*
 * Shows one jaundice measurement passed in by the launching activity, either as a number in a
 * coloured box or as a rotating pointer on a dial, chosen by the JaundiceShowType extra. onCreate
 * reads the value and two thresholds, builds the mg/dL and µmol/L strings once, binds the views,
 * and then initialize picks the low, middle or high band. That band sets the screen colours and
 * sound and, in value mode, the unit-dependent text. The band rule is the same everywhere: below
 * RiskLow is low, from RiskLow up to but not including RiskMiddle is middle, and anything else is
 * high. Leaving through the return button or Back hands the value and risk string back as an
 * activity result.
 */
package com.sytetec.nuzad.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.ui.activity.InstructionsActivity;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.loopj.android.http.RequestHandle;

import java.text.DecimalFormat;
import java.text.ParsePosition;

public class JaundiceResultActivity extends Activity {

    private ActionBarView mActionBarView;

    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;

    private Button mBtnMgdL;
    private Button mBtnUmolL;
    private Button mBtnReturn;
    private View mLayoutResultBoxValue;
    private View mLayoutResultBoxPoint;

    private ImageView mResultBoxValueBackground;
    private TextView mResultValueText;
    private TextView mResultValueRisk;

    private ImageView mResultRiskPoint;
    private TextView mResultRiskText;


    private TextView mResultNote;
    private TextView mIntroduction;
    /**
     * True shows mg/dL and false shows µmol/L; the two unit buttons flip it and redraw through
     * setJaundiceUnitStatus.
     */
    private boolean mIsMgdL = true; //单位标记

    /**
     * Both strings are built once in onCreate, so switching units only swaps text and never
     * recomputes.
     */
    private String mResultMgdL;
    private String mResultUmolL;

    private String mJaundiceRisk;
    private float mJaundiceValue;
    /**
     * 0 selects the numeric box and any other value selects the dial; onCreate overwrites this
     * default, and a missing extra yields 1.
     */
    private int mJaundiceShowType = 0;
    /**
     * Dial rotation in degrees, from 0 to 180, split into three 60-degree sectors, one per risk
     * band.
     */
    private float mPointAngle = 0;
    /**
     * Band thresholds in mg/dL; a missing extra reads as 0, which puts every non-negative value in
     * the high band.
     */
    private float mRiskLow;
    private float mRiskMiddle;

    private SharedPreferences spAppSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_jaundice_result);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);

        //沉浸状态栏
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        // Requires the launching intent to carry extras.
        Bundle extras = this.getIntent().getExtras();
        mJaundiceValue = extras.getFloat("JaundiceValue");
        mJaundiceRisk = extras.getString("JaundiceRisk");

        mRiskLow = extras.getFloat("RiskLow");
        mRiskMiddle = extras.getFloat("RiskMiddle");

        mJaundiceShowType = extras.getInt("JaundiceShowType", 1);

        DecimalFormat df = new DecimalFormat("0.0");

        mResultMgdL = df.format(mJaundiceValue);
        // The µmol/L figure comes from the already rounded mg/dL text, not the raw float, so both
        // units agree on screen: 12.34 becomes "12.3", then 12.3 × 17.1 = 210.33 is shown as
        // "210.3". The same 17.1 multiplier converts the thresholds further down.
        mResultUmolL = df.format(df.parse(mResultMgdL, new ParsePosition(0)).floatValue() * 17.1f);

        initActionBar();

        // The view lookups in initControl must run before initialize, which writes to those views.
        initControl();

        initialize();
    }

    private void initControl() {

        mLayoutResultBoxValue = findViewById(R.id.layout_result_box_value);
        mResultBoxValueBackground = (ImageView) findViewById(R.id.result_show_box_img);

        mResultValueText = (TextView) findViewById(R.id.result_value);
        mResultValueRisk = (TextView) findViewById(R.id.result_range);

        mBtnMgdL  = (Button) findViewById(R.id.btn_mgdl);
        mBtnUmolL = (Button) findViewById(R.id.btn_umoll);


        mLayoutResultBoxPoint = findViewById(R.id.layout_result_box_point);
        mResultRiskPoint = (ImageView) findViewById(R.id.result_risk_point);
        mResultRiskText  = (TextView) findViewById(R.id.result_risk_text);

        mResultNote  = (TextView) findViewById(R.id.result_note);
        mIntroduction = (TextView) findViewById(R.id.introduction_jaundice);

        mBtnReturn = (Button) findViewById(R.id.btn_return);

        // Only one of the two result layouts is visible, matching the branch that initialize
        // takes.
        if (mJaundiceShowType == 0) {
            mLayoutResultBoxValue.setVisibility(View.VISIBLE);
            mLayoutResultBoxPoint.setVisibility(View.GONE);
        } else {
            mLayoutResultBoxValue.setVisibility(View.GONE);
            mLayoutResultBoxPoint.setVisibility(View.VISIBLE);
        }

        mBtnMgdL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsMgdL = true;
                setJaundiceUnitStatus();
            }
        });

        mBtnUmolL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsMgdL = false;
                setJaundiceUnitStatus();
            }
        });

        // Opens the shared instructions screen on the risk.htm page, passing the back title as a
        // string resource id rather than as text.
        mIntroduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(JaundiceResultActivity.this, InstructionsActivity.class);
                intent.putExtra("title", getString(R.string.result_risk_claims));
                intent.putExtra("backTitle", R.string.Jaundice_Result);
                intent.putExtra("name", "risk.htm");
                startActivity(intent);
            }
        });

        mBtnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackToCamera();
            }
        });
    }

    private void initialize() {
        if (mJaundiceShowType == 0) {
            initialize_value();
        } else {
            initialize_point();
        }
    }

    private void initialize_value() {
        // Colours the value box by band and plays that band's sound; setJaundiceUnitStatus then
        // fills the number, the range text and the unit buttons, which also depend on the band.
        if (mJaundiceValue < mRiskLow) {//低危
            playSound("lowrisk");
            mResultBoxValueBackground.setImageResource(R.drawable.result_normal_bg);
            mResultValueText.setTextColor(getResources().getColor(R.color.normal_result));
            mResultValueRisk.setTextColor(getResources().getColor(R.color.normal_result));
            mResultNote.setText(R.string.normal_result_note);
            mResultNote.setTextColor(getResources().getColor(R.color.normal_result));
        } else if (mJaundiceValue >= mRiskLow && mJaundiceValue < mRiskMiddle) {//中危
            playSound("midrisk");
            mResultBoxValueBackground.setImageResource(R.drawable.result_high_bg);
            mResultValueText.setTextColor(getResources().getColor(R.color.high_result));
            mResultValueRisk.setTextColor(getResources().getColor(R.color.high_result));
            mResultNote.setText(R.string.high_result_note);
            mResultNote.setTextColor(getResources().getColor(R.color.high_result));
        } else {//高危
            playSound("highrisk");
            mResultBoxValueBackground.setImageResource(R.drawable.result_higher_bg);
            mResultValueText.setTextColor(getResources().getColor(R.color.higher_result));
            mResultValueRisk.setTextColor(getResources().getColor(R.color.higher_result));
            mResultNote.setText(R.string.higher_result_note);
            mResultNote.setTextColor(getResources().getColor(R.color.higher_result));
        }
        setJaundiceUnitStatus();
    }

    private void initialize_point() {
        if (mJaundiceValue < mRiskLow) {//低危
            playSound("lowrisk");
            mLayoutResultBoxPoint.setBackgroundResource(R.drawable.result_normal_bg);
            mResultRiskPoint.setImageResource(R.drawable.ic_point_green);
            mResultRiskText.setText(R.string.normal_result_text);
            mResultRiskText.setTextColor(getResources().getColor(R.color.normal_result));
            mResultNote.setText(R.string.normal_result_note);
            mResultNote.setTextColor(getResources().getColor(R.color.normal_result));

            // Each band maps linearly onto its 60-degree sector; with RiskLow 5, a value of 3
            // gives 60 × 3 / 5 = 36 degrees.
            mPointAngle = 60 * mJaundiceValue / mRiskLow;

        } else if (mJaundiceValue >= mRiskLow && mJaundiceValue < mRiskMiddle) {//中危
            playSound("midrisk");
            mLayoutResultBoxPoint.setBackgroundResource(R.drawable.result_high_bg);
            mResultRiskPoint.setImageResource(R.drawable.ic_point_orange);
            mResultRiskText.setText(R.string.high_result_text);
            mResultRiskText.setTextColor(getResources().getColor(R.color.high_result));
            mResultNote.setText(R.string.high_result_note);
            mResultNote.setTextColor(getResources().getColor(R.color.high_result));


            // With RiskLow 5 and RiskMiddle 12, a value of 8 gives 60 + 60 × 3 / 7 ≈ 85.7 degrees.
            mPointAngle = 60 + 60 * (mJaundiceValue - mRiskLow) / (mRiskMiddle - mRiskLow);

        } else {//高危
            playSound("highrisk");
            mLayoutResultBoxPoint.setBackgroundResource(R.drawable.result_higher_bg);
            mResultRiskPoint.setImageResource(R.drawable.ic_point_red);
            mResultRiskText.setText(R.string.higher_result_text);
            mResultRiskText.setTextColor(getResources().getColor(R.color.higher_result));
            mResultNote.setText(R.string.higher_result_note);
            mResultNote.setTextColor(getResources().getColor(R.color.higher_result));

            // The high sector spans RiskMiddle up to 19.0; with RiskMiddle 12, a value of 15 gives
            // 120 + 60 × 3 / 7 ≈ 145.7 degrees, while 25 gives about 231 and is clamped to 180
            // below.
            mPointAngle = (float) (120 + 60 * (mJaundiceValue - mRiskMiddle) / (19.0 - mRiskMiddle));

            if (mPointAngle > 180) {
                mPointAngle = 180;
            }
        }

        // Animates from the pointer's current rotation to the computed angle.
        mResultRiskPoint.animate().rotation(mPointAngle);
    }


    /**
     * Redraws everything that depends on the chosen unit: the number, the range text and the two
     * segmented buttons. The selected button gets white text and a solid background in the band
     * colour, and the other gets band-coloured text and a hollow background. It is called once
     * from initialize_value and again on each unit button click.
     */
    private void setJaundiceUnitStatus() {

        if (mIsMgdL) {//mg/dL
            mResultValueText.setText(mResultMgdL);

            mBtnMgdL.setTextColor(getResources().getColor(R.color.btn_white));

            if (mJaundiceValue < mRiskLow) {
                mBtnUmolL.setTextColor(getResources().getColor(R.color.normal_result));
                mBtnMgdL.setBackgroundResource(R.drawable.green_left_soild);
                mBtnUmolL.setBackgroundResource(R.drawable.green_right_hollow);
                // The format arguments are floats, so the string resources need float conversions;
                // the low range shows RiskLow, the middle range shows both thresholds, and the
                // high range shows RiskMiddle.
                mResultValueRisk.setText(String.format(getString(R.string.normal_result_risk), mRiskLow));
            } else if (mJaundiceValue >= mRiskLow && mJaundiceValue < mRiskMiddle) {
                mBtnUmolL.setTextColor(getResources().getColor(R.color.high_result));
                mBtnMgdL.setBackgroundResource(R.drawable.orange_left_soild);
                mBtnUmolL.setBackgroundResource(R.drawable.orange_right_hollow);
                mResultValueRisk.setText(String.format(getString(R.string.high_result_risk), mRiskLow, mRiskMiddle));
            } else {
                mBtnUmolL.setTextColor(getResources().getColor(R.color.higher_result));
                mBtnMgdL.setBackgroundResource(R.drawable.red_left_soild);
                mBtnUmolL.setBackgroundResource(R.drawable.red_right_hollow);
                mResultValueRisk.setText(String.format(getString(R.string.higher_result_risk), mRiskMiddle));
            }

        } else { //umol/L

            mResultValueText.setText(mResultUmolL);
            mBtnUmolL.setTextColor(getResources().getColor(R.color.btn_white));

            if (mJaundiceValue < mRiskLow) {
                mBtnMgdL.setTextColor(getResources().getColor(R.color.normal_result));
                mBtnMgdL.setBackgroundResource(R.drawable.green_left_hollow);
                mBtnUmolL.setBackgroundResource(R.drawable.green_right_soild);
                // The thresholds are multiplied unrounded, unlike the value itself, which was
                // converted from its rounded text in onCreate.
                mResultValueRisk.setText(String.format(getString(R.string.normal_result_risk), (mRiskLow * 17.1f)));
            } else if (mJaundiceValue >= mRiskLow && mJaundiceValue < mRiskMiddle) {
                mBtnMgdL.setTextColor(getResources().getColor(R.color.high_result));
                mBtnMgdL.setBackgroundResource(R.drawable.orange_left_hollow);
                mBtnUmolL.setBackgroundResource(R.drawable.orange_right_soild);
                mResultValueRisk.setText(String.format(getString(R.string.high_result_risk), (mRiskLow * 17.1f), (mRiskMiddle * 17.1f)));
            } else {
                mBtnMgdL.setTextColor(getResources().getColor(R.color.higher_result));
                mBtnMgdL.setBackgroundResource(R.drawable.red_left_hollow);
                mBtnUmolL.setBackgroundResource(R.drawable.red_right_soild);
                mResultValueRisk.setText(String.format(getString(R.string.higher_result_risk), (mRiskMiddle * 17.1f)));
            }
        }
    }

    /**
     * Plays one of the preloaded band sounds, unless the camera voice setting is off (it defaults
     * to on) or the shared sound pool has not been created.
     */
    private void playSound(String soundName) {
        if (!spAppSet.getBoolean(Constants.PlayCameraVoice, true)) {
            return;
        }

        if (Constants.soundPool == null) {
            return;
        }
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Scales playback to the current music-stream volume, so 7 of 15 steps gives about 0.47 on
        // both channels; the sound plays at priority 2, with no loop, at normal rate.
        float volumnRatio = volumnCurrent / audioMaxVolumn;

        Constants.soundPool.play(Constants.soundData.get(soundName), volumnRatio, volumnRatio, 2, 0, 1);
    }

    private void initActionBar() {
        // Replaces the standard title and home controls with a custom ActionBarView; nothing is
        // set up when the activity has no action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.Jaundice_Result);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.Jaundice_Result);
            mActionBarView.setLeftIcon(-1);
            actionBar.setCustomView(mActionBarView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sets the result and finishes before the default Back handling runs.
        goBackToCamera();
        super.onBackPressed();
    }

    /**
     * Returns the value, converted to a string, and the risk text unchanged under result code
     * 20190315, which is the code the caller receives with this data.
     */
    public void goBackToCamera() {

        Intent intent = new Intent();

        intent.putExtra("JaundiceValue", "" + mJaundiceValue);
        intent.putExtra("JaundiceRisk", mJaundiceRisk);

        setResult(20190315, intent);

        finish();
    }
}
