/*
 * Values live only in these fields. The message id is the creation time in milliseconds, so two
 * messages made in the same millisecond share one id, and the status starts at SEND_STATUS_SENDING
 * until setSendStatus changes it.
 */
package com.yzxIM.data.db;

import com.yzxIM.data.CategoryId;
import com.yzxIM.data.MSGTYPE;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxIM.data.db.ChatMessage: one chat message and its
 * send status (SEND_STATUS_*).
 */
public abstract class ChatMessage {

	// 发送状态
	public static final int SEND_STATUS_SENDING = 1;
	public static final int SEND_STATUS_SUCCESS = 2;
	public static final int SEND_STATUS_FAIL = 3;

	private CategoryId mCategoryId;
	private MSGTYPE mMsgType;
	private String mTargetId;
	private String mSenderId;
	private String mContent;
	private String mPath;
	private boolean mFromMyself;
	private String mMsgid = String.valueOf(System.currentTimeMillis());
	private int mSendStatus = SEND_STATUS_SENDING;

	public void setCategoryId(CategoryId categoryId) {
		mCategoryId = categoryId;
	}

	public MSGTYPE getMsgType() {
		return mMsgType;
	}

	public void setMsgType(MSGTYPE msgType) {
		mMsgType = msgType;
	}

	public String getTargetId() {
		return mTargetId;
	}

	public void setTargetId(String targetId) {
		mTargetId = targetId;
	}

	public String getSenderId() {
		return mSenderId;
	}

	public void setSenderId(String senderId) {
		mSenderId = senderId;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public boolean getIsFromMyself() {
		return mFromMyself;
	}

	public void setFromMyself(boolean fromMyself) {
		mFromMyself = fromMyself;
	}

	public String getMsgid() {
		return mMsgid;
	}

	public int getSendStatus() {
		return mSendStatus;
	}

	public void setSendStatus(int sendStatus) {
		mSendStatus = sendStatus;
	}
}
