/*
 * 替身：tess-two 的 com.googlecode.tesseract.android.TessBaseAPI（Tesseract OCR 的 Android 封装）。
 * Plain stand-in: no OCR engine can be had that runs here on both x86 and Arm inside the test JVM,
 * so nothing is recognised. init answers whether <datapath>/tessdata/<language>.traineddata
 * exists; setImage/setRectangle/setVariable/setPageSegMode keep what they are given;
 * getUTF8Text answers "" (no text recognised); end releases the image.
 * Called members only (camera/ColorCardCodeDetectActivity, camera/JaundiceCameraActivity).
 */
package com.googlecode.tesseract.android;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TessBaseAPI {

    /** 白名单变量名：只识别其中的字符 */
    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";

    /** 版面分析方式 */
    public static final class PageSegMode {
        /** 把图像当作一行原始文字 */
        public static final int PSM_RAW_LINE = 13;

        private PageSegMode() {
        }
    }

    private final Map<String, String> mVariables = new HashMap<String, String>();
    private int mPageSegMode;
    private boolean mInitialized;

    /** 当前图像（bpp 字节/像素，bpl 字节/行；本应用传 8 位灰度） */
    private byte[] mImageData;
    private int mImageWidth;
    private int mImageHeight;
    /** 识别区域 left, top, width, height */
    private final int[] mRectangle = new int[4];

    /** datapath 是 tessdata 目录的上级目录（以 "/" 结尾）；返回训练数据文件是否存在 */
    public boolean init(String datapath, String language) {
        mInitialized = new File(datapath + "tessdata" + File.separator + language + ".traineddata").isFile();
        return mInitialized;
    }

    public boolean setVariable(String var, String value) {
        mVariables.put(var, value);
        return true;
    }

    public void setPageSegMode(int mode) {
        mPageSegMode = mode;
    }

    public void setImage(byte[] imagedata, int width, int height, int bpp, int bpl) {
        mImageData = imagedata;
        mImageWidth = width;
        mImageHeight = height;
        setRectangle(0, 0, width, height);
    }

    public void setRectangle(int left, int top, int width, int height) {
        mRectangle[0] = left;
        mRectangle[1] = top;
        mRectangle[2] = width;
        mRectangle[3] = height;
    }

    /** 没有 OCR 引擎：什么也认不出，返回空串 */
    public String getUTF8Text() {
        return "";
    }

    /** 释放图像和设置；之后需重新 init */
    public void end() {
        mImageData = null;
        mVariables.clear();
        mInitialized = false;
    }
}
