/*
 * Holds two action-bar tabs, one showing LactationFragment and one showing FooderFragment, each
 * attached through ActionBarTabListener. When opened without JumpFromStat, or with it false, the
 * action bar also gets a right-hand text button. That button opens PagerRecordActivity with index
 * 1 and JumpFromAdd set. The activity listens for the finish-all UI event from onCreate until
 * onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.component.ActionBarTabListener;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.fragment.FooderFragment;
import com.sytetec.nuzad.ui.fragment.LactationFragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

public class LactationRecordActivity extends Activity implements UIEventListener {
	private MobileApplication mApp;
	private ActionBarView mActionBarView;
	private Controller mController;
	private boolean bJumpFromStat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_lactation_record_layout);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		// Read before initActionBar because it decides whether the right-hand button is added.
		bJumpFromStat = this.getIntent().getBooleanExtra("JumpFromStat", false);
		Util.setToolbar(this,getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_lactation_record_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView
					.setTitle(R.string.activity_lactation_record_title);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					LactationRecordActivity.this.finish();
				}
			});
			// Screens opened with JumpFromStat true get no right-hand button.
			if (!this.bJumpFromStat) {
				mActionBarView
						.setRightText(R.string.activity_pager_record_title);
				mActionBarView.setRightClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent addressIntent = new Intent(
								LactationRecordActivity.this,
								PagerRecordActivity.class);
						addressIntent.putExtra("backTitle",
								R.string.activity_lactation_record_title);
						// PagerRecordActivity gets index 1 and JumpFromAdd true, with this
						// screen's title as its back title.
						addressIntent.putExtra("index", 1);
						addressIntent.putExtra("JumpFromAdd", true);
						LactationRecordActivity.this
								.startActivity(addressIntent);
					}
				});
			}

			actionBar.setCustomView(mActionBarView);
			// In tabs mode the action bar shows the tabs added below; the first tab added becomes
			// the selected one.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.addTab(actionBar
					.newTab()
					.setIcon(R.drawable.ic_lactation)
					.setTabListener(
							new ActionBarTabListener<LactationFragment>(this,
									LactationFragment.class)));
			actionBar.addTab(actionBar
					.newTab()
					.setIcon(R.drawable.ic_feeder)
					.setTabListener(
							new ActionBarTabListener<FooderFragment>(this,
									FooderFragment.class)));
		}
	}

	private void initControl() {
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up closes the screen; any other item falls through to the default handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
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
		// 注销消息
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		int progress = msg.what;
		// Only message code 1 closes this screen.
		if (progress == 1) {
			this.finish();
		}
	}
}
