package com.sytetec.nuzad.http.item;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 空管家金额明细
 */
public class MoneyDetailItem {

	/**
	    "PageValue": null,
	    "ResultType": "1",
	    "ResultValue": null
	 */
	public PageValue PageValue;
	public int ResultType;
	public List<ResultValue> ResultValue;
	
	/**
	 * Qualify this type as MoneyDetailItem.ResultValue; the History classes declare their own.
	 */
	public static class ResultValue{
		
		/**
		WXAPPInfoId：id.

		cost: 金额，消费为负数。

		MobilePhone：用户手机号

		generateTime：生成时间

		type: 类型，1：收入，2：消费
		*/
		public String WXAPPInfoId;
		/**
		 * A text amount; consumption entries are negative, per the note above.
		 */
		public String cost;
		public String MobilePhone;
		public String generateTime;
		@SerializedName("type")
		public String Type;//类型，1：收入，2：消费
		public String UDGroupId;
		public String DoctorId;
		
	}

}
