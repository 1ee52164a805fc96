/*
 * Compares the badges on the 报表 page's alarm tiles and the 审核 page's audit tiles with counts taken
 * from the Backend through Tiles.counts. A count of "0" must show no badge, and at least one tile
 * on each page must show one.
 */
package com.fensatra.t1fx.main;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
    /** The alarm tiles (报表) and the audit tiles (审核) show the stand-in's counts as badges. */
    @Test
    public void badgesShowTheStandInsCounts() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Tiles tiles = new Tiles(m.app);

            m.app.clickText("报表");
            m.app.settle(500);
            // Maps tile names to the Backend's counts for the given request and arguments.
            Map<String, String> alarms = Tiles.counts(m.backend, "0", "1,'2026-12-15'", 0, 1);
            // The count stored under 负库存预警 is moved to the key 负库存报警.
            alarms.put("负库存报警", alarms.remove("负库存预警"));
            int shown = 0;
            for (String name : new String[]{"超期应收款", "超期应付款", "保质期报警", "上限报警"}) {
                View tile = tiles.tile(name, 0);
                String count = alarms.get(name);
                // A zero count expects no badge at all (null), not a badge reading "0".
                assertEquals(name, "0".equals(count) ? null : count, tiles.badge(tile));
                shown += tiles.badge(tile) != null ? 1 : 0;
            }
            // This keeps the check from passing when every count is zero and no badge is drawn.
            assertTrue(shown > 0);

            m.app.clickText("审核");
            m.app.settle(500);
            Map<String, String> audits = Tiles.counts(m.backend, "74", "-1,4,'',1,1,0,20", 1, 2);
            shown = 0;
            for (String name : new String[]{"进货订单", "进货单", "销售订单", "销售单", "收款单", "付款单"}) {
                View tile = tiles.tile(name, 0);
                String count = audits.get(name);
                assertEquals(name, "0".equals(count) ? null : count, tiles.badge(tile));
                shown += tiles.badge(tile) != null ? 1 : 0;
            }
            assertTrue(shown > 0);
        }
    }
}
