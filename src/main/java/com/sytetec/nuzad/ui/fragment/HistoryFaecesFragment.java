/*
 * Shows a baby's paged history of excrement and urine records from the server, grouped under date
 * headers. onAttach takes the baby from the activity's "Item" extra or from the application.
 * onActivityCreated must call initControl before initializ, because initializ reads the root view
 * that initControl stores. Every page request shares one response handler, which appends rows to
 * mResultValueList and advances mPageIndex; ItemAdapter then rebuilds mConvertList from those rows
 * with the newest date first. For the mother role, a swipe menu removes a row at once and reloads
 * from page 1 if the server does not confirm the delete.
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
import com.sytetec.nuzad.http.item.HistoryFaecesListItem.ResultValue;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView.IXListViewListener;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView.OnMenuItemClickListener;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView.OnSwipeListener;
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

/**
 * Fragment列表展示页面
 */
public class HistoryFaecesFragment extends Fragment implements UIEventListener {

	/**
	 * Baby whose records are listed; while it is null, initializ and onLoadMore send no request.
	 */
	private BabyInfoItem mItem = null;

	private MobileApplication mApp = null;
	private Controller mController = null;
	private HttpController mHttpController = null;

	private Activity mAttach = null;
	private View mContainer = null;
	private PullToRefreshSwipeMenuListView mListView = null;
	private ItemAdapter mAdapter = null;
	private ProgressListBar mProgressListBar = null;

	/**
	 * Raw rows from every page loaded so far, in arrival order; created on the first successful
	 * response.
	 */
	private List<ResultValue> mResultValueList = null;

	/**
	 * Page number the next request asks for; starts at 1 and is advanced by the handler after each
	 * accepted page.
	 */
	private int mPageIndex = 1;

	private RequestHandle mRequestHandle = null;
	private Calendar mCalendar = Calendar.getInstance();

	private String mCurrentDate = null;
	private String mCurrentDay = null;

	/**
	 * Set once a page returns fewer than 15 rows; after that the handler drops any later page
	 * instead of appending it.
	 */
	private boolean mIsLast = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = activity;
		mApp = (MobileApplication) activity.getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();

		// A baby passed by the launching activity takes priority over the application's current
		// baby.
		mItem = (BabyInfoItem) mAttach.getIntent().getSerializableExtra("Item");
		if (mItem == null) {
			mItem = mApp.getBabyInfo();
		}

