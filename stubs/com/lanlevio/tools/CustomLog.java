package com.lanlevio.tools;

import android.util.Log;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tools.CustomLog: the SDK's log, written
 * only while switched on by UCSService.openSdkLog(true).
 */
public class CustomLog {

	private static final String TAG = "UCS";

	private static boolean sEnabled;

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void v(String msg) {
		if (sEnabled)
			Log.v(TAG, msg);
	}
}
