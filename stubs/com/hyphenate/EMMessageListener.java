package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.EMMessageListener, registered through
 * EMChatManager.addMessageListener. Called on the chat stand-in's background threads.
 */
public interface EMMessageListener {

	/** New messages addressed to the logged-in user. */
	void onMessageReceived(List<EMMessage> messages);

	/** Command messages; the stand-in carries none. */
	void onCmdMessageReceived(List<EMMessage> messages);

	/** Read receipts; the stand-in sends none. */
	void onMessageRead(List<EMMessage> messages);

	/** Delivery receipts; the stand-in sends none. */
	void onMessageDelivered(List<EMMessage> messages);

	/** A message changed, e.g. its attachment finished downloading; change is the changed body. */
	void onMessageChanged(EMMessage message, Object change);
}
