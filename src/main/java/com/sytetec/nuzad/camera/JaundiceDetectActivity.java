/*
 * Runs a portrait camera screen that passes each preview frame to native brightness and
 * colour-card checks. When every check passes for several frames in a row, it captures an image,
 * crops it to the on-screen scan box and saves it as a JPEG. The user can then upload the crop
 * with the skin and card positions. Depending on the server's reply, the code opens a result
 * screen, shows a pay prompt or shows a message, and the outcome goes back to the caller through
 * setResult before finish. The preview callback, the buttons and the sound handler share state:
 * the success streak counter, the ticker's running flag and the sound fields. The layout must be
 * measured before the camera opens, because the scan-box mapping reads those sizes.
 */
package com.sytetec.nuzad.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.JaundiceResultItem;
import com.sytetec.nuzad.http.item.OpenJaundiceResultItem;
import com.sytetec.nuzad.http.item.PaymentInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doubles as the SurfaceHolder callback: the camera is opened in surfaceCreated and released in
 * surfaceDestroyed, onStop and onDestroy.
 */
public class JaundiceDetectActivity extends Activity implements SurfaceHolder.Callback {

	private final static String LOG_TAG = "CameraDetect";
	/**
	 * Number of consecutive fully passing frames that triggers capture. Once the streak reaches
	 * it, onPreviewFrame ignores frames and touch focus is skipped until the streak is reset.
	 */
	private static int iPreviewSucceedThreshold = 5;

	private Camera camera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera.Parameters parameters;
	private Camera.Size previewSize;
	private boolean bContinuousFocus = false;

	private int iScreenWidth;
	private int iScreenHeight;
	private int iTitleHeight;
	private int iScanBoxHeight;
	private int iXOffset;
	private int iYOffset;
	private int iScreenXOffset;
	private int iBoxWidth;
	private int iBoxHeight;
	/**
	 * Screen pixels per preview pixel in 8-bit fixed point, set by initScanBox. For a 1280x720
	 * preview on a 2160-pixel-high area: (2160<<8)/1280 = 432, i.e. 432/256 = 1.6875.
	 */
	private int iXRate;
	private int iYRate;

	private int iTopMaskHeight;
	private int iBottomMaskHeight;
	/**
	 * Scan box in screen pixels, filled by initLayout. It is horizontally centred at 70% of the
	 * screen width, below the title and the top mask.
	 */
	private Rect rtScanBox = new Rect();
	/**
	 * Top quarter strip of the scan box in rotated-frame coordinates, set by initScanBox.
	 */
	private Rect rtScanNumBox = new Rect();

	private int iButtonHeight;
	private float fDensity;
	private float fRate;
	private int iNotchHeight;

	private SkinView skinView;
	private ColorCardView colorCardView;
	private ImageView ivPreviewRes;

	private Rect mRect = new Rect();
	/**
	 * Left, top, right, bottom of the detected skin patch, written by jniDetectColorCard in
	 * rotated-frame coordinates.
	 */
	private int[] iSkinRect = new int[4];
	/**
	 * Filled by the native check: entries 0 to 3 are pass flags (1 = pass) and entry 4 is uploaded
	 * as DirectType.
	 */
	private int[] iStatus = new int[4 + 1];
	/**
	 * Room for eleven rectangles of four ints written by the native check; ratoteRect90 rotates
	 * only the first ten in place.
	 */
	private int[] iColorCardRect = new int[11 * 4];
	/**
	 * Card rectangles serialised at capture time, before rotation, and uploaded as ColorRect.
	 */
	private String strColorCardRect;

	private ImageView ivBtnVoice;
	private SharedPreferences spAppSet;

	private ImageView ivTakePhotoBtn0;
	private ImageView ivTakePhotoBtn1;
	private ImageView ivTakePhotoBtn2;
	private ImageView ivTakePhotoBtn3;
	private ImageView ivTakePhotoBtn4;
	private int iPreviewCnt = 0;
	private int iSkinXOffset;
	private int iSkinYOffset;
	private int iSkinWidth;
	private int iSkinHeight;

	/**
	 * Two values written by jniDetectBrightness; a frame is rejected when entry 1 is above 1 and
	 * entry 0 is below -30.
	 */
	private float[] fBrightness = new float[2];

	private String strSaveImgName;
	private int[] iIsHasCode = new int[2];
	private int[] iNum1Rect = new int[4];
	private int[] iNum2Rect = new int[4];
	private int iNumWidth;
	private int iNumHeight;
	/**
	 * Length of the current run of fully passing frames. It is reset by a failing or too-dark
	 * frame, by a retake, or by a completed payment.
	 */
	private int iSerialSucceedPreviewCnt = 0;
	private int iOCRFreeCodeCnt = 0;
	private String[] strOCRFreeCode;
	private String strJaundiceValue;
	/**
	 * True while an upload is in flight, so repeated taps on the upload button are ignored.
	 */
	private boolean bUploading = false;
	/**
	 * Set by a retake so that a reply arriving later for the abandoned photo is dropped.
	 */
	private boolean bCancelUpload = false;

	private TextView tvBrightLog;
	private TextView tvLayout1;
	private TextView tvLayout2;
	private TextView tvLayout3;
	private TextView tvDetecting;
	private TextView tvDetectAlert;
	private TextView tvNetError;
	private ImageView ivUploading;
	private TextView tvUploadBtn;
	private boolean bCanPhoto = true;
	private float fJaundiceRes = 0;

	/**
	 * Ever-growing counter; its value modulo 4 picks which of the four detecting strings the
	 * handler shows.
	 */
	private int iEllipsisCnt = 0;
	/**
	 * Controls the ellipsis thread: it stops once a skin box is shown or the screen is destroyed,
	 * and the retake button sets it to true and starts a new thread.
	 */
	private boolean running = true;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views on behalf of the background ticker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Cycles through four strings every tick; for example, counter 6 gives 6 % 4 = 2 and
			// shows detecting_colorcard2.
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

	private RequestHandle mRequestHandle;
	private HttpController mHttpController;

	private MobileApplication mApp;
	private AnimationDrawable drawableUploading;
	private Dialog dialog;
	/**
	 * Server reply from the last upload; the pay dialog, the pay alert and the payment request all
	 * read it, so they need a reply to have arrived.
	 */
	private JaundiceResultItem jaundiceResultItem;

