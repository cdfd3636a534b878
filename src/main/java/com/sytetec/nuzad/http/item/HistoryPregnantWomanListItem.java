package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 历史孕妇item
 * 
 */
public class HistoryPregnantWomanListItem {
	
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
		 "PregnantIndicatorId": "信息ID",
            "RecordTime": "记录日期",
            "Weight": "体重",
            "AbdominalGirth": "腹围",
            "FundalHeight": "宫高",
            "BloodPressureHigh": "血压高压",
            "BloodPressureLow": "血压低压",
            "BloodGlucose": "血糖",
            "FetalPosition": "胎位",
            "FHR": "胎心",
            "PregnancyDays": "孕周"
		 */
		
		public int PregnantIndicatorId;
		/**
		 * RecordTime is text, while the measurements are floats and FHR is an int; parse the time
		 * before sorting.
		 */
		public String RecordTime;
		public float Weight;
		public float AbdominalGirth;//腹围
		public float FundalHeight;//宫高
		/**
		 * High and low blood pressure are separate floats; nothing here checks that High exceeds
		 * Low.
		 */
		public float BloodPressureHigh;//血压高压
		public float BloodPressureLow;//血压低压
		public float BloodGlucose;//血糖
		public String FetalPosition;//胎位
		public int FHR;//胎心
		public String PregnancyDays;//孕周
		
	}

}
