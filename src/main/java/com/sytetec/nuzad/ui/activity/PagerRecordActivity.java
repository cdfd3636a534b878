/*
 * Shows five history fragments in a ViewPager, with a strip of five image tabs and a thin cursor
 * bar whose position and colour follow the selected page. The starting page comes from the "index"
 * extra and is kept in curIndex. The action bar's add button reads curIndex to pick which
 * record-entry activity to open. onCreate builds the fragment list and adapter, and onResume later
 * attaches them in initControl, so initControl depends on mAdapter already existing. The
 * finish-all UI event is registered in onCreate and removed in onDestroy.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.fragment.HistoryFaecesFragment;
import com.sytetec.nuzad.ui.fragment.HistoryFoodFragment;
import com.sytetec.nuzad.ui.fragment.HistoryHospitalJaundiceFragment;
import com.sytetec.nuzad.ui.fragment.HistoryTemperFragment;
import com.sytetec.nuzad.ui.fragment.HistoryWeightFragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录的查看
 *
 */
public class PagerRecordActivity extends FragmentActivity implements UIEventListener {

    /**
     * Found and given its adapter in initControl; stays null until the first onResume.
     */
    private ViewPager mViewPager = null;
    private ViewPagerAdapter mAdapter;
    /**
     * Page order here, 0 to 4, must match the hard-coded cases in the add button, onPageSelected,
     * setTabCursorColor and the PageChange indices.
     */
    private List<Fragment> mViewPagerBindList = null;

    private ImageView mTempTab, mFeedTab, mWeightTab, mFaecesTab, mHospitalJaundiceTab;
    private View mCursorView;
    /**
     * Width of one tab in pixels, and also the step the cursor moves per page.
     */
    private int mCursorOffset;
    /**
     * All five stay 0 until initControl reads them from resources.
     */
    int colorTemper = 0, colorFooder = 0, colorFaeces = 0, colorWeight = 0, colorHospitalJaundice = 0;

