/*
 * Shows and edits the fetal-movement counting settings: two text values picked from an action
 * sheet and two on/off switches. Each value is written to the per-user SharedPreferences file as
 * soon as it changes, so there is no separate save step and nothing depends on how the screen is
 * left. onCreate opens that file, builds the custom action bar and binds every row, then registers
 * for the finish-all event that onDestroy unregisters. All taps go through one onClick switch on
 * the view id, and the alarm row opens AlarmClockActivity.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ActionSheetView;
import com.sytetec.nuzad.view.SwitchView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

/*
 * 功能：胎动设置
 * 计数时长、记录间隔、震动、语音开关写入用户设置(文件名 Constants.strMyMobile)，由 QuickeningFragment 读取；
 * 另可进入胎动提醒(AlarmClockActivity)。
 */
public class QuickeningSettingActivity extends Activity implements UIEventListener, View.OnClickListener {

    /**
     * Keys in the Constants.strMyMobile file. Any reader of these settings must use identical
     * strings; a key that differs silently falls back to the defaults used in initControl.
     */
    private static final String strTotalCountTime = "TotalCountTime";
    private static final String strIntervalTime = "IntervalTime";
    private static final String strShakeButtonEnable = "ShakeButtonEnable";
    private static final String strVoiceButtonEnable = "VoiceButtonEnable";

    private MobileApplication mApp;
    private Controller mController;
    private ActionBarView mActionBarView;
    private SharedPreferences spUserSet;

    private TextView mTotalCountTimeTxt;    // 计数时长：30分钟 / 1小时
    private TextView mIntervalTimeTxt;      // 记录间隔：1分钟..5分钟
    private SwitchView mShakeSwitch;        // 点击震动
    private SwitchView mVoiceSwitch;        // 语音提示
    /**
     * In-memory copies of the two switch states. initControl replaces these initial values with
     * the stored ones, and onClick flips them and writes them back.
     */
    private Boolean mIsShakeButtonEnable = true;
    private Boolean mIsVoiceButtonEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_quickening_setting);

        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        // Must be opened before initControl, because initControl reads every stored value from it.
        spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        initActionBar();
        initControl();

        // Paired with the removal in onDestroy, so this listener is registered only while the
        // activity exists.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.quickening_setting);
            // The framework title, home icon and up arrow are all hidden, so only the custom
            // ActionBarView set below is visible.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.quickening_setting);
            // Shows the caller's title resource id as the back label. -1 is passed when the
            // launching intent has no backTitle extra.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView);
        }
    }

    private void initControl() {
        // 默认值与 QuickeningFragment 读取时的默认值一致
        mTotalCountTimeTxt = (TextView) findViewById(R.id.tv_total_count_time);
        // The stored string is shown verbatim, so the row displays exactly the title that
        // showChoices last saved.
        mTotalCountTimeTxt.setText(spUserSet.getString(strTotalCountTime, "1小时"));
        findViewById(R.id.layout_total_count_time).setOnClickListener(this);

        mIntervalTimeTxt = (TextView) findViewById(R.id.tv_interval_time);
        mIntervalTimeTxt.setText(spUserSet.getString(strIntervalTime, "5分钟"));
        findViewById(R.id.layout_interval_time).setOnClickListener(this);

        mIsShakeButtonEnable = spUserSet.getBoolean(strShakeButtonEnable, true);
        mShakeSwitch = (SwitchView) findViewById(R.id.shake_switch_btn);
        mShakeSwitch.setOpened(mIsShakeButtonEnable);
        mShakeSwitch.setOnClickListener(this);

        mIsVoiceButtonEnable = spUserSet.getBoolean(strVoiceButtonEnable, false);
        mVoiceSwitch = (SwitchView) findViewById(R.id.voice_switch_btn);
        mVoiceSwitch.setOpened(mIsVoiceButtonEnable);
        mVoiceSwitch.setOnClickListener(this);

        findViewById(R.id.layout_alarm_clock).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // Only the finish-all event is acted on; any other event id is ignored.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_total_count_time:
                // QuickeningFragment 只认 "30分钟"，其余都按 1 小时计
                showChoices(mTotalCountTimeTxt, strTotalCountTime, "30分钟", "1小时");
                break;
            case R.id.layout_interval_time:
                // QuickeningFragment 只取第一个字符作为分钟数
                showChoices(mIntervalTimeTxt, strIntervalTime, "1分钟", "2分钟", "3分钟", "4分钟", "5分钟");
                break;
            case R.id.shake_switch_btn:
                // Flips the cached flag, redraws the switch from it, then persists it. commit
                // writes synchronously, so storage matches the switch before the click returns.
                mIsShakeButtonEnable = !mIsShakeButtonEnable;
                mShakeSwitch.setOpened(mIsShakeButtonEnable);
                spUserSet.edit().putBoolean(strShakeButtonEnable, mIsShakeButtonEnable).commit();
                break;
            case R.id.voice_switch_btn:
                mIsVoiceButtonEnable = !mIsVoiceButtonEnable;
                mVoiceSwitch.setOpened(mIsVoiceButtonEnable);
                spUserSet.edit().putBoolean(strVoiceButtonEnable, mIsVoiceButtonEnable).commit();
                break;
            case R.id.layout_alarm_clock:
                Intent intent = new Intent(this, AlarmClockActivity.class);
                // Passes this screen's title id under the same backTitle key that initActionBar
                // reads here.
                intent.putExtra("backTitle", R.string.quickening_setting);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    // 弹出选项，选中后显示并立即保存
    private void showChoices(final TextView textView, final String key, String... titles) {
        // The saved value is the chosen button's own title, so the displayed text and the stored
        // string always match. For example, choosing the third interval shows and stores "3分钟".
        // Cancel or a tap outside only dismisses the sheet and changes nothing.
        ActionSheetView.createBuilder(this, getFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(titles)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheetView.ActionSheetViewListener() {
                    // Dismissal needs no handling, because a choice is already saved in
                    // onOtherButtonClick.
                    @Override
                    public void onDismiss(ActionSheetView actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheetView actionSheet, int index) {
                        String value = actionSheet.getButtonTitleAtIndex(index);
                        textView.setText(value);
                        spUserSet.edit().putString(key, value).commit();
                    }
                }).show();
    }
}
