package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMConversation: the in-memory
 * history with one peer, messages sent and received in the order they happened.
 */
public class EMConversation {

	private final List<EMMessage> mMessages = new ArrayList<EMMessage>();

	/** Appends the message unless one with its id is held already. */
	synchronized void add(EMMessage message) {
		for (EMMessage held : mMessages) {
			if (held.getMsgId().equals(message.getMsgId()))
				return;
		}
		mMessages.add(message);
	}

	/** A copy of the messages with this peer, oldest first. */
	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(mMessages);
	}
}
