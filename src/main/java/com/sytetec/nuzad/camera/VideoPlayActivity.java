/*
 * Plays one recorded video in a full-height VideoView with a Chronometer that tracks playback
 * time, lets the user swap in another video picked from the gallery, and uploads the current video
 * to Tencent cloud VOD. onCreate reads the DiagnosticId and PreFileId extras, sizes the bottom
 * buttons, binds the views and loads the file; onPrepared scales the view and starts playback
 * once. The upload button checks the duration, then uploadVideoByTencent fetches a signature,
 * saves a cover frame and publishes the video. When publishing completes, the upload is reported
 * to the server, and the response handlers set mIsCompleteUpload and mIsUploadSucceed. The
 * overlay's confirm button then reads those flags, and mDiagnosticId, to choose between
 * cancelling, closing the overlay, going home or opening the expert list.
 */
package com.sytetec.nuzad.camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.activity.DoctorExpertListActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.videoupload.TXUGCPublish;
import com.sytetec.nuzad.videoupload.TXUGCPublishTypeDef;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.FileOutputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The playback clock is kept by hand: currentTime stores the Chronometer reading at each pause,
 * and playVideo moves the Chronometer base back by that amount so the count continues from where
 * it stopped.
 */
public class VideoPlayActivity extends Activity implements OnClickListener {

	private final static String LOG_TAG = "VideoPlay";

	// 相册Activity request Code
	private static final int CHOOSE_VIDEO_FROM_ALBUM = 12345;

	// 视频播放相关
	private long playPostion = -1;
	/**
	 * Length of the loaded video in milliseconds, read in onPrepared; it stays -1 until the first
	 * prepare, and the upload button uses it for its length limits.
	 */
	private long duration = -1;
	private VideoView videoPlayView;
	private Chronometer videoTime;
	/**
	 * One-shot autoplay flag: onPrepared starts playback only while it is true and clears it.
	 * onPause also clears it, and a gallery pick sets it again so the new file starts on its own.
	 */
	private boolean bPlayVideo = true;
	/**
	 * Stays false until the first onPrepared, and the upload button refuses to start before then.
	 */
	private boolean mIsInitVideoComplete = false;
	
	/**
	 * Time of the last exit warning toast, used to require a second tap on the return button
	 * within 2000 ms while the video plays.
	 */
	private long mLastTimeMillis = 0;
	
	// 屏幕相关
	private int iSrceenWidth;
	/**
	 * Height that onPrepared fits the video to; initView sets it, in some cases to a fixed value
	 * rather than the reported height.
	 */
	private int iSrceenHeight;
	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private ProgressDialog dialog;
	private SharedPreferences spUserSet;
	
	// 底部按钮
	private View btnReturn;
	private ImageView imgReturn;
	private View btnPlay;
	private ImageView imgPaly;
	private View btnUpload;
	private ImageView imgUpload;
	
	// 顶部按钮
	private ImageView imgAlbum;
	
	/**
	 * Chronometer reading in milliseconds at the last pause, reset to 0 when playback restarts
	 * from the beginning or finishes.
	 */
	private long currentTime = 0;
	private boolean isRun = true;
	/**
	 * Path of the video that is played and uploaded; it comes from the "videoPath" extra and is
	 * replaced when the gallery pick passes the name checks.
	 */
	private String mVideoPath;
	private String mCoverPath;
	private int mCurrentProgress = 0;
	
	// 大于0时表示病历回传，上传完成后返回首页，否则选择专家
	private int mDiagnosticId;
	/**
	 * Sent as prefileid in the re-upload report and handed back to the record screen, along with
	 * DiagnosticId, when the user returns.
	 */
	private String mPreFileId;

	// 上传视频到腾讯云相关
	private TXUGCPublish txugcPublish;
	private TXUGCPublishTypeDef.TXPublishParam txPublishParam;
	private final long MAX_PART_SIZE = 10 * 1024 * 1024;
	private final int MAX_TIME_OUT = 60000;   // 超时等待时间 60s
	private final int MAX_BUFF_SIZE = 1024 * 1024 * 1;
	/**
	 * False from the moment publishVideo is called. It becomes true when publishing fails or when
	 * the server report ends, either way, and it decides what the overlay's confirm button does.
	 */
	private boolean mIsCompleteUpload = false;
	private ProgressBar mProgressBarHorizontal;
	private TextView mProgressText;
	private View mProgressBarLayout;
	private Button mProgressBarBtn;
	
