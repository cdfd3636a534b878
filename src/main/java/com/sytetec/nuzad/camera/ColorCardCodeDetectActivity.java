/*
 * Runs a portrait camera preview that reads a printed numeric code from a color card. Each NV21
 * preview frame goes to the native MyCameraAty detector, together with a scan box in image
 * coordinates that initLayout and initScanBox compute. The detector's status flags drive the
 * on-screen hints and the skin rectangle. When all three flags are 1, a second native call crops
 * the digits into pbNumImg2 for Tesseract. A code is accepted after five consecutive identical OCR
 * reads, or typed in by hand once enough frames have passed detection, and either way it is
 * returned through setResult before the activity finishes. The camera opens in surfaceCreated and
 * is released on surface loss, stop and destroy.
 */
package com.sytetec.nuzad.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ColorCardCodeDetectActivity extends Activity implements SurfaceHolder.Callback {

	private static final String LOG_TAG = "ColorCardCodeDetect";

	private MobileApplication mApp;

	/**
	 * onTouchEvent compares iSerialSucceedPreviewCnt against this value before starting a touch
	 * focus.
	 */
	private static int gPreviewSucceedThreshold = 5;

	/**
	 * Set in initializeCamera when continuous video focus is supported; mAutoFocus reads it to
	 * switch back to that mode after a touch focus.
	 */
	private boolean bContinuousFocus = false;

	private Dialog mDialog;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private Camera.Parameters parameters;
	private Camera.Size previewSize;

	private int iScreenWidth, iScreenHeight;
	/**
	 * Screen height over width, after the notch and navigation bar are subtracted.
	 * getPropPreviewSize compares it with preview width over height, because the landscape preview
	 * is shown rotated 90 degrees.
	 */
	private float fRate;
	private float fDensity;
	/**
	 * Half the amount by which the scaled preview surface is wider than the screen; it is
	 * subtracted from mapped x coordinates in onPreviewFrame.
	 */
	private int iScreenXOffset;

	/**
	 * Screen pixels per preview pixel in 8.8 fixed point (value times 256), so a mapped coordinate
	 * is (image * rate) >> 8.
	 */
	private int iYRate, iXRate;
	private Rect rtScanBox = new Rect();
	private Rect rtScanNumBox = new Rect();
	private Rect mRect = new Rect();
	private int[] iSkinRect = new int[4];
	/**
	 * Filled by jniDetectColorCardStool: index 0 nonzero means a region was found, indexes 1 and 2
	 * are passed as the brightness and sharpness flags, and index 4 is forwarded to
	 * jniOCRPreProcess2.
	 */
	private int[] iStatus = new int[5];
	private int[] iColorCardRect = new int[44];
	/**
	 * Set by jniOCRPreProcess2; index 0 equal to 1 means a digit strip was written to pbNumImg2
	 * and its bounds to iNum2Rect.
	 */
	private int[] iIsHasCode = new int[2];
	private int[] iNum1Rect = new int[4];
	private int[] iNum2Rect = new int[4];

	// 连续帧预览成功个数
	private int iSerialSucceedPreviewCnt = 0;
	private int iTitleHeight = 0;
	private int iNotchHeight = 0;
	private int iTopMaskHeight = 0;
	private int iBottomMaskHeight = 0;
	private int iButtonHeight = 0;
	// 扫描框宽高
	private int iScanBoxHeight = 0;
	// mask to scan numbers's box
	private int gYOffset, gXOffset;
	private int gBoxWidth, gBoxHeight;
	/**
	 * Number of consecutive identical OCR reads needed before the code is accepted.
	 */
	private int iSameCodeThreshold = 5;
	private int iSerialSameCodeCnt = 0;
	private int iDetectColorCardCnt = 0;
	/**
	 * Count of frames that fully passed detection, beyond which the manual input button is shown.
	 */
	private int iDetectColorCardThreshold = 10;
	private boolean bIsShowInputBtn = false;

	/**
	 * Size of the OCR strip buffer, set in initializeCamera from the preview size.
	 */
	private int iNum2Width, iNum2Height;

	private int iHasCodeCnt = 0;

	private TessBaseAPI tessBaseAPI;
	private MyCameraAty cameraJNI;

	private ByteBuffer pImgBuf1, pImgBuf2;
	private byte[] pbNumImg1, pbNumImg2;
	private String strCurrentCode;

	private TextView tvDetecting;
	private int iEllipsisCnt = 0;
	private boolean running = true;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message advances the detecting text through four strings, so the thread started
			// in onCreate animates it every 500 ms; iEllipsisCnt is reset to 0 when a region is
			// first found.
			switch (iEllipsisCnt % 4) {
			case 0:
				tvDetecting.setText(R.string.detecting_colorcard0);
				break;
			case 1:
				tvDetecting.setText(R.string.detecting_colorcard1);
				break;
			case 2:
				tvDetecting.setText(R.string.detecting_colorcard2);
				break;
			case 3:
				tvDetecting.setText(R.string.detecting_colorcard3);
				break;
			}
			iEllipsisCnt++;
		}

	};

	private View btnInputCode;
	private View.OnClickListener ocl_input_code = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText et = (EditText) mDialog.findViewById(R.id.edit_code);
			String strCode = et.getText().toString();

			// Accepts only a 12-character code whose first two characters match, for example
			// 113456789012; 123456789012 is rejected with a toast and the dialog stays open.
			if (Util.isEmpty(strCode) || strCode.length()!=12 || !strCode.substring(0, 1).equals(strCode.substring(1, 2))) {
				Toast.makeText(ColorCardCodeDetectActivity.this, "请输入正确的编码", Toast.LENGTH_SHORT).show();
				return;
			}

			if (mDialog != null) {
				mDialog.dismiss();
			}
			// The typed code replaces any OCR candidate, and input 1 marks the result as entered
			// by hand.
			strCurrentCode = strCode;
			gotoResultPage(1);
		}
	};

	private SkinView skinView;
	private TextView tvLessBrightnessOrImageBlur;

