package com.sytetec.nuzad.videoupload.impl;

/**
 * Callbacks for one upload: progress in bytes, failure with a code, or resulting URLs.
 */
public interface TVCUploadListener {

	/**
	 * 上传进度
	 * @param uploadedBytes
	 * @param totalBytes
	 */
	void onProgress(long uploadedBytes, long totalBytes);

	/**
	 * 上传中止
	 * @param errorCode
	 * @param message
	 */
	void onFailed(int errorCode, String message);

	/**
	 * 上传完成
	 * 	@param videoId 视频ID
	 * 	@param playURL   播放url
	 * 	@param coverURL  封面URL
	 */
	void onSucess(String videoId, String playURL, String coverURL);

}
