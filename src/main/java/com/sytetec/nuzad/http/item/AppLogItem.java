/*
 * Plain holder for one app log: a description plus app, phone and OS details.
 */
package com.sytetec.nuzad.http.item;

/**
 * APP Logitem
 */
public class AppLogItem {

	public String Desc;
	public String AppVersion;
	public String PhoneType;
	public String OsVersion;
	public String Rom;
	public String OsType;

}
