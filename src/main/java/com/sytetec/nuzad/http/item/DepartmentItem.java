package com.sytetec.nuzad.http.item;

/**
 * 医院科室
 * 
 */
public class DepartmentItem {

	public String DepartmentDictionaryId;// 科室ID
	public String DepartmentName;// 科室名称
	public String DepartmentCode;// 状态码
	/**
	 * Sort is text, so comparing as strings puts "10" before "9".
	 */
	public String Sort;// 排序
	public String CreateTime;// 创建时间

}
