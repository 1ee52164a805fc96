/*
 * Turns on 振动 in the camera-scan preferences, opens that screen again to see that the choice was
 * kept, then scans a code through the main screen's 扫一扫 and checks the vibrator shadow for a 200
 * ms vibration. The helper reads the checkbox state from the preference fragment itself rather
 * than from the screen text.
 */
package com.fensatra.t1fx.scan;

import android.content.Context;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.CaptureActivity;
import com.fensatra.t1fx.activity.GoodsManage;
import com.fensatra.t1fx.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 摄像头扫描设置: 振动 turned on stays on when the screen is opened again, and a scanned code then vibrates. */
@RunWith(RobolectricTestRunner.class)
public class ScanSettingTest {
    @Test
    public void vibrateSettingIsKept() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickId("menu_set");
            app.clickText("摄像头扫描设置");
            assertTrue(String.valueOf(app.top()), app.top() instanceof PreferencesActivity);
            // It starts unchecked, so a checked state later can only come from the click below.
            assertFalse(vibrate(app).isChecked());
            app.clickText("振动");
            app.back();

            app.clickText("摄像头扫描设置");
            assertTrue(app.show("settings again"), vibrate(app).isChecked());
            app.back();

            app.clickId("menu_home");
            app.clickId("action_view");
            app.clickText("扫一扫");
            assertTrue(String.valueOf(app.top()), app.top() instanceof CaptureActivity);
            app.scan("6928804011173");
            assertTrue(String.valueOf(app.top()), app.top() instanceof GoodsManage);
            Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            // The Robolectric shadow keeps the duration of the vibrate call, and 200 is what a
            // single scan must produce with 振动 on.
            assertEquals(200L, shadowOf(vibrator).getMilliseconds());
        }
    }

    /**
     * Takes the PreferenceFragment in R.id.content of the top activity and returns its
     * preferences_vibrate entry. This only works while PreferencesActivity is on top.
     */
    private static CheckBoxPreference vibrate(AppDriver app) {
        PreferenceFragment f = (PreferenceFragment) app.top().getFragmentManager().findFragmentById(R.id.content);
        return (CheckBoxPreference) f.findPreference("preferences_vibrate");
    }
}
