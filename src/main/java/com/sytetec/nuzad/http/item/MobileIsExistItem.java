package com.sytetec.nuzad.http.item;

/**
 * 手机号码是否存在Item
 */
public class MobileIsExistItem {

	/**
	 * Lower-case names, unlike the other items; an unset value stays 0, which reads as not
	 * registered.
	 */
	public int user;// (0 : 未注册, 1:已注册)
	public int doctor; // (0 : 未注册, 1:已注册)
	
}
