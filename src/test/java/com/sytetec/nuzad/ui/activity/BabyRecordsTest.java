/*
 * Exercises the baby-record screens end to end against a fresh BackendServer. setUp registers a
 * mother whose PregnancyStatus is 3, logs her in, and keeps the main-screen intent and the
 * application. Each test builds a screen with Robolectric, drives its widgets (galleries, wheel
 * dialogs, date and time pickers, action-bar tabs), saves, and reads back what the server stored
 * through stored(). Helpers turn wheels, open and close dialogs, and advance the main looper by
 * 300 ms so that work posted with delays runs before the next check. Further tests cover the
 * Record tab summary, replies that come after a screen is destroyed, profile edits and alarm-clock
 * settings.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.camera.JaundiceCameraActivity;
import com.sytetec.nuzad.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import server.BackendServer;

/** A mother records her baby's day from the Record tab and its entry screens. */
@RunWith(RobolectricTestRunner.class)
public class BabyRecordsTest {

    /**
     * The application, used to read the current baby's id and info.
     */
    private MobileApplication mApp;
    /**
     * The intent loginAs returns, used to open MainActivity as the logged-in mother.
     */
    private Intent mMain;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        // a mother whose baby is born (PregnancyStatus 3)
        BackendServer.store().register(0, "13800000070", "secret7", "妈妈0070").mUser.PregnancyStatus = 3;
        mMain = TestSupport.loginAs(0, "13800000070", "secret7");
        mApp = (MobileApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Records of one family, such as "FeedInfos", for the logged-in baby; the assertions below
     * expect the most recently saved record at index 0.
     */
    private List<JsonObject> stored(String family) {
        return BackendServer.store().records(family, mApp.getBabyInfo().BabyInfoId);
    }

    /**
     * Screens are opened with a backTitle extra naming the Record tab, as if they were reached
     * from it.
     */
    private static Intent from(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("backTitle", R.string.activity_main_tabhost_record);
    }

    private static void idle() {
        // Advances the main looper by 300 ms of fake time, which also runs messages posted with
        // delays up to that, not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Turns a wheel to a row as a finger does: scrolls it there and lifts the finger. */
    static void turn(WheelView wheel, int row) {
        // The row height comes from the first row of the wheel's inner ViewGroup.
        ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
        // Row n sits n row heights down: row 4 with 40-pixel rows scrolls to 160.
        wheel.scrollTo(0, row * rows.getChildAt(0).getHeight());
        long now = SystemClock.uptimeMillis();
        // The ACTION_UP stands for the lifted finger; idle() then runs whatever the release
        // schedules.
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** The wheel of the dialog a click opened, laid out. */
    private static WheelView wheelOfDialog(Activity a, int layoutId, int wheelId) {
        a.findViewById(layoutId).performClick();
        // Idling lets the dialog appear and lay out, so its rows have a height before turn()
        // measures them.
        idle();
        return ShadowDialog.getLatestDialog().findViewById(wheelId);
    }

    private static void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void save(Activity a) {
        a.findViewById(R.id.btn_save).performClick();
        // A finishing screen marks the save as done, so waitFor is given that check instead of
        // asserting at once.
        TestSupport.waitFor(a::isFinishing);
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Formats the day offset days from today as yyyy-MM-dd; Locale.US keeps the digits ASCII.
        // An offset of -2 on the 10th gives the 8th.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void recordTabShowsTheNewestOfEachKindAndOpensItsScreens() {
        Activity temper = Robolectric.buildActivity(TemperatureRecordActivity.class, from(TemperatureRecordActivity.class)).setup().get();
        // Saved untouched, this temperature is the older of the two.
        save(temper);
        Activity growth = Robolectric.buildActivity(GrowthActivity.class, from(GrowthActivity.class)).setup().get();
        // Untouched growth saves the defaults the tab later shows: 3.50 kg and 55.0 cm.
        save(growth);
        Activity temper2 = Robolectric.buildActivity(TemperatureRecordActivity.class, from(TemperatureRecordActivity.class)).setup().get();
        ((Gallery) temper2.findViewById(R.id.gallery)).setSelection(12);
        // Gallery position 10 saves 37.0 in the test below, so position 12 is 37.2, the value the
        // tab must show as newest.
        idle();
        save(temper2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mMain).setup().get();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1); // Robolectric keeps tab indicators out of the TabWidget: select the Record tab as its click does
        idle();
        final TextView temperature = main.findViewById(R.id.tv_value_temper);
        // waitFor is given the temperature text; once it shows the newest value, the weight,
        // height and day fields are read.
        TestSupport.waitFor(() -> temperature.getText().toString().equals("37.2℃"));
        assertEquals("3.50kg", ((TextView) main.findViewById(R.id.tv_value_weight)).getText().toString());
        assertEquals("55.0cm", ((TextView) main.findViewById(R.id.tv_height_weight)).getText().toString());
        // Everything was saved with the default date, so the day label reads today.
        assertEquals(main.getString(R.string.today), ((TextView) main.findViewById(R.id.tv_day_temper)).getText().toString());

        main.findViewById(R.id.layout_faeces).performClick();
        assertEquals(FaecesRecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.layout_history_weight).performClick();
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(PagerRecordActivity.class.getName(), history.getComponent().getClassName());
        // The weight history opens PagerRecordActivity at page index 3.
        assertEquals(3, history.getIntExtra("index", -1));
    }

    @Test
    public void recordTabLeftBeforeItsReplyComesTakesTheReplyQuietly() {
        save(Robolectric.buildActivity(TemperatureRecordActivity.class, from(TemperatureRecordActivity.class)).setup().get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mMain).setup();
        ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The tab's request goes out here, and the activity is destroyed right after, before the
        // reply is handled.
        shadowOf(Looper.getMainLooper()).idle();
        final TextView day = main.get().findViewById(R.id.tv_day_temper);
        main.pause().stop().destroy();
        // The text view kept from before the destroy must still come to show today, and handling
        // the late reply must not throw.
        TestSupport.waitFor(() -> main.get().getString(R.string.today).equals(day.getText().toString()));
    }

    @Test
    public void temperatureIsSavedWithThePickedValueAndDateAndAFutureDateIsRefused() {
        TemperatureRecordActivity a = Robolectric.buildActivity(TemperatureRecordActivity.class, from(TemperatureRecordActivity.class)).setup().get();
        ((Gallery) a.findViewById(R.id.gallery)).setSelection(10);
        // Position 10 is the value later checked as "37.0".
        idle();
        // Tomorrow is tried first and must be refused with the "after" toast, leaving today's date
        // in place; then two days ago is accepted and saved.
        for (int offset : new int[] {1, -2}) {
            a.findViewById(R.id.layout_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            String[] ymd = day(offset).split("-");
            // DatePicker months are zero-based, so a month string of "03" is passed as 2.
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            if (offset > 0) {
                assertEquals(a.getString(R.string.after), ShadowToast.getTextOfLatestToast());
                assertEquals(day(0), ((TextView) a.findViewById(R.id.tv_date)).getText().toString());
            }
        }
        save(a);
        // Only one temperature was saved in this test, so index 0 is that record.
        JsonObject saved = stored("BodyTemperatureInfos").get(0);
        assertEquals("37.0", saved.get("TemperatureValue").getAsString());
        assertEquals(day(-2), saved.get("TemperatureDate").getAsString());
    }

    @Test
    public void breastAndBottleFeedingsAreSaved() {
        LactationRecordActivity breast = Robolectric.buildActivity(LactationRecordActivity.class, from(LactationRecordActivity.class)).setup().get();
        WheelView minutes = wheelOfDialog(breast, R.id.layout_duration, R.id.wheel_view_wv);
        // the wheel opens at the value the screen shows (15 minutes, row 2)
        assertEquals(2 * ((ViewGroup) minutes.getChildAt(0)).getChildAt(0).getHeight(), minutes.getScrollY());
        // Row 2 shows 15 minutes and row 4 shows 25, so the minute rows step by 5.
        turn(minutes, 4);
        closeDialog();
        assertEquals("25分钟", ((TextView) breast.findViewById(R.id.tv_duration)).getText().toString());
        save(breast);

        LactationRecordActivity bottle = Robolectric.buildActivity(LactationRecordActivity.class, from(LactationRecordActivity.class)).setup().get();
        // Action-bar tab 1 switches the screen to bottle feeding.
        bottle.getActionBar().getTabAt(1).select();
        idle();
        // untouched, the bottle sends the volume its gallery shows
        Gallery volumes = bottle.findViewById(R.id.gallery);
        // The volume is read from the gallery's selected view, because the test leaves it at the
        // screen's default.
        String shown = ((TextView) volumes.getSelectedView().findViewById(R.id.tv_temperature)).getText().toString();
        save(bottle);

        List<JsonObject> feeds = stored("FeedInfos");
        // Index 0 is the newer bottle record (FeedType 1); index 1 is the earlier breast feeding
        // of 25 minutes.
        assertEquals("1", feeds.get(0).get("FeedType").getAsString());
        assertEquals(shown, feeds.get(0).get("FeedValue").getAsString());
        assertEquals("0", feeds.get(1).get("FeedType").getAsString());
        assertEquals("25", feeds.get(1).get("FeedValue").getAsString());
    }

    @Test
    public void aFeedingWhoseSaveFailsAfterTheScreenIsLeftShowsItsError() {
        ActivityController<LactationRecordActivity> screen = Robolectric.buildActivity(LactationRecordActivity.class, from(LactationRecordActivity.class)).setup();
        // With the server stopped the save request fails; the screen is destroyed right after the
        // click, and the error toast must still appear.
        BackendServer.stop();
        try {
            screen.get().findViewById(R.id.btn_save).performClick();
            screen.pause().stop().destroy();
            TestSupport.waitFor(() -> screen.get().getString(R.string.submit_error_data).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server is restarted in finally so that later tests run against a live server
            // even if the wait fails.
            BackendServer.start();
        }
    }

    @Test
    public void stoolAndPeeColoursAreSavedAndThePhotoButtonOpensTheStoolCamera() {
        FaecesRecordActivity stool = Robolectric.buildActivity(FaecesRecordActivity.class, from(FaecesRecordActivity.class)).setup().get();
        // The stool colour wheel is turned to row 6.
        turn(wheelOfDialog(stool, R.id.layout_color, R.id.wheel_view_wv), 6);
        closeDialog();
        stool.findViewById(R.id.btn_faeces_take_photo).performClick();
        Intent camera = shadowOf(stool).getNextStartedActivity();
        assertEquals(JaundiceCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera is started with IsFaeces set to true.
        assertTrue(camera.getBooleanExtra("IsFaeces", false));
        save(stool);

        FaecesRecordActivity pee = Robolectric.buildActivity(FaecesRecordActivity.class, from(FaecesRecordActivity.class)).setup().get();
        pee.getActionBar().getTabAt(1).select();
        idle();
        WheelView colours = wheelOfDialog(pee, R.id.layout_color, R.id.wheel_view_wv);
        // the pee wheel (three colours) opens at the colour the screen shows
        assertEquals(1 * ((ViewGroup) colours.getChildAt(0)).getChildAt(0).getHeight(), colours.getScrollY());
        closeDialog();
        save(pee);

        List<JsonObject> rows = stored("ShitInfos");
        // Newest first: index 0 is the pee record (ShitType 1) with row 1's colour, and index 1 is
        // the stool record with row 6's colour; colours are stored as their label text.
        assertEquals("1", rows.get(0).get("ShitType").getAsString());
        assertEquals("浅黄色", rows.get(0).get("ShitColorId").getAsString());
        assertEquals("0", rows.get(1).get("ShitType").getAsString());
        assertEquals("绿色", rows.get(1).get("ShitColorId").getAsString());
    }

    @Test
    public void growthIsSavedAsPlainNumbers() {
        GrowthActivity a = Robolectric.buildActivity(GrowthActivity.class, from(GrowthActivity.class)).setup().get();
        // weight picker opened and closed untouched, height turned to 61.0
        wheelOfDialog(a, R.id.layout_weight, R.id.wheel_view_wv);
        closeDialog();
        // The height dialog holds two wheels: wv1 at row 1 and wv at row 6 together give 61.0, up
        // from the untouched 55.0.
        turn(wheelOfDialog(a, R.id.layout_height, R.id.wheel_view_wv1), 1);
        turn((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view_wv), 6);
        closeDialog();
        save(a);
        JsonObject saved = stored("GrowthInfos").get(0);
        // Values are stored as plain numbers with two and one decimals, without the kg and cm
        // units the Record tab adds.
        assertEquals("3.50", saved.get("Weight").getAsString());
        assertEquals("61.0", saved.get("Height").getAsString());
    }

    @Test
    public void birthWeightAndGestationalAgeAreEditedFromTheProfile() {
        EditUserInfoActivity profile = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        for (int field : new int[] {R.id.layout_born_weight, R.id.layout_gestational_age}) {
            profile.findViewById(field).performClick();
            // BirthdayActivity is built from the intent the profile started, so it gets the same
            // extras.
            BirthdayActivity editor = Robolectric.buildActivity(BirthdayActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
            // Birth weight is turned on wheel wv2 and gestational age on wheel wv.
            WheelView wheel = wheelOfDialog(editor, R.id.btn_birthday, field == R.id.layout_born_weight ? R.id.wheel_view_wv2 : R.id.wheel_view_wv);
            turn(wheel, 2); // decimal 2 → 3.20 kg; week row 2 → 34周
            closeDialog();
            // The action bar's right_text confirms the edit, and the editor finishing marks it
            // saved.
            editor.getActionBar().getCustomView().findViewById(R.id.right_text).performClick();
            TestSupport.waitFor(editor::isFinishing);
        }
        // Each edit must reach the server account, the application's baby info and the copy held
        // by the controller's DB controller.
        assertEquals("3.20", BackendServer.store().accountByMobile("13800000070").mBaby.BornWeight);
        assertEquals("34周1天", BackendServer.store().accountByMobile("13800000070").mBaby.GestationalAge);
        assertEquals("3.20", mApp.getBabyInfo().BornWeight);
        assertEquals("34周1天", mApp.getController().getDBController().getBabyInfo().GestationalAge);
    }

    @Test
    public void alarmClocksKeepTheirTimesAndSwitches() {
        QuickeningSettingActivity settings = Robolectric.buildActivity(QuickeningSettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_alarm_clock).performClick();
        // The intent the settings screen starts is kept so that the alarm screen can be opened a
        // second time below.
        Intent open = shadowOf(settings).getNextStartedActivity();
        AlarmClockActivity a = Robolectric.buildActivity(AlarmClockActivity.class, open).setup().get();
        // Clock 2 is switched and given 07:05, after which its state text must no longer read
        // "off".
        a.findViewById(R.id.alarm_clock2_switch_btn).performClick();
        a.findViewById(R.id.alarm_clock2_txt).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(a.getString(R.string.clock_off), ((TextView) a.findViewById(R.id.alarm_clock2_state_txt)).getText().toString());

        // A second instance built from the same intent must read back the saved time and switches,
        // and clock 1 stays off.
        AlarmClockActivity again = Robolectric.buildActivity(AlarmClockActivity.class, open).setup().get();
        assertEquals("07:05", ((TextView) again.findViewById(R.id.alarm_clock2_txt)).getText().toString());
        assertEquals(a.getString(R.string.clock_off), ((TextView) again.findViewById(R.id.alarm_clock1_state_txt)).getText().toString());
        // The switch flags live in the UserInfo preferences; with a false default, a missing key
        // also counts as off.
        assertTrue(again.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("IsAlarmClock2On", false));
        assertFalse(again.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("IsAlarmClock1On", false));
    }
}
