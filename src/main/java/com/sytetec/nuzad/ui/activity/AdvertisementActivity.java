/*
 * Shows stored advertisements full-screen, either one chosen image or a swipeable carousel of all
 * of them, and then moves on. onCreate wires up the controllers and preferences, initControl hooks
 * up the skip button, and initAdImg builds one page view per ad from the local database and hands
 * the pages to a ViewPager through mPageAdapter. A Handler runs a one-second countdown on the skip
 * button and calls finishActivity when it reaches zero. bIgnoreMsg, shared by the skip button, the
 * ad taps and page changes, silences that countdown. Tapping an ad that has a detail link records
 * the click on the server and opens AdDetailActivity instead.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.AdUrlListItem;
import com.sytetec.nuzad.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 广告页
 */
public class AdvertisementActivity extends Activity implements ViewPager.OnPageChangeListener {
    private MobileApplication mApp;
    private HttpController mHttpController;
    private Controller mController;
    private LayoutInflater mInflater;
    private ViewPager mViewPager;
    private FrameLayout mMain;
    private LinearLayout mGroups;
    private ImageView[] mImageViews;
    private TextView mBtnStepover;
    private SharedPreferences spAppSet;
    private ArrayList<View> mPageViews;
    private String strDisplayType;
    private String strAdCloseType;

