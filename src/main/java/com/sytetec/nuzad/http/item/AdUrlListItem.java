/*
 * Plain holder for one ad entry, kept in AdvertisementListItem's List.
 */
package com.sytetec.nuzad.http.item;

/**
 * 
 * @comments 广告urlItem
 */
public class AdUrlListItem {

	public String ViewImgUrl;
	public String ViewHtmlUrl;
	public String AdImageId;

}
