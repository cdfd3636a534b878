package com.sytetec.nuzad.http.item;

/**
 * IM未读消息Item
 * 
 */
public class DoctorNewsGroup {

	public String DoctorNewsGroupId;// 消息ID
	/**
	 * Count held as text; DoctorNewMsg holds the same fields with int types.
	 */
	public String NewsCount;// 未读消息数量
	public String UserClinetNumber;// 用户IM号码
	public String DoctorClientNumber;// 医生IM号码

}
