/*
 * Plain holder for one chat message: receiver and sender ids, text, message id, file name, time
 * and two integer codes. Its identity rests on the message id alone.
 */
package com.sytetec.nuzad.IM.common;

public class IMMessage {
	private String mTouid;
	private String mFromuid;
	private String mMsg;
	private String mMsgId;
	private String mFileName;
	private String mCurrentTime;
	private int mType;
	private int mExtra_mime;

	public String getTouid() {
		return mTouid;
	}

	public void setTouid(String touid) {
		this.mTouid = touid;
	}

	public String getFromuid() {
		return mFromuid;
	}

	public void setFromuid(String fromuid) {
		this.mFromuid = fromuid;
	}

	public String getMsg() {
		return mMsg;
	}

	public void setMsg(String msg) {
		this.mMsg = msg;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public void setMsgId(String msgId) {
		this.mMsgId = msgId;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getCurrentTime() {
		return mCurrentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.mCurrentTime = currentTime;
	}

	public int getExtra_mime() {
		return mExtra_mime;
	}

	public void setExtra_mime(int extra) {
		this.mExtra_mime = extra;
	}

	// 同一条消息（消息ID相同）只显示一次：历史记录与实时收到的消息ID一致
	@Override
	public boolean equals(Object o) {
		// A message without an id equals no message, not even itself.
		return o instanceof IMMessage && mMsgId != null && mMsgId.equals(((IMMessage) o).mMsgId);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal ids give equal hashes, and messages without an id all hash to 0.
		return mMsgId == null ? 0 : mMsgId.hashCode();
	}
}
