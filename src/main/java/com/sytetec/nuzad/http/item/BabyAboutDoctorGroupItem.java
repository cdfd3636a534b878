/*
 * Plain holder linking one baby ID and one doctor ID under a group ID.
 */
package com.sytetec.nuzad.http.item;

/**
 * 婴儿关注医生item
 * 
 */
public class BabyAboutDoctorGroupItem {

	public String UDGroupId;
	public String BabyInfoId;
	public String DoctorId;

}
