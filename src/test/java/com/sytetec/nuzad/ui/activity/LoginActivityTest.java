package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @Test
    public void motherLoginLeavesHerAccountBehindAndLeadsToMain() {
        assertEquals(MainActivity.class.getName(),
                TestSupport.loginAs(0, "13800000001", "secret1").getComponent().getClassName());
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        assertEquals(0, app.getRoleType());
        assertEquals("13800000001", Constants.strMyMobile);
        assertEquals(app.getUserInfo().UserInfoId, Constants.strMyInfoId);
        assertNotNull(app.getBabyInfo());
        assertNotNull(app.getSharedPreferences("13800000001", Context.MODE_PRIVATE).getString(Constants.Token, null));
    }

    @Test
    public void doctorLoginStoresTheDoctor() {
        TestSupport.loginAs(1, "13900000002", "secret2");
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        assertEquals(1, app.getRoleType());
        assertEquals(app.getDoctorInfo().DoctorInfoId, Constants.strMyInfoId);
        assertNull(app.getUserInfo());
    }
}
