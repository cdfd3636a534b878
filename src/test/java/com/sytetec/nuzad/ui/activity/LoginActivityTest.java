/*
 * Robolectric tests of the login screen against the backend, with each test starting from a fresh
 * server. A successful mother login is checked through the app's stored role, identity, baby and
 * token, and a doctor login through its stored doctor info. Refused logins must show a toast,
 * start no screen and leave the role unset.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // Each test starts from a fresh server state, so the accounts these tests use come only
        // from it or from the test itself.
        TestSupport.freshServer();
    }

    @Test
    public void motherLoginLeavesHerAccountBehindAndLeadsToMain() {
        // loginAs returns the intent the login screen started, and for a mother that intent is for
        // the main screen.
        assertEquals(MainActivity.class.getName(),
                TestSupport.loginAs(0, "13800000001", "secret1").getComponent().getClassName());
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        // Role 0 is a mother and role 1 is a doctor, as the two tests assert.
        assertEquals(0, app.getRoleType());
        assertEquals("13800000001", Constants.strMyMobile);
        assertEquals(app.getUserInfo().UserInfoId, Constants.strMyInfoId);
        assertNotNull(app.getBabyInfo());
        // The token is kept in SharedPreferences named after the mother's number.
        assertNotNull(app.getSharedPreferences("13800000001", Context.MODE_PRIVATE).getString(Constants.Token, null));
    }

    @Test
    public void doctorLoginStoresTheDoctor() {
        // Role 1 logs in the doctor account.
        TestSupport.loginAs(1, "13900000002", "secret2");
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        assertEquals(1, app.getRoleType());
        assertEquals(app.getDoctorInfo().DoctorInfoId, Constants.strMyInfoId);
        // A doctor login leaves the mother's user info unset.
        assertNull(app.getUserInfo());
    }

    @Test
    public void refusedLoginsStayOnTheScreenWithTheirError() {
        // The registered password is right1. The loop below tries a wrong password and then right1
        // on an unregistered number.
        BackendServer.store().register(0, "13800000003", "right1", "妈妈");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_mobile)).setText("138");
        // "138" is too short, so the screen shows the mobile error toast.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.activity_login_error_mobile), ShadowToast.getTextOfLatestToast());

        for (String[] tried : new String[][] {{"13800000003", "wrong1"}, {"13800000099", "right1"}}) {
            // The toast is cleared so the wait below sees only the reply to this attempt.
            ShadowToast.reset();
            ((EditText) login.findViewById(R.id.edt_mobile)).setText(tried[0]);
            ((EditText) login.findViewById(R.id.edt_password)).setText(tried[1]);
            login.findViewById(R.id.btn_login).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertNull(shadowOf(login).getNextStartedActivity());
            // The role stays -1 after either refusal, meaning no one is logged in.
            assertEquals(-1, ((MobileApplication) login.getApplication()).getRoleType());
        }
    }
}
