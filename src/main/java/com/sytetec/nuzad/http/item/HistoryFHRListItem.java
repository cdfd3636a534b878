package com.sytetec.nuzad.http.item;

import java.util.List;

public class HistoryFHRListItem {
	
	/**
	    "PageValue": null,
	    "ResultType": "1",
	    "ResultValue": null
	 */
	public PageValue PageValue;
	public int ResultType;
	/**
	 * The sample shows ResultValue as null, so check it before iterating.
	 */
	public List<ResultValue> ResultValue;
	
	public static class ResultValue{
		/**
		  	"UserId": 2,
            "Date": "2003-03-01T00:00:00",
            "Records": null,
            "PregnancyDays": "孕 14+3"
         */
		public int UserId;
		public String Date;
		public List<Records> Records;
		public String PregnancyDays;
	}
	public static class Records{
		/**
		 	"Id": 1,
            "RecordTime": "2003-03-01T00:00:00",
            "Min": 130,
            "Max": 149,
            "Avg": 140,
            "Risk": "风险等级:"
		 */
		public int Id;
		public String RecordTime;
		/**
		 * Sample values are Min 130, Max 149, Avg 140; all are ints, so they hold whole numbers
		 * only.
		 */
		public int Min;
		public int Max;
		public int Avg;
		public String Risk;
		public String FhrAnalysis;

	}

}
