package com.sytetec.nuzad.http.item;

/**
 * 医生基本信息Item
 * 
 */
public class DoctorInfoItem {

	public String DoctorInfoId;// 医生ID
	public String CertificateNumber;// 证书号
	public String DepartmentId;// 科室ID
	public String DoctorName;// 医生姓名
	public String HospitalId;// 医院ID
	public String AreaId;// 所属地区
	public String MobilePhone;// 手机号
	public String CustomHospitalName;// 自定义医院
	/**
	 * The only int field; it stays 0 when never assigned, while the string fields stay null.
	 */
	public int IsDiagnosticDoctor; //是否有资格进行远程诊断
	public String StudyStatus;// 在读中否
	public String IsRequired;// 需要否

}
