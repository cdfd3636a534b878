/*
 * Adapts the Hyphenate EMClient chat SDK to the app's IMEngine contract: it logs in, sends text,
 * image and voice messages, and turns SDK messages into IMMessage objects that go to the base
 * class's receive and send callbacks. init must run before connect or sendMessage, since it
 * initialises EMClient with mApp and registers this instance as the SDK's message listener.
 * Incoming image and voice messages are forwarded only once their attachment has downloaded,
 * either at once or later through onMessageChanged. Downloads by URL run on IMDownloadThread, and
 * their progress is routed through listenerList to per-key listeners.
 */
package com.sytetec.nuzad.IM.em;

import com.sytetec.nuzad.IM.common.IMDownloadThread;
import com.sytetec.nuzad.IM.common.IMEngine;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.IM.common.IMessageListener;
import com.sytetec.nuzad.util.Util;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.yzxtcp.tools.StringUtils;

import java.util.HashMap;
import java.util.List;

public class EmIMEngine extends IMEngine implements IMessageListener,EMMessageListener {

	/**
	 * Lazily created by getImEngine and returned on every later call.
	 */
	private static IMEngine imEngine;

	/**
	 * Maps a download key to the listener that gets that download's progress; entries are added in
	 * downloadAttached and removed in onDownloadAttachedProgress.
	 */
	private HashMap<String, IMessageListener> listenerList = new HashMap<String, IMessageListener>();
	
	
	/**
	 * The private constructor makes this the only way to obtain an engine, so all callers share
	 * one instance.
	 */
	public static IMEngine getImEngine(){
		if (imEngine == null)
			imEngine = new EmIMEngine();
		return imEngine;
	}

	private EmIMEngine() {
	}

	@Override
	public void init() {
		super.init();
		EMOptions options = new EMOptions();
		// EMClient is initialised with default EMOptions before any of its managers are used,
		// because the listener registration below goes through its chatManager.
		EMClient.getInstance().init(mApp, options);
		// 关闭debug模式
		EMClient.getInstance().setDebugMode(false);
		// 添加消息监听
		EMClient.getInstance().chatManager().addMessageListener(this);
	}

	/**
	 * Type is 1 when the sender matches the logged-in user and 2 otherwise; extra_mime is 1, 2 or
	 * 3 for text, image or voice. For media the local path becomes the body and the part after the
	 * last slash the file name, e.g. /sdcard/a/b.amr gives b.amr; a path with no slash keeps the
	 * whole path because lastIndexOf returns -1. Other message types leave msg, file name and
	 * extra_mime unset.
	 */
	@Override
	public IMMessage convertMessage(Object msg) {
		EMMessage emmsg = (EMMessage) msg;
		IMMessage message = new IMMessage();
		message.setCurrentTime(Util.getCurrentDate());
		// 1 = 自己发送, 2 = 接收
		message.setType(emmsg.getFrom().equalsIgnoreCase(
				EMClient.getInstance().getCurrentUser()) ? 1
				: 2);
		message.setMsgId(emmsg.getMsgId());

		if (emmsg.getType() == EMMessage.Type.TXT) {
			// 判断文本消息
			message.setMsg(((EMTextMessageBody) emmsg.getBody()).getMessage());
			message.setExtra_mime(1);
		} else if (emmsg.getType() == EMMessage.Type.IMAGE) {
			// 图片消息处理
			String path = ((EMImageMessageBody) emmsg.getBody()).getLocalUrl();
			message.setMsg(path);
			message.setFileName(path.substring(path.lastIndexOf("/") + 1));
			message.setExtra_mime(2);
		} else if (emmsg.getType() == EMMessage.Type.VOICE) {
			// 语音消息解析
			String path = ((EMVoiceMessageBody) emmsg.getBody()).getLocalUrl();
			message.setMsg(path);
			message.setFileName(path.substring(path.lastIndexOf("/") + 1));
			message.setExtra_mime(3);
		}

		message.setFromuid(emmsg.getFrom());
		message.setTouid(emmsg.getTo());
		return message;
	}

	/**
	 * Login is asynchronous; groups and conversations are loaded and onConnectionSuccessful is
	 * called only on success, while progress and errors are ignored.
	 */
	@Override
	public void connect(String client_id, String client_pwd) {

		super.connect(client_id, client_pwd);
		EMClient.getInstance().login(client_id, client_pwd, new EMCallBack() {

			@Override
			public void onSuccess() {
				// 加载所有群组和会话到内存
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();

				// EmIMEngine.this is needed because inside the anonymous callback plain this
				// refers to the EMCallBack.
				EmIMEngine.this.onConnectionSuccessful();

			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
			}
		});

	}


	@Override
	public void disConnect() {
		// Logs out without a completion callback, so the outcome is not observed here.
		EMClient.getInstance().logout(true, null);
	}

