/*
 * Runs a camera screen that checks each live preview frame for brightness and, through cameraJNI,
 * for a skin region and a color card inside a square scan box. It captures automatically after
 * five consecutive frames pass all four checks. The captured frame is cropped to the scan box,
 * saved as JPEG and shown with overlays. It is then uploaded with skin and card coordinates
 * relative to the box: to the jaundice method after the user picks a body part, or to the stool
 * method when the IsFaeces extra is set. The server reply and the user's role decide whether a
 * result screen, a waiting dialog, a payment dialog or an in-app payment request follows.
 * initLayout must run before the camera opens, because initScanBox turns its screen geometry into
 * the preview-frame coordinates that detection, cropping and overlay drawing all share.
 */
package com.sytetec.nuzad.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.FaecesInfoItem;
import com.sytetec.nuzad.http.item.JaundiceFollowUpItem;
import com.sytetec.nuzad.http.item.JaundiceResultItem;
import com.sytetec.nuzad.http.item.PaymentInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.AskForCardActivity;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.PaymentActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.google.gson.reflect.TypeToken;
import com.googlecode.tesseract.android.TessBaseAPI;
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
 * As the SurfaceHolder callback, the class opens the camera in surfaceCreated and releases it in
 * surfaceDestroyed and onStop, so the camera exists only while the preview surface does.
 */
@SuppressWarnings("deprecation")
public class JaundiceCameraActivity extends Activity implements SurfaceHolder.Callback {
	
    private static final String LOG_TAG = "MyCamera";

    /**
     * Reused screen-space rectangle handed to skinView on each frame. It is filled from iSkinRect
     * by scaling with iXRate and iYRate and shifting by iScreenXOffset.
     */
    private Rect mRect = new Rect();
    
    /**
     * Sum of notch and navigation bar heights in px. initLayout subtracts it from iScreenHeight so
     * every mapping uses only the visible area.
     */
    private int iNotchHeight;
    
    private boolean bOnRestart = false;
    
    // Save parameter
    private SharedPreferences spAppSet, spUserSet;
    
    // Paied state
    private int iNuzadPayState;
    private String strWxappInfoId;
    private String strCost;
    private String strValidity;
    private String strPayDialogContent;
    private int iDiscounts;
    private int iRealCost;
    private int iTryCount;
    private int iPhotoCount;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.Parameters parameters;
    private Camera.Size previewSize;

    /**
     * Display size in px from getRealMetrics. iScreenHeight has iNotchHeight removed and is the
     * height that scan box, surface sizing and tap mapping all divide by.
     */
    private int iScreenWidth, iScreenHeight;
    private int iTitleHeight, iTopMaskHeight, iScanBoxHeight,
                iBottomMaskHeight, iButtonHeight;
    private int iXOffset, iYOffset;
    /**
     * Screen px per preview px along the screen's vertical axis, stored in 8.8 fixed point (times
     * 256) so the frame callback can map with an integer multiply and a >>8. For a 1920 px screen
     * over a 1280 wide frame it is 384, which is 1.5.
     */
    private int iXRate, iYRate;
    private int iBoxWidth, iBoxHeight;
    /**
     * Half of the amount by which the resized preview surface is wider than the screen. Mapped x
     * coordinates subtract it so overlays line up with the centered surface.
     */
    private int iScreenXOffset;
    /**
     * Set only when the camera lists continuous-video focus. It decides the mode restored after a
     * tap focus and whether cancelAutoFocus follows startPreview.
     */
    private boolean bContinuousFocus = false;
    private float fDensity, fRate;
    /**
     * Screen-space scan box from initLayout: left at 15% of width, top under the title and top
     * mask, side equal to the square box height.
     */
    private Rect rtScanBox = new Rect();
    /**
     * Preview-frame rectangle set by initScanBox: the scan box width and the top quarter of its
     * height, starting at (iYOffset, iXOffset).
     */
    private Rect rtScanNumBox = new Rect();
    private MobileApplication mApp;
    private HttpController mHttpController;
    private RequestHandle mRequestHandle;
    
    private SkinView skinView;
    private ColorCardView colorCardView;
    private ImageView ivTakePhotoBtn0, ivTakePhotoBtn1, ivTakePhotoBtn2, ivTakePhotoBtn3, ivTakePhotoBtn4;
    private ImageView ivPreviewRes;
    private ImageView ivUploading;
    private AnimationDrawable drawableUploading;
    private TextView tvNetError;
    private TextView tvUploadBtn;
    private TextView tvBrightLog;
    private TextView tvLayout1, tvLayout2, tvLayout3;
    private TextView tvDetectAlert;
    private TextView tvNeedPayAlert;
    private TextView tvDetecting;

    private View mLayoutCameraStatus;
	private View mLayoutBodyParts;
	private TextView mTvConfirmBodyPart;
	private View mLayoutBodyHead;
	private View mLayoutBodyFace;
	private View mLayoutBodyChest;
	private Button mBtnBodyHead;
	private Button mBtnBodyFace;
	private Button mBtnBodyChest;
	
	/**
	 * Filled by the detector on each frame and read as left, top, right, bottom in preview-frame
	 * coordinates.
	 */
	private int[] iSkinRect = new int[4];
    /**
     * Detector results. Entries 0 to 3 must all be 1 for a frame to count toward capture, and
     * entry 4 is sent with the jaundice upload as DirectType.
     */
    private int[] iStatus = new int[5];
    /**
     * 44 ints from the detector. ratoteRect90 treats the first 40 as ten 4-value rectangles, and
     * intArray2String serialises all 44 as 22 pairs.
     */
    private int[] iColorCardRect = new int[44];
    private int[] iNum1Rect = new int[4], iNum2Rect = new int[4];
    private int[] iIsHasCode = new int[2];
    private ByteBuffer pImgBuf1, pImgBuf2;
    private byte[] pbNumImg1, pbNumImg2;
    private String[] strOCRFreeCode;
   
    /**
     * Streak of consecutive passing frames. Any failing frame or exposure warning resets it to 0,
     * as do retake and payment success. Reaching iPreviewSucceedThreshold triggers capture and
     * freezes frame processing.
     */
    private int iPreviewCnt = 0, iSerialSucceedPreviewCnt = 0;
    /**
     * Two brightness values written by jniDetectBrightness and tested against fixed thresholds in
     * the frame callback.
     */
    private float[] fBrightness = new float[2];
    private int iOCRFreeCodeCnt = 0;
    /**
     * True from the start of an upload until its reply is handled. The upload button returns early
     * while it is set, which blocks duplicate uploads.
     */
    private boolean bUploading = false;
    /**
     * Set by the retake button so a success reply that arrives late is dropped. A new upload
     * clears it before sending.
     */
    private boolean bCancelUpload = false;
    
    /**
     * Number of consecutive passing frames needed for capture. setTakePhotoBtnProgress shows steps
     * 1 to 4 on the way to it.
     */
    private static int iPreviewSucceedThreshold = 5;
    /**
     * Built at capture, before ratoteRect90 rotates iColorCardRect, so the upload carries the
     * detector's unrotated coordinates relative to the scan box.
     */
    private String strColorCardRect;
    private boolean bCanPhoto = true;
    /**
     * Path of the saved crop. Each capture replaces it, and the upload methods send this file.
     */
    private String strSaveImgName;
    private float fJaundiceRes = 0.0f;
    private String strJaundiceValue;
    private JaundiceResultItem jaundiceResultItem;
    
    /**
     * 0 until the user picks a part. The jaundice upload is refused while it is 0, and the value
     * is sent as position. Retake resets it to 0.
     */
    private int mBodyPartIndex = 0;
    
	/**
	 * Skin rectangle relative to the scan box origin, computed at capture and sent with the
	 * upload.
	 */
	private int iSkinXOffset, iSkinYOffset, iSkinWidth, iSkinHeight;
    
    /**
     * Tick counter for the detecting-text animation. Only its value modulo 4 matters.
     */
    private int iEllipsisCnt = 0;
    
