/*
 * Adapts the lanlevio UCS SDK to IMEngine: init registers this object as the SDK's connection and
 * message listener, initialises the service and adds message types 10 and 20. Messages are sent
 * through UCSMessage, and SDK messages received or sent are copied field by field into IMMessage
 * and passed to the base class. Attachment downloads report progress back here, where listenerList
 * routes it to the listener registered for the key, or else to the base class.
 */
package com.sytetec.nuzad.IM.yzx;

import android.content.Intent;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.IM.common.IMEngine;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.IM.common.IMessageListener;
import com.sytetec.nuzad.UIDfineAction;
import com.sytetec.nuzad.util.Util;
import com.reason.UcsReason;
import com.lanlevio.api.UCSMessage;
import com.lanlevio.api.UCSService;
import com.lanlevio.listenerInterface.ConnectionListener;
import com.lanlevio.listenerInterface.MessageListener;
import com.lanlevio.tcp.packet.UcsMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class UcsIMEngine extends IMEngine implements ConnectionListener,MessageListener{

	/**
	 * Lazily created by getImEngine and shared by all callers.
	 */
	private static IMEngine imEngine;
	
	/**
	 * Download listeners by key; the first listener stored for a key stays until
	 * removeMessageListener clears it.
	 */
	private HashMap<String, IMessageListener> listenerList = new HashMap<>();
	
	public static IMEngine getImEngine(){
		if (imEngine == null)
			imEngine = new UcsIMEngine();
		return imEngine;
	}
	
	
	private UcsIMEngine() {
		
	}

	@Override
	public void init() {
		super.init();
		// 注册连接状态监听
		UCSService.addConnectionListener(this);
		// 注册接收消息监听
		UCSMessage.addMessageListener(this);
		// Both listeners are added before the service is initialised, so callbacks raised from
		// init onward reach this engine.
		UCSService.initAction(mApp);
		UCSService.init(mApp, true);

		UCSMessage.addMessageType(10);
		UCSMessage.addMessageType(20);

		// 设置是否记录SDK日志
		UCSService.openSdkLog(false);
	}


	/**
	 * Copies each field one to one; no type mapping is needed because UcsMessage already carries
	 * extra_mime and type.
	 */
	@Override
	public IMMessage convertMessage(Object msg) {
		UcsMessage ucsmsg = (UcsMessage)msg;
		IMMessage message = new IMMessage();
		
		message.setCurrentTime(Util.getCurrentDate());
		message.setExtra_mime(ucsmsg.getExtra_mime());
		message.setFileName(ucsmsg.getFileName());
		message.setFromuid(ucsmsg.getFormuid());
		message.setMsg(ucsmsg.getMsg());
		message.setTouid(ucsmsg.getTouid());
		message.setType(ucsmsg.getType());
		message.setMsgId(ucsmsg.getMsgId());
		
		return message;
	}


	@Override
	public void connect(final String client_id, final String client_pwd) {
		super.connect(client_id, client_pwd);
		// The SDK connect call runs on a new thread rather than the caller's; the result arrives
		// through the ConnectionListener callbacks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				UCSService.connect("YOUR_UCS_APP_ID", "YOUR_UCS_APP_TOKEN", client_id, client_pwd);
			}
		}).start();
	}

	@Override
	public void disConnect() {
		// uninit is skipped when Constants.bIsMIUIAndroid6 is set, leaving the service
		// initialised.
		if(!Constants.bIsMIUIAndroid6)
			UCSService.uninit();
	}


	@Override
	public void sendMessage(String toId, String msg, String attachPath,
			int extra_type) {
		// The outcome of the send is reported later through onSendUcsMessage.
		UCSMessage.sendUcsMessage(toId, msg, attachPath, extra_type);
	}

	@Override
	public void downloadAttached(String url, String filePath, String key,
			IMessageListener listener) {
		// A later listener for a key already stored is ignored. The download starts whether or not
		// a listener was stored.
		if (listener != null&&!listenerList.containsKey(key)) {
			listenerList.put(key, listener);
		}
		UCSMessage.downloadAttached(url, filePath, key, this);
	}

	@Override
	public void removeMessageListener(String key, IMessageListener listener) {
		// The entry is removed only when the given listener equals the one stored, so a caller
		// cannot drop another caller's registration.
		if(this.listenerList.containsKey(key)){
			if(this.listenerList.get(key).equals(listener)){
				this.listenerList.remove(key);
			}
		}
	}
	
	@Override
	public void onConnectionSuccessful() {
		super.onConnectionSuccessful();
	}
	
	@Override
	public void onConnectionFailed(UcsReason reason) {
		
	}
	
	/**
	 * 收到消息
	 * 
	 * @param reason
	 * @param message
	 */
	@Override
	public void onReceiveUcsMessage(UcsReason reason, UcsMessage message) {
		// Only reason code 0 is forwarded; messages with any other code are dropped.
		if (reason.getReason() == 0) {
			super.onReceiveMessage(this.convertMessage(message));
		} 
	}

	@Override
	public void onSendUcsMessage(UcsReason reason, UcsMessage message) {

		// A non-null message is reported as sent; with no message, a non-null reason is broadcast
		// to the UI as ACTION_MSG with the code under REASON_KEY.
		if (message != null) {
			// 处理自己的逻辑
			super.onSendMessage(this.convertMessage(message));
		} else {
			if (reason != null) {
				// 回调给ui
				mApp.sendBroadcast(new Intent(UIDfineAction.ACTION_MSG)
						.putExtra(UIDfineAction.REASON_KEY, reason.getReason()));
			}
		}
	}
	
	@Override
	public void onUserState(ArrayList list) {
		
	}
	@Override
	public void onSendFileProgress(int progress) {
		super.onSendFileProgress(progress);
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
