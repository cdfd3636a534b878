package com.sytetec.nuzad.http.item;

/**
 * 城市Item
 * 
 */
public class CityItem {

	public String CityID;// 城市ID
	public String Name;// 名称
	/**
	 * A city belongs to the ProvinceItem with the same ProvinceID.
	 */
	public String ProvinceID;// 省份ID

}
