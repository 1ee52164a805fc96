/*
 * Opens 销售订单跟踪表 from the main screen, sets a one-month period and searches, then reads the shown
 * table. The test passes only if three stored order numbers, three state texts and the total
 * 3370.00 all appear in it.
 */
package com.fensatra.t1fx.docs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 销售订单跟踪表: each stored sales order of a period with its state and how far it is executed, and the totals. */
@RunWith(RobolectricTestRunner.class)
public class OrderTrackingTest {
    @Test
    public void trackingTable() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickText("销售订单跟踪表");
            // The end date is picked before the start date.
            Docs.pickDate(m.app, "endtime", 2026, 12, 31);
            Docs.pickDate(m.app, "starttime", 2026, 12, 1);
            m.app.clickId("search");
            // Gives the search time to fill the table before show reads it.
            m.app.step("wait 1500");
            String table = m.app.show("tracking");
            // Each number and each state is only looked for somewhere in the table, so the check
            // does not tie a state to its own order.
            assertTrue(table, table.contains("XD-2026-12-1003") && table.contains("执行完成")
                    && table.contains("XD-2026-12-1004") && table.contains("部分执行")
                    && table.contains("XD-2026-12-1005") && table.contains("未提交"));
            assertTrue(table, table.contains("3370.00"));
        }
    }
}