// 用于检测的回调文件 连续获取帧
	private Camera.PreviewCallback mPreview = new Camera.PreviewCallback() {

		// Runs for every preview frame and touches views directly; this works because the camera
		// is opened from surfaceCreated on the UI thread, so its callbacks arrive on that thread's
		// looper.
		public void onPreviewFrame(byte[] data, Camera camera) {

			try {
				YuvImage yuvImage;

				// 如果为true 说明数字已成功识别 无需再检测
				if (iSerialSameCodeCnt >= iSameCodeThreshold) {
					// By the fifth matching read, gotoResultPage has already been called; frames
					// that still arrive before the camera stops are ignored, so the result is not
					// set twice.
					return;
				}

				// The count only grows on fully passing frames, so with a threshold of 10 the
				// button appears from the frame after the eleventh such frame. bIsShowInputBtn
				// keeps the toast to a single showing.
				if (iDetectColorCardCnt > iDetectColorCardThreshold) {
					btnInputCode.setVisibility(View.VISIBLE);
					if (!bIsShowInputBtn) {
						bIsShowInputBtn = true;
						Toast toast = Toast.makeText(ColorCardCodeDetectActivity.this, "未检测到编码？请手动输入编码", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}

				// The frame is wrapped as NV21 at the preview size. The native detector treats it
				// as landscape, so screen y maps to image x.
				yuvImage = new YuvImage(data, ImageFormat.NV21,
						previewSize.width, previewSize.height, null);

				// 默认图像方向是在横屏的情况下
				cameraJNI.jniDetectColorCardStool(yuvImage.getYuvData(),
						previewSize.width, previewSize.height, gYOffset,
						gXOffset, gBoxWidth, gBoxHeight, iStatus, iSkinRect,
						iColorCardRect);

				// A found region hides the detecting text, stops the ellipsis thread through
				// running, and draws the region scaled to screen coordinates.
				if (iStatus[0] != 0){
					setCameraStatusTextColor(iStatus[1], iStatus[2]);
					// With a screen height of 2200 and a preview width of 1280, iXRate is 440, so
					// image x 640 becomes 640*440>>8 = 1100, minus iScreenXOffset.
					mRect.left = ((iSkinRect[0] * iXRate) >> 8) - iScreenXOffset;
					mRect.top = (iSkinRect[1] * iYRate) >> 8;
					mRect.right = ((iSkinRect[2] * iXRate) >> 8) - iScreenXOffset;
					mRect.bottom = (iSkinRect[3] * iYRate) >> 8;
					skinView.setRectColor(iStatus);
					skinView.setSKinRect(mRect);
					skinView.setVisibility(View.VISIBLE);
					running = false;
					iEllipsisCnt = 0;
					tvDetecting.setVisibility(View.INVISIBLE);
				} else {
					skinView.clearSKinRect();
					tvLessBrightnessOrImageBlur.setVisibility(View.INVISIBLE);
				}

				// OCR runs only when the region, brightness and sharpness flags are all exactly 1;
				// any other frame leaves the same-code streak unchanged.
				if (iStatus[0] != 1 || iStatus[1] != 1 || iStatus[2] != 1) {
					return;
				}

				// Counted before OCR, so frames that pass detection but never yield a stable code
				// still lead to the manual input button.
				iDetectColorCardCnt++;
				cameraJNI.jniOCRPreProcess2(yuvImage.getYuvData(),
						previewSize.width, previewSize.height, gYOffset,
						gXOffset, gBoxWidth, gBoxHeight, iStatus[4], iSkinRect,
						iIsHasCode, pbNumImg2, iNum2Width, iNum2Height, iNum2Rect);

				if (iIsHasCode[0] == 1) {
					// The digit strip is one byte per pixel with a row stride of iNum2Width, and
					// recognition is limited to iNum2Rect.
					tessBaseAPI.setImage(pbNumImg2, iNum2Width, iNum2Height, 1, iNum2Width);
					tessBaseAPI.setRectangle(iNum2Rect[0], iNum2Rect[1], iNum2Rect[2], iNum2Rect[3]);
					final String strOCR = tessBaseAPI.getUTF8Text();
					Log.e(LOG_TAG, "OCR Result : " + strOCR);

					// An empty read breaks the streak, so the five matches must come from
					// consecutive OCR frames.
					if (strOCR.isEmpty()) {
						iSerialSameCodeCnt = 0;
						return;
					} else {
						// The first read is stored as the candidate. A differing read resets the
						// count to 0 rather than adopting the new text, so reads A, A, B, C, C, C,
						// C, C give counts 1, 2, 0, 1, 2, 3, 4, 5.
						if (iSerialSameCodeCnt == 0) {
							iSerialSameCodeCnt++;
							strCurrentCode = strOCR;
						} else if(strOCR.equals(strCurrentCode)) {
							iSerialSameCodeCnt++;
						} else {
							iSerialSameCodeCnt = 0;
						}
					}
				}

				// 识别到五帧连续包含有相同的编码进行
				if (iSerialSameCodeCnt == iSameCodeThreshold) {
					// input 0 marks the code as read by OCR.
					gotoResultPage(0);
				}

			} catch (Exception e) {
				Log.e("Sys", "Error:" + e.getMessage());
			}
		}
	};

	/**
	 * Ascending by width. getPropPreviewSize sorts with this before SORT_BY_HEIGHT, and because
	 * the sort is stable, sizes of equal height stay ordered by width.
	 */
	public final Comparator<Camera.Size> SORT_BY_WIDTH = new Comparator<Camera.Size>() {
		public int compare(Camera.Size size, Camera.Size t1) {
			return size.width > t1.width ? 1 : (size.width == t1.width ? 0 : -1);
		}
	};

	public final Comparator<Camera.Size> SORT_BY_HEIGHT = new Comparator<Camera.Size>() {
		public int compare(Camera.Size size, Camera.Size t1) {
			return size.height > t1.height ? 1 : (size.height == t1.height ? 0 : -1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_card_code_detect);

		Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);

		// On devices reporting this manufacturer, the navigation and status bars are hidden and
		// the navigation bar is made translucent.
		if (Build.MANUFACTURER.toUpperCase().equals("HUAWEI")) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		mApp = (MobileApplication) getApplication();

		// Disk and network use on this thread is only logged, not fatal; the trained data copy and
		// the Tesseract setup below run on this thread.
		StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectNetwork()
				.penaltyLog()
				.build();
		StrictMode.setThreadPolicy(threadPolicy);

		cameraJNI = new MyCameraAty();

		tessBaseAPI = new TessBaseAPI();

		// The digit model is copied out before init, which then loads the num language with the
		// external storage root as its data path.
		Util.copyNumTrainedData2SDCard(this, Constants.LOCAL_TESSACT_DIR + "num.traineddata", "num.traineddata");
		tessBaseAPI.init(Environment.getExternalStorageDirectory().getPath() + "/", "num");

		// Limiting output to digits and using raw single-line segmentation suits a one-line
		// numeric code.
		tessBaseAPI.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "0123456789");
		tessBaseAPI.setPageSegMode(TessBaseAPI.PageSegMode.PSM_RAW_LINE);

		initLayout();
		initSurface();

		tvDetecting = (TextView) findViewById(R.id.detecting_color_card);
		// Posts a message every 500 ms while running is true; running becomes false on the first
		// detected region or in onDestroy.
		new Thread() {
			public void run() {
				while(running) {
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();

		View.OnClickListener ocl_return = new View.OnClickListener () {
			public void onClick(View v) {
				finish();
			}
		};
		// 点击事件传递
		findViewById(R.id.layout_top_title_return).setOnClickListener(ocl_return);

		skinView = (SkinView) findViewById(R.id.skin_rect);
		tvLessBrightnessOrImageBlur = (TextView) findViewById(R.id.tv_less_brightness_or_image_blur);
		// 输入编码
		btnInputCode = findViewById(R.id.layout_input_code);
		View.OnClickListener ocl_show_input_dialog = new View.OnClickListener () {
			public void onClick(View v) {
				mDialog = DialogUtil.showDialogChangeCode(ColorCardCodeDetectActivity.this, "手动输入编码", "", ocl_input_code);
			}
		};
		btnInputCode.setOnClickListener(ocl_show_input_dialog);

		tvLessBrightnessOrImageBlur.setVisibility(View.INVISIBLE);
		btnInputCode.setVisibility(View.INVISIBLE);
	}

	/**
	 * Consumes every touch; a press starts focusing on the touched point while the counter is
	 * under its threshold.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (iSerialSucceedPreviewCnt < gPreviewSucceedThreshold) {
				focusOnTouch(event);
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees the camera while the activity is hidden; surfaceCreated opens it again when the
		// surface returns.
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the animation thread and drops queued messages, so no text update runs after
		// destroy; the Tesseract engine is freed before the camera.
		running = false;
		handler.removeCallbacksAndMessages(null);
		tessBaseAPI.end();
		releaseCamera();
	}

	private void initLayout(){

		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics include the system bar areas, which are subtracted below.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		final float dm = metrics.density;
		iScreenWidth = metrics.widthPixels;
		iScreenHeight = metrics.heightPixels;

        Log.e(LOG_TAG, "Screen WH : " + iScreenWidth + " x " + iScreenHeight);

		fDensity = metrics.density;
		// title decoration view
		iTitleHeight = (int) (40.0f * dm);

		iNotchHeight = Util.getNotchHeight(this);
		iNotchHeight += Util.getNavigationBarHeight(this);
		// From here on, the screen height excludes the notch and navigation bar, and every layout
		// and mapping value below and in initScanBox uses this reduced height.
		iScreenHeight = iScreenHeight - iNotchHeight;
		fRate = (1.0f * iScreenHeight) / iScreenWidth;
		iButtonHeight = (int)(80.0f*dm);

		// 扫描孔边长
		int iScanBoxWidth = (int)(iScreenWidth * 0.7);

		// Fit for mask
		RelativeLayout topMask = (RelativeLayout) findViewById(R.id.top_mask);
        Log.e(LOG_TAG, "Top Mask WH : " + topMask.getLayoutParams().width + " x " + topMask.getLayoutParams().height + "px");

		// The top and bottom masks split the height left after the title and the square box. For
		// example, 1080x2200 at density 3 gives a title of 120 and a box of 756, so each mask is
		// (2200-756-120)>>1 = 662.
		topMask.getLayoutParams().height = (iScreenHeight - iScanBoxWidth - iTitleHeight) >> 1;
        Log.e(LOG_TAG, "Top Mask WH : " + topMask.getLayoutParams().width + " x " + topMask.getLayoutParams().height + "px");
		topMask.setLayoutParams(topMask.getLayoutParams());
		iTopMaskHeight = topMask.getLayoutParams().height;

		// Fit for scan box
		RelativeLayout scanBox = (RelativeLayout) findViewById(R.id.capture_crop_layout);
        Log.e(LOG_TAG, "Scan Box WH : " + scanBox.getLayoutParams().width + " x " + scanBox.getLayoutParams().height + "px");
		scanBox.getLayoutParams().width = iScanBoxWidth;
		scanBox.getLayoutParams().height = scanBox.getLayoutParams().width;
        Log.e(LOG_TAG, "Scan Box WH : " + scanBox.getLayoutParams().width + " x " + scanBox.getLayoutParams().height + "px");
		scanBox.setLayoutParams(scanBox.getLayoutParams());
		iScanBoxHeight = scanBox.getLayoutParams().height;

		// The box is 70% of the screen width and starts at 15%, which centers it horizontally; its
		// top sits below the title and the top mask.
		rtScanBox.left = (int) (iScreenWidth * 0.15);
		rtScanBox.right = rtScanBox.left + iScanBoxHeight;
		rtScanBox.top = iTitleHeight + iTopMaskHeight;
		rtScanBox.bottom = rtScanBox.top + iScanBoxHeight;
        Log.e(LOG_TAG, "Scan Box Rect : [" + rtScanBox.left + ", " + rtScanBox.top + "] " + iScanBoxHeight);

		// Fit for mask
		LinearLayout bottomMask = (LinearLayout) findViewById(R.id.bottom_mask);
        Log.e(LOG_TAG, "Top Mask WH : " + bottomMask.getLayoutParams().width + " x " + bottomMask.getLayoutParams().height + "px");
		bottomMask.getLayoutParams().height = (iScreenHeight - iScanBoxWidth - iTitleHeight) >> 1;
        Log.e(LOG_TAG, "Top Mask WH : " + bottomMask.getLayoutParams().width + " x " + bottomMask.getLayoutParams().height + "px");
		bottomMask.setLayoutParams(bottomMask.getLayoutParams());
		iBottomMaskHeight = bottomMask.getLayoutParams().height;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e(LOG_TAG, "surfaceChanged");
		surfaceHolder = holder;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.e(LOG_TAG, "surfaceCreated");
		initializeCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(LOG_TAG, "surfaceDestroyed");
		releaseCamera();
	}

	/**
	 * Returns the code under the key "code" and its source under "input" with result code 19116,
	 * then finishes.
	 */
	private void gotoResultPage(int input) {

		skinView.setVisibility(View.INVISIBLE);
		Intent intent=new Intent();
		intent.putExtra("code", strCurrentCode);
		intent.putExtra("input", input);
		setResult(19116, intent);
		finish();
	}

	private void initSurface() {
		surfaceView = (SurfaceView)findViewById(R.id.capture_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setKeepScreenOn(true);
	}

	/**
	 * Opens the default camera, picks the preview size, sizes the surface view, computes the scan
	 * box and the OCR buffer, and starts the preview. Any exception releases the camera and shows
	 * the failure toast and the permission dialog.
	 */
	private void initializeCamera() {
		if (null != camera) {
			releaseCamera();
		}
		try {
			camera = Camera.open();
			parameters = camera.getParameters();
			camera.setParameters(parameters);
			if (null == camera) {
				Toast.makeText(this, "相机打开失败，请重试", Toast.LENGTH_LONG).show();
				DialogUtil.showDialogCameraPermission(this);
				return;
			}
			// Rotates only the shown preview to portrait; the frames passed to the callback stay
			// landscape.
			camera.setDisplayOrientation(90);

			int ImgFormat = ImageFormat.JPEG;
			parameters.setPictureFormat(ImgFormat);

			previewSize = getPropPreviewSize(parameters, fRate);
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPictureSize(previewSize.width, previewSize.height);
            Log.e(LOG_TAG, "Final Preview Size : " + previewSize.width + " , " + previewSize.height);

			String strPreviewResolution = "Preview: " + previewSize.width + " x " + previewSize.height;
			ViewGroup.LayoutParams surfaceViewLP = surfaceView.getLayoutParams();
			strPreviewResolution += "\nSurfaceView: " + surfaceViewLP.width + " x " + surfaceViewLP.height;
			// The surface fills the reduced screen height at the preview's aspect, so it is wider
			// than the screen: 1280x720 at a height of 2200 gives a width of 720*2200/1280 = 1237.
			surfaceViewLP.width = previewSize.height * iScreenHeight / previewSize.width;
			surfaceViewLP.height = iScreenHeight;
			surfaceView.setLayoutParams(surfaceViewLP);
			strPreviewResolution += "\nResize SurfaceView: " + surfaceViewLP.width + " x " + surfaceViewLP.height;

			// Must follow the previewSize choice, because initScanBox divides by its dimensions.
			initScanBox();
			strPreviewResolution += "\nOffset: " + gXOffset + " x " + gYOffset;

			camera.setPreviewCallback(mPreview);

			//默认开启持续对焦
			bContinuousFocus = false;
			List<String> supported = parameters.getSupportedFocusModes();
			// Continuous video focus is used when supported, otherwise auto focus; cancelAutoFocus
			// after startPreview lets continuous focusing run.
			if (supported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				bContinuousFocus = true;
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			camera.setParameters(parameters);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			if (bContinuousFocus) {
				camera.cancelAutoFocus();
			}

			// 编码图像缓冲区尺寸取预览图短边
			int iMinSide = Math.min(previewSize.width, previewSize.height);
			// The buffer dimensions come from the preview's short side and are multiples of 4: a
			// short side of 720 gives 360 x 88, a 31680-byte buffer.
			iNum2Width = (iMinSide >> 3) << 2;
			iNum2Height = (iMinSide >> 5) << 2;
			pImgBuf2 = ByteBuffer.allocate(iNum2Width * iNum2Height);
			pbNumImg2 = pImgBuf2.array();

		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
			Toast.makeText(this, "相机打开失败，请重试", Toast.LENGTH_LONG).show();
			DialogUtil.showDialogCameraPermission(this);
		}
	}

	private void releaseCamera() {
		try {
			// The callback is cleared before stopping, so no frame reaches mPreview during
			// release. Setting camera to null lets initializeCamera and focusOnTouch see that it
			// is gone.
			if (null!=camera) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
                camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Candidates are preview sizes that are also picture sizes, with a width of at least 720.
	 * 1280x720 is taken if present; otherwise the first size, by height, with a width of at least
	 * 1280 and a width/height ratio within 0.0001 (then within 0.03) of rate; otherwise the first
	 * candidate. An empty candidate list makes get throw, which initializeCamera catches.
	 */
	private Camera.Size getPropPreviewSize(Camera.Parameters parameters, float rate) {
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		List<Camera.Size> sPreviewSizes = new ArrayList<>();
		for (Camera.Size preSize:previewSizes) {
			for (Camera.Size picSize:pictureSizes) {
				if (preSize.width == picSize.width && preSize.height == picSize.height) {
					if (preSize.width >= 720) {
						sPreviewSizes.add(preSize);
					}
					break;
				}
			}
		}
		int iToPropSize = 0;
		boolean bIsPropSize = false;
		for (Camera.Size size:sPreviewSizes) {
			if (size.width == 1280 && size.height == 720) {
				bIsPropSize = true;
				break;
			}
			iToPropSize++;
		}
		if (bIsPropSize) {
			return sPreviewSizes.get(iToPropSize);
		}

		iToPropSize = 0;
		Collections.sort(sPreviewSizes, SORT_BY_WIDTH);
		Collections.sort(sPreviewSizes, SORT_BY_HEIGHT);
		for (Camera.Size size:sPreviewSizes) {
			if (size.width >= 1280 && equalRate(size, rate, 0.0001f)) {
				Log.i(LOG_TAG, "PreviewSize:w = " + size.width + "h = " + size.height);
				break;
			}
			iToPropSize++;
		}
		if (iToPropSize == sPreviewSizes.size()) {
			iToPropSize = 0;
			for (Camera.Size size:sPreviewSizes) {
				if (size.width >= 1280 && equalRate(size, rate, 0.03f)) {
					Log.i(LOG_TAG, "PreviewSize:w = " + size.width + "h = " + size.height);
					break;
				}
				iToPropSize++;
			}
		}
		if (iToPropSize == sPreviewSizes.size()) {
			iToPropSize = 0;
		}
		return sPreviewSizes.get(iToPropSize);
	}

	/**
	 * Compares width/height with rate within a tolerance; the parameter named size is that
	 * tolerance.
	 */
	public boolean equalRate(Camera.Size s, float rate, float size) {
		float r = (float) (s.width) / (float) (s.height);
		return Math.abs(r - rate) <= size;
	}

	private void initScanBox() {

		// 1) Y轴根据图像高度计算位移 考虑到标题占了部分高度,还有顶部Mask
        Log.e(LOG_TAG, iTitleHeight + " , " + iTopMaskHeight + " , " + iScreenHeight + " , " + previewSize.height);
		// The box top's screen y, as a fraction of screen height, is scaled along the image width
		// with rounding: (120+662)/2200*1280+0.5 gives 455.
		gYOffset = (int)(0.5 + (iTitleHeight + iTopMaskHeight) / (float)iScreenHeight * previewSize.width);

		// 2) X轴根据屏幕宽高比例*图像宽度
		int microGXOffset = iScreenWidth * previewSize.width / iScreenHeight;
		// The scaled surface is 720*2200/1280 = 1237 pixels wide, so on a 1080-wide screen
		// (1237-1080)>>1 gives 78.
		iScreenXOffset = ((previewSize.height * iScreenHeight / previewSize.width) - iScreenWidth) >> 1;
		// microGXOffset is the visible screen width in image pixels, 1080*1280/2200 = 628. This
		// centers that span within the 720-pixel image height and adds the 15% margin: 46 + 94.2
		// gives 140.
		gXOffset = (int)(0.5 * (previewSize.height - microGXOffset) + 0.15 * microGXOffset);

		// 3) 根据比例算出扫描百分比 确保窗口在取景框的中间
		gBoxWidth = (int) (microGXOffset * 0.7);
		// The box takes 70% of the visible span, matching the on-screen box: 628*0.7 gives 439,
		// and the box is square.
		gBoxHeight = gBoxWidth;

		// 4) 计算扫描区域 与屏幕的像素比
		iXRate = (iScreenHeight << 8) / previewSize.width;
		// One rate serves both axes because the surface keeps the preview aspect: (2200<<8)/1280 =
		// 440.
		iYRate = iXRate;

        Log.e(LOG_TAG, "Scan Box Offset : " + gXOffset + " , " + gYOffset);
        Log.e(LOG_TAG, "Scan Box WH : " + gBoxWidth + " , " + gBoxHeight);

		// 设置扫描编码的区域
		rtScanNumBox.left = gYOffset;
		// A band in image axes starting at the box's top-left corner, as wide as the box and a
		// quarter as tall: 439>>2 = 109.
		rtScanNumBox.right = gYOffset + gBoxWidth;
		rtScanNumBox.top = gXOffset;
		rtScanNumBox.bottom = gXOffset + (gBoxWidth >> 2);
	}

	/**
	 * A brightness flag of 0 takes priority over a sharpness flag of 0 when choosing the alert
	 * text.
	 */
	private void setCameraStatusTextColor(int iBrightnessStatus, int iSharpnessStatus) {
		if (iBrightnessStatus == 0 || iSharpnessStatus == 0){
			tvLessBrightnessOrImageBlur.setVisibility(View.VISIBLE);
			if (iBrightnessStatus == 0) {
				tvLessBrightnessOrImageBlur.setText(R.string.camera_detect_alert2);
			} else {
				tvLessBrightnessOrImageBlur.setText(R.string.camera_detect_alert1);
			}
		} else {
			tvLessBrightnessOrImageBlur.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Switches to auto focus on the touched area, meters over an area 1.5 times larger, then
	 * starts a single autoFocus; mAutoFocus restores continuous focus afterwards.
	 */
	public void focusOnTouch(MotionEvent event) {
		if (camera == null || surfaceHolder == null) {
            return;
        }
        camera.cancelAutoFocus();
        Rect focusRect = calculateTapArea(event.getRawX(), event.getRawY(), 1f);
        Rect meteringRect = calculateTapArea(event.getRawX(), event.getRawY(), 1.5f);
		// Fresh parameters are read here, and the areas are set only when the device reports
		// support for them.
		Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 1000));
            parameters.setFocusAreas(focusAreas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
			parameters.setMeteringAreas(meteringAreas);
        }
		try {
			camera.setParameters(parameters);
        } catch (Exception e) {
			e.printStackTrace();
        }
        camera.autoFocus(mAutoFocus);

	}

	// 预览旋转了90度，屏幕坐标映射到相机的[-1000, 1000]区域
	private Rect calculateTapArea(float x, float y, float coefficient) {
		// Maps the raw touch point to the camera's -1000..1000 area with the axes rotated 90
		// degrees: camera x follows screen y, and camera y follows the mirrored screen x. A tap at
		// (540, 1100) on a 1080x2200 screen gives center (0, 0) and the focus rect
		// (-150,-150,150,150).
		float focusAreaSize = 300;
		int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
		int width = iScreenWidth;
		int height = iScreenHeight;
		int left = clamp((int) (y / height * 2000 - 1000)-areaSize / 2, -1000, 1000);
		int top = clamp((int) ((width - x) / width * 2000 - 1000)-areaSize / 2, -1000, 1000);
		return new Rect(left, top, clamp(left + areaSize, -1000, 1000), clamp(top + areaSize, -1000, 1000));
	}

	private int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	private Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Runs after a touch focus. When continuous focus is supported, it puts the field
			// parameters, which hold the continuous mode, back on the camera and cancels the
			// finished autofocus so continuous focusing resumes.
			if (bContinuousFocus) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				camera.setParameters(parameters);
				camera.cancelAutoFocus();
			}
		}
	};
}
