package com.sytetec.nuzad.http.item;

import java.io.Serializable;

/**
 * 已绑定医生Item
 * 
 */
public class BindDoctorGroup implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public String DoctorInfoId;// 医生ID
	public String DoctorName;// 医生姓名
	public String DepartmentName;// 医院科室名
	public String HospitalName;// 医院名称
	public String CustomHospitalName;// 自定义医院
	public String Direction;// 来源
	public String CityId;// 城市ID
	public String CityName;// 城市名称
	public String ProvinceId;// 省份ID
	public String ProvinceName;// 省份名称
	public String BindTime;// 绑定时间
	public String ClientNumber;// IM号码
	public String MobilePhone;// 手机号
	/**
	 * A string here, while BindBabyGroup.NewsCount is an int; parse it before adding.
	 */
	public String NewsCount;// 未读消息数量

}
