/*
 * Logs the current network kind, clears the TCP session state, closes the current connection, then
 * connects to the next host in the configured list, wrapping to the first host after the last.
 */
package com.lanlevio.tcp;

import com.lanlevio.config.AppConfig;
import com.lanlevio.service.ConnectionControllerService;
import com.lanlevio.tools.CustomLog;
import com.lanlevio.tools.NetworkUtils;

final class ReconnectTask implements Runnable {
    @Override
    public final void run() {
        int nSimReady = NetworkUtils.getNetworkType(ConnectionControllerService.getInstance());
        String str;
        // Network codes other than 0 to 3 log nothing and still go on to reconnect.
        switch (nSimReady) {
            case 0:
                str = "TCP RECONNECTION:NETWORK_ON";
                CustomLog.v(str);
                break;
            case 1:
                str = "TCP RECONNECTION:NETWORK_WIFI";
                CustomLog.v(str);
                break;
            case 2:
                str = "TCP RECONNECTION:NETWORK_EDGE";
                CustomLog.v(str);
                break;
            case 3:
                str = "TCP RECONNECTION:NETWORK_3G";
                CustomLog.v(str);
                break;
        }

        TcpSessionCleaner.cleanup();
        TcpSessionCleaner.reset();
        // false is passed through as the duplicated flag to the reader and writer shutdown.
        TcpConnection.getInstance().close(false);
        // Example: with three hosts and index 2, 2+1 is not below 3, so index 0 is chosen; with
        // index 0, index 1 is chosen.
        int nextMainHostIndex = (AppConfig.getHostIndex() + 1) < AppConfig.getHostList().size() ? (AppConfig.getHostIndex() + 1) : 0;
        TcpConnector.connectToHost(nextMainHostIndex);
    }
}
