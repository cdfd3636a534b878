/*
 * Downloads one attachment from an HTTP URL to a local file on its own thread and reports progress
 * in kilobytes to an IMessageListener, keyed by message id. The read loop reports only while the
 * count is below the total. The finally block sends the last report, with current equal to total.
 * A failure sends a single report with both values at 0. Once the cancel flag is set, the listener
 * is dropped and no more reports are made.
 */
package com.sytetec.nuzad.IM.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IMDownloadThread extends Thread {
	private String serverPath;
	private String localPath;
	private String msgId;
	/**
	 * Checked before and after each chunk is written; when set, the listener is nulled so the
	 * finally block reports nothing.
	 */
	private boolean cancel = false;
	private IMessageListener listener;

	public IMDownloadThread(String serverPath, String localPath, String msgId,
			IMessageListener listener) {
		super();
		this.serverPath = serverPath;
		this.localPath = localPath;
		this.msgId = msgId;
		this.listener = listener;
	}

	@Override
	public void run() {
		URL url;
		int curProgress = 0;
		int totalProgress = 0;

		FileOutputStream fos = null;
		InputStream is = null;
		HttpURLConnection conn = null;

		try {
			url = new URL(serverPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.connect();

			// Truncated to whole kilobytes, at least 1: 2500 bytes gives 2 and 500 bytes gives 1.
			// An unknown length (-1) gives 0.
			totalProgress = conn.getContentLength() > 0 ? Math.max(conn.getContentLength() / 1024, 1) : 0;

			is = conn.getInputStream();
			byte[] buf = new byte[1024];
			int num = 0;

			File file = new File(localPath);
			fos = new FileOutputStream(file);

			while ((num = is.read(buf)) != -1) {
				if (cancel) {
					listener = null;
					break;
				}

				fos.write(buf, 0, num);
				curProgress += num;

				// For 2500 bytes (total 2), the first 1024-byte read reports 1 of 2. Later reads
				// reach 2 and are skipped, so the finally block reports 2 of 2. With an unknown
				// length the total is 0, so nothing is reported here.
				if (listener != null && Math.max(curProgress / 1024, 1) < totalProgress)
					listener.onDownloadAttachedProgress(msgId, localPath,
							totalProgress,
							curProgress / 1024 > 0 ? curProgress / 1024 : 1);
				if (cancel) {
					listener = null;
					break;
				}
			}
			// the last progress report is sent from the finally block; an unknown length takes the size read
			if (totalProgress == 0)
				totalProgress = Math.max(curProgress / 1024, 1);
		} catch (Exception e) {
			e.printStackTrace();
			// A size of 0 tells the receiver the download failed; nulling the listener afterwards
			// stops a second report from the finally block.
			if (listener != null)
				listener.onDownloadAttachedProgress(msgId, localPath, 0, 0);
			listener = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
			if (!cancel && listener != null)
				listener.onDownloadAttachedProgress(msgId, localPath,
						totalProgress,
						curProgress / 1024 > 0 ? curProgress / 1024 : 1);
		}

	}

	public void startDownload() {
		this.start();
	}

}
