package com.sytetec.nuzad.http.item;

/**
 * 大便数据item
 */
public class ShitDataItem {

	public String ShitPhotoRecordId; //拍照记录ID
	public String ShitColor;// 颜色
	/**
	 * ShitValue and ShitResult are text; parse the score before comparing.
	 */
	public String ShitValue;// 分值
	public String ShitResult;// 结果
	public String CreateTime;// 创建时间

}
