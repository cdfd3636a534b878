/*
 * Shows one baby's body temperature history as a list grouped by date, loaded from the server 15
 * records per page. The baby comes from the host activity's intent, or from the application if the
 * intent has none. initControl resets paging and wires the list, and initializ then requests a
 * page; the two are always called in that order. One shared response handler appends each page to
 * mResultValueList and creates or refreshes ItemAdapter. ItemAdapter rebuilds mConvertList, sorted
 * newest date first, with header flags. Mothers can swipe a row to delete it. A retry event, which
 * is only received while resumed, reloads everything from page 1.
 */
package com.sytetec.nuzad.ui.fragment;

import android.annotation.SuppressLint;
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
import com.sytetec.nuzad.http.item.HistoryTemperListItem;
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

@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
@SuppressLint({ "ViewHolder", "InflateParams", "SimpleDateFormat" })
public class HistoryTemperFragment extends Fragment implements UIEventListener {

	// Host activity captured in onAttach; it is the context for every request, toast and inflation
	// below.
	private Activity mAttach = null;

	private View mContainer = null;

	private PullToRefreshSwipeMenuListView mListView = null;

	// Baby whose records are listed; when it stays null, neither the first load nor load-more
	// sends any request.
	private BabyInfoItem mItem = null;
	private ItemAdapter mAdapter = null;
	// Raw records accumulated across pages in the order the server sent them, created on the first
	// successful page; ItemAdapter derives mConvertList from it.
	private List<HistoryTemperListItem.ResultValue> mResultValueList = null;
	// Next page number to request; it starts at 1 and advances only when a page is accepted by the
	// response handler.
	private int mPageIndex = 1;
	private Calendar mCalendar = Calendar.getInstance();
	// Set once a page returns fewer than 15 records; every response after that is discarded
	// unchanged.
	private boolean mIsLast = false;

	// Display rows whose indexes are list positions; the adapter and the swipe delete both read
	// it, and AddDatatoList rebuilds it.
	public List<Value> mConvertList = new ArrayList<Value>();

