package com.sytetec.nuzad.http.item;

/**
 * 支付记录Item
 * 
 */
public class PayRecordItem {

	public String CreateTime;// 支付时间
	/**
	 * Cost is text, so amounts must be parsed before summing.
	 */
	public String Cost;// 价格
	public String CostName;// 收费说明

}
