package com.fensatra.t1fx.docs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A search whose start date is picked after its end date starts on the end date instead (the form's own rule), and finds that day's documents. */
@RunWith(RobolectricTestRunner.class)
public class DateRangeTest {
    @Test
    public void startAfterEndTakesEnd() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Docs.openQuery(m, "销售单");
            Docs.pickDate(m.app, "endtime", 2026, 12, 9);
            Docs.pickDate(m.app, "starttime", 2026, 12, 12);
            assertEquals("2026-12-09", Docs.text(m.app, "starttime"));
            m.app.clickId("search");
            m.app.step("wait 1500");
            String list = Docs.rows(m.app, "containlist");
            assertTrue(list, list.contains("XS-2026-12-1000") && !list.contains("XS-2026-12-0004")
                    && !list.contains("XS-2026-12-1001"));

            // the title's date presets: 本月 runs from the first of this month to today
            m.app.back();
            m.app.clickId("title");
            m.app.clickText("本月");
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date());
            assertEquals(today.substring(0, 8) + "01", Docs.text(m.app, "starttime"));
            assertEquals(today, Docs.text(m.app, "endtime"));
            m.app.clickId("search");
            m.app.step("wait 1500");
            String month = Docs.rows(m.app, "containlist");
            assertTrue(month, month.contains("XS-" + today.replace("-", "") + "-0001"));
        }
    }
}
