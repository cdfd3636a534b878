/*
 * Plain holder for app settings, covering photo type, ad display and sharing text.
 */
package com.sytetec.nuzad.http.item;

/**
 * 应用设置Item
 * 
 */
public class AppSetItem {

	public int PhotoType;
	/**
	 * IsShowAd and MustLogin are typed as String, not boolean.
	 */
	public String IsShowAd;
	public String FreeStartCode;
	public String MustLogin;
	public String AdCode;
	/**
	 * The FHR risk bounds are ints, so they hold no fractions.
	 */
	public int FhrRiskMin;
	public int FhrRiskMax;
	public String AdImageId;
	public String AdDisplayType;
	public String AdCloseType;
	public String ShareTitle;
	public String ShareLink;
	public String ShareContent;
	public int EnableUserCode;

}
