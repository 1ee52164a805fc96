package com.fensatra.t1fx.stock;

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
            m.app.clickText("报表中心");
            m.app.step("wait 1000");
            assertTrue(m.app.top() instanceof Report);
            m.app.clickText("库存金额汇总");
            m.app.step("wait 1500");
            String list = m.app.show("stock value");
            assertTrue(m.app.top() instanceof Stock_List);
            // base units and their cost; 得力中性笔 360 less the 3 missing in 门店仓
            assertTrue(list, list.contains("SP0001 | 可口可乐 | 330ml | 听装 | 听 | 768.00 | 1601.76"));
            assertTrue(list, list.contains("SP0004 | 得力中性笔 | 0.5mm | 黑色 | 支 | 357.00 | 297.45"));
            assertTrue(list, list.contains("合计 | 4777.41")); // 4428.81 + seed_lines.sql's 蒙牛纯牛奶 141.60, 小米充电宝 207.00
        }
    }
}
