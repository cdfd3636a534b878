package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 历史体温Item
 * 
 */
public class HistoryTemperListItem {

	/**
	 "PageValue": null,
	 "ResultType": "1",
	 "ResultValue": null
	 */
	public PageValue PageValue;
	/**
	 * Stays 0 if never assigned; the sample shows the value quoted.
	 */
	public int ResultType;
	public List<ResultValue> ResultValue;
	
	public static class ResultValue{
		
		/**
		"BodyTemperatureInfoId": "婴儿体温ID",
		"BabyInfoId": "婴儿ID",
		"TemperatureValue": "体温值",
		"TemperatureDate": "日期",
		"TemperatureTime": "时间",
		"Status": "状态",
		"CreateTime": "创建时间"
		*/
		public int BodyTemperatureInfoId;//婴儿体温ID
		public int BabyInfoId;//婴儿ID
		/**
		 * TemperatureValue stays text while the IDs and Status are ints, unlike
		 * BodyTemperatureInfoItem.
		 */
		public String TemperatureValue;//体温值
		public String TemperatureDate;//日期
		public String TemperatureTime;//时间
		public int Status;//状态
		public String CreateTime;//创建时间
		
	}

}
