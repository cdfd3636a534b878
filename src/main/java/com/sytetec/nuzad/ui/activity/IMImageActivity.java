/*
 * Shows a locally stored chat image full screen. onCreate reads the "path" extra and decodes it
 * through decodeScaledBitmap at roughly the display size. It then shows either that bitmap or an
 * error drawable. Tapping the image finishes the activity.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sytetec.nuzad.R;

/*
 * 功能：聊天图片全屏查看
 * extras: msgid, path(本地图片路径), formuid, fileName；点击图片关闭
 */
public class IMImageActivity extends Activity {

    private ImageView mImageView;
    /**
     * Null when the file is missing or cannot be decoded; onCreate then shows the error drawable
     * instead.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示，不要标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window calls come before setContentView, because Android rejects
        // requestWindowFeature once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_im_image);

        mImageView = (ImageView) findViewById(R.id.iv_im_image);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String path = getIntent().getStringExtra("path");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The screen size in pixels is the target for downsampling, so even a very large photo is
        // decoded no bigger than needed to fill the display.
        mBitmap = decodeScaledBitmap(path, dm.widthPixels, dm.heightPixels);
        // 文件不存在或无法解码时显示下载失败图
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        } else {
            mImageView.setImageResource(R.drawable.picture_download_error);
        }
    }

    // 按屏幕大小缩小采样后再解码，避免大图占用过多内存
    private Bitmap decodeScaledBitmap(String imgPath, int reqWidth, int reqHeight) {
        // Decodes in two passes over the same Options object: the first pass reads only the
        // dimensions, and the second decodes pixels with the sample size chosen from them.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;// 只读边,不读内容
        // In bounds-only mode decodeFile returns no bitmap and fills only outWidth and outHeight.
        // If the file is unreadable those stay non-positive, the loop below exits at once, and the
        // second decode returns null.
        BitmapFactory.decodeFile(imgPath, opts);

        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles the sample size while halving once more would still keep either side at or
            // above the screen size. Example: a 4000x3000 image on a 1080x1920 screen gives
            // 2000>=1080 so 2, then 1000<1080 and 750<1920 so it stops at 2, decoding 2000x1500.
            while (opts.outWidth / (sampleSize * 2) >= reqWidth
                    || opts.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        // This must be reset, or the second call would again return only bounds and no bitmap.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        // At 4 bytes per pixel, the 2000x1500 example takes 12,000,000 bytes.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(imgPath, opts);
    }
}
