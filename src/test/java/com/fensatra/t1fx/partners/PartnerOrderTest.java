/*
 * Robolectric test that starts a 销售订单 from 华联超市's detail popup through 新增订单, then fills and saves
 * it. The partner and its 此前应收 arrive already in the order header. So only the warehouse and the
 * staff member are picked. One 可口可乐 line is set to 5 in its line editor, and the saved order is
 * checked on the result screen.
 */
package com.fensatra.t1fx.partners;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** A partner's 新增订单 opens a 销售订单 for it with its 此前应收, which takes goods and is saved. */
@RunWith(RobolectricTestRunner.class)
public class PartnerOrderTest {
    @Test
    public void newOrderFromDetails() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Partners.open(m);
            Partners.search(m, "华联");
            app.clickText("华联超市");
            app.step("wait 1000");
            app.clickId("action_view");
            app.clickText("新增订单");
            app.step("wait 2500");
            String header = app.screen();
            // 4300.00 is the partner's 应收余额 shown on its details, carried into the new order as
            // 此前应收.
            assertTrue(header, app.top() instanceof BaseOrderAdd && header.contains("销售订单录入 | 基本信息")
                    && header.contains("此前应收 | 4300.00"));
            // Each pair is a field id that opens its chooser and the value to tap in it, with
            // waits for the chooser to open and close.
            for (String[] pick : new String[][]{{"outstocktext", "总仓"}, {"staffnaeme", "张三"}}) {
                app.clickId(pick[0]);
                app.step("wait 1000");
                app.clickText(pick[1]);
                app.step("wait 1000");
            }
            app.clickText("商品明细");
            BillSteps.pickGoods(app, "可乐", "可口可乐");
            app.clickText("可口可乐");
            app.step("wait 1500");
            // The quantity is typed in the line editor, and back returns to the goods page. At
            // 3.00 per 听, 5 × 3.00 gives the 金额:15.00 expected below.
            app.type("number", "5");
            app.back();
            app.step("wait 1500");
            BillSteps.submit(app, "保存订单");
            String saved = app.screen();
            assertTrue(saved, saved.contains("单据提交成功") && saved.contains("华联超市 | 销售订单 | 金额:15.00"));
        }
    }
}
