/*
 * Callback for attachment download progress in kilobytes; a size of 0 means failure.
 */
package com.sytetec.nuzad.IM.common;

public interface IMessageListener {
	public void onDownloadAttachedProgress(String msgId, String filePaht,
			int sizeProgrss, int currentProgress);
}
