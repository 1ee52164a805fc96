/*
 * Adds the 盘点采集单 module through the main screen's menu, then fills a count document with 总仓, staff
 * 张三 and 10 of 可口可乐, and submits it. The document number is cut from the success toast and passed
 * to Docs.open, which reaches the stored document again. That step needs the toast from the
 * submit, so the order of steps matters.
 */
package com.fensatra.t1fx.docs;

import com.fensatra.t1fx.activity.Orders_Detail;
import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 盘点采集单 (added through 添加模块): 可口可乐 counted 10 听 in 总仓 is submitted with its number; 业务 → 盘点采集单 → 查询 finds it and opens it with its line. */
@RunWith(RobolectricTestRunner.class)
public class StockCountTest {
    @Test
    public void countIsSubmittedFoundAndOpened() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            // The first action_view opens the menu holding 添加模块, and the second one, after the
            // module is ticked, closes the chooser.
            app.clickId("action_view");
            app.clickText("添加模块");
            app.clickText("盘点采集单");
            app.clickId("action_view");
            app.step("wait 1000");
            app.clickText("盘点采集单");
            app.step("wait 1500");
            app.clickId("outstocktext");
            app.step("wait 1000");
            app.clickText("总仓");
            app.step("wait 1000");
            app.clickId("staffnaeme");
            app.step("wait 1000");
            app.clickText("张三");
            app.step("wait 1000");
            app.clickText("商品明细");
            app.step("wait 500");
            BillSteps.pickGoods(app, "可口", "可口可乐");
            // Types 10 into the number_value field of the 可口可乐 row.
            app.step("type number_value 10 可口可乐");
            BillSteps.submit(app, "提交");
            app.show("submitted");
            // The toast text must carry the DJ1002- prefix. A null toast fails here rather than at
            // the cut below.
            assertTrue(app.screen(), app.toast() != null && app.toast().contains("单据提交成功，单据编号：DJ1002-"));

            // Drops everything up to and including the full-width 单据编号： label: "…单据编号：DJ1002-X"
            // becomes "DJ1002-X".
            String number = app.toast().replaceAll(".*单据编号：", "").trim();
            BillSteps.home(app);
            Docs.open(m, "盘点采集单", number);
            String found = app.show("found");
            // The detail screen writes the label with an ASCII colon, unlike the full-width one in
            // the toast.
            assertTrue(found, app.top() instanceof Orders_Detail && found.contains("单据编号:" + number));
            assertTrue(found, found.contains("可口可乐") && found.contains("单位:听") && found.contains("数量:10.00"));
        }
    }
}
