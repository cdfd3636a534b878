/*
 * Shows faeces and pee records as two action-bar tabs, each backed by a fragment, under a custom
 * title bar. The screen reuses the lactation record layout. Unless the "JumpFromStat" extra is
 * true, the bar's right button opens PagerRecordActivity. The back button, the home item and the
 * controller's finish-all event all close the screen; that listener is registered in onCreate and
 * removed in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.component.ActionBarTabListener;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.fragment.FaecesFragment;
import com.sytetec.nuzad.ui.fragment.PeeFragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

public class FaecesRecordActivity extends Activity implements UIEventListener {

    private ActionBarView mActionBarView;
    private Controller mController;
    private MobileApplication mApp;

    /**
     * Set from the "JumpFromStat" extra, defaulting to false; when true, no right button is
     * installed.
     */
    private boolean bJumpFromStat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(FaecesRecordActivity.this);
        // The content layout only hosts the tab fragments, which ActionBarTabListener attaches.
        setContentView(R.layout.activity_lactation_record_layout);

        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        bJumpFromStat = getIntent().getBooleanExtra("JumpFromStat", false);

        initActionBar();
        initControl();

        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // When getActionBar returns null, the screen shows neither the title bar nor the tabs.
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_faeces_record_title);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_faeces_record_title);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FaecesRecordActivity.this.finish();
                }
            });
            if (!bJumpFromStat) {
                mActionBarView.setRightText(R.string.activity_pager_record_title);
                mActionBarView.setRightClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FaecesRecordActivity.this, PagerRecordActivity.class);
                        // Passes this screen's title as the back label, plus an index of 2 and a
                        // JumpFromAdd flag, for PagerRecordActivity to read.
                        intent.putExtra("backTitle", R.string.activity_faeces_record_title);
                        intent.putExtra("index", 2);
                        intent.putExtra("JumpFromAdd", true);
                        FaecesRecordActivity.this.startActivity(intent);
                    }
                });
            }
            actionBar.setCustomView(mActionBarView);

            // Tab navigation must be enabled before addTab. The first tab added (faeces) is
            // selected automatically, so its fragment shows first.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_faeces).
                    setTabListener(new ActionBarTabListener<FaecesFragment>(this, FaecesFragment.class)));
            actionBar.addTab(actionBar.newTab().setIcon(R.drawable.ic_pee).
                    setTabListener(new ActionBarTabListener<PeeFragment>(this, PeeFragment.class)));
        }
    }

    private void initControl() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item finishes the screen just like the custom bar's left button.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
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
        // Matches the registration in onCreate so the finish-all event no longer reaches this
        // destroyed activity.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                FaecesRecordActivity.this.finish();
                break;
        }
    }
}
