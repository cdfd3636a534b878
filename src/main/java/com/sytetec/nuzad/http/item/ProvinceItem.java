package com.sytetec.nuzad.http.item;

/**
 * 省份Item
 * 
 */
public class ProvinceItem {

	/**
	 * CityItem.ProvinceID and HospitalItem.ProvinceId refer back to this ID.
	 */
	public String ProvinceID;// 省份ID
	public String Name;// 省份名称

}
