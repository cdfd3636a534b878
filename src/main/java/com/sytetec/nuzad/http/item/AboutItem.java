package com.sytetec.nuzad.http.item;

/**
 * 关于item
 * 
 */
public class AboutItem {

	/**
	 * All fields are text, including Version and the phone number, so compare them as strings.
	 */
	public String AboutMeId;// 关于ID
	public String WebAddress;
	public String ProductName;
	public String Introduction;// 简介
	public String Version;// 版本
	public String CustomerServiceCall;// 客服电话
	public String CustomerServiceQQ;// 客服qq
	public String CompanyEmail;// 公司邮箱
	public String Copyright;// 版权
}
