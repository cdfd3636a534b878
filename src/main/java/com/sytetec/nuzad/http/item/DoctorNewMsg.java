/*
 * Plain holder for unread-message data with an int ID and count, where DoctorNewsGroup uses
 * strings.
 */
package com.sytetec.nuzad.http.item;

/**
 * 未读消息Item
 */
public class DoctorNewMsg {

	public int DoctorNewsGroupId;
	public String UserClinetNumber;
	public String DoctorClientNumber;
	public int NewsCount;

}
