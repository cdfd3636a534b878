/*
 * A tab that opens IMMessageActivity as soon as its activity is created, passing the doctor type
 * and a FromTab flag, and resets the tab's online-consult badge to 0. When that activity returns
 * with request code 123, the host MainActivity switches to tab 0. The host must be a MainActivity,
 * since onAttach casts to it.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.badgeview.Badge;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.ui.activity.IMMessageActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.loopj.android.http.RequestHandle;

public class IMMessageFragment extends Fragment {
	
	private MainActivity mAttach = null;
	
	private MobileApplication mApp = null;
	
	private View mContainer = null;
	
	private RequestHandle mRequestHandle = null;
	private Controller mController = null;
	private HttpController mHttpController = null;
	
	private Badge mTabOnlineConsultBadge;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast requires a MainActivity host; any other activity makes onAttach throw
		// ClassCastException.
		this.mAttach = (MainActivity) activity;
		this.mApp = (MobileApplication) activity.getApplication();
		this.mController = this.mApp.getController();
		this.mHttpController = this.mController.getHttpController();
		
		mTabOnlineConsultBadge = mAttach.getTabOnlineConsultBadge();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_immessage, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    Intent intent = new Intent(mAttach, IMMessageActivity.class);
	    intent.putExtra("iDoctorType", mAttach.getDoctorType());
	    intent.putExtra("FromTab", true);
	    // Request code 123 is checked in onActivityResult; the chat screen opens every time
	    // onActivityCreated runs.
	    startActivityForResult(intent, 123);
   
		// The badge is cleared as soon as the chat screen is launched.
		mTabOnlineConsultBadge.setBadgeNumber(0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode and data are ignored, so any return from the chat screen goes back to the
		// first tab.
		if(requestCode == 123) {
			// 切换到首页
			mAttach.setCurrentTab(0);
		} 
	}
	
	private void initActionBar() {
		mAttach.onCreateMenu(R.string.activity_main_tabhost_home);
	}
	
}
