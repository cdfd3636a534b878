package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 历史大便Item
 * 
 */
public class HistoryFaecesListItem {

	/**
	 "PageValue": null,
	 "ResultType": "1",
	 "ResultValue": null
	 */
	public PageValue PageValue;
	/**
	 * Inside this class a bare PageValue or ResultValue in an expression means the field, not the
	 * type.
	 */
	public int ResultType;
	public List<ResultValue> ResultValue;
	
	public static class ResultValue{
		
		/**
		"ShitInfoId": "大便信息ID",
		"BabyInfoId": "婴儿ID",
		"ShitType": "类型(0大便记录,1大便拍照)",
		"ShitDate": "日期",
		"ShitTime": "时间",
		"ClientImageUrl": "婴儿大便照片路径",
		"ShitImageUrl": "大便色彩结果图片路径",
		"ShitValueId": "大便结果ID",
		"ShitAttributeId": "形状ID",
		"ShitColorId": "颜色ID",
		"Status": "状态",
		"CreateTime": "创建时间",
		"ShitDataId": "大便ID"
		 */
		public int ShitInfoId;// 大便信息ID
		public int BabyInfoId;// 婴儿ID
		/**
		 * ShitType is 0 for a record and 1 for a photo, per the key list.
		 */
		public int ShitType;// 类型(0大便记录,1大便拍照)
		public String ShitValueId;// 结果 ID
		public String ShitAttributeId;// 结果 ID
		public String ShitColorId;// 结果 ID
		public String ShitDataId;// 大便ID
		public String ShitDate;// 日期
		public String ShitTime;// 时间
		public String ClientImageUrl;// 婴儿大便照片路径
		public String ShitImageUrl;// 大便色彩结果图片路径
		public int Status;// 状态
		public String CreateTime;// 创建时间
	}

}
