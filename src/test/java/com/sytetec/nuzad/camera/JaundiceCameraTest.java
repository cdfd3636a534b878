/*
 * Drives the jaundice and stool photo screens, the detect screen that another app opens with a
 * token, the result screens, the payment prompts and a doctor's photo album, against the backend
 * replacement. Every test starts from setUp: an empty server, one back camera offering only
 * 1280x720, and a registered mother whose baby was born fifty hours earlier. Synthetic frames are
 * built by frame, fill and nv21 from the screen's own scan-box fields and pushed through feed.
 * open plays the system's surface callback so the preview runs, and checkAndUpload takes a screen
 * from capture through upload. Tests that upload must call TestSupport.loginAs before opening a
 * screen; token also reads the login's stored token.
 */
package com.sytetec.nuzad.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import server.BackendServer;
import server.Store;

/** The photo checks, fed frames made here through Robolectric's camera (1280x720 preview). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImageJpeg.class)
public class JaundiceCameraTest {

    /**
     * The mother's mobile also names the shared-preferences file that token() reads after a login.
     */
    static final String MOTHER = "13800000401";
    static final int W = 1280;
    static final int H = 720;
    static final int SKIN = 0xEBC878;          // 略黄的皮肤 (235,200,120)
    static final int STOOL = 0xC8961E;         // 金黄色大便 (200,150,30)
    /**
     * Patch kinds in row-major order over the 2 x 5 card: 0 grey reference, 1 yellow; the six
     * yellows take increasing depth as frame() walks them.
     */
    static final int[] TYPES = {0, 0, 1, 1, 0, 1, 1, 0, 1, 1};

    @Before
    public void setUp() {
        TestSupport.freshServer();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera c = Camera.open(0);
        // The supported preview and picture sizes are set to W x H alone; every frame built here
        // has exactly that size.
        Camera.Parameters p = c.getParameters();
        p.set("preview-size-values", W + "x" + H);
        p.set("picture-size-values", W + "x" + H);
        c.setParameters(p);
        c.release();
        Store.Account m = BackendServer.store().register(0, MOTHER, "pw", "妈妈");
        // The baby's birth time is set 50 hours back, formatted with Locale.US so the digits stay
        // ASCII; anotherAppGetsTheValueBackThroughItsToken overwrites it with five hours for a
        // different risk band.
        m.mBaby.Birthday = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(System.currentTimeMillis() - 50 * 3600000L);
    }

    static Object field(Object o, String name) {
        try {
            // Only fields declared on the object's own class are found; a missing name fails the
            // test with an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a camera screen: the system creates its surface, the camera starts previewing. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        SurfaceView view = c.get().findViewById(R.id.capture_preview);
        SurfaceHolder holder = view.getHolder();
        // Robolectric's fake holder fires no callbacks by itself, so each registered callback gets
        // surfaceCreated here, which is what starts the camera.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return c;
    }

    static ShadowCamera camera(Activity a) {
        // The camera field is read on each call, so after a screen reopens its camera the helper
        // still reaches the current one.
        return shadowOf((Camera) field(a, "camera"));
    }

    /**
     * A landscape NV21 frame: the background colour everywhere and, in the upper part of the
     * screen's scan box, a white colour card with 2 x 5 patches (grey references and yellows of
     * rising depth).
     */
    static byte[] frame(Activity a, int background, boolean card) {
        int s = (Integer) field(a, "iBoxWidth");
        int bx = (Integer) field(a, "iYOffset");
        // Portrait box offsets to landscape frame coordinates: iYOffset becomes x, and y = H -
        // iXOffset - s counts iXOffset up from the frame's bottom.
        int by = H - (Integer) field(a, "iXOffset") - s;
        int[] rgb = new int[W * H];
        java.util.Arrays.fill(rgb, background);
        if (card) {
            // With box width s = 500 the card starts (50, 20) into the box and each cell is 80 x
            // 50, giving a 400 x 100 card.
            int cx = bx + s / 10, cy = by + s / 25, cw = s * 8 / 10 / 5, ch = s / 5 / 2;
            fill(rgb, cx, cy, cw * 5, ch * 2, 0xFAFAFA);
            int level = 0;
            for (int i = 0; i < 10; i++) {
                int colour = 0x6E6E6E;
                if (TYPES[i] == 1) {
                    int l = 3 * ++level;
                    // For the six yellows l runs 3, 6, ..., 18: l = 3 gives (250, 229, 173), l =
                    // 18 gives (250, 199, 38), each channel still within 0-255.
                    colour = (250 << 16) | ((235 - 2 * l) << 8) | (200 - 9 * l);
                }
                // Each patch covers the middle 70% of its cell with a 15% inset: an 80 x 50 cell
                // holds a 56 x 35 patch at (12, 7).
                fill(rgb, cx + (i % 5) * cw + cw * 15 / 100, cy + (i / 5) * ch + ch * 15 / 100, cw * 7 / 10, ch * 7 / 10, colour);
            }
        }
        return nv21(rgb);
    }

    static void fill(int[] rgb, int x0, int y0, int w, int h, int colour) {
        // No clamping here: every rectangle must lie inside the W x H frame, or the index runs off
        // the array.
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                rgb[y * W + x] = colour;
            }
        }
    }

    static byte[] nv21(int[] rgb) {
        // NV21 layout: W*H luma bytes, then one interleaved V,U pair per 2 x 2 block, W*H/2 bytes,
        // so 1.5 bytes a pixel.
        byte[] out = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int p = rgb[y * W + x], r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
                // Full-range BT.601 weights; the cast keeps the low 8 bits, so a luma above 127 is
                // stored as a negative byte holding the same unsigned value, e.g. SKIN gives 201.
                out[y * W + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                // Chroma is sampled once per 2 x 2 block, from its top-left pixel.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Each chroma row holds W bytes, W/2 pairs, and an even x lands on the first
                    // byte of its block's pair; V comes first, then U, as NV21 requires.
                    int uv = W * H + (y >> 1) * W + x;
                    // A neutral grey such as 0x808080 gives V = U = 128, since each set of chroma
                    // weights sums to zero.
                    out[uv] = (byte) Math.round(128 + 0.5 * r - 0.4187 * g - 0.0813 * b);
                    out[uv + 1] = (byte) Math.round(128 - 0.1687 * r - 0.3313 * g + 0.5 * b);
                }
            }
        }
        return out;
    }

    static void feed(Activity a, byte[] frame, int times) {
        for (int i = 0; i < times; i++) {
            // Each call hands the same byte array to the screen's preview callback, as one camera
            // frame would arrive.
            camera(a).invokePreviewCallback(frame);
        }
    }

    /** The logged-in mother's access token, as another app hands it to the detect screen. */
    static String token() {
        // Gson returns null for the absent string, so this needs a prior loginAs for MOTHER; the
        // stored JSON is parsed as a TokenItem and only its access token is returned.
        return new com.google.gson.Gson().fromJson(RuntimeEnvironment.getApplication().getSharedPreferences(MOTHER, 0)
                .getString(com.sytetec.nuzad.Constants.Token, null), com.sytetec.nuzad.http.item.TokenItem.class).accessToken;
    }

    static int colour(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    static List<JsonObject> photos() {
        // The records are looked up by the mother's baby id, so a photo saved for another baby is
        // not counted.
        return BackendServer.store().records("JaundiceInfos", BackendServer.store().accountByMobile(MOTHER).mBaby.BabyInfoId);
    }

    @Test
    public void motherChecksJaundiceFromFramesAndSeesTheResult() {
        // Set on the stored account before loginAs, whose start-up screen fetches the account's
        // data.
        BackendServer.store().accountByMobile(MOTHER).mUserSet.addProperty("UserSource", "online");
        TestSupport.loginAs(0, MOTHER, "pw");
        ActivityController<JaundiceCameraActivity> c = open(JaundiceCameraActivity.class, new Intent());
        final JaundiceCameraActivity a = c.get();
        // Four good frames keep the preview running; checkAndUpload then feeds five more, the
        // first of which completes the run of five.
        feed(a, frame(a, SKIN, true), 4);
        assertTrue(camera(a).isPreviewing());
        checkAndUpload(a, SKIN);                                     // 第五帧合格：自动拍照，选额头，上传
        assertFalse(camera(a).isPreviewing());
        // The photo file is written through the ShadowYuvImageJpeg shadow named in @Config; a
        // non-empty file shows the capture was saved.
        assertTrue(new java.io.File((String) field(a, "strSaveImgName")).length() > 0);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultAty.class.getName(), result.getComponent().getClassName());

        JsonObject rec = photos().get(0);
        assertEquals("2", rec.get("MeasurementType").getAsString());
        // Position 1 follows the head button that checkAndUpload presses for skin frames.
        assertEquals(1, rec.get("Position").getAsInt());
        float value = Float.parseFloat(rec.get("JaundiceValue").getAsString());
        // The value on the result screen must be the one the server stored, within 0.001.
        assertEquals(value, result.getFloatExtra("ResultValue", -1), 0.001);
        assertTrue("value " + value, value > 5 && value < 9);       // 皮肤黄色度在 6 与 9 mg/dL 的色块之间

        Activity r = Robolectric.buildActivity(ResultAty.class, result).setup().get();
        assertEquals(rec.get("JaundiceValue").getAsString(), ((TextView) r.findViewById(R.id.result_value)).getText().toString());
        r.findViewById(R.id.btn_umoll).performClick();
        // The expected text is value × 17.1 formatted as "0.0" in the default locale; for 8.0
        // mg/dL that is "136.8".
        assertEquals(new java.text.DecimalFormat("0.0").format(value * 17.1f), ((TextView) r.findViewById(R.id.result_value)).getText().toString());
    }

    /** Five good frames in a row capture; a frame failing a check breaks the run and its label turns red. */
    @Test
    public void captureNeedsFiveGoodFramesInARowAndAGuestIsSentToLogin() {
        ActivityController<JaundiceCameraActivity> c = open(JaundiceCameraActivity.class, new Intent());
        final JaundiceCameraActivity a = c.get();
        byte[] good = frame(a, SKIN, true);
        feed(a, good, 4);
        // Grey ground with the card present: the frame fails the skin check and ends the run of
        // good frames.
        feed(a, frame(a, 0x808080, true), 1);                        // 有卡无皮肤
        // 0xFFFF0000 is opaque red as an ARGB int; getCurrentTextColor returns that form.
        assertEquals(0xFFFF0000, ((TextView) a.findViewById(R.id.camera_skin)).getCurrentTextColor());
        feed(a, good, 4);
        // A dark ground with the bright card fails the brightness check instead, again breaking
        // the run.
        feed(a, frame(a, 0x101010, true), 1);                        // 逆光：整体暗而卡面过曝
        assertEquals(0xFFFF0000, ((TextView) a.findViewById(R.id.camera_brightness)).getCurrentTextColor());
        feed(a, good, 4);
        // Only four good frames have followed the last bad one, so capture has not happened yet.
        assertTrue(camera(a).isPreviewing());
        feed(a, good, 1);
        assertFalse(camera(a).isPreviewing());
        // Opaque green: after the fifth good frame in a row, the skin label shows the check
        // passed.
        assertEquals(0xFF00FF00, ((TextView) a.findViewById(R.id.camera_skin)).getCurrentTextColor());

        a.findViewById(R.id.btn_body_face).performClick();
        // No loginAs in this test, so the upload button leads to the login prompt instead of an
        // upload.
        a.findViewById(R.id.bottom_right_button2).performClick();    // 未登录：登录提示
        ShadowDialog.getLatestDialog().findViewById(R.id.goto_register).performClick();
        assertEquals(com.sytetec.nuzad.ui.activity.LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The band of a value: below RiskLow normal, below RiskMiddle high, else higher. */
    @Test
    public void resultBandFollowsTheRiskThresholds() {
        // Expected texts use the same resource strings and thresholds as the intents below, so the
        // test follows the resources' wording.
        String[] expect = {
                String.format(RuntimeEnvironment.getApplication().getString(R.string.normal_result_risk), 11.0f),
                String.format(RuntimeEnvironment.getApplication().getString(R.string.high_result_risk), 11.0f, 13.2f),
                String.format(RuntimeEnvironment.getApplication().getString(R.string.higher_result_risk), 13.2f)};
        // Values sit on the thresholds: 10.9 is below RiskLow, 11.0 equals it and so lands in the
        // middle band, and 13.2 equals RiskMiddle and so lands in the top band.
        float[] values = {10.9f, 11.0f, 13.2f};
        for (int i = 0; i < 3; i++) {
            Intent in = new Intent(RuntimeEnvironment.getApplication(), ResultAty.class)
                    .putExtra("ResultValue", values[i]).putExtra("RiskLow", 11.0f).putExtra("RiskMiddle", 13.2f);
            Activity r = Robolectric.buildActivity(ResultAty.class, in).setup().get();
            assertEquals(expect[i], ((TextView) r.findViewById(R.id.result_range)).getText().toString());
            r.findViewById(R.id.introduction_jaundice).performClick();       // 风险说明页
            // Each band's screen opens the same explanation page, named "risk.htm".
            assertEquals("risk.htm", shadowOf(r).getNextStartedActivity().getStringExtra("name"));
        }
    }

    /** Where the locale writes decimals with a comma, both result screens open and convert to μmol/L. */
    @Test
    public void resultScreensOpenWhereDecimalsHaveAComma() {
        Locale before = Locale.getDefault();
        // The default locale is shared by the whole JVM, so the finally block restores it for
        // later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Intent in = new Intent(RuntimeEnvironment.getApplication(), ResultAty.class)
                    .putExtra("ResultValue", 8.04f).putExtra("RiskLow", 11.0f).putExtra("RiskMiddle", 13.2f);
            Activity r = Robolectric.buildActivity(ResultAty.class, in).setup().get();
            r.findViewById(R.id.btn_umoll).performClick();
            // "136,8" equals 8.0 × 17.1, not 8.04 × 17.1 (137.484): the screen converts the
            // one-decimal value, and the German format writes a comma.
            assertEquals("136,8", ((TextView) r.findViewById(R.id.result_value)).getText().toString());
            in = new Intent(RuntimeEnvironment.getApplication(), JaundiceResultActivity.class).putExtra("JaundiceValue", 8.04f)
                    .putExtra("JaundiceShowType", 0).putExtra("RiskLow", 11.0f).putExtra("RiskMiddle", 13.2f);
            Activity j = Robolectric.buildActivity(JaundiceResultActivity.class, in).setup().get();
            j.findViewById(R.id.btn_umoll).performClick();
            assertEquals("136,8", ((TextView) j.findViewById(R.id.result_value)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The skin frame and the colour-card boxes are drawn over the view's own image, not under it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesAreDrawnOverTheViewsImage() {
        SkinView skin = new SkinView(RuntimeEnvironment.getApplication(), null);
        skin.setRectColor(new int[] {1, 1, 1, 1});
        skin.setSKinRect(new android.graphics.Rect(0, 0, 160, 160));
        ColorCardView card = new ColorCardView(RuntimeEnvironment.getApplication(), null);
        int[] boxes = new int[40];
        // Forty zeros with only the first box's third and fourth entries at 160, giving one box
        // whose left edge passes through x = 3.
        boxes[2] = boxes[3] = 160;
        card.setSKinRect(boxes, 256, 256, 0);
        for (android.widget.ImageView v : new android.widget.ImageView[] {skin, card}) {
            // An opaque blue image fills the whole view, so a pixel that still reads pure blue on
            // the left edge means the frame was hidden under the image.
            v.setImageDrawable(new android.graphics.drawable.ColorDrawable(0xFF0000FF));
            v.layout(0, 0, 160, 160);
            Bitmap b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
            v.draw(new android.graphics.Canvas(b));
            assertTrue(Integer.toHexString(b.getPixel(3, 80)), b.getPixel(3, 80) != 0xFF0000FF);     // 框的左边
        }
    }

    /** Uploads the captured check (body part head) and waits for the screen's next step. */
    static void checkAndUpload(final Activity a, int background) {
        // A freshly opened screen needs exactly these five good frames to capture; on a screen
        // already fed four, the first of them completes the run.
        feed(a, frame(a, background, true), 5);
        // The stool screen is uploaded without a body part, so only skin frames choose the head.
        if (background == SKIN) {
            a.findViewById(R.id.btn_body_head).performClick();
        }
        // The current dialog is kept so a newly shown one, such as a pay prompt or a failure
        // message, counts as the screen's next step.
        final Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.bottom_right_button2).performClick();
        // peekNextStartedActivity leaves the intent queued, so callers can still take it with
        // getNextStartedActivity.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != before);
    }

    /** Retaking while an upload is on its way: its late reply opens no result screen and no dialog. */
    @Test
    public void retakeDuringAnUploadDropsItsLateReply() {
        TestSupport.loginAs(0, MOTHER, "pw");
        for (Activity a : new Activity[] {open(JaundiceCameraActivity.class, new Intent()).get(),
                open(JaundiceCameraActivity.class, new Intent().putExtra("IsFaeces", true)).get(),
                open(JaundiceDetectActivity.class, new Intent().putExtra("token", token())).get()}) {
            // The stool screen gets the stool colour and the other two get skin, so each one
            // reaches its capture.
            feed(a, frame(a, a.getIntent().hasExtra("IsFaeces") ? STOOL : SKIN, true), 5);
            a.findViewById(R.id.btn_body_head).performClick();
            Dialog before = ShadowDialog.getLatestDialog();
            a.findViewById(R.id.bottom_right_button2).performClick();
            // Retake is pressed straight after upload, before any reply has been let in on the
            // main looper.
            a.findViewById(R.id.bottom_left_button2).performClick();    // 重拍，上传的回复还没到
            // drainReplies lets every pending reply arrive, so the checks below see the late
            // replies.
            TestSupport.drainReplies();
            assertEquals(null, shadowOf(a).peekNextStartedActivity());
            assertTrue(ShadowDialog.getLatestDialog() == before);
        }
        // The uploads still reached the server: two records are stored under JaundiceInfos for the
        // baby.
        assertEquals(2, photos().size());
    }

    /** Leaving a screen before anything is detected stops its "detecting..." thread. */
    @Test
    public void leavingBeforeADetectionStopsTheEllipsisThread() throws InterruptedException {
        ActivityController<?>[] screens = {open(JaundiceCameraActivity.class, new Intent()),
                open(JaundiceDetectActivity.class, new Intent().putExtra("token", "t"))};
        for (ActivityController<?> c : screens) {
            c.destroy();
        }
        // Real time passes before and after the main looper is idled, so a thread still running
        // after destroy would have posted again by the final check.
        Thread.sleep(600);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(1100);
        for (ActivityController<?> c : screens) {
            // Message code 0 on each screen's handler is the one checked; none may still be
            // queued.
            assertFalse(((android.os.Handler) field(c.get(), "handler")).hasMessages(0));
        }
    }

    /** On a camera with continuous focus for pictures only, each screen sets a focus mode the camera has. */
    @Test
    public void screensSetAFocusModeTheCameraSupports() {
        Camera cam = Camera.open(0);
        Camera.Parameters p = cam.getParameters();
        // The camera offers only auto and continuous-picture focus, and the screens opened
        // afterwards must pick one of them.
        p.set("focus-mode-values", "auto,continuous-picture");
        cam.setParameters(p);
        cam.release();
        for (Activity a : new Activity[] {open(JaundiceCameraActivity.class, new Intent()).get(),
                open(JaundiceDetectActivity.class, new Intent().putExtra("token", "t")).get()}) {
            Camera.Parameters set = ((Camera) field(a, "camera")).getParameters();
            // The failure message shows the focus mode the screen set.
            assertTrue(set.getFocusMode(), set.getSupportedFocusModes().contains(set.getFocusMode()));
        }
    }

    @Test
    public void afterTheFreeResultAMotherMayTryOnceAndThenIsAskedToPay() {
        BackendServer.store().accountByMobile(MOTHER).mUserSet.addProperty("UserSource", "online");
        TestSupport.loginAs(0, MOTHER, "pw");
        JaundiceCameraActivity a = open(JaundiceCameraActivity.class, new Intent()).get();
        // The first check for this account opens the result screen directly.
        checkAndUpload(a, SKIN);                                            // 免费的一次
        assertEquals(ResultAty.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a = open(JaundiceCameraActivity.class, new Intent()).get();
        checkAndUpload(a, SKIN);                                            // 付费提示，可试用
        // On the second check the pay dialog's cancel button offers the trial.
        TextView trial = ShadowDialog.getLatestDialog().findViewById(R.id.pay_confirm_cancel);
        assertEquals("试用", trial.getText().toString());
        trial.performClick();
        assertEquals(ResultAty.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The trial is recorded on the server asynchronously, so the test waits for the PhotoPay
        // record, keyed by the account id, to carry TrialUsed.
        TestSupport.waitFor(() -> BackendServer.store().records("PhotoPay",
                BackendServer.store().accountByMobile(MOTHER).mId).get(0).has("TrialUsed"));

        a = open(JaundiceCameraActivity.class, new Intent()).get();
        checkAndUpload(a, SKIN);                                            // 试用过了：只能付费
        Dialog pay = ShadowDialog.getLatestDialog();
        // With the trial used, the same button only cancels, and the other one leads to payment.
        assertEquals("取消", ((TextView) pay.findViewById(R.id.pay_confirm_cancel)).getText().toString());
        pay.findViewById(R.id.pay_confirm_goto_pay).performClick();
        Intent payment = shadowOf(a).getNextStartedActivity();
        assertEquals(com.sytetec.nuzad.ui.activity.PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // Each of the three checks was uploaded, including the one that ended at the pay prompt.
        assertEquals(3, photos().size());
    }

    @Test
    public void stoolCheckShowsItsColourClassAndSavesAStoolRecord() {
        TestSupport.loginAs(0, MOTHER, "pw");
        JaundiceCameraActivity a = open(JaundiceCameraActivity.class, new Intent().putExtra("IsFaeces", true)).get();
        checkAndUpload(a, STOOL);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertTrue(result.getBooleanExtra("IsFaeces", false));
        Activity r = Robolectric.buildActivity(ResultAty.class, result).setup().get();
        assertEquals("金黄色", ((TextView) r.findViewById(R.id.result_faeces_text)).getText().toString());
        assertEquals("正常", ((TextView) r.findViewById(R.id.result_faeces_note)).getText().toString());
        assertFalse(((TextView) r.findViewById(R.id.result_note)).getText().toString().contains("黄疸"));
        final String baby = BackendServer.store().accountByMobile(MOTHER).mBaby.BabyInfoId;
        // The stool record is saved asynchronously, so the test waits until exactly one exists
        // before reading its colour.
        TestSupport.waitFor(() -> BackendServer.store().records("ShitInfos", baby).size() == 1);
        assertEquals("金黄色", BackendServer.store().records("ShitInfos", baby).get(0).get("ShitColorId").getAsString());
    }

    @Test
    public void anotherAppGetsTheValueBackThroughItsToken() {
        // 出生 5 小时、皮肤更黄：落在高危一档
        BackendServer.store().accountByMobile(MOTHER).mBaby.Birthday = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(System.currentTimeMillis() - 5 * 3600000L);
        TestSupport.loginAs(0, MOTHER, "pw");
        ActivityController<JaundiceDetectActivity> c = open(JaundiceDetectActivity.class, new Intent().putExtra("token", token()));
        JaundiceDetectActivity a = c.get();
        // A yellower skin colour than SKIN, together with the five-hour age set above, gives the
        // risk value asserted below.
        checkAndUpload(a, 0xE6BE69);
        // The detect screen starts its result screen for a result, so the intent is taken from the
        // for-result queue.
        Intent shown = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(JaundiceResultActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<JaundiceResultActivity> rc = Robolectric.buildActivity(JaundiceResultActivity.class, shown).setup();
        rc.get().findViewById(R.id.btn_return).performClick();
        assertEquals("3", photos().get(0).get("Risk").getAsString());
        Intent back = shadowOf(rc.get()).getResultIntent();
        // The value comes back to the detect screen as a string extra and must match the stored
        // value within 0.001.
        assertEquals(photos().get(0).get("JaundiceValue").getAsFloat(), Float.parseFloat(back.getStringExtra("JaundiceValue")), 0.001);
        // Handing the result screen's reply to the detect screen makes it finish with its own
        // result code and pass the value on as the same string.
        shadowOf(a).receiveResult(shown, 20190315, back);
        assertEquals(20190313, shadowOf(a).getResultCode());
        assertEquals(back.getStringExtra("JaundiceValue"), shadowOf(a).getResultIntent().getStringExtra("JaundiceValue"));
    }

    /** The doctor's album of the baby's photo checks: values in either unit, tap opens the photo. */
    @Test
    public void doctorSeesTheBabysPhotoAlbumAndAnUnverifiedDoctorCannotUpload() {
        BackendServer.store().accountByMobile(MOTHER).mUserSet.addProperty("UserSource", "online");
        TestSupport.loginAs(0, MOTHER, "pw");
        JaundiceCameraActivity m = open(JaundiceCameraActivity.class, new Intent()).get();
        checkAndUpload(m, SKIN);
        JsonObject rec = photos().get(0);

        // Logging in as a doctor (role 1) with a new mobile creates that account, which has not
        // been verified.
        TestSupport.loginAs(1, "13900000402", "pw");
        String baby = BackendServer.store().accountByMobile(MOTHER).mBaby.BabyInfoId;
        final Activity g = Robolectric.buildActivity(com.sytetec.nuzad.gallery.GridViewActivity.class,
                new Intent().putExtra("BabyInfoId", baby).putExtra("backTitle", R.string.app_name)).setup().get();
        final android.widget.GridView grid = g.findViewById(R.id.gridview);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The GridView gets no layout pass by itself here, so it is measured and laid out to
        // create the first cell for getChildAt(0).
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        float v = rec.get("JaundiceValue").getAsFloat();
        assertEquals(v + " mg/dL", ((TextView) grid.getChildAt(0).findViewById(R.id.jaundiceValue)).getText().toString());
        // The action bar's right text switches the album's unit; idling lets the change run before
        // the grid is laid out again.
        g.getActionBar().getCustomView().findViewById(R.id.right_text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // The expected μmol/L value is rounded to one decimal: 7.5 mg/dL gives 128.25,
        // Math.round(1282.5) = 1283, shown as 128.3.
        assertEquals(Math.round(v * 17.1f * 10f) / 10f + " μmol/L",
                ((TextView) grid.getChildAt(0).findViewById(R.id.jaundiceValue)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.gridimage).performClick();
        Intent preview = shadowOf(g).getNextStartedActivity();
        assertEquals(com.sytetec.nuzad.gallery.PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        // The preview screen only has to open with the intent the album sent.
        Robolectric.buildActivity(com.sytetec.nuzad.gallery.PreviewImageActivity.class, preview).setup();

        // 未认证的医生给妈妈拍：上传前提示去认证
        JaundiceCameraActivity d = open(JaundiceCameraActivity.class, new Intent().putExtra("BabyInfoId", baby)).get();
        feed(d, frame(d, SKIN, true), 5);
        d.findViewById(R.id.btn_body_head).performClick();
        d.findViewById(R.id.bottom_right_button2).performClick();
        // The unverified doctor gets the dialog pointing to identification instead of an upload.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.goto_identification));
        // Still only the mother's record: the doctor's capture was never uploaded.
        assertEquals(1, photos().size());
    }

    @Test
    public void helpAndKnowledgePagesOpen() {
        TestSupport.loginAs(0, MOTHER, "pw");
        Activity help = Robolectric.buildActivity(CameraHelpAty.class, new Intent().putExtra("IsFaeces", true)).setup().get();
        help.findViewById(R.id.camera_help_layout).performClick();
        // A tap anywhere on the help layout closes the help screen.
        assertTrue(help.isFinishing());
        final Activity intro = Robolectric.buildActivity(JaundiceIntroductionAty.class,
                new Intent().putExtra("Name", "黄疸知识").putExtra("title", "黄疸知识")).setup().get();
        // The introduction text arrives asynchronously, so the test waits until it is filled.
        TestSupport.waitFor(() -> ((TextView) intro.findViewById(R.id.content)).getText().length() > 0);
        // The introduction screen only has to open with a result value; nothing is asserted on it.
        Robolectric.buildActivity(IntroductionAty.class, new Intent().putExtra("ResultValue", 8.5f)).setup();
    }
}
