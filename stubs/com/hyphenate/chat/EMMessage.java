package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMMessage: one chat message
 * (text, image or voice) between two usernames, with an id made by the sender.
 */
public class EMMessage {

	public enum Type {
		TXT, IMAGE, VOICE
	}

	private static final Random sRandom = new Random();

	private final Type mType;
	private final String mFrom;
	private final String mTo;
	private final String mMsgId;
	private final EMMessageBody mBody;

	private EMMessage(Type type, String from, String to, String msgId, EMMessageBody body) {
		mType = type;
		mFrom = from;
		mTo = to;
		mMsgId = msgId;
		mBody = body;
	}

	public static EMMessage createTxtSendMessage(String content, String username) {
		return createSendMessage(Type.TXT, username, new EMTextMessageBody(content));
	}

	/**
	 * sendOriginalImage false asks the SDK for a smaller copy; the app shrinks its images itself
	 * before sending, so the file is sent as given.
	 */
	public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String username) {
		return createSendMessage(Type.IMAGE, username, new EMImageMessageBody(filePath));
	}

	/** timeLength is the recording's length in seconds. */
	public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String username) {
		return createSendMessage(Type.VOICE, username, new EMVoiceMessageBody(filePath, timeLength));
	}

	private static EMMessage createSendMessage(Type type, String to, EMMessageBody body) {
		// 发送时间的毫秒数加4位随机数
		String msgId;
		synchronized (sRandom) {
			msgId = System.currentTimeMillis() + String.format("%04d", sRandom.nextInt(10000));
		}
		return new EMMessage(type, EMClient.getInstance().getCurrentUser(), to, msgId, body);
	}

	/** A message as the relay sends it (see EMServerClient, <msg>). */
	static EMMessage fromJson(JSONObject json) throws JSONException {
		String type = json.getString("type");
		EMMessageBody body;
		Type msgType;
		if ("image".equals(type)) {
			msgType = Type.IMAGE;
			body = new EMImageMessageBody(json.getString("url"), json.getString("fileName"));
		} else if ("voice".equals(type)) {
			msgType = Type.VOICE;
			body = new EMVoiceMessageBody(json.getString("url"), json.getString("fileName"), json.optInt("length"));
		} else {
			msgType = Type.TXT;
			body = new EMTextMessageBody(json.getString("text"));
		}
		return new EMMessage(msgType, json.getString("from"), json.getString("to"), json.getString("msgId"), body);
	}

	/** The message for /im/send; a file body's url must have been set by the upload. */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject().put("msgId", mMsgId).put("to", mTo);
		if (mType == Type.TXT) {
			json.put("type", "txt").put("text", ((EMTextMessageBody) mBody).getMessage());
		} else {
			EMFileMessageBody file = (EMFileMessageBody) mBody;
			json.put("type", mType == Type.IMAGE ? "image" : "voice")
					.put("url", file.mRemoteUrl).put("fileName", file.mFileName);
			if (mType == Type.VOICE)
				json.put("length", ((EMVoiceMessageBody) mBody).mLength);
		}
		return json;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getTo() {
		return mTo;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public Type getType() {
		return mType;
	}

	public EMMessageBody getBody() {
		return mBody;
	}
}
