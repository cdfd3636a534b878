package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 历史胎儿item
 * 
 */
public class HistoryFetusListItem {

	/**
	 "PageValue": null,
	 "ResultType": "1",
	 "ResultValue": null
	 */
	public PageValue PageValue;
	public int ResultType;
	public List<ResultValue> ResultValue;
	
	/**
	 * Each outer class declares its own ResultValue; refer to this one as
	 * HistoryFetusListItem.ResultValue.
	 */
	public static class ResultValue{
		
		/**
		"FHR": "胎心",
		"RecordTime": "记录日期",
		"FetalPosition": "胎位",
		"PregnancyDays": "孕周",
		"FetalIndicatorId": "信息ID"
		*/
		
		public int FHR;
		public String RecordTime;
		public String FetalPosition;
		public String PregnancyDays;
		public int FetalIndicatorId;
		
	}

}
