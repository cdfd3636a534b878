/*
 * Abstract base for an instant-messaging backend. Connecting, sending, converting and downloading
 * attachments are empty hooks for a subclass, while voice recording and playback go to the
 * UCSMessage SDK through listener adapters. Received and sent messages and download results go to
 * the app as dispatcher messages, and send progress goes out as a broadcast. init must run before
 * any callback that reads mApp, and connect stores the client id that onConnectionSuccessful later
 * saves.
 */
package com.sytetec.nuzad.IM.common;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.sytetec.nuzad.DownloadItem;
import com.sytetec.nuzad.LoginConfig;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.UIDfineAction;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.lanlevio.api.UCSMessage;
import com.lanlevio.listenerInterface.RecordListener;
import com.lanlevio.tools.FileTools;

import java.io.File;

public abstract class IMEngine {

	/**
	 * Stays null until init runs, and the on-event callbacks below all read it.
	 */
	protected MobileApplication mApp;
	protected String clientId;

	public static final int TEXT = 0x01;
	public static final int PIC = 0x02;
	public static final int VOICE = 0x03;

	/**
	 * These direction codes share values with the content codes above, so context must show which
	 * kind a given 1 or 2 means.
	 */
	public static final int SEND = 0x01;
	public static final int RECEIVE = 0x02;

	public IMEngine() {
	}

	public void init() {
		mApp = MobileApplication.getInstance();
	}

	public void connect(String username, String password) {
		this.clientId = username;
	}

	public void disConnect() {
	}

	public void sendMessage(String fromuid, String touid,
			String msgStr, int type) {
	}

	public IMMessage convertMessage(Object extInfo) {
		return null;
	}

	public void downloadAttached(String msgId, String filePath,
			String savePath, IMessageListener listener) {
	}

	public void removeMessageListener(String msgId,
			IMessageListener listener) {
	}

	public void stopVoiceRecord() {
		try {
			UCSMessage.stopVoiceRecord();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Converts milliseconds to whole seconds. For example, 3500 gives 3 and 25000 gives 25. A
	 * result under one second, or a non-positive value, gives 2.
	 */
	public int getVoiceDuration(String voiceFileName) {
		int duration = UCSMessage.getVoiceDuration(voiceFileName);
		if (duration > 0) {
			duration = duration / 1000;
			if (duration > 0) {
				return duration;
			}
		}
		return 2;
	}

	/**
	 * Any exception while starting the recorder is handled as a missing microphone permission: a
	 * toast and a permission dialog are shown on the given activity, and nothing is rethrown.
	 */
	public void startVoiceRecord(final Activity context, String fileName,
			final IVoiceRecordListener listener) {
		try {
			UCSMessage.startVoiceRecord(fileName, new RecordListener() {// fileName录音文件的名称
						@Override
						public void onFinishedRecordingVoice(int packTime) {
							if (listener != null)
								listener.onFinishedRecordingVoice();
						}

						@Override
						public void onFinishedPlayingVoice() {
							if (listener != null)
								listener.onFinishedPlayingVoice();
						}
					});

		} catch (Exception e) {
			e.printStackTrace();

			Toast.makeText(context, "麦克风权限未打开", Toast.LENGTH_LONG).show();
			DialogUtil.showDialogAudioPermission(context, null);
		}
	}

	public void stopPlayerVoice() {
		UCSMessage.stopPlayerVoice();
	}

	public void startPlayerVoice(String fileName,
			final IVoiceRecordListener listener) {
		UCSMessage.startPlayerVoice(fileName, new RecordListener() {// fileName录音文件的名称
					@Override
					public void onFinishedRecordingVoice(int packTime) {
						if (listener != null)
							listener.onFinishedRecordingVoice();

					}

					@Override
					public void onFinishedPlayingVoice() {
						if (listener != null)
							listener.onFinishedPlayingVoice();

					}
				});
	}

	public String createAudioFileName(String recordFileName) {
		String audioFileName = FileTools.createAudioFileName(recordFileName);

		// index + 1 keeps the trailing slash, so the substring is the folder path. mkdir creates
		// only that last folder, so its parent must already exist.
		int index = audioFileName.lastIndexOf("/");
		File audioRecordFolder = new File(audioFileName.substring(0, index + 1));
		if (!audioRecordFolder.exists()) {
			audioRecordFolder.mkdir();
		}
		return audioFileName;
	}

	public String createPicFilePath(String fileName) {
		String path = FileTools.createPicFilePath(fileName);
		// The returned path is itself created as a directory when it is missing, so callers
		// receive a folder path.
		File picFilePathFile = new File(path);
		if (!picFilePathFile.exists()) {
			picFilePathFile.mkdir();
		}
		return path;
	}

	/**
	 * Uses the id stored by connect first. Otherwise it looks up the client number in the database
	 * by the logged-in mother or doctor id. If neither case applies, null is saved.
	 */
	public void onConnectionSuccessful() {
		String clientId4User = null;
		if (this.clientId != null && this.clientId.length() > 0)
			clientId4User = this.clientId;
		else if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			if (mApp.getUserInfo() != null)
				clientId4User = mApp.getController().getDBController()
						.getIMInfo(mApp.getUserInfo().UserInfoId).ClientNumber;
		} else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
			if (mApp.getDoctorInfo() != null)
				clientId4User = mApp
						.getController()
						.getDBController()
						.getIMInfo(mApp.getDoctorInfo().DoctorInfoId).ClientNumber;
		}
		LoginConfig.saveCurrentClientId(mApp, clientId4User);
	}

	public void onReceiveMessage(IMMessage message) {
		mApp.getDispatcher().sendMessage(
				mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, message));
	}

	public void onSendMessage(IMMessage message) {
		mApp.getDispatcher().sendMessage(
				mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, message));
	}

	/**
	 * Send progress goes out as a broadcast with the value under RESULT_KEY, not through the
	 * dispatcher.
	 */
	public void onSendFileProgress(int arg0) {
		mApp.sendBroadcast(new Intent(UIDfineAction.ACTION_SEND_FILE_PROGRESS)
				.putExtra(UIDfineAction.RESULT_KEY, arg0));
	}

	/**
	 * A report counts as finished only when both values are positive and current has reached size,
	 * such as 2 of 2 from IMDownloadThread. A size of 0, such as the thread's 0 of 0 failure
	 * report, becomes an error event. Intermediate reports like 1 of 2 match neither branch and
	 * send nothing.
	 */
	public void onDownloadAttachedProgress(String msgId, String filePaht,
			int sizeProgrss, int currentProgress) {
		if (currentProgress > 0
				&& sizeProgrss > 0
				&& currentProgress >= sizeProgrss) {
			DownloadItem down = new DownloadItem();
			down.msgId = msgId;
			down.filePaht = filePaht;
			down.sizeProgrss = sizeProgrss;
			down.currentProgress = currentProgress;

			new File(filePaht);

			mApp.getDispatcher().sendMessage(
					mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_FINISH, down));
		} else if (sizeProgrss == 0) {
			DownloadItem down = new DownloadItem();
			down.msgId = msgId;
			down.filePaht = "error:" + R.string.download_file_fail;
			down.sizeProgrss = sizeProgrss;
			down.currentProgress = currentProgress;
			mApp.getDispatcher().sendMessage(
					mApp.getDispatcher().obtainMessage(DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_ERROR, down));
		}
	}

}
