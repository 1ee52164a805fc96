/*
 * Opens the 报表中心 tile, which must be the Report screen, and then its 往来单位应收应付统计 entry, which opens
 * RankingMostArrears. In that list 华联超市 must come before 永辉超市, 东方食品批发 must be listed, and the 合计
 * row must read 5100.00 and 6700.00.
 */
package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.Report;
import com.fensatra.t1fx.activity.RankingMostArrears;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 报表中心: its 往来单位应收应付统计 lists the partners' balances computed from the documents, largest first, with their totals. */
@RunWith(RobolectricTestRunner.class)
public class ReportCentreTest {
    @Test
    public void partnerBalances() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "报表中心");
            assertTrue(m.app.top() instanceof Report);
            m.app.clickText("往来单位应收应付统计");
            String list = m.app.show("balances");
            assertTrue(m.app.top() instanceof RankingMostArrears);
            // Both positions come from the same text. If 永辉超市 is missing, its indexOf is -1 and
            // first < second fails.
            int first = list.indexOf("华联超市"), second = list.indexOf("永辉超市");
            assertTrue(list, first > 0 && first < second && list.contains("东方食品批发"));
            assertTrue(list, list.contains("| 合计 | 5100.00 | 6700.00"));
        }
    }
}
