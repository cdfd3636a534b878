package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 历史体重Item
 * 
 */
public class HistoryWeightListItem {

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
		"GrowthInfoId": "成长ID",
		"BabyInfoId": "婴儿ID",
		"GrowthDate": "日期",
		"GrowthTime": "时间",
		"Weight": "体重",
		"Height": "身高",
		"HeadCircumference": "头围",
		"BMI": "体重指数",
		"BodyTemperature": "体温",
		"Status": "状态",
		"CreateTime": "创建时间"
		*/
		public int GrowthInfoId;//成长ID
		public int BabyInfoId;//婴儿ID
		public String GrowthDate;//日期
		public String GrowthTime;//时间
		/**
		 * Weight and Height are floats, but HeadCircumference, BMI and BodyTemperature stay
		 * strings.
		 */
		public float Weight;//体重
		public float Height;//身高
		public String HeadCircumference;//头围
		/**
		 * BMI comes as given; nothing here computes it from Weight and Height.
		 */
		public String BMI;//体重指数
		public String BodyTemperature;//体温
		public int Status;//状态
		public String CreateTime;//创建时间
		
	}

}
