package com.yzxIM;

import android.content.Context;

import com.lanlevio.api.UCSMessage;
import com.lanlevio.tcp.packet.UcsMessage;
import com.reason.UcsReason;
import com.yzxIM.data.db.ChatMessage;
import com.yzxIM.listener.MessageListener;

import java.util.ArrayList;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxIM.IMManager (plain: only the dead
 * IM/yzx/UcsIMEngine3 calls it). There is no UCS server in this build, so a message to send
 * fails at once; attachments are fetched over HTTP.
 */
public class IMManager {

	private static IMManager sInstance;

	private MessageListener mSendMsgListener;

	public static synchronized IMManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new IMManager();
		return sInstance;
	}

	private IMManager() {
	}

	public void setSendMsgListener(MessageListener listener) {
		mSendMsgListener = listener;
	}

	/** Marks the message failed (no UCS connection exists) and reports it to the send listener. */
	public void sendmessage(ChatMessage chatMessage) {
		chatMessage.setSendStatus(ChatMessage.SEND_STATUS_FAIL);
		if (mSendMsgListener != null)
			mSendMsgListener.onSendMsgRespone(chatMessage);
	}

	/**
	 * Downloads url to path as the other UCS stand-in does (UCSMessage.downloadAttached), reporting
	 * its progress to listener.
	 */
	public static void downloadAttached(String url, String path, String key, final MessageListener listener) {
		UCSMessage.downloadAttached(url, path, key, new com.lanlevio.listenerInterface.MessageListener() {
			@Override
			public void onReceiveUcsMessage(UcsReason reason, UcsMessage message) {
			}

			@Override
			public void onSendUcsMessage(UcsReason reason, UcsMessage message) {
			}

			@Override
			public void onUserState(ArrayList list) {
			}

			@Override
			public void onDownloadAttachedProgress(String key, String path, int total, int current) {
				listener.onDownloadAttachedProgress(key, path, total, current);
			}
		});
	}
}
