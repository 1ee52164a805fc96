package com.fensatra.t1fx.settings;

import com.fensatra.t1fx.activity.GoodsManage;
import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;
import views.SwitchBtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchesTest {
    /**
     * 显示库存数量 off and 显示可用数量 on: the goods list drops 现存量 and shows 可用量; both stay so
     * after logging out and in again. 演示模式 off turns the demo login off.
     */
    @Test
    public void stockSwitchesChangeTheGoodsListAndStay() throws Exception {
        try (MainScreen m = new MainScreen()) {
            openGoodsList(m);
            String before = m.app.screen();
            assertTrue(before, before.contains("现存量:"));
            assertFalse(before, before.contains("可用量:"));
            m.app.back();

            m.app.clickId("menu_set");
            m.app.clickText("显示库存数量");
            m.app.clickText("显示可用数量");
            assertFalse(((SwitchBtn) m.app.findById("stock_btn")).isToggled());
            assertTrue(((SwitchBtn) m.app.findById("available_btn")).isToggled());

            m.app.clickId("menu_home");
            openGoodsList(m);
            String after = m.app.screen();
            assertFalse(after, after.contains("现存量:"));
            assertTrue(after, after.contains("可用量:"));
            m.app.back();

            // logged out and in again, the settings page and the goods list keep the choice
            m.app.clickId("menu_set");
            m.app.clickText("退出登录");
            m.app.clickText("确定");
            m.app.clickId("demo");
            m.app.clickId("menu_set");
            assertFalse(((SwitchBtn) m.app.findById("stock_btn")).isToggled());
            assertTrue(((SwitchBtn) m.app.findById("available_btn")).isToggled());
            m.app.clickId("menu_home");
            openGoodsList(m);
            String again = m.app.screen();
            assertFalse(again, again.contains("现存量:"));
            assertTrue(again, again.contains("可用量:"));
            m.app.back();

            // 演示模式 off: the Login screen's demo button no longer logs in
            m.app.clickId("menu_set");
            m.app.clickText("演示模式");
            assertFalse(((SwitchBtn) m.app.findById("showdemobtn")).isToggled());
            m.app.clickText("退出登录");
            m.app.clickText("确定");
            m.app.clickId("demo");
            assertEquals("设置未启用演示功能", m.app.toast());
            assertTrue(m.app.top() instanceof Login);
        }
    }

    private static void openGoodsList(MainScreen m) {
        ((NewMainActivity) m.app.top()).openModule("商品信息", 1);
        m.app.step("wait 1500");
        assertTrue(m.app.screen(), m.app.top() instanceof GoodsManage);
    }
}
