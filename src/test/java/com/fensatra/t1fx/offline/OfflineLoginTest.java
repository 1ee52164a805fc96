package com.fensatra.t1fx.offline;

import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {
    /**
     * With the offline data downloaded, the offline box lists the downloaded account set; the local
     * check refuses a wrong password and lets the stand-in's user in with the right one, to the
     * main screen, with no licence check.
     */
    @Test
    public void logsInWithTheDownloadedUser() throws Exception {
        try (Offline o = new Offline()) {
            o.downloaded();
            int started = o.app.started.size();
            o.loginOffline("bad");
            assertTrue(o.app.top() instanceof Login);
            assertEquals("密码错误", o.app.toast());
            assertFalse(o.app.started.subList(started, o.app.started.size()).contains(NewMainActivity.class));

            o.loginOffline("123");
            assertTrue(o.app.screen(), o.app.top() instanceof NewMainActivity);
            assertTrue(BaseApplication.isOfflineMode());
            assertEquals(1, BaseApplication.getEffectiveUserId());
        }
    }
}
