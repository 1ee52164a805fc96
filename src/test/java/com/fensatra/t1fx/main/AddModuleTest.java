/*
 * Exercises the main screen's "+" menu. Its 扫一扫 item opens the scanner, which the test backs out
 * of. 添加模块 then adds 进货订单 to the home tiles. The test logs out and back in through the demo button
 * to check that the added tile keeps its place.
 */
package com.fensatra.t1fx.main;

import com.fensatra.t1fx.activity.AddModelActivity;
import com.fensatra.t1fx.activity.CaptureActivity;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddModuleTest {
    /** "+" offers scanning and 添加模块; a module ticked there joins the home page and stays after logging in again. */
    @Test
    public void addedModuleStaysOnTheHomePage() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickId("action_view");
            m.app.clickText("扫一扫");
            assertTrue(m.app.started.contains(CaptureActivity.class));
            // Back is pressed until the main screen is on top again, however many screens the
            // scanner flow stacked; settle(0) lets each back take effect before the check.
            while (!(m.app.top() instanceof NewMainActivity)) {
                m.app.back();
                m.app.settle(0);
            }

            m.app.clickId("action_view");
            m.app.clickText("添加模块");
            assertTrue(m.app.top() instanceof AddModelActivity);
            m.app.clickText("进货订单");
            m.app.clickId("action_view");
            assertTrue(m.app.top() instanceof NewMainActivity);
            Tiles tiles = new Tiles(m.app);
            // The new module appears right after the #新建单据 header, ahead of the tiles that were
            // already there.
            assertEquals(Arrays.asList("#新建单据", "进货订单", "进货单", "销售订单", "销售单", "收款单"),
                    tiles.texts().subList(0, 6));

            // Back on the main screen asks before logging out, and 确定 confirms, which leads to the
            // login screen.
            m.app.back();
            m.app.clickText("确定");
            // The demo button logs in again, so the tile order must survive a fresh session.
            m.app.clickId("demo");
            assertTrue(m.app.top() instanceof NewMainActivity);
            assertEquals(Arrays.asList("#新建单据", "进货订单", "进货单", "销售订单", "销售单", "收款单"),
                    new Tiles(m.app).texts().subList(0, 6));
        }
    }
}
