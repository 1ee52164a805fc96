/*
 * Robolectric test of the low-stock alarm, run with the KeyboardShown shadow and a handheld device
 * model. It checks the 下限报警 list and its warehouse filter, then posts a 销售单 from 门店仓 through
 * BillSteps. It then checks that the alarm lists reflect the new stock: 可口可乐 below its limit and
 * the noodles at a negative stock value.
 */
package com.fensatra.t1fx.alarms;

import android.widget.Spinner;

import com.fensatra.t1fx.activity.Stock_down;
import com.fensatra.t1fx.orders.BillSteps;
import com.fensatra.t1fx.orders.KeyboardShown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardShown.class)
public class LowStockTest {
    /** 下限报警 lists goods below their limit; the warehouse filter narrows the list; a 销售单 that takes stock below the limit adds its goods. */
    @Test
    public void lowStockListAndWarehouseFilter() throws Exception {
        // Set before MainScreen starts, so the app sees this model from launch.
        ShadowBuild.setModel("SQ51"); // a handheld whose scanner the app hears
        try (MainScreen m = new MainScreen()) {
            // Kept so the test can confirm that going back from the list returns to this same
            // activity.
            android.app.Activity home = m.app.top();
            Tiles.openReports(m.app);
            m.app.clickText("下限报警");
            assertTrue(m.app.top() instanceof Stock_down);
            m.app.findText("金龙鱼调和油");
            assertFalse(m.app.screen(), m.app.screen().contains("可口可乐"));
            m.app.clickId("action_view");
            Spinner warehouses = (Spinner) m.app.findById("spinner");
            // Selects directly on the Spinner; the check that 门店仓 then appears confirms that index
            // 2 is that warehouse.
            warehouses.setSelection(2);
            m.app.settle(0);
            m.app.findText("门店仓");
            m.app.clickText("确定");
            m.app.step("wait 1000");
            assertFalse(m.app.screen(), m.app.screen().contains("金龙鱼调和油"));

            // 门店仓 holds 48 cans of 可口可乐, limit 24 (seed_alarms.sql): a sale of 25 leaves 23
            m.app.back();
            assertTrue(m.app.screen(), m.app.top() == home);
            m.app.clickId("menu_home");
            m.app.step("wait 1000");
            BillSteps.header(m, "销售单", "华联", "华联超市", "outstocktext", "门店仓");
            m.app.clickText("商品明细");
            m.app.step("wait 500");
            m.app.scan("6928804011173");
            m.app.step("type number_value 25 可口可乐");
            m.app.scan("SP0002"); // 门店仓 holds no noodles: 2 sold at cost 31/12 go below zero
            m.app.step("type number_value 2 康师傅红烧牛肉面");
            BillSteps.submit(m.app, "过账");
            assertTrue(m.app.screen(), m.app.toast() != null && m.app.toast().contains("提交成功"));
            BillSteps.home(m.app);
            Tiles.openReports(m.app);
            m.app.clickText("下限报警");
            m.app.findText("可口可乐");
            // 48 - 25 = 23, shown with two decimals.
            assertTrue(m.app.screen(), m.app.screen().contains("库存数量:23.00"));
            m.app.back();
            m.app.clickText("负库存报警");
            String negative = m.app.screen();
            // Two units at a cost of 31/12 each are worth 62/12 ≈ 5.1667, so the negative stock
            // shows as -5.17.
            assertTrue(negative, negative.contains("康师傅红烧牛肉面") && negative.contains("库存金额:-5.17"));
        }
    }
}
