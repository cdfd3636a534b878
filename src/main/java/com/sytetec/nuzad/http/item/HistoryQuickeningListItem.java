package com.sytetec.nuzad.http.item;

import java.util.List;

public class HistoryQuickeningListItem {
	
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
		 "PregnancyDays": "孕周",
            "TotalClickCount": "点击脐带总次数",
            "MoveCount_Hours12": "12小时内胎动次数",
            "MoveCount_Hours12_RiskContent": "12小时内胎动次数风险",
            "TotalMoveCount": "胎动总次数",
            "TotalDuartion": "记录总时长",
            "UserId": 2,
            "Date": "2003-03-01T00:00:00",
            "Records": null
		 */
		public String PregnancyDays;//孕周
		public String TotalClickCount;//点击脐带总次数
		/**
		 * The underscored names match the keys listed above, so keep them unchanged.
		 */
		public String MoveCount_Hours12;//12小时内胎动次数
		public String MoveCount_Hours12_RiskContent;//12小时内胎动次数风险
		public String TotalMoveCount;//胎动总次数
		public String TotalDuartion;//记录总时长
		public int UserId;
		public String Date;
		/**
		 * The sample shows Records as null; guard before iterating.
		 */
		public List<Records> Records;
	}
	/**
	 * Inside ResultValue a bare Records in an expression means the field, not this type.
	 */
	public static class Records{
		/**
		 "Id": 1,
            "ClickCount": "点击脐带次数",
            "MoveCount": "胎动次数",
            "BeginTime": "开始时间",
            "EndTime": "结束时间",
            "Duration": "记录时长"
		 */
		public int Id;
		public String ClickCount;//点击脐带次数
		public String MoveCount;//胎动次数
		public String BeginTime;//开始时间
		public String EndTime;//结束时间
		public String Duration;//记录时长

	}
}
