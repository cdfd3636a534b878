/*
 * Exercises the doctor's screens, and the mother's screens that lead to a doctor, under
 * Robolectric against the local backend, with one doctor and one mother registered before each
 * test. Private helpers switch accounts, open a MainActivity tab and read or render QR codes with
 * ZXing. They also build a fake NV21 camera frame, count list rows without headers and footers,
 * and tap swipe-menu buttons. Tests chain screens by building each from the Intent the previous
 * one started, and wait on view conditions for server replies. Static fields that login fills,
 * such as Constants.strMyInfoId and Constants.strDoctorClientNum, feed later intents and
 * assertions.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.http.item.BindBabyGroup;
import com.sytetec.nuzad.http.item.BindDoctorGroup;
import com.sytetec.nuzad.util.DoctorNum;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.wxapi.WXPayEntryActivity;
import com.sytetec.nuzad.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import server.BackendServer;
import server.DoctorMethods;
import server.Store;

/** The doctor's side: QR binding, bound mothers and doctors, stool statistics, the doctor's mothers. */
@RunWith(RobolectricTestRunner.class)
public class DoctorSideTest {

    /**
     * Mobile numbers of the two accounts that setUp registers; tests log in and look accounts up
     * with them.
     */
    private static final String DOCTOR = "13900000002";
    private static final String MOTHER = "13800000001";

