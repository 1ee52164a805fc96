/*
 * From 排行榜 → 职员排行, opens the 成单最多 ranking, where 张三 must be first with one document worth 56.00
 * and matching totals. Tapping 张三 opens MostDeal. It must list today's first 销售单 to 物美便利店, with
 * 22.00 units and 56.00, and the same 合计.
 */
package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.MostDeal;
import com.fensatra.t1fx.activity.RankingMore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 排行榜, 职员排行: today's salesperson with most sales documents, and those documents. */
@RunWith(RobolectricTestRunner.class)
public class StaffRankingTest {
    @Test
    public void staffRankedWithTheirDocuments() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "排行榜");
            m.app.clickText("职员排行");
            m.app.step("wait 1500");
            Reports.more(m.app, "成单最多");
            String list = m.app.show("staff ranking");
            assertTrue(m.app.top() instanceof RankingMore);
            // The leading 1 is the rank and 1.00 is the number of documents. The document list
            // beneath it counts 22.00 units instead.
            assertTrue(list, list.contains("| 1 | 张三 | 1.00 | 56.00 | 合计 | 1.00 | 56.00"));
            m.app.clickText("张三");
            String docs = m.app.show("staff documents");
            assertTrue(m.app.top() instanceof MostDeal);
            String no = "XS-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0001";
            assertTrue(docs, docs.contains("| " + no + " | 销售单 | 物美便利店 | 22.00 | 56.00 |"));
            assertTrue(docs, docs.contains("| 合计 | 22.00 | 56.00"));
        }
    }
}
