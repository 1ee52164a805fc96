/*
 * Opens 商品销售排行榜 from 排行榜, records its search form and runs the search as the form stands. The
 * resulting table must list 可口可乐 ahead of 得力中性笔 and have a 合计 row.
 */
package com.fensatra.t1fx.reports;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 排行榜's 商品销售排行榜: the search form, then the goods sales statistics table, best seller first, with totals. */
@RunWith(RobolectricTestRunner.class)
public class SalesRankTableTest {
    @Test
    public void goodsSalesStatistics() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "排行榜");
            Reports.more(m.app, "商品销售排行榜");
            // The form is only shown, not filled, so the search runs on the values the form opens
            // with.
            m.app.show("form");
            m.app.clickId("search");
            m.app.step("wait 2000");
            String table = m.app.show("table");
            int first = table.indexOf("可口可乐"), second = table.indexOf("得力中性笔");
            assertTrue(table, first > 0 && first < second && table.contains("合计"));
        }
    }
}
