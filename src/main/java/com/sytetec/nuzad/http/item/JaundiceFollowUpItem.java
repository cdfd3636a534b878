package com.sytetec.nuzad.http.item;

/**
 * 黄疸随访问卷Item
 * 
 */
public class JaundiceFollowUpItem {

	public String name;// 姓名
	public String sex;// 性别
	public String phone;// 电话
	/**
	 * Per its comment this holds birth weight; the birth time goes in birthTime0.
	 */
	public String birthTime;// 出生体重
	public String birthTime0;// 出生时间
	public String gestationalAge;// 孕周
	public String bilirubin;// 胆红素
	public String phototherapy;// 光照与否
	public String feedingPatterns;// 喂养方式
	public String lossWeight;// 失重
	public String earyDischarge;// 早产
	public String hematoma;// 血肿

}
