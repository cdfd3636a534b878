/*
 * Holds the broadcast action strings and Intent extra keys shared by the IM senders and receivers;
 * a receiver's IntentFilter must use exactly the same string as the sender.
 */
package com.sytetec.nuzad;

/**
 * 即时通讯相关的广播Action和Intent附加数据的键。
 * 发送方：IMEngine、UcsIMEngine、SplashActivity；接收方：IMMessageActivity。
 */
public class UIDfineAction {

	// 新消息
	public static final String ACTION = "com.sytetec.nuzad.im.action";
	// 请求/刷新历史消息
	public static final String ACTION_HISTORY = "com.sytetec.nuzad.im.action_history";
	// 发送文件进度，进度值在RESULT_KEY里(int)
	public static final String ACTION_SEND_FILE_PROGRESS = "com.sytetec.nuzad.im.action_send_file_progress";
	// 通讯状态消息，原因码在REASON_KEY里(int)
	public static final String ACTION_MSG = "com.sytetec.nuzad.im.action_msg";
	// 登录完成，刷新客服界面
	public static final String ACTION_LOGIN = "com.sytetec.nuzad.im.action_login";

	public static final String RESULT_KEY = "com.sytetec.nuzad.im.result";
	public static final String REASON_KEY = "com.sytetec.nuzad.im.reason";
}
