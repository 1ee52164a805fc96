/*
 * Opens 关于我们 from the settings menu, checks the version line and the demo licence text, then
 * double-taps the logo and expects the UID lines to appear.
 */
package com.fensatra.t1fx.settings;

import android.view.View;

import com.fensatra.t1fx.activity.AboutMe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /** 关于我们 in demo: the version and 演示版本; a double tap on the logo shows the ids. */
    @Test
    public void showsVersionAndDemoLicence() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickId("menu_set");
            m.app.clickText("关于我们");
            assertTrue(m.app.top() instanceof AboutMe);
            String screen = m.app.screen();
            assertTrue(screen, screen.contains("版本：2.7.0"));
            assertTrue(screen, screen.contains("授权信息:演示版本"));

            View logo = m.app.findById("imageView");
            // The double tap is two taps on the same view. performClick fires directly and the
            // driver then clicks it. The UID lines are read from the screen dump only after both
            // taps.
            logo.performClick();
            m.app.click(logo);
            screen = m.app.screen();
            assertTrue(screen, screen.contains("使用UID:") && screen.contains("硬件UID:"));
        }
    }
}
