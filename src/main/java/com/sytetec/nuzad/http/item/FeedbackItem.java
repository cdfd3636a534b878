package com.sytetec.nuzad.http.item;

/**
 * 意见反馈Item
 * 
 */
public class FeedbackItem {

	/**
	 * All fields are strings, CreateTime included; parse before comparing times.
	 */
	public String FeedbackId;// 意见反馈ID
	public String UserType;// 用户类型
	public String UserInfoId;// 用户ID
	public String Content;// 内容
	public String CreateTime;// 创建时间
	public String CustomerService;// 返回内容和意见反馈基本类似，如果不为空话也可以显示

}
