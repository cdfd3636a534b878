/*
 * Adapts the yzxIM chat SDK to IMEngine using one-to-one chats: connect logs in through
 * UCSManager, onLogin reports success to the base class, and sendMessage builds a SingleChat from
 * clientId and the target. init must run first because it creates imManager and registers this
 * engine as its send-message listener. ChatMessage objects, received or confirmed as sent, are
 * converted to IMMessage and passed to the base class. Attachment download progress is routed per
 * key through listenerList.
 */
package com.sytetec.nuzad.IM.yzx;

import android.util.Log;

import com.sytetec.nuzad.IM.common.IMEngine;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.IM.common.IMessageListener;
import com.sytetec.nuzad.util.Util;
import com.yzxIM.IMManager;
import com.yzxIM.data.CategoryId;
import com.yzxIM.data.MSGTYPE;
import com.yzxIM.data.db.ChatMessage;
import com.yzxIM.data.db.SingleChat;
import com.yzxIM.listener.MessageListener;
import com.yzxtcp.UCSManager;
import com.yzxtcp.data.UcsReason;
import com.yzxtcp.listener.ILoginListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class UcsIMEngine3 extends IMEngine implements MessageListener, ILoginListener{

	private static IMEngine imEngine;

	/**
	 * Created in init and used by sendMessage to send each chat.
	 */
	private IMManager imManager;
	
	private HashMap<String, IMessageListener> listenerList = new HashMap<>();
	
	public static IMEngine getImEngine(){
		if (imEngine == null)
			imEngine = new UcsIMEngine3();
		return imEngine;
	}
	
	
	private UcsIMEngine3() {
		
	}

	@Override
	public void init() {
		super.init();
		UCSManager.init(mApp);
		imManager=IMManager.getInstance(mApp);
		imManager.setSendMsgListener(this);
	}

	/**
	 * Maps text, image and voice to extra_mime 1, 2 and 3, taking the body from the content for
	 * text and from the path for media; other types leave msg and extra_mime unset. Any non-null
	 * path also yields a file name from its trimmed last segment, e.g. " /data/x/a.jpg" gives
	 * a.jpg.
	 */
	@Override
	public IMMessage convertMessage(Object msg) {
		ChatMessage ucsmsg = (ChatMessage)msg;
		IMMessage message = new IMMessage();
		
		message.setCurrentTime(Util.getCurrentDate());
		
		switch (ucsmsg.getMsgType()) {
		case MSG_DATA_TEXT: {
			message.setMsg(ucsmsg.getContent());
			message.setExtra_mime(1);
			break;
		}
		case MSG_DATA_IMAGE: {
			message.setMsg(ucsmsg.getPath());
			message.setExtra_mime(2);
			break;
		}case MSG_DATA_VOICE: {
			message.setMsg(ucsmsg.getPath());
			message.setExtra_mime(3);
			break;
		}
		default:
			break;
		}
		if (ucsmsg.getPath()!=null) {
			File file = new File(ucsmsg.getPath().trim());
			message.setFileName(file.getName());
		}
		message.setFromuid(ucsmsg.getSenderId());
		message.setTouid(ucsmsg.getTargetId());
		// 1 = 自己发送, 2 = 接收
		message.setType(ucsmsg.getIsFromMyself() ? 1 : 2);
		message.setMsgId(ucsmsg.getMsgid());
		return message;
	}


	@Override
	public void connect(final String client_id, final String client_pwd) {
		super.connect(client_id, client_pwd);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The login result comes back through onLogin because this engine is passed as the
				// ILoginListener.
				UCSManager.connect("YOUR_UCS_APP_ID", "YOUR_UCS_APP_TOKEN", client_id, client_pwd, UcsIMEngine3.this);
			}
		}).start();
	}
	
	@Override
	public void onLogin(UcsReason ucsReason) {
		// Only this one reason code counts as a successful login; every other code is logged and
		// ignored.
		if (ucsReason.getReason()==300107) {
			super.onConnectionSuccessful();
		}else{
			Log.i("UcsIMEngine3", "disconnected");
		}
	}
	
	@Override
	public void disConnect() {
			UCSManager.disconnect();
	}


	/**
	 * type uses the same codes convertMessage produces. An image carries a fixed label as content,
	 * a voice message its duration from getVoiceDuration as text, and both carry the file in path.
	 * Any other type sends a chat with no message type set. The result comes back through
	 * onSendMsgRespone.
	 */
	@Override
	public void sendMessage(String toId, String msg, String attachPath,
			int type) {
		SingleChat chat=new SingleChat();
		chat.setCategoryId(CategoryId.PERSONAL);
		chat.setTargetId(toId);
		chat.setSenderId(clientId);
		if (type==1) {
			chat.setMsgType(MSGTYPE.MSG_DATA_TEXT);
			chat.setContent(msg);
		}else if (type==2) {
			chat.setMsgType(MSGTYPE.MSG_DATA_IMAGE);
			chat.setContent("图片");
			chat.setPath(attachPath);
		}else if (type==3) {
			chat.setMsgType(MSGTYPE.MSG_DATA_VOICE);
			chat.setContent(String.valueOf(getVoiceDuration(attachPath)));
			chat.setPath(attachPath);
		}
		chat.setFromMyself(true);
		imManager.sendmessage(chat);
	}
	
	@Override
	public void downloadAttached(String url, String filePath, String key,
			IMessageListener listener) {
		// Both branches start the same download; they differ only in that a listener is stored
		// when one is given and the key has none yet, so the first listener for a key is kept.
		if (listener != null&&!listenerList.containsKey(key)) {
			listenerList.put(key, listener);
			IMManager.downloadAttached(url, filePath, key, this);
		}else{
			IMManager.downloadAttached(url, filePath, key, this);
		}
	}

	@Override
	public void removeMessageListener(String key, IMessageListener listener) {
		if(this.listenerList.containsKey(key)){
			if(this.listenerList.get(key).equals(listener)){
				this.listenerList.remove(key);
			}
		}
	}
	
	/**
	 * Every object in the list is cast to ChatMessage by convertMessage.
	 */
	@Override
	public void onReceiveMessage(List list) {
		for (Object object : list) {
			super.onReceiveMessage(this.convertMessage(object));
		}
	}


	@Override
	public void onSendMsgRespone(ChatMessage chatMessage) {
		// Only send status 2 is reported to the base class; other statuses are dropped.
		if (chatMessage.getSendStatus()==2) {
			super.onSendMessage(this.convertMessage(chatMessage));
		}
	}
	
	@Override
	public void onDownloadAttachedProgress(String key, String path,
			int progress, int total) {
		// Progress reports do not remove entries; only removeMessageListener does.
		if(listenerList.containsKey(key)){
			listenerList.get(key).onDownloadAttachedProgress(key, path, progress, total);
		}else{
			super.onDownloadAttachedProgress(key, path, progress, total);
		}
	}
	
}
