/*
 * 替身：腾讯云点播播放器 SDK（包 com.tencent.rtmp）的 ITXVodPlayListener。
 * Stand-in for the Tencent player SDK's listener; events arrive on the main thread.
 */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXVodPlayListener {

    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
