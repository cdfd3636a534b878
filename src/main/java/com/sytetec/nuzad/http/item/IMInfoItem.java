/*
 * Plain holder for IM account details, with IsRegistered kept as a string.
 */
package com.sytetec.nuzad.http.item;

/**
 * IM信息item
 * 
 */
public class IMInfoItem {

	public String ClientNumber;// IM账号
	public String IMPassWord;// 好像是不用密码（先留着吧）
	public String IsRegistered;

}
