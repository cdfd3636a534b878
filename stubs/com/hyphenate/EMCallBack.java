package com.hyphenate;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.EMCallBack: the result of an
 * asynchronous call such as EMClient.login / logout. Called on a background thread.
 */
public interface EMCallBack {

	void onSuccess();

	void onError(int code, String error);

	void onProgress(int progress, String status);
}
