package com.lanlevio.listenerInterface;

import com.reason.UcsReason;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.listenerInterface.ConnectionListener:
 * the state of the TCP connection (com.lanlevio.tcp.TcpConnection).
 */
public interface ConnectionListener {

	void onConnectionSuccessful();

	void onConnectionFailed(UcsReason reason);
}
