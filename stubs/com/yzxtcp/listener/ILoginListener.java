package com.yzxtcp.listener;

import com.yzxtcp.data.UcsReason;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxtcp.listener.ILoginListener: the result of
 * UCSManager.connect.
 */
public interface ILoginListener {

	void onLogin(UcsReason reason);
}
