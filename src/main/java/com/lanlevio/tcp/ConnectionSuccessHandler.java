/*
 * Keeps one shared listener that, when a connection succeeds, copies the login info's client id,
 * user id, phone and nickname into the app settings and records the login time. setConfig stores
 * the login info on the object it is called on and returns the shared instance.
 */
package com.lanlevio.tcp;

import com.reason.UcsReason;
import com.lanlevio.config.AppConfig;
import com.lanlevio.listenerInterface.ConnectionListener;

public final class ConnectionSuccessHandler implements ConnectionListener {

    private static ConnectionSuccessHandler instance = null;
    private LoginInfo config;

    public static ConnectionSuccessHandler getInstance() {
        if (instance == null)
            instance = new ConnectionSuccessHandler();
        return instance;
    }

    public final ConnectionSuccessHandler setConfig(final LoginInfo cfg) {
        this.config = cfg;
        if (instance == null)
            instance = new ConnectionSuccessHandler();
        return instance;
    }

    @Override
    public final void onConnectionFailed(UcsReason reason) {

    }

    @Override
    public final void onConnectionSuccessful() {
        // With no login info set, a successful connection changes no settings; empty fields are
        // skipped so they leave the stored values as they were.
        if (config != null) {
            if (config.getClientId().length() > 0)
                AppConfig.setClientId(config.getClientId());

            if (config.getUserId().length() > 0)
                AppConfig.setUserId(config.getUserId());

            if (config.getPhone().length() > 0)
                AppConfig.setPhone(config.getPhone());

            if (config.getNickname().length() > 0)
                AppConfig.setNickname(config.getNickname());

            // The login time is stamped on each successful connection, even when all four fields
            // are empty.
            AppConfig.setLoginTime(System.currentTimeMillis());
        }
    }
}
