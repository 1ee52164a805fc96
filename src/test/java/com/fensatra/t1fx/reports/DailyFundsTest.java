package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.Cash_List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * 日报, 资金日报: the funds list of today (and of this month) by account (opening, in, out, net,
 * closing balance) from the posted documents' payments; 自定义日报: the same day's funds ledger.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyFundsTest {
    @Test
    public void fundsListAndCustomLedger() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "日报");
            m.app.clickText("查看资金日报明细");
            m.app.step("wait 1500");
            String list = m.app.show("funds list");
            assertTrue(list, m.app.top() instanceof Cash_List);
            assertTrue(list, list.contains("| ZH01 | 现金 | 690.00 | 86.00 | 200.00 | -114.00 | 576.00 |"));
            assertTrue(list, list.contains("| 合计 | 690.00 | 86.00 | 200.00 | -114.00 | 576.00"));
            // 本月: the month's payments from its first day (nothing before it)
            m.app.clickId("month");
            m.app.step("wait 1500");
            String month = m.app.show("funds this month");
            assertTrue(month, month.contains("| ZH01 | 现金 | 0.00 | 3776.00 | 3200.00 | 576.00 | 576.00 |"));
            m.app.back();

            m.app.clickText("自定义日报");
            String ledger = m.app.show("custom daily");
            assertTrue(ledger, ledger.contains("| 现金 | ZH01 | 86.00 | 200.00 | 576.00 |"));
        }
    }
}
