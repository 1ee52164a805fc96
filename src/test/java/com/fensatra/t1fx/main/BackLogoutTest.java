package com.fensatra.t1fx.main;

import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackLogoutTest {
    /** Back on the main screen asks first: 取消 stays, 确定 logs out to the login screen. */
    @Test
    public void backAsksBeforeLoggingOut() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.back();
            m.app.findText("确定退出当前账号吗？");
            m.app.clickText("取消");
            assertTrue(m.app.top() instanceof NewMainActivity);

            m.app.back();
            m.app.clickText("确定");
            assertTrue(m.app.top() instanceof Login);
        }
    }
}
