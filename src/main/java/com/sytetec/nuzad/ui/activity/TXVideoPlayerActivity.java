/*
 * Plays one video from a URL with the TXVodPlayer SDK and keeps a seek bar and two time labels in
 * step with playback. onCreate reads title and url from the extras, and initControl wires the
 * views, attaches the player to the TXCloudVideoView and starts playing at once. Player callbacks
 * arrive in onPlayEvent, which moves the seek bar unless the user is dragging. The play button
 * pauses, resumes or restarts depending on mIsPlaying, and onDestroy stops the player and releases
 * the view.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVideoPlayerActivity extends Activity implements OnClickListener, ITXVodPlayListener {

    private String title;
    private String url;
    private TXVodPlayer mVodPlayer;
    private SeekBar mSeekBar;
    private TextView mProgressTime;
    private TextView mTotalTime;
    private TXCloudVideoView mView;
    private ImageView mBtnPlay;
    private ImageView mBtnExit;
    private ImageView mBtnFullscreen;
    private TextView mTitle;

    /**
     * Stays true until one of the stop event codes in onPlayEvent clears it; after that the play
     * button restarts from the url instead of resuming.
     */
    private boolean mIsPlaying = true;
    /**
     * Set during a drag and for 500 ms after release. Progress events arriving in that time are
     * dropped, so they do not move the thumb under the user.
     */
    private boolean mIsSeeking = false;
    private final Handler mSeekHandler = new Handler();
    private final Runnable mSeekUnlock = new Runnable() {
        @Override
        public void run() {
            mIsSeeking = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txvideo_player);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Absent keys give empty strings; with no extras at all, both fields stay null.
            title = bundle.getString("title", "");
            url = bundle.getString("url", "");
        }
        if (Util.isEmpty(url))
            finish();
        initControl();
    }

    /**
     * 控件初始化
     */
    private void initControl() {
        mTitle = (TextView) findViewById(R.id.video_player_title);
        mBtnExit = (ImageView) findViewById(R.id.video_player_title_left_exit);
        mBtnPlay = (ImageView) findViewById(R.id.tx_video_play_btn);
        mBtnFullscreen = (ImageView) findViewById(R.id.tx_video_fullscreen);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mProgressTime = (TextView) findViewById(R.id.video_progress_time);
        mTotalTime = (TextView) findViewById(R.id.video_total_time);
        mBtnExit.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnFullscreen.setOnClickListener(this);
        mTitle.setText(title);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar units are milliseconds; e.g. progress 125000 is 125 s and shows as
                // 02:05.
                mProgressTime.setText(String.format("%02d:%02d", (progress / 1000) / 60, (progress / 1000) % 60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancelling a pending reset keeps the flag set when a new drag starts within 500
                // ms of the last one.
                mSeekHandler.removeCallbacks(mSeekUnlock);
                mIsSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mVodPlayer != null) {
                    // seek takes seconds, so the millisecond progress is divided by 1000; e.g.
                    // 90500 becomes 90.5.
                    mVodPlayer.seek((float) seekBar.getProgress() / 1000);
                }
                mSeekHandler.postDelayed(mSeekUnlock, 500);
            }
        });

        mView = (TXCloudVideoView) findViewById(R.id.video_view);
        mVodPlayer = new TXVodPlayer(this);
        mVodPlayer.setPlayerView(mView);
        mVodPlayer.setRenderMode(1);
        mVodPlayer.setRenderRotation(0);
        mVodPlayer.setVodListener(this);
        mVodPlayer.startPlay(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mVodPlayer.stopPlay(true);
        mView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_player_title_left_exit:
                finish();
                break;
            case R.id.tx_video_play_btn:
                // With a stream loaded, the button toggles pause and resume and sets the icon for
                // the new state. After a stop event, it starts the url again and sets mIsPlaying
                // back.
                if (mIsPlaying) {
                    if (mVodPlayer.isPlaying()) {
                        mVodPlayer.pause();
                        mBtnPlay.setImageResource(R.drawable.btn_video_pause5);
                    } else {
                        mVodPlayer.resume();
                        mBtnPlay.setImageResource(R.drawable.btn_video_play5);
                    }
                } else {
                    mVodPlayer.startPlay(url);
                    mBtnPlay.setImageResource(R.drawable.btn_video_play5);
                    mIsPlaying = true;
                }
                break;
            case R.id.tx_video_fullscreen:
                // Toggles from the current orientation; an orientation that is neither landscape
                // nor portrait leaves it unchanged.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //当前横屏，切换为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    //当前竖屏，切换为横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        // For code 2005, the bundle's progress, duration and playable positions, all in
        // milliseconds, go to the seek bar and labels; nothing is updated while mIsSeeking is set.
        if (event == 2005) {
            if (mIsSeeking) {
                return;
            }
            DialogUtil.dismiss(findViewById(R.id.tx_video_player_progressbar));
            int progress = param.getInt("EVT_PLAY_PROGRESS_MS");
            int duration = param.getInt("EVT_PLAY_DURATION_MS");
            int playable = param.getInt("EVT_PLAYABLE_DURATION_MS");
            if (mSeekBar != null) {
                // Max is set before progress so progress is not clamped to the old max. E.g.
                // duration 180000 and progress 60000 put the thumb a third of the way along, with
                // labels 01:00 and 03:00.
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(progress);
                mSeekBar.setSecondaryProgress(playable);
            }
            if (mProgressTime != null) {
                mProgressTime.setText(String.format("%02d:%02d", (progress / 1000) / 60, (progress / 1000) % 60));
            }
            if (mTotalTime != null) {
                mTotalTime.setText(String.format("%02d:%02d", (duration / 1000) / 60, (duration / 1000) % 60));
            }
            if (mSeekBar != null) {
                mSeekBar.setMax(duration);
            }
        } else if (event == -2301
                || event == 2006
                || event == -2303) {
            // For codes -2301, 2006 and -2303, both flags clear, so the next tap restarts
            // playback. The position resets to zero while the total time label keeps its value.
            mBtnPlay.setImageResource(R.drawable.btn_video_pause5);
            mIsSeeking = false;
            mIsPlaying = false;
            if (mProgressTime != null) {
                mProgressTime.setText("00:00");
            }
            if (mSeekBar != null) {
                mSeekBar.setProgress(0);
            }
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
