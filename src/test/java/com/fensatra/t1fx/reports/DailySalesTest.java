package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.Daily_Sales_List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 日报, 销售日报: a bar per goods sold today (a tapped bar names its goods and amount), the daily
 * list with totals equal to today's 销售单 (本月: the month's); a day without documents draws nothing
 * and lists nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DailySalesTest {
    @Test
    public void salesBarChartAndDailyList() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "日报");
            m.app.clickText("销售日报");
            Reports.tapBar(m.app, 1, 2);
            assertEquals("可口可乐:36.00", m.app.toast());
            Reports.tapBar(m.app, 2, 2);
            assertEquals("得力中性笔:20.00", m.app.toast());

            m.app.clickId("action_view");
            m.app.step("wait 1500");
            String list = m.app.show("sales list");
            assertTrue(m.app.top() instanceof Daily_Sales_List);
            assertTrue(list, list.contains("| 可口可乐 | SP0001 | 12.00 | 36.00 | 得力中性笔 | SP0004 | 10.00 | 20.00 | 合计 | 22.00 | 56.00"));
            // 本月: the month's 销售单 less its 销售退货单
            m.app.clickId("month");
            m.app.step("wait 1500");
            String month = m.app.show("sales this month");
            assertTrue(month, month.contains("| 康师傅红烧牛肉面 | SP0002 | 310.00 | 1300.00 |") && month.contains("| 合计 | 2037.00 | 6846.00"));
            m.app.back();

            Calendar c = Calendar.getInstance();
            Reports.pickDate(m.app, c.get(Calendar.YEAR) - 1, 1, 1);
            assertEquals("没有可绘制数据", m.app.toast());
            m.app.clickId("action_view");
            m.app.step("wait 1500");
            String empty = m.app.show("empty list");
            assertTrue(m.app.top() instanceof Daily_Sales_List);
            assertTrue(empty, empty.contains("没有数据显示") && !empty.contains("可口可乐"));
        }
    }
}
