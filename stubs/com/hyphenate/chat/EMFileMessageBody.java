package com.hyphenate.chat;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMFileMessageBody: an attachment,
 * known by its local file (sent, or received and downloaded) and its URL on the chat relay.
 */
public abstract class EMFileMessageBody extends EMMessageBody {

	public enum EMDownloadStatus {
		PENDING, DOWNLOADING, SUCCESSED, FAILED
	}

	String mFileName;
	String mRemoteUrl;
	private String mLocalUrl;
	private EMDownloadStatus mDownloadStatus;

	/** A body for a file about to be sent: it is local already. */
	EMFileMessageBody(String localUrl) {
		mLocalUrl = localUrl;
		mFileName = localUrl.substring(localUrl.lastIndexOf("/") + 1);
		mDownloadStatus = EMDownloadStatus.SUCCESSED;
	}

	/** A body for a received file: only on the relay until downloaded. */
	EMFileMessageBody(String remoteUrl, String fileName) {
		mRemoteUrl = remoteUrl;
		mFileName = fileName;
		mDownloadStatus = EMDownloadStatus.PENDING;
	}

	/** The local file path; null for a received file not downloaded yet. */
	public synchronized String getLocalUrl() {
		return mLocalUrl;
	}

	public synchronized EMDownloadStatus downloadStatus() {
		return mDownloadStatus;
	}

	synchronized void setDownloaded(String localUrl) {
		mLocalUrl = localUrl;
		mDownloadStatus = EMDownloadStatus.SUCCESSED;
	}

	synchronized void setDownloadStatus(EMDownloadStatus status) {
		mDownloadStatus = status;
	}
}
