/*
 * Drives the colour-card screens under Robolectric against the local backend and checks what they
 * show and what the backend store ends up holding. Each test logs in through TestSupport and
 * builds a screen with setup(). It then clicks a control, takes the Intent that screen started
 * from TestSupport.nextStarted and builds the next screen from it, so the click order follows the
 * user's path. Results go back to a caller by handing the callee's result code and Intent to
 * receiveResult on the caller's shadow. Server replies are awaited with TestSupport.waitFor on a
 * view or finishing condition before anything is asserted.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.camera.ColorCardCodeDetectActivity;
import com.sytetec.nuzad.camera.ColorCardCodeResultActivity;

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
import java.util.List;

import server.BackendServer;
import server.Store;

/** Registering the colour-card code, getting a card (download, e-mail, express), joining the study. */
@RunWith(RobolectricTestRunner.class)
public class ColorCardTest {

    /**
     * The two accounts' mobile numbers, used both to log in and to look the account up again in
     * the backend store; setUp calls TestSupport.freshServer before every test, so each test
     * registers or logs in with them anew.
     */
    private static final String MOTHER = "13800001201";
    private static final String DOCTOR = "13900001202";

    @Before
    public void setUp() {
        TestSupport.freshServer();
        // Camera and external-storage write permission are granted on the application shadow
        // before any screen is built, since the tests below open the code scanner and save a card
        // image to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void cardCodeScannedOrTypedIsRegisteredThenTheProfileIsNext() {
        TestSupport.loginAs(0, MOTHER, "secret1");
        // commit() writes synchronously, so the flag is stored before the status screen is created
        // on the next line.
        prefs(Constants.APP_SET).edit().putBoolean(Constants.IsShowHaveColorCardPage, true).commit();
        SelectStatusActivity status = Robolectric.buildActivity(SelectStatusActivity.class,
                new Intent().putExtra("firstIn", true)).setup().get();
        // Choosing the baby status leads to HaveColorCardActivity; nextStarted hands back the
        // Intent it started, which is used to build that screen.
        status.findViewById(R.id.layout_select_baby).performClick();
        HaveColorCardActivity have = Robolectric.buildActivity(HaveColorCardActivity.class,
                TestSupport.nextStarted(status, HaveColorCardActivity.class)).setup().get();

        have.findViewById(R.id.btn_have_color_card).performClick();
        // The first button only reveals the note layout; the confirm button inside it is what
        // opens the scanner.
        assertEquals(View.VISIBLE, have.findViewById(R.id.layout_have_color_card_note).getVisibility());
        have.findViewById(R.id.btn_confirm_code).performClick();
        Intent scan = TestSupport.nextStarted(have, ColorCardCodeDetectActivity.class);
        // the scan screen answers with a code typed by hand (its path when OCR reads nothing)
        shadowOf(have).receiveResult(scan, 19116, new Intent().putExtra("code", "112345678901").putExtra("input", 1));

        // Receiving the typed code makes the have-card screen start the result screen, which must
        // show the code exactly as it came back from the scanner.
        Intent confirm = TestSupport.nextStarted(have, ColorCardCodeResultActivity.class);
        ColorCardCodeResultActivity result = Robolectric.buildActivity(ColorCardCodeResultActivity.class, confirm).setup().get();
        assertEquals("112345678901", ((TextView) result.findViewById(R.id.tv_final_code)).getText().toString());
        result.findViewById(R.id.btn_change_code).performClick();
        // The change-code button opens a dialog; the first value typed is refused with the error
        // toast below, and the dialog stays open so a second value can be tried in the same field.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_code)).setText("123456789012");
        edit.findViewById(R.id.change_code_confirm).performClick();
        assertEquals("请输入正确的编码", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.edit_code)).setText("223456789012");
        edit.findViewById(R.id.change_code_confirm).performClick();
        // Confirming sends the code to the server; the screen finishes once that is done, and only
        // then is the stored account checked for the second, changed code.
        result.findViewById(R.id.btn_confirm_code).performClick();
        TestSupport.waitFor(result::isFinishing);
        assertEquals("223456789012", BackendServer.store().accountByMobile(MOTHER).mCardCode);

