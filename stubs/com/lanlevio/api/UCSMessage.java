package com.lanlevio.api;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.reason.UcsReason;
import com.lanlevio.listenerInterface.MessageListener;
import com.lanlevio.listenerInterface.RecordListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.api.UCSMessage.
 * Live (IM/common/IMEngine): voice recording to AMR with MediaRecorder, playback with
 * MediaPlayer, duration with MediaMetadataRetriever; one recording and one playback at a time.
 * Dead (IM/yzx/UcsIMEngine only, plain): message listeners, message types, sending (fails: no
 * UCS connection in this build) and attachment downloads over HTTP.
 */
public class UCSMessage {

	private static final String TAG = "UCSMessage";

	// 未连接UCS服务器, the reason a send fails
	public static final int REASON_NOT_CONNECTED = 300507;

	private static MediaRecorder sRecorder;
	private static RecordListener sRecordListener;
	private static long sRecordStart;
	private static MediaPlayer sPlayer;

	private static final List<MessageListener> sMessageListeners = new CopyOnWriteArrayList<MessageListener>();
	private static final Set<Integer> sMessageTypes = new HashSet<Integer>();

	/**
	 * Records AMR from the microphone to fileName until stopVoiceRecord, which reports the length
	 * to listener. Throws if the microphone cannot be used.
	 */
	public static synchronized void startVoiceRecord(String fileName, RecordListener listener) throws IOException {
		if (sRecorder != null) {
			sRecorder.release();
			sRecorder = null;
		}
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(fileName);
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			recorder.release();
			throw e;
		}
		sRecorder = recorder;
		sRecordListener = listener;
		sRecordStart = SystemClock.elapsedRealtime();
	}

	/**
	 * Stops the recording and calls onFinishedRecordingVoice(length in ms). Throws (and reports
	 * nothing) if the recorder holds no valid recording, e.g. one too short.
	 */
	public static void stopVoiceRecord() {
		MediaRecorder recorder;
		RecordListener listener;
		long start;
		synchronized (UCSMessage.class) {
			recorder = sRecorder;
			listener = sRecordListener;
			start = sRecordStart;
			sRecorder = null;
			sRecordListener = null;
		}
		if (recorder == null)
			return;
		try {
			recorder.stop();
		} finally {
			recorder.release();
		}
		if (listener != null)
			listener.onFinishedRecordingVoice((int) (SystemClock.elapsedRealtime() - start));
	}

	/** The length of a voice file in ms; 0 if it cannot be read. */
	public static int getVoiceDuration(String fileName) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fileName);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Integer.parseInt(duration);
		} catch (RuntimeException e) {
			Log.e(TAG, "duration of " + fileName + ": " + e);
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.e(TAG, "release: " + e);
			}
		}
	}

	/**
	 * Plays fileName, stopping any playback before; listener.onFinishedPlayingVoice() is called
	 * when it ends, or at once if the file cannot be played.
	 */
	public static synchronized void startPlayerVoice(String fileName, final RecordListener listener) {
		stopPlayerVoice();
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(fileName);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (UCSMessage.class) {
						if (sPlayer == player)
							sPlayer = null;
					}
					player.release();
					listener.onFinishedPlayingVoice();
				}
			});
			player.prepare();
			player.start();
			sPlayer = player;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "play " + fileName + ": " + e);
			player.release();
			listener.onFinishedPlayingVoice();
		}
	}

	/** Stops the playback under way, if any (no callback). */
	public static synchronized void stopPlayerVoice() {
		if (sPlayer != null) {
			sPlayer.stop();
			sPlayer.release();
			sPlayer = null;
		}
	}

	public static void addMessageListener(MessageListener listener) {
		sMessageListeners.add(listener);
	}

	/** Registers a message type the app takes; the UCS server would deliver only these. */
	public static void addMessageType(int type) {
		synchronized (sMessageTypes) {
			sMessageTypes.add(type);
		}
	}

	/**
	 * Sends a message (mime 1 text, 2 image, 3 voice with attach the file) through the UCS server.
	 * This build has no UCS server, so the listeners get the failure reason and no message.
	 */
	public static void sendUcsMessage(String to, String text, String attach, int mime) {
		for (MessageListener listener : sMessageListeners)
			listener.onSendUcsMessage(new UcsReason(REASON_NOT_CONNECTED).setMsg("not connected"), null);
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
					Log.e(TAG, "download " + url + ": " + e);
					listener.onDownloadAttachedProgress(key, path, 0, 0);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
}
