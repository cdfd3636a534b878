package com.sytetec.nuzad.http.item;

/**
 * 出生医院Item
 * 
 */
public class HospitalItem {

	public String HospitalDictionaryId;// 医院ID
	public String HospitalName;// 医院名称
	public String HospitalCode;// 状态码
	/**
	 * Sort is text, so "10" orders before "9" when compared as strings.
	 */
	public String Sort;// 排序
	public String CreateTime;// 创建时间
	public String ProvinceId;// 省份ID
	public String CityId;// 城市ID

}
