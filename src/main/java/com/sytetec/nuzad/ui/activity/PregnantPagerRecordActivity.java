/*
 * Shows four history fragments (fetal heart rate, quickening, uterine contraction, pregnant woman)
 * in a swipeable pager with a row of tabs and a colored cursor that slides under them. onCreate
 * reads the starting page and flags from the Intent, tints the toolbar, builds the action bar, and
 * creates the fragment list and its adapter. onResume then attaches that adapter to the pager and
 * wires up the tabs in initControl. iCurIndex is the state they all share: page selection, tab
 * clicks and both action-bar buttons read or write it, and each page switch recolors the toolbar,
 * cursor and action bar.
 */
package com.sytetec.nuzad.ui.activity;

import android.annotation.SuppressLint;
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
import com.sytetec.nuzad.ui.fragment.HistoryFHRFragment;
import com.sytetec.nuzad.ui.fragment.HistoryPregnantWomanFragment;
import com.sytetec.nuzad.ui.fragment.HistoryQuickeningFragment;
import com.sytetec.nuzad.ui.fragment.HistoryUterineContractionFragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

import java.util.ArrayList;
import java.util.List;

public class PregnantPagerRecordActivity extends FragmentActivity implements UIEventListener {

    private Controller                          mController;
    private MobileApplication                   mApp;
    private ViewPager                           mViewPager                  = null;
    private List<Fragment>                      mViewPagerBindList          = null;
    private ViewPagerAdapter                    mAdapter;
    private ActionBarView                       mActionBarView;
    /**
     * Page currently shown. It starts at mIndex and is updated in onPageSelected; it is returned
     * to the caller as "CurIndex" and decides where the add button leads.
     */
    private int                                 iCurIndex;
    /**
     * Page requested by the "index" extra (default 0); used only for the first toolbar color and
     * the first value of iCurIndex.
     */
    private int                                 mIndex;
    /**
     * True when the "JumpFromAdd" extra was set; it suppresses the add button in initActionBar.
     */
    private boolean                             bJumpFromAdd;
    private boolean                             bJumpFromHome;
    /**
     * 几个tab和他们上面的光标
     */
    private ImageView                           mFHRTab;
    private ImageView                           mQuickeningTab;
    private ImageView                           mUterineContractionTab;
    private ImageView                           mPregnantWomanTab;
    private View                                mCursorView;
    /**
     * Colors resolved once in onCreate, indexed 0 to 3 in the same order as the fragments, and
     * reused for toolbar, cursor and action bar.
     */
    int                             colorFHR = 0;
    int                             colorQuickening = 0;
    int                             colorUterineContraction = 0;
    int                             colorPregnantWoman = 0;

