/*
 * Hosts two action-bar tabs, PercutaneousFragment and BloodSamplingFragment, under a custom
 * ActionBarView and opens with the first tab selected. For as long as the activity exists it holds
 * the shared static flag Constants.bIsHospitalJaundiceAdd, which onCreate sets to true and
 * onDestroy sets back to false. Unless the activity is launched with JumpFromStat true, the right
 * action-bar control opens PagerRecordActivity. It finishes on the controller's finish-all event,
 * registered in onCreate and removed in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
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

public class HospitalJaundiceRecordActivity extends Activity implements UIEventListener {

	private ActionBarView mActionBarView;
	private ActionBar mActionBar;
	private MobileApplication mApp;
	private Controller mController;
	/**
	 * Read from the JumpFromStat extra before initActionBar runs, which uses it to leave out the
	 * right-hand record button.
	 */
	private boolean bJumpFromStat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital_jaundice);
		mApp = (MobileApplication)this.getApplication();
		mController = mApp.getController();
		Util.setToolbar(this, this.getResources().getColor(
				R.color.blue_bg));
		
		bJumpFromStat= this.getIntent().getBooleanExtra("JumpFromStat", false);
		Constants.bIsHospitalJaundiceAdd = true;
		
		
		initActionBar();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, HospitalJaundiceRecordActivity.this);
	}
	
	private void initActionBar() {
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.activity_jaundice_title_1);
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_jaundice_title_1);
			mActionBarView.setBackTitle(this.getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			if(!bJumpFromStat){
				
				mActionBarView.setRightText(R.string.activity_pager_record_title);
				mActionBarView.setRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						
						Intent intent = new Intent(HospitalJaundiceRecordActivity.this, PagerRecordActivity.class);
						// Opens the record pager at index 4 and marks it as reached from this add
						// screen; backTitle names this screen for the pager's back control.
						intent.putExtra("backTitle", R.string.fragment_record_hospital_jaundice);
						intent.putExtra("index",  4);
						intent.putExtra("JumpFromAdd",  true);
						
						startActivity(intent);
					}
				});
			}

			mActionBar.setCustomView(mActionBarView);
			// Switching to tab navigation makes the two added tabs visible, and selecting index 0
			// opens PercutaneousFragment first.
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.ic_devicecur).setTabListener(
					            new ActionBarTabListener<PercutaneousFragment>(this, PercutaneousFragment.class)));
			mActionBar.addTab(mActionBar.newTab().setIcon(R.drawable.ic_blood).setTabListener(
		                    new ActionBarTabListener<BloodSamplingFragment>(this, BloodSamplingFragment.class)));
			 mActionBar.setSelectedNavigationItem(0);
		}
	}
	
	/**
	 * Sends title changes to the custom action bar view because the platform title is hidden;
	 * calls made before initActionBar creates the view are dropped.
	 */
	@Override
	public void setTitle(int titleId){
		if(mActionBarView != null)
			mActionBarView.setTitle(titleId);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Constants.bIsHospitalJaundiceAdd = false;
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, HospitalJaundiceRecordActivity.this);
	}
	@Override
	public void handleUIEvent(Message msg) {
		if(msg.what == DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY)
			finish();
	
	}

}
