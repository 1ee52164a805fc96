/*
 * Checks that 服务器设置 saves an address only after the server answers. It tries port 1 first, where
 * nothing answers, and then the Backend's port.
 */
package com.fensatra.t1fx.login;

import com.fensatra.t1fx.activity.Connectset;
import com.fensatra.t1fx.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
    /** A port where nothing answers gives the app's error and saves nothing; the stand-in's address is checked and saved. */
    @Test
    public void savesOnlyAnAddressThatAnswers() throws Exception {
        try (LoginFlow flow = new LoginFlow()) {
            // Port 1 has no listener, so the connection check fails and the screen stays open.
            flow.setServer("1");
            assertTrue(flow.app.top() instanceof Connectset);
            // The empty default shows that nothing was saved under neturladd.
            assertEquals("", LoginFlow.prefs().getString("neturladd", ""));
            assertNotNull(flow.app.toast());

            flow.app.type("portnum", String.valueOf(flow.backend.port));
            flow.app.clickId("saveadd");
            assertEquals(flow.backend.address(), LoginFlow.prefs().getString("neturladd", ""));
            assertTrue(flow.app.top() instanceof Login);
        }
    }
}
