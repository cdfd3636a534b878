package com.sytetec.nuzad.http.item;

/**
 * All fields are Strings, even the click count AddCount.
 */
public class UserDorctorBloodGroup {
	/// <summary>
	/// 用户医生血型关联数据
	/// </summary>
	public String UserDorctorBloodGroupId;

	/// <summary>
	/// 宝宝信息
	/// </summary>
	public String BabyInfoId;

	/// <summary>
	/// 医生用户信息
	/// </summary>
	public String DoctorInfoId;

	/// <summary>
	/// 点击次数
	/// </summary>
	public String AddCount;
}