    private Dialog dialog;
    /**
     * True while the detecting text should animate. It is cleared at the first skin detection and
     * in onDestroy, and set again by retake. It also gates the tvDetecting click and the skin
     * voice prompt.
     */
    private boolean running = true;
	private Handler handler = new Handler() {
        // Cycles the ellipsis of the "detecting" text
        @Override
        public void handleMessage(Message msg) {
            // Counts 0 to 3 pick one of four strings. With one message every 500 ms, each text
            // lasts one tick and the full cycle repeats every 2 s.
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
	            default:
	                break;
            }
            // The counter grows without bound and the modulo keeps the switch inside 0..3. The
            // frame callback resets it to 0 so the next run starts from the first string.
            iEllipsisCnt++;
        }
	};
    
    // User register
    private String strMobilePhone= "";
    
    private float fRiskLow = 8;
    private float fRiskMiddle = 12;
    /**
     * Set to true in transmitValue for a doctor who has no BabyInfoId extra. It stays true for the
     * rest of this instance and withholds risk values from the result screen.
     */
    private boolean bHideRisk = false;
    
    //---到注册主页面
  	private OnClickListener camera_goto_register = new OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			// Acts only for an unknown role: dismisses the open dialog, opens login and closes the
  			// camera.
  			if (mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
  				if (dialog != null) {
  					dialog.dismiss();
  				}
  				Intent intent = new Intent(JaundiceCameraActivity.this, LoginActivity.class);
  				startActivity(intent);
  				finish();
  			}
  		}
  	};
    
    private OnClickListener camera_goto_identification = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Acts only for a doctor: opens MainActivity on page 2 and closes the camera.
    		if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
    			if (dialog != null) {
    				dialog.dismiss();
    			}
    			Intent intent = new Intent(JaundiceCameraActivity.this, MainActivity.class);
    			intent.putExtra("defaultPage", 2);
    			startActivity(intent);
    			finish();
    		}
    	}
    };
    
  	private OnClickListener camera_goto_msgpay = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Acts only for a mother. That matches onCreate, which creates payReq only for the
    		// mother role, so msgPayByServer's handler always finds payReq set.
    		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
    			if (dialog != null) {
    				dialog.dismiss();
    			}
    			sendPayReq();
    		}
    	}
    };

    private OnClickListener camera_goto_msgpay2 = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Opens PaymentActivity with the pay fields from the last jaundiceResultItem, so a
    		// prior upload reply is required. The camera is not finished, so coming back runs
    		// onResume's PaySucceed check.
    		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
    			if (dialog != null) {
    				dialog.dismiss();
    			}
				Intent intent = new Intent(JaundiceCameraActivity.this, PaymentActivity.class);
				intent.putExtra("AppName", "nuzad");
				intent.putExtra("PayMsg", jaundiceResultItem.PayMsg);
				intent.putExtra("PayCost", jaundiceResultItem.PayCost);
				intent.putExtra("InvitationMsg", jaundiceResultItem.InvitationMsg);
				intent.putExtra("RealCost", jaundiceResultItem.RealCost);
				intent.putExtra("WxappInfoId", jaundiceResultItem.PaymentTypeId);
				intent.putExtra("PayCode", jaundiceResultItem.PayCode);
				intent.putExtra("PayMode", jaundiceResultItem.PayMode);
				intent.putExtra("PaySetId", jaundiceResultItem.CodePaySetId);
				intent.putExtra("CodeBindMode", jaundiceResultItem.CodeBindMode);
				intent.putExtra("InvitationId", jaundiceResultItem.InvitationId);
				intent.putExtra("PhotoRecordId", jaundiceResultItem.PhotoRecordId);
				startActivity(intent);
    		}
    	}
    };
    
    private OnClickListener camera_goto_result = new OnClickListener() {
    	@Override
		public void onClick(View v) {
			// Mother only. When the server allowed a test, the record is posted first, then the
			// result screen opens from the reply already held.
			if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (jaundiceResultItem.IsAllowTest == 1) {
					addPhotoTestRecord();
				}
				transmitValue();
			}
		}
	};
    
    private OnClickListener pay_success_goto_result = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mApp.getRoleType()==Constants.USER_TYPE_MOTHER) {
				if (dialog != null) {
					dialog.dismiss();
				}
				addPhotoTestRecord();
				transmitValue();
			}
		}
	};
	
    private OnClickListener take_photo_success_goto_home = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismisses the waiting dialog and finishes, leaving the camera without a result
			// screen.
			if (dialog != null) {
				dialog.dismiss();
			}
			finish();
		}
	};
	
    /**
     * From the IsFaeces extra. It selects the stool detector, the stool upload method, other
     * titles and prompts, and skips the body-part requirement.
     */
    private boolean bIsFaeces = false;
    
    // Another APP
    private String mAnotherAppToken;
    /**
     * 0 normal, 1 follow-up launch, 2 launch with a token. Passed to the result screen, and any
     * nonzero value disables the tvDetecting click.
     */
    private int iAnotherApp = 0;
    /**
     * Default 1, replaced from the bundle only in follow-up mode, where a missing key gives 0.
     */
    private int iUnitState = 1;
    private JaundiceFollowUpItem jaundiceFollowUpItem = new JaundiceFollowUpItem();
    
    /**
     * 音频播放相关
     */
    private String soundName = "";
    /**
     * Whole seconds since the epoch when the current sound started. It is used for the 2 s window
     * that protects the skin prompt.
     */
    private long playDate = 0;
    /**
     * Stream ids returned by SoundPool.play. 0 means nothing to stop, and stopSound sets each back
     * to 0.
     */
    private int soundId = 0;
    private int soundId_bskLocation = 0;
    private int soundId_bskDetect = 0;
    /**
     * True from the start of a clip until stopSound. It blocks a new clip, and the chained skin
     * prompts check it before continuing.
     */
    private boolean isPlaying = false;
    /**
     * Timers for the chained and auto-stop sounds. stopSound cancels all three so no pending clip
     * fires after a stop.
     */
    private Timer timerPlay = null;
    private Timer timerPlay_bskLocation = null;
    private Timer timerPlay_bskDetect = null;
    /**
     * Set when the user leaves for back or help, before onStop runs, so no prompt starts during
     * the transition. onResume clears it.
     */
    private boolean isLeaveCamera = false;
    
    // Extra
    private TessBaseAPI tessBaseAPI = new TessBaseAPI();
    private ImageView ivBtnVoice;
    private MyCameraAty cameraJNI = new MyCameraAty();

    /**
     * Runs after a tap-focus cycle. If the camera supports continuous-video focus, it switches
     * back to that mode, so a tap only overrides focus once.
     */
    private Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera c) {
            if (bContinuousFocus) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                c.setParameters(parameters);
                c.cancelAutoFocus();
            }
        }
    };
    
    private Camera.PreviewCallback mPreview = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera c) {
            try {
            	// Once the streak reaches the threshold, frames are ignored until retake resets
            	// the counter and reopens the camera.
            	if ( iSerialSucceedPreviewCnt >= iPreviewSucceedThreshold ) return;
            
            	// Wraps the NV21 frame at preview size. The same object feeds detection and, on
            	// capture, usePreviewPhoto.
            	YuvImage image = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                
            	// Fills fBrightness for this frame.
            	cameraJNI.jniDetectBrightness(image.getYuvData(), previewSize.width, previewSize.height, fBrightness);
            	// When both thresholds are crossed, the frame shows the exposure warning, breaks
            	// the streak and is skipped before any card detection.
            	if ( fBrightness[1] > 1.0f && fBrightness[0] < -30.0f ) {
            		setCameraBrightnessTextColor(true);
            		iSerialSucceedPreviewCnt = 0;
            		return;
            	}
            	setCameraBrightnessTextColor(false);
            	
            	// Stool or skin detector with the same scan box arguments. The box origin in frame
            	// coordinates is iYOffset then iXOffset, with a square size of iBoxWidth by
            	// iBoxHeight.
            	if (!bIsFaeces) {
            		cameraJNI.jniDetectColorCard(image.getYuvData(), previewSize.width, previewSize.height, iYOffset, iXOffset, iBoxWidth, iBoxHeight, iStatus, iSkinRect, iColorCardRect);
            	} else {
            		cameraJNI.jniDetectColorCardStool(image.getYuvData(), previewSize.width, previewSize.height, iYOffset, iXOffset, iBoxWidth, iBoxHeight, iStatus, iSkinRect, iColorCardRect);
            	}
            	
            	// A frame passes only when all four checks are 1. Any other result resets the
            	// streak to 0, so passes must be consecutive.
            	if ( iStatus[0] == 1 && iStatus[1] == 1 && iStatus[2] == 1 && iStatus[3] == 1 ) {
            		++iSerialSucceedPreviewCnt;
            		// The hold prompt plays only on the first frame of a streak, not on every
            		// passing frame.
            		if ( iSerialSucceedPreviewCnt == 1 ) {
    					playSound("hold");
            		}
            	} else {
            		iSerialSucceedPreviewCnt = 0;
            	}
            	// Shows progress step 1 to 4 for streaks 1 to 4. At 5, setTakePhotoBtnProgress has
            	// no case, so all five images stay hidden.
            	setTakePhotoBtnProgress(iSerialSucceedPreviewCnt);
            	
            	setCameraStatusTextColor(iStatus);
            	if ( iStatus[0] != 0 ) {
            		// Maps the skin rectangle to screen px. With iXRate 384 and iScreenXOffset 0,
            		// a frame value of 400 becomes 400*384>>8 = 600.
            		mRect.left = (iSkinRect[0] * iXRate >> 8) - iScreenXOffset;
            		mRect.top = (iSkinRect[1] * iYRate) >> 8;
            		mRect.right = (iSkinRect[2] * iXRate >> 8) - iScreenXOffset;
            		mRect.bottom = (iSkinRect[3] * iYRate) >> 8;

            		skinView.setRectColor(iStatus);
            		skinView.setSKinRect( mRect );
            		skinView.setVisibility( View.VISIBLE );

                    // The first skin detection ends the ellipsis thread's loop and hides the
                    // detecting text. After that, running is false until retake.
                    running = false;
                    iEllipsisCnt = 0;
                    tvDetecting.setVisibility(View.INVISIBLE);
            	} else {
            		skinView.clearSKinRect();
            	}
            	
            	// Capture fires exactly when the streak equals the threshold. The early return at
            	// the top of this callback keeps it from firing again.
            	if ( iSerialSucceedPreviewCnt == iPreviewSucceedThreshold ) {
            		strColorCardRect = intArray2String(iColorCardRect);
            		// The stored preference defaults to 1, which reuses this preview frame. Only 0
            		// requests a full picture through takePicture.
            		if ( spAppSet.getInt(Constants.CameraTakePhotoType, 1) == 0 ) {
            			doTakePicture();
            		} else {
            			usePreviewPhoto(image);
            		}
            	}

            } catch (Exception e) {
            	Log.e("Sys", "Error:" + e.getMessage());
            }
        }
    };

    private ShutterCallback mShutterCallback = new ShutterCallback() {
		
		@Override
		public void onShutter() {
		}
	};
    
    private PictureCallback mJpegPictureCallback = new PictureCallback() {
		@Override
        public void onPictureTaken(byte[] data, Camera c) {
            try {
            	playSound("success");
            	
            	Toast.makeText(JaundiceCameraActivity.this, "自动拍照成功", Toast.LENGTH_SHORT).show();
            	
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();
                // The 90 degree rotation gives the portrait image shown in ivPreviewRes. The saved
                // crop is cut from the unrotated bitmap instead.
                matrix.postRotate(90);
                Bitmap bitmapPreview = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String strTime = formatter.format(new Date(System.currentTimeMillis()));
                // The name uses a timestamp with one-second resolution, so two captures in the
                // same second share a name and the later one overwrites the file.
                strSaveImgName = Constants.LOCAL_PARAM_CAMERA_DIR + "/a" + strTime + ".jpg";
                // Crops the unrotated frame. Frame x runs along the screen's height, so x comes
                // from iYOffset and y counts from the frame's far edge. For a 1280x720 frame with
                // iYOffset 348, iXOffset 108 and box 504, the crop starts at (348, 108) and is
                // 504x504. Picture size equals preview size, which keeps these offsets valid here.
                Bitmap bitmap1 = Bitmap.createBitmap(bitmap, iYOffset, previewSize.height - iXOffset - iBoxWidth, iBoxHeight, iBoxWidth);
                FileOutputStream fos = new FileOutputStream(strSaveImgName);
                bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

                // Stops focus, frame delivery and preview so the captured image stays on screen
                // and no further frames reach mPreview.
                c.cancelAutoFocus();
                c.setPreviewCallback(null); 
                c.stopPreview();
                
            	ivPreviewRes.setImageBitmap(bitmapPreview);
				ivPreviewRes.setVisibility(View.VISIBLE);

				setPreviewResElement();
				
				skinView.clearSKinRect();
				
				// Rotates the card rectangles into the portrait frame before colorCardView draws
				// them. strColorCardRect was already built from the unrotated values.
				ratoteRect90();
				colorCardView.setSKinRect(iColorCardRect, iXRate, iYRate, iScreenXOffset);
				colorCardView.setVisibility(View.VISIBLE);
				
            	bUploading = false;
            	
            	// Detect
            	iSkinXOffset = iSkinRect[0] - iXOffset;
            	// Makes the skin rectangle relative to the scan box. For example, iSkinRect
            	// {300,450,380,560} with iXOffset 108 and iYOffset 348 gives offsets 192 and 102
            	// and a size of 80x110.
            	iSkinYOffset = iSkinRect[1] - iYOffset;
            	iSkinWidth = iSkinRect[2] - iSkinRect[0];
            	iSkinHeight = iSkinRect[3] - iSkinRect[1];
            } catch (Exception e) {
            	Log.e("Sys", "Error:" + e.getMessage());
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Layout is set first so initLayout and initSurface can find their views.
        setContentView(R.layout.activity_my_camera_aty);
        
        // Create folder
        Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
        
        // Hide Virtual Keys
        if ( Build.MANUFACTURER.toUpperCase().equals("HUAWEI") ) {
        	// Hides the status and navigation bars for devices whose manufacturer matches this one
        	// string.
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	// Defaults to false, so without the extra the screen runs in jaundice mode.
        	bIsFaeces = getIntent().getExtras().getBoolean("IsFaeces", false);
        	
        	String anotherApp = bundle.getString("AnotherApp");
        	// Follow-up mode copies the patient fields into jaundiceFollowUpItem, and
        	// transmitValue forwards them to the result screen. Keys missing from the bundle give
        	// null strings.
        	if (anotherApp != null && !anotherApp.isEmpty() && anotherApp.equals("JaundiceFollowUp")) {
        		iAnotherApp = 1;   // Jaundice follow up
        		Toast.makeText(JaundiceCameraActivity.this, "婴黄随访跳转", Toast.LENGTH_LONG).show();
        		
        		iUnitState = bundle.getInt("UnitState");
        		jaundiceFollowUpItem.name = bundle.getString("JaundiceFollowUpName");
        		jaundiceFollowUpItem.phone = bundle.getString("JaundiceFollowUpPhone");
        		jaundiceFollowUpItem.birthTime0 = bundle.getString("JaundiceFollowUpBirthTime0");
        		jaundiceFollowUpItem.birthTime = bundle.getString("JaundiceFollowUpBirthTime");
        		jaundiceFollowUpItem.gestationalAge = bundle.getString("JaundiceFollowUpGestationalAge");
        		jaundiceFollowUpItem.feedingPatterns = bundle.getString("JaundiceFollowUpFeedingPatterns");
        		jaundiceFollowUpItem.phototherapy = bundle.getString("JaundiceFollowUpPhototherapy");
        		jaundiceFollowUpItem.earyDischarge = bundle.getString("JaundiceFollowUpEaryDischarge");
        		jaundiceFollowUpItem.hematoma = bundle.getString("JaundiceFollowUpHematoma");
        		jaundiceFollowUpItem.lossWeight = bundle.getString("JaundiceFollowUpLossWeight");
        		jaundiceFollowUpItem.sex = bundle.getString("JaundiceFollowUpSex");
        	}
        	
        	// A non-empty token switches to mode 2. If both the follow-up marker and a token are
        	// present, the token wins.
        	mAnotherAppToken = bundle.getString("token", "");
        	if ( !Util.isEmpty(mAnotherAppToken) ) {
        		iAnotherApp = 2;
        	}
        }
        
        // Initialize parameters
        mHttpController = (mApp = (MobileApplication) getApplication()).getController().getHttpController();
        // spAppSet holds app-wide switches such as voice, capture type and help count. spUserSet
        // holds the payment and user state that onResume checks.
        spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
        spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        
        // The payment API object is created for every role, but PayReq only for a mother, the one
        // role whose listeners send a pay request.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
        	payReq = new PayReq();
        }
        iNuzadPayState = spUserSet.getInt(Constants.NuzadPayState, 0);
        strWxappInfoId = spUserSet.getString(Constants.NuzadPayWxappInfoId, "0");
		// The stored price is in hundredths. The default 6900 becomes 69.0, whose ".0" is trimmed
		// to "69". 6950 gives "69.5" and is kept as it is.
		strCost = String.valueOf(spUserSet.getInt(Constants.NuzadPayMoney, 6900) / 100.f);
		if (strCost.substring(strCost.length() - 2).equals(".0")) {
			strCost = strCost.substring(0, strCost.length() - 2);
		}
		// The default pay text is built from the cost and the stored validity (default "28"). It
		// is used only when no pay tip is stored.
		final String strDefault = String.format(getString(R.string.pay_in_camera), strCost, spUserSet.getString(Constants.NuzadPayValidity, "28"));
		strPayDialogContent = spUserSet.getString(Constants.NuzadPayTips, strDefault);
        // Both default to stored values, with 1000 and 6900 when absent.
        iDiscounts = spUserSet.getInt(Constants.NuzadDiscounts, 1000);
        iRealCost = spUserSet.getInt(Constants.NuzadRealPayMoney, 6900);
        iTryCount = spUserSet.getInt(Constants.JaundiceTryCount, 0);
        iPhotoCount = spUserSet.getInt(Constants.JaundiceTakePhotoCounts, 0);
        
        // Log disk and network access on the UI thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        	.detectDiskReads()
			.detectDiskWrites()
			.detectNetwork()
			.penaltyLog()
			.build());
        
        
        // 初始化布局
        initLayout();
        
        // Runs after initLayout because surfaceCreated opens the camera, and initScanBox reads the
        // title, mask and screen sizes computed there.
        initSurface();

        if (bIsFaeces) {   // 便便的一些界面元素处理
        	// Stool mode swaps the title and the third status label text.
        	TextView tvTitle = (TextView) findViewById(R.id.top_title_text);
        	tvTitle.setText(getResources().getString(R.string.title2_activity_camera_aty));
        	TextView tvInstr3 = (TextView) findViewById(R.id.camera_skin);
        	tvInstr3.setText(getResources().getString(R.string.camera_faeces2));
        }
        
        // 语音I控件
        ivBtnVoice = (ImageView) findViewById(R.id.btn_voice_switch);
        // The icon reflects the stored voice switch, which defaults to on.
        if ( spAppSet.getBoolean(Constants.PlayCameraVoice, true) ) {
	        ivBtnVoice.setImageResource(R.drawable.btn_voice_on_80);
        } else {
        	ivBtnVoice.setImageResource(R.drawable.btn_voice_off_80);
        }
        ivBtnVoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored switch. doPlaySoundHandler reads it before each clip, so the
				// change takes effect on the next prompt.
				boolean bCurVoice = spAppSet.getBoolean(Constants.PlayCameraVoice, true);
				spAppSet.edit().putBoolean(Constants.PlayCameraVoice, !bCurVoice).commit();
				
				if ( bCurVoice ) {
					ivBtnVoice.setImageResource(R.drawable.btn_voice_off_80);
				} else {
					ivBtnVoice.setImageResource(R.drawable.btn_voice_on_80);
				}
			}
		});
        
        // 拍照进度条
        ivTakePhotoBtn0 = (ImageView) findViewById(R.id.bottom_center_img);
        // Five stacked images form the capture progress indicator. setTakePhotoBtnProgress shows
        // at most one of them.
        ivTakePhotoBtn1 = (ImageView) findViewById(R.id.bottom_center_img_25);
        ivTakePhotoBtn2 = (ImageView) findViewById(R.id.bottom_center_img_50);
        ivTakePhotoBtn3 = (ImageView) findViewById(R.id.bottom_center_img_75);
        ivTakePhotoBtn4 = (ImageView) findViewById(R.id.bottom_center_img_100);
        skinView = (SkinView) findViewById(R.id.skin_rect); 
        colorCardView = (ColorCardView) findViewById(R.id.color_card_rect);
        ivPreviewRes = (ImageView) findViewById(R.id.show_preview);
        ivPreviewRes.setVisibility(View.INVISIBLE);
        ivUploading = (ImageView) findViewById(R.id.bottom_center_img2);
        // The layout's image drawable must be an AnimationDrawable, or this cast throws during
        // onCreate.
        drawableUploading = (AnimationDrawable) ivUploading.getDrawable();
        tvNetError = (TextView) findViewById(R.id.bottom_center_text2);
        tvBrightLog = (TextView) findViewById(R.id.top_mask_log);
        tvLayout1 = (TextView) findViewById(R.id.camera_brightness);
        tvLayout2 = (TextView) findViewById(R.id.camera_shake);
        tvLayout3 = (TextView) findViewById(R.id.camera_skin);
        tvDetecting = (TextView) findViewById(R.id.detecting_color_card);
        tvDetecting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click only works while the detecting text still animates and the screen was
				// not opened from another app.
				if(!running || iAnotherApp != 0)
					return;
				
				// An unknown role gets a dialog. A mother or doctor is sent to AskForCardActivity
				// and the camera closes.
				if (mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
					DialogUtil.showDialogPhoto(JaundiceCameraActivity.this);
				} else if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER ||mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
					Intent intentAskPage = new Intent(JaundiceCameraActivity.this, AskForCardActivity.class);
					intentAskPage.putExtra("backTitle", R.string.activity_main_tabhost_home);
					startActivity(intentAskPage);
					finish();
				}
			}
		});
        
        mLayoutCameraStatus = findViewById( R.id.layout_camera_status);

        mLayoutBodyParts = findViewById(R.id.layout_confirm_body_part);
    	mTvConfirmBodyPart = (TextView) findViewById(R.id.tv_confirm_body_part);
    	mLayoutBodyHead = findViewById(R.id.layout_body_head);
    	mLayoutBodyFace = findViewById(R.id.layout_body_face);
    	mLayoutBodyChest = findViewById(R.id.layout_body_chest);
    	mBtnBodyHead = (Button) findViewById(R.id.btn_body_head);
    	mBtnBodyFace = (Button) findViewById(R.id.btn_body_face);
    	mBtnBodyChest = (Button) findViewById(R.id.btn_body_chest);
        
        // The row and its button set the same index, so either one selects the body part and
        // refreshes the highlight.
        mLayoutBodyHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	mBodyPartIndex = 1;
            	setBodyPartsElement();
			}
		});
        
        mLayoutBodyFace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	mBodyPartIndex = 2;
            	setBodyPartsElement();
			}
		});
        
        mLayoutBodyChest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	mBodyPartIndex = 3;
            	setBodyPartsElement();
			}
		});
        
        mBtnBodyHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	mBodyPartIndex = 1;
            	setBodyPartsElement();
			}
		});
        
        mBtnBodyFace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	mBodyPartIndex = 2;
            	setBodyPartsElement();
			}
		});
        
        mBtnBodyChest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	mBodyPartIndex = 3;
            	setBodyPartsElement();
			}
		});
        
        tvDetectAlert = (TextView) findViewById(R.id.detecting_alert);
        tvNeedPayAlert = (TextView) findViewById(R.id.tv_camera_need_pay);
        // The banner becomes visible only after an IsPay reply and reopens the pay dialog from
        // that same jaundiceResultItem.
        tvNeedPayAlert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	        	dialog = DialogUtil.showDialogPayConfirm(JaundiceCameraActivity.this,
	        			jaundiceResultItem.PayMsg, jaundiceResultItem.InvitationId,
	        			jaundiceResultItem.InvitationMsg, jaundiceResultItem.RealCost,
	        			jaundiceResultItem.IsAllowTest == 1, camera_goto_result, camera_goto_msgpay2);
			}
		});
        
        // Drives the ellipsis animation every 500 ms until a detection or onDestroy clears running.
        // The Handler was created on the main thread, so setText runs there.
        new Thread() {
			@Override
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

        // 上传按钮
        tvUploadBtn = (TextView) findViewById(R.id.bottom_right_text);
        // Unknown users see a grey upload label. Pressing it opens the register dialog instead of
        // uploading.
        if ( mApp.getRoleType() == Constants.USER_TYPE_UNKNOW ) {
        	tvUploadBtn.setTextColor(this.getResources().getColor(R.color.camera_grey));
        }
        findViewById(R.id.bottom_left_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	// Marks the exit before finishing so no prompt starts while the screen closes.
            	isLeaveCamera = true;
				finish();
			}
		});
        findViewById(R.id.bottom_right_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            	isLeaveCamera = true;
				Intent intentCameraHelp = new Intent(JaundiceCameraActivity.this, CameraHelpAty.class);
				intentCameraHelp.putExtra("IsFaeces", bIsFaeces);
				startActivity(intentCameraHelp);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
			}
		});
        findViewById(R.id.bottom_left_button2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retake: clears the streak and sets the cancel flag so any late reply for the
				// previous upload is dropped.
				iSerialSucceedPreviewCnt = 0;
				bCancelUpload = true;
				setUploadStatus(1);	// 取消上传
				tvNetError.setVisibility(View.INVISIBLE);
				findViewById(R.id.bottom_right_button2).setEnabled(true);	// 重新上传使能
				// Releases and reopens the camera, which also re-attaches mPreview after capture
				// detached it.
				initializeCamera();
				colorCardView.clearSKinRect();
				colorCardView.setVisibility(View.INVISIBLE);
				ivPreviewRes.setVisibility(View.INVISIBLE);
				// Restores the live-preview controls and clears the body-part choice back to 0.
				setReturnPreviewElement();
				tvNeedPayAlert.setVisibility(View.GONE);
				isPlaying = true;
                // The earlier ellipsis thread exited when running went false at the first
                // detection, so a new one starts here.
                running = true;
                new Thread() {
        			@Override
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
        findViewById(R.id.bottom_right_button2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: role, doctor identification, body part, busy flag,
				// network. Each one that fails returns without uploading.
				if (mApp.getRoleType() == Constants.USER_TYPE_UNKNOW) {
					dialog = DialogUtil.showDialogDetect(JaundiceCameraActivity.this, camera_goto_register);
					return ;
				} else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && (mApp.CheckDoctorInfo() != 0
						|| spAppSet.getInt(Constants.DoctorIdentificationState, 0) != 2)) {
					dialog = DialogUtil.showDialogIdentificationForDetect(JaundiceCameraActivity.this, camera_goto_identification);
					return ;
				}
				// Only jaundice mode needs a body part. The label turns red to point at the
				// selector.
				if(!bIsFaeces && mBodyPartIndex == 0) {
					Toast.makeText(JaundiceCameraActivity.this, R.string.select_body_part_alert, Toast.LENGTH_LONG).show();
					mTvConfirmBodyPart.setTextColor(getResources().getColor(
							R.color.camera_red));
					return;
				}
            	
				// The cancel flag is cleared before the busy check, so a reply still in flight
				// after a retake is accepted again.
				bCancelUpload = false;
				if ( bUploading ) {
					return;
				}
            	
				// Check network
				if ( !Util.isNetworkAvailable(JaundiceCameraActivity.this) ) {
					Toast.makeText(JaundiceCameraActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
					tvNetError.setVisibility(View.VISIBLE);
					return;
				} else {
					tvNetError.setVisibility(View.INVISIBLE);
				}
				// Hides the selector while uploading. Retake shows the preview controls again, and
				// a new capture shows the selector.
				mLayoutBodyParts.setVisibility(View.GONE);
				setUploadStatus(0);
				if (!bIsFaeces) {
					detectJaundice();
				} else {
					detectShit();
				}
			}
		});
        
        // Shows the guide while the stored counter is positive and decrements it, so a count of 2
        // shows it on the next two launches.
        int iShowCameraHelpCnt = spAppSet.getInt(Constants.ShowCameraHelpCnt, 0);
        if ( iShowCameraHelpCnt > 0 ) {
			// 显示拍照引导
			DialogUtil.showTakePhotoGuide(this, bIsFaeces);
			spAppSet.edit().putInt(Constants.ShowCameraHelpCnt, iShowCameraHelpCnt-1).commit();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	// Tap focus is allowed only before capture. Every event is consumed because the method
        	// returns true.
        	if ( iSerialSucceedPreviewCnt < iPreviewSucceedThreshold ) {
        		focusOnTouch(event);
        	}
        }
        return true;
    } 
   
    @Override
    protected void onResume() {
        super.onResume();
        
    	// Clears the exit flag so prompts play again after coming back from help or payment.
    	isLeaveCamera = false;
        
        // 处理付款成功直接拍照的情况.
        if ( mApp.getRoleType() == Constants.USER_TYPE_MOTHER && spUserSet.getInt("PaySucceed", 2) == 0 ) {
			// A stored PaySucceed of 0 marks a finished payment; the default 2 means none. Writing
			// NuzadPayState 2 into PaySucceed below keeps this branch from running on the next
			// resume. It needs jaundiceResultItem from this instance's last upload.
			iSerialSucceedPreviewCnt = 0;
			tvNeedPayAlert.setVisibility(View.GONE);
        	
        	iNuzadPayState = 2;
			spUserSet.edit().putInt(Constants.NuzadPayState, iNuzadPayState).commit();
			spUserSet.edit().putString(Constants.NuzadPayRemainingDays, strValidity).commit();
        	spUserSet.edit().putInt("PaySucceed", iNuzadPayState).commit();
        	
			spUserSet.edit().putString("PreUserSource", spUserSet.getString("UserSource", "")).commit();
        	spUserSet.edit().putString("UserSource", jaundiceResultItem.UserSource).commit();
        	// An online source gets the test recorded and the result screen. Any other source gets
        	// the waiting dialog, whose button closes the camera.
        	if (jaundiceResultItem.UserSource.equals("online")) {
        		addPhotoTestRecord();
        		transmitValue();
        	} else {
		    	bUploading = false;
		    	setUploadStatus(1);
		    	tvNetError.setVisibility(View.INVISIBLE);
		    	tvUploadBtn.setTextColor(this.getResources().getColor(R.color.camera_grey));
		        TextView tvLeftBtn = (TextView) findViewById(R.id.bottom_left_text);
		        tvLeftBtn.setTextColor(this.getResources().getColor(R.color.camera_grey));
		        stopSound();
		        dialog = DialogUtil.showDialogOneButtonNoTitle(this, getString(R.string.jaundice_wait_for_diagnose_report),
							getString(R.string.confirm), take_photo_success_goto_home);
        	}
        }
    }
   
    @Override
    protected void onPause() {
		super.onPause();
    }
    
	@Override
	protected void onStop() {
		super.onStop();

        // The camera is released whenever the screen stops. surfaceCreated reopens it when the
        // surface comes back.
        releaseCamera();
        
        stopSound();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the ellipsis thread's loop.
		running = false;
        
		tessBaseAPI.end();

        releaseCamera();
	}
    
    private void initLayout() {
    	DisplayMetrics dm = new DisplayMetrics();
		// Real metrics include the system bars, which is why the notch and navigation bar heights
		// are subtracted below.
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		float density = dm.density;

		int screenWidth = dm.widthPixels;
		int screeHeight = dm.heightPixels;
        Log.e(LOG_TAG, "Screen WH : " + screenWidth + " x " + screeHeight);
        
        iScreenWidth = screenWidth;   // 屏幕像素
        iScreenHeight = screeHeight;
        fDensity = dm.density;
        
        // The title bar is 40 dp, for example 120 px at density 3. It is part of the vertical
        // offset of the scan box.
        iTitleHeight = (int) (40 * density);
        
        // Notch and navigation bar height
        iNotchHeight = Util.getNotchHeight(this);
        iNotchHeight += Util.getNavigationBarHeight(this);
        iScreenHeight -= iNotchHeight;   // Subject notch heght
        
        // Screen aspect used to choose the preview size. For 1920x1080 it is 1.778, matching a
        // 1280x720 frame read as width over height.
        fRate = (float) iScreenHeight / (float) iScreenWidth;
        
        ViewGroup.LayoutParams buttonParams = null;
        RelativeLayout rlButton = (RelativeLayout) findViewById(R.id.bottom_left_button);
        buttonParams = rlButton.getLayoutParams();
        Log.e(LOG_TAG, "Left Button WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        // The first bottom row splits the width as one quarter, one half and one quarter, each 80
        // dp tall.
        buttonParams.width = screenWidth >> 2;
        buttonParams.height = (int) (80 * density);
        Log.e(LOG_TAG, "Left Button WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        rlButton.setLayoutParams(buttonParams);
        
        rlButton = (RelativeLayout) findViewById(R.id.bottom_left_button2);
        buttonParams = rlButton.getLayoutParams();
        // The second row, shown after capture, splits the width as 2/5, 1/5 and 2/5, filling it.
        buttonParams.width = screenWidth * 2 / 5;
        buttonParams.height = (int) (80 * density);
        rlButton.setLayoutParams(buttonParams);
        
        iButtonHeight = buttonParams.height;   // Button Height
        
        ImageView ivButton = (ImageView) findViewById(R.id.bottom_left_img);
        buttonParams = ivButton.getLayoutParams();
        Log.e(LOG_TAG, "Left Image WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        // Side icons are half the button height, for example 240 px giving 120 px.
        buttonParams.height = iButtonHeight * 2 >> 2;
        buttonParams.width = buttonParams.height;
        Log.e(LOG_TAG, "Left Image WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        ivButton.setLayoutParams(buttonParams);
        
        rlButton = (RelativeLayout) findViewById(R.id.bottom_center_button);
        buttonParams = rlButton.getLayoutParams();
        Log.e(LOG_TAG, "Center Button WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        buttonParams.width = screenWidth >> 1;
        buttonParams.height = (int) (80 * density);
        Log.e(LOG_TAG, "Center Button WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        rlButton.setLayoutParams(buttonParams);
        
        
        rlButton = (RelativeLayout) findViewById(R.id.bottom_center_button2);
        buttonParams = rlButton.getLayoutParams();
        buttonParams.width = screenWidth / 5;
        buttonParams.height = (int) (80 * density);
        rlButton.setLayoutParams(buttonParams);
        
        ivButton = (ImageView) findViewById(R.id.bottom_center_img);
        buttonParams = ivButton.getLayoutParams();
        Log.e(LOG_TAG, "Center Image WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        // The center capture image and its four progress images are three quarters of the button
        // height, for example 180 px.
        buttonParams.height = iButtonHeight * 3 >> 2;
        buttonParams.width = buttonParams.height;
        Log.e(LOG_TAG, "Center Image WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        ivButton.setLayoutParams(buttonParams);
        
        ivButton = (ImageView) findViewById(R.id.bottom_center_img_25);
        buttonParams = ivButton.getLayoutParams();
        buttonParams.height = iButtonHeight * 3 >> 2;
        buttonParams.width = buttonParams.height;
        ivButton.setLayoutParams(buttonParams);
        
        ivButton = (ImageView) findViewById(R.id.bottom_center_img_50);
        buttonParams = ivButton.getLayoutParams();
        buttonParams.height = iButtonHeight * 3 >> 2;
        buttonParams.width = buttonParams.height;
        ivButton.setLayoutParams(buttonParams);
        
        ivButton = (ImageView) findViewById(R.id.bottom_center_img_75);
        buttonParams = ivButton.getLayoutParams();
        buttonParams.height = iButtonHeight * 3 >> 2;
        buttonParams.width = buttonParams.height;
        ivButton.setLayoutParams(buttonParams);
        
        ivButton = (ImageView) findViewById(R.id.bottom_center_img_100);
        buttonParams = ivButton.getLayoutParams();
        buttonParams.height = iButtonHeight * 3 >> 2;
        buttonParams.width = buttonParams.height;
        ivButton.setLayoutParams(buttonParams);
        
        ivButton = (ImageView) findViewById(R.id.bottom_center_img_100);
        buttonParams = ivButton.getLayoutParams();
        buttonParams.height = iButtonHeight * 3 >> 2;
        buttonParams.width = buttonParams.height;
        ivButton.setLayoutParams(buttonParams);
        
        rlButton = (RelativeLayout) findViewById(R.id.bottom_right_button);
        buttonParams = rlButton.getLayoutParams();
        Log.e(LOG_TAG, "Right Button WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        buttonParams.width = screenWidth >> 2;
        buttonParams.height = (int) (80 * density);
        Log.e(LOG_TAG, "Right Button WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        rlButton.setLayoutParams(buttonParams);
        
        rlButton = (RelativeLayout) findViewById(R.id.bottom_right_button2);
        buttonParams = rlButton.getLayoutParams();
        buttonParams.width = screenWidth * 2 / 5;
        buttonParams.height = (int) (80 * density);
        rlButton.setLayoutParams(buttonParams);
        
        ivButton = (ImageView) findViewById(R.id.bottom_right_img);
        buttonParams = ivButton.getLayoutParams();
        Log.e(LOG_TAG, "Right Image WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        buttonParams.height = iButtonHeight * 2 >> 2;
        buttonParams.width = buttonParams.height;
        Log.e(LOG_TAG, "Right Image WH : " + buttonParams.width + " x " + buttonParams.height + "px");
        ivButton.setLayoutParams(buttonParams);

        // The scan box is a square 70% of the screen width.
        int iScanWidth = (int) (screenWidth * 0.7);
        RelativeLayout rlTopMask = (RelativeLayout) findViewById(R.id.top_mask);
        ViewGroup.LayoutParams layoutParams = rlTopMask.getLayoutParams();
        Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        // Top and bottom masks split what is left after the box and 120 dp (40 dp title plus 80 dp
        // buttons). For 1920 px, 756 px box and density 3, each is (1920-756-360)>>1 = 402, so
        // 120+402+756+402+240 = 1920.
        layoutParams.height = (iScreenHeight - iScanWidth - (int) (120 * density)) >> 1;
        Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        rlTopMask.setLayoutParams(layoutParams);
        
        iTopMaskHeight = layoutParams.height;
        
        RelativeLayout rlScanBox = (RelativeLayout) findViewById(R.id.capture_crop_layout);
        layoutParams = rlScanBox.getLayoutParams();
        Log.e(LOG_TAG, "Scan Box WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        layoutParams.width = iScanWidth;
        layoutParams.height = layoutParams.width;
        Log.e(LOG_TAG, "Scan Box WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        rlScanBox.setLayoutParams(layoutParams);
        
        iScanBoxHeight = layoutParams.height;
        
        // A 15% margin on the left plus 70% box width leaves 15% on the right, so the box is
        // centered.
        rtScanBox.left = (int) ((double) screenWidth * 0.15);
        rtScanBox.right = rtScanBox.left + iScanBoxHeight;
        rtScanBox.top = iTitleHeight +iTopMaskHeight;
        rtScanBox.bottom = rtScanBox.top + iScanBoxHeight;
        Log.e(LOG_TAG, "Scan Box Rect : "
            + "[" + rtScanBox.left +", " + rtScanBox.top + "] "
        	+ iScanBoxHeight );
        
        RelativeLayout rlBottomMask = (RelativeLayout) findViewById(R.id.bottom_mask);
        layoutParams = rlBottomMask.getLayoutParams();
        Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        layoutParams.height = (iScreenHeight - iScanWidth - (int) (120 * density)) >> 1;
        Log.e(LOG_TAG, "Top Mask WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        rlBottomMask.setLayoutParams(layoutParams);
        
        iBottomMaskHeight = layoutParams.height;
        
        TextView tv = (TextView) findViewById(R.id.camera_brightness);
        layoutParams = tv.getLayoutParams();
        layoutParams.width = (screenWidth >> 1) / 3;
        tv.setLayoutParams(layoutParams);
        
        tv = (TextView) findViewById(R.id.camera_shake);
        layoutParams = tv.getLayoutParams();
        layoutParams.width = (screenWidth >> 1) / 3;
        tv.setLayoutParams(layoutParams);
        
        tv = (TextView) findViewById(R.id.camera_skin);
        layoutParams = tv.getLayoutParams();
        layoutParams.width = (screenWidth >> 1) / 3;
        tv.setLayoutParams(layoutParams);
        
        tv = (TextView) findViewById(R.id.detecting_color_card);
        // The detecting label is sized to its base text plus 30 px so the cycling ellipsis does
        // not resize it. The width is left alone when the measurement is 0.
        float postion = tv.getPaint().measureText(getResources().getString(R.string.detecting_colorcard));
        int iwidth = (int) postion;
        if(iwidth > 0){
        	iwidth += 30;
        	tv.setWidth(iwidth);
        }
        
        // 设置预览图片大小
		ImageView ivPreview = (ImageView) findViewById(R.id.show_preview);
		layoutParams = ivPreview.getLayoutParams();
        Log.e(LOG_TAG, "Show Preview Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        // The captured image view fills the visible screen.
        layoutParams.width = iScreenWidth;
        layoutParams.height = iScreenHeight;
        Log.e(LOG_TAG, "Show Preview Image WH : " + layoutParams.width + " x " + layoutParams.height + "px");
        ivPreview.setLayoutParams(layoutParams);
    }

    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();   // attempt to get a Camera instance
            c.setParameters(c.getParameters());
        } catch (Exception e) {
	          // Camera is not available (in use or does not exist)
            c = null;
        }
        return c;   // returns null if camera is unavailable
    }
    
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	          // this device has a camera
            return true;
        } else {
	          // no camera on this device
            return false;
        }
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	Log.e(LOG_TAG, "surfaceChanged");
    	// Keeps the latest holder. focusOnTouch checks it for null before focusing.
    	surfaceHolder = holder;
	}
   
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
    	Log.e(LOG_TAG, "surfaceCreated");
    	// Opens the camera whenever the surface appears, including after returning from another
    	// activity.
    	initializeCamera();
	}
   
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.e(LOG_TAG, "surfaceDestroyed");
        // Frees the camera when the surface goes away. Together with onStop, this ensures the
        // camera is never held without a surface.
        releaseCamera();
	}
    

    private void usePreviewPhoto(YuvImage image) {
    	try {
        	playSound("success");
        	
        	Toast.makeText(JaundiceCameraActivity.this, "自动拍照成功", Toast.LENGTH_SHORT).show();

			skinView.clearSKinRect();
			
        	// Focus and frame delivery stop first so no other frame replaces this one while it is
        	// saved and shown.
        	camera.cancelAutoFocus();
            camera.setPreviewCallback(null);
            camera.stopPreview();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();   
            // Encodes the whole NV21 frame as JPEG and decodes it back into a bitmap, giving the
            // same unrotated input as the takePicture path.
            image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, outputStream);
            Bitmap bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap bmpFrame = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String strTime = formatter.format(new Date(System.currentTimeMillis()));
            strSaveImgName = Constants.LOCAL_PARAM_CAMERA_DIR + "/a" + strTime + ".jpg";
            // Same scan box crop as in onPictureTaken, taken from the preview frame at preview
            // size.
            Bitmap bmpFrameCrop = Bitmap.createBitmap(bitmap, iYOffset, previewSize.height - iXOffset - iBoxWidth, iBoxHeight, iBoxWidth);
            FileOutputStream fos = new FileOutputStream(strSaveImgName);
            bmpFrameCrop.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            
        	ivPreviewRes.setImageBitmap(bmpFrame);
			ivPreviewRes.setVisibility(View.VISIBLE);

			setPreviewResElement();
			
			skinView.clearSKinRect();

			ratoteRect90();
			colorCardView.setSKinRect(iColorCardRect, iXRate, iYRate, iScreenXOffset);
			colorCardView.setVisibility(View.VISIBLE);
			
            bUploading = false;
            
            // Detect
            iSkinXOffset = iSkinRect[0] - iXOffset;
            iSkinYOffset = iSkinRect[1] - iYOffset;
            iSkinWidth = iSkinRect[2] - iSkinRect[0];
            iSkinHeight = iSkinRect[3] - iSkinRect[1];
    	} catch (Exception e) {
    		Log.e("Sys", "Error:" + e.getMessage());
    	}
	}

	public void doTakePicture()
	{
		// Does nothing without an open camera. The JPEG callback alone carries the result; no raw
		// callback is passed.
		if (camera != null ) {
            camera.takePicture(mShutterCallback, null, mJpegPictureCallback);
		}
	}

    private void initCamera() { 
        camera.setDisplayOrientation(90);   // 横放

        parameters = camera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        previewSize = getPropPreviewSize(parameters, fRate);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(previewSize.width, previewSize.height);
        Log.e(LOG_TAG, "Final Preview Size : " + previewSize.width + " , " + previewSize.height);
        
        initScanBox();
        
        camera.setPreviewCallback(mPreview);
        
        // 支持连续对焦
        if ( parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
        	bContinuousFocus = true;
        }
        if (bContinuousFocus) {
        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        
        camera.setParameters(parameters);
        camera.startPreview();    
        if (bContinuousFocus) {
        	camera.cancelAutoFocus();
        }
    }
    
    private void initSurface() {
        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        surfaceHolder = surfaceView.getHolder();
        // Registering this class as callback makes surface creation and destruction drive camera
        // open and release.
        surfaceHolder.addCallback(JaundiceCameraActivity.this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Keeps the display awake while the preview surface is shown.
        surfaceHolder.setKeepScreenOn(true);
    }

    private void initializeCamera() { 
    	// An open camera is released first, so retake never holds two handles.
    	if ( camera != null ) {
    		releaseCamera();
    	}
    	try {
    		camera = Camera.open();
    		parameters = camera.getParameters();
    		camera.setParameters(parameters);
    		if ( camera == null ) {
    			Toast.makeText(this, "相机打开失败，请重试", Toast.LENGTH_LONG).show();
    			DialogUtil.showDialogCameraPermission(this);
    			return;
    		}
    		camera.setDisplayOrientation(90);   // 横放

            parameters.setPictureFormat(ImageFormat.JPEG);
            // Picks a frame size from the screen aspect. An empty candidate list throws there and
            // ends in the catch below.
            previewSize = getPropPreviewSize(parameters, fRate);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // Picture size is set to preview size so the scan box offsets work for both capture
            // paths.
            parameters.setPictureSize(previewSize.width, previewSize.height);
            Log.e(LOG_TAG, "Final Preview Size : " + previewSize.width + " , " + previewSize.height);
            String sInfo = "Preview: " + previewSize.width + " x " + previewSize.height;
            
            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            sInfo += "\nSurfaceView: " + layoutParams.width + " x " + layoutParams.height;
            // Scales the surface to the preview aspect at full screen height. A 1280x720 frame on
            // a 1920 px screen gives 1920*720/1280 = 1080 px wide. On a 2000 px screen it gives
            // 1125, and initScanBox then sets iScreenXOffset to 22.
            layoutParams.width = iScreenHeight * previewSize.height / previewSize.width;
            layoutParams.height = iScreenHeight;
            surfaceView.setLayoutParams(layoutParams);
            sInfo += "\nResize SurfaceView: " + layoutParams.width + " x " + layoutParams.height;
            
            // Runs after previewSize is set, since every offset in the scan box depends on it.
            initScanBox();
            sInfo += "\nOffset: " + iXOffset + " x " + iYOffset;
            
            // The frame callback is attached before the preview starts so the first frames reach
            // mPreview.
            camera.setPreviewCallback(mPreview);
            
            // 支持连续对焦
            bContinuousFocus = false;
            if ( parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ) {
            	bContinuousFocus = true;
            	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else {
            	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            
            camera.setParameters(parameters);            
            // The display must be attached before startPreview.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            if (bContinuousFocus) {
            	camera.cancelAutoFocus();
            }
    	} catch ( Exception e ) {
    		// Any failure, including an empty size list, releases the camera and shows the
    		// permission dialog.
    		e.printStackTrace();
    		releaseCamera();
    		Toast.makeText(this, "相机打开失败，请重试", Toast.LENGTH_LONG).show();
			DialogUtil.showDialogCameraPermission(this);
    	}
    }
    
    private void releaseCamera(){
    	try {
    		if ( camera != null){
    			// Detaches the frame callback before stopping and releasing, so no frame reaches
    			// mPreview after release. Setting camera to null also silences playSound.
    			camera.setPreviewCallback(null);
    			camera.stopPreview();
    			camera.release();
    			camera = null;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private Camera.Size getPropPreviewSize(Camera.Parameters parameters, float rate) {
    	// Keeps sizes that appear in both lists and are at least 720 wide.
    	List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
    	List<Camera.Size> picturewSize = parameters.getSupportedPictureSizes();
    	List<Camera.Size> sizes = new ArrayList<Camera.Size>();

    	// Sizes supported for both preview and picture, at least 720 wide
    	for ( Camera.Size willSize : previewSizes ) {
    		for ( Camera.Size size : picturewSize ) {
    			if ( willSize.width == size.width && willSize.height == size.height ) {
    				// A common size narrower than 720 is skipped by breaking out of the inner loop
    				// without adding it.
    				if ( willSize.width < 720 ) {
    					break;
    				}
    				sizes.add(willSize);
    				break;
    			}
    		}
    	}
        int target = 0;
        boolean bFind = false;
    	for ( Camera.Size size : sizes ) {
	    	// 1280x720 is taken at once if present, whatever the screen aspect.
	    	if (size.width == 1280 && size.height == 720) {
	    		bFind = true;
    			break;
	    	}
    		++target;
    	}
    	if ( bFind ) {
    		return sizes.get(target);
    	}
    	
    	// Both sorts are stable and ascending, so after the second one the list is ordered by
    	// height, with equal heights ordered by width.
    	Collections.sort(sizes, SORT_BY_WIDTH);
    	Collections.sort(sizes, SORT_BY_HEIGHT);

    	target = 0;
    	for ( Camera.Size size : sizes ) {
    		// First pass: the smallest size at least 1280 wide whose aspect matches the screen
    		// within 0.0001.
    		if (size.width >= 1280 && equalRate(size, rate, 0.0001f)) {
    			Log.i(LOG_TAG, "PreviewSize:w = " + size.width + "h = " + size.height);
    			break;
    		}
    		++target;
    	}
    	// Second pass with a 0.03 tolerance. For example, a 1.85 screen accepts neither 1920x1080
    	// (1.778) nor 1280x720.
    	if ( target == sizes.size() ) {
    		target = 0;
    		for ( Camera.Size size : sizes ) {
	    		if (size.width >= 1280 && equalRate(size, rate, 0.03f)) {
	    			Log.i(LOG_TAG, "PreviewSize:w = " + size.width + "h = " + size.height);
	    			break;
	    		}
	    		++target;
    		}
    	}
    	// Without any match, the first, lowest size is used.
    	if ( target == sizes.size() ) {
    		target = 0;
    	}
    	return sizes.get(target);
    }
    /** 相机分辨率比例匹配 */
    public boolean equalRate(Camera.Size s, float rate, float min) {
    	// The frame's width over height is compared with the screen's height over width because
    	// the preview is shown rotated 90 degrees. For example, 1920x1080 gives 1.7778.
    	float r = (float)(s.width)/(float)(s.height);
    	if(Math.abs(r - rate) <= min) {
    		return true;
    	} else {
    		return false;
    	}
    }
    /**
     * Ascending by width. It runs before the height sort, so width is the tie-break order.
     */
    final public Comparator<Camera.Size> SORT_BY_WIDTH = new Comparator<Camera.Size>(){
        public int compare(Camera.Size a, Camera.Size b) {
             if ( a.width > b.width ) {
        		 return 1;
        	 } else if ( a.width == b.width ) {
        		 return 0;
        	 } else {
        		 return -1;
        	 }
        }
    };
    /**
     * Ascending by height. Because the sort is stable, this final sort leaves equal heights in
     * width order.
     */
    final public Comparator<Camera.Size> SORT_BY_HEIGHT = new Comparator<Camera.Size>(){
        public int compare(Camera.Size a, Camera.Size b) {
             if ( a.height > b.height ) {
        		 return 1;
        	 } else if ( a.height == b.height ) {
        		 return 0;
        	 } else {
        		 return -1;
        	 }
        }
    };
    private void initScanBox() {
		Log.e(LOG_TAG, "" + iTitleHeight + " , " + iTopMaskHeight + " , " + iScreenHeight + " , " + previewSize.height);
        // Scan box top on screen as a distance along the frame width. With title 120, top mask
        // 402, screen 1920 and width 1280: 522/1920*1280 = 348 after rounding.
        iYOffset = (int) (0.5 + (float) (iTitleHeight + iTopMaskHeight)/ (float) iScreenHeight * previewSize.width);
        // Part of the frame's short side that lands on screen. For a 1080 wide screen:
        // 1080*1280/1920 = 720.
        int iPreviewYHeight = iScreenWidth * previewSize.width / iScreenHeight;
        // Half the surface overflow in screen px. (720*1920/1280 - 1080)>>1 = 0 here. It is
        // positive when the surface is wider than the screen.
        iScreenXOffset = ((previewSize.height * iScreenHeight / previewSize.width) - iScreenWidth) >> 1;
        // 15% of the visible short side plus half the hidden part. That gives 108 + 0 = 108 here,
        // matching the box's 15% screen margin.
        iXOffset = (int)( 0.15 * iPreviewYHeight + ( (previewSize.height) - iPreviewYHeight) * 0.5);
        // Screen px per frame px times 256. 1920*256/1280 = 384.
        iXRate = iYRate = iScreenHeight * 256 / previewSize.width;
        
        // 扫描框是正方形
        iBoxWidth = iBoxHeight = (int) (iPreviewYHeight * 0.7);
        
        Log.e(LOG_TAG,"Scan Box Offset : " + iXOffset + " , " + iYOffset);
        Log.e(LOG_TAG,"Scan Box WH : " + iBoxWidth + " , " + iBoxHeight);
        
        // The number area covers the box width and its top quarter, for example 348..852 by
        // 108..234 for a 504 box.
        rtScanNumBox.left = iYOffset;
        rtScanNumBox.right = iYOffset + iBoxWidth;
        rtScanNumBox.top = iXOffset;
        rtScanNumBox.bottom = iXOffset + (iBoxWidth >> 2);
    }

    private void setTakePhotoBtnProgress(int iProgress) {
    	// Values outside 0..5 leave the images unchanged. 5 hides all of them because there is no
    	// case for it.
    	if ( iProgress < 0 || iProgress > 5 ) return;
    	
    	ivTakePhotoBtn0.setVisibility(View.INVISIBLE);
    	ivTakePhotoBtn1.setVisibility(View.INVISIBLE);
    	ivTakePhotoBtn2.setVisibility(View.INVISIBLE);
    	ivTakePhotoBtn3.setVisibility(View.INVISIBLE);
    	ivTakePhotoBtn4.setVisibility(View.INVISIBLE);

    	switch (iProgress) {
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
  
    private void setCameraBrightnessTextColor(boolean bExposure) {
    	// All three labels go grey first, so only the state set below shows a color.
    	tvLayout1.setTextColor(Color.rgb(0x80, 0x80, 0x80));
    	tvLayout2.setTextColor(Color.rgb(0x80, 0x80, 0x80));
    	tvLayout3.setTextColor(Color.rgb(0x80, 0x80, 0x80));
    	
    	if ( bExposure ) {
    		tvLayout1.setTextColor(Color.rgb(0xff, 0x00, 0x00));
            tvDetectAlert.setVisibility(View.VISIBLE);
            tvDetectAlert.setText(R.string.camera_detect_alert2);
            tvDetecting.setVisibility(View.INVISIBLE);
            
            skinView.clearSKinRect();
            
    		playSound("light");
    	} else {
    		tvLayout1.setTextColor(Color.rgb(0x80, 0x80, 0x80));
            tvDetectAlert.setVisibility(View.GONE);
            // Without an exposure warning, the detecting text and the position prompt return only
            // while detection has not found skin yet.
            if ( running ) {
	            tvDetecting.setVisibility(View.VISIBLE);
	            
	            if (!bIsFaeces) {
	            	playSound("skin");
	            } else {
	            	playSound("bsklocation");
	            }
            }
    	}
    }
    
    private void setCameraStatusTextColor(int iStatus[]) {
    	tvLayout1.setTextColor(Color.rgb(0x80, 0x80, 0x80));
    	tvLayout2.setTextColor(Color.rgb(0x80, 0x80, 0x80));
    	tvLayout3.setTextColor(Color.rgb(0x80, 0x80, 0x80));
    	// The labels turn green in order. Entry 1 is needed before entry 2 is judged, and entry 2
    	// before entry 3. The first failing entry turns red, and failures at 1 or 2 show an alert
    	// and a voice prompt. With entry 0 not 1, only the alert is hidden.
    	if ( iStatus[0] == 1 ) {
            if ( iStatus[1] == 1 ) {
            	tvLayout1.setTextColor(Color.rgb(0, 255, 0));
                if ( iStatus[2] == 1 ) {
                	tvLayout2.setTextColor(Color.rgb(0, 255, 0));
                	if ( iStatus[3] == 1 ) {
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

	private void setPreviewResElement() {
		// Set visibilities
    	skinView.setVisibility(View.INVISIBLE);

    	findViewById(R.id.top_mask_text).setVisibility(View.INVISIBLE);
    	
    	tvLayout1.setVisibility(View.INVISIBLE);
    	tvLayout2.setVisibility(View.INVISIBLE);
    	tvLayout3.setVisibility(View.INVISIBLE);
    	
    	// The body-part selector appears after capture only in jaundice mode.
    	if (!bIsFaeces) {
        	mLayoutBodyParts.setVisibility(View.VISIBLE);
    	}
    	
    	ivBtnVoice.setVisibility( View.INVISIBLE );
    	
    	RelativeLayout rlScanBox = (RelativeLayout) findViewById(R.id.capture_crop_layout);
    	rlScanBox.setVisibility(View.INVISIBLE);
    	
    	RelativeLayout rlButton;
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_left_button);
    	rlButton.setVisibility(View.INVISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_center_button);
    	rlButton.setVisibility(View.INVISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_right_button);
    	rlButton.setVisibility(View.INVISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_left_button2);
    	rlButton.setVisibility(View.VISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_center_button2);
    	rlButton.setVisibility(View.VISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_right_button2);
    	rlButton.setVisibility(View.VISIBLE);
	}
	
	private void setReturnPreviewElement() {
		// Set visibilities
    	findViewById(R.id.top_mask_text).setVisibility(View.VISIBLE);
    	
    	tvLayout1.setVisibility(View.VISIBLE);
    	tvLayout2.setVisibility(View.VISIBLE);
    	tvLayout3.setVisibility(View.VISIBLE);
    	
    	mLayoutBodyParts.setVisibility(View.GONE);
    	// Clears the chosen part so each capture needs a fresh choice before upload.
    	mBodyPartIndex = 0;
    	setBodyPartsElement();
    	
    	ivBtnVoice.setVisibility( View.VISIBLE );
    	
    	RelativeLayout rlScanBox = (RelativeLayout) findViewById(R.id.capture_crop_layout);
    	rlScanBox.setVisibility(View.VISIBLE);
    	
    	RelativeLayout rlButton;
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_left_button);
    	rlButton.setVisibility(View.VISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_center_button);
    	rlButton.setVisibility(View.VISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_right_button);
    	rlButton.setVisibility(View.VISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_left_button2);
    	rlButton.setVisibility(View.INVISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_center_button2);
    	rlButton.setVisibility(View.INVISIBLE);
    	
    	rlButton = (RelativeLayout) findViewById(R.id.bottom_right_button2);
    	rlButton.setVisibility(View.INVISIBLE);
	}

	// Body parts: 1 head, 2 face, 3 chest, otherwise none selected
	private void setBodyPartsElement() {
		// The chosen part gets the filled style and white text, the other two the hollow style.
		// Any value outside 1 to 3 shows all three hollow.
		switch(mBodyPartIndex) {
		case 1:
			mBtnBodyHead.setTextColor(getResources().getColor(R.color.btn_white));
			mBtnBodyHead.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system));
			mBtnBodyFace.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyFace.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			mBtnBodyChest.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyChest.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			break;
		case 2:
			mBtnBodyHead.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyHead.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			mBtnBodyFace.setTextColor(getResources().getColor(R.color.btn_white));
			mBtnBodyFace.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system));
			mBtnBodyChest.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyChest.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			break;
		case 3:
			mBtnBodyHead.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyHead.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			mBtnBodyFace.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyFace.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			mBtnBodyChest.setTextColor(getResources().getColor(R.color.btn_white));
			mBtnBodyChest.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system));
			break;
		default:
			mBtnBodyHead.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyHead.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			mBtnBodyFace.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyFace.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			mBtnBodyChest.setTextColor(getResources().getColor(R.color.blue_bg));
			mBtnBodyChest.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system_hollow2));
			break;
		}
	}
	
    private void detectJaundice() {
    	// Set before building the request so the upload button ignores taps until a reply or an
    	// error resets it.
    	bUploading = true;
    	
    	Log.e(LOG_TAG,"XYOffset : " + "[" + iSkinXOffset + " , " + iSkinYOffset + "] , WH : " + iSkinWidth + " x " + iSkinHeight );
    	
    	try {
    		RequestParams argParams = new RequestParams();
    		// Size of the saved square crop, which lets the server place the skin offsets.
    		argParams.put("imageWH", iBoxWidth);
    		argParams.put("iXOffset", iSkinXOffset);
    		argParams.put("iYOffset", iSkinYOffset);
    		argParams.put("iSkinWidth", iSkinWidth);
    		argParams.put("iSkinHeight", iSkinHeight);
		    argParams.put("userid", Constants.strMyInfoId);
		    argParams.put("usertype", mApp.getRoleType());
		    // This is null when the extra is absent. transmitValue also uses the presence of this
		    // extra to pick its mode.
		    argParams.put("babyinfoid", getIntent().getStringExtra("BabyInfoId"));
		    argParams.put("Version", Util.getVersion(this));
		    argParams.put("DeviceId", Util.getUniqueId(this));
		    argParams.put("OpenAppCode", "nuzad_app");
		    argParams.put("filetype", "0");
		    argParams.put("DirectType", iStatus[4]);
		    // Card coordinates relative to the scan box, in the detector's unrotated orientation.
		    argParams.put("ColorRect", strColorCardRect);
		    argParams.put("position", mBodyPartIndex);
            
    		RequestParams params = new RequestParams();
            params.put("method", "upfile");
            // The inner parameters travel as the string form of one RequestParams. The image
            // travels as a file part.
            params.put("args", argParams.toString());
            params.put("file", new File(strSaveImgName));
            
            HttpPostRequest.upfile(JaundiceCameraActivity.this, params , new AsyncHttpResponseHandler() {   // 上传
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                            // After a retake the reply is dropped and only the busy flag is
                            // cleared.
                            if (bCancelUpload) {
                            	bUploading = false;
                            	return;
                            }
                            try {
                            	Type type = new TypeToken<JaundiceResultItem>() {}.getType();
                            	jaundiceResultItem = (JaundiceResultItem) Json.JsonToObject(new String(data), type);

                                // ResultType must parse to 1. A non-numeric value throws and lands
                                // in the catch, which shows the same error toast.
                                if (Integer.valueOf(jaundiceResultItem.ResultType).intValue() != 1) {
                                    Log.d("TAG", "------>>>>>> 上传图片失败result = "  + new String(data));
                                	bUploading = false;
                                	setUploadStatus(1);
                                	tvNetError.setVisibility(View.INVISIBLE);
                                	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
                                	return;
                                } else {
                                	Log.d("TAG", "------>>>>>> 上传图片成功 result = "  + new String(data));
                                	String strUserSource = "";
                                	// An empty UserSource is stored as "", so the equals calls
                                	// below see a string.
                                	if ( !Util.isEmpty(jaundiceResultItem.UserSource) ) {
                                		strUserSource = jaundiceResultItem.UserSource;
                                	}
                                	jaundiceResultItem.UserSource = strUserSource;
                                	// CanPhoto 1 means the result is ready to use. Any other value
                                	// takes the not-allowed branch below.
                                	if (jaundiceResultItem.CanPhoto == 1) {
                                		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
	                                    	// Keeps the previous source as PreUserSource before
	                                    	// storing the new one and the result page type.
	                                    	spUserSet.edit().putString("PreUserSource", spUserSet.getString("UserSource", "")).commit();
			                                spUserSet.edit().putString("UserSource", jaundiceResultItem.UserSource).commit();
			                                
			                                spUserSet.edit().putInt("JaundiceResultPage", jaundiceResultItem.JaundiceResultType).commit();
			                                // Online sources open the result screen directly.
			                                // Others get the waiting dialog, which ends the
			                                // camera.
			                                if (jaundiceResultItem.UserSource.equals("online")) {
			                                	transmitValue();
			                                } else {
			                                	bUploading = false;
			                                	setUploadStatus(1);
			                                	tvNetError.setVisibility(View.INVISIBLE);
			                                	tvUploadBtn.setTextColor(JaundiceCameraActivity.this.getResources().getColor(R.color.camera_grey));
			                                    TextView tvLeftBtn = (TextView) findViewById(R.id.bottom_left_text);
			                                    tvLeftBtn.setTextColor(JaundiceCameraActivity.this.getResources().getColor(R.color.camera_grey));
			                                    stopSound();
			                                    dialog = DialogUtil.showDialogOneButtonNoTitle(
			                                    		JaundiceCameraActivity.this, getString(R.string.jaundice_wait_for_diagnose_report), 
			                                    		getString(R.string.confirm), take_photo_success_goto_home);
			                                }
                                		} else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
                                			// A doctor goes straight to the result screen.
                                			// transmitValue finishes the activity and clears the
                                			// busy flag.
                                			transmitValue();
                                		}
                                        return;
                                    } else {
                                    	// Reports the refused test to the server log, including
                                    	// the raw reply.
                                    	Util.addLogToServer(JaundiceCameraActivity.this, 4, "黄疸上传检测", "黄疸上传检测失败", "Jaundice Result: " + new String(data));
                                    	
                                    	bUploading = false;
                                    	setUploadStatus(1);
                                    	tvNetError.setVisibility(View.INVISIBLE);
                                    	tvUploadBtn.setTextColor(JaundiceCameraActivity.this.getResources().getColor(R.color.camera_grey));
                                    	// Disables re-upload for this capture. Retake enables it
                                    	// again.
                                    	findViewById(R.id.bottom_right_button2).setEnabled(false);	// 重新上传不使能
                                    	// IsPay 1 shows the pay banner and dialog built from this
                                    	// reply. Otherwise the server's NotPhotoMsg is shown, or a
                                    	// default text when it is empty.
                                    	if ( jaundiceResultItem.IsPay == 1 ) {
                                    		tvNeedPayAlert.setVisibility(View.VISIBLE);
                                    		dialog = DialogUtil.showDialogPayConfirm(JaundiceCameraActivity.this, jaundiceResultItem.PayMsg,
                                    				jaundiceResultItem.InvitationId, jaundiceResultItem.InvitationMsg,
                                                    jaundiceResultItem.RealCost, jaundiceResultItem.IsAllowTest == 1,
                                                    camera_goto_result, camera_goto_msgpay2);
                                    	} else {
                                    		String strNotPhotoMsg = getString(R.string.error_data);
                                    		if (!Util.isEmpty(jaundiceResultItem.NotPhotoMsg)) {
                                    			strNotPhotoMsg = jaundiceResultItem.NotPhotoMsg;
                                    		}
                                    		Toast.makeText(JaundiceCameraActivity.this, strNotPhotoMsg, Toast.LENGTH_LONG).show();
                                    	}
                                    }
                                }
                            } catch (Exception e) {
                                // Parse and lookup errors are handled like a failed upload,
                                // leaving the capture in place for another try.
                                e.printStackTrace();
                                Log.v("TAG", "------>>>>>> 上传图片失败result = " + new String(data));
                            	bUploading = false;
                            	setUploadStatus(1);
                            	tvNetError.setVisibility(View.INVISIBLE);
                            	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
                            	return;
                            }
                        }
                        
                        @Override
						public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
							// Network or HTTP failure: the busy flag and upload animation are
							// reset so the user can retry.
							Log.v("TAG", "------>>>>>> 上传图片失败 result = " + data);
	                    	bUploading = false;
	                    	setUploadStatus(1);
	                    	tvNetError.setVisibility(View.INVISIBLE);
	                    	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
						}
                    });
    	} catch (Exception e) {
    		// Request building failed, for example when the saved image file is missing.
    		e.printStackTrace();
	    	bUploading = false;
	    	setUploadStatus(1);
	    	tvNetError.setVisibility(View.INVISIBLE);
	    	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
    	}
	}
    
    // 便便上传
    private void detectShit() {
    	bUploading = true;

    	Log.e(LOG_TAG,"XYOffset : " + "[" + iSkinXOffset + " , " + iSkinYOffset + "] , WH : " + iSkinWidth + " x " + iSkinHeight );
    	
    	try {
    		RequestParams argParams = new RequestParams();
    		argParams.put("imageWH", iBoxWidth);
    		argParams.put("iXOffset", iSkinXOffset);
    		argParams.put("iYOffset", iSkinYOffset);
    		argParams.put("iSkinWidth", iSkinWidth);
    		argParams.put("iSkinHeight", iSkinHeight);
    	    argParams.put("userid", Constants.strMyInfoId);
    	    argParams.put("usertype", mApp.getRoleType());
    	    argParams.put("Version", Util.getVersion(this));
    	    argParams.put("DeviceId", Util.getUniqueId(this));
    	    argParams.put("OpenAppCode", "nuzad_app");
		    argParams.put("filetype", "0");
		    
            RequestParams params = new RequestParams();
            // Same scan box and skin fields as the jaundice upload, but sent to the stool method
            // without body part, card rectangle or baby id.
            params.put("method", "shitupfile");
            params.put("args", argParams.toString());
            params.put("file", new File(strSaveImgName));
            
            HttpPostRequest.upfile(JaundiceCameraActivity.this, params , new AsyncHttpResponseHandler() {   // 上传
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                            if (bCancelUpload) {
                            	bUploading = false;
                            	return;
                            }
                            try {
            					// The reply is read as JSON. ResultType must be 1, and ResultValue
            					// holds the stool item as nested JSON.
            					JSONObject result = new JSONObject( new String(data) );
            					if ( Integer.valueOf(result.getString("ResultType")).intValue() != 1 ) {
            						bUploading = false;
            						setUploadStatus(1);
            						tvNetError.setVisibility(View.INVISIBLE);
                                	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
            						return ;
            					}
            					Type type = new TypeToken<FaecesInfoItem>() {}.getType();
                            	// The parsed item is passed to the result screen together with the
                            	// saved image path.
                            	FaecesInfoItem faecesInfoItem = (FaecesInfoItem) Json.JsonToObject(result.getString("ResultValue"), type);
            					Intent intent = new Intent();
            					intent.setClass(JaundiceCameraActivity.this, ResultAty.class);
            					intent.putExtra("IsFaeces", true); 
            					Bundle bundle = new Bundle();  
            					bundle.putSerializable("FaecesInfoItem", faecesInfoItem);
            					intent.putExtras(bundle);
            					intent.putExtra("ImgName", strSaveImgName);
            					startActivity(intent);
            					overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
            					
            					stopSound();
            					// The camera closes once the result screen is started.
            					finish();
            					bUploading = false;
                            } catch (JSONException e) {
                            	e.printStackTrace();
                            	bUploading = false;
                            	setUploadStatus(1);
                            	tvNetError.setVisibility(View.INVISIBLE);
                            	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                        
                        @Override
						public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
							Log.v("TAG", "------>>>>>> 上传图片失败 result = " + data);
	                    	bUploading = false;
	                    	setUploadStatus(1);
	                    	tvNetError.setVisibility(View.INVISIBLE);
	                    	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
						}
                    });
    	} catch (FileNotFoundException e) {
    		// params.put with a File throws FileNotFoundException when the saved crop is missing.
    		e.printStackTrace();
	    	bUploading = false;
	    	setUploadStatus(1);
	    	tvNetError.setVisibility(View.INVISIBLE);
	    	Toast.makeText(JaundiceCameraActivity.this, R.string.picture_update_error, Toast.LENGTH_SHORT).show();
    	}
    }
    
    
    private void transmitValue() {
		// 跳转到结果界面
		Intent intent = new Intent();
		intent.setClass(JaundiceCameraActivity.this, ResultAty.class);
		// A BabyInfoId extra marks a doctor taking the photo for a mother, and risk values stay
		// visible. Without it, a doctor's results hide risk.
		if(getIntent().getStringExtra("BabyInfoId")!=null){
			intent.putExtra("DoctorTakePhotoForMother", true);
		}else {
			if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
				bHideRisk = true;
			}
		}
		intent.putExtra("HideRisk", bHideRisk);
		// ResultValue must parse as a float. In the upload callback a parse error falls into that
		// callback's catch.
		intent.putExtra("ResultValue", Float.parseFloat(jaundiceResultItem.ResultValue));
		// Risk bounds are sent only when risk is not hidden.
		if(!bHideRisk){
    		intent.putExtra("RiskLow", jaundiceResultItem.RiskLow);
    		intent.putExtra("RiskMiddle", jaundiceResultItem.RiskMiddle);
		}
		
		// Launch mode and follow-up fields are forwarded every time. Outside follow-up mode the
		// strings are null.
		intent.putExtra("AnotherApp", iAnotherApp);
		intent.putExtra("UnitState", iUnitState);
		intent.putExtra("JaundiceFollowUpName", jaundiceFollowUpItem.name);
		intent.putExtra("JaundiceFollowUpPhone", jaundiceFollowUpItem.phone);
		intent.putExtra("JaundiceFollowUpBirthTime0", jaundiceFollowUpItem.birthTime0);
		intent.putExtra("JaundiceFollowUpBirthTime", jaundiceFollowUpItem.birthTime);
		intent.putExtra("JaundiceFollowUpGestationalAge", jaundiceFollowUpItem.gestationalAge);
		intent.putExtra("JaundiceFollowUpFeedingPatterns", jaundiceFollowUpItem.feedingPatterns);
		intent.putExtra("JaundiceFollowUpPhototherapy", jaundiceFollowUpItem.phototherapy);
		intent.putExtra("JaundiceFollowUpEaryDischarge", jaundiceFollowUpItem.earyDischarge);
		intent.putExtra("JaundiceFollowUpHematoma", jaundiceFollowUpItem.hematoma);
		intent.putExtra("JaundiceFollowUpLossWeight", jaundiceFollowUpItem.lossWeight);
		intent.putExtra("JaundiceFollowUpSex", jaundiceFollowUpItem.sex);
		
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
		
		stopSound();
		
		// The camera finishes after starting the result screen, so going back does not return
		// here.
		finish();

		// Clears the busy flag last, after the activity has been told to finish.
		bUploading = false;
    }
    
    private void addPhotoTestRecord() {
    	// Mother only. It posts the PhotoRecordId from the last reply.
    	if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			RequestParams params = new RequestParams();
			params.put("PhotoRecordId", jaundiceResultItem.PhotoRecordId);
			
    		HttpPostRequest.post(JaundiceCameraActivity.this, "Users.AddPhotoTestRecord",
    				params.toString(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                    if (data == null) {
                    	return;
                    }                            
                    
                    try {
                    	JSONObject result = new JSONObject( new String(data) );
                        // The reply is only parsed. Its outcome changes no state here, and a
                        // failure is ignored.
                        Integer.valueOf(result.getString("ResultType")).intValue();
                    } catch (JSONException e) {
                    	e.printStackTrace();
                    }
                }
                
                @Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
				}
            });
    	}
    }
    
    private void setUploadStatus(int iStatus) {
    	// 0 shows the uploading state: grey label and running animation. Any other value restores
    	// the idle state. The isRunning checks avoid restarting or stopping the animation twice.
    	if ( iStatus == 0 ) {
    		tvUploadBtn.setTextColor(this.getResources().getColor(R.color.camera_grey));
    		ivUploading.setVisibility(View.VISIBLE);
    		if(!drawableUploading.isRunning()) {
    			drawableUploading.start();
    		}
    	} else {
    		tvUploadBtn.setTextColor(this.getResources().getColor(R.color.btn_white));
    		if(drawableUploading.isRunning()) {
    			drawableUploading.stop();
    		}
    		ivUploading.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void focusOnTouch(MotionEvent event) {
    	// Without an open camera or a surface there is nothing to focus.
    	if (camera == null || surfaceHolder == null) {
    		return;
    	}
    	// Cancels any focus cycle in progress before new areas are set.
    	camera.cancelAutoFocus();
    	
    	// The focus area is 300 units wide and the metering area 1.5 times that, 450, both
    	// centered on the tap.
    	Rect focusRect = calculateTapArea(event.getRawX(), event.getRawY(),1.0f);
    	Rect meteringRect = calculateTapArea(event.getRawX(), event.getRawY(), 1.5f);
    	
    	Camera.Parameters parameters = camera.getParameters();
    	// Switches to auto mode for one cycle. mAutoFocus restores continuous focus afterwards
    	// when supported.
    	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    	if (parameters.getMaxNumFocusAreas() > 0) {
    		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
    		// Areas are set only when the camera reports support. The weight 1000 is the maximum,
    		// so the tap area dominates.
    		focusAreas.add(new Camera.Area(focusRect,1000));
    		parameters.setFocusAreas(focusAreas);
    	}
    	if (parameters.getMaxNumMeteringAreas() > 0) {
    		List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
    		meteringAreas.add(new Camera.Area(meteringRect,1000));
    		parameters.setMeteringAreas(meteringAreas);
    	}
    	
    	try {
    		// A rejected parameter set is logged and focus is still started with the current
    		// settings.
    		camera.setParameters(parameters);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	camera.autoFocus(mAutoFocus);
    }
    // Maps a screen tap to the camera's rotated -1000..1000 focus coordinate space
    private Rect calculateTapArea(float x, float y, float coefficient) {
    	// The area size is 300 times the coefficient, truncated to int.
    	float focusAreaSize = 300;
    	int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
    	
    	// Screen y maps to the camera's horizontal axis because the preview is rotated. On a 1920
    	// px screen, y 960 gives 0 and y 1920 gives 1000.
    	int centerY = (int) (y / iScreenHeight * 2000 - 1000);
    	
    	// left is clamped before right is computed, so near an edge the area shrinks instead of
    	// shifting. With center 1000 and size 300, left is 850 and right is 1000.
    	int left = clamp(centerY - areaSize / 2, -1000, 1000);
    	int right = clamp(left + areaSize, -1000, 1000);
    	// The horizontal tap maps inversely to the camera's vertical axis. x 540 on a 1080 px
    	// screen gives 0, so top is -150 and bottom 150.
    	int top = clamp((int) ((iScreenWidth - x) / iScreenWidth * 2000 - 1000) - areaSize / 2, -1000, 1000);
    	int bottom = clamp(areaSize + top, -1000, 1000);
    	
    	return new Rect(left, top, right, bottom);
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
    
    private void backToUpload() {
    	bUploading = false;
    	setUploadStatus(1);
		tvNetError.setVisibility(View.INVISIBLE);
		// Rename
        File file = new File(strSaveImgName);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String strTime = formatter.format(new Date(System.currentTimeMillis()));
        strSaveImgName = Constants.LOCAL_PARAM_CAMERA_DIR + "/a" + strTime + ".jpg";
        file.renameTo(new File(strSaveImgName));
    }

    public void playSound( String sSoundName ) {
    	// Sounds are queued only while a camera is open, the sound pool exists and the user is not
    	// leaving. The handler checks the voice switch and these conditions again.
    	if ( camera != null && Constants.soundPool != null && !isLeaveCamera ) {
            Message msg2 = new Message();
            msg2.what = 1;
            msg2.obj = sSoundName;
            doPlaySoundHandler.sendMessage(msg2);
    	}
    }
    
    
    /**
     * Message 2 asks the handler to follow the skin prompt with the location prompt. It is sent
     * from a Timer thread and handled on the handler's thread.
     */
    public void playSound_bskLocation() {
    	if ( camera != null && Constants.soundPool != null && !isLeaveCamera ) {
            Message msg2 = new Message();
            msg2.what = 2;
            doPlaySoundHandler.sendMessage(msg2);
    	}
    }
    
    /**
     * Message 3 asks the handler to play the detect prompt if a skin or location prompt is still
     * active.
     */
    public void playSound_bskDetect() {
    	if ( camera != null && Constants.soundPool != null && !isLeaveCamera ) {
            Message msg2 = new Message();
            msg2.what = 3;
            doPlaySoundHandler.sendMessage(msg2);
    	}
    }
    
    private Handler doPlaySoundHandler = new Handler(){        
    	@Override
    	public void handleMessage(Message msg) {
    	 super.handleMessage(msg);
    	 
    	 // With voice off, every request is dropped, including the chained ones.
    	 if ( !spAppSet.getBoolean(Constants.PlayCameraVoice, true) ) {   // 语音关闭直接返回
    		 return;
    	 }
    	 
    	 // The state may have changed between queueing and handling, so the guards are checked
    	 // again here.
    	 if ( camera == null || Constants.soundPool == null || isLeaveCamera ) {
    		 return;
    	 }
    	 
    	 // Plays at the media stream's current level as a fraction of its maximum.
    	 float fVolume = getVolume();
    	 switch (msg.what) {
			case 1:
				String sSoundName = (String)msg.obj;
				// success cuts any current prompt so the capture sound starts at once.
				if ( sSoundName.equals("success") ) { // 拍照可以结束声音直接关闭
					if ( isPlaying ) {
	    				stopSound();
					}
				}
		    	// A skin prompt in progress is protected: a repeat of it is ignored, and any other
		    	// sound is dropped within 2 s of its start. Later sounds stop it. For example,
		    	// light at 1 s is dropped, while light at 3 s stops skin and plays.
		    	if ( soundName.equals("skin") && isPlaying ) {// if old is skin  not play light and image or hold	 
                   if ( sSoundName.equals("skin") ){// old and new same
                	 return ;
                   }else if( (System.currentTimeMillis() / 1000 - playDate <= 2) ) { // old and new not same
                	 return ;
                   }else {  // play   new
                     stopSound();
                   }
                }
		    	// A different name from the last one started stops the current clip. soundName
		    	// keeps the last name even after stopSound.
		    	if ( !sSoundName.equals(soundName) && !soundName.isEmpty() ) {   // 不同的声音
	    			stopSound();
		        }
	    		// A request while a clip plays is ignored, so one prompt repeated by each frame
	    		// starts only once.
	    		if ( !isPlaying ) {
	    			isPlaying = true;
	    			soundName = sSoundName;
	    			playDate = System.currentTimeMillis() / 1000;
	    			
	 				// Clip ids come from Constants.soundData by name.
	 				soundId = Constants.soundPool.play(Constants.soundData.get(sSoundName), fVolume, fVolume, 1,0,1);
	    			// skin schedules the location prompt after 5 s, and bsklocation schedules the
	    			// detect prompt after 5 s. Any other clip is stopped after 10 s.
	    			if ( soundName.equals("skin") && isPlaying ) {
    					timerPlay_bskLocation = new Timer();
    					TimerTask task = new TimerTask() {
    						public void run() {
    	    					playSound_bskLocation();
                            }
    					};
    					timerPlay_bskLocation.schedule(task, 5000);
	    			}else if( soundName.equals("bsklocation") && isPlaying ) {
	    				 timerPlay_bskDetect = new Timer();
	    					TimerTask task = new TimerTask() {
		    					public void run() {
		    						playSound_bskDetect();   
	                            }
	    					};
	    		            timerPlay_bskDetect.schedule(task, 5000);
	    			}else {
	    				 timerPlay = new Timer();
	    					TimerTask task = new TimerTask() {
		    					public void run() {
		    						stopSound();
	                            }
	    					};
	    				timerPlay.schedule(task, 10000);
	    			}   		
	    		}
				break;
			case 2:
				// The location prompt follows only if the skin prompt is still marked playing. It
				// then schedules the detect prompt 5 s later.
				if( soundName.equals("skin")&& isPlaying ){
					soundId_bskLocation = Constants.soundPool.play(Constants.soundData.get("bsklocation"), fVolume, fVolume, 1,0,1);
					timerPlay_bskDetect = new Timer();
					TimerTask task = new TimerTask() {
    					public void run() {
    						playSound_bskDetect();
                        }
					};
		            timerPlay_bskDetect.schedule(task, 5000);
				}
				break;
			case 3:
				// The detect prompt plays only while a skin or location prompt is still active,
				// and everything stops 5 s later.
				if( (soundName.equals("skin") ||soundName.equals("bsklocation") )&& isPlaying ) {
					soundId_bskDetect = Constants.soundPool.play(Constants.soundData.get("bskdetect"), fVolume, fVolume, 1,0,1);
					timerPlay = new Timer();
						TimerTask task = new TimerTask() {
							public void run() {
								stopSound();  
	                        }
						};
					timerPlay.schedule(task, 5000);
				}
				break;
			}
    	}
    };
    
    private void stopSound() {
    	// Without a sound pool nothing was started, so there is nothing to stop.
    	if ( Constants.soundPool == null ) {
    		return;
    	}
    	
    	// Cancels every pending timer so no chained prompt or delayed stop fires after this call.
    	if ( timerPlay != null ) {
    		timerPlay.cancel();
    		timerPlay = null;
    	}
    	if ( timerPlay_bskLocation != null ) {
    		timerPlay_bskLocation.cancel();
    		timerPlay_bskLocation = null;
    	}
    	if ( timerPlay_bskDetect != null ) {
    		timerPlay_bskDetect.cancel();
    		timerPlay_bskDetect = null;
    	}
    	if ( soundId != 0 ) {
    		Constants.soundPool.stop(soundId);
    		soundId = 0;
    	}
    	if ( soundId_bskLocation != 0 ) {
    		Constants.soundPool.stop(soundId_bskLocation);
    		soundId_bskLocation = 0;
    	}
    	if ( soundId_bskDetect != 0 ) {
    		Constants.soundPool.stop(soundId_bskDetect);
    		soundId_bskDetect = 0;
    	}
    	// Clearing isPlaying lets the next request start a clip.
    	isPlaying = false;
    }
    
    private float getVolume() {
    	AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float audioMaxVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // For example, a current level of 7 out of 15 gives 0.47.
        return volumnCurrent/audioMaxVolumn;
    }
    
    private void ratoteRect90() {
    	// Only the first 40 entries, ten rectangles, are rotated. Entries 40 to 43 stay as the
    	// detector wrote them.
    	for ( int i = 0; i < 40; i += 4 ) {
    		int c = iColorCardRect[i];
    		// Each (a,b,c,d) becomes (H-1-d, a, H-1-b, c) with H the frame height. For H 720,
    		// (100,200,150,260) becomes (459,100,519,150). The first value is saved in c because
    		// it is overwritten first.
    		iColorCardRect[i] = previewSize.height - 1 - iColorCardRect[i+3];
    		iColorCardRect[i+3] = iColorCardRect[i+2];
    		iColorCardRect[i+2] = previewSize.height - 1 - iColorCardRect[i+1];
    		iColorCardRect[i+1] = c;
    	}
    }
    
    /**
     * Serialises card coordinates as comma-separated pairs. Even entries have iYOffset subtracted
     * and odd entries have iXOffset subtracted, making them relative to the scan box. The array
     * needs at least two entries. With offsets 380 and 136, {500, 200, 600, 300} gives
     * "120,64,220,164".
     */
    private String intArray2String(int[] arr) {
    	String s = "";
    	// The loop writes every pair except the last, which follows without a trailing comma. With
    	// 44 entries that is 21 pairs in the loop plus one.
    	for ( int i = 0; i < arr.length-2; i += 2 ) {
    		s += arr[i] - iYOffset + ",";
    		s += arr[i+1] - iXOffset + ",";
    	}
    	s += arr[arr.length-2] - iYOffset + ",";
    	s += arr[arr.length-1] - iXOffset;
    	return s;
    }
    
    /**
     * Payment SDK handle created in onCreate. payReq exists only for a mother.
     */
    private IWXAPI msgApi;
    private PayReq payReq;
    
    private void processPayComplete() {
    	if (Constants.bMsgPayReturnFirst) {
    		Constants.bMsgPayReturnFirst = false;
    		DialogUtil.showDialogMsgPayReturn(this, Constants.iMsgPayReturnCode, pay_success_goto_result);
    	} else {
    		return ;
    	}
    	if (Constants.iMsgPayReturnCode == 0) {
    		iSerialSucceedPreviewCnt = 0;
    		tvNeedPayAlert.setVisibility(View.GONE);
    		
    		iNuzadPayState = 2;
			spUserSet.edit().putInt(Constants.NuzadPayState, iNuzadPayState).commit();
			spUserSet.edit().putString(Constants.NuzadPayRemainingDays, strValidity).commit();
		}
    }
    
    /**
     * Order id from the last payment-info reply.
     */
    private String strOrderNo;
    
	private void sendPayReq() {
		// The request is sent only if the payment app is installed, supports the API and the
		// network is up. Each failed check shows a toast.
		if (!msgApi.isWXAppInstalled()) {
			Toast.makeText(JaundiceCameraActivity.this, R.string.WXNotInstall, Toast.LENGTH_SHORT).show();
			return;
		}

		// 判断WX版本
		if (!msgApi.isWXAppSupportAPI()) {
			Toast.makeText(JaundiceCameraActivity.this, R.string.WXNotSupport, Toast.LENGTH_SHORT).show();
			return;
		}

		// 判断是否在线
		if (!Util.isNetworkAvailable(JaundiceCameraActivity.this)) {
			Toast.makeText(JaundiceCameraActivity.this, R.string.home_text_no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		// The server prepares the order. Its reply handler sends the request to the payment app.
		msgPayByServer();
    }

	private void msgPayByServer() {
		RequestParams parames = new RequestParams();
        parames.put("UserId", Constants.strMyInfoId);
        parames.put("UserType", mApp.getRoleType());
        parames.put("WxappInfoId", jaundiceResultItem.PaymentTypeId);
        parames.put("PayCode", jaundiceResultItem.PayCode);
        parames.put("PayMode", jaundiceResultItem.PayMode);
        parames.put("PaySetId", jaundiceResultItem.CodePaySetId);
        parames.put("CodeBindMode", jaundiceResultItem.CodeBindMode);
        parames.put("InvitationId", jaundiceResultItem.InvitationId);
        // Payment identifiers come from the last jaundice reply, so this runs only after an upload
        // returned pay data.
        HttpPostRequest.post(JaundiceCameraActivity.this, "Payments.GetPaymentInfo", parames.toString(), mAsyncHttpResponseHandlerGetMsgPayParam);
	}
    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetMsgPayParam = new AsyncHttpResponseHandler() {
    	@Override
    	public void onSuccess(int statusCode, Header[] headers, byte[] data) {
    		// An empty body shows an error toast and sends nothing.
    		if (data == null) {
    			Toast.makeText(JaundiceCameraActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
    			return;
    		}

    		try {
    			JSONObject result = new JSONObject(new String(data));

    			int ResultType = Integer.valueOf(result.getString("ResultType"))
    					.intValue();   // 获取返回结果状态
    			// Only ResultType 1 fills and sends the request. Any other value shows the submit
    			// error.
    			if (ResultType == 1) {
    				Type type = new TypeToken<PaymentInfoItem>() {}.getType();
    				PaymentInfoItem mPaymentInfoItem = (PaymentInfoItem) Json
    						.JsonToObject(result.getString("ResultValue"), type);

    				strOrderNo = mPaymentInfoItem.orderid;
    				
    				// Copies each signed field from the server reply into payReq unchanged.
    				payReq.appId = mPaymentInfoItem.appid;
    		        payReq.partnerId = mPaymentInfoItem.partnerId;
    		        payReq.prepayId = mPaymentInfoItem.prepayId;
    		        payReq.packageValue = mPaymentInfoItem.packages;
    		        payReq.nonceStr = mPaymentInfoItem.nonceStr;
    		        payReq.timeStamp = mPaymentInfoItem.timeStamp;
    		        payReq.sign = mPaymentInfoItem.sign;
    		        
    				// The app is registered again right before sending the prepared request.
    				msgApi.registerApp("YOUR_WECHAT_APP_ID");
    		        msgApi.sendReq(payReq);
    			} else {
    				Toast.makeText(JaundiceCameraActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    			Toast.makeText(JaundiceCameraActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
    		}
    	}

    	@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
    		// On failure the server's body text is shown when present, otherwise a generic
    		// message.
    		String str = getString(R.string.submit_error_data);
    		if (data != null) {
				str = new String(data);
			}

    		Toast.makeText(JaundiceCameraActivity.this, str, Toast.LENGTH_SHORT).show();
		}
    };
}
