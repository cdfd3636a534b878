/*
 * Hosts either a percutaneous or a blood-sampling measurement fragment under a custom action bar.
 * onCreate reads the optional "Item" and "BabyInfoId" extras and derives bIsTSB from the item's
 * MeasurementType. initActionBar then builds two tabs when no item was passed, or adds exactly one
 * matching fragment when one was. getItem and getBabyInfoId expose those extras to other code. The
 * activity registers for the finish-all event in onCreate, removes itself in onDestroy, and closes
 * when that event arrives.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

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

public class JaundiceActivity extends Activity implements UIEventListener
{
	private ActionBar mActionBar;
	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;
	/**
	 * A null item selects tab mode with both fragments; a non-null item pins the screen to the one
	 * fragment its MeasurementType selects.
	 */
	private JaundiceStatisticsActivity.Value mItem;
	private String mBabyInfoId;
	/**
	 * Only consulted when mItem is non-null; in tab mode it is set to true but never read.
	 */
	private boolean bIsTSB;//true 经皮，false 采血
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_jaundice_layout);

		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		// Read before initActionBar because that method branches on mItem and bIsTSB.
		mItem = (JaundiceStatisticsActivity.Value) getIntent().getSerializableExtra("Item");
		mBabyInfoId = getIntent().getStringExtra("BabyInfoId");
		if (mItem == null)
		{
			bIsTSB = true;
		}
		else
		{
			// The constant-first equals tolerates a null MeasurementType; null or any value other
			// than "0" (for example "1") gives false and so the blood-sampling fragment.
			if ("0".equals(mItem.MeasurementType))
			{
				bIsTSB = true;
			}
			else
			{
				bIsTSB = false;
			}
		}

		// Action Bar
		initActionBar();
		
		// Paired with removeUIEventListener in onDestroy.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	public JaundiceStatisticsActivity.Value getItem()
	{
		return mItem;
	}
	
	public String getBabyInfoId()
	{
		return mBabyInfoId;
	}
	
	private void initActionBar()
	{
		mActionBar = getActionBar();
		// Both the tabs and the single fragment are added inside this block, so without an action
		// bar no content fragment is shown.
		if (mActionBar != null)
		{
			// setTitle
			mActionBar.setTitle(R.string.activity_jaundice_title_1);

			// 关闭图标，使用自定义视图
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setHomeButtonEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);

			// inflate
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_jaundice_title_1);
			mActionBarView
					.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});

			mActionBar.setCustomView(mActionBarView);

			
			if (mItem == null)
			{
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				
				mActionBar.addTab(mActionBar.newTab()
						.setIcon(R.drawable.ic_devicecur)
						.setTabListener(new ActionBarTabListener<PercutaneousFragment>(this,
								PercutaneousFragment.class)));
				
				mActionBar.addTab(mActionBar.newTab()
						.setIcon(R.drawable.ic_blood)
						.setTabListener(new ActionBarTabListener<BloodSamplingFragment>(this,
								BloodSamplingFragment.class)));
				
				// Index 0 is the percutaneous tab, the first one added.
				mActionBar.setSelectedNavigationItem(0);
			}
			else
			{
				// The chosen fragment is placed into the R.id.main container.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction(); 
				if (bIsTSB)
				{
					fragmentTransaction.add(R.id.main, new PercutaneousFragment());
				}
				else
				{
					fragmentTransaction.add(R.id.main, new BloodSamplingFragment());
				}
				fragmentTransaction.commit();
			}
		}
	}
	
	/**
	 * Overrides Activity.setTitle(int) so titles go to the custom view; calls before
	 * initActionBar, or with no action bar, are ignored.
	 */
	public void setTitle(int resId)
	{
		if (mActionBarView != null)
		    mActionBarView.setTitle(resId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// 返回
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	@Override
	public void handleUIEvent(Message msg)
	{
		if (msg.what == DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY)
		{
			finish();
		}
	}
}
