/*
 * Robolectric test that opens the report page through Tiles inside a MainScreen, closed by
 * try-with-resources, and checks the badge counts shown on four alarm tiles.
 */
package com.fensatra.t1fx.alarms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AlarmCountsTest {
    /** The alarm tiles of the report page show the stand-in's counts (code 0). */
    @Test
    public void alarmTilesShowTheCounts() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Tiles.openReports(m.app);
            assertEquals("1", Tiles.badge(m.app, "超期应收款"));
            assertEquals("1", Tiles.badge(m.app, "下限报警"));
            assertEquals("1", Tiles.badge(m.app, "负库存报警"));
            assertEquals("2", Tiles.badge(m.app, "过生日会员查询"));
        }
    }
}
