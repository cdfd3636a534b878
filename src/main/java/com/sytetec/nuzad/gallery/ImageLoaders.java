/*
 * Wraps Universal Image Loader with one shared set of display options, so every image is cached in
 * memory and on disk and shows an error drawable for a missing or failed URL.
 */
package com.sytetec.nuzad.gallery;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytetec.nuzad.R;

/**
 * 相册图片的异步加载（Universal Image Loader，内存 + 磁盘缓存）。
 */
public final class ImageLoaders {

    /**
     * Built once and shared by all calls; RGB_565 uses 2 bytes per pixel instead of 4 and drops
     * alpha.
     */
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.picture_download_error)
            .showImageOnFail(R.drawable.picture_download_error)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    private ImageLoaders() {
    }

    /** 把 url 的图片异步下载并显示到 imageView */
    public static void setsendimg(String url, ImageView imageView) {
        // ImageLoader must have been initialised with a configuration before this is called, or
        // Universal Image Loader throws.
        ImageLoader.getInstance().displayImage(url, imageView, OPTIONS);
    }
}
