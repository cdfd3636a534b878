package com.hyphenate.chat;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMTextMessageBody.
 */
public class EMTextMessageBody extends EMMessageBody {

	private final String mMessage;

	EMTextMessageBody(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
