package com.sytetec.nuzad.http.item;

/**
 * 邮寄订单Item
 * 
 */
public class ExpressInfoItem {

	public String ExpressId;// 快递信息ID
	public int Cost;// 消费
	/**
	 * An unset value stays 0, the unpaid code.
	 */
	public int ExpressStatus;// 状态: 0未支付1已支付10已发货20已收货
	public int ExpressCost;// 设备费
	public String Mobile;// 手机号
	public String Address;// 邮寄地址:(省市区)
	public String WxappInfoId;// 微信信息ID
	public String ExpressMessage;
	public int IsExpressSubmit;// 是否已经提交
	/**
	 * The codes are -1 and 1; an unset int stays 0, which matches neither.
	 */
	public int IsPaid;// -1未支付 1已支付
	public int InvitationId;// 0 免邀码, 1
	public String PayMode;// 支付模式:0 免费,1收费
	public String Name;// 用户名
	public int Validity;// 有效期
	public String AppName;// 应用名称
	public int JaundiceCost;// 黄疸金额
	public String CodeBindMode;// 是否需要绑定码 0-不需要,1-需要
	public String InvitationMsg;// 0 免邀码, 1
	public String PayMsg;// 0 免费,1收费
	public int RealCost;// 真实金额
}
