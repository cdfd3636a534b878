/*
 * Records a video in one or more segments from the default camera and hands the finished file to
 * VideoPlayActivity. A surface callback opens the camera for preview; the center button starts a
 * segment, the left button pauses or resumes it, and stopping asks for confirmation through a
 * dialog. Each pause ends the current MediaRecorder file; later segments are appended to an
 * accumulating file with mp4parser on worker threads. On stop, the accumulated file is renamed to
 * a timestamped GMS_ name, which is also the only name accepted when a video is picked from the
 * album. Accelerometer and magnetic readings drive an on-screen tilt indicator, and the 15:00 mark
 * or onPause ends recording automatically.
 */
package com.sytetec.nuzad.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.ui.activity.InstructionsActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频录制界面
 *
 */
public class VideoRecordActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
	private static final String LOG_TAG = "VideoRecord";
	
	private SharedPreferences spAppSet = null;
	
	private Controller mController;
	private MobileApplication mApp;
	private HttpController mHttpController;
	private RequestHandle mRequestHandle;
	/**
	 * Read from the launch extras; both are forwarded to the player only when mDiagnosticId is
	 * greater than zero.
	 */
	private int mDiagnosticId;
	private String mPreFileId;
	
	/**
	 * Request code matched in onActivityResult; a result with any other code is ignored there.
	 */
	private static final int CHOOSE_VIDEO_FROM_ALBUM     = 12345;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private Parameters parameters;
	private MediaRecorder recorder;

	private SensorManager sensorManager;
	private TextView mPhoneAngle;
	private ImageView mImgPhoneAngle;
	
	private View btnReturn;
	private View btnRecord;
	private View btnHelp;
	private ImageView imgReturn;
	private ImageView imgRecord;
	private ImageView imgHelp;
	private Chronometer videoTime;
	private ImageView imgRec;
	private TextView tvRec;
	private TextView tvRecStatus;
		
	/**
	 * Time of the last back press, used to require a second press within 2000 ms before asking to
	 * stop.
	 */
	private long mLastTimeMillis = 0;
	
	/**
	 * True until the first successful startRecord; while true, the left button closes the screen
	 * and the right button opens help.
	 */
	private boolean bInitiaze = true;
	/**
	 * Set only after recorder.start() succeeds and cleared at the start of endRecord, so endRecord
	 * runs its body once per segment.
	 */
	private boolean bIsRecording = false;
	/**
	 * True from a pause until a resume, and still true after a later pause, so onPause and
	 * onBackPressed treat a paused session like a running one.
	 */
	private boolean bIsPause = false;
	/**
	 * Destination of the finished video, recomputed by every startRecord, so after a resume it
	 * carries the minute of the last segment's start.
	 */
	private String finalVideoPath;
	/**
	 * Output file of the segment now or most recently recorded; each segment gets a
	 * seconds-resolution name.
	 */
	private String currentVideoPath;
	/**
	 * Accumulated video; empty until the first pause, which adopts the first segment file as the
	 * accumulator.
	 */
	private String saveVideoPath = "";
	/**
	 * Scratch output of mergeVideo, renamed onto saveVideoPath after each merge.
	 */
	private String mergeVideoPath;
	
	private Camera.Size previewSize;
	
	private boolean bTimeShake;
	
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Milliseconds recorded before the latest pause, used on resume to shift the chronometer base.
	 */
	private long currentTime;
	/**
	 * Keeps the red dot blinking while true; setting it false stops the chain of handler messages
	 * at the next one.
	 */
	private boolean mIsShowRec = false;
	private Dialog dialog;
	//闪烁的录制标识红点
	private Handler mHandler = new Handler() {
		// Messages 0 and 1 alternate every 500 ms, showing and hiding the dot; once mIsShowRec is
		// false the dot is hidden and no further message is queued.
		public void handleMessage(Message msg) {
			if (mIsShowRec) {
				if (msg.what == 0) {
					imgRec.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessageDelayed(1, 500);
				} else {
					imgRec.setVisibility(View.INVISIBLE);
					mHandler.sendEmptyMessageDelayed(0, 500);
				}
			} else
				imgRec.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Screen size from initView; the height also sets the preview's height in initCamera.
	 */
	private int iSrceenWidth;
	private int iSrceenHeight;

	/**
	 * Reads the extras, registers both sensors, then builds the layout; initSurface comes last
	 * because its callback opens the camera once the surface exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_record);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mDiagnosticId = bundle.getInt("DiagnosticId", 0);
			mPreFileId = bundle.getString("PreFileId", "");
		}
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController = mApp.getController().getHttpController();
		spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
		// Both sensors share one listener and stay registered until onDestroy.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(listener, aSensor, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(listener, mSensor, SensorManager.SENSOR_DELAY_GAME);

		initView();
		initControl();
		initSurface();
	}
	
	/**
	 * Updates the tilt text and icon from the pitch computed from the latest accelerometer and
	 * magnetic readings.
	 */
	private SensorEventListener listener = new SensorEventListener() {

		// Each event carries only one sensor's values, so the latest reading of each is kept and
		// combined on every event.
		float[] accelerometerValues = new float[3];
		float[] magneticFieldValues = new float[3];

		public void onSensorChanged(SensorEvent event) {

			// 判断当前是加速度传感器还是地磁传感器
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// 注意赋值时要调用clone()方法
				accelerometerValues = event.values.clone();
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticFieldValues = event.values.clone();
			}
			float[] rotationMatrix = new float[9];
			float[] values = new float[3];
			// getOrientation fills values with azimuth, pitch and roll in radians; only the pitch
			// is shown.
			SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticFieldValues);
			SensorManager.getOrientation(rotationMatrix, values);
			// Pitch is negated and cast after adding 0.5, for example a pitch of -45.2 degrees
			// gives -(-44.7), which truncates to 44.
			int phoneAngle = (int) (-(Math.toDegrees(values[1]) + 0.5));
			mPhoneAngle.setText("" + phoneAngle + "\u00b0");

			// Angles from 30 to 60 inclusive show white text and the normal icon; anything else
			// shows red text and the warning icon.
			if (phoneAngle <= 60 && phoneAngle >= 30) {
				mPhoneAngle.setTextColor(getResources().getColor(R.color.btn_white));
				mImgPhoneAngle.setImageResource(R.drawable.phone_angle3);
			} else {
				mPhoneAngle.setTextColor(getResources().getColor(R.color.camera_red));
				mImgPhoneAngle.setImageResource(R.drawable.phone_angle_warning);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};


	
	/**
	 * The camera can only start previewing once the surface exists, so opening it waits for this
	 * callback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		initCamera();
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceHolder = holder;

	}

	/**
	 * Ends any running segment so its file is finalized before the camera is released.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		endRecord();
		releaseCamera();
	}
	
 
	/**
	 * Sizes the three bottom buttons from the screen width and an 80 dp height; for a 1080 px wide
	 * screen at density 3 the side buttons get 270 px, the center 540 px, all 240 px tall.
	 */
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		Log.e(LOG_TAG, "Screen WH : " + width + " x " + height);
		iSrceenWidth = width;
		iSrceenHeight = height;

		// bottom left button
		RelativeLayout bbl = (RelativeLayout) findViewById(R.id.bottom_left_button);
		LayoutParams btnParam1 = bbl.getLayoutParams();
		Log.e(LOG_TAG, "Left Button WH : " + btnParam1.width + " x " + btnParam1.height + "px");
		int buttonWidth	=width >> 2;
		int buttonHeight = (int) (density * 80);
		btnParam1.width = buttonWidth;
		btnParam1.height = buttonHeight;
		Log.e(LOG_TAG, "Left Button WH : " + btnParam1.width + " x " + btnParam1.height + "px");
		bbl.setLayoutParams(btnParam1);

		ImageView AlbumImage = (ImageView) findViewById(R.id.bottom_left_img);
		LayoutParams imgParam1 = AlbumImage.getLayoutParams();
		Log.e(LOG_TAG, "Left Image WH : " + imgParam1.width + " x " + imgParam1.height + "px");
		// Half the button height, 120 px in that example; the center image below uses three
		// quarters, 180 px.
		imgParam1.height = (buttonHeight * 2) >> 2;
		imgParam1.width = imgParam1.height;
		Log.e(LOG_TAG, "Left Image WH : " + imgParam1.width + " x " + imgParam1.height + "px");
		AlbumImage.setLayoutParams(imgParam1);

	   // bottom center button
		RelativeLayout bbc = (RelativeLayout) findViewById(R.id.bottom_center_button);
		LayoutParams btnParam2 = bbc.getLayoutParams();
		Log.e(LOG_TAG, "Center Button WH : " + btnParam2.width + " x " + btnParam2.height + "px");
		btnParam2.width = width >> 1;
		btnParam2.height = buttonHeight;
		Log.e(LOG_TAG, "Center Button WH : " + btnParam2.width + " x " + btnParam2.height + "px");
		bbc.setLayoutParams(btnParam2);

		ImageView recordImage = (ImageView) findViewById(R.id.bottom_center_img);
		LayoutParams imgParam2 = recordImage.getLayoutParams();
		Log.e(LOG_TAG, "Center Image WH : " + imgParam2.width + " x " + imgParam2.height + "px");
		imgParam2.height = (buttonHeight * 3) >> 2;
		imgParam2.width = imgParam2.height;
		Log.e(LOG_TAG, "Center Image WH : " + imgParam2.width + " x " + imgParam2.height + "px");
		recordImage.setLayoutParams(imgParam2);

		// bottom right button
		RelativeLayout bbr = (RelativeLayout) findViewById(R.id.bottom_right_button);
		LayoutParams btnParam3 = bbr.getLayoutParams();
		Log.e(LOG_TAG, "Right Button WH : " + btnParam3.width + " x " + btnParam3.height + "px");
		btnParam3.width = buttonWidth;
		btnParam3.height = buttonHeight;
		Log.e(LOG_TAG, "Right Button WH : " + btnParam3.width + " x " + btnParam3.height + "px");
		bbr.setLayoutParams(btnParam3);

		ImageView HelpImage = (ImageView) findViewById(R.id.bottom_right_img);
		LayoutParams imgParam3 = HelpImage.getLayoutParams();
		Log.e(LOG_TAG, "Right Image WH : " + imgParam3.width + " x " + imgParam3.height + "px");
		// The right image copies the left image's size so both side icons match.
		imgParam3.height = imgParam1.height;
		imgParam3.width = imgParam3.height;
		Log.e(LOG_TAG, "Right Image WH : " + imgParam3.width + " x " + imgParam3.height + "px");
		HelpImage.setLayoutParams(imgParam3);
	}
	
	private void initControl() {
		btnReturn = findViewById(R.id.bottom_left_button);
		btnReturn.setOnClickListener(this);
		imgReturn = (ImageView) findViewById(R.id.bottom_left_img);
		btnRecord = findViewById(R.id.bottom_center_button);
		btnRecord.setOnClickListener(this);
		imgRecord = (ImageView) findViewById(R.id.bottom_center_img);
		btnHelp = findViewById(R.id.bottom_right_button);
		btnHelp.setOnClickListener(this);
		imgHelp = (ImageView) findViewById(R.id.bottom_right_img);
		videoTime = (Chronometer) findViewById(R.id.video_time);
		mPhoneAngle = (TextView) findViewById(R.id.phone_angle_text);
		mImgPhoneAngle = (ImageView) findViewById(R.id.phone_angle_img);
		imgRec = (ImageView) findViewById(R.id.video_rec_img);
		tvRec = (TextView) findViewById(R.id.video_rec_text);
		tvRecStatus = (TextView) findViewById(R.id.video_rec_status_text);
	}

	/**
	 * Registers this activity for surface callbacks and keeps the screen on while the preview is
	 * visible.
	 */
	private void initSurface() {
		surfaceView = (SurfaceView) findViewById(R.id.video_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		surfaceHolder.setKeepScreenOn(true);
	}

	/**
	 * 打开相机
	 */

	private void initCamera() {
		// Each call reopens the camera, so startRecord always gets a freshly configured camera.
		if (camera != null) {
			releaseCamera();
		}
		try {
			camera = Camera.open();
			parameters = camera.getParameters();
			camera.setParameters(parameters);
		
			if (camera == null) {
				Toast.makeText(this, "\u76f8\u673a\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
				DialogUtil.showDialogCameraPermission(VideoRecordActivity.this);
				return;
			}
			camera.lock();
			
			// 旋转90度
			camera.setDisplayOrientation(90);

			// getPropPreviewSize throws on an empty candidate list; that exception lands in the
			// catch below, which releases the camera and shows the permission dialog.
			previewSize = getPropPreviewSize();
			parameters.setPreviewSize(previewSize.width, previewSize.height);

			// 调整预览窗口
			LayoutParams pl = surfaceView.getLayoutParams();
			// The display is rotated 90 degrees, so the preview height maps to the view's width: a
			// 1920 px screen height and a 640x480 preview give a width of 1920*480/640 = 1440.
			pl.width = iSrceenHeight * previewSize.height / previewSize.width;
			pl.height = iSrceenHeight;
			surfaceView.setLayoutParams(pl);

			// Continuous video focus is used when supported, otherwise plain auto focus.
			if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				camera.cancelAutoFocus();
			}
			else parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			
			camera.setParameters(parameters);

			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			// MediaRecorder.setCamera needs an unlocked camera, so it is unlocked after the
			// preview starts; releaseCamera locks it again before releasing.
			camera.unlock();
		} catch (Exception ex) {
			// Any failure while opening or configuring leaves camera null and shows a toast and
			// the permission dialog.
			ex.printStackTrace();
			releaseCamera();
			Toast.makeText(this, "\u76f8\u673a\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
			DialogUtil.showDialogCameraPermission(VideoRecordActivity.this);
		}
		return;
	}

	/**
	 * Reopens the camera, configures a MediaRecorder for one MP4 segment at currentVideoPath and
	 * starts it; returns false after cleanup on any failure.
	 */
	private boolean startRecord() {
		
		initCamera();
		
		if (recorder == null) {
			recorder = new MediaRecorder();
		}
		if (camera == null || recorder == null)
		{
			camera = null;
			recorder = null;
			Toast.makeText(this, "\u76f8\u673a\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
			DialogUtil.showDialogCameraPermission(VideoRecordActivity.this);
			return false;
		}
		
		try {
			// MediaRecorder requires sources before the output format and the format before size,
			// encoders and bit rate, so this order must be kept.
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoFrameRate(15);
	        recorder.setVideoSize(previewSize.width, previewSize.height);
	        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Bit rate is two bits per pixel per second: 640x480 gives 614400 bps.
            recorder.setVideoEncodingBitRate(previewSize.width * 2 * previewSize.height);
            recorder.setOrientationHint(90);

			recorder.setPreviewDisplay(surfaceHolder.getSurface());

			File fileDir = new File(Constants.LOCAL_PARAM_IMAGE_DIR + "/Camera");
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			// The final name is GMS_ plus a minute timestamp plus _002.mp4, the pattern that
			// onActivityResult requires of album picks.
			String dataStr1 = new SimpleDateFormat("yyMMdd_HHmm").format(new Date());
			finalVideoPath = fileDir.toString() + "/GMS_" + dataStr1 + "_" + "002.mp4";	
			String dataStr2 = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			currentVideoPath = Constants.LOCAL_PARAM_IMAGE_DIR+"/VID_NUZAD_"+dataStr2+".mp4";
			mergeVideoPath = Constants.LOCAL_PARAM_IMAGE_DIR+"/tempMergeVideo.mp4";

			// The output path must be set before prepare, and prepare must succeed before start.
			recorder.setOutputFile(currentVideoPath);
			recorder.prepare();
			recorder.start();

			bIsRecording = true;
			
		} catch (Exception ex) {
			// Releases the failed recorder and removes the segment file if one was named, so a
			// failed start leaves no partial file.
			ex.printStackTrace();
			recorder.reset();
			recorder.release();
			recorder = null;
			Toast.makeText(this, "\u76f8\u673a\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
			DialogUtil.showDialogCameraPermission(VideoRecordActivity.this);
			// 首次录制失败时输出路径可能尚未生成
			if (currentVideoPath != null) {
				deleteVideoFile(currentVideoPath);
			}
			return false;
		}

		return true;
	}

	/**
	 * Stops and releases the recorder; stop finalizes the segment file, and if stop throws the
	 * recorder is still reset and released.
	 */
	private void endRecord() {
		if (!bIsRecording)
			return;

		bIsRecording = false;
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Dispatches the three bottom buttons; their behaviour depends on bInitiaze, bIsRecording and
	 * bIsPause.
	 */
	@Override
	public void onClick(View v) {
		
		int btnId = v.getId();
		
		switch (btnId) {

		// 返回按钮
		case R.id.bottom_left_button:
			// Before the first recording this closes the screen; afterwards it toggles pause and
			// resume.
			if (bInitiaze){
				finish();
			} else {
				if (bIsRecording){
					bIsPause = true;
					imgReturn.setImageResource(R.drawable.btn_videorecord_resume);
					mIsShowRec = false;
					tvRec.setTextColor(getResources().getColor(R.color.btn_white));
					imgRec.setVisibility(View.INVISIBLE);
					tvRecStatus.setTextColor(getResources().getColor(R.color.btn_white));
					tvRecStatus.setText(getString(R.string.video_record_pause_txt));
					tvRecStatus.setVisibility(View.VISIBLE);
					
					endRecord();
					videoTime.stop();
					// Saves the elapsed time, for example base 1000 ms and now 61000 ms gives
					// 60000 ms, which the resume branch uses to continue the count.
					currentTime = SystemClock.elapsedRealtime() - videoTime.getBase();
					bTimeShake = true;
					startShakeVideoTime();
					// The first pause adopts the segment as the accumulator; later pauses append
					// the segment to it on a worker thread.
					if(saveVideoPath.equals("")){
						saveVideoPath = currentVideoPath;
					}else{
						// The path is copied because currentVideoPath changes when the next
						// segment starts, possibly before the thread runs.
						final String segmentPath = currentVideoPath;
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								merge2Videos(segmentPath);
							}
						}).start();
					}
					
				}else {
					bIsPause = false;
					imgReturn.setImageResource(R.drawable.btn_videorecord_pause);
					mIsShowRec = true;
					tvRec.setTextColor(getResources().getColor(R.color.camera_red));
					tvRecStatus.setTextColor(getResources().getColor(R.color.camera_red));
					tvRecStatus.setText(getString(R.string.video_record_ing_txt));
					tvRecStatus.setVisibility(View.VISIBLE);
					new Thread() {
						public void run() {
							mHandler.sendEmptyMessage(0);
						}
					}.start();
					
					// Setting the base to now minus the saved time makes the chronometer continue
					// from where it paused.
					videoTime.setBase(SystemClock.elapsedRealtime() - currentTime);
					videoTime.start();
					stopShakeVideoTime();
					startRecord();
				}
			};
			break;
			
		// While paused or recording this asks to stop; when idle it starts the first segment and
		// switches the controls to recording mode.
		case R.id.bottom_center_button:
			if(bIsPause){
				confirmStopRecord();
			}
			else if (!bIsRecording) {
				if (startRecord()) {
					bInitiaze = false;
					imgRecord.setImageResource(R.drawable.btn_videorecord_start2);
					imgReturn.setImageResource(R.drawable.btn_videorecord_pause);
					imgHelp.setVisibility(View.GONE);
					mIsShowRec = true;
					tvRec.setTextColor(getResources().getColor(R.color.camera_red));
					tvRecStatus.setTextColor(getResources().getColor(R.color.camera_red));
					tvRecStatus.setText(getString(R.string.video_record_ing_txt));
					tvRecStatus.setVisibility(View.VISIBLE);
					new Thread() {
						public void run() {
							mHandler.sendEmptyMessage(0);
						}
					}.start();
					
					// The chronometer starts from zero only for the first segment; resumes shift
					// the base instead.
					videoTime.setBase(SystemClock.elapsedRealtime());
					videoTime.start();

					videoTime.setOnChronometerTickListener(new OnChronometerTickListener() {

						@Override
						public void onChronometerTick(Chronometer chrono) {
							// The chronometer shows minutes and seconds, so 15:00 ends recording
							// after fifteen minutes of counted time.
							if (bIsRecording && chrono.getText().equals("15:00")) {
								Toast.makeText(VideoRecordActivity.this, R.string.activity_video_record_time_limit, Toast.LENGTH_SHORT).show();
								stopRecord(true);
								mIsShowRec = false;
								tvRec.setTextColor(getResources().getColor(R.color.btn_white));
								imgRec.setVisibility(View.INVISIBLE);
								tvRecStatus.setTextColor(getResources().getColor(R.color.btn_white));
								tvRecStatus.setText(getString(R.string.video_record_complete_txt));
								tvRecStatus.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			} else {
				//停止录制
				confirmStopRecord();
			}
			break;

		// 帮助按钮
		case R.id.bottom_right_button:
			// Help is only available before recording starts.
			if (bInitiaze){
				imgHelp.setVisibility(View.VISIBLE);
				Intent helpTipIntent = new Intent(VideoRecordActivity.this, InstructionsActivity.class);
				helpTipIntent.putExtra("title", getString(R.string.home_menu_edit));
				helpTipIntent.putExtra("backTitle", R.string.title3_activity_camera_aty);
				helpTipIntent.putExtra("name", "gmsvideo.htm");
				startActivity(helpTipIntent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Accepts an album pick only if it is an .mp4 whose name follows the GMS_..._002.mp4 pattern,
	 * then opens it in the player and closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_VIDEO_FROM_ALBUM && resultCode == RESULT_OK && data != null) {
			try {
				String imagePath = null;
				Uri uri = data.getData();
				// A file URI already holds the path; other URIs are resolved through
				// Util.getPathFromUrl.
				if (uri.toString().startsWith("file://"))
					imagePath = uri.getPath();
				else
					imagePath = Util.getPathFromUrl(this, uri);
				String name = imagePath.substring(imagePath.lastIndexOf("/") + 1);
				if (name.endsWith(".mp4") == false) {
					dialog = DialogUtil.showDialogOneButtonNoTitle(
							this, getString(R.string.video_format_not_support),
							getString(R.string.home_guide_btn), null);
					return;
				}
				// Only names starting with GMS_ and ending with _002.mp4, as written by
				// startRecord, are accepted; others get an explanatory dialog.
				if (name.startsWith("GMS_") == false || name.endsWith("_002.mp4") == false) {
					dialog = DialogUtil.showDialogOneButtonNoTitle(this, getString(R.string.video_record_by_nuzad), getString(R.string.home_guide_btn), null);
					return;
				}
				Intent intent = new Intent(VideoRecordActivity.this, VideoPlayActivity.class);
				intent.putExtra("videoPath", imagePath);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Leaving the screen while recording or paused stops and saves the video, with the dialog text
	 * used for interruption.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (bIsRecording || bIsPause)
			stopRecord(false);
	}
	
	/**
	 * The camera is released whenever the screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		releaseCamera();
	}

	/**
	 * Also cancels the chronometer blink timer and the sensor listener.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		releaseCamera();
		stopShakeVideoTime();
		if (sensorManager != null) {
			sensorManager.unregisterListener(listener);
		}
	}
	
	/**
	 * While recording or paused, the first back press shows a toast and a second within 2000 ms
	 * asks to stop; otherwise back behaves normally.
	 */
	@Override
	public void onBackPressed() {
		if (bIsRecording || bIsPause){
			long currentTimeMillis = System.currentTimeMillis();
			// A press at 10000 ms followed by one at 11500 ms reaches the confirmation; a second
			// press at 12500 ms only shows the toast again.
			if (currentTimeMillis - mLastTimeMillis > 2000) {
				mLastTimeMillis = currentTimeMillis;
				Toast.makeText(this, R.string.activity_video_record_exit_confirm, Toast.LENGTH_SHORT).show();
			} else {
				confirmStopRecord();
			}
		}else
			super.onBackPressed();
	}
	
	/**
	 * Shows a two-button confirmation whose text depends on whether the chronometer shows 60
	 * seconds or less; confirming runs stop_record.
	 */
	private void confirmStopRecord(){
		long recordedTime = (SystemClock.elapsedRealtime() - videoTime.getBase()) / 1000;
		String msg = getString(R.string.video_record_stop_confirm_note);
		if (recordedTime <= 60) {
			msg = getString(R.string.video_record_stop_confirm_note2);
		}
		dialog = DialogUtil.showDialogTwoButtonNoTitle(VideoRecordActivity.this, 
				msg, getString(R.string.video_record_stop_confirm_no), getString(R.string.video_record_stop_confirm_yes),
						null, stop_record, 0);
	}
	
	/**
	 * 潜入式对话框的回调方法，确认结束录制视频
	 */
	private View.OnClickListener stop_record = new View.OnClickListener() {

		// Dismisses the confirmation and finishes the recording.
		@Override
		public void onClick(View v) {
			if (dialog != null)
				dialog.dismiss();
			stopRecordAndGotoPlay();
		}
	};

	/**
	 * 录制完成后转到视频播放页面
	 */
	private void stopRecordAndGotoPlay(){
		// Stops the segment and releases the camera on the UI thread, then merges, renames and
		// opens the player on a worker thread.
		endRecord();
		imgRecord.setImageResource(R.drawable.btn_videorecord_stop2);
		imgReturn.setVisibility(View.GONE);
		mIsShowRec = false;
		tvRec.setTextColor(getResources().getColor(R.color.btn_white));
		imgRec.setVisibility(View.INVISIBLE);
		tvRecStatus.setVisibility(View.INVISIBLE);
		
		releaseCamera();
		//合并暂停前录制的视频
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A merge is needed only when an accumulator exists and differs from the last
				// segment; otherwise the single segment becomes the result.
				if(!saveVideoPath.equals("") && !saveVideoPath.equals(currentVideoPath)){
					merge2Videos();
				}else {
					saveVideoPath = currentVideoPath;
				}
				//判断合成的视频文件是否存在
				String saveFilepath = finalVideoPath;
				File finalFile = new File(saveFilepath);
				String tempFile = saveVideoPath;
				File videoFile = new File(tempFile);
				// Moves the result to finalVideoPath; the source is deleted only if the final file
				// exists afterwards.
				videoFile.renameTo(finalFile);
				if(finalFile.exists()){
					videoFile.delete();
				}
				
				Intent intent = new Intent(VideoRecordActivity.this, VideoPlayActivity.class);
				intent.putExtra("videoPath", finalVideoPath);
				if (mDiagnosticId > 0){
					intent.putExtra("DiagnosticId", mDiagnosticId);
					intent.putExtra("PreFileId", mPreFileId);
				}
				startActivity(intent);
				finish();
			}
		}).start();
		
	}
	
	// 停止录制视频
	private void stopRecord(boolean showDlg){
		
		// Ends recording and saves the video synchronously, then shows a one-button dialog that
		// leads to the player.
		endRecord();
		videoTime.stop();
		imgRecord.setImageResource(R.drawable.btn_videorecord_stop2);
		imgReturn.setVisibility(View.GONE);
		mIsShowRec = false;
		tvRec.setTextColor(getResources().getColor(R.color.btn_white));
		imgRec.setVisibility(View.INVISIBLE);
		tvRecStatus.setTextColor(getResources().getColor(R.color.btn_white));
		tvRecStatus.setText(getString(R.string.video_record_complete_txt));
		tvRecStatus.setVisibility(View.VISIBLE);
		//合并暂停前录制的视频
		if(!saveVideoPath.equals("") && !saveVideoPath.equals(currentVideoPath)){
			merge2Videos();
		}else {
			saveVideoPath = currentVideoPath;
		}
		//判断合成的视频文件是否存在
		String saveFilepath = finalVideoPath;
		File finalFile = new File(saveFilepath);
		String tempFile = saveVideoPath;
		File videoFile = new File(tempFile);
		videoFile.renameTo(finalFile);
		if(finalFile.exists()){
			videoFile.delete();
		}
		
		// True when the time limit triggered the stop, false when onPause did; only the message
		// differs.
		if(showDlg){
			dialog = DialogUtil.showDialogOneButtonNoTitle(
				this, getString(R.string.video_record_auto_stop_confirm_note),
				getString(R.string.confirm), goto_play);
		}else {
			dialog = DialogUtil.showDialogOneButtonNoTitle(
					this, getString(R.string.video_record_auto_stop_confirm_note2),
					getString(R.string.confirm), goto_play);
		}
	}
	
	/**
	 * 潜入式对话框的回调方法，进入视频播放页面
	 */
	private View.OnClickListener goto_play = new View.OnClickListener() {

		// Opens the player with the final path and closes this screen.
		@Override
		public void onClick(View v) {
			if (dialog != null)
				dialog.dismiss();
			// 进入视频播放服页面
			Intent intent = new Intent(VideoRecordActivity.this, VideoPlayActivity.class);
			intent.putExtra("videoPath", finalVideoPath);
			if (mDiagnosticId > 0){
				intent.putExtra("DiagnosticId", mDiagnosticId);
				intent.putExtra("PreFileId", mPreFileId);
			}
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Callable any number of times: camera is nulled after release, and exceptions are only
	 * printed.
	 */
	private void releaseCamera() {
		try {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				// Locking takes the camera back from MediaRecorder before release.
				camera.lock();
				camera.release();
				camera = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return;
	}

	/**
	 * Sorts sizes by descending width; equal widths compare equal and keep their order.
	 */
	public final Comparator<Size> SORT_BY_WIDTH = new Comparator<Size>() {
		public int compare(Size l, Size r) {
			if (l.width > r.width)
				return -1;
			else if (l.width == r.width)
				return 0;
			else
				return 1;
		}
	};

	/**
	 * Picks a size supported for both preview and video with a width of 320 to 720, preferring
	 * 640x480, else the one with the largest width-to-height ratio.
	 */
	private Size getPropPreviewSize() {
		List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		List<Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
		// When the camera reports no separate video sizes, the preview sizes serve as both lists.
		if (supportedVideoSizes == null) {
			supportedVideoSizes = supportedPreviewSizes;
		}
		List<Size> vSizes = new ArrayList<Size>();

		for (Size preSize : supportedPreviewSizes) {
			for (Size vidSize : supportedVideoSizes) {
				// Sizes must match exactly in width and height and fall in the width range.
				if (preSize.width == vidSize.width && preSize.height == vidSize.height)
					if (preSize.width >= 320 && preSize.width <= 720) {// 过滤一下尺寸，不要太大也不要太小
						vSizes.add(preSize);
						// Stops at the first match so each preview size is added at most once.
						break;
					}
			}
		}

		Log.e(LOG_TAG, "Before Sizes Num : " + vSizes.size());
		for (int i = 0; i < vSizes.size(); i++) {
			Size size = vSizes.get(i);
			Log.e(LOG_TAG, i + " : " + "Before Sizes:width = " + size.width + "; height = " + size.height);
		}

		Collections.sort(vSizes, SORT_BY_WIDTH);// 按从大到小排序
		Log.e(LOG_TAG, "After Sizes Num : " + vSizes.size());
		for (int i = 0; i < vSizes.size(); i++) {
			Size size = vSizes.get(i);
			Log.e(LOG_TAG, i + " : " + "After Sizes:width = " + size.width + "; height = " + size.height);
		}
		
		int iBestIdx = 0;
		float fSizeRatio = 1.0f;
		boolean bIs640x480 = false;

		// 首先尝试固定分辨率
		int k = 0;
		// 640x480 wins whenever it is in the list, regardless of the ratio search.
		for (Size size : vSizes) {
			if (size.width == 640 && size.height == 480) {
				bIs640x480 = true;
				iBestIdx = k;
				break;
			}
			k++;
		}

		// Keeps the smallest 1.77 minus width/height below 1.0: 720x480 gives 0.27 and beats
		// 320x240 at 0.44; ties go to the wider size earlier in the list.
		if (!bIs640x480) {
			// 找到比例最接近1.77f
			int i = 0;
			for (Size size : vSizes) {
				float fC = 1.77f - (float) size.width / size.height;
				if (fC < fSizeRatio) {
					iBestIdx = i;
					fSizeRatio = fC;
				}
				i++;
			}
		}

		return vSizes.get(iBestIdx);
	}
	
	/**
	 * Deletes a file, or for a directory passes each child's joined path to deleteFile before
	 * deleting the directory; a missing path does nothing.
	 */
	public void deleteVideoFile(String path) {
		File file = new File(path);
		// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			}
			// 如果文件路径所对应的文件存在，并且是一个目录，
			else {
				String[] files = file.list();
				for (int i = 0; i < files.length; i++) {
					deleteFile(path + File.separator + files[i]);
				}
				file.delete();
			}
		}
	}
	
	
	/**
	 * Blinks the paused chronometer every 400 ms after 200 ms by toggling its color between
	 * transparent and red on the UI thread.
	 */
	private void startShakeVideoTime(){
		if (mTimer == null){
			mTimer = new Timer();
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					VideoRecordActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (bTimeShake){
								videoTime.setTextColor(Color.TRANSPARENT);
							}
							else{
								videoTime.setTextColor(Color.RED);
							}
							bTimeShake = !bTimeShake;
				            
						}
					});
				}
			};
		}
		
		if (mTimer != null && mTimerTask != null) 
			mTimer.schedule(mTimerTask, 200, 400);
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so both objects are nulled and the next pause
	 * creates new ones.
	 */
	private void stopShakeVideoTime() {
		videoTime.setTextColor(Color.WHITE);
		if (this.mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (this.mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
		
	/**
	 * Merging 2 videos into one.
	 *
	 */
	private void merge2Videos() {
		// Appends the latest segment to the accumulated video.
		merge2Videos(currentVideoPath);
	}

	/**
	 * Synchronized so a merge started at a pause finishes before a later merge reads or replaces
	 * the same files.
	 */
	private synchronized void merge2Videos(String segmentPath) {
		try {
			// The accumulator comes first so the new segment is appended after it.
			String[] videos = new String[]{saveVideoPath,segmentPath};
			mergeVideo(videos);//合成视频文件
			//判断合成的视频文件是否存在
			File tempFile = new File(saveVideoPath);
			File d = new File(mergeVideoPath);
			// The merged output takes the accumulator's path; then the scratch file and the merged
			// segment are deleted.
			d.renameTo(tempFile);
			if(tempFile.exists()){
				d.delete();
				File oringinalPath = new File(segmentPath);
				oringinalPath.delete();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Merging videos into one.
	 * @param videos will be merged videos path
	 */
	private void mergeVideo(String[] videos){
		  // Concatenates the videos in array order into mergeVideoPath, joining audio tracks into
		  // one track and video tracks into another: 10 s plus 5 s gives 15 s.
		  try {  
			   Movie[] inMovies = new Movie[videos.length];   
			   int index = 0;   
				for (String video : videos) {   
					inMovies[index] = MovieCreator.build(video);   
					index++;   
				}   
				List<Track> videoTracks = new LinkedList<Track>();   
				List<Track> audioTracks = new LinkedList<Track>();  
				
				for (Movie m : inMovies) {
                   for (Track t : m.getTracks()) {
                       // Tracks are sorted by MP4 handler type, soun for audio and vide for video;
                       // other tracks are dropped.
                       if (t.getHandler().equals("soun")) {
                           audioTracks.add(t);
                       }
                       if (t.getHandler().equals("vide")) {
                           videoTracks.add(t);
                       }
                   }
			  }
			  Movie result = new Movie();   
			  if (audioTracks.size() > 0) {   
			   // A track list is added only if non-empty, so inputs without audio yield a
			   // video-only file.
			   result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));   
			  }   
			  if (videoTracks.size() > 0) {   
			   result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));   
			  }   
			  // DefaultMp4Builder builds the output container, which is written through a
			  // read-write file channel.
			  Container out = new DefaultMp4Builder().build(result); 
			  FileChannel fc =new RandomAccessFile(String.format(mergeVideoPath), "rw").getChannel();// 目标文件  
			  out.writeContainer(fc);  
			  fc.close();   
	  
		   } catch (IOException e) {   
		         e.printStackTrace();  
		         // IO failures are rethrown unchecked; merge2Videos catches them, so the rename
		         // and deletions are skipped.
		         throw new RuntimeException(e);
		   }   
	}
}
