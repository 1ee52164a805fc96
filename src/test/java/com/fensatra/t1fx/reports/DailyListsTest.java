/*
 * Checks two 日报 lists against the stored documents. 应收日报's list has a 物美便利店 row of 56.00, 56.00
 * and 0.00 and a 合计 row with the same figures. Tapping the row opens Daily_Pay_In_ItemDetail,
 * which must show today's first 销售单. Two back presses return to the report page before 收入日报 is
 * opened. Its list must name both 销售收入 and 废品收入 and total 86.00.
 */
package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.Daily_Income;
import com.fensatra.t1fx.activity.Daily_Pay_In_ItemDetail;
import com.fensatra.t1fx.activity.Income_List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * 日报's lists: today's receivables per customer with totals and the documents behind a row; today's
 * income (sales and 其它收入单) with its total.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyListsTest {
    @Test
    public void dailyListsTotalTheDocuments() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "日报");
            m.app.clickText("应收日报");
            m.app.clickId("action_view");
            m.app.step("wait 1500");
            String recv = m.app.show("receivables");
            assertTrue(m.app.top() instanceof Daily_Income);
            assertTrue(recv, recv.contains("| 物美便利店 | 56.00 | 56.00 | 0.00 |") && recv.contains("| 合计 | 56.00 | 56.00 | 0.00"));
            m.app.clickText("物美便利店");
            String docs = m.app.show("receivable documents");
            assertTrue(m.app.top() instanceof Daily_Pay_In_ItemDetail);
            // The number is today's date in the default locale between XS- and -0001, which makes
            // it the first 销售单 numbered today.
            String no = "XS-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0001";
            assertTrue(docs, docs.contains(no));
            m.app.back();
            m.app.back();

            m.app.clickText("收入日报");
            String pie = m.app.show("income tab");
            m.app.clickId("action_view");
            m.app.step("wait 1500");
            String income = m.app.show("income list");
            assertTrue(m.app.top() instanceof Income_List);
            // 86.00 is today's 56.00 of sales plus 30.00 of other income.
            assertTrue(income, income.contains("销售收入") && income.contains("废品收入") && income.contains("| 合计 | 86.00"));
        }
    }
}
