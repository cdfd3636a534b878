/*
 * Callbacks for when voice recording or playback finishes, adapted from the SDK's RecordListener
 * by IMEngine.
 */
package com.sytetec.nuzad.IM.common;

public interface IVoiceRecordListener {
	public void onFinishedRecordingVoice();

	public void onFinishedPlayingVoice();
}
