/*
 * Fetches the jaundice evaluations of one follow-up from the server and shows them as a timeline
 * list, newest first, grouped by day. onCreate reads the FollowUpId extra, sets up the action bar
 * and list, then getJaundiceList shows the progress bar and posts FollowUp.GetEvaluations.
 * mAsyncHttpResponseHandler parses the reply into mResultValueList and installs a new ItemAdapter.
 * The adapter turns each item into a Value, sorts by date and time descending, and flags the first
 * entry of each calendar day so getView draws a date header only there. The activity listens for
 * the finish-all event between onCreate and onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.JaundiceEvaluationItem;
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

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class JaundiceDiagnosticsDetailActivity extends Activity implements
		UIEventListener
{
	private MobileApplication mApp;
	private Controller mController;
	private ActionBarView mActionBarView;
	private ProgressListBar mProgress;
	
	private RequestHandle mRequestHandle;
	
	private HttpController mHttpController;

	/**
	 * Starts empty and is replaced wholesale on each successful response, never appended to.
	 */
	private List<JaundiceEvaluationItem> mResultValueList = new ArrayList<>();
	private PullToRefreshListView mListView;
	/**
	 * Stays null until the first successful response, so the list has no adapter before then.
	 */
	private ItemAdapter mAdapter = null;

	private int mFollowUpId;
	private String mReportUrl;
	
	//接收服务器回复的消息
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler()
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			// Closing first means the progress bar is dismissed on every success path, including a
			// null body or a JSON error.
			mProgress.close(true);
			
			if (responseBody == null)
			{
				return;
			}
			
			try
			{
				String result = new String(responseBody);
				JSONObject jb = new JSONObject(result);
				int resultType = Integer.valueOf(jb.getString("ResultType")).intValue();

				// Only ResultType 1 replaces the data; any other value leaves the list and adapter
				// as they were.
				if (resultType == 1)
				{
					// The TypeToken keeps the generic element type, which a plain List class
					// literal would lose.
					Type listType = new TypeToken<List<JaundiceEvaluationItem>>(){}.getType(); 
					mResultValueList = (List<JaundiceEvaluationItem>) Json.JsonToObject(jb.getString("ResultValue"), listType);
					
					// A new adapter per response; its constructor rebuilds mConvertList before
					// setAdapter, so the list never sees stale rows.
					mAdapter = new ItemAdapter();
					mListView.setAdapter(mAdapter);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error)
		{
			// A failed request only hides the progress bar; whatever the list showed stays.
			mProgress.close(true);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Util.setOverflowShowingAlways(this);
		
		setContentView(R.layout.activity_jaundice_diagnostics_detail);

		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();
		mHttpController = mController.getHttpController();
		
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		// Defaults to 0 when the caller passed no FollowUpId.
		mFollowUpId = getIntent().getIntExtra("FollowUpId",0);
		mReportUrl = getIntent().getStringExtra("ReportUrl");
		
		initActionBar();
		initControl();

		// Must run after initControl, because the response handler writes to mListView; mProgress
		// is assigned inside this call before the post, so the handler can close it.
		getJaundiceList();
		
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	

	/**
	 * @Description 获得黄疸评估详情列表
	 */
	private void getJaundiceList()
	{
		RequestParams params = new RequestParams();
		params.put("UserId", Constants.strMyInfoId);
		params.put("FollowUpId", mFollowUpId);
		
		mProgress = (ProgressListBar) findViewById(R.id.jaundice_diagnostics_detail_progressbar);
		mProgress.show();
		
		// The parameters are sent in their string form rather than as a params object.
		HttpPostRequest.post(this, "FollowUp.GetEvaluations", params.toString()
				, mAsyncHttpResponseHandler);
	}
	
	
	/**
	 * @Description 初始化控件
	 */
	private void initControl()
    {
		mListView = (PullToRefreshListView) findViewById(R.id.jaundice_diagnostics_detail_list);
		// Pull-to-refresh is disabled, so the data loads only once, from onCreate.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }
	
	private void initActionBar()
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			// setTitle
			actionBar.setTitle(R.string.title_activity_jaundice_diagnostics_detail);

			// 关闭图标，使用自定义视图
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			
			actionBar.setDisplayShowCustomEnabled(true);

			// inflate
			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.title_activity_jaundice_diagnostics_detail);
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			
			actionBar.setCustomView(mActionBarView);
		}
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
	
	/**
	 * Rebuilt by the adapter on each construction or notifyData call; getView reads rows only from
	 * here.
	 */
	public List<Value> mConvertList = new ArrayList<>();
	
	private class ItemAdapter extends BaseAdapter
	{
		
		public ItemAdapter()
		{
			AddDatatoList();
		}

		/**
		 * Rebuilds rows from the current mResultValueList and then redraws the list.
		 */
		public void notifyData()
		{
			AddDatatoList();
			notifyDataSetChanged();
		}
		
		private void AddDatatoList()
		{
			// Cleared first so repeated rebuilds do not duplicate rows.
			mConvertList.clear();
			
			for (int i=0;i<mResultValueList.size();i++)
			{
				JaundiceEvaluationItem item = mResultValueList.get(i);
				
				Value value = new Value();
				value.EvaluationId = item.EvaluationId;
				value.CreateTime = item.CreateTime;
				// Rounds to one decimal: 12.345 times 10 is 123.45, which rounds to 123, and 123
				// divided by 10.0 gives 12.3.
				value.JaundiceValue = Math.round(item.JaundiceValue*10)/10.0;
				value.ValueType = item.ValueType;
				value.PhotoRecordId = item.PhotoRecordId;
				value.Risk = item.Risk;
				value.PhotoGroupId = item.PhotoGroupId;
				// Expects CreateTime in the form yyyy-MM-dd HH:mm:ss: the first ten characters are
				// the date and everything after index 10 is the time. A shorter string throws
				// StringIndexOutOfBoundsException.
				value.RecordDate = item.CreateTime.substring(0, 10);
				value.RecordTime = item.CreateTime.substring(11, item.CreateTime.length());
				value.Position = item.Position;
				value.title = value.RecordDate;
				
				mConvertList.add(value);
			}
			
			// Sorting before flagging makes entries of the same day adjacent, which the header
			// pass below relies on.
			Collections.sort(mConvertList, BY_DATE);
			
			for(int i=0; i<mConvertList.size(); i++)
			{
				Value en = mConvertList.get(i);
				
				// Every rebuild creates fresh Values with isShowTitle false, so only these
				// assignments set it. For days A, A, B in sorted order the flags become true,
				// false, true.
				if(i == 0)
				{
					en.isShowTitle = true;
				}
				else
				{
					Value enPrev = mConvertList.get(i-1);
					String time = enPrev.RecordDate;
					
					// Falls back to the date part of CreateTime when RecordDate is empty.
					if(Util.isEmpty(time))
					{
						time = enPrev.CreateTime.substring(0, 10);
					}
					
					if(!time.equals(en.title))
					{
						en.isShowTitle = true;
					}
				}
			}
		}
		
		// 按日期排序
		public final Comparator<Value> BY_DATE = new Comparator<Value>()
		{
			@Override
			public int compare(Value lhs, Value rhs)
			{
				try
				{
					// Recombines the split date and time so entries on the same day are ordered by
					// time as well.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
					Date ldt = df.parse(lhs.RecordDate + " " + lhs.RecordTime);
					Date rdt = df.parse(rhs.RecordDate + " " + rhs.RecordTime);
					
					// 降序
					return rdt.compareTo(ldt);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// An unparseable pair compares as -1, which puts lhs first for that pair.
					return -1;
				}
			}
		};
		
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
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view;
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				// 获得视图
				LayoutInflater inflater = LayoutInflater.from(JaundiceDiagnosticsDetailActivity.this);
				view = inflater.inflate(R.layout.list_item_jaundice2, parent, false);
				// 年
				holder.year = (TextView) view
						.findViewById(R.id.tv_year);
				// 月
				holder.month = (TextView) view
						.findViewById(R.id.tv_month);
				// 日
				holder.day = (TextView) view.findViewById(R.id.tv_day);
				// 时间标题
				holder.subDay = (TextView) view.findViewById(R.id.tv_subday);
				//标题旁边的布局
				holder.titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
				// 时
				holder.time = (TextView) view.findViewById(R.id.tv_time);
				// 黄疸值或部位
				holder.type = (TextView) view.findViewById(R.id.tv_type);
				// 测量方式
				holder.value = (TextView) view.findViewById(R.id.tv_value);
				// 左边线
				holder.line = view.findViewById(R.id.divider);
				// 左边小圆点与标题间的线
				holder.lineLeft = view.findViewById(R.id.date_divider);

				//保存到标签中
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			// 最终要显示的结果
			Value en = mConvertList.get(position);

			// Slices title by the yyyy-MM-dd positions: year 0–4, month 5–7, day 8–10.
			String day = en.title.substring(8, 10);
			String month = en.title.substring(5, 7);
			String year = en.title.substring(0, 4);
			holder.month.setText(month + getString(R.string.month));
			holder.day.setText(day + getString(R.string.day));
			
			int m = Integer.parseInt(month);
			// The year appears only on January and December rows and is hidden for every other
			// month.
			if(m == 1 || m == 12)
			{
				holder.year.setVisibility(View.VISIBLE);
				holder.year.setText(year + "年");
			}
			else
			{
				holder.year.setVisibility(View.GONE);
			}

			//根据每个天数增加标题前缀
			if (en.isShowTitle)
			{
				holder.titleLayout.setVisibility(View.VISIBLE);
				
				String strShow = null;
				if (!Util.isEmpty(en.title))
				{
					//相差天数
					int date = Util.dateDiff(en.title);
					if (date == 0)
					{
						strShow = getString(R.string.today);
					}
					else if (date == 1)
					{
						strShow = getString(R.string.yesterday);
					}
					else if (date == 2)
					{
						strShow = getString(R.string.before_yesterday);
					}
					else if (date < 5)
					{
						strShow = date + "天前";
					}
				}

				if (strShow != null)
				{
					holder.subDay.setVisibility(View.VISIBLE);
					holder.subDay.setText(strShow);
				}
				else
				{
					holder.subDay.setVisibility(View.GONE);
					// Text is reset as well as hidden because the row may be a recycled one that
					// showed a label.
					holder.subDay.setText(null);
				}
			}
			else
			{
				// INVISIBLE rather than GONE keeps the header's space, so rows without a header
				// stay aligned with those that have one.
				holder.titleLayout.setVisibility(View.INVISIBLE);
			}
			
			//时间
			String szTime = en.RecordTime;
			// Trims the time to HH:mm, so "08:30:15" shows as "08:30".
			if (szTime != null && szTime.length() > 5)
			{
				szTime = szTime.substring(0,5);
			}
			holder.time.setText(szTime);
				
				
			//拍照/经皮/采血/综合
			int type = en.ValueType;
			// Both fields are cleared on every bind because views are recycled; type 0 and unknown
			// types leave them blank.
			holder.type.setText("");
			holder.value.setText("");
			switch (type)
			{
			case 0:
				break;
			//拍照
			case 1:
				holder.value.setText("拍照");
				int nPosition = en.Position;
				// Positions outside 1–4 leave the type text blank.
				switch (nPosition)
				{
				//额头
				case 1:
					holder.type.setText("额头");
					break;
				//脸颊
				case 2:
					holder.type.setText("脸颊");
					break;
				//胸口
				case 3:
					holder.type.setText("胸口");
					break;
				//手/足
				case 4:
					holder.type.setText("手/足");
					break;
				}
				// Colour is set in every branch because type 4 uses a different colour that a
				// recycled view would otherwise keep.
				holder.type.setTextColor(getResources().getColor(R.color.color_system_font));
				break;
			//经皮
			case 2:
				holder.type.setText(en.JaundiceValue + " mg/dL");
				holder.type.setTextColor(getResources().getColor(R.color.color_system_font));
				holder.value.setText("经皮");
				break;
			//采血
			case 3:
				holder.type.setText(en.JaundiceValue + " mg/dL");
				holder.type.setTextColor(getResources().getColor(R.color.color_system_font));
				holder.value.setText("采血");
				break;
			//综合预测
			case 4:
				holder.type.setText("综合");
				holder.type.setTextColor(getResources().getColor(R.color.color_gms));
				holder.value.setText("");
			}
			
			//本条数据如果在分组的开始，设置左边线显示
			if (en.isShowTitle)
			{
				holder.lineLeft.setVisibility(View.VISIBLE);
			}
			else
			{
				// Hides the header connector on rows that continue a day group.
				holder.lineLeft.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}
		
		private class ViewHolder {
			// 月
			TextView month;
			// 日
			TextView day;
			// 时间标题
			TextView subDay;//4天前
			// 时
			TextView time;
			//年、天 4天前背景
			LinearLayout titleLayout;
			//黄疸值或部位
			TextView type;
			//拍照 or 经皮 or 采血
			TextView value;
			//左边线
			View line;
			// 左边小圆点与标题间的线
			View lineLeft;
			// 年
			TextView year;
		}

		/**
		 * Maps a status string to colour and size: "2" gives the warning colour at 16, "3" the
		 * serious colour at 18, and "1" or anything else the safe colour at 14; null or empty
		 * keeps the safe default set first.
		 */
		public void setColor(TextView tv, String status)
		{
			tv.setTextColor(getResources().getColor(R.color.color_safe));
			tv.setTextSize(14);
			
			if (!Util.isEmpty(status))
			{
				if (status.equals("1"))
				{
					tv.setTextColor(getResources().getColor(R.color.color_safe));
					tv.setTextSize(14);
				}
				else if (status.equals("2"))
				{
					tv.setTextColor(getResources().getColor(R.color.color_warn));
					tv.setTextSize(16);
				}
				else if (status.equals("3"))
				{
					tv.setTextColor(getResources().getColor(R.color.color_seriousness));
					tv.setTextSize(18.0f);
				}
				else
				{
					tv.setTextColor(getResources().getColor(R.color.color_safe));
					tv.setTextSize(14);
				}
			}
		}

		
	}
	
	/**
	 * Display row built from a JaundiceEvaluationItem; the last four fields are derived by
	 * AddDatatoList rather than received from the server.
	 */
	public static class Value implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public int EvaluationId;			//评估ID
		public String CreateTime;			//测试日期时间
		public double JaundiceValue;		//测试结果
		public int ValueType;				//测试方式(1-拍照, 2-经皮, 3-采血, 4-综合预测)
		public int PhotoRecordId;			//采样记录ID(与照片有关联)
		public String Risk;					//危害程度
		public int PhotoGroupId;			//采样组ID
		public int Position;				//拍照部位(1-额头, 2-脸颊, 3-胸口, 4-手/足)
		
		/**
		 * Set true only on the first row of each day after sorting.
		 */
		public boolean isShowTitle = false;//是否显示标题
		public String title;//标题
		public String RecordDate;//日期
		public String RecordTime;//时间
		
	}
}
