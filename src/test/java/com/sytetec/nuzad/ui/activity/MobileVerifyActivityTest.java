/*
 * Drives the SMS-verified account flow end to end under Robolectric. Each test starts at
 * LoginActivity and follows the started intents through SelectTypeActivity and
 * MobileVerifyActivity. It fills the form with the code that the in-process BackendServer
 * recorded, then checks the account, or a later login, against that server's store. The server is
 * reset before every test, so the two tests share no accounts.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MobileVerifyActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void registerADoctorFromTheLoginScreen() {
        verifyAndSubmit(R.id.tv_register, R.id.layout_select_doctor, "13900000011", "newpass1");
        // The doctor choice must store role 1. The mother test pre-registers with role 0.
        assertEquals(1, BackendServer.store().accountByMobile("13900000011").mRole);
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithIt() {
        // The account must exist with an old password first, so the reset path has something to
        // overwrite.
        BackendServer.store().register(0, "13800000012", "oldpass1", "妈妈");
        verifyAndSubmit(R.id.tv_forget_password, R.id.layout_select_mother, "13800000012", "newpass2");
        // Logging in with the new password reaching MainActivity proves the reset stored it.
        assertEquals(MainActivity.class.getName(),
                TestSupport.loginAs(0, "13800000012", "newpass2").getComponent().getClassName());
    }

    /** Login screen link → role choice → SMS code check → submit; ends logged in, on the start-up screen. */
    private static void verifyAndSubmit(int link, int role, String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(link).performClick();
        SelectTypeActivity select = Robolectric.buildActivity(SelectTypeActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        select.findViewById(role).performClick();
        final MobileVerifyActivity verify = Robolectric.buildActivity(MobileVerifyActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();

        ((EditText) verify.findViewById(R.id.edt_mobile)).setText(mobile);
        verify.findViewById(R.id.btn_get_code).performClick();
        // The code is issued asynchronously, so the test polls the store until a code exists for
        // this number, then types that same code back.
        TestSupport.waitFor(() -> BackendServer.store().lastSmsCode(mobile) != null);
        ((EditText) verify.findViewById(R.id.edt_code)).setText(BackendServer.store().lastSmsCode(mobile));
        ((EditText) verify.findViewById(R.id.edt_password)).setText(password);
        ((EditText) verify.findViewById(R.id.edt_password_confirm)).setText(password);
        verify.findViewById(R.id.btn_submit).performClick();
        // Both flows must end on SplashActivity after submit, whether registering or resetting.
        assertEquals(SplashActivity.class.getName(), next(verify).getComponent().getClassName());
    }

    private static Intent next(final Activity activity) {
        final Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand the intent out. getNextStartedActivity removes
        // the intent from the queue, so the value seen on the successful poll has to be kept here.
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
