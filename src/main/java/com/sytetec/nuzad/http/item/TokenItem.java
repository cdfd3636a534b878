package com.sytetec.nuzad.http.item;

/**
 * 描述：身份令牌item
 */
public class TokenItem {

	public String tokenId;          //身份信息id
	public String accessToken;      //访问令牌
	public String refreshToken;     //刷新令牌
    /**
     * Expiries are longs, not Strings like other items' dates; no unit is fixed here.
     */
    public long accessExpires;      //访问令牌过期时间
    public long refreshExpires;     //刷新令牌过期时间
	
}
