/*
 * Tests the splash screen's privacy consent overlay, driven by the AgreePolicy flag in the APP_SET
 * preferences. Every path ends with MainActivity started. The first launch shows the overlay and
 * stores consent on agree. A later launch skips it, and a doctor role with no cached profile still
 * gets through.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void firstLaunchAsksForConsentAndAgreeLeadsToMain() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After the fresh server no AgreePolicy flag is stored, so the overlay is shown.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_privacy_policy).getVisibility());

        // Agreeing must both persist the flag and move on to MainActivity.
        splash.findViewById(R.id.btn_policy_agree).performClick();

        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE)
                .getBoolean(Constants.AgreePolicy, false));
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void laterLaunchSkipsTheOverlay() {
        // commit writes synchronously, so the flag is stored before setup creates the activity
        // that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE)
                .edit().putBoolean(Constants.AgreePolicy, true).commit();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.layout_privacy_policy).getVisibility());
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void aDoctorWithoutAStoredProfileGetsPastTheSplash() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE)
                .edit().putBoolean(Constants.AgreePolicy, true).commit();
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        // Role 1 with null doctor info checks that the splash does not need a stored doctor
        // profile to proceed.
        app.setRoleType(1);
        app.setDoctorInfo(null);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // TestSupport.nextStarted expects MainActivity as the activity the splash starts.
        TestSupport.nextStarted(splash, MainActivity.class);
    }

    /**
     * Polls until the splash has started an activity, since the hand-off can come after a delay or
     * background step, and returns that activity's class name.
     */
    private static String nextActivity(final SplashActivity splash) {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }
}
