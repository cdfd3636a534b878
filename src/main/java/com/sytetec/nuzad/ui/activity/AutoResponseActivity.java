/*
 * Four-page help screen: a ViewPager holds four question fragments, with four header labels above
 * it and a thin cursor bar under the selected label. Selecting a page, by swiping or by tapping a
 * label, highlights that label and moves the cursor a quarter of the screen width per page. A
 * footer button hides the new-message dot, reports the messages as read to the server and opens
 * IMMessageActivity with the doctor type from the intent. The activity also closes on the
 * controller's finish-all UI event, registered in onCreate and removed in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.fragment.Question1Fragment;
import com.sytetec.nuzad.ui.fragment.Question2Fragment;
import com.sytetec.nuzad.ui.fragment.Question3Fragment;
import com.sytetec.nuzad.ui.fragment.Question4Fragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 自动回复窗口
 */
public class AutoResponseActivity extends FragmentActivity implements UIEventListener {
    private Controller mController;
    private MobileApplication mApp;
    private HttpController mHttpController;
    private ActionBarView mActionBarView;

    private ViewPager mViewPager = null;
    private List<Fragment> mViewPagerBindList = null;

    private ViewPagerAdapter mAdapter; // 适配器
    /**
     * Index of the selected page, 0 to 3; it starts at 0 and is updated in onPageSelected.
     */
    private int iCurIndex; // 当前页
    private View mCursorView; // 页标式
    /**
     * Width of one header label slot: a quarter of Constants.sScreenWidth, also used as the cursor
     * width.
     */
    private int mCursorOffset; // 页标式偏移量

    private View mBtnAsk = null;
    private TextView mTextColorCard;
    private TextView mTextTakePhoto;
    private TextView mTextJaundice;
    private TextView mTextOthers;
    /**
     * Read from the "iDoctorType" extra, default 0, and passed on unchanged to IMMessageActivity.
     */
    private int iDoctorType = 0;

    /**
     * 是否显示小红点
     */
    private int iShowNewMsgPoint = 1; //0:有小红点 1：无小红点
    /**
     * Red-dot image; it is made visible only when iShowNewMsgPoint is 0, and otherwise keeps its
     * layout visibility until the footer hides it.
     */
    private ImageView mNewMsg;

