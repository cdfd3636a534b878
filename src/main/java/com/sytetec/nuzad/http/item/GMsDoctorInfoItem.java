package com.sytetec.nuzad.http.item;

/**
 * 医生基本信息Item
 *
 */
public class GMsDoctorInfoItem {

	public int DiagnosticDoctorId;//诊断医生ID
	public String DoctorName;//诊断医生姓名
	public String HospitalName;//诊断医生所属医院
	public String Department;//诊断医生所属科室
	public String Title;//诊断医生所属职称
	public String Profile;//诊断医生个人简介
	public String HeadImgUrl;//诊断医生头像
	public int ClinicalExperienceYears;//诊断医生从业年限
	public int DiagnosticCost;// 诊断医生远程费用
	/**
	 * Starts false; nothing in this class clears it on other doctors when one is selected.
	 */
	public boolean IsSelected;//诊断医生是否被选择
	public String HospitalGrade;
}
