/*
 * Drives the main screen's 扫一扫 entry through the camera scanner with one EAN-13 code and checks
 * that the goods list opens narrowed to the goods that code names.
 */
package com.fensatra.t1fx.scan;

import com.fensatra.t1fx.activity.CaptureActivity;
import com.fensatra.t1fx.activity.GoodsManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 扫一扫 on the main screen: the camera reads a goods item's EAN-13 and the goods list opens on it. */
@RunWith(RobolectricTestRunner.class)
public class MainScanTest {
    @Test
    public void scannedCodeOpensTheGoods() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickId("action_view");
            app.clickText("扫一扫");
            assertTrue(String.valueOf(app.top()), app.top() instanceof CaptureActivity);
            // The code goes to the open CaptureActivity, and with no further click GoodsManage is
            // expected on top.
            app.scan("6920152400012");
            String list = app.show("scanned");
            assertTrue(String.valueOf(app.top()), app.top() instanceof GoodsManage);
            // Both halves matter: the scanned goods present and other goods absent, so a list that
            // is not narrowed fails.
            assertTrue(list, list.contains("康师傅红烧牛肉面") && !list.contains("可口可乐"));
        }
    }
}
