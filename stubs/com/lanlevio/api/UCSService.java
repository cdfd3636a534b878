package com.lanlevio.api;

import android.content.Context;
import android.content.Intent;

import com.lanlevio.config.AppConfig;
import com.lanlevio.listenerInterface.ConnectionListener;
import com.lanlevio.service.ConnectionControllerService;
import com.lanlevio.tcp.ConnectionSuccessHandler;
import com.lanlevio.tcp.LoginInfo;
import com.lanlevio.tcp.TcpConnection;
import com.lanlevio.tcp.TcpConnector;
import com.lanlevio.tools.CustomLog;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.api.UCSService (plain: only the dead
 * IM/yzx/UcsIMEngine calls it): sets up and opens the UCS TCP connection through the vendored
 * com.lanlevio.tcp classes. No UCS host is configured in this build (AppConfig), so a connect
 * reports onConnectionFailed.
 */
public class UCSService {

	private static Context sContext;

	public static void addConnectionListener(ConnectionListener listener) {
		TcpConnection.addListener(listener);
	}

	/** Keeps the application context. */
	public static void initAction(Context context) {
		sContext = context.getApplicationContext();
	}

	/** Keeps the application context and, if startService, starts ConnectionControllerService. */
	public static void init(Context context, boolean startService) {
		sContext = context.getApplicationContext();
		if (startService)
			sContext.startService(new Intent(sContext, ConnectionControllerService.class));
	}

	/** Switches the SDK log (CustomLog) on or off. */
	public static void openSdkLog(boolean open) {
		CustomLog.setEnabled(open);
	}

	/**
	 * Connects to the current UCS host as clientId; the result goes to the connection listeners.
	 * appId, token and pwd would be checked by the UCS server, which this build does not have.
	 */
	public static void connect(String appId, String token, String clientId, String pwd) {
		ConnectionSuccessHandler handler = ConnectionSuccessHandler.getInstance()
				.setConfig(new LoginInfo(clientId, "", "", ""));
		if (!TcpConnection.getListeners().contains(handler))
			TcpConnection.addListener(handler);
		TcpConnector.connectToHost(AppConfig.getHostIndex());
	}

	/** Closes the connection and stops ConnectionControllerService. */
	public static void uninit() {
		TcpConnection.getInstance().close(false);
		if (sContext != null)
			sContext.stopService(new Intent(sContext, ConnectionControllerService.class));
	}
}
