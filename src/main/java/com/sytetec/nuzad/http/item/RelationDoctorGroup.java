package com.sytetec.nuzad.http.item;

/**
 * 绑定医生关系Item
 * 
 */
public class RelationDoctorGroup {

	public String UDGroupId;// 关注ID
	public String UserInfoId;// 用户ID
	public String DoctorId;// 医生ID
	public String BabyInfoId;// 婴儿ID
	/**
	 * UserType is a string; its codes are not defined in this class.
	 */
	public String UserType;// 用户类型
	public String DoctorClientNumber;// 医生IM号码
	public String ClientNumber;// 用户IM号码
	public String UserMobile;// 用户手机
	public String DoctorMobile;// 医生手机
	public String HospitalName;// 医院名称
	/**
	 * Kept beside the dictionary-based HospitalName and ID; any of them may be null.
	 */
	public String CustomHospitalName;// 自定义医院
	public String HospitalDictionaryId;// 医院ID
	public String DepartmentName;// 科室名称
	public String DepartmentDictionaryId;// 科室ID
	public String DoctorName;// 医生姓名

}
