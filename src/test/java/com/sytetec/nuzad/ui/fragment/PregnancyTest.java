/*
 * Exercises the pregnancy screens of MainActivity and the record activities as a logged-in
 * pregnant mother whose due date is set through the app's own requests. Shadow audio and clock
 * controls drive the screens: a synthetic microphone source for the fetal heart rate, looper time
 * for the movement counter, and real sleeps for the contraction timer. Saved results are checked
 * in the BackendServer store under Constants.strMyInfoId. pregnantMother has to run before any
 * activity is built, and the shadow settings a test changes are undone in tearDown.
 */
package com.sytetec.nuzad.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.activity.AboutMeActivity;
import com.sytetec.nuzad.ui.activity.AutoResponseActivity;
import com.sytetec.nuzad.ui.activity.BabyListAndNewsActivity;
import com.sytetec.nuzad.ui.activity.FeedbackActivity;
import com.sytetec.nuzad.ui.activity.FetusRecordActivity;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PregnantPagerRecordActivity;
import com.sytetec.nuzad.ui.activity.PregnantRecordActivity;
import com.sytetec.nuzad.ui.activity.PregnantWomanRecordActivity;
import com.sytetec.nuzad.ui.activity.QuickeningSettingActivity;
import com.sytetec.nuzad.ui.activity.SelectStatusActivity;
import com.sytetec.nuzad.ui.activity.UterineContractionActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.Store;

/** 孕期：胎心、胎动计数与设置、宫缩计时、产检提醒、报喜、孕期档案与指标录入、"我的"页。 */
@RunWith(RobolectricTestRunner.class)
public class PregnancyTest {

    /**
     * Application under test, used for strings, the cached user info and the role after logout.
     */
    private MobileApplication mApp;

