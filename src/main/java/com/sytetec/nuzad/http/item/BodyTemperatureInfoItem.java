package com.sytetec.nuzad.http.item;

/**
 * 婴儿体温测量ITEM
 * 
 */
public class BodyTemperatureInfoItem {

	public String BodyTemperatureInfoId;// 婴儿体温ID
	public String BabyInfoId;// 婴儿ID
	/**
	 * TemperatureValue is text; convert it before any numeric check.
	 */
	public String TemperatureValue;// 体温值
	public String TemperatureDate;// 日期
	public String TemperatureTime;// 时间
	public String Status;// 状态
	public String CreateTime;// 体温信息创建时间

}
