package com.fensatra.t1fx.login;

import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DemoLoginTest {
    /** The demo button, with the demo server setting pointing at the stand-in, opens the main screen and stays. */
    @Test
    public void demoOpensTheMainScreen() throws Exception {
        try (LoginFlow flow = new LoginFlow()) {
            LoginFlow.prefs().edit().putString("demoaddress", flow.backend.address()).commit();
            flow.app.clickId("demo");
            assertTrue(flow.app.top() instanceof NewMainActivity);
            assertFalse(flow.app.ended());
        }
    }
}