		// Today's date as yyyy-MM-dd; the day part is the text after the last hyphen.
		mCurrentDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar);
		mCurrentDay = mCurrentDate.substring(mCurrentDate.lastIndexOf("-") + 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history_faeces_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initializ uses mContainer, which initControl sets, so the order of these two calls
		// matters.
		initControl();
		initializ();
	}

	/**
	 * Resets paging to page 1 and empties the old adapter's rows, so stale entries disappear
	 * before a new adapter exists, then wires the list listeners; retry and failed deletes call it
	 * again to restart loading.
	 */
	private void initControl() {
		mContainer = getView();

		mPageIndex = 1;// 分页查询数据页码
		if (mAdapter != null) {
			mConvertList.clear();
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = null;
		mIsLast = false;

		mListView = (PullToRefreshSwipeMenuListView) mContainer.findViewById(R.id.list1);

		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);

		// Swipe-to-delete is set up only when the user's role is mother; other roles get a plain
		// list.
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {

			// 设置删除Item项
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem delItem = new SwipeMenuItem(mAttach.getApplicationContext());
					delItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
					delItem.setWidth(Util.dip2px(mAttach, 90));
					delItem.setTitle(getString(R.string.btn_delete_txt));
					delItem.setTitleSize(18);
					delItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(delItem);
				}
			};
			mListView.setMenuCreator(creator);

			// 设置ListView的滑动监听
			mListView.setOnSwipeListener(new OnSwipeListener() {
				@Override
				public void onSwipeStart(int position) {
				}

				@Override
				public void onSwipeEnd(int position) {
				}
			});

			mListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public void onMenuItemClick(int position, SwipeMenu menu, int index) {
					// Index 0 is the only menu item, the delete button added by the creator above.
					switch (index) {
						case 0: {
							if (position >= mConvertList.size()) {
								return;
							}
							int shitInfoId = mConvertList.get(position).ShitInfoId;
							// If the removed row carried the date header, the next row takes it
							// over; that row either has the same date, so the group keeps its
							// header, or already shows its own header.
							if (mConvertList.get(position).isShowTitle) {
								if (position + 1 < mConvertList.size()) {
									mConvertList.get(position + 1).isShowTitle = true;
								}
							}
							// 刷新界面
							for (int i = 0; i < mResultValueList.size(); i++) {
								if (mResultValueList.get(i).ShitInfoId == shitInfoId) {
									mResultValueList.remove(i);
									break;
								}
							}
							// Both lists are edited directly instead of being rebuilt, so the row
							// disappears before the server answers.
							mConvertList.remove(position);
							mAdapter.notifyDataSetChanged();

							// 发送服务器请求
							RequestParams params = new RequestParams();
							params.put("ShitInfoid", shitInfoId);
							HttpPostRequest.post(mAttach, "ShitInfos.ShitInfodelete", params.toString(),
									new AsyncHttpResponseHandler() {
										public void onFailure(int arg0, Header[] arg1,
											byte[] arg2, Throwable arg3) {
											Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
											// The view may be gone by the time the response
											// arrives; when it still exists, paging is reset and
											// page 1 is fetched again, which restores any row the
											// server kept.
											if (getView() != null) {
												initControl();
												initializ();
											}
										}
										public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
											try {
												// ResultType 1 means the delete succeeded; any other
												// value or an unparsable body falls through to
												// onFailure with a null throwable.
												if (Integer.valueOf(new JSONObject(new String(arg2)).getString("ResultType")) == 1) {
													Toast.makeText(mAttach, R.string.delete_successful_txt, Toast.LENGTH_SHORT).show();
													return;
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											onFailure(arg0, arg1, arg2, null);
										}
									});
						}
							break;
					}
				}
			});
		}

		mListView.setXListViewListener(new IXListViewListener() {
			public void onRefresh() {
			}

			// Requests mPageIndex, which the handler has already advanced. For example, after page
			// 1 returned 15 rows, the next pull asks for page 2. A request is still sent after the
			// last page, but the handler ignores its rows.
			public void onLoadMore() {
				if (mItem == null)
					return;

				RequestParams params = new RequestParams();
				params.put("PageSize", 15);
				params.put("PageIndex", "" + mPageIndex);
				params.put("BabyInfoId", mItem.BabyInfoId);

				HttpPostRequest.post(mAttach, "ShitInfos.ShitInfoPageing", params.toString(),
					mAsyncHttpResponseHandler);
			}
		});
	}

	private void initializ() {
		if (mItem == null)
			return;
		// Clearing the raw rows keeps a reload from appending page 1 onto the rows of the previous
		// load.
		if (mResultValueList != null)
			mResultValueList.clear();
		mProgressListBar = (ProgressListBar) mContainer.findViewById(R.id.progressbar1);

		RequestParams params = new RequestParams();
		params.put("PageSize", 15);
		params.put("PageIndex", "" + mPageIndex);
		params.put("BabyInfoId", mItem.BabyInfoId);

		// The handler closes this bar on every response: true on success, false on failure.
		mProgressListBar.show();

		HttpPostRequest.post(mAttach, "ShitInfos.ShitInfoPageing", params.toString(), mAsyncHttpResponseHandler);
	}

	/**
	 * Shared by the first-page load and every load-more request, so paging state lives only in the
	 * fields it updates.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			mProgressListBar.close(true);
			// A missing body shows the error toast and leaves paging unchanged.
			if (responseBody == null) {
				Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
			} else {
				try {
					String jsonData = new String(responseBody);
					JSONObject jsonObject = new JSONObject(jsonData);

					// Only JSONException is caught below, so a non-numeric ResultType is not
					// handled here.
					int resultType = Integer.valueOf(jsonObject.getString("ResultType"));

					if (resultType == 1) {
						if (mResultValueList == null) {
							mResultValueList = new ArrayList<ResultValue>();
						}

						List<ResultValue> resultValueList = (List<ResultValue>) Json.JsonToObject(jsonObject.getString("ResultValue"),
								new TypeToken<List<ResultValue>>(){}.getType());
						// Checked before the size test, so the short page that sets mIsLast is
						// still appended but nothing after it is.
						if (mIsLast) {
							return;
						}

						// Example: pages of 15, 15 and 7 rows give 37 rows, mIsLast true and
						// mPageIndex ending at 4.
						if (resultValueList.size() < 15) {
							mIsLast = true;
						}

						mPageIndex++;
						mResultValueList.addAll(resultValueList);

						// The adapter is created on the first non-empty result and its constructor
						// builds mConvertList; later pages rebuild that list through notifyData.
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
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			mProgressListBar.close(false);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The retry listener is registered only while the fragment is resumed and is removed in
		// onPause.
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

	/**
	 * Display rows backing ItemAdapter; each rebuild replaces its whole contents from
	 * mResultValueList, and deletes edit it in place.
	 */
	public List<Value> mConvertList = new ArrayList<Value>();

	/**
	 * Adapts mConvertList to list rows, showing a date header only on the first row of each date.
	 */
	private class ItemAdapter extends BaseAdapter {

		public ItemAdapter() {
			AddDatatoList();
		}

		/**
		 * Rebuilds every display row from all raw rows, not only the new page, then redraws.
		 */
		public void notifyData() {
			AddDatatoList();
			notifyDataSetChanged();
		}

		/**
		 * Finds the first raw row whose month and day characters equal the fixed values tested
		 * below. It copies that row into a Value, sets its header flag by comparing it with the
		 * preceding raw row, and inserts it at the top of mConvertList.
		 */
		private void findTopdata() {
			for (int index = 0; index < mResultValueList.size(); index++) {
				ResultValue item = mResultValueList.get(index);
				String temp = item.CreateTime.substring(5, 7);
				String temp2 = item.CreateTime.substring(8, 10);
				if (temp.equals("10") && temp2.equals("13")) {
					Value value = new Value();
					value.ShitInfoId = item.ShitInfoId;
					value.BabyInfoId = item.BabyInfoId;
					value.CreateTime = item.CreateTime;
					value.ShitTime = item.ShitTime;
					value.ShitValueId = item.ShitValueId;
					value.ShitColorId = item.ShitColorId;
					value.ShitAttributeId = item.ShitAttributeId;
					value.ClientImageUrl = item.ClientImageUrl;
					value.ShitImageUrl = item.ShitImageUrl;
					value.ShitDataId = item.ShitDataId;
					value.ShitType = item.ShitType;
					value.Status = item.Status;
					value.title = item.CreateTime.length() > 10 ? item.CreateTime.substring(0, 10) : item.CreateTime;
					if (index == 0) {
						value.isShowTitle = true;
					} else {
						ResultValue preItem = mResultValueList.get((index - 1));
						String preCreateTime = preItem.CreateTime.length() > 10
								? mResultValueList.get(index - 1).CreateTime.substring(0, 10)
								: mResultValueList.get((index - 1)).CreateTime;
						if (!TextUtils.equals(preCreateTime, value.title)) {
							value.isShowTitle = true;
						}
					}
					mConvertList.add(0, value);
					break;
				}
			}
		}

		/**
		 * Copies each raw row into a Value keyed by its date, sorts the rows by date and then
		 * recomputes header flags for the sorted order.
		 */
		private void AddDatatoList() {
			mConvertList.clear();
			for (int index = 0; index < mResultValueList.size(); index++) {
				ResultValue item = mResultValueList.get(index);
				Value value = new Value();
				value.ShitInfoId = item.ShitInfoId;
				value.BabyInfoId = item.BabyInfoId;
				value.CreateTime = item.CreateTime;
				value.ShitTime = item.ShitTime;
				value.ShitValueId = item.ShitValueId;
				value.ShitColorId = item.ShitColorId;
				value.ShitAttributeId = item.ShitAttributeId;
				value.ClientImageUrl = item.ClientImageUrl;
				value.ShitImageUrl = item.ShitImageUrl;
				value.ShitDataId = item.ShitDataId;
				value.ShitType = item.ShitType;
				value.Status = item.Status;
				// The title is the first ten characters of CreateTime, its yyyy-MM-dd part; a
				// shorter value is kept whole.
				String temp = item.CreateTime.length() > 10 ? item.CreateTime.substring(0, 10) : item.CreateTime;
				value.title = temp;
				if (index == 0) {
					value.isShowTitle = true;
				} else {
					ResultValue preItem = mResultValueList.get((index - 1));
					String preCreateTime = preItem.CreateTime.length() > 10
							? mResultValueList.get(index - 1).CreateTime.substring(0, 10)
							: mResultValueList.get((index - 1)).CreateTime;
					if (!TextUtils.equals(preCreateTime, value.title)) {
						value.isShowTitle = true;
					}
				}
				mConvertList.add(value);
			}

			// Collections.sort is stable, so rows with the same date keep their server order.
			Collections.sort(mConvertList, BY_DATE);
			// Sorting changes which rows are neighbours, so the flags set in the loop above are
			// replaced here. A row shows a header only if it is first or its date differs from the
			// row above.
			for (int i = 0; i < mConvertList.size(); i++) {
				mConvertList.get(i).isShowTitle = i == 0
						|| !TextUtils.equals(mConvertList.get(i - 1).title, mConvertList.get(i).title);
			}
		}

		/**
		 * Orders rows by title date, newest first; if either title fails to parse, it returns -1.
		 */
		public final Comparator<Value> BY_DATE = new Comparator<Value>() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public int compare(Value lhs, Value rhs) {
				Date dt1 = null, dt2 = null;
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
					dt1 = sdf.parse(lhs.title);
					dt2 = sdf.parse(rhs.title);
					return dt2.compareTo(dt1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -1;
			}
		};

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
		 * Caches the row's child views in the view tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView month;
			TextView day;
			TextView subDay;
			TextView time;
			TextView type;
			TextView value;
			View line;
			View lineLeft;
			LinearLayout titleLayout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = null;
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(mAttach)
						.inflate(R.layout.list_item_history_faeces, parent, false);

				holder.month = (TextView) view.findViewById(R.id.tv_month);
				holder.day = (TextView) view.findViewById(R.id.tv_day);
				holder.subDay = (TextView) view.findViewById(R.id.tv_subday);
				holder.titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);

				holder.time = (TextView) view.findViewById(R.id.tv_time);
				holder.type = (TextView) view.findViewById(R.id.tv_type);
				holder.value = (TextView) view.findViewById(R.id.tv_value);
				holder.line = view.findViewById(R.id.divider);
				holder.lineLeft = view.findViewById(R.id.date_divider);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			Value item = mConvertList.get(position);

			// Assumes the title is in yyyy-MM-dd form with at least ten characters; month and day
			// come from fixed character positions.
			String month = item.title.substring(5, 7);
			String day = item.title.substring(8, 10);
			holder.month.setText(month + getString(R.string.month));
			holder.day.setText(day + getString(R.string.day));
			if (item.isShowTitle) {
				holder.lineLeft.setVisibility(View.VISIBLE);
				holder.titleLayout.setVisibility(View.VISIBLE);

				String date = null;
				if (!Util.isEmpty(item.title)) {
					// Util.dateDiff values 0, 1 and 2 map to the today, yesterday and
					// day-before-yesterday strings. Any other value below 5 becomes the number
					// followed by 天前. For anything else, the subtitle is hidden.
					int diff = Util.dateDiff(item.title);
					if (diff == 0) {
						date = getString(R.string.today);
					} else if (diff == 1) {
						date = getString(R.string.yesterday);
					} else if (diff == 2) {
						date = getString(R.string.before_yesterday);
					} else if (diff < 5) {
						date = diff + "天前";
					}
				}

				if (date != null) {
					holder.subDay.setVisibility(View.VISIBLE);
					holder.subDay.setText(date);
				} else {
					holder.subDay.setVisibility(View.GONE);
					holder.subDay.setText(null);
				}
			} else {
				holder.lineLeft.setVisibility(View.GONE);
				holder.titleLayout.setVisibility(View.GONE);
			}

			String temp = item.ShitTime;
			// A four-character time gets a leading zero, e.g. "9:30" becomes "09:30".
			if (temp.length() == 4) {
				temp = "0" + item.ShitTime;
			}

			holder.time.setText(temp);
			// ShitType 0 shows the excrement label; any other value shows the pee label.
			holder.type.setText(item.ShitType == 0 ? getString(R.string.excrement) : getString(R.string.pee));
			holder.value.setText(item.ShitColorId);

			return view;
		}
	}

	@Override
	public void handleUIEvent(Message msg) {
        // Retry restarts from page 1 with a fresh adapter, the same as a failed delete.
        if (msg.what == DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY) {
            initControl();
            initializ();
        }
	}

	/**
	 * One display row: the server fields plus the date title and the header flag computed by
	 * AddDatatoList.
	 */
	public static class Value {

		public String title;

		public int ShitInfoId;
		public int BabyInfoId;
		public String CreateTime;
		public String ShitTime;
		public String ShitValueId;
		public String ShitColorId;
		public String ShitAttributeId;
		public String ClientImageUrl;
		public String ShitImageUrl;
		public String ShitDataId;
		public int ShitType;
		public int Status;

		/**
		 * True when this row starts a date group and should show its date header and left divider.
		 */
		public boolean isShowTitle = false;
	}
}
