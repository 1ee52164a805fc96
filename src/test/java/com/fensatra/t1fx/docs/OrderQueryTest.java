/*
 * Searches 业务查询 销售订单 for December three times from the same form: with the default status, then
 * status entry 1, then entry 2, going back to the form between searches. Each result is read
 * through Docs.rows, and the checks show that entry 1 keeps only drafts and entry 2 only posted
 * orders.
 */
package com.fensatra.t1fx.docs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 订单查询 (业务查询 销售订单): the stored sales orders of a period, all of them or only the drafts / the posted ones. */
@RunWith(RobolectricTestRunner.class)
public class OrderQueryTest {
    @Test
    public void ordersByStatus() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Docs.openQuery(m, "销售订单");
            Docs.pickDate(m.app, "endtime", 2026, 12, 31);
            Docs.pickDate(m.app, "starttime", 2026, 12, 1);
            m.app.clickId("search");
            m.app.step("wait 1500");
            m.app.show("all");
            String all = Docs.rows(m.app, "containlist");
            assertTrue(all, all.contains("XD-2026-12-1002") && all.contains("XD-2026-12-1003")
                    && all.contains("XD-2026-12-1004") && all.contains("XD-2026-12-1005"));
            // Sales documents (XS-) are another type and must not show among sales orders.
            assertFalse(all, all.contains("XS-2026-12-1000"));

            // Back returns to the query form; the dates are not picked again, so the status is the
            // only field set here.
            m.app.back();
            Docs.choose(m.app, "bill_status", 1);
            m.app.clickId("search");
            m.app.step("wait 1500");
            String drafts = Docs.rows(m.app, "containlist");
            assertTrue(drafts, drafts.contains("XD-2026-12-1005") && !drafts.contains("XD-2026-12-1002"));

            m.app.back();
            Docs.choose(m.app, "bill_status", 2);
            m.app.clickId("search");
            m.app.step("wait 1500");
            String posted = Docs.rows(m.app, "containlist");
            assertTrue(posted, posted.contains("XD-2026-12-1002") && posted.contains("XD-2026-12-1004")
                    && !posted.contains("XD-2026-12-1005"));
        }
    }
}
