/*
 * 替身：腾讯云点播播放器 SDK（包 com.tencent.rtmp.ui）的 TXCloudVideoView。
 * Stand-in for the Tencent player's video view: a plain FrameLayout (no renderer can be had
 * here), black where the picture would be; TXVodPlayer keeps the screen on through it while playing.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        this(context, null);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** 页面销毁时调用：不再保持亮屏（替身没有渲染面要释放） */
    public void onDestroy() {
        setKeepScreenOn(false);
    }
}
