/*
 * Robolectric tests of the main screen: which tabs each role gets, which editor a gate opens for
 * an incomplete profile, and the home dashboards. mother() and doctor() register complete
 * accounts, and each test changes them to reach the case under test. main() logs in and builds the
 * screen from the login's intent. started() consumes intents the screen launched, skipping
 * permission requests, and call() sends one backend method through the app's own http layer and
 * blocks until it replies. Settings go into the app-wide or per-user preferences before the screen
 * is built, because the screen reads them when it starts or resumes.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.camera.JaundiceCameraActivity;
import com.sytetec.nuzad.camera.VideoRecordActivity;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.Store;

/** The main screen's tabs per role, its gates, and the Home tab's dashboards and links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set once per test in setUp and used for app state, preferences and permission grants.
     */
    private MobileApplication mApp;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        mApp = (MobileApplication) RuntimeEnvironment.getApplication();
    }

    /** A mother whose baby is born and whose profile is complete; hospital 101 is an "online" one. */
    static Store.Account mother(String mobile, String hospitalId) {
        // Every seeded account uses the password pw1234, which main() logs in with.
        Store.Account a = BackendServer.store().register(0, mobile, "pw1234", "王丽");
        // PregnancyStatus 3 is the born-baby status. The tests set 0 to reach the status chooser
        // and 2 to get the pregnancy tabs.
        a.mUser.PregnancyStatus = 3;
        a.mBaby.Birthday = "2026-12-10 08:00:00";
        a.mBaby.GestationalAge = "39周1天";
        a.mBaby.BornWeight = "3.50";
        a.mBaby.NiceName = "豆豆";
        a.mBaby.SexId = "1";
        a.mBaby.AreaId = "1101";
        a.mBaby.BornHospitalId = hospitalId;
        return a;
    }

    /** A verified doctor with a complete profile. */
    static Store.Account doctor(String mobile, boolean diagnostic) {
        // The doctor is registered with role 1 and the same password as the mother.
        Store.Account d = BackendServer.store().register(1, mobile, "pw1234", "李医生");
        d.mDoctor.AreaId = "1101";
        d.mDoctor.HospitalId = "101";
        d.mDoctor.DepartmentId = "1";
        // The boolean becomes the 1/0 diagnostic flag.
        d.mDoctor.IsDiagnosticDoctor = diagnostic ? 1 : 0;
        // 2 is the verified state; setting it to 1 sends the doctor to his editor.
        d.mAuthStatus = 2;
        return d;
    }

    private ActivityController<MainActivity> main(Store.Account a) {
        // Login and screen build happen together, so the screen sees the logged-in role from its
        // first create.
        return Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs(a.mRole, a.mMobile, "pw1234")).setup();
    }

    private static boolean hasTab(MainActivity act, String tag) {
        // A tab exists when the tab host has a spec for its tag.
        return shadowOf((FragmentTabHost) act.findViewById(android.R.id.tabhost)).getSpecByTag(tag) != null;
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The next activity the screen started, skipping permission requests. */
    static Intent started(Activity act) {
        // Each call removes intents from the started queue. It returns the first one that has a
        // component, or an action that is not a permission request. Intents with neither are
        // dropped, and null means the queue is empty.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null || i.getAction() != null && !i.getAction().contains("REQUEST_PERMISSIONS")) {
                return i;
            }
        }
        return null;
    }

    /** Sends one RestServer call through the app's own http layer (the logged-in token) and waits for its reply. */
    static String call(String method, String args) {
        // Single-element arrays let the callback write results that the waiting code can read.
        final boolean[] done = new boolean[1];
        final String[] reply = new String[1];
        HttpPostRequest.post(RuntimeEnvironment.getApplication(), method, args, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                reply[0] = new String(body);
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // done is also set on failure, so a failed call returns null instead of waiting
                // forever.
                done[0] = true;
            }
        });
        // waitFor polls until a callback has run.
        TestSupport.waitFor(() -> done[0]);
        return reply[0];
    }

    private static void chat(String from, String to, String text) {
        // The IMChatInfo JSON carries the sender, the receiver's client number, the text and the
        // current time.
        call("IMChatInfos.IMChatInfoInsert", "IMChatInfo={\"UserId\":\"" + from + "\",\"ChatUserNumber\":\"" + to
                + "\",\"MsgString\":\"" + text + "\",\"SendTime\":\"" + now() + "\"}");
    }

    static String now() {
        // The timestamp uses seconds precision in the US locale, the format the calls in this
        // class send as RecordTime and SendTime.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }

    /** The guide's overlay on the window, or null. */
    private static View guide(android.view.ViewGroup decor) {
        // The guide overlay is found among the decor view's direct children by a class name that
        // contains "guideview.Guide"; the first match is returned.
        for (int k = 0; k < decor.getChildCount(); k++) {
            if (decor.getChildAt(k).getClass().getName().contains("guideview.Guide")) {
                return decor.getChildAt(k);
            }
        }
        return null;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work is done before the next
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private SharedPreferences userPrefs() {
        // Named after Constants.strMyMobile, so this is valid only after a login has set that
        // number.
        return mApp.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
    }

    private SharedPreferences appSet() {
        // App-wide settings, not tied to any user.
        return mApp.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
    }

    @Test
    public void motherWithBabyGetsHomeRecordConsultMeAndNoGate() {
        // With hospital 101, a born baby and a complete profile, no gate starts a screen.
        MainActivity act = main(mother("13800000011", "101")).get();
        assertTrue(hasTab(act, "HOME") && hasTab(act, "RECORD") && hasTab(act, "ONLINECONSULT") && hasTab(act, "ME"));
        assertFalse(hasTab(act, "QR") || hasTab(act, "DIAGNOSTICSREPORT") || hasTab(act, "FHR"));
        assertNull(started(act));
        // Home: the baby's age in days and hours
        assertTrue(text(act, R.id.tv_welcome).startsWith("宝宝已出生"));
    }

    @Test
    public void incompleteProfilesAreSentToTheirEditors() {
        // Hospital 102 is the case that gives the offline DIAGNOSTICSREPORT tab asserted at the
        // end.
        Store.Account m = mother("13800000012", "102");
        m.mUser.PregnancyStatus = 0;
        ActivityController<MainActivity> c = main(m);
        MainActivity act = c.get();
        Intent i = started(act);
        assertEquals(SelectStatusActivity.class.getName(), i.getComponent().getClassName());
        // firstIn marks the status chooser as opened for the first time.
        assertTrue(i.getBooleanExtra("firstIn", false));

        // status chosen (3) but the baby's birthday missing: the baby editor, then the offline third tab
        com.sytetec.nuzad.http.item.UserInfoItem user = mApp.getUserInfo();
        // The cached user and baby are changed in the app, so the next gate check sees status 3
        // with an empty birthday.
        user.PregnancyStatus = 3;
        mApp.setUserInfo(user);
        BabyInfoItem baby = mApp.getBabyInfo();
        baby.Birthday = "";
        mApp.setBabyInfo(baby);
        while (started(act) != null) {
            // the first resume's gate
        }
        // The gates run on resume, so pausing and resuming makes the screen check the changed
        // profile again.
        c.pause().resume();
        i = started(act);
        assertEquals(EditUserInfoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("fromHome", false));
        assertTrue(hasTab(act, "DIAGNOSTICSREPORT"));
    }

    @Test
    public void pregnantMotherGetsPregnancyTabsAndIsAskedForHerDueDate() {
        // Status 2 gives the pregnancy tab set and no HOME tab.
        Store.Account m = mother("13800000010", "101");
        m.mUser.PregnancyStatus = 2;
        Intent intent = TestSupport.loginAs(0, m.mMobile, "pw1234").putExtra("CurIndex", 2);
        MainActivity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(hasTab(act, "FHR") && hasTab(act, "QUICKENING") && hasTab(act, "UTERINECONTRACTION")
                && hasTab(act, "PREGNANTVIDEO") && hasTab(act, "PREGNANTME"));
        assertFalse(hasTab(act, "HOME"));
        // CurIndex 2 opens the third tab, UTERINECONTRACTION.
        assertEquals("UTERINECONTRACTION", ((FragmentTabHost) act.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        // The seeded mother has no due date, so the gate opens the pregnancy editor.
        Intent i = started(act);
        assertEquals(EditPregnantInfoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("fromHome", false));
    }

    @Test
    public void doctorGetsHomeQrVideoMeAndUnverifiedDoctorIsSentToHisEditor() {
        // Verification state 1 means unverified, so the screen opens the doctor editor.
        Store.Account d = doctor("13900000021", true);
        d.mAuthStatus = 1;
        ActivityController<MainActivity> c = main(d);
        MainActivity act = c.get();
        assertTrue(hasTab(act, "HOME") && hasTab(act, "QR") && hasTab(act, "VIDEO") && hasTab(act, "ME"));
        assertFalse(hasTab(act, "RECORD"));
        Intent i = started(act);
        assertEquals(EditDoctorInfoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("fromHome", false));

        // Setting DoctorIdentificationState to 2 in the app settings lets the next resume pass the
        // gate.
        appSet().edit().putInt(Constants.DoctorIdentificationState, 2).commit();
        c.pause().resume();
        assertNull(started(act));
    }

    @Test
    public void guestSeesHomeRecordMeOnlyWhenLoginIsNotRequired() {
        // With MustLogin false, a guest sees the screen without logging in.
        appSet().edit().putBoolean(Constants.MustLogin, false).commit();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(hasTab(act, "HOME") && hasTab(act, "RECORD") && hasTab(act, "ME"));
        assertFalse(act.isFinishing());
        // any tap on Home leads to the login
        act.findViewById(R.id.layout_home_colorcard).performClick();
        // Home actions need an account, so a guest's tap starts the login screen.
        assertEquals(LoginActivity.class.getName(), started(act).getComponent().getClassName());

        appSet().edit().putBoolean(Constants.MustLogin, true).commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With MustLogin true, the screen starts the login and finishes itself at once.
        assertEquals(LoginActivity.class.getName(), started(act).getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void motherDashboardShowsStoredJaundiceNewDoctorRecordAndUnreadChat() {
        // A doctor is bound to the baby and adds a record, which sets the new-record mark. A
        // message from the account 40000000000 makes an unread chat.
        Store.Account m = mother("13800000013", "101");
        Store.Account d = doctor("13900000013", false);
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        call("Users.UserRelationDoctorForSweep", "UserInfoId=" + m.mId + "&DoctorInfoId=" + d.mId + "&BabyInfoId=" + m.mBaby.BabyInfoId);
        // PhotoRecords.AddTcb stores an 18.5 reading at the current time, later than the doctor's
        // record, so it is the newest.
        call("PhotoRecords.AddTcb", "userId=" + m.mId + "&JaundiceValue=18.5&RecordTime=" + now());
        call("JaundiceInfos.DoctorAddJaundiceInfo", "BabyId=" + m.mBaby.BabyInfoId + "&DoctorId=" + d.mId
                + "&JaundiceValue=8.0&MeasurementType=0&RecordDateTime=2026-12-11 08:00");
        chat(BackendServer.store().accountByMobile("40000000000").mClientNumber, m.mClientNumber, "宝宝今天怎么样");
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        // IsMgdL false makes the home panel show μmol/L.
        userPrefs().edit().putBoolean(Constants.IsMgdL, false).commit();

        // The mother is already logged in, so an empty intent is enough and no login happens here.
        final MainActivity act = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The four panels fill from separate async calls, so the test waits for all of them before
        // asserting.
        TestSupport.waitFor(() -> text(act, R.id.tv_jaundice_content).length() > 0
                && text(act, R.id.tv_ask_content).length() > 0
                && act.findViewById(R.id.ic_new_msg).getVisibility() == View.VISIBLE
                && act.findViewById(R.id.ic_new_jund).getVisibility() == View.VISIBLE);
        // the newest record: 18.5 mg/dL at about a week is a high value, shown in μmol/L as chosen
        assertEquals("316.4\u03bcmol/L", text(act, R.id.tv_jaundice_content));
        // 18.5 × 17.1 = 316.35, shown as 316.4 μmol/L, in the high-result colour.
        assertEquals(act.getResources().getColor(R.color.higher_result),
                ((TextView) act.findViewById(R.id.tv_jaundice_content)).getCurrentTextColor());
        assertEquals("宝宝今天怎么样", text(act, R.id.tv_ask_content));
        // The online-consult badge number is -1.
        assertEquals(-1, act.getTabOnlineConsultBadge().getBadgeNumber());

        // looking at the statistics clears the doctor's new-record mark on the server
        act.findViewById(R.id.layout_statistics).performClick();
        // Opening the statistics clears the mark on the screen, and the server's AddCount for this
        // baby and doctor returns to 0.
        TestSupport.waitFor(() -> act.findViewById(R.id.ic_new_jund).getVisibility() == View.GONE);
        assertTrue(call("UserDorctorBloodGroups.UserDorctorBloodGroupInfo", "UserDorctorBloodGroup={\"BabyInfoId\":\""
                + m.mBaby.BabyInfoId + "\",\"DoctorInfoId\":\"" + d.mId + "\"}").contains("\"AddCount\":\"0\""));
        // opening the chat marks the messages read on the server
        act.findViewById(R.id.layout_online_ask).performClick();
        // Other screens may be started before the chat, so the loop skips them. If the chat were
        // never started, i would become null and the next line would throw.
        Intent i = started(act);
        while (i != null && !IMMessageActivity.class.getName().equals(i.getComponent().getClassName())) {
            i = started(act);
        }
        // iDoctorType 0 is the type passed for this chat.
        assertEquals(0, i.getIntExtra("iDoctorType", -2));
        // The server's unread count for the mother drops to 0 after the chat opens.
        TestSupport.waitFor(() -> call("IMInfos.GetNewsCount", "ClientNumber=" + m.mClientNumber).contains("\"ResultValue\":\"0\""));
    }

    @Test
    public void emptyMotherAccountShowsEmptyPanels() {
        // A new mother with no records, chats or doctor has nothing to show.
        MainActivity act = main(mother("13800000014", "101")).get();
        TestSupport.waitFor(() -> act.findViewById(R.id.tv_jaundice_content).getVisibility() == View.GONE);
        assertEquals("", text(act, R.id.tv_ask_content));
        assertEquals(View.GONE, act.findViewById(R.id.ic_new_msg).getVisibility());
    }

    @Test
    public void doctorDashboardCountsBoundBabiesAndServiceMessages() {
        Store.Account m = mother("13800000015", "101");
        Store.Account d = doctor("13900000022", false);
        TestSupport.loginAs(1, d.mMobile, "pw1234");
        call("Users.UserRelationDoctorForSweep", "UserInfoId=" + m.mId + "&DoctorInfoId=" + d.mId + "&BabyInfoId=" + m.mBaby.BabyInfoId);
        call("PhotoRecords.AddTcb", "userId=" + m.mId + "&JaundiceValue=9.5&RecordTime=" + now());
        chat(m.mClientNumber, d.mClientNumber, "医生您好");
        chat(BackendServer.store().accountByMobile("40000000000").mClientNumber, d.mClientNumber, "欢迎");

        final MainActivity act = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        TestSupport.waitFor(() -> text(act, R.id.tv_baby_number).endsWith("1")
                && act.findViewById(R.id.ic_new_msg_baby).getVisibility() == View.VISIBLE
                && act.getActionBarLeft1NewsMsg().getVisibility() == View.VISIBLE);
        // The statistics entry is hidden for a doctor.
        assertEquals(View.GONE, act.findViewById(R.id.layout_statistics).getVisibility());
        // The doctor's panel shows the newest reading in mg/dL with no space before the unit.
        TestSupport.waitFor(() -> "9.5mg/dL".equals(text(act, R.id.tv_jaundice_content_doctor)));
        // The doctor-number counter stays at 0 in this setup.
        assertTrue(text(act, R.id.tv_doctor_number).endsWith("0"));

        // the doctor's modes pick their own help pages
        act.findViewById(R.id.btn_shit_doctor).performClick();
        // The action bar's right text opens the help page for the current mode.
        act.getActionBarRightTxt().performClick();
        assertEquals("TakePhotoShit.htm", started(act).getStringExtra("name"));
        act.findViewById(R.id.btn_jaundice_doctor).performClick();
        act.getActionBarRightTxt().performClick();
        assertEquals("TakePhotoDoctor.htm", started(act).getStringExtra("name"));

        act.findViewById(R.id.layout_baby_number).performClick();
        Intent i = started(act);
        assertEquals(BabyListActivity.class.getName(), i.getComponent().getClassName());
        // The baby list is opened with the doctor's own id.
        assertEquals(d.mId, i.getStringExtra("doctorId"));
    }

    @Test
    public void modeSwitchPicksHelpPageAndCameraRoute() {
        MainActivity act = main(mother("13800000016", "101")).get();
        // Picking the stool mode changes the introduction text and the help page.
        act.findViewById(R.id.btn_shit).performClick();
        assertEquals(act.getString(R.string.excrement), text(act, R.id.home_introduction_text));
        act.getActionBarRightTxt().performClick();
        assertEquals("TakePhotoShit.htm", started(act).getStringExtra("name"));

        // without the permissions nothing opens
        act.findViewById(R.id.btn_take_photo).performClick();
        // Without the permissions the click starts only a permission request, which started()
        // skips, so nothing is found.
        assertNull(started(act));
        // After all three permissions are granted, the same click opens the camera in stool mode.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        act.findViewById(R.id.btn_take_photo).performClick();
        Intent i = started(act);
        assertEquals(JaundiceCameraActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("IsFaeces", false));

        act.findViewById(R.id.btn_gms).performClick();
        act.findViewById(R.id.btn_take_photo).performClick();
        // The gms mode records video instead of taking a photo and has its own two help pages.
        assertEquals(VideoRecordActivity.class.getName(), started(act).getComponent().getClassName());
        act.getActionBarRightTxt().performClick();
        assertEquals("gmsvideo.htm", started(act).getStringExtra("name"));
        act.findViewById(R.id.layout_home_introduction).performClick();
        assertEquals("gms.htm", started(act).getStringExtra("name"));

        // jaundice with the colour-card code enabled: the server's pay state (a free result left) opens the camera
        appSet().edit().putBoolean(Constants.IsShowHaveColorCardPage, true).commit();
        // With the colour-card page on, the jaundice camera first asks the server for the pay
        // state, so the test waits for the camera to start.
        act.findViewById(R.id.btn_jaundice).performClick();
        act.findViewById(R.id.btn_take_photo).performClick();
        final Intent[] camera = new Intent[1];
        TestSupport.waitFor(() -> (camera[0] = started(act)) != null);
        assertEquals(JaundiceCameraActivity.class.getName(), camera[0].getComponent().getClassName());
    }

    @Test
    public void homeLinksCarryTheirExtras() {
        MainActivity act = main(mother("13800000017", "101")).get();
        act.findViewById(R.id.layout_statistics).performClick();
        Intent i = started(act);
        // The statistics screen receives the current baby as its serialized Item extra.
        assertEquals(JaundiceStatisticsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(mApp.getBabyInfo().BabyInfoId, ((BabyInfoItem) i.getSerializableExtra("Item")).BabyInfoId);
        act.findViewById(R.id.layout_mother_gms_video_statistics).performClick();
        assertEquals(GMsVideoListActivity.class.getName(), started(act).getComponent().getClassName());
        act.findViewById(R.id.layout_home_colorcard).performClick();
        assertEquals(AskForCardActivity.class.getName(), started(act).getComponent().getClassName());
        act.findViewById(R.id.layout_welcome).performClick();
        assertEquals(EditUserInfoActivity.class.getName(), started(act).getComponent().getClassName());
        act.findViewById(R.id.layout_home_introduction).performClick();
        assertEquals("jaundice.htm", started(act).getStringExtra("name"));
        // i is the statistics intent from the first click, which carries the Home tab's title as
        // backTitle.
        assertEquals(R.string.activity_main_tabhost_home, i.getIntExtra("backTitle", 0));
    }

    @Test
    public void firstLoginGuideHasThreeStepsAndIsShownOnce() {
        Store.Account m = mother("13800000018", "101");
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        // FirstLogin is set before the screen is built so the guide runs.
        appSet().edit().putBoolean(Constants.FirstLogin, true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        final MainActivity act = c.get();
        final android.view.ViewGroup decor = (android.view.ViewGroup) act.getWindow().getDecorView();
        TestSupport.waitFor(() -> guide(decor) != null);
        // The flag is cleared as soon as the guide appears, so it is not shown again.
        assertFalse(appSet().getBoolean(Constants.FirstLogin, true));
        // A tap (down then up) on the overlay moves to the next step. The wait requires a new
        // overlay object, so each pass checks that the step really changed.
        for (int step = 0; step < 2; step++) {
            final View mask = guide(decor);
            mask.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            mask.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            TestSupport.waitFor(() -> guide(decor) != null && guide(decor) != mask);
        }
        // the last step stays until "know" is tapped
        View last = guide(decor);
        // The last step ignores a tap on its mask and stays until its own "know" button is
        // pressed.
        last.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(guide(decor) == last);
        ((android.view.ViewGroup) ((android.view.ViewGroup) last).getChildAt(0)).getChildAt(1).performClick();
        // The "know" button is the second child inside the overlay's first child; pressing it
        // removes the overlay.
        assertNull(guide(decor));

        c.pause().resume();
        idle();
        // Since the flag was cleared, resuming does not show the guide again.
        assertNull(guide(decor));
    }

    @Test
    public void updatePromptForcedEveryResumeAndNotForcedOnce() {
        Store.Account m = mother("13800000019", "101");
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        // State 2 means a forced update, and the URL is where the dialog sends the user.
        userPrefs().edit().putInt(Constants.NuzadUpdateState, 2).putString(Constants.NuzadUpdateURL, "http://update.example/app").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // A forced dialog cannot be cancelled, and its update button starts a view of the stored
        // URL.
        assertFalse(shadowOf(d).isCancelable());
        d.findViewById(R.id.update_force_goto_update).performClick();
        assertEquals("http://update.example/app", started(c.get()).getDataString());
        c.pause().resume();
        // Each resume shows a new forced dialog.
        assertTrue(ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());

        // State 1 means an optional update, with a cancel button; once dismissed, it does not come
        // back on resume.
        userPrefs().edit().putInt(Constants.NuzadUpdateState, 1).commit();
        ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Dialog once = ShadowDialog.getLatestDialog();
        assertNotNull(once.findViewById(R.id.update_not_force_cancel));
        once.dismiss();
        c2.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() == once);
    }

    @Test
    public void actionBarPerTabDepartmentsCacheAndBackTwiceToExit() {
        final MainActivity act = main(doctor("13900000023", false)).get();
        // The department list is cached in the local database after login; the test waits until it
        // is not empty.
        TestSupport.waitFor(() -> !mApp.getController().getDBController().getDepartment().isEmpty());
        act.setCurrentTab(2);
        idle();
        // For this doctor, tab index 2 is the ME tab.
        assertEquals("ME", ((FragmentTabHost) act.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        // the doctor's Me tab: joining a study
        act.findViewById(R.id.layout_join).performClick();
        assertEquals(JoinExperiment.class.getName(), started(act).getComponent().getClassName());
        act.getActionBarRightTxt().performClick();
        Intent i = started(act);
        assertEquals(EditDoctorInfoActivity.class.getName(), i.getComponent().getClassName());
        // The doctor editor receives the Me tab's title as backTitle.
        assertEquals(R.string.activity_main_tabhost_me, i.getIntExtra("backTitle", 0));

        // The first back press is consumed and shows the exit prompt instead of finishing.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(act.getString(R.string.activity_main_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void deniedPermissionIsLoggedToTheServer() {
        // Hospital 202 is used here, and the loop drops the permission requests made on the first
        // start.
        MainActivity act = main(mother("13800000009", "202")).get();
        while (started(act) != null) {
            // the first request
        }
        // With the rationale set to true and the camera denied, the screen reports the denial to
        // the server as an app log.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        act.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        TestSupport.waitFor(() -> !BackendServer.store().appLogs().isEmpty());
        assertTrue(BackendServer.store().appLogs().get(0).get("LogContent").contains("相机授权被拒绝"));
    }

    @Test
    public void advertisementCountsDownOrOpensItsDetailCountingTheClick() {
        Store.Account m = mother("13800000020", "101");
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        // An ad with an empty image URL is saved locally and named in the settings as the single
        // ad to show.
        com.sytetec.nuzad.http.item.AdUrlListItem ad = new com.sytetec.nuzad.http.item.AdUrlListItem();
        ad.AdImageId = "7";
        ad.ViewImgUrl = "";
        ad.ViewHtmlUrl = "http://ad.example/7";
        mApp.getController().getDBController().insertAdUrlList(java.util.Collections.singletonList(ad));
        appSet().edit().putString(Constants.AdDisplayType, "single").putString(Constants.AdImageId, "7").commit();

        AdvertisementActivity first = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        // After 2 seconds the skip button counts down and shows 2. Three more seconds end the
        // countdown and start the main screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(first.getString(R.string.ad_step_second, "2"), text(first, R.id.btn_stepover));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), started(first).getComponent().getClassName());
        assertTrue(first.isFinishing());

        AdvertisementActivity second = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        // A new ad screen is used so the detail click happens before any countdown ends.
        second.findViewById(R.id.btn_gointo_ad_detail).performClick();
        Intent i = started(second);
        assertEquals(AdDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://ad.example/7", i.getStringExtra("URL"));
        // the click was counted on the server: this call is the second
        long until = System.currentTimeMillis() + 500;
        // Waits half a second of real time so the click count can reach the server; CountAd's
        // ResultValue of 2 then shows that the click was counted once.
        TestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(call("UserSet.CountAd", "adimageid=7").contains("\"ResultValue\":2"));
        // leaving the detail page goes on to the main screen
        AdDetailActivity detail = Robolectric.buildActivity(AdDetailActivity.class, i).setup().get();
        // Back on the ad detail goes on to the main screen.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), started(detail).getComponent().getClassName());

        // The store screen loads the URL extra in its WebView.
        AppStoreActivity store = Robolectric.buildActivity(AppStoreActivity.class,
                new Intent().putExtra("URL", "http://store.example/app")).setup().get();
        assertEquals("http://store.example/app",
                shadowOf((android.webkit.WebView) store.findViewById(R.id.App_Store)).getLastLoadedUrl());
    }
}
