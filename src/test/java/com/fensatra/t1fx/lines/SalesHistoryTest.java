package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.SalesHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** A new 销售单 for 华联超市: a line's menu 历史售价 lists the prices this partner paid in stored 销售单 (XS-2026-12-0001: 可口可乐 70.00 a 箱). */
@RunWith(RobolectricTestRunner.class)
public class SalesHistoryTest {
    @Test
    public void lineMenuListsEarlierSellingPrices() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Lines.newSale(m, "可口", "可口可乐");
            app.clickId("more");
            app.step("wait 500");
            app.clickText("历史售价");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof SalesHistory);
            String history = app.show("history");
            assertTrue(history, history.contains("可口可乐历史售价") && history.contains("售价:70.00") && history.contains("单位:箱"));
        }
    }
}
