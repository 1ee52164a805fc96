/*
 * Follows a stored 进货单 through 打印 and 蓝牙打印 to the settings button and checks that
 * BlueToothPrinterSet opens. Asking to add a 表头 column then opens a choice window with no columns
 * to pick from.
 */
package com.fensatra.t1fx.printing;

import com.fensatra.t1fx.activity.BlueToothPrinterSet;
import com.fensatra.t1fx.docs.Docs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTemplateTest {
    /** 进货单 → 打印 → 蓝牙打印 → the settings button: a designer with no header columns to offer opens its 表头 choice empty. */
    @Test
    public void purchaseTemplateOpensItsHeaderChoice() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.bluetooth();
            Docs.open(m, "进货单", "JH-2026-12-0001");
            m.app.clickText("打印");
            m.app.clickText("蓝牙打印");
            m.app.clickId("action_view");
            assertTrue(m.app.screen(), m.app.top() instanceof BlueToothPrinterSet);
            // The expected text has the window's 取消 and 确定 buttons straight after "window:", so
            // the match fails if any header column is listed.
            m.app.step("click addcolumn 表头");
            assertTrue(m.app.screen(), m.app.screen().contains("window: | 取消 | 确定"));
        }
    }
}
