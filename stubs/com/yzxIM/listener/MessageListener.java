package com.yzxIM.listener;

import com.yzxIM.data.db.ChatMessage;

import java.util.List;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxIM.listener.MessageListener.
 */
public interface MessageListener {

	/** New ChatMessages. */
	void onReceiveMessage(List list);

	/** The result of IMManager.sendmessage; chatMessage.getSendStatus() tells it. */
	void onSendMsgRespone(ChatMessage chatMessage);

	/** Download progress of IMManager.downloadAttached in KB; a total of 0 means it failed. */
	void onDownloadAttachedProgress(String key, String path, int total, int current);
}
