package com.fensatra.t1fx.login;

import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest {
    /**
     * A wrong password shows the server's message; the right one opens the main screen, whose
     * licence check the stand-in refuses, which ends the session as the code says; so for zhang.
     */
    @Test
    public void logsInWithTheServersAccount() throws Exception {
        try (LoginFlow flow = new LoginFlow()) {
            flow.pickAccountSet();
            flow.app.type("username", "admin");
            flow.app.type("password", "bad");
            flow.app.clickId("login");
            assertTrue(flow.app.top() instanceof Login);
            assertEquals("用户名或密码错误", flow.app.toast());

            flow.app.type("password", "123");
            flow.app.clickId("login");
            assertTrue(flow.app.started.contains(NewMainActivity.class));
            assertTrue(flow.app.top() instanceof Login);
            assertEquals("授权服务已到期！", flow.app.toast());

            // zhang, whose modules are not all granted, reaches the same refusal
            flow.app.started.clear();
            flow.app.type("username", "zhang");
            flow.app.type("password", "456");
            flow.app.clickId("login");
            assertTrue(flow.app.started.contains(NewMainActivity.class));
            assertTrue(flow.app.top() instanceof Login);
            assertEquals("授权服务已到期！", flow.app.toast());
        }
    }
}
