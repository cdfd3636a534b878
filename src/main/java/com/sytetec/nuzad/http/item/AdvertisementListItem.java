/*
 * Plain holder pairing a code with its list of ad entries.
 */
package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * 广告列表Item
 */
public class AdvertisementListItem {
	
	public String Code;
	/**
	 * Fields and types use separate namespaces in Java, so a field named List compiles.
	 */
	public List<AdUrlListItem> List;
	
}
