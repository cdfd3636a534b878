package com.lanlevio.tcp.packet;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.packet.UcsMessage: a chat message as
 * the UCS server delivers it. No UCS server exists in this build, so none is ever made.
 */
public class UcsMessage {

	private String touid;
	private String formuid;
	private String msg;
	private String msgId;
	private String fileName;
	// 1 = 自己发送, 2 = 接收
	private int type;
	// 1 文本, 2 图片, 3 语音
	private int extra_mime;

	public String getTouid() {
		return touid;
	}

	public String getFormuid() {
		return formuid;
	}

	public String getMsg() {
		return msg;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFileName() {
		return fileName;
	}

	public int getType() {
		return type;
	}

	public int getExtra_mime() {
		return extra_mime;
	}
}
