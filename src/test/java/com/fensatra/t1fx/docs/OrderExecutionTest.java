/*
 * Opens 销售订单执行表 from the home screen and searches December. Lines of orders XD-2026-12-1004 and
 * XD-2026-12-1003 must appear with their goods and amounts, while XD-2026-12-1005 must not.
 */
package com.fensatra.t1fx.docs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 销售订单执行表: the lines of the stored posted sales orders of a period (draft orders left out). */
@RunWith(RobolectricTestRunner.class)
public class OrderExecutionTest {
    @Test
    public void executionTable() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickText("销售订单执行表");
            // End before start, so the start date is not moved to an earlier end.
            Docs.pickDate(m.app, "endtime", 2026, 12, 31);
            Docs.pickDate(m.app, "starttime", 2026, 12, 1);
            m.app.clickId("search");
            m.app.step("wait 1500");
            String table = m.app.show("execution");
            assertTrue(table, table.contains("XD-2026-12-1004") && table.contains("康师傅红烧牛肉面")
                    && table.contains("XD-2026-12-1003") && table.contains("金龙鱼调和油"));
            assertFalse(table, table.contains("XD-2026-12-1005"));
            // Amounts are matched as whole cells between pipes, so a longer number holding the
            // same digits does not match.
            assertTrue(table, table.contains("| 450.00 |") && table.contains("| 2100.00 |") && table.contains("| 680.00 |"));
        }
    }
}
