package com.fensatra.t1fx.scan;

import android.widget.EditText;

import com.fensatra.t1fx.activity.NowStockList;
import com.fensatra.t1fx.activity.NowStockSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On a phone with a built-in scanner, a scan on 实时库存查询 fills the goods field with the goods'
 * name; on the stock list it searches for the scanned goods.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareScannerTest {
    @Test
    public void scanFillsTheGoodsField() throws Exception {
        ShadowBuild.setModel("SQ51");
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("实时库存查询");
            app.step("wait 1000");
            assertTrue(String.valueOf(app.top()), app.top() instanceof NowStockSearch);
            app.scan("6948195800033");
            assertEquals("金龙鱼调和油", ((EditText) app.findById("goodsname")).getText().toString());
            app.clickId("search");
            app.step("wait 1500");
            String list = app.show("stock of the scanned goods");
            assertTrue(String.valueOf(app.top()), app.top() instanceof NowStockList);
            assertTrue(list, list.contains("金龙鱼调和油") && !list.contains("可口可乐"));

            // on the stock list a scan searches for the scanned goods
            app.scan("6928804011173");
            String cola = app.show("scanned on the list");
            assertTrue(cola, cola.contains("可口可乐") && !cola.contains("金龙鱼调和油"));
        }
    }
}
