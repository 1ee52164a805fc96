/*
 * Creates and saves a new 销售订单 for 华润万家 with 2 of 可口可乐 and returns home. It then follows 排行榜 →
 * 职员排行 → 签单最多 → 张三 → 华润万家 to Sales_Order_Detail. The row must hold today's first XD- number, the
 * type, 张三, 2.0 听 and 6.00.
 */
package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.Sales_Order_Detail;
import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 排行榜, 职员排行, 签单最多: a new 销售订单 (可口可乐 2 听) in 张三's 销售订单统计 opens 销售订单明细 with its line. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
    @Test
    public void newOrderOpensWithItsLine() throws Exception {
        try (MainScreen m = new MainScreen()) {
            BillSteps.withGoods(m, "销售订单", "华润", "华润万家", "outstocktext", "总仓", "可乐", "可口可乐", 2);  // 2 听
            BillSteps.submit(m.app, "保存订单");
            BillSteps.home(m.app);
            Reports.open(m.app, "排行榜");
            m.app.clickText("职员排行");
            m.app.step("wait 1500");
            Reports.more(m.app, "签单最多");
            m.app.clickText("张三");
            m.app.step("wait 1500");
            m.app.clickText("华润万家");
            m.app.step("wait 2000");
            String detail = m.app.show("order detail");
            String no = "XD-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0001";
            assertTrue(detail, m.app.top() instanceof Sales_Order_Detail);
            // The quantity is matched with one decimal place (2.0). 6.00 for 2 听 is 3.00 a 听.
            assertTrue(detail, detail.contains("| " + no + " | 销售订单 | 张三 | 2.0 | 听 | 6.00 |"));
        }
    }
}