    /**
     * Store account of the doctor, kept so tests can compare his id, client number and records
     * with what the screens show.
     */
    private Store.Account mDoctor;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        // Role 1 registers a doctor and role 0 a mother, the same role numbers passed to login.
        mDoctor = BackendServer.store().register(1, DOCTOR, "secret2", "张医生");
        BackendServer.store().register(0, MOTHER, "secret1", "李妈妈");
    }

    /**
     * Empties the application's queue of started intents before logging in, so a later
     * getNextStartedActivity or nextStarted sees only screens started after this login; returns
     * the Intent loginAs gives, which tests use to build MainActivity.
     */
    private static Intent login(int role, String mobile, String password) {
        // screens an earlier account started are not the ones this login leads to
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return TestSupport.loginAs(role, mobile, password);
    }

    private static MainActivity tab(Intent main, String tag) {
        // Builds a new MainActivity each call, switches its tab host to the tab with the given tag
        // and runs the main looper until idle so the tab's fragment and its views exist before the
        // caller looks them up.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Reads a code bitmap as it is drawn (pure) or, like the camera screen, by finding it in the picture. */
    private static String decode(Bitmap qr, boolean pure) throws Exception {
        // Pixels are copied row by row with the bitmap width as stride, so pixels[y * width + x]
        // holds the colour at (x, y); RGBLuminanceSource turns them into grey levels and
        // HybridBinarizer into black and white. PURE_BARCODE true reads the image as the bare
        // code, false makes the reader search for the finder patterns as it would in a camera
        // picture; if no code is found, a ReaderException is thrown to the caller.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, pure)).getText();
    }

    /** A camera frame (NV21) that shows the code in the middle of a white page. */
    private static byte[] frame(Bitmap qr, int width, int height) {
        // An NV21 frame holds width*height luma bytes followed by width*height/2 interleaved
        // chroma bytes; luma is filled white and chroma with 128 so the frame has no colour.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        // The code is scaled to a square 20 pixels smaller than the shorter side, placed 10 rows
        // down and centred across; for a 640x480 preview the square is 460 wide, covering rows 10
        // to 469 and columns 90 to 549 of a 460800-byte frame.
        int side = Math.min(width, height) - 20;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Nearest-neighbour sampling maps each frame pixel back to a bitmap pixel; the low
                // byte (blue) is thresholded at 128 to pure black or white, enough for a
                // black-and-white code.
                int pixel = qr.getPixel(x * qr.getWidth() / side, y * qr.getHeight() / side);
                data[(y + 10) * width + x + (width - side) / 2] = (byte) ((pixel & 0xff) < 128 ? 0 : 255);
            }
        }
        return data;
    }

    private static int rows(ListView list) {
        // A list with headers or footers reports them in its adapter's count, so they are
        // subtracted to leave only data rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the swipe-menu item of a row of a swipe-menu list. */
    private static void menu(ListView list, int position, int item) {
        // getView with no recycled view builds a fresh row from the adapter; the click relies on
        // the row's second child holding the menu buttons in order, item 0 being the first.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        ((ViewGroup) row.getChildAt(1)).getChildAt(item).performClick();
    }

    @Test
    public void doctorNumDecodesWhatItEncodesAndRefusesOtherLengths() {
        // Every id must encode to 13 characters and decode back to its number; ids of up to eight
        // digits are accepted, and 100000000 (nine digits) encodes to null.
        DoctorNum num = DoctorNum.getInstance();
        for (String id : new String[] {"1", "1002", "99999999", "10203040"}) {
            String code = num.encryptDoctorID(id);
            assertEquals(13, code.length());
            assertEquals(String.valueOf(Integer.parseInt(id)), num.decodeDoctorID(code));
        }
        assertNull(num.encryptDoctorID("100000000"));
        // A code with its first character cut off (12 characters) decodes to null, and so does a
        // 13-character string that encryptDoctorID did not produce.
        assertNull(num.decodeDoctorID(num.encryptDoctorID("1002").substring(1)));
        assertNull(num.decodeDoctorID("nuzad00001002"));
    }

    @Test
    public void motherScansTheDoctorsQrCodeBindsAndSeesHerDoctorsCard() throws Exception {
        Intent doctorMain = login(1, DOCTOR, "secret2");
        Bitmap qr = null;
        String code = null;
        // each showing draws a new code; zxing's finder misplaces a few in a thousand of its own perfect drawings,
        // so a code it can't find in the picture is shown again, as the doctor would reopen the tab
        for (int shown = 0; code == null && shown < 5; shown++) {
            qr = ((BitmapDrawable) ((ImageView) tab(doctorMain, "QR").findViewById(R.id.ic_qr_code)).getDrawable()).getBitmap();
            try {
                code = decode(qr, false);
            } catch (ReaderException e) {
                code = null;
            }
        }
        // The code drawn on the doctor's QR tab has to decode to his store id.
        assertEquals(mDoctor.mId, DoctorNum.getInstance().decodeDoctorID(code));

        Intent main = login(0, MOTHER, "secret1");
        // A back-facing camera is registered at index 0 so the capture screen has a camera to
        // open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("backTitle", R.string.activity_main_tabhost_me)).setup().get();
        // The preview SurfaceView is the first child of the content root's first child; the fake
        // holder creates no surface by itself, so every registered callback is told one was
        // created, which runs the screen's own surfaceCreated handling.
        SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The screen's camera is read from its private mCamera field; its preview size sets the
        // frame dimensions, and the fake frame is fed through the screen's preview callback.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(qr, size.width, size.height));
        // A found code starts BindDoctorInfoActivity with the decoded text in the "result" extra,
        // exactly the text read from the doctor's tab.
        Intent scanned = shadowOf(capture).getNextStartedActivity();
        assertEquals(BindDoctorInfoActivity.class.getName(), scanned.getComponent().getClassName());
        assertEquals(code, scanned.getStringExtra("result"));

        Activity bind = Robolectric.buildActivity(BindDoctorInfoActivity.class, scanned).setup().get();
        TestSupport.waitFor(() -> "张医生".equals(((TextView) bind.findViewById(R.id.tv_name)).getText().toString()));
        bind.findViewById(R.id.btn_bind).performClick();
        TestSupport.waitFor(bind::isFinishing);
        // Binding stores the doctor's client number in Constants, where later screens such as the
        // chat look for it.
        assertEquals(mDoctor.mClientNumber, Constants.strDoctorClientNum);

        // the "my doctor" row now opens the doctor's card with his code
        MainActivity me = tab(main, "ME");
        me.findViewById(R.id.layout_my_doctor).performClick();
        // The "my doctor" row opens the same card screen with "hideButton" set, so the bind button
        // is gone; the code on that card is read as a pure drawing and only its length is
        // compared.
        Intent card = shadowOf(me).getNextStartedActivity();
        assertEquals("hide", card.getStringExtra("hideButton"));
        Activity cardScreen = Robolectric.buildActivity(BindDoctorInfoActivity.class, card).setup().get();
        TestSupport.waitFor(() -> "张医生".equals(((TextView) cardScreen.findViewById(R.id.tv_name)).getText().toString()));
        assertEquals(View.GONE, cardScreen.findViewById(R.id.btn_bind).getVisibility());
        assertEquals(code.length(), decode(((BitmapDrawable) ((ImageView) cardScreen.findViewById(R.id.ic_qr_code))
                .getDrawable()).getBitmap(), true).length());
    }

    @Test
    public void babyListSearchesStarsOpensTheBabysCardAndUnbinds() throws Exception {
        BackendServer.store().register(0, "13800000003", "secret3", "赵妈妈");
        // Both mothers are bound to the doctor, the third account last, so with newest first she
        // is row 0.
        BackendServer.store().bindMobiles(MOTHER, DOCTOR);
        BackendServer.store().bindMobiles("13800000003", DOCTOR);
        login(1, DOCTOR, "secret2");
        Intent intent = new Intent().putExtra("doctorId", Constants.strMyInfoId).putExtra("backTitle", R.string.activity_main_tabhost_home);
        BabyListActivity babies = Robolectric.buildActivity(BabyListActivity.class, intent).setup().get();
        ListView list = babies.findViewById(R.id.list);
        TestSupport.waitFor(() -> rows(list) == 2);
        // newest binding first; star her
        assertEquals("赵妈妈", ((BindBabyGroup) list.getAdapter().getItem(0)).Name);
        // Stars the first row through its first swipe-menu button; the advanced search below finds
        // her by that mark.
        menu(list, 0, 0);
        // quick search by name
        EditText name = babies.findViewById(R.id.edt_search_mother_name);
        name.setText("李");
        // The name search runs on the keyboard's search action, not on text change, and leaves
        // only the other mother.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> rows(list) == 1 && "李妈妈".equals(((BindBabyGroup) list.getAdapter().getItem(0)).Name));
        // advanced search: starred ones
        ((ActionBarView) babies.getActionBar().getCustomView()).getRightText().performClick();
        Intent searchIntent = shadowOf(babies).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(BabyAdvancedSearchActivity.class, searchIntent).setup().get();
        search.findViewById(R.id.baby_search_has_mark_btn).performClick();
        search.findViewById(R.id.btn_search).performClick();
        shadowOf(babies).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        TestSupport.waitFor(() -> rows(list) == 1 && "赵妈妈".equals(((BindBabyGroup) list.getAdapter().getItem(0)).Name));
        // her card, with the way to her records and to a chat with her
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent cardIntent = shadowOf(babies).getNextStartedActivity();
        Activity card = Robolectric.buildActivity(BabyInfoActivity.class, cardIntent).setup().get();
        TestSupport.waitFor(() -> "13800000003".equals(((TextView) card.findViewById(R.id.tv_mobile)).getText().toString()));
        card.findViewById(R.id.layout_record).performClick();
        assertEquals(PagerRecordActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        card.findViewById(R.id.layout_online_ask).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(BackendServer.store().accountByMobile("13800000003").mClientNumber, chat.getStringExtra("toNumber"));
        // unbind her: the list has only the other mother from then on
        menu(list, 0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
        assertEquals(0, rows(list));
        // the unbind request goes out on its own; give the local server a moment
        Thread.sleep(1000);
        // A new list screen, loaded from the server, must show only the mother who is still bound.
        ListView again = Robolectric.buildActivity(BabyListActivity.class, intent).setup().get().findViewById(R.id.list);
        TestSupport.waitFor(() -> rows(again) == 1 && "李妈妈".equals(((BindBabyGroup) again.getAdapter().getItem(0)).Name));
    }

    @Test
    public void babysCardTakesAJaundiceTapBeforeHerDetailsArrive() {
        BackendServer.store().bindMobiles(MOTHER, DOCTOR);
        login(1, DOCTOR, "secret2");
        Store.Account mother = BackendServer.store().accountByMobile(MOTHER);
        // Only create() is run, so the card has not started loading; the first tap on jaundice
        // statistics comes before the baby's details arrive, and only the tap after the mobile
        // number shows must start the statistics screen with the baby's id.
        Activity card = Robolectric.buildActivity(BabyInfoActivity.class, new Intent().putExtra("doctorId", Constants.strMyInfoId)
                .putExtra("UserInfoId", mother.mId).putExtra("BabyInfoId", mother.mBaby.BabyInfoId)).create().get();
        card.findViewById(R.id.layout_jaundice_statistics).performClick();
        TestSupport.waitFor(() -> MOTHER.equals(((TextView) card.findViewById(R.id.tv_mobile)).getText().toString()));
        card.findViewById(R.id.layout_jaundice_statistics).performClick();
        assertEquals(mother.mBaby.BabyInfoId, TestSupport.nextStarted(card, JaundiceStatisticsActivity.class).getStringExtra("BabyInfoId"));
    }

    @Test
    public void doctorBindsAColleagueByHisCodeAndFindsHimInTheList() {
        Store.Account colleague = BackendServer.store().register(1, "13900000004", "secret4", "王医生");
        // he has used the app: his IM account is open
        login(1, "13900000004", "secret4");
        login(1, DOCTOR, "secret2");
        // The bind screen is given the colleague's encrypted id as the "result" extra, the same
        // form the scanner passes on.
        Activity bind = Robolectric.buildActivity(BindDoctorInfoActivity.class,
                new Intent().putExtra("result", DoctorNum.getInstance().encryptDoctorID(colleague.mId))).setup().get();
        TestSupport.waitFor(() -> "王医生".equals(((TextView) bind.findViewById(R.id.tv_name)).getText().toString()));
        bind.findViewById(R.id.btn_bind).performClick();
        TestSupport.waitFor(bind::isFinishing);

        Activity doctors = Robolectric.buildActivity(DoctorListActivity.class,
                new Intent().putExtra("backTitle", R.string.activity_main_tabhost_home)).setup().get();
        ListView list = ((PullToRefreshListView) doctors.findViewById(R.id.list)).getRefreshableView();
        TestSupport.waitFor(() -> rows(list) == 1);
        // The first data row sits after the pull-to-refresh list's headers, so the header count is
        // its adapter position.
        BindDoctorGroup item = (BindDoctorGroup) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("王医生", item.DoctorName);
        // his card; "online ask" opens the chat with his IM account
        Activity card = Robolectric.buildActivity(DoctorInfoActivity.class, new Intent().putExtra("Item", item)).setup().get();
        // The card may not have the colleague's data yet, so online ask is tapped again on each
        // poll until a started chat carries his client number.
        TestSupport.waitFor(() -> {
            card.findViewById(R.id.layout_online_ask).performClick();
            Intent chat = shadowOf(card).getNextStartedActivity();
            return chat != null && colleague.mClientNumber.equals(chat.getStringExtra("toNumber"));
        });
    }

    @Test
    public void stoolStatisticsListAndDelete() {
        // Two stool records are added straight in the store; the one added second must come first
        // in the list.
        DoctorMethods.addShitPhotoRecord(BackendServer.store(), mDoctor.mId, "黄色", "5", "正常");
        DoctorMethods.addShitPhotoRecord(BackendServer.store(), mDoctor.mId, "白陶土色", "1", "不正常");
        login(1, DOCTOR, "secret2");
        Activity stats = Robolectric.buildActivity(DoctorShitStatisticsActivity.class).setup().get();
        ListView list = stats.findViewById(R.id.doctor_shit_list);
        TestSupport.waitFor(() -> rows(list) == 2);
        // newest first
        assertEquals("不正常", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_value)).getText().toString());
        // Deleting row 0 through its first swipe-menu button must remove it both from the store
        // and from the list.
        menu(list, 0, 0);
        TestSupport.waitFor(() -> BackendServer.store().records("ShitPhotoRecords", mDoctor.mId).size() == 1);
        assertEquals(1, rows(list));
    }

    @Test
    public void myPatientsRowOpensTheMothersStatistics() {
        BackendServer.store().bindMobiles(MOTHER, DOCTOR);
        MainActivity me = tab(login(1, DOCTOR, "secret2"), "ME");
        me.findViewById(R.id.layout_my_patient).performClick();
        Intent intent = shadowOf(me).getNextStartedActivity();
        assertEquals(RelativeMotherActivity.class.getName(), intent.getComponent().getClassName());
        Activity stats = Robolectric.buildActivity(RelativeMotherActivity.class, intent).setup().get();
        // With one mother bound, the all-mothers count on the statistics screen reads "1".
        TestSupport.waitFor(() -> "1".equals(((TextView) stats.findViewById(R.id.rm_num_all_mother_count)).getText().toString()));
    }

    @Test
    public void motherChoosesAnExpertHospitalAndIsAskedToPay() {
        login(0, MOTHER, "secret1");
        ActivityController<DoctorExpertListActivity> controller = Robolectric.buildActivity(DoctorExpertListActivity.class,
                new Intent().putExtra("VideoId", "v100").putExtra("backTitle", R.string.activity_main_tabhost_home)).setup();
        ListView list = ((PullToRefreshListView) controller.get().findViewById(R.id.doctor_expert_list)).getRefreshableView();
        // The expert list shows three hospitals; the second data row is clicked, its adapter
        // position being the header count plus one.
        TestSupport.waitFor(() -> rows(list) == 3);
        list.performItemClick(list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list), list.getHeaderViewsCount() + 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pay_btn).performClick();
        // A one-element array holds the intent so the waiting lambda can set it; the payment
        // request is started from the application, not from the list screen.
        Intent[] wechat = new Intent[1];
        TestSupport.waitFor(() -> (wechat[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The order recorded for the mother must name hospital 201 and the video id passed to the
        // list.
        JsonObject order = BackendServer.store().records("DiagnosticOrders", BackendServer.store().accountByMobile(MOTHER).mId).get(0);
        assertEquals(201, order.get("HospId").getAsInt());
        assertEquals("v100", order.get("FileId").getAsString());
        // WeChat answers through the app's entry screen: not paid
        Robolectric.buildActivity(WXPayEntryActivity.class, wechat[0]).setup();
        controller.pause().resume();
        assertEquals(-2, Constants.iMsgPayReturnCode);
        assertEquals(0, order.get("IsPaid").getAsInt());
    }
}
