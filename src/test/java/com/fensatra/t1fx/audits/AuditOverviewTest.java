/*
 * Reads the 销售单 and 进货单 badges on the 审核 page first, then opens each tile's list. Each list must
 * show one known waiting document and hold as many documents as its badge said, counting rows
 * below the screen too.
 */
package com.fensatra.t1fx.audits;

import com.fensatra.t1fx.activity.CommonAuditList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 审核: the audit page counts the documents waiting per type, and a type's tile lists exactly those. */
@RunWith(RobolectricTestRunner.class)
public class AuditOverviewTest {
    @Test
    public void waitingDocumentsByType() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AuditTiles.open(m.app);
            // Both badges must show a number: AuditTiles.badge returns "" for a hidden count, and
            // Integer.parseInt would then throw.
            String sales = AuditTiles.badge(m.app, "销售单");
            String purchases = AuditTiles.badge(m.app, "进货单");

            m.app.clickText("销售单");
            assertTrue(m.app.screen(), m.app.top() instanceof CommonAuditList);
            String list = m.app.show("销售单 waiting");
            assertTrue(list, list.contains("| XS-2026-11-0101 | 2026-11-27 | 华联超市 | 金额:1070.00 | 待审核"));
            assertEquals(list, Integer.parseInt(sales), AuditTiles.listed(m.app));
            assertTrue(list, !list.contains("XS-2026-12-0001"));

            m.app.back();
            m.app.clickText("进货单");
            list = m.app.show("进货单 waiting");
            assertTrue(m.app.screen(), m.app.top() instanceof CommonAuditList);
            assertTrue(list, list.contains("| JH-2026-11-0101 | 2026-11-26 | 东方食品批发 | 金额:1320.00 | 待审核"));
            assertEquals(list, Integer.parseInt(purchases), AuditTiles.listed(m.app));
        }
    }
}
