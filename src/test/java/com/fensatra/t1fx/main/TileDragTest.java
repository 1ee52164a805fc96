/*
 * Checks that a home tile moved by a long-press drag keeps its new place after leaving the main
 * screen and logging in again as the demo. Tiles reads the shown grid's titles and plays the drag
 * as touch events, and MainScreen supplies the logged-in driver.
 */
package com.fensatra.t1fx.main;

import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TileDragTest {
    /** A home tile long-pressed and dragged to another place keeps that place after logging in again. */
    @Test
    public void draggedTileKeepsItsPlace() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Tiles tiles = new Tiles(m.app);
            // Index 0 takes the first 收款单 tile, because the same title may stand in two groups.
            tiles.drag(tiles.tile("收款单", 0), tiles.tile("销售订单", 0));
            // Only the first six entries are compared: the first group title ("#" marks one) and
            // its tiles, with 收款单 now ahead of 销售订单.
            assertEquals(Arrays.asList("#新建单据", "收款单", "销售订单", "销售单", "进货单", "#业务查询"),
                    tiles.texts().subList(0, 6));

            m.app.back();
            // Leaving the main screen asks for 确定, and the demo login then reopens it.
            m.app.clickText("确定");
            m.app.clickId("demo");
            assertTrue(m.app.top() instanceof NewMainActivity);
            assertEquals(Arrays.asList("#新建单据", "收款单", "销售订单", "销售单", "进货单", "#业务查询"),
                    new Tiles(m.app).texts().subList(0, 6));
        }
    }
}
