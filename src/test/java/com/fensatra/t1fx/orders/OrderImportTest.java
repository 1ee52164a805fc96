/*
 * Robolectric test that saves a 销售订单, then opens a new 销售单 and imports that order through 引用订单 on
 * its goods page, and posts it. The order number taken from the save toast is what links the two
 * documents. Stock of goods 1 in 总仓 is read after the order is saved, so the expected drop of one
 * is owed to the 销售单's posting alone.
 */
package com.fensatra.t1fx.orders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new 销售单's goods page imports a saved 销售订单 (引用订单): its lines come in, and the 销售单 posts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardShown.class)
public class OrderImportTest {
    @Test
    public void salesBillImportsSavedOrder() throws Exception {
        // MainScreen is closed by try-with-resources when the test ends, whether or not an
        // assertion fails.
        try (MainScreen m = new MainScreen()) {
            BillSteps.withGoods(m, "销售订单", "华联", "华联超市", "outstocktext", "总仓", "可乐", "可口可乐", 1);
            BillSteps.submit(m.app, "保存订单");
            // The regex strips everything up to and including "单据编号：", which leaves only the
            // number; it must start "XD-" and is clicked below in the import list.
            String order = m.app.toast().replaceAll(".*单据编号：", "").trim();
            assertTrue(order, order.startsWith("XD-"));
            BillSteps.home(m.app);

            double cola = BillSteps.stock(m, 1, "总仓");
            BillSteps.header(m, "销售单", "华联", "华联超市", "outstocktext", "总仓");
            m.app.clickText("商品明细");
            m.app.step("wait 500");
            m.app.clickText("引用订单");
            m.app.step("wait 1500");
            m.app.clickText(order);
            m.app.step("wait 2000");
            String lines = m.app.show("imported");
            // The imported line must carry the order's goods in 听 with quantity total 1.00 and a
            // single line, as the order was saved.
            assertTrue(lines, lines.contains("可口可乐") && lines.contains("| 听 |") && lines.contains("数量合计:1.00") && lines.contains("条目数量:1"));

            BillSteps.submit(m.app, "过账");
            assertTrue(m.app.screen(), m.app.toast() != null && m.app.toast().contains("提交成功"));
            // Stock is a double, so it is compared within 0.001.
            assertEquals(cola - 1, BillSteps.stock(m, 1, "总仓"), 0.001);
        }
    }
}