	private ProgressListBar mProgressListBar;
	private Controller mController;
	private HttpController mHttpController;
	private MobileApplication mApp;
	private RequestHandle mRequestHandle;
	private String mCurrentDate;
	private String mCurrentDay;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = activity;
		mApp = (MobileApplication) mAttach.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		// The intent extra wins; the application's baby info is only the fallback.
		mItem = (BabyInfoItem) mAttach.getIntent().getSerializableExtra("Item");
		if (mItem == null) {
			mItem = mApp.getBabyInfo();
		}
		mCurrentDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar);
		// Day-of-month text after the last hyphen, so a date ending in "-07" yields "07".
		mCurrentDay = mCurrentDate
				.substring(mCurrentDate.lastIndexOf("-") + 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history_temper_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initControl must run first because initializ reads mContainer, which initControl sets.
		initControl();
		initializ();
	}

	/**
	 * 初始化列表控件及其监听
	 */
	private void initControl() {
		mContainer = getView();
		// Reset paging so the next response is treated as page 1. Dropping the adapter makes the
		// next non-empty page create and attach a new one.
		mPageIndex = 1;
		if (mAdapter != null) {
			mConvertList.clear();
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = null;
		mIsLast = false;
		mListView = (PullToRefreshSwipeMenuListView) mContainer
				.findViewById(R.id.list3);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		// Only the mother role gets the swipe delete menu; other roles see the same list without
		// it.
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			// step 1. create a MenuCreator
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@Override
				public void create(SwipeMenu menu) {
					// set item background
					SwipeMenuItem item = new SwipeMenuItem(
							mAttach.getApplicationContext());
					item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
							0x25)));
					// set item width 90dp
					item.setWidth(Util.dip2px(mAttach, 90));
					item.setTitle(getString(R.string.btn_delete_txt));
					item.setTitleSize(18);
					item.setTitleColor(Color.WHITE);
					// add
					menu.addMenuItem(item);
				}
			};
			// set creator
			mListView.setMenuCreator(creator);
			mListView
					.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {

						@Override
						public void onMenuItemClick(int position, SwipeMenu menu,
								int index) {
							// The creator adds a single menu item, so index 0 is the delete
							// button.
							switch (index) {
							case 0:
								if (position < mConvertList.size()) {
									final int Id = mConvertList.get(position).BodyTemperatureInfoId;
									// If the removed row carried its date header, the next row
									// takes the header over so the remaining rows of that date
									// stay labelled.
									if (mConvertList.get(position).isShowTitle) {
										int nextPosition = position + 1;
										if (nextPosition < mConvertList.size()) {
											mConvertList.get(nextPosition).isShowTitle = true;
										}
									}
									// Both lists are trimmed before the delete request is sent.
									// The success toast waits for the reply, and a failed request
									// reloads the list from the server.
									for (int i = 0; i < mResultValueList.size(); i++) {
										// The raw record must go too, or the next rebuild from
										// mResultValueList would bring the row back.
										if (mResultValueList.get(i).BodyTemperatureInfoId == Id) {
											mResultValueList.remove(i);
											break;
										}
									}
									mConvertList.remove(position);
									mAdapter.notifyDataSetChanged();

									RequestParams params = new RequestParams();
									params.put("bodytemperatureinfoid", Id);
									HttpPostRequest
											.post(mAttach,
													"BodyTemperatureInfos.bodyTemperatureinfodelete",
													params.toString(),
													new AsyncHttpResponseHandler() {

														@Override
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] responseBody) {
															try {
																// A ResultType of 1 means success. Any other value,
																// a non-numeric ResultType or an unparsable body
																// falls through to onFailure below.
																if (Integer.valueOf(new JSONObject(new String(responseBody)).getString("ResultType")) == 1) {
																	Toast.makeText(mAttach,
																			R.string.delete_successful_txt,
																			Toast.LENGTH_SHORT).show();
																	return;
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
															onFailure(statusCode, headers, responseBody, null);
														}

														@Override
														public void onFailure(
																int statusCode,
																Header[] headers,
																byte[] responseBody,
																Throwable error) {
															Toast.makeText(mAttach,
																	R.string.activity_login_error_data,
																	Toast.LENGTH_SHORT).show();
															// Reload only while the fragment still has a view.
															// Restarting from page 1 restores the locally
															// removed row.
															if (getView() != null) {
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

			mListView
					.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {

						@Override
						public void onSwipeStart(int position) {
						}

						@Override
						public void onSwipeEnd(int position) {
						}
					});

		}
		mListView
				.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {

					@Override
					public void onRefresh() {
					}

					@Override
					public void onLoadMore() {
						// Load-more uses the same parameters and the shared handler as initializ,
						// but shows no progress bar.
						if (mItem == null) {
							return;
						}

						RequestParams params = new RequestParams();
						// The page size of 15 must match the "< 15" last-page test in the response
						// handler.
						params.put("PageSize", 15);
						params.put("PageIndex", "" + mPageIndex);
						params.put("BabyInfoId", mItem.BabyInfoId);
						HttpPostRequest.post(mAttach,
								"BodyTemperatureInfos.bodyTemperatureinfoPageing",
								params.toString(), mAsyncHttpResponseHandler);
					}
				});
	}

	/**
	 * 加载体温记录
	 */
	private void initializ() {
		if (mItem == null) {
			return;
		}
		// The list object is kept and only emptied, so the handler appends the fresh page 1 to an
		// empty list.
		if (mResultValueList != null) {
			mResultValueList.clear();
		}

		mProgressListBar = (ProgressListBar) mContainer.findViewById(R.id.progressbar3);
		RequestParams params = new RequestParams();
		params.put("PageSize", 15);
		params.put("PageIndex", "" + mPageIndex);
		params.put("BabyInfoId", mItem.BabyInfoId);
		mProgressListBar.show();
		HttpPostRequest.post(mAttach, "BodyTemperatureInfos.bodyTemperatureinfoPageing",
				params.toString(), mAsyncHttpResponseHandler);
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// The progress bar is closed as a success before the body is checked.
			mProgressListBar.close(true);
			if (responseBody == null) {
				Toast.makeText(mAttach, R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				String string = new String(responseBody);
				JSONObject object = new JSONObject(string);
				Integer ResultType = Integer.valueOf(object
						.getString("ResultType"));
				// Only ResultType 1 is processed; any other value leaves the list untouched, with
				// no message.
				if (ResultType == 1) {
					if (mResultValueList == null)
						mResultValueList = new ArrayList<HistoryTemperListItem.ResultValue>();

					List<HistoryTemperListItem.ResultValue> resultValueList = (List<HistoryTemperListItem.ResultValue>) Json
							.JsonToObject(
									object.getString("ResultValue"),
									new TypeToken<List<HistoryTemperListItem.ResultValue>>() {
									}.getType());
					// The last-page test comes before the append. The short page that set the flag
					// is still added, but later responses change nothing, not even mPageIndex.
					if (mIsLast) {
						return;
					}
					// For example, a page of 15 records leaves more pages possible, while a page
					// of 7 marks the end and its 7 records are still appended.
					if (resultValueList.size() < 15) {
						mIsLast = true;
					}
					mPageIndex++;
					mResultValueList.addAll(resultValueList);
					
					// An empty first page creates no adapter. The first non-empty page builds rows
					// in the adapter's constructor, and later pages rebuild through notifyData.
					if (mResultValueList.size() > 0) {
                        if (mAdapter == null) {
                        	mAdapter = new ItemAdapter();
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyData();
                        }
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mAttach, R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Paging state is unchanged on failure, so the next request repeats the same page
			// number.
			mProgressListBar.close(false);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The retry listener is registered only between onResume and onPause, so events while
		// paused are not handled here.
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
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY:
			// A retry resets paging and reloads from page 1.
			initControl();
			initializ();
			break;
		}
	}

	// One display row. It copies a record's fields and adds title, the first 10 characters of
	// CreateTime (its yyyy-MM-dd part), plus isShowTitle, which marks the first row of each date.
	public static class Value {

		public int BodyTemperatureInfoId;
		public String TemperatureTime;
		public String TemperatureValue;
		public String CreateTime;
		public int Status;
		public int BabyInfoId;
		public boolean isShowTitle = false;
		public String title;
	}

	// Backs the list with mConvertList; building it fills mConvertList immediately.
	private class ItemAdapter extends BaseAdapter {

		public ItemAdapter() {
			AddDatatoList();
		}

		/**
		 * Called when a new page arrives; it rebuilds every row from all raw records before
		 * notifying.
		 */
		public void notifyData() {
			AddDatatoList();
			notifyDataSetChanged();
		}

		/**
		 * Rebuilds mConvertList from scratch on every call. The header flags are set again on the
		 * sorted list, so the first row of each date carries the header.
		 */
		private void AddDatatoList() {
			mConvertList.clear();
			for (int i = 0; i < mResultValueList.size(); i++) {
				HistoryTemperListItem.ResultValue item = mResultValueList.get(i);
				Value value = new Value();
				value.BodyTemperatureInfoId = item.BodyTemperatureInfoId;
				value.TemperatureTime = item.TemperatureTime;
				value.TemperatureValue = item.TemperatureValue;
				value.CreateTime = item.CreateTime;
				value.Status = item.Status;
				value.BabyInfoId = item.BabyInfoId;

				String createTime = item.CreateTime;
				int length = 10;
				// A CreateTime such as "yyyy-MM-dd HH:mm:ss" is cut to its first 10 characters,
				// leaving only the date.
				if (createTime.length() > length) {
					createTime = createTime.substring(0, length);
				}
				value.title = createTime;
				// These flags follow the raw server order; the loop after the sort overwrites
				// them.
				if (i == 0) {
					value.isShowTitle = true;
				} else {
					String createTime1 = mResultValueList.get(i - 1).CreateTime;
					if (createTime1.length() > length) {
						createTime1 = createTime1.substring(0, length);
					}

					if (!TextUtils.equals(createTime1, value.title)) {
						value.isShowTitle = true;
					}
				}

				mConvertList.add(value);
			}
			// Collections.sort is stable, so rows with the same date keep their raw order.
			Collections.sort(mConvertList, BY_DATE); // 按照日期倒序排序，日期新的在前
			for (int i = 0; i < mConvertList.size(); i++) {
				mConvertList.get(i).isShowTitle = i == 0
						|| !TextUtils.equals(mConvertList.get(i - 1).title, mConvertList.get(i).title);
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
			// Row ids are positions, so they change whenever rows are removed or resorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mAttach).inflate(
						R.layout.list_item_hisory_temper, parent, false);
				viewHolder.month = (TextView) convertView.findViewById(R.id.tv_month);
				viewHolder.day = (TextView) convertView.findViewById(R.id.tv_day);
				viewHolder.subDay = (TextView) convertView.findViewById(R.id.tv_subday);
				viewHolder.titleLayout = (LinearLayout) convertView.findViewById(R.id.title_layout);
				viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.type = (TextView) convertView.findViewById(R.id.tv_type);
				viewHolder.value = (TextView) convertView.findViewById(R.id.tv_value);
				viewHolder.line = convertView.findViewById(R.id.divider);
				viewHolder.lineLeft = convertView.findViewById(R.id.date_divider);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Value item = mConvertList.get(position);
			
			// Requires a title of at least 10 characters in yyyy-MM-dd form; characters 8–9 are
			// the day and 5–6 the month.
			String day = item.title.substring(8, 10);
            String month = item.title.substring(5, 7);
            viewHolder.month.setText(month + getString(R.string.month));
            viewHolder.day.setText(day + getString(R.string.day));
            
            // Row views are recycled, so both branches set every visibility explicitly.
            if (item.isShowTitle) {
                viewHolder.lineLeft.setVisibility(View.VISIBLE);
                viewHolder.titleLayout.setVisibility(View.VISIBLE);
                
				String showDate = null;
				if(!Util.isEmpty(item.title)){
					// Results 0, 1 and 2 get fixed labels, and any other result below 5 (3, 4 or a
					// negative) gets the count plus "天前". Larger results leave showDate null,
					// which hides the label.
					int dateDiff = Util.dateDiff(item.title);
					if (dateDiff == 0) {
						showDate = getString(R.string.today);
					}else if(dateDiff == 1){
						showDate = getString(R.string.yesterday);
					}else if(dateDiff == 2){
						showDate = getString(R.string.before_yesterday);
					}else if(dateDiff < 5){
						showDate = dateDiff+"天前";
					}
				}
				if (showDate != null) {
					viewHolder.subDay.setVisibility(View.VISIBLE);
					viewHolder.subDay.setText(showDate);
				} else {
					viewHolder.subDay.setVisibility(View.GONE);
					// The text is also cleared so a recycled view keeps no stale label.
					viewHolder.subDay.setText(null);
				}
            } else {
                viewHolder.lineLeft.setVisibility(View.GONE);
                viewHolder.titleLayout.setVisibility(View.GONE);
            }

			String time = item.TemperatureTime;
			// A four-character time gets a leading zero, e.g. "8:30" becomes "08:30".
			if (time.length() == 4) {
				time = "0" + time;
			}

			viewHolder.time.setText(time);

			// The temperature is written into the tv_type view with a Celsius suffix.
			viewHolder.type.setText(item.TemperatureValue+" ℃");

			return convertView;
		}

		/**
		 * Child views are looked up once per inflated row and then reused through the row's tag.
		 */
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

		/**
		 * Orders rows by title date, newest first. If lhs is an older date than rhs,
		 * rstartdate.compareTo returns a positive value, so lhs sorts after rhs. When either title
		 * fails to parse, the result defaults to -1.
		 */
		public final Comparator<Value> BY_DATE = new Comparator<Value>() {

			public int compare(Value lhs, Value rhs) {
				int p = -1;
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
					Date lstartdate = format.parse(lhs.title);
					Date rstartdate = format.parse(rhs.title);
					p = rstartdate.compareTo(lstartdate);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return p;
			}

		};
	}

}
