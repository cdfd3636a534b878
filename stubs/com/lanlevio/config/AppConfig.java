package com.lanlevio.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.config.AppConfig: the identity of the
 * logged-in UCS account and the UCS hosts ("name:port") to connect to. No UCS server exists
 * for this build, so the host list is empty.
 */
public class AppConfig {

	private static String sClientId = "";
	private static String sUserId = "";
	private static String sPhone = "";
	private static String sNickname = "";
	private static long sLoginTime;
	private static int sHostIndex;
	private static final List<String> sHostList = new ArrayList<String>();

	public static void setClientId(String clientId) {
		sClientId = clientId;
	}

	public static void setUserId(String userId) {
		sUserId = userId;
	}

	public static void setPhone(String phone) {
		sPhone = phone;
	}

	public static void setNickname(String nickname) {
		sNickname = nickname;
	}

	public static void setLoginTime(long loginTime) {
		sLoginTime = loginTime;
	}

	public static int getHostIndex() {
		return sHostIndex;
	}

	public static void setHostIndex(int hostIndex) {
		sHostIndex = hostIndex;
	}

	public static List<String> getHostList() {
		return sHostList;
	}
}