	/**
	 * System.nanoTime() stamps taken when the upload button passes its checks and when publishing
	 * succeeds.
	 */
	private long startTime;
	private long endTime;
	
	private RequestHandle mRequestHandle;
	/**
	 * Set by the first progress callback. Until then, pressing the overlay button during an upload
	 * does nothing instead of offering to stop.
	 */
	private boolean mIsStartUpload = false;
	/**
	 * Stays true until a failure, so the confirm button navigates on after a success and only
	 * closes the overlay after a failure.
	 */
	private boolean mIsUploadSucceed = true;
	
	/**
	 * Video id returned by a successful publish and passed on to the expert list.
	 */
	private String mVideoId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			// A missing extra gives 0, which the rest of the class treats as a first upload rather
			// than a re-upload.
			mDiagnosticId = bundle.getInt("DiagnosticId", 0);
			mPreFileId = bundle.getString("PreFileId", "");
		}
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);

		mVideoPath = this.getIntent().getStringExtra("videoPath");
		
		// The order matters: initView stores iSrceenHeight, which onPrepared reads, and
		// initControl fills videoPlayView, imgPaly and videoTime, which initVideo and its
		// listeners use.
		initView();
		initControl();
		initVideo();
	}

	/**
	 * Called from onCreate and again after each accepted gallery pick; each call sets a new URI
	 * and replaces both listeners.
	 */
	private void initVideo() {
		videoPlayView.setVideoURI(Uri.parse(mVideoPath));
		videoPlayView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// 设置视频适应屏幕大小
				android.view.ViewGroup.LayoutParams lp = videoPlayView.getLayoutParams();
				// Keeps the aspect ratio at full screen height: with iSrceenHeight 1280 and a
				// 1920x1080 video, the width becomes 1280*1920/1080 = 2275 px in integer math,
				// wider than the screen.
				lp.width = iSrceenHeight * mp.getVideoWidth() / mp.getVideoHeight();
				lp.height = iSrceenHeight;
				videoPlayView.setLayoutParams(lp);
				duration = mp.getDuration();
				// Autoplay happens only on the first prepare after the flag is set, so a
				// re-prepare after onPause does not restart playback.
				if (bPlayVideo) {
					bPlayVideo = false;
					playVideo();
				}
				// Set after the autoplay so the upload button works from here on.
				mIsInitVideoComplete = true;
			}
		});
		videoPlayView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end, the player rewinds and the Chronometer is reset to 00:00 and
				// stopped. The next play press then starts from zero, because the position is back
				// at 0.
				videoPlayView.seekTo(0);
				imgPaly.setImageResource(R.drawable.btn_video_play);
				currentTime = 0;
				videoTime.setBase(SystemClock.elapsedRealtime());
				videoTime.stop();
			}
		});
	}
	
	private void initControl() {
		// video控件
		videoPlayView = (VideoView) findViewById(R.id.video_play_view);
		// Keeps the display on while this view is shown, so long playback does not let the screen
		// sleep.
		videoPlayView.setKeepScreenOn(true);
		
		// 顶部按钮
		imgAlbum = (ImageView) findViewById(R.id.top_right_img_album);
		imgAlbum.setOnClickListener(this);
		
		// 底部按钮
		btnReturn = findViewById(R.id.bottom_left_button);
		btnReturn.setOnClickListener(this);
		imgReturn = (ImageView) findViewById(R.id.bottom_left_img);
		
		btnPlay = findViewById(R.id.bottom_center_button);
		btnPlay.setOnClickListener(this);
		imgPaly = (ImageView) findViewById(R.id.bottom_center_img);
		
		btnUpload = findViewById(R.id.bottom_right_button);
		btnUpload.setOnClickListener(this);
		imgUpload = (ImageView) findViewById(R.id.bottom_right_img);
		
		videoTime = (Chronometer) findViewById(R.id.video_time);
		
		mProgressBarLayout = findViewById(R.id.progressbar_bg_layout);
		mProgressBarHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
		mProgressText = (TextView) findViewById(R.id.progressbar_text);
		mProgressBarBtn = (Button) findViewById(R.id.btn_progressbar_complete);
		// The overlay's single button serves as stop, wait and confirm, depending on the upload
		// flags.
		mProgressBarBtn.setOnClickListener(this);
	}
	
	/**
	 * Sizes the three bottom buttons and their icons from the display metrics, and stores the
	 * screen size for onPrepared.
	 */
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		int widthPixel = dm.widthPixels;
		int heightPixel = dm.heightPixels;

		// For these three widths the height is replaced by a fixed value. For example, a 720 px
		// wide display always gives iSrceenHeight 1280, whatever heightPixels reports; any other
		// width keeps heightPixels.
		if (dm.widthPixels == 480) {						// 480 x 800
			heightPixel = 800;
		} else if (dm.widthPixels == 720) {					//720 x 1280
			heightPixel = 1280;
		} else if (dm.widthPixels == 1080) {				// 1080 * 1920
			heightPixel = 1920;
		}
		iSrceenWidth = widthPixel;
		iSrceenHeight = heightPixel;
		
		// 底部
		int iTempHeight = (int) (80 * density);
		
		// The bottom bar is 80 dp high in pixels. At density 2.0, for example, iTempHeight is 160
		// px.
		RelativeLayout leftButton = (RelativeLayout) findViewById(R.id.bottom_left_button);
		LayoutParams layoutParamsLeftButton = leftButton.getLayoutParams();
		Log.e(LOG_TAG, "Left Button WH : " + layoutParamsLeftButton.width + " x " + layoutParamsLeftButton.height + "px");
		// The side buttons take a quarter of the width each and the centre button takes a half: on
		// a 720 px screen that is 180 + 360 + 180 = 720.
		layoutParamsLeftButton.width = widthPixel >>2;
		layoutParamsLeftButton.height = iTempHeight;
		Log.e(LOG_TAG, "Left Button WH : " + layoutParamsLeftButton.width + " x " + layoutParamsLeftButton.height + "px");
		leftButton.setLayoutParams(layoutParamsLeftButton);
		
		ImageView leftImg = (ImageView) findViewById(R.id.bottom_left_img);
		LayoutParams layoutParamsLeftImg = leftImg.getLayoutParams();
		Log.e(LOG_TAG, "Left Image WH : " + layoutParamsLeftImg.width + " x " + layoutParamsLeftImg.height + "px");
		// Multiplication binds tighter than the shift, so this is half the bar height: 160*2 =
		// 320, and 320>>2 = 80 px square.
		layoutParamsLeftImg.height = iTempHeight *2 >>2;
		layoutParamsLeftImg.width = layoutParamsLeftImg.height;
		Log.e(LOG_TAG, "Left Image WH : " + layoutParamsLeftImg.width + " x " + layoutParamsLeftImg.height + "px");
		leftImg.setLayoutParams(layoutParamsLeftImg);
		
		RelativeLayout centerButton = (RelativeLayout) findViewById(R.id.bottom_center_button);
		LayoutParams layoutParamsCenterButton = centerButton.getLayoutParams();
		Log.e(LOG_TAG, "Center Button WH : " + layoutParamsCenterButton.width + " x " + layoutParamsCenterButton.height + "px");
		layoutParamsCenterButton.width = widthPixel >>1;
		layoutParamsCenterButton.height = iTempHeight;
		Log.e(LOG_TAG, "Center Button WH : " + layoutParamsCenterButton.width + " x " + layoutParamsCenterButton.height + "px");
		centerButton.setLayoutParams(layoutParamsCenterButton);
		
		ImageView centerImg = (ImageView) findViewById(R.id.bottom_center_img);
		LayoutParams layoutParamsCenterImg = centerImg.getLayoutParams();
		Log.e(LOG_TAG, "Center Image WH : " + layoutParamsCenterImg.width + " x " + layoutParamsCenterImg.height + "px");
		// The play icon is three quarters of the bar height: 160*3 = 480, and 480>>2 = 120 px
		// square.
		layoutParamsCenterImg.height = iTempHeight * 3>>2;
		layoutParamsCenterImg.width = layoutParamsCenterImg.height;
		Log.e(LOG_TAG, "Center Image WH : " + layoutParamsCenterImg.width + " x " + layoutParamsCenterImg.height + "px");
		centerImg.setLayoutParams(layoutParamsCenterImg);
		
		// 右侧上传按钮
		RelativeLayout rightButton = (RelativeLayout) findViewById(R.id.bottom_right_button);
		LayoutParams layoutParamsRightButton = rightButton.getLayoutParams();
		Log.e(LOG_TAG, "Right Button WH : " + layoutParamsRightButton.width + " x " + layoutParamsRightButton.height + "px");
		layoutParamsRightButton.width = widthPixel >>2;
		layoutParamsRightButton.height = iTempHeight;
		Log.e(LOG_TAG, "Right Button WH : " + layoutParamsRightButton.width + " x " + layoutParamsRightButton.height + "px");
		rightButton.setLayoutParams(layoutParamsRightButton);

		ImageView rightImg = (ImageView) findViewById(R.id.bottom_right_img);
		LayoutParams layoutParamsRightImg = rightImg.getLayoutParams();
		Log.e(LOG_TAG, "Right Image WH : " + layoutParamsRightImg.width + " x " + layoutParamsRightImg.height + "px");
		layoutParamsRightImg.height = iTempHeight *2 >>2;
		layoutParamsRightImg.width = layoutParamsRightImg.height;
		Log.e(LOG_TAG, "Right Image WH : " + layoutParamsRightImg.width + " x " + layoutParamsRightImg.height + "px");
		rightImg.setLayoutParams(layoutParamsRightImg);
	}
	
	@Override
	public void onClick(View v) {
		// All bottom buttons, the album icon and the overlay button share this handler.
		switch(v.getId()) {
			case R.id.btn_progressbar_complete:{
				// mIsCompleteUpload is set by a failed publish, by a failed report of the upload,
				// or by the server accepting the upload. Either way the overlay closes and the controls come back. Only a
				// success moves on: to home for a re-upload, otherwise to the expert list with
				// mVideoId.
				if(mIsCompleteUpload){
					mProgressBarLayout.setVisibility(View.GONE);
					imgAlbum.setClickable(true);
					btnReturn.setClickable(true);
					btnPlay.setClickable(true);
					btnUpload.setClickable(true);
					
					if(!mIsUploadSucceed){
						return;
					}
					if(mDiagnosticId > 0){
						backToHome();
					}else{
						gotoSelectExpert();
					}
				}else{
					// While an upload runs, the button asks before cancelling. Before the first
					// progress callback mIsStartUpload is still false, so a press is ignored.
					if(mIsStartUpload){
						// The first dialog button runs stop_upload_video; the second has no
						// listener.
						mDialog = DialogUtil.showDialogTwoButtonNoTitle(
								VideoPlayActivity.this, 
								getString(R.string.video_upload_stop_confirm_note), 
								getString(R.string.gms_video_upload_stop),
								getString(R.string.upload_continuous),
								stop_upload_video, 
								null, 
								0);
					}
				}
			}break;
			case R.id.bottom_center_button:{
				playVideo();
			}break;
			case R.id.bottom_right_button:{
				// A duration of 0 is Toast.LENGTH_SHORT.
				if(!mIsInitVideoComplete){
					Toast.makeText(this, R.string.video_initial_complete, 0).show();
					return;
				}
				// The accepted length is strictly between 55000 ms and 930000 ms (15 min 30 s). A
				// 55.000 s clip is refused and a 55.001 s clip is accepted; exactly 15:30 is
				// refused.
				if(duration <= 55 * 1000){
					mDialog = DialogUtil.showDialogOneButtonNoTitle(
							VideoPlayActivity.this, 
							getString(R.string.video_duration_too_short), 
							getString(R.string.home_guide_btn), 
							null);
					return;
				}
				if(duration >= (15 * 60) * 1000 + 30 * 1000){
					mDialog = DialogUtil.showDialogOneButtonNoTitle(
							VideoPlayActivity.this, 
							getString(R.string.video_duration_too_long), 
							getString(R.string.home_guide_btn), 
							null);
					return;
				}
				// Start stamp for the upload, paired with endTime set when publishing succeeds.
				startTime = System.nanoTime();
				// Playback is paused before uploading so the file is not playing while a cover
				// frame is read and the upload runs.
				pauseVideo();
				uploadVideoByTencent();
			}break;
			case R.id.bottom_left_button:{
				if(videoPlayView.isPlaying()){
					// While playing, the first tap only warns and records the time. A second tap
					// within 2000 ms leaves. When the video is not playing, one tap leaves.
					if(System.currentTimeMillis() - mLastTimeMillis > 2000){
						mLastTimeMillis = System.currentTimeMillis();
						Toast.makeText(VideoPlayActivity.this, R.string.activity_video_play_exit_confirm, 0).show();
					}else{
						backToRecordActivity();
					}
				}else{
					backToRecordActivity();
				}
			} break;
			case R.id.top_right_img_album:{
				if (videoPlayView.isPlaying()) {
					pauseVideo();
				}
				// The album icon opens any openable video; onActivityResult then decides whether
				// to accept it.
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("video/*");
				startActivityForResult(i, CHOOSE_VIDEO_FROM_ALBUM);
			}	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code with RESULT_OK and non-null data is handled; a cancelled pick
		// keeps the current video.
		if(requestCode == CHOOSE_VIDEO_FROM_ALBUM && resultCode == RESULT_OK && null != data){
			try {
				Uri selectedMusicUri  = data.getData();
		        
		        String scheme = data.getData().toString();
		        String videoPath;
		        
		        if (scheme.startsWith("file://")) {
		        	videoPath = data.getData().getPath();
		        } else {
		        	videoPath = Util.getPathFromUrl(this, selectedMusicUri);
				}
		        
		        // The checks look only at the file name after the last slash.
		        String strMP4Name = videoPath.substring(videoPath.lastIndexOf("/") + 1);
		        if(!strMP4Name.endsWith(".mp4")){
		        	mDialog = DialogUtil.showDialogOneButtonNoTitle(
							VideoPlayActivity.this, 
							getString(R.string.video_format_not_support), 
							getString(R.string.home_guide_btn), 
							null);
					return;
		        }
		        
		        // 只支持本应用录制的视频
				if(!strMP4Name.startsWith("GMS_") || !strMP4Name.endsWith("_002.mp4")){
					mDialog = DialogUtil.showDialogOneButtonNoTitle(
							VideoPlayActivity.this, 
							getString(R.string.video_record_by_nuzad), 
							getString(R.string.home_guide_btn), 
							null);
					return;
				}
				
				// Setting bPlayVideo before initVideo makes the new file start on its own once it
				// is prepared.
				mVideoPath = videoPath;
				bPlayVideo = true;
				initVideo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(playPostion > 0){
			// Seeks to the position saved in onPause when it lies inside the known duration,
			// otherwise to 1 ms. For example, 5000 with duration 60000 seeks to 5000; with
			// duration still -1 it seeks to 1.
			videoPlayView.seekTo((int) (playPostion > 0 && playPostion < duration ? playPostion : 1));
		}
		// Playback never resumes on its own here; the user has to press play.
		if (videoPlayView.isPlaying()) {
			pauseVideo();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved before pausing so onResume can seek back to it.
		playPostion = videoPlayView.getCurrentPosition();
		if (videoPlayView.isPlaying()) {
			pauseVideo();
		}
		// Clearing the flag stops a later onPrepared from autostarting playback.
		bPlayVideo = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoPlayView.stopPlayback();
	}
	
	/**
	 * Re-opens the record screen. Only for a re-upload (mDiagnosticId > 0) are the diagnostic
	 * extras passed back, so the next recording keeps that context.
	 */
	private void backToRecordActivity() {
		pauseVideo();
		Intent intent = new Intent(this, VideoRecordActivity.class);
		if(mDiagnosticId > 0){
			intent.putExtra("DiagnosticId",	mDiagnosticId);
			intent.putExtra("PreFileId",	mPreFileId);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		finish();
	}
	
	private void backToHome(){
		pauseVideo();
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
		overridePendingTransition(	R.anim.in_from_left,	R.anim.out_from_right);
		finish();
	}
	
	/**
	 * Opens the expert list with the uploaded video's id. IsFromUpload true and the home title
	 * string id go along as extras.
	 */
	private void gotoSelectExpert(){
		pauseVideo();
		Intent intent = new Intent(this, DoctorExpertListActivity.class);
		intent.putExtra("backTitle",	R.string.activity_main_tabhost_home);
		intent.putExtra("VideoId",		mVideoId);
		intent.putExtra("IsFromUpload",	true);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The system back key is ignored, so this screen is left only through the return button or
	 * after an upload completes.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	
	/**
	 * Stores the Chronometer reading in currentTime: if the base was set 12 s ago, currentTime
	 * becomes 12000.
	 */
	private void pauseVideo() {
		imgPaly.setImageResource(R.drawable.btn_video_play);
		videoPlayView.pause();
		videoTime.stop();
		currentTime = SystemClock.elapsedRealtime() - videoTime.getBase();
	}
	
	/**
	 * Toggles playback. The Chronometer is restarted or continued to match the player position.
	 */
	private void playVideo() {
		if (videoPlayView.isPlaying()) {
			pauseVideo();
		} else {
			imgPaly.setImageResource(R.drawable.btn_video_stop);
			// At position 0, or at the end, playback starts over with the clock at zero. Otherwise
			// the base is moved back by currentTime, so a clip paused at 12000 ms shows 00:12 and
			// counts on.
			if (videoPlayView.getCurrentPosition() == 0 ||
					videoPlayView.getCurrentPosition() == videoPlayView.getDuration()) {
				videoPlayView.seekTo(0);
				currentTime = 0;
				videoTime.setBase(SystemClock.elapsedRealtime());
			} else {
				videoTime.setBase(SystemClock.elapsedRealtime() - currentTime);	
			}
			videoPlayView.start();
			videoTime.start();
		}
	}
	
	/**
	 * Holds the most recently shown dialog, so the click listeners below can dismiss it.
	 */
	private Dialog mDialog;

	
	/**
	 * A new publisher and listener are made on each call. The parameters are filled in only after
	 * the signature request succeeds.
	 */
	private void uploadVideoByTencent(){
		txugcPublish = new TXUGCPublish(getApplicationContext());
		txugcPublish.setListener(new TXUGCPublishTypeDef.ITXVideoPublishListener() {
			
			@Override
			public void onPublishProgress(long uploadBytes, long totalBytes) {
				// The percentage is computed in long before the cast: 5 MB of 20 MB uploaded gives
				// 500000000/20000000 = 25.
				int progress = (int) (uploadBytes * 100 / totalBytes);
				
				mProgressBarHorizontal.setVisibility(View.VISIBLE);
				mProgressBarHorizontal.setProgress(progress);
				mProgressText.setText(progress + "/" + 100);
				
				mProgressBarBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system));
				mProgressBarBtn.setText(getString(R.string.gms_video_upload_stop));
				// From the first progress callback on, the overlay button offers to stop the
				// upload.
				mIsStartUpload = true;
            }
            @Override
            public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
            	// Any non-zero retCode ends the upload as failed. The confirm button then only
            	// closes the overlay.
            	if (result.retCode != 0) {
            		Toast.makeText(VideoPlayActivity.this, getString(R.string.video_upload_failed) + "：" + result.descMsg, Toast.LENGTH_LONG).show();
            		
            		mIsCompleteUpload = true;
            		mIsUploadSucceed = false;
            		
					mProgressBarBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system));
					mProgressBarBtn.setText(getString(R.string.confirm));
					mProgressBarHorizontal.setVisibility(View.GONE);
					mProgressText.setText(getString(R.string.video_upload_failed) + "，请重试");
            		return;
            	}
            	
            	endTime = System.nanoTime();
            	mVideoId = result.videoId;
            	Log.e(LOG_TAG, "==TXPublishResult==" + result.retCode + " : " + result.descMsg + " ; " + result.videoId);
				Log.e(LOG_TAG, "==TXPublishResult==" + result.coverURL);
            	Log.e(LOG_TAG, "==TXPublishResult==" + result.videoURL);
            	
            	if (result.retCode == 0) {
            		RequestParams params = new RequestParams();
            		params.put("userid", Constants.strMyInfoId);
            		params.put("usertype", mApp.getRoleType());
            		params.put("fileid", result.videoId);
            		// The file name is sent without folder or extension: "/x/GMS_a_002.mp4" gives
            		// "GMS_a_002".
            		params.put("filename",	mVideoPath.substring(mVideoPath.lastIndexOf("/") + 1, mVideoPath.lastIndexOf(".")));
					params.put("coverurl",  result.coverURL);
            		
            		// 是否是回传
            		if(mDiagnosticId > 0){
            			params.put("diagnosticId",	mDiagnosticId);
            			params.put("prefileid",		mPreFileId);
            			// A re-upload adds diagnosticId and prefileid and reports to
            			// Video.ReUploadComplete; otherwise Video.UploadComplete is used. Both
            			// share one response handler.
            			HttpPostRequest.post(VideoPlayActivity.this, 
            					"Video.ReUploadComplete",
            					params.toString(), 
            					mAsyncHttpResponseHandlerUpdateVideoInfo);
            		}else{
            			HttpPostRequest.post(VideoPlayActivity.this, 
    							"Video.UploadComplete",
    							params.toString(), 
    							mAsyncHttpResponseHandlerUpdateVideoInfo);
            		}
            		
            	}
            }
        });
        // Created here and filled in the signature callback, so publishVideo always gets the
        // latest signature.
        txPublishParam = new TXUGCPublishTypeDef.TXPublishParam();
        
        // The signature has to come from the server before publishVideo can run. If the request
        // fails, a log line is written and a toast is shown; if ResultType is not 1, or the cover
        // cannot be written, only a log line is written. In each case the progress overlay never appears.
        HttpPostRequest.post(VideoPlayActivity.this,
        		"TxVod.GetSignature",
        		"",
        		new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						//{"ResultType":1,"ResultValue": "xxxxx"}
						if(responseBody == null)return;
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							int iResultType = Integer.valueOf(jsonObject.getString("ResultType"));
							// Any ResultType other than 1 ends silently, with the overlay never
							// shown.
							if(iResultType == 1) {
								// 1.设置签名
								// 2.调用 publishVideo 上传视频
								try {
									// 获取视频某帧的截图
									MediaMetadataRetriever media = new MediaMetadataRetriever();
									Bitmap bmpCover;
									try {
										media.setDataSource(mVideoPath);
										// Grabs a frame of the video to use as the cover; the
										// retriever is released even if this fails.
										bmpCover = media.getFrameAtTime();
									} finally {
										media.release();
									}
									
									// The leading slash is kept: "/x/GMS_a_002.mp4" gives
									// "/GMS_a_002", so the cover is written to the camera
									// directory as "GMS_a_002_cover.jpg".
									String coverName = mVideoPath.substring(mVideoPath.lastIndexOf("/"), mVideoPath.lastIndexOf("."));
									mCoverPath = Constants.LOCAL_PARAM_CAMERA_DIR + coverName + "_cover.jpg";
									FileOutputStream fos = new FileOutputStream(mCoverPath);
									try {
										// The cover is saved as JPEG at quality 90, and the stream
										// is closed even if writing fails.
										bmpCover.compress(Bitmap.CompressFormat.JPEG, 90, fos);
										fos.flush();
									} finally {
										fos.close();
									}
									
									txPublishParam.signature = jsonObject.getString("ResultValue"); // 服务端返回的签名
						            txPublishParam.coverPath = mCoverPath; // 待上传视频封面的路径
						            txPublishParam.videoPath = mVideoPath;
						            // Reset before publishing, so during this upload the overlay
						            // button offers to stop rather than navigate.
						            mIsCompleteUpload = false;
						            txugcPublish.publishVideo(txPublishParam);
						            
						            // The overlay starts at 1/100 with a grey button until the
						            // first progress callback restyles it.
						            mProgressBarLayout.setVisibility(View.VISIBLE);
						            mProgressBarBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_grey));
						            mProgressBarBtn.setText(getString(R.string.gms_video_upload_prepare));
						            mProgressBarHorizontal.setProgress(1);
						            mProgressText.setText(1 + "/" + 100);
						            // The controls stay disabled until the confirm button closes
						            // the overlay or uploadVideoStop restores them.
						            imgAlbum.setClickable(false);
						            btnReturn.setClickable(false);
						            btnPlay.setClickable(false);
						            btnUpload.setClickable(false);
								} catch (Exception e) {
									// A failure while reading the frame, writing the cover or
									// publishing is only logged, and the overlay does not appear.
									Log.e("Sys","Error:"+e.getMessage());  
								}
							} 
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.e(LOG_TAG, "GetSignature failed: " + statusCode, error);
						Toast.makeText(VideoPlayActivity.this, R.string.video_upload_failed, Toast.LENGTH_LONG).show();
						
					}
				});
        
		
	}
	
	/**
	 * Dismisses the current dialog and saves the playback position, so onResume can seek back. It
	 * then opens the system Wi-Fi settings screen by explicit component name.
	 */
	private OnClickListener open_wifi_setting = new OnClickListener() {
		public void onClick(View v) {
			if(mDialog != null){
				mDialog.dismiss();
			}
			playPostion = videoPlayView.getCurrentPosition();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.android.settings","com.android.settings.wifi.WifiSettings"));
			startActivity(intent);
		}
	};
	
	/**
	 * Dismisses the current dialog and opens the same video picker as the album icon.
	 */
	private OnClickListener open_album = new OnClickListener() {
		public void onClick(View v) {
			if(mDialog != null){
				mDialog.dismiss();
			} 
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("video/*");
			startActivityForResult(i, CHOOSE_VIDEO_FROM_ALBUM);
		}
	};
	
	/**
	 * Dismisses the current dialog and starts a fresh upload of mVideoPath.
	 */
	private OnClickListener upload_video = new OnClickListener() {
		public void onClick(View v) {
			if(mDialog != null){
				mDialog.dismiss();
			}
			uploadVideoByTencent();
		}
	};
	
	/**
	 * Confirm action of the stop dialog shown by the overlay button during an upload.
	 */
	private OnClickListener stop_upload_video = new OnClickListener() {
		public void onClick(View v) {
			if(mDialog != null){
				mDialog.dismiss();
			} 
			uploadVideoStop();
		}
	};
	
	/**
	 * Cancels the running publish, hides the overlay and re-enables the four controls that were
	 * disabled when publishing started.
	 */
	private void uploadVideoStop(){
		txugcPublish.canclePublish();
		mProgressBarLayout.setVisibility(View.GONE);
		imgAlbum.setClickable(true);
		btnReturn.setClickable(true);
		btnPlay.setClickable(true);
		btnUpload.setClickable(true);
	}
	
	/**
	 * Receives the report sent after a successful publish, for both the first-upload and the
	 * re-upload endpoints.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandlerUpdateVideoInfo = new AsyncHttpResponseHandler(){

		// Any successful HTTP response counts as accepted; the body is not read.
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// 上传成功，更新进度界面
			mProgressBarBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system));
    		mProgressBarBtn.setText(getString(R.string.confirm));
    		mProgressBarHorizontal.setVisibility(View.GONE);
    		// A re-upload shows a plain completion message; a first upload shows the message that
    		// leads on to choosing an expert.
    		if(mDiagnosticId > 0){
    			mProgressText.setText(getString(R.string.gms_video_upload_complete));
    		}else{
    			mProgressText.setText(getString(R.string.gms_video_upload_complete_goto_pay));
    		}
    		
			// With the flags set this way, the next confirm press closes the overlay and
			// navigates.
			mIsStartUpload = false;
    		mIsCompleteUpload = true;
    		mIsUploadSucceed = true;
		}

		// A report that never reaches the server ends the upload as failed, as a failed publish
		// does: the confirm button then only closes the overlay.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(VideoPlayActivity.this, R.string.video_upload_failed, Toast.LENGTH_LONG).show();
			mIsCompleteUpload = true;
			mIsUploadSucceed = false;
			mProgressBarBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_color_system));
			mProgressBarBtn.setText(getString(R.string.confirm));
			mProgressBarHorizontal.setVisibility(View.GONE);
			mProgressText.setText(getString(R.string.video_upload_failed) + "，请重试");
		}
		
	};
	
	/**
	 * Shows a modal, non-cancelable horizontal progress dialog scaled 0 to 100, whose positive
	 * button only dismisses it.
	 */
	public void showProgressDialog(){
		dialog = new ProgressDialog(this);
		dialog.setMessage("视频上传进度：");
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setProgress(0);
		dialog.setButton(ProgressDialog.BUTTON_POSITIVE,  "上传完成", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					VideoPlayActivity.this.dialog.dismiss();
				}
			});
		dialog.show();
	}
	
}
