/*
 * Plain holder for a customer-service contact: IM number, mobile and doctor ID.
 */
package com.sytetec.nuzad.http.item;

/**
 * 客服Item
 */
public class CustomService {

	public String ClientNumber;
	public String Mobile;
	public String DoctorId;

}
