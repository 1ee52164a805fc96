package com.fensatra.t1fx.main;

import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackLogoutTest {
    /** Back on the main screen asks first: 取消 stays, 确定 logs out to the login screen; only the top screen's dialog shows and takes the taps. */
    @Test
    public void backAsksBeforeLoggingOut() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.back();
            m.app.findText("确定退出当前账号吗？");
            m.app.clickText("取消");
            assertTrue(m.app.top() instanceof NewMainActivity);

            // the open question takes every tap: one on the page under it closes it, the page stays
            m.app.back();
            m.app.clickId("menu_reportform");
            String screen = m.app.screen();
            assertTrue(screen, !screen.contains("确定退出当前账号吗？") && screen.contains("screen: | 首页"));

            // a screen opened over it hides it until the user comes back
            m.app.back();
            m.app.open("NowStockSearch");
            assertFalse(m.app.screen(), m.app.screen().contains("确定退出当前账号吗？"));
            m.app.back();
            m.app.clickText("确定");
            assertTrue(m.app.top() instanceof Login);
        }
    }
}
