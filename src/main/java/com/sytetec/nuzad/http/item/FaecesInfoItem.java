package com.sytetec.nuzad.http.item;

import java.io.Serializable;

/**
 * 大便信息Item
 */
public class FaecesInfoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field, the colour values included, is a string; parse them before arithmetic.
	 */
	public String SerialNumber;// 序号
	public String ColorName;// 颜色名称
	public String ShitPhotoRecordId;// 大便照片ID
	public String R;// R
	public String B;// B
	public String G;// G
	public String V;// V
	public String S;// 饱和度
	public String H;// 明度
	public String Status;// 状态
	public String ShitDataId;// 大便ID

}
