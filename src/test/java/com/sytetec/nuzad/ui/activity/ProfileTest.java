/*
 * Drives the mother and doctor profile screens end to end under Robolectric, against the
 * in-process BackendServer store that is reset before each test. Each test logs in through
 * TestSupport and opens an editor. It follows every Intent that editor starts by building the next
 * activity by hand with open. It then checks both the server-side Store.Account fields and the
 * copies cached in MobileApplication. Errors for incomplete profiles are read from the latest
 * toast, so each completion tap must come after the step that fills the previous field. The pick
 * and rightText helpers stand in for tapping list rows and the action bar's right-hand text.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.view.ActionBarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import server.BackendServer;
import server.Store;

/** The Me tab, the profile editors and their pickers, settings, about, feedback, resign. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Application under test, cast from the Robolectric application; tests read strings,
     * preferences and the cached user, baby and doctor info from it.
     */
    private MobileApplication mApp;

    @Before
    public void setUp() {
        // Resets the backend store so accounts and records from an earlier test cannot leak in; it
        // has to run before any login.
        TestSupport.freshServer();
        mApp = (MobileApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric does not launch started activities itself, so this replays a captured Intent.
     * Copying it keeps its extras and action, setClass points it at cls, and setup runs create,
     * start and resume before the activity is returned.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent from) {
        Intent i = new Intent(from).setClass(RuntimeEnvironment.getApplication(), cls);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Opens cls with an empty Intent, for screens that read no extras.
     */
    private static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent());
    }

    /**
     * Editors and pickers put their save or confirm action on the right-hand text of the custom
     * ActionBarView, so this clicks that view directly.
     */
    private static void rightText(Activity act) {
        ((ActionBarView) act.getActionBar().getCustomView()).getRightText().performClick();
    }

    /** Waits for a picker's list and taps the row whose text is given. */
    private static void pick(final ListActivity act, String text) {
        // The adapter fills after an asynchronous load, so the scan waits until at least one row
        // exists; an empty list leaves the outcome to waitFor rather than to the loop.
        final ListView lv = act.getListView();
        TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // Each row is inflated anew with getView and matched on the text of its R.id.title view;
        // rows without that view are skipped and the first exact match wins.
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            TextView row = (TextView) lv.getAdapter().getView(p, null, lv).findViewById(R.id.title);
            if (row != null && text.equals(row.getText().toString())) {
                // Passes the position as both position and id with no row view, which is what the
                // picker's item-click handling is given here.
                lv.performItemClick(null, p, p);
                return;
            }
        }
        // Reached only when no row text equals the wanted one, so a renamed entry fails loudly
        // instead of tapping nothing.
        throw new AssertionError("no row " + text);
    }

    /**
     * Returns the most recent toast, which can still be one from an earlier step if the last
     * action showed none.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void meTabRowsPerRole() {
        // Role 0 in loginAs is the role these mother accounts log in with; the account's mobile is
        // read back below from the Me tab.
        Store.Account m = MainActivityTest.mother("13800000031", "202");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs(0, m.mMobile, "pw1234")).setup().get();
        // Tab index 2 must carry the "ME" tag, as the next assertion checks.
        main.setCurrentTab(2);
        MainActivityTest.idle();
        assertEquals("ME", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(m.mMobile, ((TextView) main.findViewById(R.id.tv_mobile)).getText().toString());
        // Startup can queue several Intents before any row is tapped; draining them until started
        // returns null makes each started call in the loop yield exactly the Intent of the row
        // just clicked.
        while (MainActivityTest.started(main) != null) {
            // permission request, gates
        }
        // rows and targets are parallel arrays: rows[k] must open targets[k], e.g. k = 1 taps
        // layout_setting and expects SettingActivity.
        int[] rows = {R.id.layout_feedback, R.id.layout_setting, R.id.layout_ask_for_card, R.id.layout_pay_photo, R.id.layout_my_doctor};
        Class<?>[] targets = {FeedbackActivity.class, SettingActivity.class, AskForCardActivity.class, PayRecordActivity.class,
                BindDoctorInfoActivity.class};
        for (int k = 0; k < rows.length; k++) {
            main.findViewById(rows[k]).performClick();
            Intent i = MainActivityTest.started(main);
            assertEquals(targets[k].getName(), i.getComponent().getClassName());
            // Each target gets the Me tab's string resource id as its backTitle extra; 0 is the
            // default when the extra is absent, so an absent extra fails here.
            assertEquals(R.string.activity_main_tabhost_me, i.getIntExtra("backTitle", 0));
        }
        assertEquals(android.view.View.GONE, main.findViewById(R.id.layout_join).getVisibility());
        // the right-hand "edit" of the Me tab opens the mother's editor
        rightText(main);
        assertEquals(EditUserInfoActivity.class.getName(), MainActivityTest.started(main).getComponent().getClassName());
    }

    @Test
    public void motherProfileIsCompletedInCheckUserInfoOrderThroughTheRealSaves() {
        // Nickname, sex and area are blanked after creation, so the completion check fails on
        // nickname first, then on sex, area and hospital in that order as each is filled.
        Store.Account m = MainActivityTest.mother("13800000032", "");
        m.mBaby.NiceName = "";
        m.mBaby.SexId = "";
        m.mBaby.AreaId = "";
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        EditUserInfoActivity edit = open(EditUserInfoActivity.class, new Intent().putExtra("fromHome", true));
        edit.findViewById(R.id.btn_user_info_complete).performClick();
        // With the profile incomplete, tapping complete only toasts the first failing field and
        // leaves the editor open.
        assertEquals(mApp.getString(R.string.activity_edit_user_info_error_nick_name), toast());

        // nickname: the one-field editor saves it with BabyInfos.Update
        edit.findViewById(R.id.layout_nick_name).performClick();
        // Follows the Intent the nickname row started into the one-field editor.
        EditInfoActivity info = open(EditInfoActivity.class, MainActivityTest.started(edit));
        ((EditText) info.findViewById(R.id.edt_content)).setText("豆豆");
        rightText(info);
        // The save is asynchronous and the editor finishes only after it, so the Store field is
        // checked once the editor is finishing.
        TestSupport.waitFor(info::isFinishing);
        assertEquals("豆豆", m.mBaby.NiceName);
        edit.findViewById(R.id.btn_user_info_complete).performClick();
        assertEquals(mApp.getString(R.string.activity_edit_user_info_error_sex_01), toast());

        // sex from the action sheet
        edit.findViewById(R.id.layout_sex).performClick();
        // Lets the action sheet dialog come up before its views are looked up.
        MainActivityTest.idle();
        // The sheet's first content child holds the options; child 1 is the entry that sets SexId
        // to "0", which the editor then shows as girl.
        ViewGroup panel = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        panel.getChildAt(1).performClick();
        // Waits on both the server record and the app's cached baby info, since the editor updates
        // each.
        TestSupport.waitFor(() -> "0".equals(m.mBaby.SexId) && "0".equals(mApp.getBabyInfo().SexId));
        assertEquals(mApp.getString(R.string.girl), ((TextView) edit.findViewById(R.id.tv_sex)).getText().toString());
        edit.findViewById(R.id.btn_user_info_complete).performClick();
        assertEquals(mApp.getString(R.string.activity_edit_user_info_error_area), toast());

        // hospital needs the area first; then province -> city -> hospital
        edit.findViewById(R.id.layout_hospital).performClick();
        // With no AreaId yet, the hospital row only toasts and starts nothing.
        assertEquals(mApp.getString(R.string.select_area_first), toast());
        edit.findViewById(R.id.layout_region).performClick();
        // Province first, then the city screen started by the province screen; choosing a city
        // completes the region and finishes that picker.
        ProvinceActivity province = open(ProvinceActivity.class, MainActivityTest.started(edit));
        pick(province, "浙江省");
        CityActivity city = open(CityActivity.class, MainActivityTest.started(province));
        pick(city, "宁波市");
        TestSupport.waitFor(city::isFinishing);
        // The city choice is stored on the baby as area id "3302", and the display name, province
        // and city joined by one space, lands in the APP_SET preferences.
        assertEquals("3302", m.mBaby.AreaId);
        assertEquals("浙江省 宁波市", mApp.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE)
                .getString(Constants.AreaName, ""));
        edit.findViewById(R.id.btn_user_info_complete).performClick();
        assertEquals(mApp.getString(R.string.activity_edit_user_info_error_hospital), toast());

        edit.findViewById(R.id.layout_hospital).performClick();
        HospitalActivity hospital = open(HospitalActivity.class, MainActivityTest.started(edit));
        pick(hospital, "宁波市妇女儿童医院");
        TestSupport.waitFor(hospital::isFinishing);
        // The hospital row stores the picked hospital as BornHospitalId "302".
        assertEquals("302", m.mBaby.BornHospitalId);
        // CheckUserInfo returns 0 once every field passes, and only then does the complete button
        // finish the editor.
        assertEquals(0, mApp.CheckUserInfo());
        edit.findViewById(R.id.btn_user_info_complete).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void pregnantMotherSetsHerDueDate() {
        Store.Account m = MainActivityTest.mother("13800000033", "101");
        // Status 2 is set on the store before login so the app loads it; this editor then requires
        // a due date.
        m.mUser.PregnancyStatus = 2;
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        EditPregnantInfoActivity edit = open(EditPregnantInfoActivity.class, new Intent().putExtra("fromHome", true));
        edit.findViewById(R.id.btn_user_info_complete).performClick();
        assertEquals(mApp.getString(R.string.activity_edit_user_info_error_due_date), toast());
        // the due date from the last menstruation (28-day cycle): 280 days later
        edit.findViewById(R.id.layout_calc_born_date).performClick();
        // The calculator row is opened first; its last-menstruation row then shows a
        // DatePickerDialog.
        edit.findViewById(R.id.layout_last_menstruation_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar lmp = Calendar.getInstance();
        // Worked example: a period 30 days ago gives a due date of 280 − 30 = 250 days from today.
        lmp.add(Calendar.DAY_OF_MONTH, -30);
        // updateDate takes a zero-based month, which Calendar.MONTH already is, so the fields pass
        // through unchanged.
        picker.updateDate(lmp.get(Calendar.YEAR), lmp.get(Calendar.MONTH), lmp.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date listener so the chosen day is in place before the calculate button reads
        // it.
        MainActivityTest.idle();
        edit.findViewById(R.id.btn_calc_born_date).performClick();
        Calendar due = (Calendar) lmp.clone();
        due.add(Calendar.DAY_OF_MONTH, 280);
        // The expected string uses the yyyy-MM-dd shape with Locale.US so its digits are ASCII
        // whatever the default locale.
        String want = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(due.getTime());
        // The calculated date must reach both the server record and the app's cached user info.
        TestSupport.waitFor(() -> want.equals(m.mUser.DueDate) && want.equals(mApp.getUserInfo().DueDate));
        edit.findViewById(R.id.btn_user_info_complete).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void doctorProfileDepartmentCustomHospitalAndQualificationUpload() throws Exception {
        // Registers a role 1 account with an empty fourth argument and sets its AreaId straight on
        // the store, so no region picker is needed for the hospital step.
        Store.Account d = BackendServer.store().register(1, "13900000034", "pw1234", "");
        d.mDoctor.AreaId = "3101";
        TestSupport.loginAs(1, d.mMobile, "pw1234");
        EditDoctorInfoActivity edit = open(EditDoctorInfoActivity.class, new Intent().putExtra("fromHome", true));
        edit.findViewById(R.id.btn_doctor_info_complete).performClick();
        // The empty name is the first field the doctor check rejects.
        assertEquals(mApp.getString(R.string.activity_edit_doctor_info_error_doctor_name), toast());

        edit.findViewById(R.id.layout_name).performClick();
        EditInfoActivity info = open(EditInfoActivity.class, MainActivityTest.started(edit));
        ((EditText) info.findViewById(R.id.edt_content)).setText("张医生");
        rightText(info);
        // The one-field editor saves the name to both the store and the app's cached doctor info.
        TestSupport.waitFor(() -> "张医生".equals(d.mDoctor.DoctorName) && "张医生".equals(mApp.getDoctorInfo().DoctorName));

        // hospital typed by hand from the hospital picker
        edit.findViewById(R.id.layout_hospital).performClick();
        HospitalActivity hospital = open(HospitalActivity.class, MainActivityTest.started(edit));
        // The hospital picker's right-hand action opens the same one-field editor for a hand-typed
        // hospital, marked with the type extra 7.
        rightText(hospital);
        EditInfoActivity custom = open(EditInfoActivity.class, MainActivityTest.started(hospital));
        assertEquals(7, custom.getIntent().getIntExtra("type", 0));
        ((EditText) custom.findViewById(R.id.edt_content)).setText("社区医院");
        rightText(custom);
        // The typed name lands in CustomHospitalName on both sides rather than in a hospital id.
        TestSupport.waitFor(() -> "社区医院".equals(d.mDoctor.CustomHospitalName)
                && "社区医院".equals(mApp.getDoctorInfo().CustomHospitalName));
        edit.findViewById(R.id.btn_doctor_info_complete).performClick();
        // With name and hospital set, department is the next field the check rejects.
        assertEquals(mApp.getString(R.string.activity_edit_doctor_info_error_department), toast());

        edit.findViewById(R.id.layout_doct).performClick();
        DepartmentActivity dept = open(DepartmentActivity.class, MainActivityTest.started(edit));
        pick(dept, "新生儿科");
        TestSupport.waitFor(dept::isFinishing);
        // CheckDoctorInfo reports 0 once the department is chosen, and the chosen DepartmentId
        // must be non-empty and equal in store and cache.
        assertEquals(0, mApp.CheckDoctorInfo());
        assertTrue(!d.mDoctor.DepartmentId.isEmpty() && d.mDoctor.DepartmentId.equals(mApp.getDoctorInfo().DepartmentId));

        // qualification photo: the camera's picture is uploaded and the state becomes "under review"
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is reported mounted just before; the identification row opens a dialog
        // whose go button fires a camera capture Intent.
        edit.findViewById(R.id.layout_identify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.doctor_identification_goto).performClick();
        Intent camera = MainActivityTest.started(edit);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The editor keeps the capture path under IdentifyImagePath in the preferences file named
        // by the doctor's mobile; the test writes a 40×30 JPEG there in place of the camera.
        File photo = new File(mApp.getSharedPreferences(d.mMobile, Context.MODE_PRIVATE).getString(Constants.IdentifyImagePath, ""));
        // The parent folder may not exist yet, and FileOutputStream would fail without it.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the captured Intent with no data Intent, so the editor has only
        // the file at the stored path to upload.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        // A successful upload sets the account's auth status to 1 on the server; the app then
        // mirrors it as DoctorIdentificationState 1 and the under-review label.
        TestSupport.waitFor(() -> d.mAuthStatus == 1);
        TestSupport.waitFor(() -> mApp.getString(R.string.upload_img_succeed).equals(toast()));
        assertEquals(1, mApp.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE).getInt(Constants.DoctorIdentificationState, 0));
        assertEquals(mApp.getString(R.string.me_doctor_identification_ing), ((TextView) edit.findViewById(R.id.tv_identify_state)).getText().toString());
    }

    @Test
    public void settingsSwitchAboutResignAndFeedback() {
        Store.Account m = MainActivityTest.mother("13800000035", "101");
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        SettingActivity setting = open(SettingActivity.class);
        // This label shows the notification switch state, "已开启" when on and "已关闭" when off.
        TextView open = setting.findViewById(R.id.open);
        assertEquals("已开启", open.getText().toString());
        setting.findViewById(R.id.layout_notify).performClick();
        // Turning the switch off writes false under "set" in the app's own preferences; the
        // default true makes an unwritten key fail.
        assertFalse(mApp.getSharedPreferences().getBoolean("set", true));
        assertEquals("已关闭", open.getText().toString());
        // A second SettingActivity reads the stored value, showing the state outlives the first
        // screen's view.
        assertEquals("已关闭", ((TextView) open(SettingActivity.class).findViewById(R.id.open)).getText().toString());

        setting.findViewById(R.id.layout_about).performClick();
        final AboutMeActivity about = open(AboutMeActivity.class, MainActivityTest.started(setting));
        // The about title is filled asynchronously, so it is waited for before its text is
        // compared.
        TestSupport.waitFor(() -> ((TextView) about.findViewById(R.id.tv_title)).getText().length() > 0);
        assertEquals("宝宝健康记录", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        // AbresignActivity is opened directly with an empty Intent; its title is awaited the same
        // way before the content check.
        final AbresignActivity resign = open(AbresignActivity.class);
        TestSupport.waitFor(() -> ((TextView) resign.findViewById(R.id.tv_title)).getText().length() > 0);
        assertEquals(mApp.getString(R.string.resign_introduce), ((TextView) resign.findViewById(R.id.tv_content)).getText().toString());

        setting.findViewById(R.id.layout_feedback2).performClick();
        FeedbackActivity feedback = open(FeedbackActivity.class, MainActivityTest.started(setting));
        // The first save is tapped with empty content.
        rightText(feedback);
        MainActivityTest.idle();
        // Empty feedback must store nothing; idling first lets any request the tap posted run
        // before the check.
        assertTrue(BackendServer.store().records("Feedbacks", m.mId).isEmpty());
        ((EditText) feedback.findViewById(R.id.edt_content)).setText("希望增加夜间模式");
        rightText(feedback);
        // With text entered, the save succeeds and the editor finishes; the stored record carries
        // the text as Content.
        TestSupport.waitFor(feedback::isFinishing);
        List<JsonObject> saved = BackendServer.store().records("Feedbacks", m.mId);
        assertEquals("希望增加夜间模式", saved.get(0).get("Content").getAsString());

        // log out: the local account is cleared and the login screen opens
        setting.findViewById(R.id.layout_exit_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Logout resets the role to -1 and clears the cached user info before the login screen is
        // started.
        TestSupport.waitFor(() -> mApp.getRoleType() == -1);
        assertEquals(null, mApp.getUserInfo());
        assertEquals(LoginActivity.class.getName(), MainActivityTest.started(setting).getComponent().getClassName());
    }

    @Test
    public void chosenStatusIsSavedAndLeadsToItsEditor() {
        Store.Account m = MainActivityTest.mother("13800000036", "101");
        // Status 0 before choosing, so the change to 3 can only come from the select screen.
        m.mUser.PregnancyStatus = 0;
        TestSupport.loginAs(0, m.mMobile, "pw1234");
        SelectStatusActivity select = open(SelectStatusActivity.class, new Intent().putExtra("firstIn", true));
        select.findViewById(R.id.layout_select_baby).performClick();
        TestSupport.waitFor(select::isFinishing);
        // Choosing baby writes status 3 to server and cache, then opens the mother's editor with
        // fromHome set.
        assertEquals(3, m.mUser.PregnancyStatus);
        assertEquals(3, mApp.getUserInfo().PregnancyStatus);
        Intent i = MainActivityTest.started(select);
        assertEquals(EditUserInfoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("fromHome", false));
    }
}
