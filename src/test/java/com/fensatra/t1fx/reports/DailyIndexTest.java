package com.fensatra.t1fx.reports;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 日报, 指标日报: today's gross profit, income less costs and their ratios from the posted documents. */
@RunWith(RobolectricTestRunner.class)
public class DailyIndexTest {
    @Test
    public void todaysIndicators() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "日报");
            m.app.clickText("指标日报");
            String tab = m.app.show("index tab");
            // 销售单 56.00 at cost 33.94; income 56 + 30, costs 120 + 80
            assertTrue(tab, tab.contains("| 毛利 | 22.06 | 毛利率 | 39.39% | 收支差额 | -114.00 | 收支比 | 43.00% |"));
        }
    }
}
