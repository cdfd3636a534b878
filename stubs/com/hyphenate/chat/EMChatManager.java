package com.hyphenate.chat;

import android.util.Log;

import com.hyphenate.EMMessageListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMChatManager: sends messages to
 * the chat relay of the backend replacement (files uploaded first), polls it for new ones while
 * logged in and hands them to the registered listeners, and keeps each peer's history in memory.
 */
public class EMChatManager {

	private static final String TAG = "EMChatManager";

	// 轮询间隔(毫秒)
	private static final long POLL_INTERVAL = 1000;

	private final EMClient mClient;
	private final EMServerClient mServer;
	private final CopyOnWriteArrayList<EMMessageListener> mListeners = new CopyOnWriteArrayList<EMMessageListener>();
	private final Map<String, EMConversation> mConversations = new HashMap<String, EMConversation>();
	// One sender thread, so messages leave in the order they were sent.
	private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "EMChatManager-send");
			thread.setDaemon(true);
			return thread;
		}
	});
	private Poller mPoller;

	EMChatManager(EMClient client, EMServerClient server) {
		mClient = client;
		mServer = server;
	}

	/** A listener added twice is called once. */
	public void addMessageListener(EMMessageListener listener) {
		mListeners.addIfAbsent(listener);
	}

	/** Adds the message to the peer's history and sends it on the sender thread. */
	public void sendMessage(final EMMessage message) {
		conversation(message.getTo()).add(message);
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				String token = mClient.getToken();
				try {
					if (message.getBody() instanceof EMFileMessageBody) {
						EMFileMessageBody body = (EMFileMessageBody) message.getBody();
						body.mRemoteUrl = mServer.upload(new File(body.getLocalUrl()), token);
					}
					mServer.post("send", message.toJson(), token);
					mClient.debug("sent " + message.getMsgId() + " to " + message.getTo());
				} catch (Exception e) {
					Log.e(TAG, "send " + message.getMsgId() + " failed: " + e);
				}
			}
		});
	}

	/**
	 * Loads the logged-in user's history from the relay into the per-peer conversations (messages
	 * already held are kept once).
	 */
	public void loadAllConversations() {
		String me = mClient.getCurrentUser();
		try {
			JSONArray list = mServer.post("history", new JSONObject(), mClient.getToken()).getJSONArray("messages");
			for (int i = 0; i < list.length(); i++) {
				EMMessage message = EMMessage.fromJson(list.getJSONObject(i));
				conversation(me.equalsIgnoreCase(message.getFrom()) ? message.getTo() : message.getFrom()).add(message);
			}
			mClient.debug("history of " + me + ": " + list.length());
		} catch (Exception e) {
			Log.e(TAG, "history failed: " + e);
		}
	}

	/** The history with username, oldest first; null if there is none. */
	public EMConversation getConversation(String username) {
		synchronized (mConversations) {
			return mConversations.get(username);
		}
	}

	/**
	 * Downloads a received message's attachment on a background thread, then reports it to the
	 * listeners through onMessageChanged (status SUCCESSED, or FAILED).
	 */
	public void downloadAttachment(final EMMessage message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(message, mClient.getToken());
				for (EMMessageListener listener : mListeners) {
					listener.onMessageChanged(message, message.getBody());
				}
			}
		}, "EMChatManager-download").start();
	}

	synchronized void startPolling(String token, long since) {
		stopPolling();
		mPoller = new Poller(token, since);
		mPoller.start();
	}

	synchronized void stopPolling() {
		if (mPoller != null) {
			mPoller.mRunning = false;
			mPoller.interrupt();
			mPoller = null;
		}
	}

	private EMConversation conversation(String username) {
		synchronized (mConversations) {
			EMConversation conversation = mConversations.get(username);
			if (conversation == null) {
				conversation = new EMConversation();
				mConversations.put(username, conversation);
			}
			return conversation;
		}
	}

	/** Saves the attachment under <files>/hyphenate/<sender>/<file name>. */
	private void download(EMMessage message, String token) {
		EMFileMessageBody body = (EMFileMessageBody) message.getBody();
		File local = new File(mClient.getContext().getFilesDir(),
				"hyphenate/" + message.getFrom() + "/" + body.mFileName);
		body.setDownloadStatus(EMFileMessageBody.EMDownloadStatus.DOWNLOADING);
		try {
			mServer.download(body.mRemoteUrl, local, token);
			body.setDownloaded(local.getPath());
		} catch (Exception e) {
			Log.e(TAG, "download " + body.mRemoteUrl + " failed: " + e);
			body.setDownloadStatus(EMFileMessageBody.EMDownloadStatus.FAILED);
		}
	}

	/** Asks the relay for new messages once a second until stopped or the token is refused. */
	private class Poller extends Thread {
		private final String mToken;
		private long mSince;
		volatile boolean mRunning = true;

		Poller(String token, long since) {
			super("EMChatManager-poll");
			setDaemon(true);
			mToken = token;
			mSince = since;
		}

		@Override
		public void run() {
			while (mRunning) {
				try {
					JSONArray list = mServer.post("poll", new JSONObject().put("since", mSince), mToken)
							.getJSONArray("messages");
					List<EMMessage> received = new ArrayList<EMMessage>();
					for (int i = 0; i < list.length() && mRunning; i++) {
						JSONObject json = list.getJSONObject(i);
						EMMessage message = EMMessage.fromJson(json);
						// 语音自动下载后再通知; images wait for downloadAttachment
						if (message.getType() == EMMessage.Type.VOICE)
							download(message, mToken);
						conversation(message.getFrom()).add(message);
						received.add(message);
						mSince = json.getLong("seq");
					}
					if (mRunning && !received.isEmpty()) {
						mClient.debug("received " + received.size());
						for (EMMessageListener listener : mListeners) {
							listener.onMessageReceived(received);
						}
					}
				} catch (EMServerClient.ServerException e) {
					Log.e(TAG, "poll failed: " + e.getMessage());
					if (e.status == 401)
						return;
				} catch (Exception e) {
					Log.e(TAG, "poll failed: " + e);
				}
				try {
					Thread.sleep(POLL_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
