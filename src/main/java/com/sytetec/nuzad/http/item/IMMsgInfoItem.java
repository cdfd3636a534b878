package com.sytetec.nuzad.http.item;

/**
 * IM消息信息Item
 * 
 */
public class IMMsgInfoItem {

	public String IMChatInfoId;// 数据ID
	public String ChatUserNumber;// 用户IM号码
	public String IsDoctor;// 是否是医生
	public String IsSelf;// 是否是自己
	public String SendTime;// 发送时间
	/**
	 * Same meaning as IsSelf per the comments; nothing here keeps the two in step.
	 */
	public String IsMe;// 是否是自己
	public String IsNeedReSend; // 是否需要重发
	public String MsgContentType; // 消息内容样式
	public String MsgString; // 消息内容
	public String MsgId; // IMID
	public String UserId;
	public String PhoneNumber;
}