    private RequestHandle mRequestHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_response);
        mApp = ((MobileApplication) getApplication());
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        iDoctorType = getIntent().getIntExtra("iDoctorType", 0);
        iShowNewMsgPoint = getIntent().getIntExtra("showNewMsgPoint", 1);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        // initFragment must run before initControl, which calls notifyDataSetChanged on the
        // adapter created there and installs it; in the reverse order mAdapter would still be
        // null.
        initFragment();
        initControl();
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initControl() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mCursorView = findViewById(R.id.ic_cursor);
        // Example: on a 1080-pixel-wide screen the offset is 270, so the cursor is 270 px wide and
        // 2 dp high, and page 2 puts it at x = 540.
        mCursorOffset = Constants.sScreenWidth / 4;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mCursorOffset,
                Util.dip2px(this, 2));
        mCursorView.setLayoutParams(lp);

        mAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the custom action bar view on every page change.
                initActionBar();
                iCurIndex = position;
                // All four labels are first reset to the plain font colour at size 16. The switch
                // then gives only the selected label the system colour at size 18 and moves the
                // cursor to position times mCursorOffset.
                mCursorView.setBackgroundColor(getResources().getColor(R.color.color_system));
                mTextColorCard.setTextColor(getResources().getColor(R.color.color_system_font));
                mTextTakePhoto.setTextColor(getResources().getColor(R.color.color_system_font));
                mTextJaundice.setTextColor(getResources().getColor(R.color.color_system_font));
                mTextOthers.setTextColor(getResources().getColor(R.color.color_system_font));
                mTextColorCard.setTextSize(16);
                mTextTakePhoto.setTextSize(16);
                mTextJaundice.setTextSize(16);
                mTextOthers.setTextSize(16);
                switch (position) {
                    case 0:
                        mCursorView.setX(0);
                        mTextColorCard.setTextColor(getResources().getColor(R.color.color_system));
                        mTextColorCard.setTextSize(18);
                        break;
                    case 1:
                        mCursorView.setX(mCursorOffset);
                        mTextTakePhoto.setTextColor(getResources().getColor(R.color.color_system));
                        mTextTakePhoto.setTextSize(18);
                        break;
                    case 2:
                        mCursorView.setX(2 * mCursorOffset);
                        mTextJaundice.setTextColor(getResources().getColor(R.color.color_system));
                        mTextJaundice.setTextSize(18);
                        break;
                    case 3:
                        mCursorView.setX(3 * mCursorOffset);
                        mTextOthers.setTextColor(getResources().getColor(R.color.color_system));
                        mTextOthers.setTextSize(18);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // iCurIndex is still 0 here, so the pager starts on the first page.
        mViewPager.setCurrentItem(iCurIndex); // 设置当前页为第1页

        // 对页标式设置点击监听
        mTextColorCard = (TextView) findViewById(R.id.question_header_color_card);
        // onPageSelected reads the four label fields assigned here, so they must be set before any
        // page change reaches the listener.
        mTextColorCard.setOnClickListener(new PageChange(0));
        mTextTakePhoto = (TextView) findViewById(R.id.question_header_take_photo);
        mTextTakePhoto.setOnClickListener(new PageChange(1));
        mTextJaundice = (TextView) findViewById(R.id.question_header_jaundice);
        mTextJaundice.setOnClickListener(new PageChange(2));
        mTextOthers = (TextView) findViewById(R.id.question_header_others);
        mTextOthers.setOnClickListener(new PageChange(3));
        mCursorView.setBackgroundColor(getResources().getColor(R.color.color_system));

        mBtnAsk = findViewById(R.id.footer_layout);
        mNewMsg = (ImageView) findViewById(R.id.ic_new_msg);
        // Only 0 makes the dot visible; the default 1 and any other value leave it as the layout
        // defines it.
        if (iShowNewMsgPoint == 0) {
            mNewMsg.setVisibility(View.VISIBLE);
        }
        mBtnAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dot is hidden at once on tap, before the read request returns.
                mNewMsg.setVisibility(View.GONE);
                setMotherReadNewMsg(); // 设置消息已读
                Intent intent = new Intent(AutoResponseActivity.this, IMMessageActivity.class);
                intent.putExtra("iDoctorType", iDoctorType);
                // The home tab title becomes the back label in the message screen's action bar.
                intent.putExtra("backTitle", R.string.activity_main_tabhost_home);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置消息已读
     */
    private void setMotherReadNewMsg() {
        // Sends the client number to the IMInfos.HaveReadNews method; the response body is not
        // examined.
        RequestParams rp = new RequestParams();
        rp.put("ClientNumber", Constants.strMyClientNum);

        HttpPostRequest.post(this, "IMInfos.HaveReadNews", rp.toString(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        mNewMsg.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Failure also hides the dot, so after a tap it stays hidden whatever the
                        // outcome.
                        mNewMsg.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * 页标式点击事件
     */
    private class PageChange implements View.OnClickListener {
        /**
         * Fixed page index, 0 to 3, matching the label's position in the header.
         */
        private int index;

        public PageChange(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            mCursorView.setBackgroundColor(getResources().getColor(R.color.color_system));
            // Changing the current item makes the pager call onPageSelected, which does the label
            // and cursor updates.
            mViewPager.setCurrentItem(index);
        }
    }

    private void initFragment() {
        // The order of this list sets the page order: the first fragment is page 0, matching the
        // colour-card label, and so on up to page 3.
        mViewPagerBindList = new ArrayList<Fragment>();
        mViewPagerBindList.add(new Question1Fragment());
        mViewPagerBindList.add(new Question2Fragment());
        mViewPagerBindList.add(new Question3Fragment());
        mViewPagerBindList.add(new Question4Fragment());
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.title_activity_auto_response);
            actionBar.setDisplayHomeAsUpEnabled(false); // 设置返回箭头是否显示
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false); // 设置返回是否显示标题
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false); // 设置是否使用logo
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.title_activity_auto_response);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView);
        }
    }

    /**
     * 描述：适配器
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment instance for the position; FragmentPagerAdapter asks
            // for it only when the fragment manager does not already hold that page.
            return mViewPagerBindList.get(position);
        }

        @Override
        public int getCount() {
            // Four pages, matching the four header labels and cursor positions.
            return mViewPagerBindList.size();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate, so the controller stops delivering events
        // to this finished activity.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            // Only the finish-all event is acted on; it closes this screen.
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }
}
