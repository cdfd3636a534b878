/*
 * Covers two SettingActivity rows against a freshly reset backend. Logout must end the session and
 * land on the login screen. The service agreement row must load a bundled HTML asset into a
 * WebView.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void logoutEndsTheSessionOnTheLoginScreen() {
        // Logs in with role 0 so there is a session and a per-mobile token for logout to clear.
        TestSupport.loginAs(0, "13800000021", "secret1");
        final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.layout_exit_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        // A one-element array lets the waitFor lambda keep the Intent it polled, since locals
        // captured by a lambda must be effectively final.
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(setting).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // Role -1 is the logged-out value the app reports.
        assertEquals(-1, ((MobileApplication) setting.getApplication()).getRoleType());
        // The default here is null, so reading "" shows Token was overwritten with an empty string
        // rather than removed.
        assertEquals("", setting.getSharedPreferences("13800000021", Context.MODE_PRIVATE).getString(Constants.Token, null));
    }

    @Test
    public void theServiceAgreementOpensItsPage() throws Exception {
        // No login is needed; the agreement row works without a session.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.layout_service).performClick();
        ProtocolActivity page = Robolectric.buildActivity(ProtocolActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/protocolmother.htm", shadowOf(web).getLastLoadedUrl());
        // Also checks the packaged asset list, so the page exists and is not only requested.
        assertTrue(Arrays.asList(page.getAssets().list("")).contains("protocolmother.htm"));
    }
}
