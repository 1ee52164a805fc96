/*
 * Walks the logout confirmation dialog from the settings menu. It declines first, then accepts.
 */
package com.fensatra.t1fx.settings;

import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /** 退出登录 asks first: 取消 stays on the main screen, 确定 returns to Login. */
    @Test
    public void logoutReturnsToLogin() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickId("menu_set");
            m.app.clickText("退出登录");
            // The confirmation text must be on screen before either button is clicked.
            assertTrue(m.app.screen(), m.app.screen().contains("确定退出当前账号吗？"));
            m.app.clickText("取消");
            assertTrue(m.app.top() instanceof NewMainActivity);

            // 取消 leaves the same page showing, so 退出登录 is clicked again without opening menu_set
            // first.
            m.app.clickText("退出登录");
            m.app.clickText("确定");
            assertTrue(m.app.screen(), m.app.top() instanceof Login);
        }
    }
}
