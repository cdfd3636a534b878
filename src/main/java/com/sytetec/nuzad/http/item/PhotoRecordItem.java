package com.sytetec.nuzad.http.item;

/**
 * 照片记录Item
 * 
 */
public class PhotoRecordItem {

	public int PhotoRecordId;// 照片ID
	public String PhotoUrl;// 照片url
	/**
	 * JaundiceValue is text here; JaundiceEvaluationItem holds it as a double.
	 */
	public String JaundiceValue;// 黄疸值
	public String Risk;// 黄疸风险
	public String CreateTime;// 创建时间

}
