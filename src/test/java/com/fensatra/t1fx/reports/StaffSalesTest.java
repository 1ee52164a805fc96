/*
 * On 排行榜 → 职员排行, first checks that 业务员销售排行 opens and is refused once its right is revoked, which
 * leaves the ranking page on top. It then opens 业务员成单金额排行, which must rank 张三 first with one
 * document worth 56.0. Tapping that row lists today's first 销售单 to 物美便利店 with its total.
 */
package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.MostDeal;
import com.fensatra.t1fx.activity.StaffSalesRanking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 排行榜, 职员排行: 业务员销售排行 opens only with its right; 业务员成单金额排行: today's salespeople by posted 销售单, then one's documents. */
@RunWith(RobolectricTestRunner.class)
public class StaffSalesTest {
    @Test
    public void staffSalesRankingAndDocuments() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "排行榜");
            m.app.clickText("职员排行");
            m.app.step("wait 1500");
            Reports.opensOnlyWithItsRight(m, "业务员销售排行");

            Reports.more(m.app, "业务员成单金额排行");
            String list = m.app.show("staff sales ranking");
            assertTrue(list, m.app.top() instanceof StaffSalesRanking);
            // This screen shows the amount with one decimal (56.0), where the document list below
            // shows 56.00, so each match follows its own screen's number format.
            assertTrue(list, list.contains("| 1 | 职员:张三 | 成单量:1 | 成单额:56.0"));
            m.app.clickText("职员:张三");
            m.app.step("wait 1500");
            String docs = m.app.show("staff sales documents");
            assertTrue(docs, m.app.top() instanceof MostDeal);
            String no = "XS-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0001";
            assertTrue(docs, docs.contains("| " + no + " | 销售单 | 物美便利店 | 22.00 | 56.00 |"));
            assertTrue(docs, docs.contains("| 合计 | 22.00 | 56.00"));
        }
    }
}
