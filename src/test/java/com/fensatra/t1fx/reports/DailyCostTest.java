package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.Cost_Daily_List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 日报, 费用日报: a pie of today's cost documents by item (a tapped slice names its item), the list with their total. */
@RunWith(RobolectricTestRunner.class)
public class DailyCostTest {
    @Test
    public void costPieAndList() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "日报");
            m.app.clickText("费用日报");
            String pie = m.app.show("cost tab");
            assertTrue(pie, pie.contains("| 水电费:120.00 | 运输费:80.00"));
            // slices clockwise from 3 o'clock: 水电费 120 of 200 (0-216 degrees), then 运输费
            Reports.tapPie(m.app, 0.15f, 0.02f);
            assertEquals("水电费:120.00", m.app.toast());
            Reports.tapPie(m.app, 0f, -0.15f);
            assertEquals("运输费:80.00", m.app.toast());

            m.app.clickId("action_view");
            m.app.step("wait 1500");
            String list = m.app.show("cost list");
            assertTrue(m.app.top() instanceof Cost_Daily_List);
            assertTrue(list, list.contains("| 水电费 | 1 | 120.00 | 运输费 | 1 | 80.00 |") && list.contains("| 合计 | 200.00"));
        }
    }
}
