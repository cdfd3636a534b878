package com.lanlevio.listenerInterface;

import com.reason.UcsReason;
import com.lanlevio.tcp.packet.UcsMessage;

import java.util.ArrayList;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.listenerInterface.MessageListener,
 * registered through UCSMessage.addMessageListener.
 */
public interface MessageListener {

	/** A message arrived; reason 0 means it is valid. */
	void onReceiveUcsMessage(UcsReason reason, UcsMessage message);

	/** The result of UCSMessage.sendUcsMessage: the sent message, or null and the reason it failed. */
	void onSendUcsMessage(UcsReason reason, UcsMessage message);

	/** Online states of users. */
	void onUserState(ArrayList list);

	/** Progress of UCSMessage.downloadAttached in KB under key; a total of 0 means it failed. */
	void onDownloadAttachedProgress(String key, String path, int total, int current);
}
