/*
 * Hosts jaundice record entry as two action-bar tabs, one showing PercutaneousFragment and one
 * showing BloodSamplingFragment, with the first selected on open. While the activity exists, the
 * global Constants.bIsYHSFJaundiceAdd flag is true: onCreate sets it and onDestroy clears it. Page
 * titles go to the custom ActionBarView through setTitle, and the activity listens only for the
 * finish-all event.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.component.ActionBarTabListener;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.fragment.BloodSamplingFragment;
import com.sytetec.nuzad.ui.fragment.PercutaneousFragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

/**
 * 描述：黄疸录入
 *
 */
public class AddJaundiceRecordActivity extends Activity implements UIEventListener{

    private MobileApplication mApp;
    private Controller mController;
 
    private ActionBarView mActionBarView;
    private ActionBar mActionBar;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_jaundice_record);

        mApp = (MobileApplication) this.getApplication();
        mController = mApp.getController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        // Set before the tabs are created, so the flag is already true when the first tab is
        // selected; onDestroy resets it.
        Constants.bIsYHSFJaundiceAdd=true;
        initActionBar();
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
      
    }
 
    private void initActionBar() {
        mActionBar = this.getActionBar();
        // Without an action bar, neither the custom title nor the tabs are created.
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.activity_jaundice_title_1);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);

            // 生成自定义标题
            mActionBarView=new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_jaundice_title_1);
            // -1 is passed when the launching intent has no backTitle extra.
            mActionBarView.setBackTitle(this.getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mActionBar.setCustomView(mActionBarView);

            // 生成两个Tab选项
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // add tab
            mActionBar.addTab(mActionBar
                    .newTab()
                    .setIcon(R.drawable.ic_devicecur)
                    .setTabListener(
                            new ActionBarTabListener<PercutaneousFragment>(this,
                                    PercutaneousFragment.class)));
            // The second tab uses the blood icon; each tab's listener is built with this activity
            // and the fragment class it shows.
            mActionBar
                    .addTab(mActionBar
                            .newTab()
                            .setIcon(R.drawable.ic_blood)
                            .setTabListener(
                                    new ActionBarTabListener<BloodSamplingFragment>(
                                            this, BloodSamplingFragment.class)));
            
            
            // 默认显示第一个
            mActionBar.setSelectedNavigationItem(0);
        }
    }
    
    /**
     * 设置页面的标题
     * 
     * @param titleId
     */
    @Override
    public void setTitle(int titleId) {
        // Sends the title to the custom bar and does not call super, so the window title is not
        // changed; any call made while the bar view is still null is dropped.
        if (mActionBarView != null) {
            mActionBarView.setTitle(titleId);
        }
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so the flag is false once the activity is gone.
        Constants.bIsYHSFJaundiceAdd=false;
        // Matches the only registration made in onCreate.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

	@Override
	public void handleUIEvent(Message msg) {
		// Only finish-all is handled; other messages are ignored.
		switch (msg.what) {
        case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
            finish();
            break;
     
        default:
            break;
    	}
		
	}
 

}