    /**
     * 游标左边宽度
     */
    private int                                 mCursorOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_pregnant_pager_record_layout);

        mApp = (MobileApplication) this.getApplication();
        mController = mApp.getController();

        mIndex=getIntent().getIntExtra("index", 0);
        iCurIndex=mIndex;
        bJumpFromAdd=getIntent().getBooleanExtra("JumpFromAdd", false);
        bJumpFromHome = getIntent().getBooleanExtra("FromHome", false);

        colorFHR = getResources().getColor(R.color.fetus);
        colorQuickening = getResources().getColor(R.color.blue_bg);
        colorUterineContraction = getResources().getColor(R.color.pink_uc);
        colorPregnantWoman = getResources().getColor(R.color.color_system_weight);
        // Toolbar color follows the starting page; any index outside 0 to 3 falls back to the
        // quickening color, e.g. index 7 gives blue_bg.
        switch(mIndex){
            case 0:
                Util.setToolbar(this, colorFHR);
                break;
            case 1:
                Util.setToolbar(this, colorQuickening);
                break;
            case 2:
                Util.setToolbar(this, colorUterineContraction);
                break;
            case 3:
                Util.setToolbar(this, colorPregnantWoman);
                break;

            default:
                Util.setToolbar(this, colorQuickening);
                break;
        }


        // The adapter built in initFragment must exist before onResume calls initControl, which
        // sets it on the pager.
        initActionBar();
        initFragment();

        // Registers for the finish-all event handled in handleUIEvent; onDestroy removes the same
        // registration.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);

    }

    /**
     * List position is the page index, and it must match the tab indexes and the 0 to 3 color
     * switches elsewhere, so reordering here needs matching changes there.
     */
    private void initFragment() {
        mViewPagerBindList = new ArrayList<Fragment>();

        HistoryFHRFragment fragment1 = new HistoryFHRFragment();
        HistoryQuickeningFragment fragment2 = new HistoryQuickeningFragment();
        HistoryUterineContractionFragment fragment3=new HistoryUterineContractionFragment();
        HistoryPregnantWomanFragment fragment4 = new HistoryPregnantWomanFragment();

        mViewPagerBindList.add(fragment1);
        mViewPagerBindList.add(fragment2);
        mViewPagerBindList.add(fragment3);
        mViewPagerBindList.add(fragment4);

        // The adapter is only created here; it is attached to the pager later in initControl.
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());

    }

    /**
     * Replaces the system title with a custom ActionBarView. It runs again on every page change,
     * so the view is rebuilt and the add button is re-evaluated each time; nothing happens if the
     * activity has no action bar.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_pager_record_title);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_pager_record_title);
            // -1 is passed through when the caller supplied no "backTitle" extra.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back hands the current page to the caller as "CurIndex" with result code
                    // 11111, so the caller can reopen the same page.
                    Intent intent=new Intent();
                    intent.putExtra("CurIndex",iCurIndex);
                    PregnantPagerRecordActivity.this.setResult(11111, intent);
                    PregnantPagerRecordActivity.this.finish();
                }
            });

            // The add button appears only for the mother role and only when the screen was not
            // opened from an add flow.
            if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && !bJumpFromAdd) {
                mActionBarView.setRightIcon(R.drawable.ic_add);
                mActionBarView.setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pages 0 to 2 open MainActivity with the page index as "CurIndex" and
                        // finish this screen. Page 3 opens PregnantWomanRecordActivity marked
                        // "JumpFromStat" and keeps this screen, so pressing back returns here.
                        switch(iCurIndex){
                            case 0:
                                Intent mainIntent=new Intent(PregnantPagerRecordActivity.this, MainActivity.class);
                                mainIntent.putExtra("CurIndex",0);
                                startActivity(mainIntent);
                                finish();
                                break;
                            case 1:

                                Intent mainIntent2=new Intent(PregnantPagerRecordActivity.this, MainActivity.class);
                                mainIntent2.putExtra("CurIndex",1);
                                startActivity(mainIntent2);
                                finish();
                                break;
                            case 2:
                                Intent mainIntent3=new Intent(PregnantPagerRecordActivity.this, MainActivity.class);
                                mainIntent3.putExtra("CurIndex",2);
                                startActivity(mainIntent3);
                                finish();
                                break;
                            case 3:

                                Intent pregnantIntent4 = new Intent(PregnantPagerRecordActivity.this, PregnantWomanRecordActivity.class);
                                pregnantIntent4.putExtra("backTitle",R.string.activity_pager_record_title);
                                pregnantIntent4.putExtra("JumpFromStat",true);
                                startActivity(pregnantIntent4);
                                break;
                        }
                    }
                });
            }

            actionBar.setCustomView(mActionBarView);
        }
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        // Runs on every onResume, so the adapter, listeners and tabs are reattached each time the
        // activity returns. The pager then reopens on iCurIndex, not on the launch index.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mCursorView = findViewById(R.id.ic_cursor);
        // The cursor is one quarter of the screen wide and 2 dp high; a 1080 px screen gives a 270
        // px cursor.
        mCursorOffset = Constants.sScreenWidth / 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mCursorOffset, Util.dip2px(this, 2));
        mCursorView.setLayoutParams(params);
        mAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageSelected(int position) {
                // The page is stored first because initActionBar and the add button's handler read
                // iCurIndex.
                iCurIndex=position;
                initActionBar();
                setTabCursorColor(position);
                 switch (position) {
                case 0:
                    Util.setToolbar(PregnantPagerRecordActivity.this, colorFHR);
                    // Cursor x is position times mCursorOffset; with a 270 px offset, page 2 puts
                    // it at 540 px.
                    mCursorView.setX(0);
                    break;
                case 1:
                    Util.setToolbar(PregnantPagerRecordActivity.this, colorQuickening);
                    mCursorView.setX(mCursorOffset);
                    break;
                case 2:
                    Util.setToolbar(PregnantPagerRecordActivity.this, colorUterineContraction);
                    mCursorView.setX(mCursorOffset * 2);
                    break;
                case 3:
                    Util.setToolbar(PregnantPagerRecordActivity.this, colorPregnantWoman);
                    mCursorView.setX(mCursorOffset * 3);
                    break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Restores the page that was showing before the pause, or the launch page on first resume.
        mViewPager.setCurrentItem(iCurIndex);

        mFHRTab = (ImageView) findViewById(R.id.ic_history_fetus);
        mFHRTab.setOnClickListener(new PageChange(0));
        mQuickeningTab = (ImageView) findViewById(R.id.ic_history_quickening);
        mQuickeningTab.setOnClickListener(new PageChange(1));
        mUterineContractionTab = (ImageView) findViewById(R.id.ic_history_uterine_constraction);
        mUterineContractionTab.setOnClickListener(new PageChange(2));
        mPregnantWomanTab = (ImageView) findViewById(R.id.ic_history_pregnant_woman);
        mPregnantWomanTab.setOnClickListener(new PageChange(3));
        // Colors are applied directly so the cursor and action bar match iCurIndex even when no
        // page change is reported.
        setTabCursorColor(iCurIndex);
    }

    /**
     * Recolors only the cursor and the action bar, not the toolbar. Indexes outside 0 to 3 leave
     * both unchanged.
     */
    private void setTabCursorColor(int index) {
        switch (index) {
            case 0:
                mCursorView.setBackgroundColor(colorFHR);
                mActionBarView.setBackgroundColor(getResources().getColor(R.color.fetus));
                break;
            case 1:
                mCursorView.setBackgroundColor(colorQuickening);
                mActionBarView.setBackgroundColor(getResources().getColor(R.color.blue_bg));
                break;
            case 2:
                mCursorView.setBackgroundColor(colorUterineContraction);
                mActionBarView.setBackgroundColor(getResources().getColor(R.color.pink_uc));
                break;
            case 3:
                mCursorView.setBackgroundColor(colorPregnantWoman);
                mActionBarView.setBackgroundColor(getResources().getColor(R.color.color_system_weight));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The system home button only closes the screen, without the "CurIndex" result that the
        // custom back button sets.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // initControl needs the layout from onCreate and the adapter from initFragment, both ready
        // by the time onResume runs.
        initControl();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Click listener bound to a fixed page index. It recolors first and then switches the page,
     * which lets onPageSelected move the cursor and tint the toolbar.
     */
    private class PageChange implements View.OnClickListener {
        private int index;

        public PageChange(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            setTabCursorColor(index);
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * Serves fragments straight from mViewPagerBindList, so the page count equals the list size,
     * currently four.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mViewPagerBindList.get(position);
        }

        @Override
        public int getCount() {
            return mViewPagerBindList.size();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the controller would keep a reference to the finished activity.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // Only the finish-all event is acted on; any other event code is ignored.
        int what = msg.what;
        switch (what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }
}
