package com.fensatra.t1fx.stock;


import com.fensatra.t1fx.activity.SalesDetailList;
import com.fensatra.t1fx.activity.SalesDetailSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 销售明细查询: today's sales lines of one warehouse and handler with totals; a hidden column stays hidden. */
@RunWith(RobolectricTestRunner.class)
public class SalesDetailTest {
    @Test
    public void salesLinesWithTotalsAndColumnChooser() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickText("销售明细查询");
            m.app.step("wait 1000");
            m.app.clickId("stock_text");
            m.app.step("wait 1000");
            m.app.clickText("门店仓");
            m.app.clickId("handin");
            m.app.step("wait 1000");
            m.app.clickText("张三");
            String form = m.app.show("form");
            assertTrue(form, form.contains("门店仓") && form.contains("张三"));
            m.app.clickId("search");
            m.app.step("wait 1500");
            String list = m.app.show("today");
            assertTrue(m.app.top() instanceof SalesDetailList);
            assertTrue(list, list.contains("物美便利店") && list.contains("可口可乐") && list.contains("得力中性笔"));
            // footer: quantity 12 + 10, amount 36 + 20, cost 25.44 + 8.50, profit
            assertTrue(list, list.contains("合计 | 22.00 | 0.00 | 56.00 | 33.94 | 22.06"));
            assertTrue(list, list.contains("| 单据类型 |"));

            m.app.clickId("action_view");
            m.app.clickText("单据类型");
            m.app.clickText("确定");
            String hidden = m.app.show("column hidden");
            assertFalse(hidden, hidden.contains("单据类型"));
            assertFalse(hidden, hidden.contains("| 销售单 |"));

            m.app.back();
            m.app.clickId("search");
            m.app.step("wait 1500");
            String again = m.app.show("reopened");
            assertTrue(again, again.contains("物美便利店") && !again.contains("单据类型") && !again.contains("| 销售单 |"));
        }
    }
}
