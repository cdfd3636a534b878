/*
 * Lets the user choose between two roles, mother or doctor, and forwards the choice to
 * MobileVerifyActivity. onCreate reads the incoming findType extra, builds a custom action bar and
 * wires both choice layouts to onClick. onClick passes the role as Type 0 or 1, along with the
 * unchanged findType. The activity registers with the shared Controller for the finish-all UI
 * event in onCreate and removes itself in onDestroy, so that broadcast closes it only while it is
 * alive.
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
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

public class SelectTypeActivity extends Activity implements UIEventListener, OnClickListener {
	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;
	private View mSelectMother;
	private View mSelectDoctor;
	/**
	 * Copied from the launching intent and handed unchanged to the next screen; it is 0 when the
	 * extra is absent.
	 */
	private int mFindType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_select_type_layout);
		mApp = ((MobileApplication) this.getApplication());
		mController = mApp.getController();
		mFindType = getIntent().getIntExtra("findType", 0);
		Util.setToolbar(SelectTypeActivity.this, this.getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		// Paired with the removal in onDestroy, so the listener stays registered for exactly this
		// activity's lifetime.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_select_type_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_select_type_title);
			// A missing backTitle extra yields -1, which is passed to ActionBarView as is.
			int id = getIntent().getIntExtra("backTitle", -1);
			mActionBarView.setBackTitle(id);
			mActionBarView.setLeftClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {
		mSelectMother = this.findViewById(R.id.layout_select_mother);
		mSelectDoctor = this.findViewById(R.id.layout_select_doctor);
		
		mSelectMother.setOnClickListener(this);
		mSelectDoctor.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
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
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		int msgId = msg.what;
		switch (msgId) {
		// Any other message id is ignored.
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		
		// The intent is built before the id is checked. Any view other than the two choice layouts
		// returns early, and nothing is started. Example: tapping the doctor layout sends Type 1,
		// this screen's title as backTitle, and the findType that was received.
		Intent intent = new Intent(SelectTypeActivity.this, MobileVerifyActivity.class);
		switch (v.getId()) {
		case R.id.layout_select_mother:
			intent.putExtra("Type", 0);
			break;
		case R.id.layout_select_doctor:
			intent.putExtra("Type", 1);
			break;
		default:
			return;
		}
		intent.putExtra("backTitle", R.string.activity_select_type_title);
		intent.putExtra("findType", mFindType);
		startActivity(intent);
	}
}
