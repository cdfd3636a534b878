package com.sytetec.nuzad.gallery;

import java.io.Serializable;

/**包括图片的原始宽度和高度
 */
public class ImageInfo implements Serializable{
	/**
	 * Serializable so a list of these can be put into an Intent extra.
	 */
	public String url;						//图片url 缩略图
	public String hdurl;					//图片高清地址
	public float width;						//图片原始宽度
	public float height;					//图片原始高度
	public String jaundiceValue;			//黄疸值，没有值为空
	public String jaundiceRisk;				//危险等级, H,M,L。没有值为空
	public String jaundiceTime;				//mm月dd日 hh:mm
	
	@Override
	public String toString() {
		// Only url and size are printed; the jaundice fields are left out.
		return "ImageInfo{" +
				"url='" + url + '\'' +
				", width=" + width +
				", height=" + height +
				'}';
	}
}
