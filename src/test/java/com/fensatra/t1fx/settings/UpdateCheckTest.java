package com.fensatra.t1fx.settings;

import android.preference.PreferenceManager;

import com.fensatra.t1fx.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import start.AppDriver;
import start.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Picking an account set whose server runs another version asks to update; 确定 gets the
     * download address from the update service (setting "updateaddress") and downloads the app.
     */
    @Test
    public void otherServerVersionOffersTheUpdate() throws Exception {
        try (Backend backend = new Backend()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("updateaddress", backend.address()).commit();
            AppDriver app = new AppDriver(null, false).launch();
            app.step("wait 2500");
            app.clickId("netset");
            app.type("address", "127.0.0.1");
            app.type("portnum", String.valueOf(backend.port));
            app.clickId("saveadd");
            app.clickId("ztname");
            app.type("-", "13800000001");
            app.clickText("确定");
            app.clickText("新版商贸");
            assertTrue(app.screen(), app.screen().contains("当前应用版本和服务器不匹配，是否更新？"));
            app.clickText("确定");

            File apk = new File(app.top().getExternalFilesDir(""), "app.apk");
            for (int i = 0; i < 100 && !apk.exists(); i++) {
                app.step("wait 100");
            }
            app.step("wait 500");
            assertTrue(app.screen(), app.top() instanceof Login);
            assertEquals("T1FX APK stand-in, version 2.8.0",
                    new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        }
    }
}
