package com.lanlevio.tools;

import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tools.FileTools: where chat voice and
 * picture files live, under <external storage>/lanlevio/ (the app checks the storage is mounted
 * before recording). The SDK folders are made here; the caller makes the last folder level.
 */
public class FileTools {

	private static File sdkDir(String name) {
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "lanlevio"), name);
		dir.mkdirs();
		return dir;
	}

	/** A new voice file path: <root>/audio/<name>_<ms>.amr (AMR, as UCSMessage records). */
	public static String createAudioFileName(String name) {
		return new File(sdkDir("audio"), name + "_" + System.currentTimeMillis() + ".amr").getPath();
	}

	/** The folder for uid's pictures, ending in "/": <root>/image/<uid>/ . */
	public static String createPicFilePath(String uid) {
		return sdkDir("image").getPath() + "/" + uid + "/";
	}
}
