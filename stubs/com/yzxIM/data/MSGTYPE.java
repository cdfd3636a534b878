package com.yzxIM.data;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxIM.data.MSGTYPE: the content type of a ChatMessage.
 */
public enum MSGTYPE {
	MSG_DATA_TEXT, MSG_DATA_IMAGE, MSG_DATA_VOICE
}
