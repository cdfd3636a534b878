/*
 * Scans a QR code from the camera preview. The SurfaceHolder callbacks open the camera once the
 * surface exists and release it when the surface goes, and every preview frame is handed to decode
 * until one yields text. After that, mFound drops later frames, and onScanned releases the camera,
 * passes the text and the incoming back-title id to BindDoctorInfoActivity and finishes. The
 * layout and the action bar are built in code, and the preview surface is resized to the aspect
 * ratio of the chosen preview size.
 */
package com.sytetec.nuzad.zxing;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.ui.activity.BindDoctorInfoActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫医生二维码。打开后摄像头预览，逐帧用 zxing 解码；认出二维码后把文本作为 "result"
 * （连同 "backTitle"）交给 BindDoctorInfoActivity，自己关闭。界面在代码里搭建：全屏预览 + 底部提示。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    /** 预览尺寸上限：够认二维码，又不让每帧解码太慢 */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    private ActionBarView mActionBarView;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mBackTitle;

    private final QRCodeReader mReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /** 已认出一个码，后面的帧不再处理 */
    private boolean mFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the caller passes no title. The same value goes to the action bar and is passed
        // on to the next screen.
        mBackTitle = getIntent().getIntExtra("backTitle", -1);
        // Decoded bytes are read as UTF-8, so text that is not ASCII comes out intact.
        mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        // Runs after mBackTitle is read, because it hands that value to ActionBarView.
        initActionBar();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mSurfaceView = new SurfaceView(this);
        root.addView(mSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView hint = new TextView(this);
        hint.setText(R.string.capture_scan_hint);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hintParams.bottomMargin = Util.dip2px(this, 40);
        root.addView(hint, hintParams);
        setContentView(root);

        mSurfaceHolder = mSurfaceView.getHolder();
        // The camera is not opened here: surfaceCreated opens it once the surface exists for
        // setPreviewDisplay.
        mSurfaceHolder.addCallback(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        mActionBarView = new ActionBarView(this);
        mActionBarView.setTitle(R.string.activity_capture_title);
        mActionBarView.setBackTitle(mBackTitle);
        mActionBarView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(mActionBarView);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 预览尺寸在打开相机时已定，表面尺寸变化不用处理
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        // releaseCamera checks for null, so it does nothing here when surfaceDestroyed has already
        // released the camera.
        releaseCamera();
        super.onDestroy();
    }

    private void openCamera() {
        // Drops any camera still held before opening again, so a second surfaceCreated does not
        // leave a camera open.
        releaseCamera();
        try {
            // With no argument, Camera.open returns the first back-facing camera, or null when the
            // device has none.
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new RuntimeException("no back-facing camera");
            }
            Camera.Parameters parameters = mCamera.getParameters();
            mPreviewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            // Continuous focus is set only where it is offered; otherwise the default mode stays.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            // Rotation affects only the on-screen preview. Frames passed to onPreviewFrame stay
            // landscape, which is why decode gets width and height unswapped.
            mCamera.setDisplayOrientation(90);   // 竖屏显示

            // 预览帧是横的，竖屏下按宽度铺满并保持比例
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            layoutParams.width = screenWidth;
            // Portrait height is the screen width scaled by the landscape ratio: a 1280x720
            // preview on a 1080-px-wide screen gives 1080*1280/720 = 1920 px.
            layoutParams.height = screenWidth * mPreviewSize.width / mPreviewSize.height;
            mSurfaceView.setLayoutParams(layoutParams);

            // The callback is set before startPreview, so the first frames already reach the
            // decoder.
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
            Toast.makeText(this, "相机打开失败，请重试", Toast.LENGTH_LONG).show();
            DialogUtil.showDialogCameraPermission(this);
        }
    }

    /** 不超过上限的最大预览尺寸 */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // Starts from the first entry and replaces it when a candidate fits the limit and either
        // the current best does not fit or the candidate is larger. With 2560x1440, 1280x720 and
        // 1920x1080 in that order: 2560x1440 is over the limit, 1280x720 replaces it, then
        // 1920x1080 (exactly the limit) replaces that. If nothing fits, the first entry is
        // returned.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            int bestPixels = best.width * best.height;
            if (pixels <= MAX_PREVIEW_PIXELS && (bestPixels > MAX_PREVIEW_PIXELS || pixels > bestPixels)) {
                best = size;
            }
        }
        return best;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing the callback first stops frames arriving while the camera shuts down.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // After a hit, later frames are skipped, so onScanned runs once per activity.
            if (mFound || data == null) {
                return;
            }
            String text = decode(data, mPreviewSize.width, mPreviewSize.height);
            if (text != null) {
                mFound = true;
                onScanned(text);
            }
        }
    };

    /** 解 NV21 帧的亮度平面；没认出码返回 null */
    private String decode(byte[] data, int width, int height) {
        // Uses the first width*height bytes of the NV21 frame, the luminance plane, with the whole
        // frame as the crop and no horizontal mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return mReader.decode(bitmap, mHints).getText();
        } catch (ReaderException e) {
            // A frame with no readable code gives null, and the next frame is tried.
            return null;
        } finally {
            // The reader is reused across frames, so it is reset after every attempt, hit or miss.
            mReader.reset();
        }
    }

    private void onScanned(String text) {
        // The camera is released before the next screen starts, so the preview stops first.
        releaseCamera();
        Intent intent = new Intent(this, BindDoctorInfoActivity.class);
        intent.putExtra("result", text);
        intent.putExtra("backTitle", mBackTitle);
        startActivity(intent);
        finish();
    }
}
