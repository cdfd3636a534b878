package com.sytetec.nuzad.http.item;

import java.util.List;

public class HistoryJaundiceItem {
	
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
	      	"JaundiceInfoId": "信息ID",
			"BabyInfoId": "宝贝ID",
			"Bilirubin": "经皮胆红素",
			"JaundiceValue": "黄疸值",
			"Risk": "黄疸风险",
			"PhotoUrl": "照片路径",
			"ClientPhotoUrl": "客户端路径",
			"MeasurementType": "测量类别(0-经皮胆红素测量1-空管家拍照测量)",
			"DoctorInfoId": "医生ID",
			"UserType": "0-婴儿 1-医生",
			"ParentId": "父ID",
			"RecordDate": "记录日期",
			"RecordTime": "记录时间",     		
			"CreateTime": "创建时间"
		 */
		public String JaundiceInfoId;
		public String BabyInfoId;
		public String Bilirubin;
		public String JaundiceValue;
		public String Risk;
		public String PhotoUrl;
		public String ClientPhotoUrl;
		/**
		 * Per the key list, 0 is transdermal bilirubin and 1 is photo measurement, held as text.
		 */
		public String MeasurementType;
		public String DoctorInfoId;
		public String UserType;
		public String ParentId;
		public String RecordDate;
		public String RecordTime;
		public String CreateTime;
		/**
		 * Not among the listed keys; starts at 0, the same as the int default.
		 */
		public int Position = 0;
	}

}
