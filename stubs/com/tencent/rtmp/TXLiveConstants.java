/*
 * 替身：腾讯云点播播放器 SDK（LiteAVSDK_Player，包 com.tencent.rtmp）的 TXLiveConstants。
 * Stand-in for the Tencent player SDK's event codes and event-bundle keys that the stand-in
 * TXVodPlayer reports (TXVideoPlayerActivity reads them as the raw numbers and key strings).
 */
package com.tencent.rtmp;

public class TXLiveConstants {

    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_EVT_PLAY_PROGRESS = 2005;
    public static final int PLAY_EVT_PLAY_END = 2006;
    public static final int PLAY_ERR_FILE_NOT_FOUND = -2303;

    public static final String EVT_PLAY_PROGRESS_MS = "EVT_PLAY_PROGRESS_MS";
    public static final String EVT_PLAY_DURATION_MS = "EVT_PLAY_DURATION_MS";
    public static final String EVT_PLAYABLE_DURATION_MS = "EVT_PLAYABLE_DURATION_MS";

    private TXLiveConstants() {
    }
}
