/*
 * Plain holder for Low, Middle and High risk values as strings, plus a birth time.
 */
package com.sytetec.nuzad.http.item;

/**
 * 黄疸风险Item
 */
public class JaundiceRiskItem {

	public String JaundiceRiskId;
	public String Low;
	public String Middle;
	public String High;
	public String TimeOfBirth;// 出生时间

}
