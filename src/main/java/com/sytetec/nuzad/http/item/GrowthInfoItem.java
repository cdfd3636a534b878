package com.sytetec.nuzad.http.item;

/**
 * 成长信息Item
 * 
 */
public class GrowthInfoItem {

	public String GrowthInfoId;// 成长ID
	public String BabyInfoId;// 婴儿ID
	public String GrowthDate;// 日期
	public String GrowthTime;// 时间
	public String BodyTemperature;// 体温
	public String Weight;// 体重
	public String Height;// 身高
	public String HeadCircumference;// 头围
	/**
	 * BMI is stored as given, not derived from Weight and Height in this class.
	 */
	public String BMI;// 体重指数
	public String Status;// 状态
	public String CreateTime;// 创建时间

}