        // Robolectric does not pass a result between two separately built activities, so the
        // result screen's code and Intent are delivered to the have-card screen by hand.
        shadowOf(have).receiveResult(confirm, shadowOf(result).getResultCode(),
                shadowOf(result).getResultIntent());
        // With the code confirmed, the have-card screen moves on to editing the user's profile and
        // finishes itself.
        TestSupport.nextStarted(have, EditUserInfoActivity.class);
        assertTrue(have.isFinishing());
    }

    @Test
    public void entriesFollowTheUserSetAndTheDownloadedCardIsSaved() {
        // The account is registered straight in the store and its user set gets ExpressColorCard 0
        // before login, so the user set in force when the ask-for-card screen opens carries that
        // value.
        Store.Account a = BackendServer.store().register(0, MOTHER, "secret1", "王妈妈");
        a.mUserSet.addProperty("ExpressColorCard", 0);
        TestSupport.loginAs(0, MOTHER, "secret1");
        // The screen is opened twice so the entries are checked on a first and on a repeat visit;
        // only the second visit goes on to download the card.
        for (int visit = 0; visit < 2; visit++) {
            final AskForCardActivity ask = Robolectric.buildActivity(AskForCardActivity.class).setup().get();
            // Waiting, not asserting, leaves time for the screen to apply the user set; with
            // ExpressColorCard at 0 the address (express) entry ends hidden while download and
            // e-mail stay visible.
            TestSupport.waitFor(() -> ask.findViewById(R.id.layout_address).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, ask.findViewById(R.id.layout_download).getVisibility());
            assertEquals(View.VISIBLE, ask.findViewById(R.id.layout_email).getVisibility());
            if (visit == 1) {
                ask.findViewById(R.id.layout_download).performClick();
                download(TestSupport.nextStarted(ask, DownloadBisekaActivity.class));
            }
        }
    }

    /**
     * Waits for the card image, checks its bitmap is 600 pixels wide, then saves it twice through
     * the action bar's right text: once with storage removed, which must give the save-error
     * toast, and once mounted, which must give the completed toast.
     */
    private static void download(Intent intent) {
        final DownloadBisekaActivity d = Robolectric.buildActivity(DownloadBisekaActivity.class, intent).setup().get();
        final ImageView card = (ImageView) d.findViewById(R.id.ic_biseka);
        TestSupport.waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals(600, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
        File saved = new File(Constants.LOCAL_PARAM_IMAGE_DIR, "ColorCard.jpg");
        // Any file left over is deleted first, so a non-empty file at the end can only have come
        // from this save.
        saved.delete();
        View save = d.getActionBar().getCustomView().findViewById(R.id.right_text);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        save.performClick();
        assertEquals(d.getString(R.string.activity_dowload_biseka_save_error01), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save.performClick();
        assertEquals(d.getString(R.string.activity_dowload_biseka_save_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.length() > 0);
    }

    @Test
    public void cardIsMailedToTheSavedAddress() {
        TestSupport.loginAs(0, MOTHER, "secret1");
        AskForCardActivity ask = Robolectric.buildActivity(AskForCardActivity.class).setup().get();
        ask.findViewById(R.id.layout_email).performClick();
        org.robolectric.android.controller.ActivityController<GetCardByEmailActivity> email =
                Robolectric.buildActivity(GetCardByEmailActivity.class, TestSupport.nextStarted(ask, GetCardByEmailActivity.class)).setup();
        // Submitting with no address on file must be refused with the input-e-mail error.
        email.get().findViewById(R.id.btn_submit).performClick();
        assertEquals(email.get().getString(R.string.input_email_error), ShadowToast.getTextOfLatestToast());

        email.get().findViewById(R.id.layout_email).performClick();
        final EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class,
                TestSupport.nextStarted(email.get(), EditInfoActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.edt_content)).setText("mama@example.com");
        save(edit);
        TestSupport.waitFor(edit::isFinishing);

        // The e-mail screen gets no activity result from the editor; it is paused and resumed, and
        // the test then waits for tv_email to show the new address, so the screen has to re-read
        // it on resume.
        email.pause().resume();
        final TextView address = (TextView) email.get().findViewById(R.id.tv_email);
        TestSupport.waitFor(() -> address.getText().toString().equals("mama@example.com"));
        email.get().findViewById(R.id.btn_submit).performClick();
        final View state = email.get().findViewById(R.id.state);
        TestSupport.waitFor(() -> state.getVisibility() == View.VISIBLE);
        // Mailing records are looked up by role and user id joined with a colon, here role 0 and
        // the logged-in user's info id.
        List<JsonObject> sent = BackendServer.store().records("CardEmails", "0:" + Constants.strMyInfoId);
        assertEquals("mama@example.com", sent.get(0).get("To").getAsString());
    }

    @Test
    public void expressAddressIsWrittenRowByRowAndSubmitted() {
        TestSupport.loginAs(0, MOTHER, "secret1");
        AskForCardActivity ask = Robolectric.buildActivity(AskForCardActivity.class).setup().get();
        ask.findViewById(R.id.layout_address).performClick();
        final GetCardByExpressActivity express = Robolectric.buildActivity(GetCardByExpressActivity.class,
                TestSupport.nextStarted(ask, GetCardByExpressActivity.class)).setup().get();
        final TextView status = (TextView) express.findViewById(R.id.tv_express_status);
        // The express screen is ready once its status text shows the unpaid value.
        TestSupport.waitFor(() -> status.getText().toString().equals("未支付"));
        express.findViewById(R.id.layout_address).performClick();
        WriteExpressInfoActivity write = Robolectric.buildActivity(WriteExpressInfoActivity.class,
                TestSupport.nextStarted(express, WriteExpressInfoActivity.class)).setup().get();

        write.findViewById(R.id.btn_submit).performClick();
        // An empty form is refused first with the name error, before any row is filled.
        assertEquals(write.getString(R.string.input_name_error), ShadowToast.getTextOfLatestToast());
        fillRow(write, R.id.layout_name, 10001, "王妈妈");
        fillRow(write, R.id.layout_address, 10003, "北京市东城区和平里1号");
        // The mobile number is never typed, yet the stored address record must carry the logged-in
        // account's mobile; submitting also has to disable the button once the state view shows.
        write.findViewById(R.id.btn_submit).performClick();
        final View state = write.findViewById(R.id.state);
        TestSupport.waitFor(() -> state.getVisibility() == View.VISIBLE);
        assertTrue(!write.findViewById(R.id.btn_submit).isEnabled());
        JsonObject sent = BackendServer.store().records("UserAddresss", "0:" + Constants.strMyInfoId).get(0);
        assertEquals("北京市东城区和平里1号", sent.get("Address").getAsString());
        assertEquals(MOTHER, sent.get("Mobile").getAsString());
    }

    /**
     * Opens the editor for one row of the express form, types the text, saves it and delivers the
     * editor's result back to the form; receiveResult finds the request from the Intent the form
     * started.
     */
    private static void fillRow(WriteExpressInfoActivity write, int row, int requestCode, String text) {
        write.findViewById(row).performClick();
        Intent intent = TestSupport.nextStarted(write, EditInfoActivity.class);
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.edt_content)).setText(text);
        save(edit);
        shadowOf(write).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void doctorWithACompleteProfileJoinsTheStudy() {
        // The doctor is registered with an empty profile, so the first join attempt must fail on
        // the missing area and leave StudyStatus at "0" in the store.
        Store.Account d = BackendServer.store().register(1, DOCTOR, "secret2", "李医生");
        TestSupport.loginAs(1, DOCTOR, "secret2");
        JoinExperiment join = Robolectric.buildActivity(JoinExperiment.class).setup().get();
        join.findViewById(R.id.btn_join_submit).performClick();
        assertEquals(join.getString(R.string.activity_edit_doctor_info_error_area), ShadowToast.getTextOfLatestToast());
        assertEquals("0", d.mDoctor.StudyStatus);

        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        // the doctor completes the profile (as its edit screen stores it)
        com.sytetec.nuzad.http.item.DoctorInfoItem info = app.getDoctorInfo();
        info.AreaId = "110101";
        info.CustomHospitalName = "市妇幼保健院";
        info.DepartmentId = "1";
        app.setDoctorInfo(info);
        join.findViewById(R.id.btn_join_submit).performClick();
        final View note = join.findViewById(R.id.txt_join_succeed);
        TestSupport.waitFor(() -> note.getVisibility() == View.VISIBLE);
        // After a successful join the store account's StudyStatus reads "1" and the submit button
        // is disabled so the doctor cannot join twice.
        assertEquals("1", d.mDoctor.StudyStatus);
        assertTrue(!join.findViewById(R.id.btn_join_submit).isEnabled());
    }

    // ---------------------------------------------------------------- steps

    private static void save(EditInfoActivity edit) {
        // The editor's save action is the right text in the action bar's custom view.
        edit.getActionBar().getCustomView().findViewById(R.id.right_text).performClick();
    }

    private static android.content.SharedPreferences prefs(String name) {
        // Reads the named preference file of the test application in private mode.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
