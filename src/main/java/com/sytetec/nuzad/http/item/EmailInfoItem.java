/*
 * Plain holder for one email record, tied to a user by UserInfoId and UserType.
 */
package com.sytetec.nuzad.http.item;

/**
 * 邮箱信息Item
 */
public class EmailInfoItem {

	public String EmailInfoId;
	public String UserType;
	public String UserInfoId;
	public String Email;
	public String Status;
	public String CreateTime;

}
