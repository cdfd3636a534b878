package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 历史喂养item
 * 
 */
public class HistoryFoodListItem {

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
		"FeedInfoId": "喂养ID",
		"BabyInfoId": "婴儿ID",
		"FeedType": "喂养类型",
		"FeedDate": "日期",
		"FeedTime": "时间",
		"FeedValue": "喂养值",
		"Status": "状态",
		"CreateTime": "喂养信息创建时间"
		*/
		public int FeedInfoId;
		public int BabyInfoId;
		/**
		 * FeedType is an int; its codes are not defined in this class.
		 */
		public int FeedType;
		public String FeedDate;
		public String FeedTime;
		/**
		 * A float here, while FeedInfoItem keeps the same value as a string.
		 */
		public float FeedValue;
		public int Status;
		public String CreateTime;
		
	}

}
