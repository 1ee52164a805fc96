package com.fensatra.t1fx.alarms;

import android.widget.Spinner;

import com.fensatra.t1fx.activity.Stock_down;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LowStockTest {
    /** 下限报警 lists goods below their limit; the warehouse filter narrows the list. */
    @Test
    public void lowStockListAndWarehouseFilter() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Tiles.openReports(m.app);
            Tiles.tap(m.app, "下限报警");
            assertTrue(m.app.top() instanceof Stock_down);
            m.app.findText("金龙鱼调和油");
            m.app.clickId("action_view");
            Spinner warehouses = (Spinner) m.app.findById("spinner");
            warehouses.setSelection(2);
            m.app.settle(0);
            m.app.findText("门店仓");
            m.app.clickText("确定");
            m.app.step("wait 1000");
            assertFalse(m.app.screen(), m.app.screen().contains("金龙鱼调和油"));
        }
    }
}
