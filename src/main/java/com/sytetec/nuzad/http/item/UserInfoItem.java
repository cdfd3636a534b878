package com.sytetec.nuzad.http.item;

/**
 * The activities compare PregnancyStatus with 2, for role 0 only, to add the pregnancy request
 * type.
 */
public class UserInfoItem {
	/// <summary>
	/// 用户编号
	/// </summary>
	public String UserInfoId;

	/// <summary>
	/// 用户名称
	/// </summary>
	public String Name;

	/// <summary>
	/// 手机号码
	/// </summary>
	public String MobilePhone;

	/// <summary>
	/// 预产期
	/// </summary>
	public String DueDate;

	/// <summary>
	/// 是否需要短信
	/// </summary>
	public String IsRequired;


    /**
	 * 孕产阶段
     */
    public int PregnancyStatus;
}
