/*
 * Shows a baby's growth records as a paged list grouped by date, newest date first, fetched 15 at
 * a time from "GrowthInfos.GrowthInfoPageing". onAttach picks the baby from the intent's "Item"
 * extra, falling back to the application's stored baby. onActivityCreated resets paging and sends
 * the first request, and pull-to-load-more sends later pages through the same response handler.
 * Each response is appended to mResultValueList, which ItemAdapter copies, sorts and flags into
 * mConvertList for display. Users in the mother role can swipe a row to delete it, and a failed
 * delete or a retry event reloads everything from page 1.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.HistoryWeightListItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.SwipeMenu;
import com.handmark.pulltorefresh.library.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.SwipeMenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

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

public class HistoryWeightFragment extends Fragment implements UIEventListener {
	
	private Activity mAttach = null;
	
    private MobileApplication mApp = null;
	
	private View mContainer = null;
	
	private PullToRefreshSwipeMenuListView mListView = null;
	
	private ItemAdapter mAdapter = null;
	
	private ProgressListBar mProgressListBar = null;
	
	/**
	 * Raw records gathered across all loaded pages; it stays null until the first successful
	 * response and is the source ItemAdapter rebuilds mConvertList from.
	 */
	private List<HistoryWeightListItem.ResultValue> mResultValueList = null;
	
	// 访问接口相关
	private RequestHandle mRequestHandle = null;
	private Controller mController = null;
	private HttpController mHttpController = null;
	/**
	 * Next page number to request; initControl sets it to 1 and each accepted page response
	 * increments it, so after the first page it is 2.
	 */
	private int mPageIndex = 0;
	
	private Calendar mCalendar = Calendar.getInstance();
    private String mCurrentDate, mCurrentDay;
	
	/**
	 * Set when a page returns fewer than 15 records; after that, responses are discarded until
	 * initControl clears it.
	 */
	private boolean mIsLast = false; // 是否是最后一页
	
	/**
	 * Display rows in sorted order; positions reported by the list view, such as in swipe delete,
	 * index into this list and not into mResultValueList.
	 */
	public List<Value> mConvertList = new ArrayList<Value>();
	
	/**
	 * Baby whose records are listed; while it is null, initializ and onLoadMore send no request.
	 */
	private BabyInfoItem mItem = null;
	
	/**
	 * Shared by the initial load and every load-more request, so both paths advance the same page
	 * counter and end-of-list flag.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] arg2) {
			// The progress bar is closed first, so a null body or a ResultType other than 1 still
			// ends the loading state.
			mProgressListBar.close(true);
			if (arg2 == null) {
				/* 信息获取失败 */
				Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
			} else {
				try {
					String content = new String(arg2);
					JSONObject result = new JSONObject(content);
					int iResultType = Integer.valueOf(result.getString("ResultType"));
					// Only ResultType 1 carries data; any other value leaves the list and page
					// counter unchanged.
					if(iResultType == 1){
						if(mResultValueList == null){
							mResultValueList = new ArrayList<HistoryWeightListItem.ResultValue>();
						}
						
						// The TypeToken supplies the generic list type so the JSON array converts
						// to a list of ResultValue.
						List<HistoryWeightListItem.ResultValue> temp = (List<HistoryWeightListItem.ResultValue>) Json.JsonToObject(result.getString("ResultValue"), 
								new TypeToken<List<HistoryWeightListItem.ResultValue>>() {}.getType());
						
						// Once the last page has been seen, later responses are dropped before
						// they touch the page counter or the list.
						if(mIsLast) {
							return;
						}
						
						// A page shorter than the page size ends paging: 15 records keeps loading,
						// while 9 records sets mIsLast after they are appended.
						if (temp.size() < 15) {
							mIsLast = true;
						}
						
						mPageIndex++;
						
						mResultValueList.addAll(temp);
						if(mResultValueList.size() > 0) {
							// The adapter is created on the first non-empty result; initControl
							// nulls it, so after a reset the first page builds a fresh adapter and
							// attaches it to the list.
							if(mAdapter == null) {
								mAdapter = new ItemAdapter();
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyData();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
			// Failure leaves mPageIndex untouched, so the next load-more asks for the same page
			// again.
			mProgressListBar.close(false);
		}
	};
	
	/**
	 * 重写Fragment生命周期
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.mAttach = activity;
		this.mApp = (MobileApplication) activity.getApplication();
		this.mController = this.mApp.getController();
		this.mHttpController = this.mController.getHttpController();
		
		mItem = (BabyInfoItem) mAttach.getIntent().getSerializableExtra("Item");
    	if(mItem == null) {
    		mItem = mApp.getBabyInfo(); 
    	}
    	
		// mCurrentDay is the text after the last '-', the two-digit day of the month.
		mCurrentDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar); 
		mCurrentDay = mCurrentDate.substring(mCurrentDate.lastIndexOf("-")+1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history_weight_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initControl must run first: it sets mContainer, which initializ uses to find the
		// progress bar, and resets the page index to 1.
		initControl();
		initializ();
	}
	
	/**
	 * Resets the list to page 1, clears the display rows and the adapter, and wires the list's
	 * listeners; retry and failed deletes call it again, so the listeners are set again each time.
	 */
	private void initControl() { 
    	mContainer = getView();
    	mPageIndex = 1;
    	if(this.mAdapter != null) {
    		mConvertList.clear();
    		this.mAdapter.notifyDataSetChanged();
    	}
    	this.mAdapter = null;
		this.mIsLast = false;
		mListView = (PullToRefreshSwipeMenuListView) mContainer.findViewById(R.id.list4);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
    	
		// Swipe-to-delete is installed only for the mother role; other roles get no swipe menu.
		if(mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			// 滑动删除
	    	SwipeMenuCreator creator = new SwipeMenuCreator() {
				
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(mAttach.getApplicationContext());
					
					deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
					// The 90 dp button width is converted to pixels for the screen density.
					deleteItem.setWidth(Util.dip2px(mAttach, 90.0F));
					deleteItem.setTitle(getString(R.string.btn_delete_txt));
					deleteItem.setTitleSize(18);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(deleteItem);
				}
			};
			mListView.setMenuCreator(creator);
			
			// listener item click event
			mListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
				
				@Override
				public void onMenuItemClick(int position, SwipeMenu menu, int index) {
					// Index 0 is the only menu item, the delete button added by the creator above.
					switch(index) {
						case 0: {
							// Ignores a position that no longer exists after the list has shrunk.
							if(position < mConvertList.size()) {
								int mGrowthInfoId = mConvertList.get(position).GrowthInfoId;
								// If the removed row carried the date header, the next row takes
								// the header so the rest of that date group keeps its title.
								if(mConvertList.get(position).isShowTitle) {
									if((position+1) < mConvertList.size()) {
										mConvertList.get(position + 1).isShowTitle = true;
									}
								}
								// The row is removed before the server request is sent. The server's
								// reply decides which toast is shown.
								for(int i = 0; i < mResultValueList.size(); i++) {
									// The raw record is removed by id as well, because notifyData
									// on a later page load rebuilds mConvertList from
									// mResultValueList and would bring the row back.
									if(mResultValueList.get(i).GrowthInfoId == mGrowthInfoId) {
										mResultValueList.remove(i);
										break;
									}
								}
								mConvertList.remove(position);
								mAdapter.notifyDataSetChanged();
								
								RequestParams rp = new RequestParams();
								rp.put("GrowthInfoid", mGrowthInfoId);
								HttpPostRequest.post(mAttach, "GrowthInfos.GrowthInfodelete", rp.toString(), new AsyncHttpResponseHandler() {
									
									@Override
									public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
										try {
											// A parse error or a ResultType other than 1 falls
											// through to onFailure with a null Throwable.
											if(Integer.valueOf(new JSONObject(new String(arg2)).getString("ResultType")) == 1) {
												Toast.makeText(mAttach, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
												return;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										onFailure(arg0, arg1, arg2, null);
									}
									
									@Override
									public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
										Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
										// The fragment's view may be gone when the reply arrives;
										// if it still exists, the whole list reloads from page 1
										// to match the server again.
										if(getView() != null) {
											initControl();
											initializ();
										}
									}
								});
							}
							break;
						} 
					}
				}
			});
			
			// set SwipeListener
			mListView.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {
				
				@Override
				public void onSwipeStart(int position) {
					// swipe start
				}
				
				@Override
				public void onSwipeEnd(int position) {
					// swipe end
				}
			});
		}
    	
		mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
			}
			
			@Override
			public void onLoadMore() {
				// Later pages use the same request shape as initializ, with the page number held
				// in mPageIndex.
				if(mItem == null) return; 
				
		    	RequestParams rp = new RequestParams();
		    	rp.put("PageSize", 15);
		    	rp.put("PageIndex", "" + mPageIndex);
		    	rp.put("BabyInfoId", mItem.BabyInfoId);
		    	
		    	HttpPostRequest.post(mAttach, "GrowthInfos.GrowthInfoPageing", rp.toString(), mAsyncHttpResponseHandler);
			}
		});
	}
	
	/**
	 * Starts the first page request: clears the gathered records, binds and shows the progress
	 * bar, and posts page mPageIndex, which is 1 after initControl.
	 */
	private void initializ() {
		if(mItem == null) return; 
		
		// The list is null before the first response; clearing it keeps the same list object that
		// the adapter reads.
		if(mResultValueList != null) {
			mResultValueList.clear();
		}
		
		mProgressListBar = (ProgressListBar) mContainer.findViewById(R.id.progressbar4);
		
		RequestParams rp = new RequestParams();
    	rp.put("PageSize", 15);
    	rp.put("PageIndex", "" + mPageIndex);
    	rp.put("BabyInfoId", mItem.BabyInfoId);
    	
    	mProgressListBar.show();
    	HttpPostRequest.post(mAttach, "GrowthInfos.GrowthInfoPageing", rp.toString(), mAsyncHttpResponseHandler);
	}
	
    
	@Override
	public void onResume() {
		super.onResume();
		// Retry events reach this fragment only while it is resumed, because onPause unregisters
		// the same listener.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
    @Override
    public void handleUIEvent(Message msg) {
        switch(msg.what) {
        	// Retry repeats the same reset-and-load sequence used at startup.
        	case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY: {
        		initControl();
        		initializ();
            }
        }
    }
	
	/**
	 * Adapter over mConvertList; each rebuild converts all of mResultValueList, so rows from
	 * earlier pages are re-created rather than appended.
	 */
	private class ItemAdapter extends BaseAdapter {

		
		private class ViewHolder {
			TextView month;
			TextView day;
			TextView subDay;
			LinearLayout titleLayout;
			
			TextView time;
			TextView type;
			TextView value;
			View line;
			View lineLeft;
		}
		
		public ItemAdapter() {
			AddDatatoList();
		}
		
		/**
		 * Called after each new page: rebuilds every row and then has the list redraw.
		 */
		public void notifyData()
	    {
			AddDatatoList();
	        notifyDataSetChanged();
	    }
		
		/**
		 * Converts each raw record to a Value, using the first 10 characters of CreateTime as its
		 * date title, then sorts newest date first and sets header flags in display order.
		 */
		private void AddDatatoList() {
			mConvertList.clear();
			for(int i = 0; i < mResultValueList.size(); i++) {
				HistoryWeightListItem.ResultValue rv = mResultValueList.get(i);
				
				Value value = new Value();
				value.GrowthInfoId = rv.GrowthInfoId;
				value.Height = rv.Height;
				value.Weight = rv.Weight;
				value.BMI = rv.BMI;
				value.HeadCircumference = rv.HeadCircumference;
				value.BodyTemperature = rv.BodyTemperature;
				value.BabyInfoId = rv.BabyInfoId;
				value.GrowthTime = rv.GrowthTime;
				value.CreateTime = rv.CreateTime;
				value.Status = rv.Status;
				
			    // A CreateTime such as "yyyy-MM-dd HH:mm:ss" is cut to "yyyy-MM-dd"; strings of 10
			    // characters or fewer are kept whole, and CreateTime must not be null.
			    int lenth = rv.CreateTime.length();
			    String mIsDate = rv.CreateTime;
			    if(lenth > 10)  {
			    	mIsDate = mIsDate.substring(0, 10);
			    }
			    
				value.title = mIsDate;
				// A header shows on the first row and wherever the date differs from the previous
				// row. The flags are recomputed after the sort below to follow display order.
				if(i == 0) {
					value.isShowTitle = true;
				} else {
					if(TextUtils.equals(
							mResultValueList.get(i-1).CreateTime.length() > 10 ? 
									(mResultValueList.get(i-1).CreateTime.substring(0, 10)) :
									(mResultValueList.get(i-1).CreateTime), 
							value.title)) {
						// 同一天
					} else {
						value.isShowTitle = true;
					}
				}
				
				mConvertList.add(value);
			}
			
			Collections.sort(mConvertList, BY_DATE);
			for(int i = 0; i < mConvertList.size(); i++) {
				mConvertList.get(i).isShowTitle = i == 0 || !TextUtils.equals(mConvertList.get(i-1).title, mConvertList.get(i).title);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View row = convertView;
			
			if(convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(mAttach);
				row = inflater.inflate(R.layout.list_item_history_weight, parent, false);
				
				holder.month = (TextView) row.findViewById(R.id.tv_month);
	    		holder.day = (TextView) row.findViewById(R.id.tv_day);
	    		holder.subDay = (TextView) row.findViewById(R.id.tv_subday);
				holder.titleLayout = (LinearLayout) row.findViewById(R.id.title_layout);
				
				holder.time = (TextView) row.findViewById(R.id.tv_time);
				holder.type = (TextView) row.findViewById(R.id.tv_type);
				holder.value = (TextView) row.findViewById(R.id.tv_value);
				holder.line = row.findViewById(R.id.divider);
				holder.lineLeft = row.findViewById(R.id.date_divider);
				
				row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}
			
			Value item = mConvertList.get(position);
    		
			// Expects a yyyy-MM-dd title: characters 5 to 7 are the month and 8 to 10 the day, so
			// a title shorter than 10 characters throws here.
			String mIsDay = item.title.substring(8, 10); // dd
        	String mIsMonth = item.title.substring(5, 7); // MM
        	
        	holder.month.setText(mIsMonth + getString(R.string.month)); // MM
        	holder.day.setText(mIsDay + getString(R.string.day));  // dd
        	
			// Header rows show the left divider, the title layout and a relative-day label; other
			// rows hide both.
			if(item.isShowTitle) {
				holder.lineLeft.setVisibility(View.VISIBLE);
				holder.titleLayout.setVisibility(View.VISIBLE);
				
				String subDay = null;
				// 判断创建时间与当前时间差别
				if(!Util.isEmpty(item.title)) {
					int date_diff = Util.dateDiff(item.title);
					// dateDiff results 0, 1 and 2 get named labels; other values below 5 become
					// "<n>天前", for example 3 gives "3天前"; 5 or more shows no label.
					switch(date_diff) {
						case 0:  subDay = getString(R.string.today); break;
						case 1:  subDay = getString(R.string.yesterday); break;
						case 2:  subDay = getString(R.string.before_yesterday); break;
						default:
							if(date_diff < 5) {
								subDay = date_diff + "天前"; 
							}
							break;
					}
				}

	        	// Recycled rows may still hold an earlier label, so it is cleared and hidden when
	        	// none applies.
	        	if (subDay != null) {
	        		holder.subDay.setVisibility(View.VISIBLE);
	        		holder.subDay.setText(subDay);
	        	} else {
	        		holder.subDay.setVisibility(View.GONE);
	        		holder.subDay.setText(null);
	        	}
			} else {
				holder.lineLeft.setVisibility(View.GONE);
				holder.titleLayout.setVisibility(View.GONE);
			}
			
			String growthTime = item.GrowthTime;
			// A 4-character GrowthTime gets a leading zero, so "9:30" becomes "09:30".
			if(growthTime.length() == 4) {
				growthTime = "0" + growthTime;
			}
			
			holder.time.setText(growthTime);
			// The type view shows the weight in kg and the value view shows the height in cm.
			holder.type.setText(item.Weight + "kg");
			holder.value.setText(item.Height + "cm");
			
			return row;
		}
		
		// 按日期降序排列
		public final Comparator<Value> BY_DATE = new Comparator<Value>() {
			// Parses both titles and compares them in reverse, so a later date sorts before an
			// earlier one; if either title fails to parse, the result is -1.
			@Override
			public int compare(Value e1, Value e2) {
		        try {  
		            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);//设置日期格式
		            Date date1 = df1.parse(e1.title);  
		            Date date2 = df1.parse(e2.title);  
		            return date2.compareTo(date1);
		        } catch (Exception e) {  
		            e.printStackTrace();  
		        } 
		        return -1;
			}
		};
	}
	
	/**
	 * A display row: the fields copied from a ResultValue, plus the date title and header flag
	 * that the adapter computes.
	 */
	public static class Value {
		public int GrowthInfoId;
		
		public float Height;
		public float Weight;
		public String BMI;
		public String HeadCircumference;
		public String BodyTemperature;
		public int BabyInfoId;
		public String GrowthTime;
		public String CreateTime;
		public int Status;
		public String title; // 日期
		public boolean isShowTitle = false; // 是否显示title UI
	}
}
