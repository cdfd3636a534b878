package com.hyphenate.chat;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMVoiceMessageBody; mLength is
 * the recording's length in seconds, sent along to the relay.
 */
public class EMVoiceMessageBody extends EMFileMessageBody {

	final int mLength;

	EMVoiceMessageBody(String localUrl, int length) {
		super(localUrl);
		mLength = length;
	}

	EMVoiceMessageBody(String remoteUrl, String fileName, int length) {
		super(remoteUrl, fileName);
		mLength = length;
	}
}
