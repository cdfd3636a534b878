/*
 * Tests the colour-card code scan screen when the detector reads no code from the frames: after
 * enough frames the manual-entry view appears, and a typed code finishes the screen with that code
 * as its result. setUp skips the test unless the JniDetectColorCard library is found on
 * java.library.path. It then empties the backend, grants the camera and storage permissions and
 * gives Robolectric one back camera sized 1280x720. frame draws a synthetic card into an RGB array
 * at the screen's own scan box, whose fields are read by reflection, and converts it with
 * JaundiceCameraTest.nv21 for the camera's preview callback.
 */
package com.sytetec.nuzad.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The colour-card code scan, fed frames made here through Robolectric's camera, with the
 * native detector stand-in the build makes (runs once that library is on java.library.path).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorCardCodeDetectTest {

    private static final int W = 1280;
    private static final int H = 720;
    /**
     * Patch kinds in row-major order over the card's 2 x 5 grid (indices 0-4 top row, 5-9 bottom):
     * 0 is a grey reference, 1 a yellow patch; the six 1s get yellows of rising depth.
     */
    private static final int[] TYPES = {0, 0, 1, 1, 0, 1, 1, 0, 1, 1};

    @Before
    public void setUp() {
        // An assumption failure marks the test skipped rather than failed, so builds without the
        // library still pass.
        Assume.assumeTrue("native detector stand-in not built", detectorBuilt());
        TestSupport.freshServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera c = Camera.open(0);
        Camera.Parameters p = c.getParameters();
        // Leaving W x H as the only supported preview and picture size keeps the screen's frames
        // the size that frame() builds.
        p.set("preview-size-values", W + "x" + H);
        p.set("picture-size-values", W + "x" + H);
        c.setParameters(p);
        c.release();
    }

    @Test
    public void withoutAnOcrReadTheCodeIsTypedAfterTenFrames() {
        ColorCardCodeDetectActivity scan = Robolectric.buildActivity(ColorCardCodeDetectActivity.class).setup().get();
        SurfaceView view = scan.findViewById(R.id.capture_preview);
        // The fake surface holder calls no callbacks by itself, so the test plays the system's
        // part and starts the screen's preview.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());
        }
        // The screen's camera field is read only after surfaceCreated has run, since the preview
        // start comes from that callback.
        ShadowCamera camera = shadowOf((Camera) field(scan, "camera"));
        byte[] frame = frame(scan);
        View input = scan.findViewById(R.id.layout_input_code);
        // Eleven identical frames leave the manual-entry view hidden and the twelfth shows it; the
        // two asserts pin that exact boundary.
        for (int i = 0; i < 11; i++) {
            camera.invokePreviewCallback(frame);
        }
        assertEquals(View.INVISIBLE, input.getVisibility());
        camera.invokePreviewCallback(frame);
        assertEquals(View.VISIBLE, input.getVisibility());

        input.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_code)).setText("12345");
        // A five-digit code is refused with a toast and the dialog stays open, so the same
        // EditText can be filled again.
        dialog.findViewById(R.id.change_code_confirm).performClick();
        assertEquals("请输入正确的编码", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_code)).setText("998877665544");
        dialog.findViewById(R.id.change_code_confirm).performClick();
        assertTrue(scan.isFinishing());
        // The twelve-digit code is accepted: the screen finishes with this result code, the typed
        // code as "code", and "input" set to 1.
        assertEquals(19116, shadowOf(scan).getResultCode());
        assertEquals("998877665544", shadowOf(scan).getResultIntent().getStringExtra("code"));
        assertEquals(1, shadowOf(scan).getResultIntent().getIntExtra("input", 0));
    }

    private static boolean detectorBuilt() {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            // mapLibraryName adds the platform's prefix and suffix, so the same check works on
            // each OS; every path entry is tried.
            if (new File(dir, System.mapLibraryName("JniDetectColorCard")).isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A landscape NV21 frame: grey ground and, in the scan box, a white colour card with 2 x 5
     * patches (grey references and yellows of rising depth) and a printed code line below it.
     */
    private static byte[] frame(ColorCardCodeDetectActivity a) {
        int s = (Integer) field(a, "gBoxWidth");
        int bx = (Integer) field(a, "gYOffset");
        // The screen's portrait scan-box offsets become landscape frame coordinates: gYOffset is
        // the x, and gXOffset counts up from the frame's bottom, so y = H - gXOffset - s.
        int by = H - (Integer) field(a, "gXOffset") - s;
        int[] rgb = new int[W * H];
        Arrays.fill(rgb, 0x808080);
        // Card geometry from the box width s: with s = 500, the card starts 50 px right and 20 px
        // down of the box, and each patch cell is 80 x 50, giving a 400 x 100 white card.
        int cx = bx + s / 10, cy = by + s / 25, cw = s * 8 / 10 / 5, ch = s / 5 / 2;
        fill(rgb, cx, cy, cw * 5, ch * 2, 0xFAFAFA);
        int level = 0;
        for (int i = 0; i < 10; i++) {
            int colour = 0x6E6E6E;
            if (TYPES[i] == 1) {
                // Only yellow patches raise level, so the six yellows use l = 3, 6, ..., 18: l = 3
                // gives (250, 229, 173), l = 18 gives (250, 199, 38), and no channel drops below
                // zero.
                int l = 3 * ++level;
                colour = (250 << 16) | ((235 - 2 * l) << 8) | (200 - 9 * l);
            }
            // Each patch is inset 15% and takes 70% of its cell; with an 80 x 50 cell that is a 56
            // x 35 patch starting 12 px right and 7 px down of the cell.
            fill(rgb, cx + (i % 5) * cw + cw * 15 / 100, cy + (i / 5) * ch + ch * 15 / 100, cw * 7 / 10, ch * 7 / 10, colour);
        }
        for (int d = 0; d < 12; d++) {
            // Twelve dark bars 10 px below the card act as the printed code line; with a 400 px
            // card they are 16 px wide at steps of 33 px.
            fill(rgb, cx + d * cw * 5 / 12, cy + ch * 2 + 10, cw * 5 / 24, 20, 0x101010);
        }
        return JaundiceCameraTest.nv21(rgb);
    }

    private static void fill(int[] rgb, int x0, int y0, int w, int h, int colour) {
        // Both ranges are clamped to the frame, so a rectangle reaching past an edge is cut off
        // instead of writing outside the array.
        for (int y = Math.max(0, y0); y < Math.min(H, y0 + h); y++) {
            for (int x = Math.max(0, x0); x < Math.min(W, x0 + w); x++) {
                rgb[y * W + x] = colour;
            }
        }
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, so a field declared in a
            // superclass ends in an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
