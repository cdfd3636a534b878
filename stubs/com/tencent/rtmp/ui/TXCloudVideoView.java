/*
 * 替身：腾讯云点播播放器 SDK（包 com.tencent.rtmp.ui）的 TXCloudVideoView。
 * Stand-in for the Tencent player's video view: a plain FrameLayout (no renderer can be had
 * here), black where the picture would be.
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

    /** 页面销毁时调用：去掉画面上的子视图 */
    public void onDestroy() {
        removeAllViews();
    }
}
