package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 历史宫缩Item
 * 
 */
public class HistoryUterineContractionListItem {

	/**
	    "PageValue": null,
	    "ResultType": "1",
	    "ResultValue": null
	 */
	public PageValue PageValue;
	public int ResultType;
	public List<ResultValue> ResultValue;
	
	public static class ResultValue{
		
		/**
		"Records": null,
		"PregnancyDays": "孕周",
		"AverageInterval": "平均间隔时间",
		"TotalCount": "记录次数",
		"AverageDuration": "平均记录时间",
		"UserId": 2,
		"Date": "日期"
		*/
		public List<Records> Records;
		public String PregnancyDays;
		/**
		 * AverageInterval and AverageDuration are ints while TotalCount is text.
		 */
		public int AverageInterval;
		public String TotalCount;
		public int AverageDuration;
		public int UserId;
		public String Date;
		
	}
	
	/**
	 * Records may be null per the sample above; each entry holds one interval and duration.
	 */
	public static class Records{
		/**
		"BeginTime": "开始时间",
		"Id": 1,
		"Interval": "间隔",
		"Duration": "时长"
		*/
		public String BeginTime;
		public int Id;
		public int Interval;//间隔
		public int Duration;//时长
		
	}

}
