package com.yzxIM.data.db;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxIM.data.db.SingleChat: a one-to-one ChatMessage.
 */
public class SingleChat extends ChatMessage {

	public SingleChat() {
	}
}
