/*
 * Full-screen image viewer built in code. onCreate reads the image list, the start index and the
 * optional source rectangle from the Intent, and closes at once when there are no images. It then
 * lays out a black FrameLayout with a ViewPager and a "n/total" label. The pager adapter creates
 * one ImageView per page that loads the HD URL or the normal URL, and a tap closes the activity.
 * zoomIn scales the pager from the tapped thumbnail's rectangle to full screen, and finish adds a
 * custom exit animation.
 */
package com.sytetec.nuzad.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetec.nuzad.R;

import java.util.ArrayList;

/**
 * 全屏看图：左右翻页浏览 "data"（ArrayList<ImageInfo>），从第 "index" 张开始，
 * 进入时从 "bdinfo"（ImageBDInfo）的矩形放大到全屏；有高清地址 hdurl 就用它，否则用 url。
 * 点图片返回。界面在代码里搭建。
 */
public class PreviewImageActivity extends BaseActivity {

    private static final int ZOOM_DURATION_MS = 300;

    private ArrayList<ImageInfo> mData;
    private ViewPager mViewPager;
    private TextView mIndexText;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = (ArrayList<ImageInfo>) getIntent().getSerializableExtra("data");
        // With no images there is nothing to page, so the activity closes before any view is
        // built.
        if (mData == null || mData.isEmpty()) {
            finish();
            return;
        }
        // The index is clamped to a valid page; for example, 5 with 3 images becomes 2, and -1
        // becomes 0.
        int index = Math.max(0, Math.min(mData.size() - 1, getIntent().getIntExtra("index", 0)));
        ImageBDInfo bdInfo = (ImageBDInfo) getIntent().getSerializableExtra("bdinfo");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mViewPager = new ViewPager(this);
        root.addView(mViewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mIndexText = new TextView(this);
        mIndexText.setTextColor(Color.WHITE);
        mIndexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams indexParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        indexParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics());
        root.addView(mIndexText, indexParams);
        setContentView(root);

        mViewPager.setAdapter(new ImagePagerAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        mViewPager.setCurrentItem(index);
        // Called directly because setCurrentItem on the page that is already current, such as
        // index 0, does not trigger onPageSelected.
        showIndex(index);

        if (bdInfo != null) {
            zoomIn(bdInfo);
        }
    }

    private void showIndex(int position) {
        mIndexText.setText((position + 1) + "/" + mData.size());
    }

    /** 从被点图片的矩形放大到全屏 */
    private void zoomIn(ImageBDInfo bdInfo) {
        // Width and Height come from BaseActivity.onCreate; a zero value would divide by zero
        // below.
        if (Width <= 0 || Height <= 0) {
            return;
        }
        // The start scale is the rectangle's size relative to the screen; for example, a 500px
        // wide thumbnail on a 1000px screen gives 0.5.
        float fromX = bdInfo.width / Width;
        float fromY = bdInfo.height / Height;
        // 缩放中心取矩形与全屏对应边的交汇点，使起始画面正好落在矩形上
        float pivotX = fromX < 1 ? bdInfo.x / (1 - fromX) : Width / 2f;
        float pivotY = fromY < 1 ? bdInfo.y / (1 - fromY) : Height / 2f;
        ScaleAnimation zoom = new ScaleAnimation(fromX, 1f, fromY, 1f,
                Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        zoom.setDuration(ZOOM_DURATION_MS);
        mViewPager.startAnimation(zoom);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies to every way of closing, including the early finish on empty data and a tap on
        // an image.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageInfo info = mData.get(position);
            // A new ImageView is built for each page and removed in destroyItem, so pages are not
            // reused.
            ImageView imageView = new ImageView(PreviewImageActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoaders.setsendimg(TextUtils.isEmpty(info.hdurl) ? info.url : info.hdurl, imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
