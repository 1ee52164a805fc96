package com.fensatra.t1fx.scan;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.GoodsCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new 销售单: the camera scanner reads codes one after another; an unknown code gets the app's
 * message and adds nothing; back on the document the two goods scanned are its two lines.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentScanTest {
    @Test
    public void twoScannedCodesAddTwoLines() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("销售单");
            app.step("wait 1500");
            app.clickId("partnername");
            app.step("wait 1000");
            app.type("search_text", "华联");
            app.clickId("search_button");
            app.step("wait 1000");
            app.clickText("华联超市");
            app.step("wait 1000");
            app.clickId("outstocktext");
            app.step("wait 1000");
            app.clickText("总仓");
            app.step("wait 1000");
            app.clickText("商品明细");
            app.step("wait 500");

            app.clickId("scan");
            assertTrue(String.valueOf(app.top()), app.top() instanceof GoodsCaptureActivity);
            app.scan("6928804011173");
            app.scan("6900000000007");
            assertEquals("未找到符合的商品", app.toast());
            assertTrue(String.valueOf(app.top()), app.top() instanceof GoodsCaptureActivity);
            app.scan("6948195800033");
            app.back();
            app.step("wait 1500");

            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            String lines = app.show("scanned lines");
            assertTrue(lines, lines.contains("可口可乐") && !lines.contains("康师傅红烧牛肉面") && lines.contains("条目数量:2"));
            app.findText("金龙鱼调和油"); // the other line, further down the list
        }
    }
}
