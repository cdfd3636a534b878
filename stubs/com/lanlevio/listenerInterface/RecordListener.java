package com.lanlevio.listenerInterface;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.listenerInterface.RecordListener: the
 * end of a voice recording or playback started through com.lanlevio.api.UCSMessage.
 */
public interface RecordListener {

	/** The recording stopped; packTime is its length in ms. */
	void onFinishedRecordingVoice(int packTime);

	/** The playback ended (or could not start). */
	void onFinishedPlayingVoice();
}