	/**
	 * extra_type uses the same codes convertMessage produces: 1 sends msg as text, 2 and 3 send
	 * attachPath as image or voice, with the voice duration measured by getVoiceDuration. Any
	 * other value sends nothing.
	 */
	@Override
	public void sendMessage(String toId, String msg, String attachPath,
							int extra_type) {
		EMMessage emmsg = null;
		if (extra_type == 1) {
			emmsg = EMMessage.createTxtSendMessage(msg, toId);
		} else if (extra_type == 2) {
			emmsg = EMMessage.createImageSendMessage(attachPath, false, toId);
		} else if (extra_type == 3) {
			emmsg = EMMessage.createVoiceSendMessage(attachPath,getVoiceDuration(attachPath), toId);
		}
		if (emmsg != null) {
			// 调用sdk的发送消息方法
			EMClient.getInstance().chatManager().sendMessage(emmsg);
			// 回调给应用层
			this.onSendMessage(convertMessage(emmsg));
		}
	}

	@Override
	public void downloadAttached(String url, String filePath, String key,
			IMessageListener listener) {
		// The latest listener stored for a key replaces any earlier one. It is stored
		// even if the request is then dropped below.
		if (listener != null) {
			listenerList.put(key, listener);
		}
		
		
		// An empty url, file path or key ends the call without starting a download.
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(filePath) || StringUtils.isEmpty(key))
		{
			return;
		}
		
		// The thread reports progress back to this engine's onDownloadAttachedProgress, which is
		// how listenerList entries are reached.
		IMDownloadThread thread = new IMDownloadThread(url, filePath, key, this);
		thread.startDownload();
	}

	@Override
	public void onDownloadAttachedProgress(String key, String path,
			int progress, int total) {
		// A listener stored for the key gets the progress; otherwise the base class handles it.
		// The entry is removed once the download has finished or failed. The download thread
		// passes the total first, so progress holds the total and total the size read so far.
		if(listenerList.containsKey(key)){
			IMessageListener keyListener = listenerList.get(key);
			// With progress holding the total, the entry goes once the bytes read reach it: for
			// progress 2048, a total of 1024 keeps the entry and 2048 removes it. Later reports
			// for the key then go to the base class.
			if (total >= progress) {
				listenerList.remove(key);
			}
			// The local keyListener still holds the listener after its entry has been removed, so
			// this final report is delivered.
			keyListener.onDownloadAttachedProgress(key, path, progress, total);
		}else{
			super.onDownloadAttachedProgress(key, path, progress, total);
		}
	}
	/**
	 * 收到消息
	 * 
	 * @param list
	 */
	@Override
	public void onMessageReceived(List<EMMessage> list) {
		// Text is forwarded at once. An image not yet downloaded triggers downloadAttachment and
		// is forwarded later by onMessageChanged; a voice message not yet downloaded is not
		// fetched here and reaches the app only if onMessageChanged later sees it downloaded.
		for (EMMessage message : list) {
			if (message.getType() == EMMessage.Type.TXT) {
				// 判断文本消息
				super.onReceiveMessage(this.convertMessage(message));
			} else if (message.getType() == EMMessage.Type.IMAGE) {
				// 图片消息处理
				if (((EMImageMessageBody) message.getBody()).downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
					super.onReceiveMessage(this.convertMessage(message));
				} else {
					EMClient.getInstance().chatManager()
							.downloadAttachment(message);
				}
			} else if (message.getType() == EMMessage.Type.VOICE) {
				// 语音消息解析
				if (((EMVoiceMessageBody) message.getBody()).downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
					super.onReceiveMessage(this.convertMessage(message));
				}
			}
		}

	}

	/**
	 * 消息数据变化时回调
	 * 
	 * @param message
	 *            发生变化的消息
	 * @param change
	 *            变化后的对象
	 */
	@Override
	public void onMessageChanged(EMMessage message, Object change) {

		// Completes the deferred delivery from onMessageReceived by forwarding image or voice
		// messages whose download status is SUCCESSED; other changes are ignored.
		if (message.getType() == EMMessage.Type.IMAGE) {
			// 图片消息处理
			if (((EMImageMessageBody) message.getBody()).downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
				super.onReceiveMessage(this.convertMessage(message));
			}
		} else if (message.getType() == EMMessage.Type.VOICE) {
			// 语音消息解析
			if (((EMVoiceMessageBody) message.getBody()).downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
				super.onReceiveMessage(this.convertMessage(message));
			}
		}

	}

	/**
	 * Command, delivery and read notifications are not handled.
	 */
	@Override
	public void onCmdMessageReceived(List<EMMessage> messages) {

	}

	@Override
	public void onMessageDelivered(List<EMMessage> messages) {

	}

	@Override
	public void onMessageRead(List<EMMessage> messages) {

	}

}
