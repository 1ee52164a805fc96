/*
 * Robolectric test of the launch flow through AppDriver: the first activity started is InitLogin,
 * and after a simulated 2.5 s Login is on top with its six named views. Clicking netset then
 * brings Connectset to the top.
 */
package com.fensatra.t1fx;

import com.fensatra.t1fx.activity.Connectset;
import com.fensatra.t1fx.activity.InitLogin;
import com.fensatra.t1fx.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The launcher shows the splash, then Login with its fields and buttons; server settings opens Connectset. */
    @Test
    public void splashThenLoginThenServerSettings() {
        AppDriver app = new AppDriver(null, false).launch();
        assertEquals(InitLogin.class, app.started.get(0));

        // The wait lets InitLogin hand over to Login before the screen is checked.
        app.step("wait 2500");
        assertTrue(app.top() instanceof Login);
        for (String id : new String[]{"ztname", "username", "password", "login", "netset", "demo"}) {
            app.findById(id);
        }

        app.clickId("netset");
        assertTrue(app.top() instanceof Connectset);
    }
}
