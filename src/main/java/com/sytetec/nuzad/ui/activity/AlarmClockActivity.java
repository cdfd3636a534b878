/*
 * Lets the user set three daily alarm times and switch each one on or off, showing for each
 * enabled alarm how long remains until it next rings. Times are kept as "HH:mm" strings and the
 * switch states as booleans in the "UserInfo" preferences. initControl loads them, onClick and the
 * time picker change and save them, and setClockState turns them into status text through
 * getLastTime. mHandler repeats setClockState on each minute boundary while the screen is visible;
 * onStop ends that chain through mIsStop, and onRestart starts a new one.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.SwitchView;

import java.util.Calendar;

/*
 * 功能：闹钟设置
 */
public class AlarmClockActivity extends Activity implements View.OnClickListener{
    private ActionBarView mActionBarView;// ActionBar
    private SharedPreferences spUserInfo;//默认闹钟时间
    private SwitchView mAlarmClockSwithBtn1,mAlarmClockSwithBtn2,mAlarmClockSwithBtn3;//闹钟开关按钮
    private TextView mAlarmClock1Txt,mAlarmClock2Txt,mAlarmClock3Txt;//闹钟时间:09:00
    private TextView mAlarmClock1State,mAlarmClock2State,mAlarmClock3State;//闹钟状态:还剩15小时30分开启闹钟
    private TimePickerDialog mTimePickerDialog;
    /**
     * In-memory copies of the three switch states, loaded from preferences in initControl and
     * written back on each toggle.
     */
    private Boolean mIsAlarmClock1On=false,mIsAlarmClock2On=false,mIsAlarmClock3On=false;
    private String mClock1Txt,mClock2Txt,mClock3Txt;
    /**
     * Captured once when the activity is created; its hour and minute are used only as the time
     * picker's starting value.
     */
    private Calendar mCalendar=Calendar.getInstance();
    /**
     * Set in onStop so the minute refresh stops rescheduling itself, and cleared again in
     * onRestart.
     */
    private boolean mIsStop=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        spUserInfo=getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
        initActionBar();
        initControl();
        setClockState();