    private ActionBarView mActionBarView;
    private MobileApplication mApp;
    private Controller mController;
    /**
     * When the "JumpFromAdd" extra is true, no add button is shown.
     */
    private boolean jumpFromAdd;
    private int mIndex;
    /**
     * Page currently selected; set from the extra, then updated by onPageSelected and read on
     * every resume.
     */
    private int curIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_pager_record_layout);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        Util.setToolbar(PagerRecordActivity.this, getResources().getColor(R.color.blue_bg));
        // With no "index" extra, the pager opens on page 0, the first fragment in initFragment.
        curIndex = mIndex = getIntent().getIntExtra("index", 0);
        jumpFromAdd = getIntent().getBooleanExtra("JumpFromAdd", false);
        initActionBar();
        initFragment();
        // event 1: close the screen
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    /**
     * Creates one instance of each history fragment in the fixed tab order; the adapter hands out
     * these exact instances by position.
     */
    private void initFragment() {
        mViewPagerBindList = new ArrayList<>();
        mViewPagerBindList.add(new HistoryTemperFragment());
        mViewPagerBindList.add(new HistoryFoodFragment());
        mViewPagerBindList.add(new HistoryFaecesFragment());
        mViewPagerBindList.add(new HistoryWeightFragment());
        mViewPagerBindList.add(new HistoryHospitalJaundiceFragment());
        // The adapter is only constructed here; it is attached to the pager in initControl.
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment
            // for that position yet; otherwise the existing fragment is reused instead of this
            // list entry.
            return mViewPagerBindList.get(position);
        }

        @Override
        public int getCount() {
            return mViewPagerBindList.size();
        }
    }

    /**
     * Called from onCreate and again on every page change; each call builds a fresh ActionBarView
     * and replaces the custom view.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_pager_record_title);

            // Hides the platform title, icon and up arrow so that only the custom ActionBarView is
            // visible.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            //若引入自定义标题栏
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_pager_record_title);
            // The back label comes from the caller's "backTitle" extra, or -1 when it is absent.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // only role type 0 may add records
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && !jumpFromAdd) {
                mActionBarView.setRightText(R.string.btn_add_txt);
                mActionBarView.setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        // The page shown at click time picks the target; for example, page 3 opens
                        // GrowthActivity and page 4 opens HospitalJaundiceRecordActivity.
                        switch (curIndex) {
                            case 0:
                                intent = new Intent(PagerRecordActivity.this, TemperatureRecordActivity.class);
                                break;
                            case 1:
                                intent = new Intent(PagerRecordActivity.this, LactationRecordActivity.class);
                                break;
                            case 2:
                                intent = new Intent(PagerRecordActivity.this, FaecesRecordActivity.class);
                                break;
                            case 3:
                                intent = new Intent(PagerRecordActivity.this, GrowthActivity.class);
                                break;
                            case 4:
                                intent = new Intent(PagerRecordActivity.this, HospitalJaundiceRecordActivity.class);
                                break;
                        }
                        // Passes this screen's title as the next screen's back label and sets
                        // "JumpFromStat" so the target knows it was opened from here.
                        intent.putExtra("backTitle", R.string.activity_pager_record_title);
                        intent.putExtra("JumpFromStat", true);
                        startActivity(intent);
                    }
                });
            }
            actionBar.setCustomView(mActionBarView);
        }
    }

    /**
     * Runs on every onResume: loads tab colours, sizes the cursor, attaches the adapter, returns
     * to curIndex and binds the tab clicks.
     */
    private void initControl() {
        colorTemper = getResources().getColor(R.color.color_system_croci);
        colorFooder = getResources().getColor(R.color.color_system_fooder2);
        colorFaeces = getResources().getColor(R.color.color_system_faeces);
        colorWeight = getResources().getColor(R.color.color_system_weight);
        colorHospitalJaundice = getResources().getColor(R.color.color_system_hospital_jaundice);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mCursorView = findViewById(R.id.ic_cursor);
        // One fifth of the screen per tab; for example, on a 1080 px screen the offset is 216 and
        // page 3 puts the cursor at x = 648.
        mCursorOffset = Constants.sScreenWidth / 5;
        // The cursor is one tab wide and 2 dp tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mCursorOffset, Util.dip2px(this, 2));
        mCursorView.setLayoutParams(lp);
        mAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Updating curIndex before initActionBar makes the rebuilt add button target the
                // newly shown page.
                curIndex = position;
                initActionBar();
                setTabCursorColor(position);
                // The cursor x is position × mCursorOffset; positions outside 0 to 4 leave it
                // where it is.
                switch (position) {
                    case 0:
                        mCursorView.setX(0);
                        break;
                    case 1:
                        mCursorView.setX(mCursorOffset);
                        break;
                    case 2:
                        mCursorView.setX(mCursorOffset * 2);
                        break;
                    case 3:
                        mCursorView.setX(mCursorOffset * 3);
                        break;
                    case 4:
                        mCursorView.setX(mCursorOffset * 4);
                        break;
                }
            }
        });
        // Reopens the last selected page; on the first resume this is the "index" extra.
        mViewPager.setCurrentItem(curIndex);
        mTempTab = (ImageView) findViewById(R.id.ic_history_temper);
        // Each tab is bound to a fixed page index that must match the fragment order in
        // initFragment.
        mTempTab.setOnClickListener(new PageChange(0));
        mFeedTab = (ImageView) findViewById(R.id.ic_history_feed);
        mFeedTab.setOnClickListener(new PageChange(1));
        mFaecesTab = (ImageView) findViewById(R.id.ic_history_faeces);
        mFaecesTab.setOnClickListener(new PageChange(2));
        mWeightTab = (ImageView) findViewById(R.id.ic_history_weight);
        mWeightTab.setOnClickListener(new PageChange(3));
        mHospitalJaundiceTab = (ImageView) findViewById(R.id.ic_history_hospital_jaundice);
        mHospitalJaundiceTab.setOnClickListener(new PageChange(4));
    }

    /**
     * Tab click handler tied to one page index.
     */
    private class PageChange implements View.OnClickListener {
        private int index;

        public PageChange(int i) {
            this.index = i;
        }

        @Override
        public void onClick(View v) {
            // Colours the cursor at once; setCurrentItem then fires onPageSelected, which moves it
            // if the page actually changes.
            setTabCursorColor(index);
            mViewPager.setCurrentItem(index);
        }

    }

    /**
     * Sets the cursor colour for a page; an index outside 0 to 4 leaves the colour unchanged.
     */
    private void setTabCursorColor(int index) {
        switch (index) {
            case 0:
                mCursorView.setBackgroundColor(colorTemper);
                break;
            case 1:
                mCursorView.setBackgroundColor(colorFooder);
                break;
            case 2:
                mCursorView.setBackgroundColor(colorFaeces);
                break;
            case 3:
                mCursorView.setBackgroundColor(colorWeight);
                break;
            case 4:
                mCursorView.setBackgroundColor(colorHospitalJaundice);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The platform home/up item closes the screen, the same as the custom back button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initControl();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate so the controller stops delivering events to a
        // destroyed activity.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // Only the finish-all event is handled; any other what value is ignored.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }

}
