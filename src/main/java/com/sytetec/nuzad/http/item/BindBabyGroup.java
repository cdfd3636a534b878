package com.sytetec.nuzad.http.item;

import java.io.Serializable;

/**
 * 已绑定宝贝Item
 * 
 */
public class BindBabyGroup implements Serializable {

	/**
	 * Kept at 1; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public String UserInfoId;// 用户ID
	public String BabyInfoId;// 婴儿ID
	public String NiceName;// 昵称
	public String Birthday;// 生日
	public String Name;// 姓名
	public String MobilePhone;// 手机号
	public String ProvinceId;// 省份ID
	public String CityId;// 城市ID
	public String ProvinceName;// 省份名称
	public String CityName;// 城市名称
	public String HospitalDictionaryId;// 医院ID
	public String HospitalName;// 医院名称
	public String CustomHospitalName;// 自定义医院
	public String SexId;// 性别ID
	public String GestationalAge;// 孕周
	public String BornWeight;// 出生体重
	public String ClientNumber;// IM号码
	/**
	 * The counts and flags below are ints, unlike the string NewsCount in BindDoctorGroup.
	 */
	public int NewsCount;// 消息数量
	public int UnreadCount;// 未读消息总数
	public int IsStar;// 是否关注
	public int Photo;// 是否可以拍摄黄疸照片
	public int PhotoCount;// 黄疸照片评估次数
	public int IsPaid;// 是否收费

}
