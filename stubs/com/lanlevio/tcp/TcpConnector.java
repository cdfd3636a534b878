package com.lanlevio.tcp;

import com.reason.UcsReason;
import com.lanlevio.config.AppConfig;
import com.lanlevio.listenerInterface.ConnectionListener;

import java.util.List;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.TcpConnector: connects TcpConnection
 * to one of AppConfig's hosts and tells the connection listeners the outcome.
 */
public final class TcpConnector {

	/** Connects to host index of AppConfig.getHostList() ("name:port"). */
	public static void connectToHost(int index) {
		List<String> hosts = AppConfig.getHostList();
		if (index >= hosts.size()) {
			for (Object listener : TcpConnection.getListeners())
				((ConnectionListener) listener).onConnectionFailed(new UcsReason(300506).setMsg("no UCS host " + index));
			return;
		}
		AppConfig.setHostIndex(index);
		String host = hosts.get(index);
		int colon = host.lastIndexOf(':');
		TcpConnection connection = TcpConnection.getInstance();
		connection.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
		if (connection.isConnected()) {
			for (Object listener : TcpConnection.getListeners())
				((ConnectionListener) listener).onConnectionSuccessful();
		}
	}
}