        //每分钟刷新一次闹钟状态
        int iSec=Calendar.getInstance().get(Calendar.SECOND);
        // Waits until the next full minute so the status text changes together with the clock; at
        // 10:15:42 the first refresh comes 18 seconds later.
        mHandler.sendEmptyMessageDelayed(1,(60-iSec)*1000);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // A refresh that is already queued may still run once, but it will not schedule another.
        mIsStop=true;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        mIsStop=false;
        setClockState();
        // Removing any queued refresh before re-aligning prevents two refresh chains from running
        // at once.
        mHandler.removeMessages(1);
        int iSec=Calendar.getInstance().get(Calendar.SECOND);
        mHandler.sendEmptyMessageDelayed(1,(60-iSec)*1000);
    }
    // 初始化顶部导航栏
    private void initActionBar() {
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.quickening_alarm_clock);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBarView=new ActionBarView(this);
            // The back-title resource id comes from the caller's intent, and -1 is passed when the
            // intent does not carry one.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle",-1));
            mActionBarView.setTitle(R.string.quickening_alarm_clock);
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mActionBar.setCustomView(mActionBarView);
        }
    }
    // 初始化界面控件
    private void initControl(){
        mAlarmClockSwithBtn1=(SwitchView)findViewById(R.id.alarm_clock1_switch_btn);
        mAlarmClockSwithBtn2=(SwitchView)findViewById(R.id.alarm_clock2_switch_btn);
        mAlarmClockSwithBtn3=(SwitchView)findViewById(R.id.alarm_clock3_switch_btn);
        mAlarmClock1Txt=(TextView)findViewById(R.id.alarm_clock1_txt);
        mAlarmClock2Txt=(TextView)findViewById(R.id.alarm_clock2_txt);
        mAlarmClock3Txt=(TextView)findViewById(R.id.alarm_clock3_txt);
        mAlarmClock1State=(TextView)findViewById(R.id.alarm_clock1_state_txt);
        mAlarmClock2State=(TextView)findViewById(R.id.alarm_clock2_state_txt);
        mAlarmClock3State=(TextView)findViewById(R.id.alarm_clock3_state_txt);

        // These defaults apply until the user picks a time; stored values must stay in two-digit
        // "HH:mm" form because getLastTime reads fixed character positions.
        mClock1Txt=spUserInfo.getString("Clock1Txt","09:00");
        mClock2Txt=spUserInfo.getString("Clock2Txt","15:00");
        mClock3Txt=spUserInfo.getString("Clock3Txt","21:00");
        mAlarmClock1Txt.setText(mClock1Txt);
        mAlarmClock2Txt.setText(mClock2Txt);
        mAlarmClock3Txt.setText(mClock3Txt);

        mIsAlarmClock1On=spUserInfo.getBoolean("IsAlarmClock1On",false);
        mIsAlarmClock2On=spUserInfo.getBoolean("IsAlarmClock2On",false);
        mIsAlarmClock3On=spUserInfo.getBoolean("IsAlarmClock3On",false);
        mAlarmClockSwithBtn1.setOpened(mIsAlarmClock1On);
        mAlarmClockSwithBtn2.setOpened(mIsAlarmClock2On);
        mAlarmClockSwithBtn3.setOpened(mIsAlarmClock3On);

        mAlarmClock1Txt.setOnClickListener(this);
        mAlarmClock2Txt.setOnClickListener(this);
        mAlarmClock3Txt.setOnClickListener(this);
        mAlarmClockSwithBtn1.setOnClickListener(this);
        mAlarmClockSwithBtn2.setOnClickListener(this);
        mAlarmClockSwithBtn3.setOnClickListener(this);
    }
    //设置时间
    private void setClockTime(final int iIndex) {
        // Opens a 24-hour picker and, on confirmation, stores the chosen time in the slot given by
        // iIndex (1 to 3); any other index only refreshes the status text.
        mTimePickerDialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        mTimePickerDialog.dismiss();
                        mTimePickerDialog = null;

                        // 设置时间
                        String strH = (hourOfDay < 10) ? "0" + hourOfDay : "" + hourOfDay;
                        // Pads hour and minute to two digits, so 9 and 5 become "09:05", the
                        // layout that getLastTime expects.
                        String strM = (minute < 10) ? "0" + minute : "" + minute;

                        Calendar mCurrentDate = Calendar.getInstance();
                        mCurrentDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mCurrentDate.set(Calendar.MINUTE, minute);
                        String strTimeSet = strH + ":" + strM;
                        if(iIndex==1){
                            mClock1Txt=strTimeSet;
                            mAlarmClock1Txt.setText(strTimeSet);
                            // commit writes synchronously, so the new time is saved before the
                            // status is recomputed.
                            spUserInfo.edit().putString("Clock1Txt", strTimeSet).commit();
                        }else if(iIndex==2){
                            mClock2Txt=strTimeSet;
                            mAlarmClock2Txt.setText(strTimeSet);
                            spUserInfo.edit().putString("Clock2Txt", strTimeSet).commit();
                        }else if(iIndex==3){
                            mClock3Txt=strTimeSet;
                            mAlarmClock3Txt.setText(strTimeSet);
                            spUserInfo.edit().putString("Clock3Txt", strTimeSet).commit();
                        }
                        setClockState();
                    }
                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE),true);
        if (!mTimePickerDialog.isShowing()) {
            mTimePickerDialog.show();
        }
    }
    // 计算剩余时间
    private String getLastTime(String strClock){
        // mClock keeps today's date and the current seconds, with only hour and minute replaced,
        // so its difference to now is a whole number of minutes give or take the few milliseconds
        // between the two getInstance calls, and integer division truncates it.
        Calendar mClock=Calendar.getInstance();
        mClock.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strClock.substring(0,2)));
        mClock.set(Calendar.MINUTE, Integer.parseInt(strClock.substring(3,5)));
        Calendar mCalendar=Calendar.getInstance();
        long lMinute=0;
        // A time later today is counted down directly; an earlier time is taken as tomorrow by
        // subtracting the elapsed minutes from 1440. At 14:30, an alarm set for 09:00 gives 1440 -
        // 330 = 1110 minutes, shown as 18 hours 30 minutes.
        if(mCalendar.getTime().before(mClock.getTime())){
            lMinute=(mClock.getTime().getTime()-mCalendar.getTime().getTime())/(1000*60);
        }else if(mCalendar.getTime().after(mClock.getTime())){
            lMinute=1440-((mCalendar.getTime().getTime()-mClock.getTime().getTime())/(1000*60));
        }
        long lHour=lMinute/60;
        lMinute=lMinute%60;
        // Picks the string format by which parts are non-zero, so a whole number of hours is shown
        // without a minute part; when both parts are zero, the alarm-now text is used.
        if((lHour!=0)&&(lMinute!=0)){
            return String.format(getString(R.string.clock_on), lHour, lMinute);
        }else if((lHour!=0)&&(lMinute==0)){
            return String.format(getString(R.string.clock_on1), lHour);
        }else if((lHour==0)&&(lMinute!=0)){
            return String.format(getString(R.string.clock_on2), lMinute);
        }else{
            return getString(R.string.clock_on_alarm);
        }
    }
    //设置闹钟状态
    private void setClockState(){
        // Each enabled slot shows its remaining time, and each disabled slot shows the off text.
        if(mIsAlarmClock1On){
            mAlarmClock1State.setText(getLastTime(mClock1Txt));
        }else{
            mAlarmClock1State.setText(getString(R.string.clock_off));
        }
        if(mIsAlarmClock2On){
            mAlarmClock2State.setText(getLastTime(mClock2Txt));
        }else{
            mAlarmClock2State.setText(getString(R.string.clock_off));
        }
        if(mIsAlarmClock3On){
            mAlarmClock3State.setText(getLastTime(mClock3Txt));
        }else{
            mAlarmClock3State.setText(getString(R.string.clock_off));
        }
    }
    //处理点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_clock1_txt:
                setClockTime(1);
                break;
            case R.id.alarm_clock2_txt:
                setClockTime(2);
                break;
            case R.id.alarm_clock3_txt:
                setClockTime(3);
                break;
            case R.id.alarm_clock1_switch_btn:
                // Each toggle flips the in-memory flag, updates the switch, saves the state and
                // refreshes the status lines.
                mIsAlarmClock1On=!mIsAlarmClock1On;
                mAlarmClockSwithBtn1.setOpened(mIsAlarmClock1On);
                spUserInfo.edit().putBoolean("IsAlarmClock1On", mIsAlarmClock1On).commit();
                setClockState();
                break;
            case R.id.alarm_clock2_switch_btn:
                mIsAlarmClock2On=!mIsAlarmClock2On;
                mAlarmClockSwithBtn2.setOpened(mIsAlarmClock2On);
                spUserInfo.edit().putBoolean("IsAlarmClock2On", mIsAlarmClock2On).commit();
                setClockState();
                break;
            case R.id.alarm_clock3_switch_btn:
                mIsAlarmClock3On=!mIsAlarmClock3On;
                mAlarmClockSwithBtn3.setOpened(mIsAlarmClock3On);
                spUserInfo.edit().putBoolean("IsAlarmClock3On", mIsAlarmClock3On).commit();
                setClockState();
                break;
        }
    }

    //每分钟刷新一次闹钟状态
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // removeMessages drops any duplicate before re-posting; after the aligned first
            // refresh, later refreshes follow at a fixed 60-second delay.
            if (msg.what == 1) {
                setClockState();
                mHandler.removeMessages(1);
                if (!mIsStop) {// 界面未停止时继续刷新
                    mHandler.sendEmptyMessageDelayed(1, 60000);
                }
            }
        }
    };
}