    @Before
    public void setUp() {
        // Resets the backend store so each test starts with no accounts or records.
        TestSupport.freshServer();
        mApp = (MobileApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * ShadowAudioRecord's source and the Choreographer pause are shadow-wide settings; undoing
     * them keeps one test's fake microphone or paused frames from reaching the next.
     */
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowChoreographer.setPaused(false);
    }

    // ---------------------------------------------------------------- 胎心

    @Test
    public void fetalHeartRateIsMeasuredFromTheMicrophoneAndSaved() {
        // Due in 100 days; tab 0 is the heart-rate screen.
        MainActivity main = pregnantMain("13800000021", 100);
        // Feeds the microphone a 170 beats-per-minute signal built by heartbeats.
        ShadowAudioRecord.setSource(heartbeats(170));
        main.findViewById(R.id.btn_fhr_start).performClick();
        TextView value = (TextView) main.findViewById(R.id.fhr_record_value);
        // Waits until the result is a plain number, which excludes the "未检测到" text used for
        // silence.
        TestSupport.waitFor(() -> value.getText().toString().matches("\\d+"));
        int avg = Integer.parseInt(value.getText().toString());
        // Allows ±3 because the rate is measured from samples, not passed through.
        assertTrue("avg " + avg, Math.abs(avg - 170) <= 3);
        // 高于 APP_SET 的 FhrRiskMax(160)
        assertEquals("偏高", ((TextView) main.findViewById(R.id.fhr_record_risk)).getText().toString());
        // Exactly one FHR record is stored, with Avg equal to the shown value and lying between
        // its Min and Max.
        List<JsonObject> saved = BackendServer.store().records("FHR", Constants.strMyInfoId);
        assertEquals(1, saved.size());
        assertEquals(avg, saved.get(0).get("Avg").getAsInt());
        assertTrue(saved.get(0).get("Min").getAsInt() <= avg && avg <= saved.get(0).get("Max").getAsInt());
        // 再进来时显示最近一次（HealthRecord.GetLastFhr）
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        // A new MainActivity built from the same Intent must show the stored average once loaded.
        TestSupport.waitFor(() -> text(again, R.id.fhr_record_value).equals(String.valueOf(avg)));
    }

    @Test
    public void silenceIsReportedAsNoHeartbeat() {
        // No audio source is set here, so the recorder yields no heartbeat signal.
        MainActivity main = pregnantMain("13800000022", 100);
        main.findViewById(R.id.btn_fhr_start).performClick();
        TextView value = (TextView) main.findViewById(R.id.fhr_record_value);
        TestSupport.waitFor(() -> value.getText().toString().equals("未检测到"));
        JsonObject saved = BackendServer.store().records("FHR", Constants.strMyInfoId).get(0);
        assertEquals(0, saved.get("Avg").getAsInt());
        // Silence is saved as Avg 0 with an empty Risk.
        assertEquals("", saved.get("Risk").getAsString());
    }

    // ---------------------------------------------------------------- 胎动

    @Test
    public void quickeningSettingsFromMeAreReadByTheCounter() {
        MainActivity main = pregnantMain("13800000023", 100);
        // Tab 4 is the Me page, which holds the quickening settings row.
        tab(main, 4);
        main.findViewById(R.id.layout_quickening_setting).performClick();
        QuickeningSettingActivity set = Robolectric.buildActivity(QuickeningSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        set.findViewById(R.id.layout_total_count_time).performClick();
        // clickText finds each option by its visible label in the latest dialog's view tree.
        clickText(latestDialog(), "30分钟");
        set.findViewById(R.id.layout_interval_time).performClick();
        clickText(latestDialog(), "2分钟");
        set.findViewById(R.id.shake_switch_btn).performClick();
        // Settings go into the preferences file named after the logged-in mobile, which the
        // counter tab reads.
        SharedPreferences sp = userSet();
        assertEquals("30分钟", sp.getString("TotalCountTime", null));
        assertEquals("2分钟", sp.getString("IntervalTime", null));
        assertEquals(false, sp.getBoolean("ShakeButtonEnable", true));

        // The counter on tab 1 shows the chosen 30-minute total as 30:00 before counting starts.
        tab(main, 1);
        assertEquals("30:00", text(main, R.id.recordTime));
        // One tap starts the count and counts as the first movement.
        main.findViewById(R.id.footLayout).performClick();
        // 30 分钟到点：自动结束并保存
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        // The counter ends on its own, saves MoveCount "1" and resets its display to 00:00.
        TestSupport.waitFor(() -> BackendServer.store().records("FetalMovement", Constants.strMyInfoId).size() == 1);
        JsonObject rec = BackendServer.store().records("FetalMovement", Constants.strMyInfoId).get(0);
        assertEquals("1", rec.get("MoveCount").getAsString());
        assertEquals("00:00", text(main, R.id.recordTime));
    }

    @Test
    public void tapsWithinTheIntervalCountOnceAndAnEarlyStopIsDiscarded() {
        MainActivity main = pregnantMain("13800000024", 100);
        tab(main, 1);
        // 孕周与距预产期天数：距预产期 100 天 = 孕 25 周 5 天
        assertTrue(text(main, R.id.willBirthTimeText), text(main, R.id.willBirthTimeText).contains("25"));
        // The week count and the days-to-due number both appear in the same text view.
        assertTrue(text(main, R.id.willBirthTimeText).contains("100"));
        // 计数时圆环每秒都在动画：Robolectric 的 Choreographer 不停出帧时主线程的普通消息轮不上，停下它
        ShadowChoreographer.setPaused(true);
        // The first tap starts counting and is a valid movement.
        main.findViewById(R.id.footLayout).performClick();
        // 2.5 seconds of real time with main messages handled, well inside the 5-minute window
        // from invalid_click_note.
        pause(2500);
        // 5 分钟内的第二下：只算点击，不算有效胎动
        main.findViewById(R.id.footLayout).performClick();
        assertEquals("1次", text(main, R.id.validCountText));
        assertEquals("2次", text(main, R.id.clickCountText));
        // The toast text is invalid_click_note formatted with the 5-minute window.
        assertEquals(String.format(main.getString(R.string.invalid_click_note), 5), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.statisticsBtn).performClick();
        // The statistics button opens the pager on page index 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("index", -1));
        // 不到 30 分钟手动结束：先问，确认后不保存
        main.findViewById(R.id.manualStopBtn).performClick();
        // Stopping before 30 minutes asks first; the dialog's stop button confirms.
        clickText(latestDialog(), main.getString(R.string.stop_text));
        assertEquals("重新计数", text(main, R.id.manualStopBtn));
        // Gives any background save time to happen, so the zero count shows nothing was saved
        // rather than not yet saved.
        pause(500);
        assertEquals(0, BackendServer.store().records("FetalMovement", Constants.strMyInfoId).size());
    }

    // ---------------------------------------------------------------- 宫缩

    @Test
    public void contractionIsTimedWithTheIntervalFromTheLastStopTheSameDay() {
        // pregnantMother returns the Intent without building MainActivity, so the last stop time
        // can be stored before the screen reads it.
        Intent intent = pregnantMother("13800000025", 100);
        Calendar before = Calendar.getInstance();
        before.add(Calendar.SECOND, -150);
        // Stored in the per-mobile preferences in the yyyy-MM-dd HH:mm:ss form the timer reads
        // back.
        userSet().edit().putString("UCLastRecordStopTime", DateFormat.format("yyyy-MM-dd HH:mm:ss", before).toString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tab(main, 2);
        // The first tap starts a contraction; a last stop 150 s ago shows as "间隔：2分" followed by
        // the seconds.
        main.findViewById(R.id.manualStopBtn).performClick();
        assertTrue(text(main, R.id.interval_time_txt), text(main, R.id.interval_time_txt).startsWith("间隔：2分"));
        // 开始 5 秒内不许结束
        main.findViewById(R.id.manualStopBtn).performClick();
        assertEquals(main.getString(R.string.early_stop_uterine_contraction_note), ShadowToast.getTextOfLatestToast());
        // Six real seconds pass the 5-second minimum before the stop is allowed.
        pause(6000);
        main.findViewById(R.id.manualStopBtn).performClick();
        // Stopping saves the contraction, and the day's total shows 1 once the save returns.
        TestSupport.waitFor(() -> text(main, R.id.total_uc_num).contains("1"));
        JsonObject rec = BackendServer.store().records("UterineContraction", Constants.strMyInfoId).get(0);
        // Interval is in seconds; at least 150 s lie between the stored stop and this contraction.
        assertTrue(rec.toString(), rec.get("Interval").getAsInt() >= 150);
        // Today's list holds exactly the one saved contraction.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.uc_today_listview)).getChildCount());
    }

    @Test
    public void contractionAfterAStopOnAnotherDayHasNoInterval() {
        Intent intent = pregnantMother("13800000026", 100);
        // Same clock time one day back, so the last stop is on another day.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        userSet().edit().putString("UCLastRecordStopTime", DateFormat.format("yyyy-MM-dd HH:mm:ss", yesterday).toString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tab(main, 2);
        main.findViewById(R.id.manualStopBtn).performClick();
        // A last stop on another day gives the "--:--" placeholder instead of an interval.
        assertEquals("间隔：--:--", text(main, R.id.interval_time_txt));
        // 同样计时的 UterineContractionActivity（声明了，没有入口）
        UterineContractionActivity uc = Robolectric.buildActivity(UterineContractionActivity.class).setup().get();
        uc.findViewById(R.id.manualStopBtn).performClick();
        assertEquals("间隔：--:--", text(uc, R.id.interval_time_txt));
        uc.findViewById(R.id.statisticsBtn).performClick();
        // This activity's statistics button opens the pager on page index 2.
        assertEquals(2, shadowOf(uc).getNextStartedActivity().getIntExtra("index", -1));
    }

    // ---------------------------------------------------------------- 产检提醒、报喜

    @Test
    public void antenatalCareReminderMarksTheWeekChecked() {
        // 距预产期 88 天 = 孕 27 周，下一次产检在 28 周
        MainActivity main = pregnantMain("13800000027", 88);
        // Worked number: 280 − 88 = 192 days, 27 weeks 3 days; the reminder dialog pops up when
        // the counter tab opens.
        tab(main, 1);
        View dialog = latestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("28周"));
        // Marking the week checked sends a request; the pause lets it complete before the next
        // login.
        dialog.findViewById(R.id.btn_already_antenatal_care).performClick();
        pause(1000);
        // 再次登录时服务端不再提醒这一周
        TestSupport.loginAs(0, "13800000027", "secret");
        // The fresh login reads the reminder flag from the server, now 0 for this week.
        assertEquals(0, Constants.IsAntenatalCareRemind);
    }

    @Test
    public void babyBornSwitchAfterDay273ChangesTheStatus() {
        // Due in 5 days is day 275 of a 280-day count, past day 273, so the born switch leads to
        // the status change.
        MainActivity main = pregnantMain("13800000028", 5);
        tab(main, 1);
        main.findViewById(R.id.isBabyBornBtn).performClick();
        // Confirming the switch dialog opens SelectStatusActivity.
        clickText(latestDialog(), main.getString(R.string.switch_btn_txt));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectStatusActivity.class.getName(), next.getComponent().getClassName());
        SelectStatusActivity select = Robolectric.buildActivity(SelectStatusActivity.class, next).setup().get();
        select.findViewById(R.id.layout_select_baby).performClick();
        // Choosing baby sets status 3 in the app cache and on the server account.
        TestSupport.waitFor(() -> mApp.getUserInfo().PregnancyStatus == 3);
        assertEquals(3, BackendServer.store().accountByMobile("13800000028").mUser.PregnancyStatus);
    }

    // ---------------------------------------------------------------- 孕期档案、指标录入

    @Test
    public void recordOverviewLeadsToTheIndicatorEntryAndTheRightPages() {
        MainActivity main = pregnantMain("13800000029", 100);
        tab(main, 4);
        main.findViewById(R.id.layout_health_record).performClick();
        // Kept and reused below to open both the indicator entry screen and later overview
        // screens.
        Intent toRecord = shadowOf(main).getNextStartedActivity();
        PregnantRecordActivity record = Robolectric.buildActivity(PregnantRecordActivity.class, toRecord).setup().get();
        record.findViewById(R.id.layout_pregnant_woman).performClick();
        PregnantWomanRecordActivity entry = Robolectric.buildActivity(PregnantWomanRecordActivity.class,
                shadowOf(record).getNextStartedActivity()).setup().get();
        // 打开体重选择即为默认 60.0
        entry.findViewById(R.id.layout_weight).performClick();
        // Opening the weight picker and dismissing it leaves the default weight to be saved.
        ShadowDialog.getLatestDialog().dismiss();
        entry.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(() -> entry.isFinishing());
        JsonObject saved = BackendServer.store().records("PregnantIndicator", Constants.strMyInfoId).get(0);
        // Compared with a 0.001 tolerance since Weight is a double.
        assertEquals(60.0, saved.get("Weight").getAsDouble(), 0.001);
        // 统计图标打开孕妇指标页（第 3 页）
        PregnantWomanRecordActivity again = Robolectric.buildActivity(PregnantWomanRecordActivity.class,
                toRecord).setup().get();
        // The right icon of the custom action bar opens the statistics pager.
        again.getActionBar().getCustomView().findViewById(R.id.right).performClick();
        assertEquals(3, shadowOf(again).getNextStartedActivity().getIntExtra("index", -1));

        // 概览读回最新指标；各行打开的页
        PregnantRecordActivity overview = Robolectric.buildActivity(PregnantRecordActivity.class, toRecord).setup().get();
        // The overview reads the latest indicator back; "60" appears once the load finishes.
        TestSupport.waitFor(() -> text(overview, R.id.tv_pregnant_woman_value1).contains("60"));
        // Each pair is a row id and the pager page index it must open, 0 to 3.
        int[][] rows = {{R.id.layout_history_fhr, 0}, {R.id.layout_history_quickening, 1},
                {R.id.layout_history_uterine_contraction, 2}, {R.id.layout_history_pregnant_woman, 3}};
        for (int[] row : rows) {
            overview.findViewById(row[0]).performClick();
            Intent i = shadowOf(overview).getNextStartedActivity();
            assertEquals(PregnantPagerRecordActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(row[1], i.getIntExtra("index", -1));
        }
        // The heart-rate row returns to MainActivity and asks for page 0 through CurIndex.
        overview.findViewById(R.id.layout_fhr).performClick();
        Intent toMain = shadowOf(overview).getNextStartedActivity();
        assertEquals(0, toMain.getIntExtra("CurIndex", -1));
        // Only checks that the pager activity can be set up without throwing.
        Robolectric.buildActivity(PregnantPagerRecordActivity.class, shadowOf(record).getNextStartedActivity()).setup();
    }

    @Test
    public void fetalIndicatorIsSaved() {
        Intent intent = pregnantMother("13800000030", 100);
        // The entry screen is built directly from the MainActivity Intent of the logged-in mother.
        FetusRecordActivity entry = Robolectric.buildActivity(FetusRecordActivity.class, intent).setup().get();
        entry.findViewById(R.id.layout_fetus_heart_rate).performClick();
        // Opening the heart-rate picker and dismissing it leaves 130 as the saved FHR.
        ShadowDialog.getLatestDialog().dismiss();
        entry.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(() -> BackendServer.store().records("FetalIndicator", Constants.strMyInfoId).size() == 1);
        assertEquals(130, BackendServer.store().records("FetalIndicator", Constants.strMyInfoId).get(0).get("FHR").getAsInt());
    }

    @Test
    public void aFetalIndicatorGetsNoFutureTimeWhenItsDayIsMovedBackToToday() {
        Intent intent = pregnantMother("13800000033", 100);
        FetusRecordActivity entry = Robolectric.buildActivity(FetusRecordActivity.class, intent).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Two passes: the first sets yesterday and 23:59, the second sets the date back to today
        // while the time stays 23:59.
        for (int i = 0; i < 2; i++) {
            // 先选昨天、23:59，再把日期改回今天
            entry.findViewById(R.id.layout_date).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the dialog listener so the new date is applied before the next pick.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (i == 0) {
                entry.findViewById(R.id.layout_time).performClick();
                TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
                time.updateTime(23, 59);
                time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            // The second pass picks today's date.
            day = Calendar.getInstance();
        }
        entry.findViewById(R.id.layout_fetus_heart_rate).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        entry.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(() -> BackendServer.store().records("FetalIndicator", Constants.strMyInfoId).size() == 1);
        String at = BackendServer.store().records("FetalIndicator", Constants.strMyInfoId).get(0).get("RecordTime").getAsString();
        // yyyy-MM-dd HH:mm strings sort in time order, so compareTo ≤ 0 means the record time is
        // no later than now rather than today at 23:59.
        assertTrue(at, at.compareTo(DateFormat.format("yyyy-MM-dd HH:mm", Calendar.getInstance()).toString()) <= 0);
    }

    // ---------------------------------------------------------------- "我的"

    @Test
    public void pregnantMeRowsLeadWhereTheyShould() {
        MainActivity main = pregnantMain("13800000031", 100);
        tab(main, 4);
        // Each pair is a Me row id and the activity class it must start.
        Object[][] rows = {{R.id.layout_quickening_setting, QuickeningSettingActivity.class},
                {R.id.layout_health_record, PregnantRecordActivity.class},
                {R.id.layout_feedback, FeedbackActivity.class}, {R.id.layout_about, AboutMeActivity.class}};
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.layout_share).performClick();
        // The share row only opens a dialog and starts no activity.
        assertNotNull(ShadowDialog.getLatestDialog());
        main.findViewById(R.id.layout_exit_login).performClick();
        // Confirming logout resets the role to -1 and opens the login screen.
        latestDialog().findViewById(R.id.ok).performClick();
        TestSupport.waitFor(() -> mApp.getRoleType() == -1);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- 常见问题、医生消息页

    @Test
    public void faqPagesAndDoctorNewsPageShowTheirContent() {
        // Registers a role 1 account with a display name; its id and client number are used below.
        Store.Account doctor = BackendServer.store().register(1, "13900000032", "secret", "医生0032");
        String doctorId = doctor.mId;
        TestSupport.loginAs(0, "13800000032", "secret");
        // Binds the mother to the doctor through the app's own request path.
        send("Users.UserRelationDoctorForSweep", "UserInfoId=" + Constants.strMyInfoId + "&DoctorInfoId=" + doctorId);
        // Stores one chat message between the two accounts' client numbers before the pages load.
        send("IMChatInfos.IMChatInfoInsert", "IMChatInfo={\"UserId\":\""
                + BackendServer.store().accountByMobile("13800000032").mClientNumber
                + "\",\"ChatUserNumber\":\"" + doctor.mClientNumber + "\",\"MsgString\":\"你好\"}");
        AutoResponseActivity faq = Robolectric.buildActivity(AutoResponseActivity.class).setup().get();
        // Lets the FAQ page post its content before the view tree is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // find searches the whole window tree, so the answer text can sit in any view.
        assertNotNull(find(faq.getWindow().getDecorView(), faq.getString(R.string.question_color_card_answer)));

        // Logs in as the doctor for the news page.
        TestSupport.loginAs(1, "13900000032", "secret");
        Intent intent = new Intent(mApp, BabyListAndNewsActivity.class).putExtra("doctorId", doctorId);
        BabyListAndNewsActivity news = Robolectric.buildActivity(BabyListAndNewsActivity.class, intent).setup().get();
        // PullToRefreshListView wraps the real ListView, whose adapter is read here.
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) news.findViewById(R.id.list)).getRefreshableView();
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        boolean shown = false;
        // Scans every item; only BindBabyGroup entries with the mother's name count, other item
        // types are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            shown |= item instanceof com.sytetec.nuzad.http.item.BindBabyGroup && "妈妈0032".equals(((com.sytetec.nuzad.http.item.BindBabyGroup) item).Name);
        }
        assertTrue(shown);
    }

