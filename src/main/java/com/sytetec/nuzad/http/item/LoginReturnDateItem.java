package com.sytetec.nuzad.http.item;

/**
 * 登录返回的Item
 * 
 */
public class LoginReturnDateItem {

	public BabyInfoItem BabyInfo;// 婴儿基本信息
	public UserInfoItem UserInfo;// 用户基本信息
	public DoctorInfoItem DoctorInfo;// 医生基本信息
	/**
	 * An unset value stays 0 and so reads as a user.
	 */
	public int UserType;// 用户类型   0：用户  1：医生

}
