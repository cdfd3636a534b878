package com.sytetec.nuzad.http.item;

import java.io.Serializable;

/**
 * 
 * @描述 医生端-宝贝类
 */
public class DoctorBabyGroup implements Serializable {

	/**
	 * Kept at 1 so stored instances stay compatible across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	public String UDGroupId;// 关注ID
	public String UserInfoId;// 用户ID
	public String DoctorId;// 医生ID
	public String DoctorInfoId;// 医生信息ID
	public String BabyInfoId;// 婴儿ID
	public String DoctorClientNumber;// 医生IM号码
	public String ClientNumber;// 用户IM号码
	/**
	 * Unlike BindBabyGroup, NewsCount and Online are strings here.
	 */
	public String NewsCount;// 消息数量
	public String Online;// 是否上线
	public String CreateTime;// 创建时间
	public String UpdateStatus;// 更新状态
	public String SendTime;// 发送时间
	public String NiceName;// 婴儿昵称
	public String Birthday;// 生日
	public String BornHospitalId;// 医院ID
	public String SexId;// 性别ID
	public String AreaId;// 所属地区
	public String BornWeight;// 出生体重
	public String GestationalAge;// 孕周
	public String MobilePhone;// 手机号

}
