/*
 * Hosts two swipeable pages, BabyNewsFragment at index 0 and BabyListFragment at index 1, under a
 * custom action bar and a two-tab strip with a sliding cursor. The start page comes from the
 * "index" Intent extra. Tab clicks, page swipes and startup all go through setTabCursorColor,
 * which recolours the tab icons and text and sets the bar title; onPageSelected also moves the
 * cursor. The doctorId extra is kept and exposed through getDoctorID(), and a controller
 * FINISH_ALL event closes the screen.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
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
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.ui.fragment.BabyListFragment;
import com.sytetec.nuzad.ui.fragment.BabyNewsFragment;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

import java.util.ArrayList;
import java.util.List;

public class BabyListAndNewsActivity extends FragmentActivity implements UIEventListener
{
	private ActionBarView mActionBarView;
	private ViewPagerAdapter mAdapter;                           //viewpager适配器
	private ViewPager mViewPager = null;                         //viewpager对象
	private List<Fragment> mViewPagerBindList = null;
	/**
	 * The field default is overwritten in onCreate by the index extra, which itself defaults to 0.
	 */
	private int iCurIndex = 1;                              //viewpager当前页
	
	private MobileApplication mApp;
	private Controller mController;
	
	private String mDoctorId = null;
	
	private View mNewsList;
	private View mBabyList;
	
	private ImageView mNewsIcon;
	private ImageView mBabyIcon;
	private TextView mTvNewsList;
	private TextView mTvBabyList;
	
	private int mCursorOffset;
	private View mCursorView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_baby_list_and_news);
		mApp = (MobileApplication)getApplication();
		mController = mApp.getController();
		
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		iCurIndex = getIntent().getIntExtra("index", 0);
		mDoctorId = getIntent().getStringExtra("doctorId");
		initActionBar();
		// initActionBar must come first because setTabCursorColor writes to mActionBarView.
		// initFragment must precede initControl, which hands mAdapter to the pager.
		initFragment();
		initControl();
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}
	
	/**
	 * The list order defines the page indexes that the tabs, the cursor and setTabCursorColor use.
	 */
	private void initFragment()
	{
		mViewPagerBindList = new ArrayList<Fragment>();
		mViewPagerBindList.add(new BabyNewsFragment());
		mViewPagerBindList.add(new BabyListFragment());
		mAdapter = new ViewPagerAdapter(getSupportFragmentManager());     //对viewpager中的布局和数据进行适配
	}
	
	private void initControl()
	{		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		//初始化光标
		mCursorView = findViewById(R.id.ic_cursor);
		// 光标宽度为半屏，每页偏移一个光标宽度
		mCursorOffset = Constants.sScreenWidth / 2;
		
		// The cursor is half the screen wide and 2 dp tall, and its starting x is offset times
		// index; for example, a 1080 px screen gives a 540 px cursor at x = 540 on page 1.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mCursorOffset, Util.dip2px(this, 2));
		
		mCursorView.setLayoutParams(lp);
		mCursorView.setX(mCursorOffset * iCurIndex);
		
		mAdapter.notifyDataSetChanged();
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0){}
            
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2){}
			
			@Override
			public void onPageSelected(int arg0)
			{
				// Builds and installs a fresh custom bar on every selection, and setTabCursorColor
				// then retitles it; an index other than 0 or 1 leaves the cursor where it is.
				iCurIndex = arg0;
				initActionBar();
				setTabCursorColor(arg0);
				switch (arg0)
				{
					case 0:
					{
						//光标平移
						mCursorView.setX(0);
						break;
					}
					case 1:
					{
						//光标平移
						mCursorView.setX(mCursorOffset);
						break;
					}
				}
			}
		});

		mNewsList = findViewById(R.id.tab_news_list);
		// PageChange recolours the tabs at once and then switches the page, which fires
		// onPageSelected to move the cursor.
		mNewsList.setOnClickListener(new PageChange(0));
		mBabyList = findViewById(R.id.tab_baby_list);
		mBabyList.setOnClickListener(new PageChange(1));
		mNewsIcon = (ImageView)findViewById(R.id.iv_news_list);
		mTvNewsList = (TextView)findViewById(R.id.tv_news_list);
		mBabyIcon = (ImageView)findViewById(R.id.iv_baby_list);
		mTvBabyList = (TextView)findViewById(R.id.tv_baby_list);
		// 选中页会回调 onPageSelected 改标签颜色，须在找到标签视图之后
		mViewPager.setCurrentItem(iCurIndex);
		// This explicit call also covers startup, when selecting the page that is already current
		// raises no change callback.
		setTabCursorColor(iCurIndex);
	}	
//	======================================================================
//        导航栏处理
//	======================================================================
	private void setTabCursorColor(int tab)
	{
		switch(tab)
		{
			case 0:
			{
				//--标题
				mActionBarView.setTitle(getResources().getString(R.string.news_list));
				//--消息变色
				mNewsIcon.setImageResource(R.drawable.message64_blue);
				mTvNewsList.setTextColor(getResources().getColor(R.color.blue_bg));
				//--宝宝变灰
				mBabyIcon.setImageResource(R.drawable.baby64_grey);
				mTvBabyList.setTextColor(getResources().getColor(R.color.color_system_font_light));
				
				break;
			}
			case 1:
			{
				mActionBarView.setTitle(getResources().getString(R.string.activity_baby_list_title));
				//--消息变灰
				mNewsIcon.setImageResource(R.drawable.message64_grey);
				mTvNewsList.setTextColor(getResources().getColor(R.color.color_system_font_light));
				//--宝宝变色
				mBabyIcon.setImageResource(R.drawable.baby64_blue);
				mTvBabyList.setTextColor(getResources().getColor(R.color.blue_bg));
				
				break;
			}
		}
	}
//	======================================================================
//        导航栏处理
//	======================================================================
	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();

		if (actionBar != null)
		{
			actionBar.setTitle(R.string.news_list);
			//--控制隐藏系统导航栏
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);//true会出现logo或icon
			//--设置自定义actionbar
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.news_list);
			mActionBarView.setLeftClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					finish();
				}			
			});
			actionBar.setCustomView(mActionBarView);
		}
	}
	
//	======================================================================
//        viewpager导航条及分页切换
//	======================================================================
	private class ViewPagerAdapter extends FragmentPagerAdapter 
	{
		public ViewPagerAdapter(FragmentManager fragmentManager) 
		{
			super(fragmentManager);
		}
		
		@Override
		public Fragment getItem(int arg0) 
		{
			return mViewPagerBindList.get(arg0);
		}
		
		@Override
		public int getCount()
		{
		 	return mViewPagerBindList.size();
		}
	}
	
	/**
	 * Click listener tied to one fixed page index.
	 */
	private class PageChange implements View.OnClickListener
	{
		private int index;
		
		public PageChange(int index)
		{
			this.index = index;
		}
		
		@Override
		public void onClick(View view) 
		{
			setTabCursorColor(index);
			mViewPager.setCurrentItem(index);
		}
	}
	
//	======================================================================
//        生命周期
//	======================================================================
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Doctor id from the launching Intent; null when the extra was absent.
	 */
	public String getDoctorID()
	{
		return mDoctorId;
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
	
//	======================================================================
//        消息处理
//	======================================================================
	@Override
	public void handleUIEvent(Message event) 
	{
		switch(event.what)
		{
			case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			{	
				finish();
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
