/*
 * Shows a paged feeding history for one baby, newest dates first, grouped under date headers, with
 * swipe-to-delete for the mother role. onActivityCreated runs initControl to reset paging and wire
 * the list, then initializ to request page 1. Later pages come from the list's load-more callback.
 * Both kinds of request share mAsyncHttpResponseHandler, which appends each page to
 * mResultValueList. ItemAdapter rebuilds the public mConvertList from that list as sorted display
 * rows. The delete handler edits both lists in place, and a failed delete or a retry event resets
 * everything and reloads from page 1.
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
import com.sytetec.nuzad.http.item.HistoryFoodListItem.ResultValue;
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

public class HistoryFoodFragment extends Fragment implements UIEventListener
{
	private Activity mAttach = null;
	private View mContainer = null;
	private PullToRefreshSwipeMenuListView mListView = null;
	private ItemAdapter mAdapter = null;
	/**
	 * Raw server items gathered across pages in arrival order; mConvertList is the sorted display
	 * copy that ItemAdapter derives from it.
	 */
	private List<ResultValue> mResultValueList = null;
	private ProgressListBar mProgressListBar;

	/**
	 * The 1-based page to request next; it grows only when a page is accepted, so load-more asks
	 * for the page after the last one stored.
	 */
	private int mPageIndex = 1;
	
	private RequestHandle mRequestHandle;
	
	private HttpController mHttpController;
	
	private Controller mController;
	
	private MobileApplication mApp;
	
	private BabyInfoItem mItem;
	
	private Calendar mCalendar = Calendar.getInstance();
	private String mCurrentDate;
	private String mCurrentDay;
	
	/**
	 * Set once a page returns fewer than 15 items; from then on every page response is dropped in
	 * onSuccess.
	 */
	private boolean mIsLast = false;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mAttach = activity;
		mApp = (MobileApplication) mAttach.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		// The baby comes from the launching intent's "Item" extra, else from the application; if
		// both are null, initializ and onLoadMore send nothing.
		mItem = (BabyInfoItem) mAttach.getIntent().getSerializableExtra("Item");
		if(mItem == null)
		{
			mItem = mApp.getBabyInfo();
		}
		mCurrentDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar);
		// The text after the last dash of the yyyy-MM-dd string, that is, the two-digit day of the
		// month.
		mCurrentDay = mCurrentDate.substring(mCurrentDate.lastIndexOf("-") + 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_history_food_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Order matters: initControl resets mPageIndex and mIsLast before initializ asks for page
		// 1.
		initControl();
		initializ();
	}

	private void initControl()
	{
		mContainer = getView();
		mPageIndex = 1;
		// Emptying mConvertList and notifying the old adapter blanks the list until the first page
		// creates a fresh adapter.
		if (mAdapter != null)
		{
			mConvertList.clear();
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = null;
		mIsLast = false;
		
		mListView = (PullToRefreshSwipeMenuListView) mContainer.findViewById(R.id.list2);

		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);

		// Only the mother role gets the swipe menu and its single delete button at index 0; other
		// roles can only scroll and load more.
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER)
		{
			SwipeMenuCreator creator = new SwipeMenuCreator()
			{
				@Override
				public void create(SwipeMenu menu)
				{
					SwipeMenuItem openItem = new SwipeMenuItem(mAttach.getApplicationContext());
					openItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
					openItem.setWidth(Util.dip2px(mAttach, 90));
					openItem.setTitle(getString(R.string.btn_delete_txt));
					openItem.setTitleSize(18);
					openItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(openItem);
				}
			};
			mListView.setMenuCreator(creator);

			mListView
					.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener()
					{
						@Override
						public void onMenuItemClick(int position, SwipeMenu menu, int index)
						{
							switch (index)
							{
								case 0:
									// Guards against a position that no longer exists after the
									// list was rebuilt or shrunk.
									if(position<mConvertList.size())
									{
										final int tempFeedInfoId = mConvertList.get(position).FeedInfoId;
										// If the removed row carried its date header, the next row
										// takes it over, so the header stays visible without
										// rebuilding the rows.
										if(mConvertList.get(position).isShowTitle)
										{
											if((position + 1)<mConvertList.size())
											{
												mConvertList.get(position + 1).isShowTitle = true;
											}
										}	
										// The source item is found by its id, since the display
										// list is sorted. The row goes before the request is sent,
										// the toast follows success, and a failure reloads the list.
										for (int i = 0; i < mResultValueList.size(); i++)
										{
											if (mResultValueList.get(i).FeedInfoId == tempFeedInfoId)
											{
												mResultValueList.remove(i);
												break;
											}
										}
										mConvertList.remove(position);
										mAdapter.notifyDataSetChanged();
										
										RequestParams requestParams = new RequestParams();
										requestParams.put("feedinfoid", tempFeedInfoId);
										HttpPostRequest.post(mAttach, "FeedInfos.feedinfodelete", requestParams.toString(), new AsyncHttpResponseHandler()
										{

											@Override
											public void onSuccess(int arg0, Header[] arg1, byte[] arg2)
											{
												try
												{
													// A ResultType of 1 means the server deleted the
													// record; any other value, or a parse exception,
													// falls through to onFailure.
													if (Integer.valueOf(new JSONObject(new String(arg2)).getString("ResultType")) == 1)
													{
														Toast.makeText(mAttach, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
														return;
													}
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
												onFailure(arg0, arg1, arg2, null);
											}

											@Override
											public void onFailure(int arg0, Header[] arg1, byte[] arg2,
													Throwable arg3)
											{
												Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
												// The row is already gone locally, so a failure
												// reloads from page 1 to resync with the server; the
												// getView check skips this once the view is
												// destroyed.
												if (getView() != null)
												{
													initControl();
													initializ();
												}
											}
										});
									}
									break;
							}
						}
					});

			mListView.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener()
			{

				@Override
				public void onSwipeStart(int position)
				{
				}

				@Override
				public void onSwipeEnd(int position)
				{
				}
			});
		}

		mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener()
		{
			@Override
			public void onRefresh()
			{

			}

			@Override
			public void onLoadMore()
			{
				// Asks for mPageIndex with the same parameters as initializ; the shared handler
				// appends the result, so pages arrive in order only if each reply lands before the
				// next request.
				if(mItem == null)
				{
					return;
				}
				
				RequestParams requestParams = new RequestParams();
				// This page size must match the 15 in the handler's last-page test.
				requestParams.put("PageSize", 15);
				requestParams.put("PageIndex", mPageIndex + "");
				requestParams.put("BabyInfoId", mItem.BabyInfoId);
				HttpPostRequest.post(mAttach, "FeedInfos.FeedInfoPageing",
						requestParams.toString(), mAsyncHttpResponseHandler);
			}
		});
	}

	private void initializ()
	{
		if(mItem == null)
		{
			return;
		}
		
		// Emptying the stored items makes the page-1 reply replace them rather than add to them.
		if(mResultValueList != null)
		{
			mResultValueList.clear();
		}
		
		mProgressListBar = (ProgressListBar) mContainer.findViewById(R.id.progressbar2);

		RequestParams requestParams = new RequestParams();
		requestParams.put("PageSize", 15);
		requestParams.put("PageIndex", mPageIndex + "");
		requestParams.put("BabyInfoId", mItem.BabyInfoId);
		// The shared handler closes this bar on success or failure, including for load-more
		// replies.
		mProgressListBar.show();
		HttpPostRequest.post(mAttach, "FeedInfos.FeedInfoPageing",
				requestParams.toString(), mAsyncHttpResponseHandler);
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler()
	{

		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody)
		{
			// close(true) marks success; onFailure calls close(false) instead.
			mProgressListBar.close(true);
			if (responseBody == null)
			{
				Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			String returnData = null;
			try
			{
				returnData = new String(responseBody);
				JSONObject jobj = new JSONObject(returnData);
				String resultType = jobj.getString("ResultType");
				int iRet = Integer.valueOf(resultType);
				if (1 == iRet)
				{
					if(mResultValueList == null)
					{
						mResultValueList = new ArrayList<ResultValue>();
					}
					String str_JsonArray = jobj.getString("ResultValue");
					List<ResultValue> items = (List<ResultValue>) Json.JsonToObject(str_JsonArray,
							new TypeToken<List<ResultValue>>(){}.getType());
					
					// Pages that arrive after the last one was seen are dropped without touching
					// mPageIndex.
					if(mIsLast)
					{
						return;
					}
					
					// A full page of 15 leaves more to load; a page of 7 marks the end, yet it is
					// still counted and appended.
					if(items.size()<15)
					{
						mIsLast = true;
					}
					++mPageIndex;
					mResultValueList.addAll(items);
					// The adapter is created on the first non-empty page, so an empty page 1
					// leaves the list with no adapter.
					if(mResultValueList.size()>0)
					{
						if(mAdapter == null)
						{
							mAdapter = new ItemAdapter();
							mListView.setAdapter(mAdapter);
						}
						else
						{
							mAdapter.notifyData();
						}
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
				final Throwable error)
		{
			mProgressListBar.close(false);
		}
	};
	
	private class ViewHolder
    {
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
	
	/**
	 * Shared by the adapter and the delete handler; each row maps to a Value by position.
	 */
	public List<Value> mConvertList = new ArrayList<Value>();
	private class ItemAdapter extends BaseAdapter
	{
        public ItemAdapter(){
        	AddDatatoList();
        }
        
        public void notifyData(){
        	AddDatatoList();
        	notifyDataSetChanged();
        }
        
        /**
         * Rebuilds every display row from mResultValueList, so it runs whenever pages are added,
         * both on construction and from notifyData.
         */
        private void AddDatatoList()
        {
        	mConvertList.clear();
        	Value value = null;
        	for (int i = 0; i < mResultValueList.size(); i++)
    		{
        		ResultValue item = mResultValueList.get(i);
        		value = new Value();
        		value.FeedInfoId = item.FeedInfoId;
        		value.BabyInfoId = item.BabyInfoId;
        		value.FeedType = item.FeedType;
        		value.CreateTime = item.CreateTime;
        		value.FeedTime = item.FeedTime;
        		value.FeedValue = (int)item.FeedValue;
        		value.Status = item.Status;
        		// The title keeps the first ten characters of CreateTime, the yyyy-MM-dd part;
        		// shorter strings are used as they are.
        		int strLen = item.CreateTime.length();
        		String tempStr = item.CreateTime;
        		if (strLen > 10)
        		{
        			tempStr = tempStr.substring(0, 10);
        		}
        		value.title = tempStr;
        		if(i == 0)
        		{
        			value.isShowTitle = true;
        		}
        		else
        		{
        			if(!TextUtils.equals(mResultValueList.get(i-1).CreateTime.length() > 10 ? 
        					mResultValueList.get(i-1).CreateTime.substring(0, 10) : mResultValueList.get(i-1).CreateTime, value.title))
        			{
        				value.isShowTitle = true;
        			}
        		}	
        		mConvertList.add(value);
    		}
        	
        	// Collections.sort is stable, so rows from the same day keep server order while days
        	// run newest first. Header flags are then recomputed because the flags set above
        	// follow the unsorted order.
        	Collections.sort(mConvertList, BY_DATE);
        	for (int i = 0; i < mConvertList.size(); i++)
        	{
        		// For titles A, A, B in sorted order, the flags come out true, false, true: one
        		// header per day.
        		mConvertList.get(i).isShowTitle = i == 0
        				|| !TextUtils.equals(mConvertList.get(i - 1).title, mConvertList.get(i).title);
        	}
        }

		@Override
		public int getCount()
		{
			return mConvertList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mConvertList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is only the position, so it changes when rows are deleted or re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows reuse their ViewHolder, so every field below is set again for each
			// position and no stale state is left behind.
			ViewHolder holder;
			View v = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				v = LayoutInflater.from(mAttach).inflate(R.layout.list_item_history_food, parent, false);
				holder.month = (TextView) v.findViewById(R.id.tv_month);
				holder.day = (TextView) v.findViewById(R.id.tv_day);
				holder.subDay = (TextView) v.findViewById(R.id.tv_subday);
				holder.titleLayout = (LinearLayout) v.findViewById(R.id.title_layout);
				holder.time = (TextView)v.findViewById(R.id.tv_time);
				holder.type = (TextView)v.findViewById(R.id.tv_type);
				holder.value = (TextView)v.findViewById(R.id.tv_value);
				holder.line = v.findViewById(R.id.divider);
				holder.lineLeft = v.findViewById(R.id.date_divider);
				
				v.setTag(holder);
			}
			else
			{
				v = convertView;
				holder = (ViewHolder) convertView.getTag();
			}
			
			Value item = mConvertList.get(position);
			// Taking characters 8–10 for the day and 5–7 for the month assumes a title of at least
			// ten characters in yyyy-MM-dd form.
			String day = item.title.substring(8, 10);
			String month = item.title.substring(5, 7);
			holder.month.setText(month +getString(R.string.month));
			holder.day.setText(day +getString(R.string.day));
			if(item.isShowTitle)
			{
				holder.lineLeft.setVisibility(View.VISIBLE);
				holder.titleLayout.setVisibility(View.VISIBLE);
				String textStr = null;
				if (!Util.isEmpty(item.title))
				{
					// A difference of 0, 1 or 2 maps to the today, yesterday and day-before string
					// resources. Other values below 5, such as 3, become the number plus a fixed
					// suffix. Larger values show no label.
					int dateTime = Util.dateDiff(item.title);
					if (dateTime == 0)
					{
						textStr = getString(R.string.today);
					}
					else if (dateTime == 1)
					{
						textStr = getString(R.string.yesterday);
					}
					else if (dateTime == 2)
					{
						textStr = getString(R.string.before_yesterday);
					}
					else if (dateTime < 5)
					{
						textStr = dateTime + "天前";
					}
				}
				
				if (textStr != null)
				{
					holder.subDay.setVisibility(View.VISIBLE);
					holder.subDay.setText(textStr);
				}
				else
				{
					// Clearing the label matters because a recycled row may still hold text from
					// another day.
					holder.subDay.setVisibility(View.GONE);
					holder.subDay.setText(null);
				}
			}
			else
			{
				holder.lineLeft.setVisibility(View.GONE);
				holder.titleLayout.setVisibility(View.GONE);
			}
			String strTime = item.FeedTime;
			// A four-character time gets a leading zero, so 9:30 becomes 09:30 and lines up with
			// five-character times.
			if(strTime.length() == 4)
			{
				strTime = "0"+strTime;
			}
			holder.time.setText(strTime);
			// Feed type 0 shows the breast-milk label with the duration unit; any other type shows
			// the feeder label with mL.
			holder.type.setText(item.FeedType == 0 ? getString(R.string.breast_milk) : getString(R.string.feeder));
			holder.value.setText(item.FeedValue+(item.FeedType == 0 ? getString(R.string.activity_lactation_record_default_duration_unit) : "mL"));
			
			return v;
		}
		
		/**
		 * Compares the yyyy-MM-dd titles with later dates first; if a title fails to parse, it
		 * returns -1 and puts o1 before o2.
		 */
		public final Comparator<Value> BY_DATE = new Comparator<Value>() {
			public int compare(Value o1, Value o2) {
				try
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
							Locale.ENGLISH);
					Date date_o1 = format.parse(o1.title);
					Date date_o2 = format.parse(o2.title);
					return date_o2.compareTo(date_o1);
				} catch (Exception e)
				{
					e.printStackTrace();
					return -1;
				}
			}
		};
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The retry event is received only while the fragment is resumed; onPause removes the
		// listener.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();	
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void handleUIEvent(Message msg)
	{
		switch (msg.what)
		{
			case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
				// A retry runs the same full reset and page-1 load as onActivityCreated.
				initControl();
				initializ();
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * One display row: the server fields with FeedValue cut to an int, plus the derived date title
	 * and header flag.
	 */
	public static class Value{
		public int FeedInfoId;
		public int BabyInfoId;
		public int FeedType;
		public String FeedTime;
		public String CreateTime;
		public int FeedValue;
		public int Status;
		public String title;
		/**
		 * True only on the first row of each date group after sorting; the adapter uses it to show
		 * the date header and its left divider.
		 */
		public boolean isShowTitle = false;	
	}
}
