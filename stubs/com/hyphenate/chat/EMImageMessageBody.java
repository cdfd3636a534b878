package com.hyphenate.chat;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMImageMessageBody.
 */
public class EMImageMessageBody extends EMFileMessageBody {

	EMImageMessageBody(String localUrl) {
		super(localUrl);
	}

	EMImageMessageBody(String remoteUrl, String fileName) {
		super(remoteUrl, fileName);
	}
}
