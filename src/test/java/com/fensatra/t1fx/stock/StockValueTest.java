package com.fensatra.t1fx.stock;

import android.content.Intent;
import android.view.View;

import com.fensatra.t1fx.activity.Report;
import com.fensatra.t1fx.activity.Stock_List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 库存金额汇总 (报表中心): each goods' stock and its value today, with the total value. */
@RunWith(RobolectricTestRunner.class)
public class StockValueTest {
    @Test
    public void stockValueOfEachGoods() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.top().startActivity(new Intent(m.app.top(), Report.class));
            m.app.step("wait 1000");
            System.out.println(m.app.show("report"));
            // the tile's own click listener (the driver sends a click inside a grid to the grid)
            View tile = m.app.findText("库存金额汇总");
            while (!tile.hasOnClickListeners()) {
                tile = (View) tile.getParent();
            }
            tile.performClick();
            m.app.step("wait 1500");
            String list = m.app.show("stock value");
            assertTrue(m.app.top() instanceof Stock_List);
            System.out.println(list);
        }
    }
}
