package com.yzxtcp;

import android.content.Context;

import com.yzxtcp.data.UcsReason;
import com.yzxtcp.listener.ILoginListener;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxtcp.UCSManager (plain: only the dead
 * IM/yzx/UcsIMEngine3 calls it). No UCS server exists for this build (the app chats through
 * the EaseMob stand-in), so a connect always reports a failed login and nothing is ever
 * connected.
 */
public class UCSManager {

	// 登录结果码
	public static final int REASON_CONNECTED = 300107;
	public static final int REASON_CONNECT_FAILED = 300207;

	/** Nothing to set up: there is no UCS server in this build. */
	public static void init(Context context) {
	}

	/** Reports the login result to listener: failed, as there is no UCS server to reach. */
	public static void connect(String appId, String token, String clientId, String pwd, ILoginListener listener) {
		listener.onLogin(new UcsReason(REASON_CONNECT_FAILED));
	}

	/** Nothing to leave: connect never connects. */
	public static void disconnect() {
	}
}