    private RequestHandle mRequestHandle;
    private int iPos = 0;
    /**
     * Holds the most recently decoded ad bitmap; in carousel mode each page overwrites it, so it
     * ends up holding the last ad's image.
     */
    private Bitmap bmpAd;
    /**
     * When true, handler drops every message it receives without rescheduling, which ends the
     * countdown chain; it is set before leaving the screen and while a carousel page other than
     * the last is shown.
     */
    private Boolean bIgnoreMsg = false;
    /**
     * Countdown value shared by getCount and handler; it is reset to 3 each time a countdown
     * starts, which gives three visible ticks before the screen closes.
     */
    private int count = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_advertisement);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        spAppSet = getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
        initControl();
        initAdImg();
    }

    @Override
    protected void onDestroy() {
        // Drops queued countdown messages so a pending tick cannot call finishActivity and start
        // MainActivity after this screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 初始化界面控件
    private void initControl() {
        mGroups = (LinearLayout) findViewById(R.id.viewGroup);
        mViewPager = (ViewPager) findViewById(R.id.guidePages);
        mBtnStepover = (TextView) findViewById(R.id.btn_stepover);
        mBtnStepover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Silences any tick already queued so the countdown cannot run finishActivity a
                // second time after the skip.
                bIgnoreMsg = true;
                finishActivity();
            }
        });
    }

    // 初始化广告界面数据
    private void initAdImg() {
        // Both values are compared case-insensitively below; any display type other than "single"
        // falls into carousel mode, and only "lastclose" hides the skip button on pages before the
        // last.
        strDisplayType = spAppSet.getString(Constants.AdDisplayType, "carousel");
        strAdCloseType = spAppSet.getString(Constants.AdCloseType, "allclose");
        final List<AdUrlListItem> lstAdUrl = mController.getDBController().getAdUrlList();
        mInflater = LayoutInflater.from(this);
        mPageViews = new ArrayList<View>();
        // With no stored ads the screen closes at once and returns before the adapter is set, so
        // the pager stays empty.
        if(lstAdUrl.size() == 0){
            finishActivity();
            return;
        }
        if (strDisplayType.toLowerCase().equals("single")) {
            // Single mode starts the countdown at once; the first tick arrives one second later.
            handler.sendEmptyMessageDelayed(0, 1000);// 处理广告倒计时
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.advertisement_item, null);
            ImageView imgAd = (ImageView) layout.findViewById(R.id.img_advertisement);
            // Starts from the first ad and switches to the one whose AdImageId matches the stored
            // preference (default "1"); if none matches, the first ad is shown.
            AdUrlListItem adUrlItem = lstAdUrl.get(0);
            for (int i = 0; i < lstAdUrl.size(); i++) {
                AdUrlListItem item = lstAdUrl.get(i);
                if (item.AdImageId.equals(spAppSet.getString(Constants.AdImageId, "1"))) {
                    adUrlItem = item;
                    break;
                }
            }
            // ViewImgUrl is passed to Util.base64toBitmap, so it is expected to hold base64 image
            // data rather than a link to download.
            imgAd.setImageBitmap(bmpAd = Util.base64toBitmap(adUrlItem.ViewImgUrl));
            RelativeLayout rl = (RelativeLayout) layout.findViewById(R.id.btn_gointo_ad_detail);
            // The detail area is hidden when the ad has no link, so taps on it only act for ads
            // that can open a page.
            if ((adUrlItem.ViewHtmlUrl == null) || (adUrlItem.ViewHtmlUrl.isEmpty())) {
                rl.setVisibility(View.GONE);
            } else {
                final AdUrlListItem finalAdUrlItem = adUrlItem;
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((finalAdUrlItem.ViewHtmlUrl != null) && (!finalAdUrlItem.ViewHtmlUrl.isEmpty())) {
                            setAdClickCount(finalAdUrlItem.AdImageId);
                            // Stops the countdown before leaving; finish() is used rather than
                            // finishActivity, so MainActivity is not launched here and the
                            // fromHome flag is handed on to AdDetailActivity instead.
                            bIgnoreMsg = true;
                            Intent intent = new Intent(AdvertisementActivity.this, AdDetailActivity.class);
                            intent.putExtra("URL", finalAdUrlItem.ViewHtmlUrl);
                            intent.putExtra("fromHome", getIntent().getBooleanExtra("fromHome", false));
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade, R.anim.hold);
                            finish();
                        }
                    }
                });
            }
            mPageViews.add(layout);
        } else {
            // Carousel mode: one page per ad in list order, each page with its own detail button.
            for (int i = 0; i < lstAdUrl.size(); i++) {
                RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.advertisement_item, null);
                ImageView imgAd = (ImageView) layout.findViewById(R.id.img_advertisement);
                AdUrlListItem adUrlItem = lstAdUrl.get(i);
                imgAd.setImageBitmap(bmpAd = Util.base64toBitmap(adUrlItem.ViewImgUrl));
                final AdUrlListItem finalAdUrlItem = adUrlItem;
                RelativeLayout rl = (RelativeLayout) layout.findViewById(R.id.btn_gointo_ad_detail);
                if ((adUrlItem.ViewHtmlUrl == null) || (adUrlItem.ViewHtmlUrl.isEmpty())) {
                    rl.setVisibility(View.GONE);
                } else {
                    rl.setVisibility(View.VISIBLE);
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((finalAdUrlItem.ViewHtmlUrl != null) && (!finalAdUrlItem.ViewHtmlUrl.isEmpty())) {
                                setAdClickCount(finalAdUrlItem.AdImageId);
                                bIgnoreMsg = true;
                                Intent intent = new Intent(AdvertisementActivity.this, AdDetailActivity.class);
                                intent.putExtra("URL", finalAdUrlItem.ViewHtmlUrl);
                                intent.putExtra("fromHome", getIntent().getBooleanExtra("fromHome", false));
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade, R.anim.hold);
                                finish();
                            }
                        }
                    });
                }
                // With "lastclose", the skip button is hidden while building any page but the
                // last; nothing in this loop shows it again, so with two or more ads it stays
                // hidden until onPageSelected reaches the last page.
                if (strAdCloseType.toLowerCase().equals("lastclose")) {
                    if (i < lstAdUrl.size() - 1) {
                        mBtnStepover.setVisibility(View.GONE);
                    }
                }
                mPageViews.add(layout);
            }
            // A single-ad carousel never gets a page change, so its countdown is started here;
            // with several ads the countdown only begins once the last page is selected.
            if (lstAdUrl.size() == 1) {
                mBtnStepover.setVisibility(View.VISIBLE);
                bIgnoreMsg = false;
                count = 3;
                handler.sendEmptyMessageDelayed(0, 1000);// 处理广告倒计时
            }
        }
        // The array is sized for every page but filled only when there are at least two pages,
        // since a single page gets no indicator.
        mImageViews = new ImageView[mPageViews.size()];
        //创建几个点,代表有几页  
        if (mPageViews.size() > 1) {
            for (int i = 0; i < mPageViews.size(); i++) {
                ImageView imageView = new ImageView(this);
                // Dots are 18 by 18 pixels with 16-pixel side margins; the first one starts
                // focused to match the pager's initial page.
                LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(18, 18);
                mLayoutParams.setMargins(16, 0, 16, 0);
                imageView.setLayoutParams(mLayoutParams);
                mImageViews[i] = imageView;
                if (i == 0) {
                    mImageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
                } else {
                    mImageViews[i].setBackgroundResource(R.drawable.page_indicator_other);
                }
                mGroups.addView(mImageViews[i]);
            }
        }

        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Countdown loop in which message 0 is one tick and message 1 closes the screen. Starting from
     * count 3, ticks at one, two and three seconds show 3, 2 and 1, and message 1 arrives a second
     * later, so the screen closes about four seconds after the countdown starts.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!bIgnoreMsg) {
                if (msg.what == 0) {
                    getCount();
                    // Keeps ticking until count reaches zero, then schedules the closing message
                    // instead of another tick.
                    if (count != 0) {
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                } else if (msg.what == 1) {
                    finishActivity();
                }
            }
        }

        ;
    };

    // 广告图片滚动切换
    private PagerAdapter mPageAdapter = new PagerAdapter() {

        // The adapter serves the prebuilt views in mPageViews directly, and each page's object is
        // its own view, so an identity comparison is enough here.
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mPageViews.get(position));

        }

        // Adds the stored view for the position rather than inflating a new one, so the same view
        // objects are reused as pages come and go.
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mPageViews.get(position));
            return mPageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

    };

    // 更新倒计时
    private void getCount() {
        // Decrements first and then shows count + 1, so the label reads the value from before the
        // decrement: count 3 becomes 2 while "3" is shown.
        count--;
        mBtnStepover.setText(String.format(getString(R.string.ad_step_second), String.valueOf(count + 1)));
    }

    // 根据广告地址下载广告图片
    public Bitmap getUrlImage(String url) {
        // Fetches an image over HTTP with a six-second connect timeout and decodes the response
        // body; any exception is printed and null is returned.
        Bitmap bmp = null;
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();

            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            InputStream is = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }


    //统计广告的点击次数
    private void setAdClickCount(String ImageId) {
        // Records one click on the ad with the server; the user id and role are sent only for the
        // mother or doctor roles, and otherwise just the image id is sent.
        RequestParams params = new RequestParams();
        if ((mApp.getRoleType() == Constants.USER_TYPE_MOTHER) || (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR)) {
            params.put("userid", Constants.strMyInfoId);
            params.put("usertype", mApp.getRoleType());
        }
        params.put("adimageid", ImageId);
        // Both callbacks are empty, so the result is ignored and a failed count does not affect
        // navigation.
        HttpPostRequest.post(this, "UserSet.CountAd", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    public void onPageScrollStateChanged(int arg0) {

    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Acts only when there are several pages; with one page there are no dots, and the countdown
     * was already started in initAdImg.
     */
    public void onPageSelected(int arg0) {
        if (mPageViews.size() > 1) {
            for (int i = 0; i < mPageViews.size(); i++) {
                // On each pass the selected dot is marked focused and every other dot plain.
                mImageViews[arg0].setBackgroundResource(R.drawable.page_indicator_focused);
                if (arg0 != i) {
                    mImageViews[i].setBackgroundResource(R.drawable.page_indicator_other);
                }
            }
            // 是否最后一页
            boolean isLastPage = (arg0 == mPageViews.size() - 1);
            if (isLastPage) {
                // Reaching the last page clears any queued tick before restarting, so returning to
                // it never leaves two countdown chains running.
                handler.removeCallbacksAndMessages(null);
                mBtnStepover.setVisibility(View.VISIBLE);
                bIgnoreMsg = false;
                count = 3;
                handler.sendEmptyMessageDelayed(0, 1000);// 处理广告倒计时
            } else {
                if (strAdCloseType.toLowerCase().equals("lastclose")) {
                    mBtnStepover.setVisibility(View.GONE);
                }
                // Leaving the last page silences queued ticks without removing them and swaps the
                // countdown label for the plain skip text.
                bIgnoreMsg = true;
                mBtnStepover.setText(R.string.ad_step);
            }
        }
    }

    // 结束当前界面
    private void finishActivity() {
        // Unless the intent carries fromHome as true, MainActivity is started before this screen
        // finishes; otherwise the screen just finishes and returns to whatever launched it.
        if (!getIntent().getBooleanExtra("fromHome", false)) {
            startActivity(new Intent(AdvertisementActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.fade, R.anim.hold);
        }
        finish();
    }
}
