package com.lanlevio.tcp;

import com.lanlevio.config.AppConfig;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.TcpSessionCleaner: clears what a
 * TCP session left behind when it ends.
 */
final class TcpSessionCleaner {

	/** The session is over: no login time. */
	static void cleanup() {
		AppConfig.setLoginTime(0);
	}

	/** Forgets the logged-in identity until the next successful login stores it again. */
	static void reset() {
		AppConfig.setClientId("");
		AppConfig.setUserId("");
		AppConfig.setPhone("");
		AppConfig.setNickname("");
	}
}
