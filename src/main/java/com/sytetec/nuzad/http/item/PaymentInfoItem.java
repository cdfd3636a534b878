package com.sytetec.nuzad.http.item;

/**
 * 支付信息(微信支付) Item
 * 
 */
public class PaymentInfoItem {
	public String content;//支付说明
	public String cost;//真实金额
	public String validity;//使用有效期
	public String prepayId;//微信生成的预支付ID
	public String nonceStr;//生成的随机字符串
	/**
	 * Named packages because package is a reserved word in Java.
	 */
	public String packages;//扩展字段"Sign=WXPay"
	public String partnerId;// 微信分配的商户号
	public String sign;//签名
	public String orderid;//订单号
	public String appid;//微信开放平台审核通过的应用APPID
	public String timeStamp;//时间戳
	public String key;//商户密钥
}
