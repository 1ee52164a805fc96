package com.fensatra.t1fx.lines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A new 销售单: the header's price level 零售价 (admin has 商品零售价) prices the goods picked after it at their 零售价. */
@RunWith(RobolectricTestRunner.class)
public class PriceLevelTest {
    @Test
    public void retailLevelPricesTheLine() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Lines.newSale(m, null, null);
            app.clickText("基本信息");
            app.clickId("pricerates");
            app.clickText("零售价");
            app.step("wait 1000");
            assertNotEquals("你没有权限选择此价格", app.toast());
            assertTrue(app.screen(), app.screen().contains("| 零售价 |"));
            app.clickText("商品明细");
            com.fensatra.t1fx.orders.BillSteps.pickGoods(app, "可乐", "可口可乐");
            // 可口可乐 in 听: 零售价 3.50 (默认价格, 预设售价1, is 3.00)
            String line = app.screen();
            assertTrue(line, line.contains("| 可口可乐 |") && line.contains("| 单价: | 3.50 |"));
        }
    }
}
