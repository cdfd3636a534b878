package com.sytetec.nuzad.http.item;

/**
 * 黄疸结果ITEM
 * 
 */
public class JaundiceResultItem {

	public int IsAllowTest;// 是否可以查看测量
	public int PhotoRecordId;// 照片ID
	public String ResultType;// 测试结果类型
	public String ResultValue;// 黄疸值
	public String Risk;// 黄疸风险
	public int PhotoCount;// 拍照次数
	public String ErrorMsg;// 错误提示
	/**
	 * Only 1 and 3 are listed; an unset value stays 0, which is neither.
	 */
	public int CanPhoto;// 是否可以拍照(1=可以拍照 3=不可以拍照浏览)
	public int JaundiceResultType;// 测试类别(0免费一次测量 1收费一次 2收费5次测量)
	public String NotPhotoMsg;// 不可以拍照时,提示的文本
	public int TestCount;// 已经用的次数显示
	/**
	 * RiskLow and RiskMiddle are floats, while JaundiceRiskItem holds Low and Middle as strings.
	 */
	public float RiskLow;
	public float RiskMiddle;
	public int UserType;
	public int UserId;
	public String CodePaySetId;// 代码支付设置ID
	public String CodeBindMode;// 是否需要绑定码 0-不需要,1-需要
	public int InvitationId;// 是否有邀请码 1-可以用收费码 2-输入不正确 3-为空
	public String InvitationMsg;// 免费/付费码提示信息
	public String PayMode;// 付费模式 0-收费,1-免费
	public String PayMsg; // 免费/收费提示
	public String UserSource;// 用户来源
	public int IsPay;// 是否需要支付
	public String PayCode;
	public int RealCost;// 真实金额
	public int PayCost;// 支付金额
	public String PaymentTypeId;// 0免费信息ID
	public String OpenErrorMsg;// 打开APP提示错误信息

}
