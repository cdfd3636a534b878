/*
 * Drives the access-token cycle through a real screen against the in-process BackendServer. setUp
 * starts a fresh server and sets the access-token lifetime property, and tearDown clears it so
 * later tests are not affected. One test logs in, opens AboutMeActivity and waits until the token
 * in the user's SharedPreferences changes, then checks that no screen was started. The other
 * resets the server so the session is unknown, and expects LoginActivity to be started with the
 * logout-reason flag and the server to hold app logs.
 */
package com.sytetec.nuzad.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.ui.activity.AboutMeActivity;
import com.sytetec.nuzad.ui.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** The token cycle: a screen's request refreshes an access token near its end, and logs out when the refresh is refused. */
@RunWith(RobolectricTestRunner.class)
public class GetTokenSingletonTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        // an access token the app must refresh before use (under five minutes left)
        System.setProperty("server.accessTokenSeconds", "120");
    }

    @After
    public void tearDown() {
        // The property is process-wide, so leaving it set would shorten tokens in every later
        // test.
        System.clearProperty("server.accessTokenSeconds");
    }

    @Test
    public void anAccessTokenNearItsEndIsRefreshed() {
        TestSupport.loginAs(0, "13800000031", "secret1");
        // The token saved at login is kept so the refreshed one can be told apart from it.
        final String before = token("13800000031");
        final AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        TestSupport.waitFor(() -> !token("13800000031").equals(before));
        assertNotEquals(before, token("13800000031"));
        // A successful refresh must not send the user anywhere, so the screen has started no
        // activity.
        assertEquals(null, shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void aRefusedRefreshLogsTheUserOut() {
        TestSupport.loginAs(0, "13800000032", "secret1");
        // the server no longer knows the session, so it refuses the refresh token
        BackendServer.reset();
        final AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        // The one-slot array lets the lambda hand back the intent it found, since a lambda cannot
        // assign a local variable.
        TestSupport.waitFor(() -> (next[0] = shadowOf(about).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("ShowLogoutReason", false));
        // The server must hold at least one app log once the user has been logged out.
        assertFalse(BackendServer.store().appLogs().isEmpty());
    }

    /**
     * Reads the token from the SharedPreferences file named after the mobile number; the
     * empty-string default is returned when no token is stored.
     */
    private static String token(String mobile) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(mobile, Context.MODE_PRIVATE)
                .getString(Constants.Token, "");
    }
}
