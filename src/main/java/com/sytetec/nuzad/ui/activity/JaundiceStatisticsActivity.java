/*
 * Shows a paged list of jaundice readings, grouped by day. It lists either every reading tied to
 * the signed-in doctor or the readings of one baby, chosen by the role and the "DoctorSeeMother"
 * extra. onCreate reads the extras and preferences, builds the action bar and the list, then
 * getJaundiceRecord posts a page request. The shared response handler appends each page to
 * mResultValueList, and ItemAdapter rebuilds mConvertList from it, sorts it newest first and marks
 * where each new day begins. The page counters and both lists are shared by the loader, load-more,
 * swipe-delete, the unit toggle and the reload in onResume, which runs after any screen opened
 * from here.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.camera.JaundiceCameraActivity;
import com.sytetec.nuzad.gallery.GridViewActivity;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.http.item.HistoryJaundiceItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.SwipeMenu;
import com.handmark.pulltorefresh.library.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.SwipeMenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class JaundiceStatisticsActivity extends Activity implements UIEventListener {

	private MobileApplication mApp;
	private Controller		  mController;
	
	private TextView mBindMotherInfo;
	private PullToRefreshSwipeMenuListView mListView;
	private ItemAdapter mAdapter;
	private ProgressListBar mProgress;
	
	private ActionBarView mActionBarView;
	private PopupWindow mPopupwinow;
	
	/**
	 * Baby passed in as the "Item" extra; getJaundiceRecord reads its BabyInfoId whenever the
	 * request is neither the doctor's own list nor doctor-sees-mother mode.
	 */
	private BabyInfoItem mItem;
	private String mBabyInfoId;
	private String mBabyBirthday;
	private String mCurrentDate;
	private String mDoctorId;
	private String mMotherName;  
	private String mMotherPhone; 
	
	/**
	 * Next 1-based page to request; onSuccess advances it only after accepting a page, and
	 * onLoadMore also steps it past the last page.
	 */
	private int mPageIndex;
	/**
	 * Starts at 1 so the first load-more check passes before any response arrives; each successful
	 * response replaces it with the server's TotalPageCount.
	 */
	private int mTotalPageCount = 1;
	private int mShowType;//对宝宝：1：屏蔽医生的结果，只显示大概的,0:不屏蔽
	/**
	 * Raw records gathered across pages; stays null until the first successful response, which is
	 * why callers test for null before clearing or toggling units.
	 */
	private List<HistoryJaundiceItem.ResultValue> mResultValueList = null;
	private Calendar        mCalendar = Calendar.getInstance();
	
	private DoctorInfoItem mDoctorItem;
	
	private RequestHandle mRequestHandle;   
    private HttpController 			mHttpController;
			
	/**
	 * True when a doctor opened one baby's records; it selects the baby endpoint, the action-bar
	 * buttons and the delete rule.
	 */
	private boolean bDoctorSeeMother = false;
	/**
	 * Mirrors the Constants.IsMgdL preference; getView re-reads the preference for each row, so
	 * the stored value is what decides the unit shown.
	 */
	private boolean bIsMgdL = true;//默认为毫克/分升
	private SharedPreferences spUserSet;
	/**
	 * Set before starting any screen from here, so onResume knows to refetch from page 1 and show
	 * added or edited records.
	 */
	private Boolean mIsAddJaundiceRecord = false;//是否添加了新纪录
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOverflowShowingAlways(this);
		setContentView(R.layout.activity_jaundice_statistics_layout);
       
		mApp = (MobileApplication) this.getApplication();
		mController = mApp.getController();
		
		mHttpController = mController.getHttpController();
		
		Util.setToolbar(this, this.getResources().getColor(R.color.blue_bg));
		
		// Per-user preferences file named by Constants.strMyMobile; it holds the unit choice and
		// JaundiceRecordShowType.
		spUserSet = this.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
		bIsMgdL = spUserSet.getBoolean(Constants.IsMgdL, true);
		
		bDoctorSeeMother = getIntent().getBooleanExtra("DoctorSeeMother", false);
		mDoctorId = getIntent().getStringExtra("doctorId");
		mBabyInfoId = getIntent().getStringExtra("BabyInfoId");
		mBabyBirthday = getIntent().getStringExtra("BabyBirthday");
		mItem = (BabyInfoItem) getIntent().getSerializableExtra("Item");//查看宝宝的黄疸
		// Without a baby item the screen shows the doctor's own readings, so the doctor info is
		// loaded from the application instead.
		if(mItem == null) {
			mDoctorItem = mApp.getDoctorInfo();//查看医生的黄疸
		}
		mMotherName = getIntent().getStringExtra("MotherName");
		mMotherPhone = getIntent().getStringExtra("MotherPhone");
		
		mCurrentDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar);
		// Must be read before initActionBar, because the choice of right-hand buttons depends on
		// it.
		mShowType = spUserSet.getInt("JaundiceRecordShowType", 0);
		
		// initControl has to run before initialize: getJaundiceRecord calls mProgress.show() and
		// uses the list view, both bound in initControl.
		initActionBar();
		initControl();
		
		initialize();
		
		// Both listeners are removed again in onDestroy; handleUIEvent serves them.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}
	
	private void initialize() {
		getJaundiceRecord();
	}
	
	/**
	 * Restarts paging: page 1, load-more re-enabled and the gathered records emptied, then a fresh
	 * fetch. Used by the retry event and after a failed delete; mConvertList is only rebuilt when
	 * the next page arrives.
	 */
	private void reloadJaundiceRecord() {
		mPageIndex = 1;
		mListView.setPullLoadEnable(true);
		if(mResultValueList != null) {
			mResultValueList.clear();
		}
		getJaundiceRecord();
	}
	
	/**
	 * Posts a request for one page of 15 records at mPageIndex. A doctor viewing their own list
	 * queries by Constants.strMyInfoId; every other case queries by baby id, taken from the extra
	 * in doctor-sees-mother mode and from mItem otherwise. Both branches share
	 * mAsyncHttpResponseHandler, which appends the page.
	 */
	private void getJaundiceRecord() {
		
		if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && !bDoctorSeeMother) {//获取医生黄疸
			RequestParams params = new RequestParams();
			params.put("PageSize", 15);
			params.put("PageIndex", ""+mPageIndex);
			params.put("DoctorInfoId", Constants.strMyInfoId);
			mProgress.show();
			HttpPostRequest.post(this, "JaundiceInfos.JaundiceInfoByDoctorInfoIdPageing", params.toString(), mAsyncHttpResponseHandler);
		}
		else {
			RequestParams params = new RequestParams();
			params.put("PageSize", 15);
			params.put("PageIndex", ""+mPageIndex);
			if(bDoctorSeeMother) {
				params.put("BabyInfoId", mBabyInfoId);
			}
			else {
				params.put("BabyInfoId", mItem.BabyInfoId);
			}
			mProgress.show();
			HttpPostRequest.post(this, "JaundiceInfos.JaundiceInfoPageing", params.toString(), mAsyncHttpResponseHandler);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		// The home item closes the screen; any other item goes to the default handling.
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
        return super.onOptionsItemSelected(item);
	}
	/**
	 * Hides the standard action-bar parts and installs an ActionBarView whose left button closes
	 * the screen. The right-hand buttons depend on role, show type and whose baby is shown.
	 */
	private void initActionBar() {
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(R.string.activity_jaundice_statist_title);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setHomeButtonEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_jaundice_statist_title);
			// The back title comes from the caller; -1 is passed when the extra is missing.
			mActionBarView.setBackTitle(this.getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// && binds tighter than ||, so a unit toggle appears for a mother with show type 0 or
			// for a doctor on their own list. A mother with show type 1 gets no right button, and
			// a doctor viewing a baby falls to the branch below.
			if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mShowType == 0 || (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && !bDoctorSeeMother)) {//单位
				mActionBarView.setRightText(R.string.activity_jaundice_statist_unit);
				mActionBarView.setRightClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//切换单位
						if(mResultValueList != null && mResultValueList.size() > 0) {
							bIsMgdL = !bIsMgdL;
							SharedPreferences.Editor editor = spUserSet.edit();
							editor.putBoolean(Constants.IsMgdL, bIsMgdL);
							editor.commit();
							
							//再重新刷新一下列表
							if (mAdapter == null) {
								mAdapter = new ItemAdapter();
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}			
			else if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && bDoctorSeeMother) {//查看母亲端的
				// A doctor who manages this baby gets an add menu (photo, blood, unit) and an
				// album button; any other doctor gets only the album.
				if(mDoctorId != null && mDoctorId.equals(Constants.strMyInfoId)) {//查看自己管理的婴儿
					mActionBarView.setRightIcon(R.drawable.ic_add);
					mActionBarView.setRightClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The popup is built once on the first tap and reused afterwards.
							if (mPopupwinow == null) {
								View view = LayoutInflater.from(JaundiceStatisticsActivity.this).inflate(R.layout.pop_menu, null);
			
								// The final true makes the popup focusable while it is shown.
								mPopupwinow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
								mPopupwinow.setBackgroundDrawable(new ColorDrawable(Color.argb(0xFF,0xFF,0xFF,0xFF)));//0xAARRGGBB
			
								view.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Flag is set before leaving, so the new reading appears
										// after the reload in onResume.
										mIsAddJaundiceRecord = true;
										Intent intent = new Intent(JaundiceStatisticsActivity.this, JaundiceCameraActivity.class);
										intent.putExtra("BabyInfoId", mBabyInfoId);
										intent.putExtra("BabyBirthday", mBabyBirthday);
										startActivity(intent);
										mPopupwinow.dismiss();
									}
								});
			
								view.findViewById(R.id.blood).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mIsAddJaundiceRecord = true;
										Intent intent = new Intent(JaundiceStatisticsActivity.this, JaundiceActivity.class);
										intent.putExtra("BabyInfoId", mBabyInfoId);
										intent.putExtra("BabyBirthday", mBabyBirthday);
										intent.putExtra("backTitle", R.string.activity_jaundice_statist_title);
										startActivity(intent);
										mPopupwinow.dismiss();
									}
								});
								
								// Same unit toggle as the mother/doctor button; the popup closes
								// even when there are no rows to toggle.
								view.findViewById(R.id.unit).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										//切换单位
										if(mResultValueList != null && mResultValueList.size() > 0) {
											bIsMgdL = !bIsMgdL;
											SharedPreferences.Editor editor = spUserSet.edit();
											editor.putBoolean(Constants.IsMgdL, bIsMgdL);
											editor.commit();
											
											//再重新刷新一下列表
											if (mAdapter == null) {
												mAdapter = new ItemAdapter();
												mListView.setAdapter(mAdapter);
											} else {
												mAdapter.notifyDataSetChanged();
											}
										}
										
										mPopupwinow.dismiss();
									}
								});
							}
							// Anchored below the action bar and shifted right by its width.
							mPopupwinow.showAsDropDown(mActionBarView, mActionBarView.getWidth(), 0);
						}
					});
					
					// Second right icon opens the baby's photo album.
					mActionBarView.setRight1Icon(R.drawable.baby_has_photo2);
					mActionBarView.setRight1ClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mIsAddJaundiceRecord = true;
							//查看母亲相册
							Intent intent = new Intent(JaundiceStatisticsActivity.this, GridViewActivity.class);
							intent.putExtra("BabyInfoId", mBabyInfoId);
							intent.putExtra("backTitle", R.string.activity_jaundice_statist_title);
							startActivity(intent);
						}
					});
				}
				else {//医生查看别的医生管理的婴儿
					// A doctor viewing another doctor's baby can only open the album.
					mActionBarView.setRightIcon(R.drawable.baby_has_photo2);
					mActionBarView.setRightClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//查看母亲相册
							mIsAddJaundiceRecord = true;
							Intent intent = new Intent(JaundiceStatisticsActivity.this, GridViewActivity.class);
							intent.putExtra("BabyInfoId", mBabyInfoId);
							intent.putExtra("backTitle", R.string.activity_jaundice_statist_title);
							startActivity(intent);
						}
					});
				}
			}
			
			bar.setCustomView(mActionBarView);
		}
	}
	
	/**
	 * Binds the views, decides whether swipe-delete is offered and wires load-more paging.
	 */
	private void initControl() {
		mBindMotherInfo = (TextView) findViewById(R.id.bind_mother_info);
		mBindMotherInfo.setVisibility(View.GONE);
		
		// The mother line appears only in doctor-sees-mother mode with both a doctor id and a
		// phone; a missing name is replaced by a placeholder string.
		if(bDoctorSeeMother && !Util.isEmpty(mDoctorId) && !Util.isEmpty(mMotherPhone)) {//查看母亲的黄疸
			mBindMotherInfo.setVisibility(View.VISIBLE);
			mBindMotherInfo.setText((Util.isEmpty(mMotherName)?getString(R.string.info_null):mMotherName)+" "+mMotherPhone);
		}
		
		mProgress = (ProgressListBar) findViewById(R.id.progressbar);
		
		// Paging starts at page 1, and a null adapter makes the first successful response create
		// and attach one.
		mPageIndex = 1;
		mAdapter = null;
		mListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.list);
		mListView.setPullRefreshEnable(true);//下拉刷新控件
		mListView.setPullLoadEnable(true);//上拉加载更多
      
		//创建菜单
		SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // 1.创建第一个按钮
                SwipeMenuItem deleteItem = new SwipeMenuItem(JaundiceStatisticsActivity.this.getApplicationContext());
                // 2.设置背景
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                // 3.设置宽
                deleteItem.setWidth(Util.dip2px(JaundiceStatisticsActivity.this, 90));
                // 4.设置标题
                deleteItem.setTitle(getString(R.string.btn_delete_txt));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                // 5、添加到对象里面去
                menu.addMenuItem(deleteItem);
            }
        };
		
        //判断如果是医生，而且不是查看自己管理的婴儿，则不可以删除其黄疸记录
        if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && mDoctorId != null && !mDoctorId.equalsIgnoreCase(Constants.strMyInfoId)) {
        	mListView.setMenuCreator(null);
        }
        else {
        	mListView.setMenuCreator(creator);
        	
        	// 给listview控件设置菜单点击事件
        	mListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
        		@Override
        		public void onMenuItemClick(int position,SwipeMenu menu, int index) {
        				// Ignores taps whose position is past the current rows.
        				if (position >= mConvertList.size()) {
        					return;
        				}
        				// menu:显示的每一个菜单 index:被点击的菜单所属的按钮
        				switch (index) {
        				// 当点击到0号的button
        				case 0:
        					// In baby view only a mother is refused, and only for doctor-added
        					// rows ("1"); a doctor on their own list passes. In doctor-sees-mother
        					// mode, rows with a null UserType or "0" are refused.
        					String usertype = mConvertList.get(position).UserType;
        					if(!bDoctorSeeMother) {//查看宝宝的黄疸
        						if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER 
        								&& usertype != null && usertype.equals("1")) {//由医生添加的记录，母亲不能删除
        							Toast.makeText(JaundiceStatisticsActivity.this, R.string.mother_delete_jaundice_error, Toast.LENGTH_SHORT).show();
        							return;
        						}
        					}
        					else {
        						if(usertype == null || usertype.equals("0")) {//由母亲添加的记录，医生不能删除
        							Toast.makeText(JaundiceStatisticsActivity.this, R.string.doctor_delete_jaundice_error, Toast.LENGTH_SHORT).show();
        							return;
        						}
        					}
        					
        					// The id is read before the row is removed, because the request below
        					// needs it.
        					final String id = mConvertList.get(position).JaundiceInfoId;
        					//如果被删除记录下面还有其他记录，则将下面的一条表示为具有title的（此处用于sticky header显示）
        					if(mConvertList.get(position).isShowTitle && position + 1 < mConvertList.size()) {
        						mConvertList.get(position + 1).isShowTitle = true;
        					}
        					//更新数据并刷新界面
        					for (int i = 0; i < mResultValueList.size(); i ++) {
        						if (id != null && id.equals(mResultValueList.get(i).JaundiceInfoId)) {
        							mResultValueList.remove(i);
        							break;
        						}
        					}
        					mConvertList.remove(position);
        					mAdapter.notifyDataSetChanged();
        					
        					RequestParams params = new RequestParams();
        					params.put("JaundiceInfoid", id);
        					// The rows are removed before the server answers. On failure
        					// everything is refetched from page 1 to match the server again.
        					HttpPostRequest.post(JaundiceStatisticsActivity.this, "JaundiceInfos.JaundiceInfodelete", params.toString(), new AsyncHttpResponseHandler() {
        						@Override
        						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        							reloadJaundiceRecord();
        						}
        						@Override
        						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        							Toast.makeText(JaundiceStatisticsActivity.this, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
        						}
        					});
        					
        					break;
        				}
        		}
        	});
        }
        
		// 给listview控件设置滑动事件
		mListView.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
			}
			@Override
			public void onSwipeEnd(int position) {
			}
		});
		mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				
			}
			
			// Example with 3 pages: after page 3 succeeds, mPageIndex is 4. The next pull finds 4
			// > 3 and 4 == 3+1, so loading stops and is disabled, and mPageIndex becomes 5; later
			// pulls only increment it.
			@Override
			public void onLoadMore() {
				if (mPageIndex <= mTotalPageCount) {
					getJaundiceRecord();
				}
				else {
					if(mPageIndex == mTotalPageCount + 1) {//因为每次加载更多都是在更新mPageIndex变量,所以不好判断是最后一页.这里首先将是否加载更多按钮置灰,显示出最后一页的时候取消置灰
						mListView.stopLoadMore();
						mListView.setPullLoadEnable(false);
					}
					mPageIndex ++;
				}
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs only after a screen opened from here; the gathered records are emptied and page 1
		// is fetched again.
		if(mIsAddJaundiceRecord) {//从添加了新记录返回
			mIsAddJaundiceRecord = false;
			mPageIndex = 1;
			if(mResultValueList != null) {
				mResultValueList.clear();
			}
			getJaundiceRecord();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Util.closeInputKeyboard(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the same two listeners registered in onCreate.
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}
	
	/**
	 * Shared handler for every page request. It hides the progress bar, parses the body and, when
	 * ResultType is 1, reads TotalPageCount, appends the page and refreshes the adapter. Any other
	 * result type leaves the lists unchanged.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			
			mProgress.close(true);
			
			if(responseBody == null) {
				return;
			}
			try {
				String result = new String(responseBody);
				
				JSONObject JsonObj = new JSONObject(result);
		    	int resultType=Integer.valueOf(JsonObj.getString("ResultType"));
				if (resultType == 1) {//成功
					// The list is created before the page check, so even an empty result leaves it
					// non-null with size 0.
					if(mResultValueList == null)
						mResultValueList = new ArrayList<HistoryJaundiceItem.ResultValue>();
					
					//获取总页数
					JSONObject resultObj = new JSONObject(JsonObj.getString("PageValue"));
					mTotalPageCount = resultObj.getInt("TotalPageCount");
					// Example: a baby with no readings gives TotalPageCount 0; mPageIndex 1 > 0
					// stops loading, and no adapter is created.
					if(mPageIndex > mTotalPageCount) {
						mListView.stopLoadMore();
						mListView.setPullLoadEnable(false);
						return;
					}
					mPageIndex ++;
					
		   			// The anonymous TypeToken subclass keeps the generic list type, so Gson builds
		   			// ResultValue items.
		   			Type type = new TypeToken<List<HistoryJaundiceItem.ResultValue>>(){}.getType();
	    			//解析为对象
		   			List<HistoryJaundiceItem.ResultValue> resultValueList = (List<HistoryJaundiceItem.ResultValue>) Json.JsonToObject(JsonObj.getString("ResultValue"), type);

		   			// Pages are appended, so a reload has to clear this list first, as
		   			// reloadJaundiceRecord and onResume do.
		   			mResultValueList.addAll(resultValueList);
	    			if (mAdapter == null) {
	    				mAdapter = new ItemAdapter();
	    				mListView.setAdapter(mAdapter);
	    			} else {
	    				mAdapter.notifyData();
	    			}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// On failure only the spinner closes; mPageIndex is unchanged, so the next load-more
			// asks for the same page.
			mProgress.close(true);
		}
	};
	
	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		// Sent to close every open screen at once.
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY: 
			finish();
			break;
		case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
			// A retry from the progress bar restarts paging from page 1.
			reloadJaundiceRecord();
			break;
		}
	}
	
	
	private boolean mIsLast = false;
	/**
	 * Display rows derived from mResultValueList and rebuilt by the adapter; swipe-delete indexes
	 * it by list position.
	 */
	public List<Value> mConvertList = new ArrayList<Value>();

	/**
	 * Turns the raw records into day-grouped rows and binds them. Its constructor reads
	 * mResultValueList, so it may only be created after that list exists.
	 */
	private class ItemAdapter extends BaseAdapter {
		
		public ItemAdapter() {
			AddDatatoList();
		}
		/**
		 * Rebuilds the rows from the raw records, then notifies. Plain notifyDataSetChanged only
		 * re-binds the existing rows.
		 */
		public void notifyData() {
			AddDatatoList();
			this.notifyDataSetChanged();
		}
		/**
		 * Parses RecordDate and RecordTime as "yyyy-MM-dd HH:mm" and compares the second item to
		 * the first, so later records sort first. parse(String) ignores text after the pattern,
		 * such as seconds. A parse failure returns -1.
		 */
		public final Comparator<Value> BY_DATE = new Comparator<Value>() {
			public int compare(Value item1, Value item2) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH); 
					Date nowDate = format.parse(item1.RecordDate+" "+item1.RecordTime);
					Date beforDate = format.parse(item2.RecordDate+" "+item2.RecordTime);
					
					return beforDate.compareTo(nowDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return -1;
			}
		};
		/**
		 * Copies each raw record into a Value, filling an empty date or time from CreateTime. The
		 * date comes from its first 10 characters. The time runs from index 11 to just before its
		 * last character, so CreateTime needs at least 12 characters.
		 */
		private void AddDatatoList() {
			mConvertList.clear();
			
			for(int i = 0; i < mResultValueList.size(); i ++) {
				HistoryJaundiceItem.ResultValue rv = mResultValueList.get(i);
				Value value = new Value();
				value.BabyInfoId = rv.BabyInfoId;
				value.Bilirubin = rv.Bilirubin;
				value.ClientPhotoUrl = rv.ClientPhotoUrl;
				value.CreateTime = rv.CreateTime;
				value.DoctorInfoId = rv.DoctorInfoId;
				value.JaundiceInfoId = rv.JaundiceInfoId;
				value.JaundiceValue = rv.JaundiceValue;
				value.MeasurementType = rv.MeasurementType;
				value.Position = rv.Position;
				value.ParentId = rv.ParentId;
				value.PhotoUrl = rv.PhotoUrl;
				value.RecordDate = Util.isEmpty(rv.RecordDate)?rv.CreateTime.substring(0, 10):rv.RecordDate;
				value.RecordTime = Util.isEmpty(rv.RecordTime)?rv.CreateTime.substring(11, rv.CreateTime.length() - 1):rv.RecordTime;
				value.Risk = rv.Risk;
				value.UserType = rv.UserType;
				
				// The title holds the day key for grouping; getView slices it as yyyy-MM-dd.
				value.title = value.RecordDate;
				
				mConvertList.add(value);
			}
			
			//按时间降序排序
			Collections.sort(mConvertList, BY_DATE);
			
			// Example: sorted dates A, A, B give headers on rows 0 and 2. Values are new on each
			// rebuild, so isShowTitle starts false.
			for(int i = 0; i < mConvertList.size(); i ++) {
				Value value = mConvertList.get(i);
				if(i==0) {//如果为第一条，则一定需要展示
					value.isShowTitle = true;
				}
				else {//如果与前一条比较，不同，则需要展示
					Value preValue = mConvertList.get(i-1);
					String date = preValue.RecordDate;
					date = Util.isEmpty(date)?preValue.CreateTime.substring(0, 10):date;
					if(!date.equals(value.title)) {
						value.isShowTitle = true;
					}
				}
			}
		}
		@Override
		public int getCount() {
			return mConvertList.size();
		}

		@Override
		public Object getItem(int position) {
			return mConvertList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through ViewHolder tags. Each row gets a date header, its time, the
		 * reading (or only a risk label), and a measurement label that doctors may tap.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(JaundiceStatisticsActivity.this).inflate(R.layout.list_item_jaundice1, parent, false);
				
				holder.year = (TextView) convertView.findViewById(R.id.tv_year);
				holder.month = (TextView) convertView.findViewById(R.id.tv_month);
				holder.day = (TextView) convertView.findViewById(R.id.tv_day);
				holder.subDay = (TextView) convertView.findViewById(R.id.tv_subday);
				holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.title_layout);
				
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.type = (TextView) convertView.findViewById(R.id.tv_type);
				holder.value = (TextView) convertView.findViewById(R.id.tv_value);
				holder.line = convertView.findViewById(R.id.divider);
				holder.lineLeft = convertView.findViewById(R.id.date_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Value item = mConvertList.get(position);
			
			// Fixed offsets assume a yyyy-MM-dd title; a shorter title would throw here.
			String day = item.title.substring(8, 10);
			String month = item.title.substring(5, 7);
			String year = item.title.substring(0, 4);
			holder.month.setText((month) + getString(R.string.month));
			holder.day.setText((day) + getString(R.string.day));
			
			int monthInt = Integer.parseInt(month);
			// The year shows only on January and December rows.
			if (monthInt != 1 && monthInt != 12) {
				holder.year.setVisibility(View.GONE);
			} else {
				holder.year.setVisibility(View.VISIBLE);
				holder.year.setText(year + "年");
			}
			
			if (item.isShowTitle) {
				holder.titleLayout.setVisibility(View.VISIBLE);
				String subDay = null;
				if (!Util.isEmpty(item.title)) {
					// Relative label: 0, 1 and 2 days map to named strings, 3 and 4 give "N天前",
					// and 5 or more show none.
					int dayDiff = Util.dateDiff(item.title);
					if (dayDiff == 0) {
						subDay = getString(R.string.today);
					} else if (dayDiff == 1) {
						subDay = getString(R.string.yesterday);
					} else if (dayDiff == 2) {
						subDay = getString(R.string.before_yesterday);
					} else if (dayDiff < 5){
						subDay = dayDiff + "天前";
					} else {
						subDay = null;
					}
				}
				if (subDay != null) {
					holder.subDay.setVisibility(View.VISIBLE);
					holder.subDay.setText(subDay);
				} else {
					holder.subDay.setVisibility(View.GONE);
					holder.subDay.setText(null);
				}
			} else {
				// INVISIBLE rather than GONE keeps the header's space, so all rows stay aligned.
				holder.titleLayout.setVisibility(View.INVISIBLE);
			}
			
			String time = item.RecordTime;
			// Trims, for example, "08:30:15" to "08:30".
			if(time != null && time.length() > 5) {
				time = time.substring(0, 5);
			}
			holder.time.setText(time);
			
			//typeValue为空时默认为1-正常(3个档次：1、2、3->正常、危险、异常)
			String typeValue = item.Risk;
			if(Util.isEmpty(typeValue)) {//为空时默认为正常
				typeValue = "1";
			}
			
			// A mother with show type 1 sees only a coloured risk label, never the number.
			if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER && mShowType == 1) {
				if(typeValue.equals("2")) {
					holder.type.setText(R.string.high_result_text);
					holder.type.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_warn));  
					holder.type.setTextSize(16);
				}
				else if(typeValue.equals("3")) {
					holder.type.setText(R.string.higher_result_text);
					holder.type.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_seriousness));
					holder.type.setTextSize(18);
				}
				else {
					holder.type.setText(R.string.normal_result_text);
					holder.type.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_safe));
					holder.type.setTextSize(14);
				}
			}
			else {
				// Re-read per row, so a unit change made anywhere shows on the next bind.
				spUserSet = getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
				bIsMgdL = spUserSet.getBoolean(Constants.IsMgdL, true);	
				
				if(bIsMgdL) {//毫克/分升
					String value = "";
					// JaundiceValue must be a numeric string. Example: serum 171 μmol/L → 171/17.1
					// = 10.0 → round(100)/10 = 10.0 mg/dL; other types are treated as mg/dL, so
					// 12.34 → round(123.4)/10 = 12.3.
					if("1".equals(item.MeasurementType)) {//血清值为μmol/L，除以17.1换算为mg/dL，保留一位小数
						value = String.valueOf(Math.round(Float.valueOf(item.JaundiceValue) / (float)17.1 * 10)/10f);
					}
					else {
						value = String.valueOf(Math.round(Float.valueOf(item.JaundiceValue) * 10)/10f);
					}
					
					holder.type.setText(value + " mg/dL");
				}
				else {
					String value = "";
					if("1".equals(item.MeasurementType)) {//血清值本身为μmol/L，保留一位小数
						value = String.valueOf(Math.round(Float.valueOf(item.JaundiceValue) * 10)/10f);
					}
					else {
						// Example: 10 mg/dL × 17.1 = 171.0 μmol/L, rounded to one decimal.
						value = String.valueOf(Math.round(Float.valueOf(item.JaundiceValue) * (float)17.1 * 10)/10f);
					}
					holder.type.setText(value + " μmol/L");
				}
				// Colour and size follow the risk level even when the number is shown.
				setColor(holder.type, typeValue);
			}
			
			// Types "0" and "1" keep the tap link. Type "2" shows a body-position label for
			// positions 1–3 and a blank label for other positions. Any other type shows a blank
			// label with no link.
			Boolean bCanShowPhoto = true;
			String type = "";
			if("2".equals(item.MeasurementType)) {
				bCanShowPhoto = false;
				switch (item.Position) {
				case 1://头
					type = getString(R.string.position_head);
					break;
				case 2://脸
					type = getString(R.string.position_face);
					break;
				case 3://胸腹
					type = getString(R.string.position_chest);
					break;
				}
			}
			else if("1".equals(item.MeasurementType)) {
				type = getString(R.string.blood);
			}
			else if("0".equals(item.MeasurementType)) {
				type = getString(R.string.percutaneous);
			}
			else {
				bCanShowPhoto = false;
			}
			
			holder.value.setText(type);
			if (item.isShowTitle) {
				holder.lineLeft.setVisibility(View.VISIBLE);
			} else {
				holder.lineLeft.setVisibility(View.INVISIBLE);
			}
			// Only doctors get a styled label that may be tappable; rows for mothers are never
			// given a listener.
			if(mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {//是医生角色
				if(bCanShowPhoto) {
					holder.value.setClickable(!Util.isEmpty(item.MeasurementType));
					// A new Click is bound on every bind, so a recycled row always opens its
					// current Value.
					holder.value.setOnClickListener(new Click(item));
					holder.value.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.blue_bg));
				}
				else {
					holder.value.setClickable(false);
					holder.value.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_system_font_light));
				}
			}
			
			return convertView;
		}


		/**
		 * Resets to the safe colour at 14sp, then applies "1", "2" or "3" at 14, 16 or 18sp; an
		 * empty or unknown value keeps the safe style.
		 */
		public void setColor(TextView tv, String typeValue) {
			tv.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_safe));
			tv.setTextSize(14);
			//typeValue为空时默认为1-正常(3个档次：1、2、3->正常、危险、异常)
			if(!Util.isEmpty(typeValue)) {
				if(typeValue.equals("1")) {
					tv.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_safe));
					tv.setTextSize(14);
				}
				else if(typeValue.equals("2")) {
					tv.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_warn));
					tv.setTextSize(16);
				}
				else if(typeValue.equals("3")) {
					tv.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_seriousness));
					tv.setTextSize(18);
				}
				else {
					tv.setTextColor(JaundiceStatisticsActivity.this.getResources().getColor(R.color.color_safe));
					tv.setTextSize(14);
				}
			}

		}
		
		/**
		 * Caches the row's child views in the row's tag, so findViewById runs only when a row is
		 * inflated.
		 */
		private class ViewHolder {
			LinearLayout titleLayout;
			TextView year;
			TextView month;
			TextView day;
			TextView subDay;
			TextView time;
			TextView type;
			TextView value;
			View line;
			View lineLeft;
		}
	}

	/**
	 * Opens JaundiceActivity for one row. The row's Value goes as the Serializable "Item" extra.
	 */
	public class Click implements View.OnClickListener {
		private Value value;

		public Click(Value v) {
			value = v;
		}

		@Override
		public void onClick(View v) {
			// The check stops rows later marked non-clickable from opening, even though they still
			// hold an older listener.
			if (v.isClickable()) {
				// Ensures the list is refetched when the detail screen returns.
				mIsAddJaundiceRecord = true;
				Intent i = new Intent(JaundiceStatisticsActivity.this, JaundiceActivity.class);
				i.putExtra("Item", value);
				i.putExtra("backTitle", R.string.activity_jaundice_statist_title);
				startActivity(i);
			}
		}
	}

	/**
	 * One display row: a copy of a server record plus the day title and header flag. It is
	 * Serializable so it can travel as an Intent extra.
	 */
	public static class Value implements Serializable {
		/**
		 * A fixed id keeps serialized rows readable by the screen that receives them.
		 */
		private static final long serialVersionUID = 1L;
		public String title ;
		public boolean isShowTitle = false;
		
	  	public String JaundiceInfoId;	   	
	  	public String BabyInfoId;	   	
	  	public String PhotoUrl;
	  	public String ClientPhotoUrl;	   
	  	public int Position;
	  	public String MeasurementType; 	   
	  	public String JaundiceValue;
	  	public String Risk;	   	
	  	public String Bilirubin;	   	
	  	public String DoctorInfoId;
	  	public String CreateTime;	   
	  	public String ParentId;
	  	public String UserType;	 
	  	public String RecordDate;
	  	public String RecordTime;
	}
}
