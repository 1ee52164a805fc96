/*
 * Opens the 商品信息 list, opens its title menu and checks the menu's texts. It then picks 刷新图片 and
 * checks that the menu window is gone, while the list, still on GoodsManage, shows its goods.
 */
package com.fensatra.t1fx.goods;

import com.fensatra.t1fx.activity.GoodsManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoodsMenuTest {
    /** The goods list's title menu: the item that fetches the pictures again reads 刷新图片; the list stays. */
    @Test
    public void menuItemNamesWhatItDoes() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("商品信息");
            app.step("wait 1000");
            app.clickId("title");
            String menu = app.screen();
            // The screen text lists the open menu window after "window:", with its items joined by
            // " | ". 新增商品 must not be among them.
            assertTrue(menu, menu.contains("window: | 切换模式 | 刷新图片 | 扫一扫") && !menu.contains("新增商品"));
            app.clickText("刷新图片");
            app.step("wait 1000");
            String list = app.screen();
            // The absence of "window:" means the menu closed after the choice.
            assertTrue(list, app.top() instanceof GoodsManage && !list.contains("window:") && list.contains("可口可乐"));
        }
    }
}
