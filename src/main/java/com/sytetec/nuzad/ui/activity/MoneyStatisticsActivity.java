/*
 * Shows a paged, date-grouped list of income and expense entries for the query type and time range
 * passed in the launching intent. onCreate reads the extras, then initializ posts the first page
 * request, and pulling past the list end posts the next page. Both requests share one response
 * handler, which appends each page to mResultValueList, advances mPageIndex and marks the last
 * page. ItemAdapter regroups that flat list into one Convert per calendar day, newest first, and
 * each row builds a SubLayout per entry. While the activity is resumed, a progress-list retry
 * event reloads from page 1.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.MoneyDetailItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

//收支明细详情
public class MoneyStatisticsActivity extends Activity implements UIEventListener {
	private MobileApplication mApp;
	private Controller mController;
	private HttpController mHttpController;
	private RequestHandle mRequestHandle;
	private ActionBarView mActionBarView;

	private PullToRefreshListView mListView = null;
	private ItemAdapter mAdapter = null;
	/**
	 * Flat list of entries from every page loaded so far; stays null until the first successful
	 * response, and initializ empties it on reload.
	 */
	private List<MoneyDetailItem.ResultValue> mResultValueList = null;
	/**
	 * Next page to request, starting at 1; it advances only after a successful, non-final
	 * response.
	 */
	private int mPageIndex = 1;
	/**
	 * Set when a page returns fewer than 15 entries; after that, later responses are dropped
	 * without being appended.
	 */
	private boolean mIsLast = false;
	/**
	 * Query type and start/end times come from the intent and are sent unchanged with every page
	 * request.
	 */
	private int iQueryType = 1;
	private String strDayStart;
	private String strDayEnd;
	private ProgressListBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_money_statistics);
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();

		// The launching intent must carry extras holding QueryType, StartTime and EndTime.
		iQueryType = getIntent().getExtras().getInt("QueryType");
		strDayStart = getIntent().getExtras().getString("StartTime");
		strDayEnd = getIntent().getExtras().getString("EndTime");

		// initControl must run before initializ, because the shared response handler calls
		// mListView.onRefreshComplete and mListView is only looked up in initControl.
		initActionBar();
		initControl();
		initializ();
	}

	private void initActionBar() {
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_activity_money_statistics);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.title_activity_money_statistics);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			actionBar.setCustomView(mActionBarView);
		}
	}

	private void initControl() {
		mPageIndex = 1;
		mAdapter = null;
		mIsLast = false;
		mListView = (PullToRefreshListView) findViewById(R.id.list1);
		// PULL_FROM_END means only pulling past the last row triggers a load, which requests the
		// next page.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				RequestParams params = new RequestParams();
				// The size of 15 must match the size check in the response handler that detects
				// the last page.
				int pageSize = 15;
				params.put("pageSize", pageSize);
				// mPageIndex was already advanced by the previous success, so after page 1 loads
				// this asks for page 2.
				params.put("pageIndex", mPageIndex + "");
				params.put("QueryType", iQueryType + "");
				params.put("StartTime", strDayStart);
				params.put("EndTime", strDayEnd);
				params.put("Mobile", mApp.getDoctorInfo().MobilePhone);

				mProgress = (ProgressListBar) findViewById(R.id.progressbar1);
				mProgress.show();
				// Uses the same handler as initializ, so a page-2 response is merged exactly like
				// the first page.
				HttpPostRequest.post(MoneyStatisticsActivity.this, "DoctorInfos.QueryIntegralDe", params.toString(), mAsyncHttpResponseHandler);
			}
		});
	}

	private void initializ() {
		// Clears the loaded entries and starts again from the first page.
		if (mResultValueList != null) {
			mResultValueList.clear();
			mPageIndex = 1;
			mIsLast = false;
			// The adapter regroups from the now-empty list, so old rows disappear before the new
			// first page arrives.
			if (mAdapter != null) {
				mAdapter.notifyData();
			}
		}

		RequestParams params = new RequestParams();
		int pageSize = 15;
		params.put("pageSize", pageSize);
		params.put("pageIndex", mPageIndex + "");
		params.put("QueryType", iQueryType + "");
		params.put("StartTime", strDayStart);
		params.put("EndTime", strDayEnd);
		params.put("Mobile", mApp.getDoctorInfo().MobilePhone);

		mProgress = (ProgressListBar) findViewById(R.id.progressbar1);
		mProgress.show();
		HttpPostRequest.post(this, "DoctorInfos.QueryIntegralDe", params.toString(), mAsyncHttpResponseHandler);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The retry listener is registered only while the activity is in the foreground and is
		// removed again in onPause.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
	}

	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY: {
			// A retry starts over from page 1 and does not resume the page that failed.
			initializ();
		}
		break;
		}
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The progress bar and the pull spinner are closed before parsing, so they stop even
			// when the body is null or the JSON cannot be parsed.
			mProgress.close(true);
			mListView.onRefreshComplete();
			if (responseBody == null) {
				Toast.makeText(MoneyStatisticsActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String strJSON = new String(responseBody);
				JSONObject jsonObject = new JSONObject(strJSON);
				int iResultType = Integer.valueOf(jsonObject.getString("ResultType"));

				// Only ResultType 1 updates the list; any other value leaves the list, the page
				// index and the adapter untouched.
				if (iResultType == 1) {
					if (mResultValueList == null) {
						mResultValueList = new ArrayList<MoneyDetailItem.ResultValue>();
					}
					List<MoneyDetailItem.ResultValue> returnValueList = (List<MoneyDetailItem.ResultValue>) Json.JsonToObject(jsonObject.getString("ResultValue"), new TypeToken<List<MoneyDetailItem.ResultValue>>() {
					}.getType());

					// This check runs after parsing, so a page that arrives once the end is known
					// is discarded rather than appended twice.
					if (mIsLast) {
						return;
					}

					// Example: a first page of 15 entries leaves mIsLast false and sets mPageIndex
					// to 2. A second page of 7 entries sets mIsLast and mPageIndex to 3.
					if (returnValueList.size() < 15) {
						mIsLast = true;
					}
					mPageIndex++;
					mResultValueList.addAll(returnValueList);

					TextView textView = (TextView) findViewById(R.id.no_money_statistics_note);
					if (mResultValueList.size() > 0) {
						// The adapter is built on the first non-empty load, and its constructor
						// does the grouping. Later pages regroup through notifyData.
						if (mAdapter == null) {
							mAdapter = new ItemAdapter();
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyData();
						}

						textView.setVisibility(View.GONE);
					} else {
						// The note shows only when nothing has been loaded at all, because the
						// size is checked on the accumulated list, not on this page.
						textView.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// A failure keeps the list and mPageIndex unchanged, so pulling again requests the
			// same page.
			mProgress.close(true);
			mListView.onRefreshComplete();
		}
	};

	/**
	 * One entry line inside a day row, showing its time, amount and note.
	 */
	public static class SubLayout extends RelativeLayout {
		private TextView time, cost, note;
		private View divider;

		public SubLayout(Context context) {
			this(context, null);
		}

		public SubLayout(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public SubLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			LayoutInflater.from(context).inflate(R.layout.sub_list_view_money_detail, this, true);
			time = (TextView) findViewById(R.id.tv_time);
			cost = (TextView) findViewById(R.id.tv_cost);
			note = (TextView) findViewById(R.id.tv_note);
			divider = findViewById(R.id.divider);
		}

		/**
		 * The first entry in a day gets no divider; every later entry shows one.
		 */
		public void setDivider(int position) {
			if (position == 0) {
				divider.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
			}
		}

		public void setCost(String sCost) {
			cost.setText(sCost);
			// Negative amounts get the color_seriousness color. Because getView builds a new
			// SubLayout for every entry, other amounts keep the layout's default color.
			if (Float.parseFloat(sCost) < 0) {
				cost.setTextColor(this.getResources().getColor(R.color.color_seriousness));
			}
		}

		public void setTime(String sTime) {
			// Pads a four-character time so that "9:05" becomes "09:05".
			if (sTime.length() == 4) {
				sTime = "0" + sTime;
			}
			time.setText(sTime);
		}

		public void setNote(String sNote) {
			note.setText(sNote);
		}
	}

	/**
	 * One day group: date holds the yyyy-MM-dd prefix of generateTime, and value holds that day's
	 * entries in list order.
	 */
	public static class Convert {
		public String date;
		public List<Value> value = new ArrayList<Value>();
	}

	/**
	 * A per-row copy of an entry's fields, filled from MoneyDetailItem.ResultValue.
	 */
	public static class Value {
		public String UDGroupId;
		public String DoctorId;
		public String cost;
		public String WXAPPInfoId;
		public String generateTime;
		public String Type;
		public String MobilePhone;
	}

	/**
	 * The grouped, sorted form of mResultValueList, rebuilt in full by the adapter whenever data
	 * changes.
	 */
	public List<Convert> mConvertList = new ArrayList<Convert>();

	private class ItemAdapter extends BaseAdapter {
		/**
		 * The distinct day keys found in mResultValueList.
		 */
		private Set<String> mKeySet = new HashSet<String>();

		public ItemAdapter() {
			mKeySet.clear();
			mConvertList.clear();
			for (int i = 0; i < mResultValueList.size(); i++) {
				MoneyDetailItem.ResultValue value = mResultValueList.get(i);
				// The first 10 characters of generateTime form the day key, so every generateTime
				// must be at least 10 characters long.
				mKeySet.add(value.generateTime.substring(0, 10));
			}

			// HashSet iteration order is arbitrary, so the groups are sorted by BY_DATE after they
			// are built.
			Iterator it = mKeySet.iterator();
			while (it.hasNext()) {
				Convert convert = new Convert();
				convert.date = (String) it.next();

				// Each day scans the whole list, so entries within a group keep the order in which
				// they were loaded.
				for (MoneyDetailItem.ResultValue value : mResultValueList) {
					if (convert.date.equals(value.generateTime.substring(0, 10))) {
						Value value2 = new Value();
						value2.UDGroupId = value.UDGroupId;
						value2.DoctorId = value.DoctorId;
						value2.cost = value.cost;
						value2.WXAPPInfoId = value.WXAPPInfoId;
						value2.generateTime = value.generateTime;
						value2.Type = value.Type;
						value2.MobilePhone = value.MobilePhone;
						convert.value.add(value2);
					}
				}
				mConvertList.add(convert);
			}
			Collections.sort(mConvertList, BY_DATE);
		}

		// Newest date first
		public final Comparator<Convert> BY_DATE = new Comparator<Convert>() {
			public int compare(Convert obj1, Convert obj2) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
					Date dt1 = sdf.parse(obj1.date);
					Date dt2 = sdf.parse(obj2.date);
					// Arguments are reversed to sort in descending order. A date that fails to
					// parse makes the comparison return -1 instead of throwing.
					return dt2.compareTo(dt1);
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
		};

		/**
		 * Same regrouping as the constructor, followed by notifyDataSetChanged so the list
		 * redraws.
		 */
		public void notifyData() {
			mKeySet.clear();
			mConvertList.clear();
			for (int i = 0; i < mResultValueList.size(); i++) {
				MoneyDetailItem.ResultValue value = mResultValueList.get(i);
				mKeySet.add(value.generateTime.substring(0, 10));
			}
			Iterator it = mKeySet.iterator();
			while (it.hasNext()) {
				Convert convert = new Convert();
				convert.date = (String) it.next();

				for (MoneyDetailItem.ResultValue value : mResultValueList) {
					if (convert.date.equals(value.generateTime.substring(0, 10))) {
						Value value2 = new Value();
						value2.UDGroupId = value.UDGroupId;
						value2.DoctorId = value.DoctorId;
						value2.cost = value.cost;
						value2.WXAPPInfoId = value.WXAPPInfoId;
						value2.generateTime = value.generateTime;
						value2.Type = value.Type;
						value2.MobilePhone = value.MobilePhone;
						convert.value.add(value2);
					}
				}
				mConvertList.add(convert);
			}
			Collections.sort(mConvertList, BY_DATE);
			notifyDataSetChanged();
		}

		public int getCount() {
			return mConvertList.size();
		}

		public Object getItem(int position) {
			return mConvertList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a row's child views in the row tag so recycled rows skip the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			TextView month;
			TextView day;
			TextView subDay;
			LinearLayout contentLayout;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MoneyStatisticsActivity.this).inflate(R.layout.list_item_money_detail, parent, false);
				holder.month = (TextView) convertView.findViewById(R.id.tv_month);
				holder.day = (TextView) convertView.findViewById(R.id.tv_day);
				holder.subDay = (TextView) convertView.findViewById(R.id.tv_subday);
				holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.layout_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Convert convert = mConvertList.get(position);
			// In a yyyy-MM-dd key, characters 5 to 7 are the month and 8 to 10 are the day.
			String sDay = convert.date.substring(8, 10);
			String sMonth = convert.date.substring(5, 7);

			holder.month.setText(sMonth + getString(R.string.month));
			holder.day.setText(sDay + getString(R.string.day));

			String subDay = null;
			if (!Util.isEmpty(convert.date)) {
				// A result of 0, 1 or 2 maps to the today, yesterday and day-before strings, 3 or
				// 4 shows the count followed by 天前, and larger values hide the label.
				int iDay = Util.dateDiff(convert.date);
				if (iDay == 0) {
					subDay = getString(R.string.today);
				} else if (iDay == 1) {
					subDay = getString(R.string.yesterday);
				} else if (iDay == 2) {
					subDay = getString(R.string.before_yesterday);
				} else if (iDay < 5) {
					subDay = iDay + "天前";
				}
			}
			if (subDay != null) {
				holder.subDay.setVisibility(View.VISIBLE);
				holder.subDay.setText(subDay);
			} else {
				holder.subDay.setVisibility(View.GONE);
				// The text is cleared so a recycled row cannot keep an earlier label.
				holder.subDay.setText(null);
			}

			// A recycled row still holds the entries of its previous date
			holder.contentLayout.removeAllViews();
			for (int i = 0; i < convert.value.size(); i++) {
				Value value = convert.value.get(i);
				final SubLayout layout = new SubLayout(MoneyStatisticsActivity.this);
				// Characters 11 to 16 of generateTime are the hour and minute part, for example
				// "09:05".
				layout.setTime(value.generateTime.substring(11, 16));
				layout.setCost(value.cost);
				layout.setNote(value.Type);
				layout.setDivider(i);
				// Right after removeAllViews, getChildAt(i) is null for every i, so every entry of
				// the day is added.
				if (holder.contentLayout.getChildAt(i) == null) {
					holder.contentLayout.addView(layout);
				}
			}
			return convertView;
		}
	}
}
