package com.yzxIM;

import android.content.Context;

import com.yzxIM.data.db.ChatMessage;
import com.yzxIM.listener.MessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
	 * Downloads url to path on a background thread, reporting progress in KB to listener under
	 * key; a total of 0 reports a failure.
	 */
	public static void downloadAttached(final String url, final String path, final String key,
			final MessageListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					int total = conn.getContentLength() / 1024;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(new File(path));
					byte[] buf = new byte[1024];
					int n;
					int done = 0;
					try {
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							listener.onDownloadAttachedProgress(key, path, total, Math.max(done / 1024, 1));
						}
					} finally {
						out.close();
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onDownloadAttachedProgress(key, path, 0, 0);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
}
