package com.sytetec.nuzad.http.item;

/**
 * 医院基本信息Item
 *
 */
public class GMsHospitalInfoItem {

	public int HospId;//医院ID
	public String Name;//医院名称
	public String Grade;//医院等级
	public String Profile;//医院简介
	public int Cost; //收费
	/**
	 * Starts false; nothing here clears it on other hospitals.
	 */
	public boolean IsSelected;//医院是否选中
}
