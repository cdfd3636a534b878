package com.lanlevio.tcp;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.LoginInfo: the account a connection
 * logs in with, stored into AppConfig by ConnectionSuccessHandler once connected.
 */
public final class LoginInfo {

	private final String mClientId;
	private final String mUserId;
	private final String mPhone;
	private final String mNickname;

	public LoginInfo(String clientId, String userId, String phone, String nickname) {
		mClientId = clientId;
		mUserId = userId;
		mPhone = phone;
		mNickname = nickname;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getNickname() {
		return mNickname;
	}
}
