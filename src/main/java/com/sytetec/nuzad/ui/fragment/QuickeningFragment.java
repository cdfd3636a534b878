/*
 * Runs a timed fetal-movement counting session and shows pregnancy progress on one screen. Tapping
 * the foot area or the start button begins a countdown of 30 or 60 minutes, taken from
 * preferences. Each tap plays a short foot animation and raises a total tap count. A tap also
 * counts as a movement only if enough minutes have passed since the last counted one. When the
 * countdown ends, or the user stops after at least 30 minutes, the counts and times are posted to
 * the server; an earlier stop, once confirmed, discards the session.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.circleprogress.CircleProgressView;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PregnantPagerRecordActivity;
import com.sytetec.nuzad.ui.activity.SelectStatusActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assumes the host is a MainActivity, because onAttach casts to it; the fragment is the click
 * listener for its own views and a controller UI-event listener.
 */
public class QuickeningFragment extends Fragment implements UIEventListener,
        OnClickListener {

    private MainActivity mAttach = null;
    private View mContainer = null;
    private RequestHandle mRequestHandle;
    private HttpController mHttpController;
    private MobileApplication mApp;
    private SharedPreferences spUserSet;
    private TextView mTimeText = null;
    private CircleProgressView mCircleView = null;
    private TextView mStartTimeText = null;
    private TextView mLastQuickeningTimeText = null;
    private TextView mCurrentDayText = null;
    private TextView mPregnantText = null;
    private TextView mBtnIsBabyBorn = null;
    private Button mManualStopBtn = null;
    private TextView mAddOneText = null;
    private TextView mValidCountText = null;
    private TextView mClickCountText = null;
    private View mFragmentLayout;
    /**
     * Stays true from the first start until stopCountFoot clears it; onActivityCreated reads it to
     * redraw a session that is still running.
     */
    private Boolean mIsStartCount = false;// 开始计时
    private Calendar mStartCalendar;
    private String mStartTime;
    private String mEndTime;
    /**
     * Session length in whole minutes, rounded up by stopCountFoot.
     */
    private long mDurationTime;
    private String mIntervalTime;
    /**
     * Minimum minutes between two taps that both count as movements; onResume sets it from the
     * first character of the interval preference.
     */
    private int iIntervalTime;
    private AlphaAnimation mHideAnimation = null;
    /**
     * Taps accepted as movements; this is the moveCount sent to the server.
     */
    private int mValidCount = 0;
    /**
     * Every tap in the session, valid or not; isOverIntervalTime treats the value 1 as the first
     * tap.
     */
    private int mClickCount = 0;
    /**
     * Time of the last valid tap only; isOverIntervalTime measures the interval from here.
     */
    private Calendar mLastTime;
    private Toast mInvalidClickToast;
    private String mInvalidClickNote;
    private Vibrator vibrator;
    private View mFootLayout;
    private ImageView mFootLeftImg;
    private ImageView mFootImg;
    private ImageView mFootRightImg;
    private ImageView mHelpImg;
    private Controller mController;
    private Dialog mDialog;
    private Boolean mIsVoiceButtonEnable;
    private Boolean mIsShakeButtonEnable;
    /**
     * Session length in seconds, 1800 or 3600; the timer, the circle's maximum and the circle's
     * progress all derive from it.
     */
    private long TIME = 60 * 60;    // 秒
    private long INTERVAL = 1000;   // 毫秒
    /**
     * Seconds left at the last tick, kept so a recreated view can redraw the clock and circle.
     */
    private long mTickTime;
    /**
     * Held from onCreate to onDestroy so the countdown keeps running with the screen off.
     */
    private WakeLock mWakeLock;

    /**
     * Animation step: 0 hides all foot images, 1 shows the left foot, 2 the right, 3 the resting
     * image.
     */
    private int mImgShowCnt = 0;
    /**
     * True while the tap animation thread runs; onClick ignores foot taps until the handler clears
     * it at step 3.
     */
    private boolean mIsRunning = false;
    /**
     * Ascending pregnancy-day thresholds; calcPregnantDate counts down to the first one not below
     * the current day.
     */
    private static final long mAntenatalCareDay[] = new long[]{84, 112, 140, 168, 196, 210, 224, 238, 252, 259, 266,
            272, 280};

    // 接收子线程的消息，更新图片
    private Handler handler = new Handler() {
        // Runs on the main thread for each message from the thread started in addQuckeningOnce and
        // draws the step in mImgShowCnt. Step values above 3 fall to default and change nothing.
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (mImgShowCnt) {
                case 0:
                    mFootImg.setVisibility(View.GONE);
                    mFootLeftImg.setVisibility(View.GONE);
                    mFootRightImg.setVisibility(View.GONE);
                    break;

                case 1:
                    // 左脚出现
                    mFootImg.setVisibility(View.GONE);
                    mFootLeftImg.setVisibility(View.VISIBLE);
                    mFootRightImg.setVisibility(View.GONE);
                    break;

                case 2:
                    // 右脚出现
                    mFootImg.setVisibility(View.GONE);
                    mFootLeftImg.setVisibility(View.GONE);
                    mFootRightImg.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    // 心跳图片出现，左右脚图片不显示
                    mFootImg.setVisibility(View.VISIBLE);
                    mFootLeftImg.setVisibility(View.GONE);
                    mFootRightImg.setVisibility(View.GONE);
                    // 停止线程
                    mIsRunning = false;
                    break;

                default:
                    break;
            }
            // 图片显示加1
            mImgShowCnt += 1;

        }
    };
    /**
     * Created lazily by startTimer and set back to null by cancelTimer, so each new session builds
     * a timer with the current TIME.
     */
    private MyCountDownTimer myCountDownTimer;

    /**
     * Caches the application, controller and HTTP controller; onCreate and later callbacks depend
     * on these being set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = (MainActivity) activity;
        mApp = (MobileApplication) mAttach.getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers for four dispatcher events, which are delivered to handleUIEvent.
        mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
        mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
        mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_JUND_COMMPLTE, this);
        mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_DOCTOR_NEW_MESSAGE_COMMPLTE, this);

        // Holds the user's settings and the pregnancy strings that calcPregnantDate writes and
        // onResume reads.
        spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);

        vibrator = (Vibrator) mAttach.getSystemService(Context.VIBRATOR_SERVICE);

        // 保持设备唤醒
        PowerManager pm = (PowerManager)mAttach.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps only the CPU awake; the screen is kept on separately during a
        // session by setKeepScreenOn.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "WakeLock");
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quickening, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!Util.isNetworkAvailable(mAttach)) {
            Toast.makeText(mAttach, R.string.home_text_no_network,
                    Toast.LENGTH_SHORT).show();
        }

        initControl();

        // Field values survive when this fragment instance gets a new view, so a running session
        // is redrawn from them instead of being reset.
        if (mIsStartCount) {
            // 恢复控件当前状态
            mCircleView.setValue(TIME - mTickTime);
            // For example mTickTime 1799 gives "29:59", and the circle shows TIME - 1799 seconds
            // done.
            mTimeText.setText(String.format("%02d:%02d", mTickTime / 60, mTickTime % 60));
            mStartTimeText.setText("开始时间：" + mStartTime);
            if(mClickCount > 0)
                mLastQuickeningTimeText.setText(DateFormat.format("HH:mm", mLastTime));
            mManualStopBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.btn_color_quickening_hollow));
            mManualStopBtn.setTextColor(getResources().getColor(R.color.blue_bg));
            mManualStopBtn.setText("手动结束");

            setValidCountText();
            setClickCountText();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initActionBar();

        // 记录间隔时间
        mIntervalTime = spUserSet.getString("IntervalTime", "5分钟");
        // Only the first character is parsed, so "5分钟" gives 5.
        iIntervalTime = Integer.parseInt(mIntervalTime.substring(0, 1));
        // 设置记录间隔 min
        mCircleView.setBlockCount(60 / iIntervalTime);

        // 怀孕状态及天数
        mPregnantText.setText(spUserSet.getString(Constants.PregnantStatusString, "") + " "
                + spUserSet.getString(Constants.BabyBornLeftDaysString, ""));
        // 39 weeks is 273 days; calcPregnantDate, run from initControl before onResume, has
        // already updated this value.
        if (spUserSet.getInt(Constants.PregnantDays, 0) >= 39 * 7) {
            mBtnIsBabyBorn.setVisibility(View.VISIBLE);
            mBtnIsBabyBorn.setOnClickListener(this);
        }

        mIsVoiceButtonEnable = spUserSet.getBoolean("VoiceButtonEnable", false);
        mIsShakeButtonEnable = spUserSet.getBoolean("ShakeButtonEnable", true);

        // The toast is built once here and shown on each invalid tap, so its text follows the
        // current interval setting.
        mInvalidClickNote = String.format(getString(R.string.invalid_click_note), iIntervalTime);
        mInvalidClickToast = Toast.makeText(mAttach, mInvalidClickNote, Toast.LENGTH_SHORT);
        mInvalidClickToast.setGravity(Gravity.CENTER, 0, 0); // 设置toast显示的位置

        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null) {
            if (mApp.getUserInfo().PregnancyStatus == 2 && !Util.isEmpty(mApp.getUserInfo().DueDate)
                    && Constants.IsAntenatalCareRemind == 1) {
                // The shared flag is cleared before the dialog opens, so the reminder appears once
                // until the flag is set to 1 again.
                Constants.IsAntenatalCareRemind = 0;
                mDialog = DialogUtil.showDialogAntenatalCareAlert(mAttach, Constants.AntenatalCareRemindContent,
                        already_antenatal_care);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick reaches views that no longer exist; the wake lock is
        // released only if still held.
        cancelTimer();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private void initActionBar() {
        mAttach.onCreateMenu(R.string.quickening);
    }

    private void initControl() {
        mContainer = getView();

        mFragmentLayout = mContainer.findViewById(R.id.fragment_quickening);
        mTimeText = (TextView) mContainer.findViewById(R.id.recordTime);
        // TIME is reloaded only when no session is running, so a session keeps its length when the
        // view is rebuilt.
        if (!mIsStartCount) {
            String str = spUserSet.getString("TotalCountTime", "1小时");
            if (str.equals("30分钟")) {
                mTimeText.setText("30:00");
                TIME = 30 * 60;
            } else {
                mTimeText.setText("60:00");
                TIME = 60 * 60;
            }
        }

        mCircleView = (CircleProgressView) mContainer.findViewById(R.id.circleView);
        // Must follow the TIME choice above, because the circle's maximum is the session length in
        // seconds.
        mCircleView.setMaxValue(TIME);

        mFootImg = (ImageView) mContainer.findViewById(R.id.footImg);
        mFootLeftImg = (ImageView) mContainer.findViewById(R.id.footLeftImg);
        mFootRightImg = (ImageView) mContainer.findViewById(R.id.footRightImg);
        mFootLayout = mContainer.findViewById(R.id.footLayout);
        // Taps on the foot area start a session and record movements through onClick.
        mFootLayout.setOnClickListener(this);

        mPregnantText = (TextView) mContainer.findViewById(R.id.willBirthTimeText);
        mBtnIsBabyBorn = (TextView) mContainer.findViewById(R.id.isBabyBornBtn);
        mBtnIsBabyBorn.setVisibility(View.GONE);

        mCurrentDayText = (TextView) mContainer.findViewById(R.id.currentDayText);
        setCurrentDay();

        mStartTimeText = (TextView) mContainer.findViewById(R.id.startTime);
        mLastQuickeningTimeText = (TextView) mContainer.findViewById(R.id.lastQuickeningTimeText);

        mManualStopBtn = (Button) mContainer.findViewById(R.id.manualStopBtn);
        mManualStopBtn.setOnClickListener(this);

        mAddOneText = (TextView) mContainer.findViewById(R.id.addOneText);
        // + 1消失动画
        mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        mHideAnimation.setDuration(2000);
        mHideAnimation.setFillAfter(true);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAddOneText.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAddOneText.setAlpha(0);
            }
        });

        mValidCountText = (TextView) mContainer.findViewById(R.id.validCountText);
        mClickCountText = (TextView) mContainer.findViewById(R.id.clickCountText);

        mContainer.findViewById(R.id.statisticsBtn).setOnClickListener(this);

        // Refreshes the pregnancy strings in preferences before onResume shows them.
        calcPregnantDate(mAttach, mApp, spUserSet);
    }

    /**
     * 启动倒数计时器
     */
    private void startTimer() {
        // A timer left from an earlier start is restarted as is; cancelTimer nulls it so a new one
        // is sized by the current TIME.
        if (myCountDownTimer == null) {
            // (1小时/半小时, 1s)
            myCountDownTimer = new MyCountDownTimer(TIME * 1000, INTERVAL);
        }
        myCountDownTimer.start();
    }

    /**
     * 停止倒数计时器
     */
    private void cancelTimer() {
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
            // Setting the field to null forces startTimer to build a fresh timer.
            myCountDownTimer = null;
        }
    }

    private void startCountFoot() {
        HttpPostRequest.confirmTokenValid(mAttach);

        // 开始记录胎动，屏幕一直常亮
        mFragmentLayout.setKeepScreenOn(true);

        // 设置开始计数时间
        String str = spUserSet.getString("TotalCountTime", "1小时");
        if (str.equals("30分钟")) {
            mTimeText.setText("30:00");
            TIME = 30 * 60;
        } else {
            mTimeText.setText("60:00");
            TIME = 60 * 60;
        }
        mCircleView.setMaxValue(TIME);
        // Resets the circle to empty for the new session.
        mCircleView.setValueAnimated(0);

        mStartTimeText.setVisibility(View.VISIBLE);
        // mStartCalendar is the reference for both the early-stop check in onClick and the
        // duration in stopCountFoot.
        mStartCalendar = Calendar.getInstance();
        mStartTime = (String) DateFormat.format("HH:mm", mStartCalendar);
        mStartTimeText.setText("开始时间：" + mStartTime);
        mLastQuickeningTimeText.setText("--:--");

        mManualStopBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_color_quickening_hollow));
        mManualStopBtn.setTextColor(getResources().getColor(R.color.blue_bg));
        mManualStopBtn.setText("手动结束");

        // Both counters restart at zero, so the next tap has mClickCount 1 and is accepted as the
        // first movement.
        mValidCount = 0;
        setValidCountText();
        mClickCount = 0;
        setClickCountText();

        // 启动倒数计时器
        startTimer();
    }

    private void stopCountFoot(boolean isAddRecord) {
        // Cancelling the timer here also stops ticks when stopping by hand; onFinish calls this
        // after the timer has already ended.
        mFragmentLayout.setKeepScreenOn(false);

        // 取消倒数计时器
        cancelTimer();

        mManualStopBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_color_quickening));
        mManualStopBtn.setTextColor(getResources().getColor(R.color.btn_white));
        mManualStopBtn.setText("重新计数");

        // 设置endTime
        mEndTime = (String) DateFormat.format("HH:mm", Calendar.getInstance());
        mStartTimeText.setText(mStartTime + " - " + mEndTime);

        // 计算时长
        Calendar curDate = Calendar.getInstance();
        // Elapsed time in milliseconds, taken as a double so the division below keeps its
        // fraction.
        double co = (double) (curDate.getTime().getTime() - mStartCalendar
                .getTime().getTime());
        // Rounds up to whole minutes: 61 seconds gives ceil(61000 / 60000) = 2.
        mDurationTime = (long) Math.ceil(co / (60 * 1000));

        // 真实记录
        if (isAddRecord)
            addQuickeningRecord();

        // 停止
        mIsStartCount = false;
    }

    /**
     * Handles one tap: starts the foot animation, counts the tap, vibrates if enabled, and counts
     * a movement only when isOverIntervalTime allows it.
     */
    public void addQuckeningOnce() {
        HttpPostRequest.confirmTokenValid(mAttach);
        mImgShowCnt = 0;
        mIsRunning = true;

        // 开启线程
        new Thread() {
            @Override
            public void run() {
                while (mIsRunning) {
                    // 向主线程发送消息
                    handler.sendEmptyMessage(0);
                    try {
                        sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();

        // 不论有效与无效，都进行计数
        mClickCount = mClickCount + 1;
        setClickCountText();
        // 震动效果
        if (mIsShakeButtonEnable)
            vibrator.vibrate(300);
        // On a valid tap, the fade-out, the movement count and mLastTime update together; an
        // invalid tap changes only the click count.
        if (isOverIntervalTime()) {// 判断有效
            mAddOneText.startAnimation(mHideAnimation);
            mValidCount = mValidCount + 1;
            setValidCountText();
            // 有效时，刷新最后一次胎动时间
            mLastTime = Calendar.getInstance();
            mLastQuickeningTimeText.setText(DateFormat.format("HH:mm",
                    mLastTime));
        } else {
            mInvalidClickToast.show();
        }
    }

    /**
     * Enlarges the digits 3.2 times and greys only the final "次"; for "12次" the span covers
     * characters 0 to 2.
     */
    private void setValidCountText() {
        mValidCountText.setTextSize(20);
        SpannableString sp = new SpannableString(mValidCount + "次");
        sp.setSpan(new RelativeSizeSpan(3.2f), 0, sp.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_system_font_light)),
                sp.length() - 1, sp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mValidCountText.setText(sp);
    }

    private void setClickCountText() {
        mClickCountText.setTextSize(20);
        SpannableString sp = new SpannableString(mClickCount + "次");
        // Here the digits keep the base size, and the final "次" is shrunk to 0.7 and greyed.
        sp.setSpan(new RelativeSizeSpan(0.7f), sp.length() - 1, sp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_system_font_light)),
                sp.length() - 1, sp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mClickCountText.setText(sp);
    }

    /**
     * The interval is measured from the last valid tap, not from the last tap, so invalid taps do
     * not push back the next valid one.
     */
    private boolean isOverIntervalTime() {
        if (mClickCount == 1) {// 第一次点击，直接记录
            return true;
        } else {// 不是第一次点击
            Calendar curDate = Calendar.getInstance();
            // With a 5 minute interval and the last valid tap at 10:00, a tap at 10:03 gives 180
            // s, below 300, and is rejected; a tap at 10:05:30 gives 330 s and counts.
            long co = (curDate.getTime().getTime() - mLastTime
                    .getTime().getTime()) / 1000;
            if (co < iIntervalTime * 60) {// 小于间隔
                return false;
            } else {
                return true;
            }

        }

    }

    /**
     * Sends one session to the server; it needs the counts, the start and end times and the
     * duration set by stopCountFoot first.
     */
    private void addQuickeningRecord() {

        RequestParams params = new RequestParams();

        // 封装请求参数
        params.put("userid", Constants.strMyInfoId);
        params.put("moveCount", mValidCount);
        params.put("clickCount", mClickCount);
        params.put("beginTime", mStartTime);
        params.put("endTime", mEndTime);
        params.put("duration", mDurationTime);

        // 定义传递的参数
        String requesString = params.toString();

        HttpPostRequest.post(mAttach, "HealthRecord.AddFetalMovement",
                requesString, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                        if (responseBody == null) {
                            Toast.makeText(mAttach, R.string.activity_login_error_data,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            JSONObject jo = new JSONObject(new String(
                                    responseBody));
                            Integer.valueOf(jo.getString("ResultType"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // Shows the server's raw response text when there is one, otherwise a
                        // generic submit-error message.
                        String returnMessage = mAttach.getString(R.string.submit_error_data);

                        if (responseBody != null) {
                            returnMessage = new String(responseBody);
                        }

                        Toast.makeText(mAttach, returnMessage,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows today's date with a Chinese weekday name.
     */
    private void setCurrentDay() {
        Calendar curDate = Calendar.getInstance();
        String strDate = (String) DateFormat.format("yyyy-MM-dd", curDate);
        String strWeek = "";
        // Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, which the cases below
        // follow.
        int nWeek = curDate.get(Calendar.DAY_OF_WEEK);
        switch (nWeek) {
            case 1:
                strWeek = "星期日";
                break;
            case 2:
                strWeek = "星期一";
                break;
            case 3:
                strWeek = "星期二";
                break;
            case 4:
                strWeek = "星期三";
                break;
            case 5:
                strWeek = "星期四";
                break;
            case 6:
                strWeek = "星期五";
                break;
            case 7:
                strWeek = "星期六";
                break;
            default:
                break;
        }
        mCurrentDayText.setText(strDate + " " + strWeek);
    }

    /************
     * 已提醒安产
     ************/
    private OnClickListener already_antenatal_care = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // 已提醒安产提醒
            if (mDialog != null)
                mDialog.dismiss();
            // Dismisses the reminder dialog first, then tells the server this reminder week is
            // done.
            setAntenatalCareState();
        }
    };

    private void setAntenatalCareState() {
        RequestParams params = new RequestParams();

        // 封装请求参数
        params.put("userid", Constants.strMyInfoId);
        // The week comes from shared state set outside this fragment, the same state that supplied
        // the reminder text.
        params.put("week", Constants.AntenatalCareRemindWeek);

        // 定义传递的参数
        String requesString = params.toString();


        HttpPostRequest.post(mAttach, "AntenatalCare.SetAntenatalCareCompleted",
                requesString, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (responseBody == null)
                            return;

                        try {
                            JSONObject jo = new JSONObject(new String(responseBody));
                            Integer.valueOf(jo.getString("ResultType"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        return;
                    }
                });
    }

    /**
     * Confirm action of the early-stop dialog: ends the session without posting a record.
     */
    private OnClickListener stop_count_foot = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // 提前手动结束计时，不记录胎动记录
            if (mDialog != null)
                mDialog.dismiss();
            stopCountFoot(false);
        }
    };

    /**
     * Opens the status selection screen, passing this page's title so it can show a back label.
     */
    private OnClickListener is_baby_born = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null)
                mDialog.dismiss();
            Intent intent = new Intent(mAttach, SelectStatusActivity.class);
            intent.putExtra("backTitle", R.string.quickening);
            mAttach.startActivity(intent);
        }
    };

    /**
     * Writes the pregnancy texts (week/day, days to birth, days to the next antenatal care) into the
     * user preferences; also used by the FHR tab, which is shown first.
     */
    static void calcPregnantDate(Context context, MobileApplication mApp, SharedPreferences spUserSet) {
        // Requires a mother account with PregnancyStatus 2 and a due date; otherwise nothing is
        // written. Any parse or format error is caught and printed, and nothing after the failing
        // step is saved.
        try {
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mApp.getUserInfo() != null) {
                if (mApp.getUserInfo().PregnancyStatus == 2 &&
                        !Util.isEmpty(mApp.getUserInfo().DueDate)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = formatter.parse(mApp.getUserInfo().DueDate);

                    // Whole days to the due date plus one; the division truncates, so 39.5 days
                    // gives 39 + 1 = 40.
                    long millis = (date.getTime() - Calendar.getInstance().getTime().getTime())
                            / (60 * 60 * 24 * 1000) + 1;// 天

                    // Counts back from a 280-day term: 40 days left gives day 240, week 34, day 2.
                    long days = 280 - millis;
                    long week = days / 7;
                    long day = days % 7;

                    //获取格式化后的怀孕状态字符串
                    String PregnantStatusString = String.format(context.getString(R.string.pregnant_date), week, day);
                    String BabyBornLeftDaysString = String.format(context.getString(R.string.baby_birth_date), Math.max(millis, 0));
                    long AntenatalCareLeftDays = 0;
                    // Before the first threshold the count runs to it: day 70 gives 84 - 70 = 14.
                    if (days <= mAntenatalCareDay[0]) {
                        AntenatalCareLeftDays = mAntenatalCareDay[0] - days;
                    } else if (days <= mAntenatalCareDay[mAntenatalCareDay.length - 1]) {
                        // Finds the bracket the day falls in: day 240 lies in (238, 252] and gives
                        // 12; past 280 the value stays 0.
                        for (int i = 1; i < mAntenatalCareDay.length; i++) {
                            if (days > mAntenatalCareDay[i - 1] && days <= mAntenatalCareDay[i]) {
                                AntenatalCareLeftDays = mAntenatalCareDay[i] - days;
                                break;
                            }
                        }
                    }
                    String AntenatalCareLeftDaysString = String.format(context.getString(R.string.antenatal_care_date), AntenatalCareLeftDays);
                    // Each value is committed separately; onResume reads PregnantDays and the
                    // status strings.
                    spUserSet.edit().putInt(Constants.PregnantDays, (int) days).commit();
                    spUserSet.edit().putString(Constants.PregnantStatusString, PregnantStatusString).commit();
                    spUserSet.edit().putString(Constants.BabyBornLeftDaysString, BabyBornLeftDaysString).commit();
                    spUserSet.edit().putString(Constants.AntenatalCareLeftDaysString, AntenatalCareLeftDaysString).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the four dispatcher events registered in onCreate; no event type is handled in this
     * switch.
     */
    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {

        }
    }

    @Override
    public void onClick(View v) {
        // Central click handler for the foot area, the start/stop button, the statistics button
        // and the baby-born button.
        switch (v.getId()) {
            case R.id.footLayout:
                // 动画未在播放时才进行计数
                if (!mIsRunning) {
                    if (!mIsStartCount) {
                        // 开始计数
                        mIsStartCount = true;
                        startCountFoot();
                    }
                    // The tap that starts a session is also recorded, as its first and always
                    // valid movement.
                    addQuckeningOnce();
                }
                break;
            case R.id.manualStopBtn:
                if (!mIsStartCount) {// 没有开始计时
                    mIsStartCount = true;
                    startCountFoot();
                } else {
                    // Elapsed whole minutes, truncated: 29 minutes 59 seconds still gives 29 and
                    // triggers the warning.
                    Calendar curDate = Calendar.getInstance();
                    long co = (curDate.getTime().getTime() - mStartCalendar
                            .getTime().getTime()) / (60 * 1000);
                    // Below 30 minutes a confirmation dialog appears; its stop action runs
                    // stop_count_foot, and cancel leaves the session running.
                    if (co < 30) {// 若计时时间小于半小时，提示用户
                        mDialog = DialogUtil
                                .showDialogTwoButtonNoTitle(
                                        mAttach,
                                        getString(R.string.early_stop_quickening_note),
                                        getString(R.string.stop_text),
                                        getString(R.string.cancel),
                                        stop_count_foot, null, 0);

                    } else {
                        // At 30 minutes or more the session ends at once and is posted.
                        stopCountFoot(true);
                    }
                }
                break;
            case R.id.statisticsBtn:
                // 与操作栏的统计图标相同：胎动历史页
                Intent statistics = new Intent(mAttach, PregnantPagerRecordActivity.class);
                statistics.putExtra("index", 1);
                statistics.putExtra("FromHome", true);
                mAttach.startActivityForResult(statistics, 11111);
                break;
            // The dialog's second button runs is_baby_born; the first only closes it.
            case R.id.isBabyBornBtn:
                //  已报喜
                mDialog = DialogUtil.showDialogTwoButtonNoTitle(mAttach, getString(R.string.switch_to_baby_status),
                        getString(R.string.cancel), getString(R.string.switch_btn_txt), null, is_baby_born, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Inner, not static, because its callbacks update this fragment's views and call
     * stopCountFoot.
     */
    public class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    倒数时长 /millisecond
         * @param countDownInterval 间隔时间 /millisecond
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Posts the record when time runs out, then draws the full circle and "00:00".
         */
        @Override
        public void onFinish() {
            // 到时间时自动结束计时，且真实记录胎动记录
            stopCountFoot(true);
            // 充满
            mCircleView.setValueAnimated(TIME, INTERVAL);
            mTimeText.setText("00:00");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left: 1,799,500 ms gives 1799, shown as "29:59", with the circle
            // advanced to TIME - 1799.
            mTickTime = millisUntilFinished / 1000;
            mTimeText.setText(String.format("%02d:%02d", mTickTime / 60, mTickTime % 60));
            mCircleView.setValueAnimated((TIME - mTickTime), INTERVAL);
        }


    }

}