	/* 相关监听 */
	private View.OnClickListener camera_goto_msgpay = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Closes the pay dialog, then runs the install, API and network checks before asking
			// the server for payment parameters.
			if (dialog != null)
				dialog.dismiss();
			sendPayReq();
		}
	};
	/**
	 * Dialog action that goes straight to the result screen; the test is recorded on the server
	 * only when the reply allowed it (IsAllowTest == 1).
	 */
	private View.OnClickListener camera_goto_result = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (dialog != null)
				dialog.dismiss();
			if (jaundiceResultItem.IsAllowTest == 1) {
				addPhotoTestRecord();
			}

			transmitValue();
		}
	};
	/**
	 * Shown after a returned payment; it records the test without checking IsAllowTest and then
	 * opens the result screen.
	 */
	private View.OnClickListener pay_success_goto_result = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (dialog != null)
				dialog.dismiss();
			addPhotoTestRecord();
			transmitValue();
		}
	};
	private TextView tvNeedPayAlert;
	private String mAnotherAppToken;

	/**
	 * Name of the last cue started by the sound handler; an empty string means none has played
	 * yet.
	 */
	private String soundName = "";
	/**
	 * Start time of the current cue in whole seconds, used for the 2-second protection of the
	 * "skin" cue.
	 */
	private long playDate = 0L;
	/**
	 * Stream ids from SoundPool.play for the main cue and the two follow-ups; 0 means no stream to
	 * stop.
	 */
	private int soundId = 0;
	private int soundId_bskLocation = 0;
	private int soundId_bskDetect = 0;
	private boolean isPlaying = false;
	/**
	 * Timers that either stop the cue or trigger a follow-up; stopSound cancels all three.
	 */
	private Timer timerPlay = null;
	private Timer timerPlay_bskLocation = null;
	private Timer timerPlay_bskDetect = null;

	/**
	 * Silences all cues while another screen is being opened; onResume clears it.
	 */
	private boolean isLeaveCamera = false;
	/**
	 * Native detection entry points used by the preview callback.
	 */
	private MyCameraAty cameraJNI = new MyCameraAty();
	private ByteBuffer pImgBuf1;
	private ByteBuffer pImgBuf2;
	private byte[] pbNumImg1;
	private byte[] pbNumImg2;

	private OpenJaundiceResultItem openJaundiceResultItem = new OpenJaundiceResultItem();
	/**
	 * Set when the server returned ResultType 1; goBackToAnotherApp then returns the stored value
	 * and risk instead of the default error.
	 */
	private Boolean mIsReturnResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_camera_aty);

		this.mApp = (MobileApplication) getApplication();
		this.mHttpController = this.mApp.getController().getHttpController();

		spAppSet = getSharedPreferences(Constants.APP_SET, Activity.MODE_PRIVATE);

		// On one manufacturer only, hides the navigation and status bars and makes the navigation
		// bar translucent.
		if (Build.MANUFACTURER.toUpperCase().equals("HUAWEI")) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		// A non-empty "token" extra is required. finish() only schedules closing, so the rest of
		// onCreate still runs either way.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mAnotherAppToken = bundle.getString("token", "");
			if (Util.isEmpty(mAnotherAppToken)) {
				finish();
			}
		} else {
			finish();
		}

		// The payment API object is created and registered here and registered again just before
		// each payment request.
		msgApi = WXAPIFactory.createWXAPI(this, null);
		msgApi.registerApp("YOUR_WX_APP_ID");
		payReq = new PayReq();

		// Disk and network access on the main thread is only logged by this policy, not made
		// fatal, so the JPEG writes in the capture callbacks still run.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		// Order matters: initLayout sets the heights and fRate that initScanBox reads when
		// surfaceCreated opens the camera, and initController binds the views the preview callback
		// updates.
		initLayout();
		initController();
		initSurface();
	}

	private void initLayout() {

		DisplayMetrics dm = new DisplayMetrics();
		// Real metrics include the system bars; notch and navigation heights are subtracted below,
		// so iScreenHeight is the usable height.
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		int iWidth = dm.widthPixels;
		int iHeight = dm.heightPixels;
		Log.e(LOG_TAG, "Screen WH : " + iWidth + " x " + iHeight);
		iScreenWidth = iWidth;
		iScreenHeight = iHeight;
		fDensity = dm.density;
		// Title bar height of 40dp; the 120dp used for the masks below is this title plus the 80dp
		// button row.
		iTitleHeight = (int) (40 * fDensity);
		iNotchHeight = Util.getNotchHeight(this);
		iNotchHeight += Util.getNavigationBarHeight(JaundiceDetectActivity.this);
		iScreenHeight -= iNotchHeight;
		// Portrait aspect ratio, matched against camera sizes as width/height; for example,
		// 2160/1080 = 2.0.
		fRate = (float) iScreenHeight / (float) iScreenWidth;

		int iLayoutWidth;
		int iLayoutHeight;
		RelativeLayout rlBottomBtn;
		ViewGroup.LayoutParams layoutParams;

		rlBottomBtn = (RelativeLayout) findViewById(R.id.bottom_left_button);
		layoutParams = rlBottomBtn.getLayoutParams();
		Log.e(LOG_TAG, "Left Button WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		// Live-preview row: left and right buttons each take a quarter of the width and the centre
		// takes a half, all 80dp high.
		iLayoutWidth = iWidth >> 2;
		iLayoutHeight = (int) (80 * fDensity);
		layoutParams.width = iLayoutWidth;
		layoutParams.height = iLayoutHeight;
		Log.e(LOG_TAG, "Left Button WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		rlBottomBtn.setLayoutParams(layoutParams);

		rlBottomBtn = (RelativeLayout) findViewById(R.id.bottom_left_button2);
		layoutParams = rlBottomBtn.getLayoutParams();
		// Review row: left2 takes 2/5, centre2 1/5, and right2 reuses this 2/5 at its own step, so
		// the three fill the width.
		iLayoutWidth = (iWidth << 1) / 5;
		layoutParams.width = iLayoutWidth;
		layoutParams.height = iLayoutHeight;
		rlBottomBtn.setLayoutParams(layoutParams);
		iButtonHeight = iLayoutHeight;

		ImageView ivBottomBtn = (ImageView) findViewById(R.id.bottom_left_img);
		layoutParams = ivBottomBtn.getLayoutParams();
		Log.e(LOG_TAG, "Left Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		// Side icons are half the button height ((h*2)>>2); the centre icons are three quarters.
		// At density 3 the button is 240px, giving 120px and 180px icons.
		layoutParams.height = (iLayoutHeight * 2) >> 2;
		layoutParams.width = layoutParams.height;
		Log.e(LOG_TAG, "Left Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		ivBottomBtn.setLayoutParams(layoutParams);

		rlBottomBtn = (RelativeLayout) findViewById(R.id.bottom_center_button);
		layoutParams = rlBottomBtn.getLayoutParams();
		Log.e(LOG_TAG, "Center Button WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		layoutParams.width = iWidth >> 1;
		layoutParams.height = iLayoutHeight;
		Log.e(LOG_TAG, "Center Button WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		rlBottomBtn.setLayoutParams(layoutParams);

		rlBottomBtn = (RelativeLayout) findViewById(R.id.bottom_center_button2);
		layoutParams = rlBottomBtn.getLayoutParams();
		layoutParams.width = iWidth / 5;
		layoutParams.height = iLayoutHeight;
		rlBottomBtn.setLayoutParams(layoutParams);

		ivBottomBtn = (ImageView) findViewById(R.id.bottom_center_img);
		layoutParams = ivBottomBtn.getLayoutParams();
		Log.e(LOG_TAG, "Center Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		layoutParams.height = (iLayoutHeight * 3) >> 2;
		layoutParams.width = layoutParams.height;
		Log.e(LOG_TAG, "Center Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		ivBottomBtn.setLayoutParams(layoutParams);

		ivBottomBtn = (ImageView) findViewById(R.id.bottom_center_img_25);
		layoutParams = ivBottomBtn.getLayoutParams();
		layoutParams.height = (iLayoutHeight * 3) >> 2;
		layoutParams.width = layoutParams.height;
		ivBottomBtn.setLayoutParams(layoutParams);
		ivBottomBtn = (ImageView) findViewById(R.id.bottom_center_img_50);
		layoutParams = ivBottomBtn.getLayoutParams();
		layoutParams.height = (iLayoutHeight * 3) >> 2;
		layoutParams.width = layoutParams.height;
		ivBottomBtn.setLayoutParams(layoutParams);
		ivBottomBtn = (ImageView) findViewById(R.id.bottom_center_img_75);
		layoutParams = ivBottomBtn.getLayoutParams();
		layoutParams.height = (iLayoutHeight * 3) >> 2;
		layoutParams.width = layoutParams.height;
		ivBottomBtn.setLayoutParams(layoutParams);
		ivBottomBtn = (ImageView) findViewById(R.id.bottom_center_img_100);
		layoutParams = ivBottomBtn.getLayoutParams();
		layoutParams.height = (iLayoutHeight * 3) >> 2;
		layoutParams.width = layoutParams.height;
		ivBottomBtn.setLayoutParams(layoutParams);

		ivBottomBtn = (ImageView) findViewById(R.id.bottom_center_img_100);
		layoutParams = ivBottomBtn.getLayoutParams();
		layoutParams.height = (iLayoutHeight * 3) >> 2;
		layoutParams.width = layoutParams.height;
		ivBottomBtn.setLayoutParams(layoutParams);

		rlBottomBtn = (RelativeLayout) findViewById(R.id.bottom_right_button);
		layoutParams = rlBottomBtn.getLayoutParams();
		Log.e(LOG_TAG, "Right Button WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		layoutParams.width = iWidth >> 2;
		layoutParams.height = iLayoutHeight;
		Log.e(LOG_TAG, "Right Button WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		rlBottomBtn.setLayoutParams(layoutParams);

		rlBottomBtn = (RelativeLayout) findViewById(R.id.bottom_right_button2);
		layoutParams = rlBottomBtn.getLayoutParams();
		layoutParams.width = iLayoutWidth;
		layoutParams.height = iLayoutHeight;
		rlBottomBtn.setLayoutParams(layoutParams);

		ivBottomBtn = (ImageView) findViewById(R.id.bottom_right_img);
		layoutParams = ivBottomBtn.getLayoutParams();
		Log.e(LOG_TAG, "Right Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		layoutParams.height = (iLayoutHeight * 2) >> 2;
		layoutParams.width = layoutParams.height;
		Log.e(LOG_TAG, "Right Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		ivBottomBtn.setLayoutParams(layoutParams);

		// Scan box side is 70% of the width. The space left after the box, the title and the
		// buttons is split evenly between the top and bottom masks. Example: 1080x2160 at density
		// 3 gives box 756, (2160-756-360)/2 = 522 per mask, and box top 120+522 = 642.
		iLayoutWidth = (int) (iWidth * 0.7);
		RelativeLayout rlMaskLayout = (RelativeLayout) findViewById(R.id.top_mask);
		layoutParams = rlMaskLayout.getLayoutParams();
		Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		iLayoutHeight = iScreenHeight - iLayoutWidth - (int) (120 * fDensity);
		layoutParams.height = iLayoutHeight >> 1;
		Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		rlMaskLayout.setLayoutParams(layoutParams);
		iTopMaskHeight = layoutParams.height;

		RelativeLayout rlScanLayout = (RelativeLayout) findViewById(R.id.capture_crop_layout);
		layoutParams = rlScanLayout.getLayoutParams();
		Log.e(LOG_TAG, "Scan Box WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		layoutParams.width = iLayoutWidth;
		layoutParams.height = layoutParams.width;
		Log.e(LOG_TAG, "Scan Box WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		rlScanLayout.setLayoutParams(layoutParams);
		iScanBoxHeight = layoutParams.height;
		// Left edge at 15% of the width, so the 70% box leaves 15% on each side; for 1080 wide
		// this is 162.
		rtScanBox.left = (int) ((float) iWidth * 0.15);
		rtScanBox.right = rtScanBox.left + iScanBoxHeight;
		rtScanBox.top = iTitleHeight + iTopMaskHeight;
		rtScanBox.bottom = rtScanBox.top + iScanBoxHeight;
		Log.e(LOG_TAG, "Scan Box Rect : [" + rtScanBox.left + ", " + rtScanBox.top + "] " + iScanBoxHeight);

		rlMaskLayout = (RelativeLayout) findViewById(R.id.bottom_mask);
		layoutParams = rlMaskLayout.getLayoutParams();
		Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		// Same formula as the top mask, so the box sits centred between title and buttons.
		iLayoutHeight = iScreenHeight - iLayoutWidth - (int) (120 * fDensity);
		layoutParams.height = iLayoutHeight >> 1;
		Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		rlMaskLayout.setLayoutParams(layoutParams);
		iBottomMaskHeight = layoutParams.height;

		TextView tvCameraDetect;
		tvCameraDetect = (TextView) findViewById(R.id.camera_brightness);
		layoutParams = tvCameraDetect.getLayoutParams();
		// Each of the three status labels is one sixth of the screen width.
		layoutParams.width = (iWidth >> 1) / 3;
		tvCameraDetect.setLayoutParams(layoutParams);

		tvCameraDetect = (TextView) findViewById(R.id.camera_shake);
		layoutParams = tvCameraDetect.getLayoutParams();
		layoutParams.width = (iWidth >> 1) / 3;
		tvCameraDetect.setLayoutParams(layoutParams);

		tvCameraDetect = (TextView) findViewById(R.id.camera_skin);
		layoutParams = tvCameraDetect.getLayoutParams();
		layoutParams.width = (iWidth >> 1) / 3;
		tvCameraDetect.setLayoutParams(layoutParams);

		tvCameraDetect = (TextView) findViewById(R.id.detecting_color_card);
		TextPaint tp = tvCameraDetect.getPaint();
		// Width is fixed to the measured base string plus 30px, so the text swapped in by the
		// ticker does not change the label's width; a zero measurement leaves the width alone.
		float fMeasureWidth = tp.measureText(getResources().getString(R.string.detecting_colorcard));
		int iWidth2 = (int) fMeasureWidth;
		if (iWidth2 > 0) {
			iWidth2 += 30;
			tvCameraDetect.setWidth(iWidth2);
		}

		// Captured image view covers the usable screen so the review image lines up with the
		// preview area.
		ImageView ivShowPreview = (ImageView) findViewById(R.id.show_preview);
		layoutParams = ivShowPreview.getLayoutParams();
		Log.e(LOG_TAG, "Show Preview Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		layoutParams.width = iScreenWidth;
		layoutParams.height = iScreenHeight;
		Log.e(LOG_TAG, "Show Preview Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
		ivShowPreview.setLayoutParams(layoutParams);
	}

	private void initController() {
		ivBtnVoice = (ImageView) findViewById(R.id.btn_voice_switch);
		// The voice setting defaults to on when never saved.
		boolean bOn = spAppSet.getBoolean(Constants.PlayCameraVoice, true);
		if (bOn) {
			ivBtnVoice.setImageResource(R.drawable.btn_voice_on_80);
		} else {
			ivBtnVoice.setImageResource(R.drawable.btn_voice_off_80);
		}

		ivBtnVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored flag and commits it synchronously; the icon shows the new
				// value, which is the negation of bOn.
				boolean bOn = spAppSet.getBoolean(Constants.PlayCameraVoice, true);
				SharedPreferences.Editor editor = spAppSet.edit();
				editor.putBoolean(Constants.PlayCameraVoice, !bOn);
				editor.commit();
				if (!bOn) {
					ivBtnVoice.setImageResource(R.drawable.btn_voice_on_80);
				} else {
					ivBtnVoice.setImageResource(R.drawable.btn_voice_off_80);
				}
			}
		});

		// One idle image and four progress images; setTakePhotoBtnProgress shows at most one of
		// them.
		ivTakePhotoBtn0 = (ImageView) findViewById(R.id.bottom_center_img);
		ivTakePhotoBtn1 = (ImageView) findViewById(R.id.bottom_center_img_25);
		ivTakePhotoBtn2 = (ImageView) findViewById(R.id.bottom_center_img_50);
		ivTakePhotoBtn3 = (ImageView) findViewById(R.id.bottom_center_img_75);
		ivTakePhotoBtn4 = (ImageView) findViewById(R.id.bottom_center_img_100);

		skinView = (SkinView) findViewById(R.id.skin_rect);
		colorCardView = (ColorCardView) findViewById(R.id.color_card_rect);
		ivPreviewRes = (ImageView) findViewById(R.id.show_preview);
		ivPreviewRes.setVisibility(View.INVISIBLE);

		ivUploading = (ImageView) findViewById(R.id.bottom_center_img2);
		// The layout must give this ImageView an AnimationDrawable, or the cast fails.
		drawableUploading = (AnimationDrawable) ivUploading.getDrawable();
		tvNetError = (TextView) findViewById(R.id.bottom_center_text2);

		tvBrightLog = (TextView) findViewById(R.id.top_mask_log);
		tvLayout1 = (TextView) findViewById(R.id.camera_brightness);
		tvLayout2 = (TextView) findViewById(R.id.camera_shake);
		tvLayout3 = (TextView) findViewById(R.id.camera_skin);
		tvDetecting = (TextView) findViewById(R.id.detecting_color_card);

		// Ticker thread: posts a message every 500 ms while running is true. It ends when a skin
		// box appears, on a brightness warning path that clears running, or in onDestroy.
		new Thread() {
			public void run() {
				while (running) {
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

		tvDetectAlert = (TextView) findViewById(R.id.detecting_alert);
		tvNeedPayAlert = (TextView) findViewById(R.id.tv_camera_need_pay);
		tvNeedPayAlert.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reopens the pay dialog with the fields from the last server reply.
				dialog = DialogUtil.showDialogPayConfirm(JaundiceDetectActivity.this, jaundiceResultItem.PayMsg, jaundiceResultItem.InvitationId, jaundiceResultItem.InvitationMsg, jaundiceResultItem.RealCost, jaundiceResultItem.IsAllowTest == 1, camera_goto_result, camera_goto_msgpay);
			}
		});
		tvUploadBtn = (TextView) findViewById(R.id.bottom_right_text);

		// Back button: silences cues, then returns the current result or error to the caller and
		// finishes.
		findViewById(R.id.bottom_left_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isLeaveCamera = true;
				goBackToAnotherApp();
			}
		});

		findViewById(R.id.bottom_right_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Silences cues while the help screen is in front; onResume re-enables them.
				isLeaveCamera = true;
				Intent intent = new Intent(JaundiceDetectActivity.this, CameraHelpAty.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
			}
		});
		// Retake: resets the streak and the returned-result flag, and cancels any reply still
		// pending. It re-enables the upload button disabled by a refused reply and reopens the
		// camera, because capture stopped the preview. Then it restores the live controls and
		// restarts the ticker.
		findViewById(R.id.bottom_left_button2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mIsReturnResult = false;
				iSerialSucceedPreviewCnt = 0;
				bCancelUpload = true;
				setUploadStatus(1);
				tvNetError.setVisibility(View.INVISIBLE);
				findViewById(R.id.bottom_right_button2).setEnabled(true);
				initializeCamera();
				colorCardView.clearSKinRect();
				colorCardView.setVisibility(View.INVISIBLE);
				ivPreviewRes.setVisibility(View.INVISIBLE);
				setReturnPreviewElement();
				tvNeedPayAlert.setVisibility(View.GONE);
				isPlaying = true;
				running = true;
				new Thread() {
					public void run() {
						while (running) {
							handler.sendEmptyMessage(0);
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
			}
		});

		findViewById(R.id.bottom_right_button2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A fresh tap clears the cancel flag set by a retake, so this upload's reply is
				// handled.
				bCancelUpload = false;
				if (bUploading) {
					return;
				}
				//调用webservice 上传参数
				if (!Util.isNetworkAvailable(JaundiceDetectActivity.this)) {
					Toast.makeText(JaundiceDetectActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
					tvNetError.setVisibility(View.VISIBLE);
					return;
				} else {
					tvNetError.setVisibility(View.INVISIBLE);
				}
				// Switches the button to its busy look before the request so the spinner is
				// visible at once.
				setUploadStatus(0);
				detectJaundice();
			}
		});
		// Shows the capture guide every time the screen is created.
		DialogUtil.showTakePhotoGuide(JaundiceDetectActivity.this, false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
		Log.e(LOG_TAG, "surfaceChanged");
		// Stores the holder for later use in focusOnTouch.
		surfaceHolder = holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e(LOG_TAG, "surfaceCreated");
		// The camera is opened only once the surface exists, because setPreviewDisplay needs a
		// live holder.
		initializeCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(LOG_TAG, "surfaceDestroyed");
		// Releases the camera when the surface goes away so no frame is delivered to a dead
		// surface.
		releaseCamera();
	}

	/**
	 * Capture path that uses the last NV21 preview frame. The frame is in landscape orientation,
	 * so it is rotated 90 degrees for display, while the saved crop is cut from the unrotated
	 * bitmap.
	 */
	private void usePreviewPhoto(YuvImage image){
		try {
			playSound("success");
			Toast.makeText(JaundiceDetectActivity.this, "自动拍照成功", Toast.LENGTH_SHORT).show();
			skinView.clearSKinRect();

			// Stops focus and frame delivery first, so no further onPreviewFrame call changes the
			// rectangles while they are being used.
			camera.cancelAutoFocus();
			camera.setPreviewCallback(null);
			camera.stopPreview();

			// Compresses the whole frame at quality 100 and decodes it back into a Bitmap that can
			// be rotated and cropped.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, baos);
			byte[] rawImage = baos.toByteArray();

			Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
							matrix, true);

			String strDate = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date(System.currentTimeMillis()));
			strSaveImgName = Constants.LOCAL_PARAM_CAMERA_DIR + "/a" + strDate + ".jpg";
			// Portrait x maps to reversed landscape y, so the box's start row is mirrored. For
			// 1280x720 with iXOffset 136 and box 448, this gives y = 720-136-448 = 136 and x =
			// iYOffset (380), a 448x448 crop.
			Bitmap cropBitmap = Bitmap.createBitmap(bitmap, iYOffset, previewSize.height - iXOffset - iBoxWidth, iBoxHeight, iBoxWidth);
			FileOutputStream out = new FileOutputStream(strSaveImgName);
			cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			// Shows the rotated full frame on top of the stopped preview and switches the buttons
			// to the review set.
			ivPreviewRes.setImageBitmap(rotatedBitmap);
			ivPreviewRes.setVisibility(View.VISIBLE);
			setPreviewResElement();
			skinView.clearSKinRect();
			// Rotates the card rectangles in place after strColorCardRect was already built, so
			// the overlay and the upload use different orientations.
			ratoteRect90();
			colorCardView.setSKinRect(iColorCardRect, iXRate, iYRate, iScreenXOffset);
			colorCardView.setVisibility(View.VISIBLE);

			// Upload re-enabled for the new photo. Skin offsets become relative to the box corner
			// in rotated-frame space; for example, skin left 200 gives 200-136 = 64.
			bUploading = false;
			iSkinXOffset = iSkinRect[0] - iXOffset;
			iSkinYOffset = iSkinRect[1] - iYOffset;
			iSkinWidth = iSkinRect[2] - iSkinRect[0];
			iSkinHeight = iSkinRect[3] - iSkinRect[1];
		} catch (Exception ex) {
			Log.e("Sys", "Error:" + ex.getMessage());
		}

	}

	public void doTakePicture() {
		if (camera != null) {
			// Full-resolution path; the size equals the preview size, set in initializeCamera, so
			// the same crop numbers apply.
			camera.takePicture(mShutterCallback, null, mJpegPictureCallback);
		}
	}

	/**
	 * Runs after a tap-to-focus finishes. Where continuous focus is supported, it restores the
	 * continuous mode saved at init and cancels, which hands focus back to the continuous mode.
	 */
	private Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {

		public void onAutoFocus(boolean success, Camera camera) {
			if (bContinuousFocus) {
				parameters.setFocusMode("continuous-video");
				camera.setParameters(parameters);
				camera.cancelAutoFocus();
			}
		}
	};

	/**
	 * Runs on the thread that opened the camera, the main thread here, which is why it can touch
	 * views directly. Any exception is logged and that frame is skipped.
	 */
	private Camera.PreviewCallback mPreview = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			try {

				// The capture already happened for this streak; frames are ignored until a retake
				// or payment resets the counter.
				if (iSerialSucceedPreviewCnt >= iPreviewSucceedThreshold) {
					return;
				}

				YuvImage image = new YuvImage(data, ImageFormat.NV21,
								previewSize.width, previewSize.height, null);

				cameraJNI.jniDetectBrightness(
								image.getYuvData(),
								previewSize.width,
								previewSize.height,
								fBrightness);

				// Too-dark frame: the streak is reset and card detection is skipped for this
				// frame.
				if (fBrightness[1] > 1f && fBrightness[0] < -30f) {
					setCameraBrightnessTextColor(true);
					iSerialSucceedPreviewCnt = 0;
					return;
				} else {
					setCameraBrightnessTextColor(false);
				}

				// The native check searches within the scan box given in rotated-frame coordinates
				// and fills iStatus, iSkinRect and iColorCardRect.
				cameraJNI.jniDetectColorCard(
								image.getYuvData(),
								previewSize.width,
								previewSize.height,
								iYOffset, iXOffset, iBoxWidth, iBoxHeight,
								iStatus, iSkinRect, iColorCardRect);

				// Counts only frames where all four flags pass; any failure restarts the count, so
				// capture needs five passing frames in a row.
				if (iStatus[0] == 1 && iStatus[1] == 1 && iStatus[2] == 1 && iStatus[3] == 1) {
					iSerialSucceedPreviewCnt++;
					// "hold" plays once, on the first passing frame of a streak.
					if (iSerialSucceedPreviewCnt == 1) {
						playSound("hold");
					}
				} else {
					iSerialSucceedPreviewCnt = 0;
				}

				// The streak drives the button images 0 to 4; at 5 all are hidden as capture
				// begins.
				setTakePhotoBtnProgress(iSerialSucceedPreviewCnt);
				setCameraStatusTextColor(iStatus);

				/* 检测皮肤颜色 */
				if (iStatus[0] != 0) {
					//需要转换, 预览图片旋转了90度
					mRect.left = ((iSkinRect[0] * iXRate) >> 8) - iScreenXOffset;
					// Each coordinate is scaled by the fixed-point rate, and horizontal ones also
					// lose iScreenXOffset, the overhang of the wider surface. With rate 432 and
					// offset 67, x 200 becomes (200*432>>8)-67 = 270.
					mRect.top = (iSkinRect[1] * iYRate) >> 8;
					mRect.right = ((iSkinRect[2] * iXRate) >> 8) - iScreenXOffset;
					mRect.bottom = (iSkinRect[3] * iYRate) >> 8;
					// The rectangle's colour follows the status flags.
					skinView.setRectColor(iStatus);
					skinView.setSKinRect(mRect);
					skinView.setVisibility(View.VISIBLE);

					//显示的时候将标签回收，不然和"正在检测中“地方重合
					running = false;
					// Stops the ticker via running and resets the counter so the next run starts
					// at the first string; the label is hidden so it does not overlap the skin
					// box.
					iEllipsisCnt = 0;
					tvDetecting.setVisibility(View.INVISIBLE);
				} else {
					skinView.clearSKinRect();
				}

				/* 正在拍照 */
				if (iSerialSucceedPreviewCnt == iPreviewSucceedThreshold) {
					// Card rectangles are serialised here, before ratoteRect90 rewrites them in
					// place, so the upload carries unrotated frame coordinates. The check uses ==
					// because frames are ignored once the threshold is reached, so capture happens
					// once per streak.
					strColorCardRect = intArray2String(iColorCardRect);
					// The preference defaults to 1, which selects the preview-frame path; 0
					// selects takePicture.
					boolean bUseTakePic = (spAppSet.getInt(Constants.CameraTakePhotoType, 1) == 0);
					if (bUseTakePic) {
						doTakePicture();
					} else {
						usePreviewPhoto(image);
					}
				}
			} catch (Exception ex) {
				Log.e("Sys", "Error:" + ex.getMessage());
			}
		}
	};

	/**
	 * Joins the array as comma-separated numbers relative to the scan box: even entries minus
	 * iYOffset, odd entries minus iXOffset. With iYOffset 380 and iXOffset 136, a pair 400,100
	 * becomes "20,-36". The array needs at least two entries.
	 */
	private String intArray2String(int[] iArray) {
		String strRet = "";
		// Writes every pair except the last with a trailing comma; the last pair is appended after
		// the loop without one.
		for (int i = 0; i < iArray.length - 2;i += 2) {
			strRet += (iArray[i] - iYOffset) + ",";
			strRet += (iArray[i + 1] - iXOffset) + ",";
		}
		strRet += (iArray[iArray.length - 2] - iYOffset) + ",";
		strRet += (iArray[iArray.length - 1] - iXOffset) ;
		return strRet;
	}

	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {

		}
	};

	/**
	 * takePicture result: the JPEG is decoded, rotated for display and cropped with the same
	 * offsets as the preview path.
	 */
	private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				playSound("success");
				Toast.makeText(JaundiceDetectActivity.this, "自动拍照成功", Toast.LENGTH_SHORT).show();
				Bitmap bp = BitmapFactory.decodeByteArray(data, 0, data.length);

				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap bitmap = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, true);
				String strDate = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date(System.currentTimeMillis()));
				strSaveImgName = Constants.LOCAL_PARAM_CAMERA_DIR + "/a" + strDate + ".jpg";
				// Reuses bp for the crop; the rotated copy for display was already made from the
				// original.
				bp = Bitmap.createBitmap(bp, iYOffset, previewSize.height - iXOffset - iBoxWidth, iBoxHeight, iBoxWidth);
				FileOutputStream out = new FileOutputStream(strSaveImgName);
				bp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();

				// Stops focus and frame delivery before the overlays are updated from the current
				// rectangles.
				camera.cancelAutoFocus();
				camera.setPreviewCallback(null);
				camera.stopPreview();

				ivPreviewRes.setImageBitmap(bitmap);
				ivPreviewRes.setVisibility(View.VISIBLE);
				setPreviewResElement();
				skinView.clearSKinRect();
				ratoteRect90();
				colorCardView.setSKinRect(iColorCardRect, iXRate, iYRate, iScreenXOffset);
				colorCardView.setVisibility(View.VISIBLE);

				bUploading = false;
				iSkinXOffset = iSkinRect[0] - iXOffset;
				iSkinYOffset = iSkinRect[1] - iYOffset;
				iSkinWidth = iSkinRect[2] - iSkinRect[0];
				iSkinHeight = iSkinRect[3] - iSkinRect[1];

			} catch (Exception ex) {
				Log.e("Sys", "Error:" + ex.getMessage());
			}
		}
	};

	private void initSurface() {
		surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Keeps the screen on while the preview surface is shown.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setKeepScreenOn(true);
	}

	/**
	 * Opens the camera when the surface is created and again on retake; any open camera is
	 * released first, so repeated calls do not leak it.
	 */
	private void initializeCamera() {
		if (camera != null) {
			releaseCamera();
		}
		try {
			// Opens the first back-facing camera. A failure, such as a busy camera or a denied
			// permission, is caught below and leads to the permission dialog.
			camera = Camera.open();
			parameters = camera.getParameters();
			camera.setParameters(parameters);
			if (camera == null) {
				Toast.makeText(JaundiceDetectActivity.this, "相机打开失败，请重试", Toast.LENGTH_LONG).show();
				DialogUtil.showDialogCameraPermission(this);
				return;
			}
			// Rotates the on-screen preview for portrait; preview buffers stay landscape, which is
			// why the frame maths swaps axes.
			camera.setDisplayOrientation(90);
			parameters.setPictureFormat(ImageFormat.JPEG);

			previewSize = getPropPreviewSize(parameters, fRate);
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			// Picture size equals preview size so a takePicture JPEG matches the preview frame the
			// offsets were computed for.
			parameters.setPictureSize(previewSize.width, previewSize.height);
			Log.e(LOG_TAG, "Final Preview Size : " + previewSize.width + " , " + previewSize.height);

			String strLogInfo = "Preview: " + previewSize.width + " x " + previewSize.height;
			ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
			strLogInfo += "\nSurfaceView: " + layoutParams.width + " x " + layoutParams.height;

			// Keeps the frame aspect at full usable height, so the surface is wider than the
			// screen. For example, 2160*720/1280 = 1215 wide on a 1080 screen, overhanging 67px
			// each side.
			layoutParams.width = iScreenHeight * previewSize.height / previewSize.width;
			layoutParams.height = iScreenHeight;
			surfaceView.setLayoutParams(layoutParams);
			strLogInfo += "\nResize SurfaceView: " + layoutParams.width + " x " + layoutParams.height;

			// Must run after previewSize is chosen, because the box mapping depends on it.
			initScanBox();
			strLogInfo += "\nOffset: " + iXOffset + " x " + iYOffset;

			// Registered before startPreview so the first frames are analysed.
			camera.setPreviewCallback(mPreview);

			// Continuous video focus is used when supported; otherwise plain auto focus is used,
			// and focus then comes only from taps.
			bContinuousFocus = false;
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				bContinuousFocus = true;
				parameters.setFocusMode("continuous-video");
			} else {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);

			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			// Cancelling after start lets continuous focus run on its own.
			if (bContinuousFocus) {
				camera.cancelAutoFocus();
			}
		} catch (Exception e) {
			// On any failure the camera is released and the user is shown the retry toast and the
			// permission dialog.
			e.printStackTrace();
			releaseCamera();
			Toast.makeText(JaundiceDetectActivity.this, "相机打开失败，请重试", Toast.LENGTH_LONG).show();
			DialogUtil.showDialogCameraPermission(this);
		}
	}

	private void releaseCamera() {
		try {
			if (camera != null) {
				// Clears the frame callback before stopping and releasing so no frame reaches a
				// released camera. Nulling the field makes playSound, focusOnTouch and
				// doTakePicture skip.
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
	 * Picks the preview size, which is also used as the picture size. The candidates are preview
	 * sizes that are also picture sizes and at least 720 wide. If none exist, get(0) throws, and
	 * initializeCamera's catch handles it.
	 */
	private Camera.Size getPropPreviewSize(Camera.Parameters parameters,
					float minRate) {

		List<Camera.Size> rawPreviewSize = parameters.getSupportedPreviewSizes();
		List<Camera.Size> rawPictureSize = parameters.getSupportedPictureSizes();
		List<Camera.Size> pPictureSize = new ArrayList<Camera.Size>();
		for (Camera.Size tmpPreview : rawPreviewSize) {
			for (Camera.Size tmpPicture : rawPictureSize) {
				if (tmpPreview.width == tmpPicture.width && tmpPreview.height == tmpPicture.height && tmpPreview.width >= 720) {
					pPictureSize.add(tmpPreview);
					break;
				}
			}
		}

		// 1280x720 wins outright whenever it is a candidate.
		boolean bIs1280_720_Support = false;
		int iTmpCnt = 0;
		int iIndex = 0;
		for(Camera.Size tmpSize : pPictureSize){
			if(tmpSize.width == 1280 && tmpSize.height == 720){
				iIndex = iTmpCnt;
				bIs1280_720_Support = true;
				break;
			}
			iTmpCnt++;
		}

		if(bIs1280_720_Support)
			return pPictureSize.get(iIndex);

		iTmpCnt = 0;
		// Collections.sort is stable, so after these two sorts the list is ordered by height, with
		// width breaking ties.
		Collections.sort(pPictureSize, SORT_BY_WIDTH);
		Collections.sort(pPictureSize, SORT_BY_HEIGHT);
		// The first candidate at least 1280 wide whose width/height matches the screen ratio
		// within 0.0001; the index equals the size when none matches.
		for (Camera.Size tmpSize : pPictureSize) {
			if (tmpSize.width >= 1280 && equalRate(tmpSize, minRate, 0.0001f)) {
				Log.i(LOG_TAG, "PreviewSize:w = " + tmpSize.width + "h = " + tmpSize.height);
				break;
			}
			iTmpCnt++;
		}
		// Second pass with a looser 0.03 tolerance.
		if (iTmpCnt == pPictureSize.size()) {
			iTmpCnt = 0;
			for (Camera.Size tmpSize : pPictureSize) {
				if (tmpSize.width >= 1280 && equalRate(tmpSize, minRate, 0.03f)) {
					Log.i(LOG_TAG, "PreviewSize:w = " + tmpSize.width + "h = " + tmpSize.height);
					break;
				}
				iTmpCnt++;
			}
		}

		// No ratio match: falls back to the first item, the one with the smallest height.
		if (iTmpCnt == pPictureSize.size()) {
			iTmpCnt = 0;
		}
		return pPictureSize.get(iTmpCnt);
	}

	/**
	 * Compares width/height with rate within tolerance pRate; for example, 1920x1080 gives 1.7778,
	 * which passes against 1.7778 at 0.0001.
	 */
	public boolean equalRate(Camera.Size s, float rate, float pRate) {
		float r = (float) (s.width) / (float) (s.height);
		if (Math.abs(r - rate) <= pRate) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the on-screen scan box into the rotated frame, which is previewSize.height wide and
	 * previewSize.width tall. Trace for 1280x720 on a 1080x2160 area with title 120 and mask 522:
	 * iYOffset 380, iNewWidth 640, iScreenXOffset 67, iXOffset 136, box 448, rate 432.
	 */
	private void initScanBox() {
		Log.e(LOG_TAG, iTitleHeight + " , " + iTopMaskHeight + " , " + iScreenHeight + " , " + previewSize.height);
		// Fraction of the usable height above the box: (120+522)/2160 = 0.2972; times 1280 and
		// rounded gives 380.
		float fTmpRate = (iTitleHeight + iTopMaskHeight) / (float) iScreenHeight;
		iYOffset = (int) (0.5 + fTmpRate * previewSize.width);
		// Number of frame columns the visible screen width covers: 1080*1280/2160 = 640 of the 720
		// available.
		int iNewWidth = (iScreenWidth * previewSize.width / iScreenHeight);
		// Half of the surface overhang in screen pixels: (720*2160/1280 - 1080)>>1 =
		// (1215-1080)>>1 = 67.
		iScreenXOffset = ((previewSize.height * iScreenHeight / previewSize.width) - iScreenWidth) >> 1;
		// Half of the hidden frame columns plus 15% of the visible ones: 0.5*(720-640) + 0.15*640
		// = 40 + 96 = 136.
		iXOffset = (int) (0.5 * (previewSize.height - iNewWidth) + 0.15 * iNewWidth);
		// The box is 70% of the visible width, matching initLayout: 448 frame pixels, which times
		// 1.6875 gives 756 screen pixels.
		iBoxWidth = (int) (iNewWidth * 0.7);
		iBoxHeight = iBoxWidth;
		// Both axes use the same rate because the surface keeps the frame's aspect ratio.
		iXRate = (iScreenHeight << 8) / previewSize.width;
		iYRate = iXRate;

		Log.e(LOG_TAG, "Scan Box Offset : " + iXOffset + " , " + iYOffset);
		Log.e(LOG_TAG, "Scan Box WH : " + iBoxWidth + " , " + iBoxHeight);

		rtScanNumBox.left = iYOffset;
		rtScanNumBox.right = iYOffset + iBoxWidth;
		rtScanNumBox.top = iXOffset;
		rtScanNumBox.bottom = iXOffset + (iBoxWidth >> 2);
	}

	/**
	 * Hides all five images, then shows the one for the current step. Step 5 leaves all hidden;
	 * values outside 0 to 5 change nothing.
	 */
	private void setTakePhotoBtnProgress(int iStep) {
		if (iStep < 0 || iStep > 5) {
			return;
		}
		ivTakePhotoBtn0.setVisibility(View.INVISIBLE);
		ivTakePhotoBtn1.setVisibility(View.INVISIBLE);
		ivTakePhotoBtn2.setVisibility(View.INVISIBLE);
		ivTakePhotoBtn3.setVisibility(View.INVISIBLE);
		ivTakePhotoBtn4.setVisibility(View.INVISIBLE);
		switch (iStep) {
			case 0:
				ivTakePhotoBtn0.setVisibility(View.VISIBLE);
				break;
			case 1:
				ivTakePhotoBtn1.setVisibility(View.VISIBLE);
				break;
			case 2:
				ivTakePhotoBtn2.setVisibility(View.VISIBLE);
				break;
			case 3:
				ivTakePhotoBtn3.setVisibility(View.VISIBLE);
				break;
			case 4:
				ivTakePhotoBtn4.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	private void setCameraBrightnessTextColor(boolean bWarn) {
		tvLayout1.setTextColor(Color.rgb(128, 128, 128));
		tvLayout2.setTextColor(Color.rgb(128, 128, 128));
		tvLayout3.setTextColor(Color.rgb(128, 128, 128));
		// Dark frame: the first label turns red, the lighting alert replaces the detecting label,
		// the skin box is cleared and the "light" cue is requested.
		if (bWarn) {
			tvLayout1.setTextColor(Color.rgb(255, 0, 0));
			tvDetectAlert.setVisibility(View.VISIBLE);
			tvDetectAlert.setText(R.string.camera_detect_alert2);
			tvDetecting.setVisibility(View.INVISIBLE);

			/* FORCE CLEAR SKIN */
			skinView.clearSKinRect();

			playSound("light");
		} else {
			// Called for every frame that is not too dark. While the ticker runs, "skin" is
			// requested each time, and the sound handler's checks keep it from restarting.
			tvLayout1.setTextColor(Color.rgb(128, 128, 128));
			tvDetectAlert.setVisibility(View.GONE);

			if (running) {
				tvDetecting.setVisibility(View.VISIBLE);
				playSound("skin");
			}
		}
	}

	/**
	 * Cascade: a label turns green only if every earlier flag passed, and the first failing flag
	 * turns red. For status {1,1,0,x}, label 1 is green, label 2 is red, alert1 is shown and
	 * "image" is requested. With iStatus[0] not 1, all labels stay grey.
	 */
	private void setCameraStatusTextColor(int[] iStatus) {
		tvLayout1.setTextColor(Color.rgb(128, 128, 128));
		tvLayout2.setTextColor(Color.rgb(128, 128, 128));
		tvLayout3.setTextColor(Color.rgb(128, 128, 128));
		if (iStatus[0] == 1) {
			if (iStatus[1] == 1) {
				tvLayout1.setTextColor(Color.rgb(0, 255, 0));
				if (iStatus[2] == 1) {
					tvLayout2.setTextColor(Color.rgb(0, 255, 0));
					if (iStatus[3] == 1) {
						tvLayout3.setTextColor(Color.rgb(0, 255, 0));
						tvDetectAlert.setVisibility(View.GONE);
					} else {
						tvLayout3.setTextColor(Color.rgb(255, 0, 0));
						tvDetectAlert.setVisibility(View.GONE);
					}
				} else {
					tvLayout2.setTextColor(Color.rgb(255, 0, 0));
					tvDetectAlert.setVisibility(View.VISIBLE);
					tvDetectAlert.setText(R.string.camera_detect_alert1);
					playSound("image");
				}
			} else {
				tvLayout1.setTextColor(Color.rgb(255, 0, 0));
				tvDetectAlert.setVisibility(View.VISIBLE);
				tvDetectAlert.setText(R.string.camera_detect_alert2);
				playSound("light");
			}
		} else {
			tvDetectAlert.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches to the review controls: the live-preview overlays and buttons are hidden and the
	 * three review buttons are shown.
	 */
	private void setPreviewResElement() {
		skinView.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.top_mask_text)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.camera_shake)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.camera_brightness)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.camera_skin)).setVisibility(View.INVISIBLE);
		ivBtnVoice.setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.capture_crop_layout)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_left_button)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_center_button)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_right_button)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_left_button2)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_center_button2)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_right_button2)).setVisibility(View.VISIBLE);
	}

	/**
	 * Exact inverse of setPreviewResElement, used by the retake.
	 */
	private void setReturnPreviewElement() {
		((TextView) findViewById(R.id.top_mask_text)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.camera_shake)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.camera_brightness)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.camera_skin)).setVisibility(View.VISIBLE);
		ivBtnVoice.setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.capture_crop_layout)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_left_button)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_center_button)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_right_button)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_left_button2)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_center_button2)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.bottom_right_button2)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Turns each of the first ten rectangles (x0, y0, x1, y1) into (H-1-y1, x0, H-1-y0, x1), where
	 * H is previewSize.height. With H = 720, the rectangle (400,100,440,150) becomes
	 * (569,400,619,440).
	 */
	private void ratoteRect90() {
		int iTmpValue;
		for (int i = 0; i < 10 * 4; i += 4) {
			iTmpValue = iColorCardRect[i];
			// Takes entry 3 before it is overwritten on the next line, and entry 0 is kept in
			// iTmpValue, so the four moves need one temporary.
			iColorCardRect[i] = previewSize.height - 1 - iColorCardRect[i + 3];
			iColorCardRect[i + 3] = iColorCardRect[i + 2];
			iColorCardRect[i + 2] = previewSize.height - 1 - iColorCardRect[i + 1];
			iColorCardRect[i + 1] = iTmpValue;
		}
	}

	/**
	 * Ascending by width.
	 */
	public final Comparator<Camera.Size> SORT_BY_WIDTH = new Comparator<Camera.Size>() {
		public int compare(Camera.Size object1, Camera.Size object2) {
			if (object1.width > object2.width)
				return 1;
			if (object1.width == object2.width)
				return 0;
			return -1;
		}
	};

	/**
	 * Ascending by height; applied last, so it sets the main order.
	 */
	public final Comparator<Camera.Size> SORT_BY_HEIGHT = new Comparator<Camera.Size>() {
		public int compare(Camera.Size object1, Camera.Size object2) {
			if (object1.height > object2.height)
				return 1;
			if (object1.height == object2.height)
				return 0;
			return -1;
		}
	};

	/**
	 * 拍照识别
	 */
	private void detectJaundice() {
		// Set before sending so further taps return early until a callback clears it.
		bUploading = true;

		Log.e(LOG_TAG, "XYOffset : [" + iSkinXOffset + " , " + iSkinYOffset + "] , WH : " + iSkinWidth + " x " + iSkinHeight);
		try {
			// If the saved file is missing, RequestParams.put(String, File) throws
			// FileNotFoundException, handled at the end like a failed upload.
			File uploadfile = new File(strSaveImgName);
			RequestParams paramsPic = new RequestParams();
			// Box side and skin position and size, all in rotated-frame pixels relative to the box
			// corner.
			paramsPic.put("imageWH", iBoxWidth);
			paramsPic.put("iXOffset", iSkinXOffset);
			paramsPic.put("iYOffset", iSkinYOffset);
			paramsPic.put("iSkinWidth", iSkinWidth);
			paramsPic.put("iSkinHeight", iSkinHeight);
			paramsPic.put("Version", Util.getVersion(this));
			paramsPic.put("DeviceId", Util.getUniqueId(this));
			// DirectType comes from the fifth status slot filled by the last native check.
			paramsPic.put("DirectType", iStatus[4]);
			paramsPic.put("ColorRect", strColorCardRect);
			paramsPic.put("token", mAnotherAppToken);
			paramsPic.put("uploadfile", uploadfile);

			// The detail parameters travel as one serialised "args" string next to the method
			// name, and the image goes as "file".
			RequestParams params = new RequestParams();
			params.put("method", "openupload");
			params.put("args", paramsPic.toString());
			params.put("file", new File(strSaveImgName));

			HttpPostRequest.upfile(this, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The user retook after this request started: the reply is discarded and only
					// the busy flag is cleared.
					if (bCancelUpload) {
						bUploading = false;
						return;
					}
					try {
						Type objectType = new TypeToken<JaundiceResultItem>() {
						}.getType();
						// Any parse failure or missing field lands in the catch below and is
						// treated like a failed upload.
						jaundiceResultItem = (JaundiceResultItem) Json.JsonToObject(new String(responseBody), objectType);
						if (Integer.valueOf(jaundiceResultItem.ResultType) == 1) {
							Log.d("TAG", "------>>>>>> 上传图片成功 result = " + new String(responseBody));
							// A ResultType of 1 means the server produced a result, so going back
							// now returns value and risk unless ErrorMsg is set.
							mIsReturnResult = true;
							// CanPhoto 1: the value and risk are kept for the caller and the
							// result screen opens.
							if(jaundiceResultItem.CanPhoto == 1){
								openJaundiceResultItem.ErrorMsg = "";
								openJaundiceResultItem.JaundiceValue = jaundiceResultItem.ResultValue;
								openJaundiceResultItem.JaundiceRisk = jaundiceResultItem.Risk;
								transmitValue();
							}else {
								// Refused result: the message is kept for the caller and the
								// upload button is disabled until a retake re-enables it. This
								// ErrorMsg stays set until a later accepted reply clears it.
								openJaundiceResultItem.ErrorMsg = jaundiceResultItem.OpenErrorMsg;
								bUploading = false;
								setUploadStatus(1);
								tvNetError.setVisibility(View.INVISIBLE);
								tvUploadBtn.setTextColor(getResources().getColor(R.color.camera_grey));
								findViewById(R.id.bottom_right_button2).setEnabled(false);
								// IsPay 1 shows the pay alert and opens the pay dialog; otherwise
								// a toast shows the server's message, or a default one if it is
								// empty.
								if (jaundiceResultItem.IsPay == 1) {
									tvNeedPayAlert.setVisibility(View.VISIBLE);
									dialog = DialogUtil.showDialogPayConfirm(JaundiceDetectActivity.this, jaundiceResultItem.PayMsg, jaundiceResultItem.InvitationId, jaundiceResultItem.InvitationMsg, jaundiceResultItem.RealCost, jaundiceResultItem.IsAllowTest == 1, camera_goto_result, camera_goto_msgpay);
								} else {
									String message = getString(R.string.error_data);
									if (!Util.isEmpty(jaundiceResultItem.NotPhotoMsg)) {
										message = jaundiceResultItem.NotPhotoMsg;
									}
									Toast.makeText(JaundiceDetectActivity.this, message, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							// The server reported an error: the button goes back to idle and the
							// photo can be uploaded again.
							Log.d("TAG", "------>>>>>> 上传图片失败result = " + new String(responseBody));
							bUploading = false;
							setUploadStatus(1);
							tvNetError.setVisibility(View.INVISIBLE);
							Toast.makeText(JaundiceDetectActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("TAG", "------>>>>>> 上传图片失败result = " + new String(responseBody));
						bUploading = false;
						setUploadStatus(1);
						tvNetError.setVisibility(View.INVISIBLE);
						Toast.makeText(JaundiceDetectActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
					}
				}

				// Network or HTTP failure is handled the same way: idle button and an error toast.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.v("TAG", "------>>>>>> 上传图片失败 result = " + responseBody);
					bUploading = false;
					setUploadStatus(1);
					tvNetError.setVisibility(View.INVISIBLE);
					Toast.makeText(JaundiceDetectActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
				}

			});
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			bUploading = false;
			setUploadStatus(1);
			tvNetError.setVisibility(View.INVISIBLE);
			Toast.makeText(JaundiceDetectActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
		}

	}

	//发送结果到结果Activity
	private void transmitValue() {
		// Opens the result screen with the server's figures; ResultValue must parse as a float.
		Intent intent = new Intent();
		intent.setClass(JaundiceDetectActivity.this, JaundiceResultActivity.class);
		intent.putExtra("JaundiceValue", Float.parseFloat(jaundiceResultItem.ResultValue));
		intent.putExtra("JaundiceRisk", jaundiceResultItem.Risk);
		intent.putExtra("RiskLow", jaundiceResultItem.RiskLow);
		intent.putExtra("RiskMiddle", jaundiceResultItem.RiskMiddle);
		intent.putExtra("JaundiceShowType", jaundiceResultItem.JaundiceResultType);
		// The same code is checked, as both request and result code, in onActivityResult.
		startActivityForResult(intent, 20190315);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
		/* 禁止声音播放 */
		stopSound();
		// Cues are stopped just above and the busy flag cleared, so returning here starts quiet.
		bUploading = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must equal this value; the returned strings replace the stored ones and the
		// screen then returns them to its caller at once.
		if (requestCode == 20190315 && resultCode == 20190315) {
			openJaundiceResultItem.JaundiceValue = data.getStringExtra("JaundiceValue");
			openJaundiceResultItem.JaundiceRisk = data.getStringExtra("JaundiceRisk");
			openJaundiceResultItem.ErrorMsg = "";
			goBackToAnotherApp();
		}
	}

	/* 发送一条拍照得出结果并且返回黄疸页面的记录*/
	private void addPhotoTestRecord() {
		// Sends the record id from the last reply; a failed request is not retried or reported.
		RequestParams params;
		params = new RequestParams();
		params.put("PhotoRecordId", jaundiceResultItem.PhotoRecordId);

		HttpPostRequest.post(this, "Users.AddPhotoTestRecord", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				if (responseBody == null) {
					return;
				}
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					Integer.valueOf(object.getString("ResultType"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});

	}

	private void setUploadStatus(int iStatus) {
		// 0 selects the busy look (grey text, running spinner); any other value restores the idle
		// look.
		if (iStatus == 0) {
			tvUploadBtn.setTextColor(getResources().getColor(R.color.camera_grey));
			ivUploading.setVisibility(View.VISIBLE);
			if (!drawableUploading.isRunning()) {
				drawableUploading.start();
			}
		} else {
			tvUploadBtn.setTextColor(getResources().getColor(R.color.btn_white));
			if (drawableUploading.isRunning()) {
				drawableUploading.stop();
			}
			ivUploading.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Tap-to-focus: cancels any pending focus, then asks for auto focus on a 300-unit area and
	 * metering on a 450-unit area around the tap.
	 */
	public void focusOnTouch(MotionEvent event) {
		if (camera == null || surfaceHolder == null) {
			return;
		}

		camera.cancelAutoFocus();
		Rect focusRect = calculateTapArea(event.getRawX(), event.getRawY(), 1f);
		Rect meteringRect = calculateTapArea(event.getRawX(), event.getRawY(), 1.5f);
		// Fresh parameters from the camera are used here, while mAutoFocus later reapplies the
		// ones saved at init.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		// Areas are set only when the device reports support, each with the maximum weight of
		// 1000.
		if (parameters.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(new Camera.Area(focusRect, 1000));

			parameters.setFocusAreas(focusAreas);
		}

		if (parameters.getMaxNumMeteringAreas() > 0) {
			List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
			meteringAreas.add(new Camera.Area(meteringRect, 1000));

			parameters.setMeteringAreas(meteringAreas);
		}

		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Focus is started even if setParameters failed, in which case the previous areas apply.
		camera.autoFocus(mAutoFocus);
	}

	/* 预览旋转了90度，触摸坐标需对应转换到相机坐标系 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
		// Camera areas use -1000 to 1000 in sensor orientation. With the display rotated 90
		// degrees, screen y becomes camera x and screen x becomes reversed camera y.
		int focusAreaSize = 300;
		float fX = iScreenWidth, fY = iScreenHeight;
		// A centre tap on 1080x2160 at (540,1080) gives (0,0), so the 300-unit area is
		// (-150,-150,150,150).
		int centerX = (int) (y / fY * 2000 - 1000);
		int centerY = (int) ((fX - x) / fX * 2000 - 1000);
		int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();

		// The start is clamped first and the end follows it, so an area at the +1000 edge shrinks:
		// centre 1000 gives left 850 and right 1000.
		int left = clamp(centerX - areaSize / 2, -1000, 1000);
		int right = clamp(left + areaSize, -1000, 1000);
		int top = clamp(centerY - areaSize / 2, -1000, 1000);
		int bottom = clamp(top + areaSize, -1000, 1000);

		return new Rect(left, top, right, bottom);
	}

	/**
	 * Posts the cue to the main-thread handler, so calls from timer threads and from the preview
	 * path are handled one at a time in order.
	 */
	public void playSound(String soundName) {
		if (camera == null || Constants.soundPool == null || isLeaveCamera) {
			return;
		}
		Message msg = new Message();
		msg.what = 1;
		msg.obj = soundName;
		doPlaySoundHandler.sendMessage(msg);
	}


	/**
	 * Posted by the "skin" timer five seconds after that cue starts.
	 */
	public void playSound_bskLocation() {
		if (camera == null || Constants.soundPool == null || isLeaveCamera) {
			return;
		}
		Message msg = new Message();
		msg.what = 2;
		doPlaySoundHandler.sendMessage(msg);
	}

	/**
	 * Posted after the follow-up cue's five-second timer.
	 */
	public void playSound_bskDetect() {
		if (camera == null || Constants.soundPool == null || isLeaveCamera) {
			return;
		}
		Message msg = new Message();
		msg.what = 3;
		doPlaySoundHandler.sendMessage(msg);
	}

	private Handler doPlaySoundHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//声音关闭状态判断
			if (!spAppSet.getBoolean(Constants.PlayCameraVoice, true)) {
				// The voice setting and camera state are checked again here because they can
				// change between posting and handling.
				return;
			}
			if (camera == null || Constants.soundPool == null || isLeaveCamera) {
				return;
			}
			// Cues play at the current music volume as a 0 to 1 fraction.
			float volume = getVolume();
			switch (msg.what) {
				case 1:
					String sName = (String) msg.obj;
					// "success" cuts off whatever is playing so it is heard at once.
					if (sName.equals("success")) {
						/* 直接停止播放 */
						if (isPlaying) {
							stopSound();
						}
					}
					// While "skin" plays, repeat "skin" requests are ignored and other cues wait
					// until 2 seconds after it started; after that, "skin" is stopped.
					if (soundName.equals("skin") && isPlaying) {
						if (sName.equals(soundName)) {
							return;
						}
						long time = System.currentTimeMillis() / 1000;
						/* 2秒内检测到不停止skin播放 */
						if (time - playDate <= 2) {
							return;
						}
						/* 停止播放 */
						stopSound();
					}
					// A different cue from the last one stops the previous streams.
					if (!sName.equals(soundName) && !soundName.isEmpty()) {
						stopSound();
					}
					// A cue with the same name that is still playing is not restarted; for
					// example, "light" requested every dark frame plays once until its 10-second
					// stop timer clears isPlaying.
					if (isPlaying) {
						return;
					}
					// The state is recorded before play so the next message sees this cue as
					// current.
					isPlaying = true;
					soundName = sName;
					playDate = System.currentTimeMillis() / 1000;
					soundId = Constants.soundPool.play(Constants.soundData.get(sName), volume, volume, 1, 0, 1);
					/* 播放skin声音开始计时 */
					if (soundName.equals("skin") && isPlaying) {
						// "skin" starts a chain: bsklocation at 5 s, then bskdetect and a final
						// stop 5 s after that, while soundName stays "skin".
						timerPlay_bskLocation = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								playSound_bskLocation();
							}
						};
						timerPlay_bskLocation.schedule(task, 5 * 1000);
					} else if (soundName.equals("bsklocation") && isPlaying) {
						/* 播放bsklocation声音开始计时 */
						timerPlay_bskDetect = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								playSound_bskDetect();
							}
						};
						timerPlay_bskDetect.schedule(task, 5 * 1000);
					} else {
						// Every other cue is stopped after 10 seconds, which lets it play again.
						timerPlay = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								stopSound();
							}
						};
						timerPlay.schedule(task, 10 * 1000);
					}
					break;
				case 2:
					/* 播放skin声音结束后，播放bsklocation */
					if (soundName.equals("skin") && isPlaying) {
						// The follow-up plays on its own stream id only if "skin" is still the
						// current playing cue.
						soundId_bskLocation = Constants.soundPool.play(Constants.soundData.get("bsklocation"), volume, volume, 1, 0, 1);
						/* 播放bsklocation声音开始计时 */
						timerPlay_bskDetect = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								playSound_bskDetect();
							}
						};
						timerPlay_bskDetect.schedule(task, 5 * 1000);
					}
					break;
				case 3:
					/* 播放bsklocation或skin声音结束后，播放bskdetect */
					if ((soundName.equals("skin") || soundName.equals("bsklocation")) && isPlaying) {
						// The last cue in the chain also schedules the stop that ends the
						// sequence.
						soundId_bskDetect = Constants.soundPool.play(Constants.soundData.get("bskdetect"), volume, volume, 1, 0, 1);
						/* 播放bskdetect声音开始计时 */
						timerPlay = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								stopSound();
							}
						};
						timerPlay.schedule(task, 5 * 1000);
					}
					break;
				default:
					break;
			}
		}
	};


	private void stopSound() {
		if (Constants.soundPool == null) {
			return;
		}
		/* 清空timer */
		if (timerPlay != null) {
			// Cancelling the timers first keeps pending follow-ups or stops from firing after this
			// reset.
			timerPlay.cancel();
			timerPlay = null;
		}
		if (timerPlay_bskLocation != null) {
			timerPlay_bskLocation.cancel();
			timerPlay_bskLocation = null;
		}
		if (timerPlay_bskDetect != null) {
			timerPlay_bskDetect.cancel();
			timerPlay_bskDetect = null;
		}
		/* 清空声音 */
		if (soundId != 0) {
			// SoundPool ids of 0 mean nothing was started, so only real streams are stopped.
			Constants.soundPool.stop(soundId);
			soundId = 0;
		}
		if (soundId_bskLocation != 0) {
			Constants.soundPool.stop(soundId_bskLocation);
			soundId_bskLocation = 0;
		}
		if (soundId_bskDetect != 0) {
			Constants.soundPool.stop(soundId_bskDetect);
			soundId_bskDetect = 0;
		}
		// soundName is left as it is, so the next different cue still goes through the stop path
		// before playing.
		isPlaying = false;
	}

	/**
	 * Current music volume as a fraction of the maximum; 6 of 15 gives 0.4.
	 */
	private float getVolume() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		return volumeCurrent / audioMaxVolume;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// Only the initial touch focuses, and only before the capture streak completes; the
			// event is always consumed.
			if (iSerialSucceedPreviewCnt < iPreviewSucceedThreshold) {
				focusOnTouch(event);
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cues are allowed again on return, then any payment result reported while away is
		// handled.
		isLeaveCamera = false;
		//刷新页面回调
		processPayComplete();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The camera and cues are freed whenever the screen is hidden.
		releaseCamera();
		stopSound();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the ticker loop on its next check.
		running = false;
		releaseCamera();
	}

	@Override
	public void onBackPressed() {
		// Sets the result and finishes before the default back handling runs.
		goBackToAnotherApp();
		super.onBackPressed();
	}

	/**
	 * Limits x to the range min to max.
	 */
	private int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	/**
	 * Result priority: a stored error message first, then the stored value and risk if a result
	 * was returned, otherwise a default error. The result code is 20190313.
	 */
	private void goBackToAnotherApp() {
		Intent intent = new Intent();
		if (!Util.isEmpty(openJaundiceResultItem.ErrorMsg)) {
			intent.putExtra("ErrorMsg", openJaundiceResultItem.ErrorMsg);
		} else if (mIsReturnResult) {
			intent.putExtra("JaundiceValue", openJaundiceResultItem.JaundiceValue);
			intent.putExtra("JaundiceRisk", openJaundiceResultItem.JaundiceRisk);
		} else {
			intent.putExtra("ErrorMsg", "未完成拍照");
		}
		setResult(20190313, intent);
		finish();
	}

	/**
	 * Payment API and the request it sends, both created in onCreate.
	 */
	private IWXAPI msgApi;
	private PayReq payReq;

	/**
	 * Reply to the payment-parameter request: for ResultType 1, the fields parsed from ResultValue
	 * fill payReq, which is handed to the payment app.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetMsgPayParam = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody == null) {
				Toast.makeText(JaundiceDetectActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject object = new JSONObject(new String(responseBody));
				int ResultType = Integer.valueOf(object.getString("ResultType"));
				if (ResultType == 1) {
					Type objectType = new TypeToken<PaymentInfoItem>() {
					}.getType();
					// ResultValue holds a JSON string that is parsed a second time into the
					// payment fields.
					PaymentInfoItem mPaymentInfoItem = (PaymentInfoItem) Json.JsonToObject(object.getString("ResultValue"), objectType);
					payReq.appId = mPaymentInfoItem.appid;
					payReq.partnerId = mPaymentInfoItem.partnerId;
					payReq.prepayId = mPaymentInfoItem.prepayId;
					payReq.packageValue = mPaymentInfoItem.packages;
					payReq.nonceStr = mPaymentInfoItem.nonceStr;
					payReq.timeStamp = mPaymentInfoItem.timeStamp;
					payReq.sign = mPaymentInfoItem.sign;
					msgApi.registerApp("YOUR_WX_APP_ID");
					msgApi.sendReq(payReq);
				} else {
					Toast.makeText(JaundiceDetectActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(JaundiceDetectActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
			}
		}

		// Shows the server's body text when present, otherwise the default error string.
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			String message = (new String(JaundiceDetectActivity.this.getString(R.string.submit_error_data)));
			if (responseBody != null) {
				message = (new String(responseBody));
			}
			Toast.makeText(JaundiceDetectActivity.this, message, Toast.LENGTH_SHORT).show();
		}

	};


	/**
	 * A static flag in Constants marks a payment result waiting to be shown; clearing it here
	 * shows the dialog once.
	 */
	private void processPayComplete() {
		boolean bPayComplete = false;
		if (Constants.bMsgPayReturnFirst) {
			bPayComplete = true;
			Constants.bMsgPayReturnFirst = false;
			DialogUtil.showDialogMsgPayReturn(JaundiceDetectActivity.this, Constants.iMsgPayReturnCode, pay_success_goto_result);
		}
		// Code 0 resets the streak and hides the pay alert.
		if (bPayComplete && Constants.iMsgPayReturnCode == 0) {
			iSerialSucceedPreviewCnt = 0;
			tvNeedPayAlert.setVisibility(View.GONE);
		}
	}

	private void msgPayByServer() {
		/* 向服务器请求微信支付参数 */
		RequestParams params;
		params = new RequestParams();
		// All fields come from the last upload reply, so this needs jaundiceResultItem to be set.
		params.put("UserId", jaundiceResultItem.UserId);
		params.put("UserType", jaundiceResultItem.UserType);
		params.put("WxappInfoId", jaundiceResultItem.PaymentTypeId);
		params.put("PayCode", jaundiceResultItem.PayCode);
		params.put("PayMode", jaundiceResultItem.PayMode);
		params.put("PaySetId", jaundiceResultItem.CodePaySetId);
		params.put("CodeBindMode", jaundiceResultItem.CodeBindMode);
		params.put("InvitationId", jaundiceResultItem.InvitationId);

		HttpPostRequest.post(this, "Payments.GetPaymentInfo", params.toString(), mAsyncHttpResponseHandlerGetMsgPayParam);
	}

	/**
	 * Requests payment parameters only when the payment app is installed, its API is supported and
	 * the network is up; each failure shows its own toast.
	 */
	private void sendPayReq() {
		if (!msgApi.isWXAppInstalled()) {// 判断手机中的微信是否可用
			Toast.makeText(JaundiceDetectActivity.this, R.string.WXNotInstall, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!msgApi.isWXAppSupportAPI()) {// 将微信与应用绑定--api是否可用
			Toast.makeText(JaundiceDetectActivity.this, R.string.WXNotSupport, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Util.isNetworkAvailable(JaundiceDetectActivity.this)) {
			Toast.makeText(JaundiceDetectActivity.this, R.string.home_text_no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		msgPayByServer();
	}

}
