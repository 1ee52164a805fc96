package com.fensatra.t1fx.stock;


import com.fensatra.t1fx.activity.NowStockList;
import com.fensatra.t1fx.activity.NowStockSearch;
import com.fensatra.t1fx.activity.StockListDetal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 实时库存查询: the stock list, narrowed by a keyword, in another unit, then one goods per warehouse and tray. */
@RunWith(RobolectricTestRunner.class)
public class StockQueryTest {
    @Test
    public void stockOfOneGoodsPerWarehouse() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickText("实时库存查询");
            m.app.step("wait 1000");
            assertTrue(m.app.top() instanceof NowStockSearch);
            m.app.clickId("search");
            m.app.step("wait 1500");
            String all = m.app.show("all goods");
            assertTrue(m.app.top() instanceof NowStockList);
            assertTrue(all, all.contains("可口可乐") && all.contains("康师傅红烧牛肉面") && all.contains("现存量合计:1372.00")); // 1309 + seed_lines.sql's 蒙牛纯牛奶 60, 小米充电宝 3

            m.app.type("search_text", "可乐");
            m.app.clickId("search_button");
            m.app.step("wait 1500");
            String one = m.app.show("keyword");
            assertTrue(one, one.contains("768.00听") && !one.contains("康师傅红烧牛肉面"));

            m.app.clickId("title");
            m.app.clickText("辅助单位1");
            m.app.step("wait 1500");
            String boxes = m.app.show("unit");
            assertTrue(boxes, boxes.contains("32.00箱") && !boxes.contains("768.00听"));

            m.app.clickText("商品编码:SP0001");
            m.app.step("wait 1500");
            String detail = m.app.show("per warehouse");
            assertTrue(m.app.top() instanceof StockListDetal);
            // 总仓 240 + 480 (tray A区-01) and 门店仓 48 cans, in boxes of 24
            assertTrue(detail, detail.contains("总仓 | *** | 10.00") && detail.contains("总仓 | *** | 20.00 | A区-01")
                    && detail.contains("门店仓 | *** | 2.00"));
            assertFalse(detail, detail.contains("金龙鱼"));
        }
    }
}
