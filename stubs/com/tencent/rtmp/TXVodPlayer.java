/*
 * 替身：腾讯云点播播放器 SDK（LiteAVSDK_Player，包 com.tencent.rtmp）的 TXVodPlayer。
 * Plain stand-in for the Tencent VOD player (its native renderer and cloud decoder can't be had
 * here). It plays a clock, not a picture:
 * - startPlay(url) reads the video's duration with android.media.MediaMetadataRetriever on a worker
 *   thread (under Robolectric a test registers it with ShadowMediaMetadataRetriever.addMetadata(url,
 *   METADATA_KEY_DURATION, "...")); a source whose duration can't be read is reported as
 *   PLAY_ERR_FILE_NOT_FOUND (-2303);
 * - then it reports PLAY_EVT_PLAY_BEGIN (2004), PLAY_EVT_PLAY_PROGRESS (2005) every 500 ms of
 *   playing time with EVT_PLAY_PROGRESS_MS / EVT_PLAY_DURATION_MS / EVT_PLAYABLE_DURATION_MS, and
 *   PLAY_EVT_PLAY_END (2006) when the position reaches the duration;
 * - pause/resume/seek/stopPlay move that clock. All events arrive on the main thread.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;

public class TXVodPlayer {

    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TXCloudVideoView mPlayerView;
    private ITXVodPlayListener mListener;
    /** 没有画面可排布，只记下设置值 */
    private int mRenderMode;
    private int mRenderRotation;

    /** 每次 startPlay/stopPlay 加一，旧会话迟到的结果据此丢弃 */
    private int mSession;
    private long mDurationMs;
    private long mPositionMs;
    private long mLastTickTime;
    private boolean mPlaying;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            advanceClock();
            reportProgress();
            if (mPositionMs >= mDurationMs) {
                finishPlay(TXLiveConstants.PLAY_EVT_PLAY_END);
            } else {
                mMainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /** 替身不需要 Context：没有解码器和渲染器要创建 */
    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        mPlayerView = view;
    }

    public void setRenderMode(int mode) {
        mRenderMode = mode;
    }

    public void setRenderRotation(int rotation) {
        mRenderRotation = rotation;
    }

    /**
     * This stub only ever calls onPlayEvent; the Tencent player also calls onNetStatus with
     * periodic network statistics, which never arrive here.
     */
    public void setVodListener(ITXVodPlayListener listener) {
        mListener = listener;
    }

    /** 开始播放；返回 0 表示已开始取片源，-1 表示地址为空 */
    public int startPlay(final String url) {
        stopPlay(true);
        if (url == null || url.length() == 0) {
            return -1;
        }
        final int session = mSession;
        setKeepScreenOn(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long duration = readDuration(url);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session != mSession) {
                            return;
                        }
                        if (duration <= 0) {
                            finishPlay(TXLiveConstants.PLAY_ERR_FILE_NOT_FOUND);
                            return;
                        }
                        mDurationMs = duration;
                        mPositionMs = 0;
                        mPlaying = true;
                        mLastTickTime = SystemClock.uptimeMillis();
                        notifyEvent(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, new Bundle());
                        reportProgress();
                        mMainHandler.postDelayed(mTick, PROGRESS_INTERVAL_MS);
                    }
                });
            }
        }, "TXVodPlayer-prepare").start();
        return 0;
    }

    /** 停止播放；clearLastFrame 在替身里无画面可清 */
    public int stopPlay(boolean clearLastFrame) {
        mSession++;
        mMainHandler.removeCallbacks(mTick);
        mPlaying = false;
        mPositionMs = 0;
        mDurationMs = 0;
        setKeepScreenOn(false);
        return 0;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void pause() {
        if (!mPlaying) {
            return;
        }
        advanceClock();
        mPlaying = false;
        mMainHandler.removeCallbacks(mTick);
    }

    public void resume() {
        if (mPlaying || mDurationMs <= 0) {
            return;
        }
        mPlaying = true;
        mLastTickTime = SystemClock.uptimeMillis();
        mMainHandler.postDelayed(mTick, PROGRESS_INTERVAL_MS);
    }

    /** 跳到第 seconds 秒（限制在 0..时长 之间） */
    public void seek(float seconds) {
        if (mDurationMs <= 0) {
            return;
        }
        advanceClock();
        mPositionMs = Math.max(0, Math.min(mDurationMs, (long) (seconds * 1000)));
    }

    private void advanceClock() {
        long now = SystemClock.uptimeMillis();
        if (mPlaying) {
            mPositionMs = Math.min(mDurationMs, mPositionMs + (now - mLastTickTime));
        }
        mLastTickTime = now;
    }

    /**
     * Only the millisecond keys are filled. The Tencent player also gives progress and duration in
     * seconds under EVT_PLAY_PROGRESS and EVT_PLAY_DURATION, so reading those keys from this stub
     * gives 0.
     */
    private void reportProgress() {
        Bundle param = new Bundle();
        param.putInt(TXLiveConstants.EVT_PLAY_PROGRESS_MS, (int) mPositionMs);
        param.putInt(TXLiveConstants.EVT_PLAY_DURATION_MS, (int) mDurationMs);
        // This stub buffers nothing, so it reports the whole duration as playable, whereas the
        // Tencent player reports how far it has buffered.
        param.putInt(TXLiveConstants.EVT_PLAYABLE_DURATION_MS, (int) mDurationMs);
        notifyEvent(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, param);
    }

    /** 播放结束或出错：停下时钟并报告事件 */
    private void finishPlay(int event) {
        mSession++;
        mMainHandler.removeCallbacks(mTick);
        mPlaying = false;
        setKeepScreenOn(false);
        notifyEvent(event, new Bundle());
    }

    private void notifyEvent(int event, Bundle param) {
        if (mListener != null) {
            mListener.onPlayEvent(this, event, param);
        }
    }

    private void setKeepScreenOn(boolean on) {
        if (mPlayerView != null) {
            mPlayerView.setKeepScreenOn(on);
        }
    }

    /** 读片源时长（毫秒）；读不到返回 0 */
    private long readDuration(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
