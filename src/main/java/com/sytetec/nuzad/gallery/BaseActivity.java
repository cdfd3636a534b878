/*
 * Base activity that records the display's width and height in pixels during onCreate, so
 * subclasses can read them afterwards.
 */
package com.sytetec.nuzad.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * 相册页面的基类：onCreate 里取屏幕宽高（像素）供子类和适配器计算图片位置。
 */
public class BaseActivity extends Activity {

    /** 屏幕宽，像素 */
    protected int Width;
    /** 屏幕高，像素 */
    protected int Height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width and Height are 0 until this runs, so subclasses must call super.onCreate first.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Width = dm.widthPixels;
        Height = dm.heightPixels;
    }

    /**
     * setContentView 之后查找控件。基类没有自己的控件；子类覆盖时先调 super.findID()。
     */
    protected void findID() {
    }
}
