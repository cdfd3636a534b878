package com.sytetec.nuzad.http.item;

public class DoctorRelativeInfoItem {
	
	/**
		"UserCount": "空管家绑定用户数",
		"UserTxtCount": "空管家回复文本次数",
		"UserPhotoCount": "空管家回复照片次数",
		"UserVoiceMsgCount": "空管家回复语音次数",
		"UserMsgCount": "空管家回复总次数",
		"UserChatCount": "空管家聊天总次数",
		"UserMoney": "空管家账户金额"
	 */
	public String UserCount;// 空管家绑定用户数
	public String UserTxtCount;// 空管家回复文本次数
	public String UserPhotoCount;// 空管家回复照片次数
	public String UserVoiceMsgCount;// 空管家回复语音次数
	/**
	 * UserPhotoMsgCount is not in the key list above; all counts and the amount are strings.
	 */
	public String UserPhotoMsgCount;// 空管家回复图片次数
	public String UserMsgCount;// 空管家回复总次数
	public String UserChatCount;// 空管家聊天总次数
	public String UserMoney;// 空管家账户金额

}