    // ---------------------------------------------------------------- 共用

    /** 妈妈登录后，经应用的请求把怀孕状态设为 2、预产期设为今天起 daysToDue 天，再登录一次取回资料；返回 MainActivity 的 Intent。 */
    static Intent pregnantMother(String mobile, int daysToDue) {
        // The requests below use Constants.strMyInfoId as it stands after this login.
        TestSupport.loginAs(0, mobile, "secret");
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, daysToDue);
        // Both updates go through the app's HTTP client, and send blocks until each succeeds.
        send("UserInfos.UpdatePregnancyStatus", "userid=" + Constants.strMyInfoId + "&status=2");
        send("UserInfos.UpdateDueDate", "userid=" + Constants.strMyInfoId + "&duedate=" + DateFormat.format("yyyy-MM-dd", due));
        // Granting RECORD_AUDIO up front means the heart-rate tests need no permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return TestSupport.loginAs(0, mobile, "secret");
    }

    private static MainActivity pregnantMain(String mobile, int daysToDue) {
        return Robolectric.buildActivity(MainActivity.class, pregnantMother(mobile, daysToDue)).setup().get();
    }

    private static void tab(MainActivity main, int index) {
        // Idles after switching so the tab's content is in place before its views are looked up.
        main.setCurrentTab(index);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void send(String method, String args) {
        // A one-element flag array that the success callback sets and waitFor polls.
        final boolean[] done = new boolean[1];
        HttpPostRequest.post(RuntimeEnvironment.getApplication(), method, args, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // A failure response throws an AssertionError naming the method.
                throw new AssertionError(method + " failed");
            }
        });
        TestSupport.waitFor(() -> done[0]);
    }

    private static SharedPreferences userSet() {
        // The per-user file is named after Constants.strMyMobile, separate from the APP_SET
        // preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View latestDialog() {
        // Idles first so a dialog posted by the previous tap is showing, then returns its decor
        // view for text searches.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** 点对话框里写着 label 的那个按钮。 */
    private static void clickText(View root, String label) {
        View v = find(root, label);
        assertNotNull("no view showing " + label, v);
        v.performClick();
        // Idles after the click so the dialog's listeners run before the test continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View v, String label) {
        // Depth-first: a view matching itself wins before its children, children are searched in
        // index order, and null means no view shows label.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 真实时间等 ms 毫秒（后台线程、Calendar 按真实时间走），其间处理主线程消息。 */
    private static void pause(long ms) {
        // Takes ms / 100 steps of 100 ms, so pause(2500) is 25 steps and a remainder under 100 ms
        // is dropped; pause(50) waits not at all.
        for (long i = 0; i < ms / 100; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Advances the shadow main-looper clock by the same 100 ms so its time keeps pace with
            // the real sleep.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** 麦克风的替身数据：每分钟 bpm 次、每次 50 毫秒的 80Hz 衰减音，间有微弱的 50Hz 底噪（8kHz 16 位）。 */
    private static ShadowAudioRecord.AudioRecordSource heartbeats(final int bpm) {
        return new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter persists across reads, so the signal runs on unbroken from one
            // buffer to the next.
            private long mSample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills 16-bit little-endian pairs; the i + 1 bound stops before a trailing odd
                // byte.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    // Time in seconds at 8000 samples per second.
                    double t = mSample++ / 8000.0;
                    // Time since the last beat; at 170 bpm each period is 60 / 170 ≈ 0.353 s.
                    double phase = t % (60.0 / bpm);
                    double s = 100 * Math.sin(2 * Math.PI * 50 * t);
                    // For the first 0.05 s of each period, 400 samples, an 80 Hz tone of amplitude
                    // 8000 fades linearly to 0; otherwise only the 50 Hz hum of amplitude 100
                    // remains.
                    if (phase < 0.05) {
                        s += 8000 * Math.sin(2 * Math.PI * 80 * phase) * (1 - phase / 0.05);
                    }
                    // The peak is at most 8100, which fits a short; the low byte is written first,
                    // then the high byte.
                    short v = (short) s;
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                // Reports the full size as read, even when a trailing odd byte is left unwritten.
                return size;
            }
        };
    }
}
