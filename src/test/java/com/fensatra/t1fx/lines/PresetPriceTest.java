package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.GoodsPriceChoose;
import com.fensatra.t1fx.activity.Goods_Edit_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new 销售单: in the line editor the price field offers the goods' preset prices; the one picked becomes the line's price. */
@RunWith(RobolectricTestRunner.class)
public class PresetPriceTest {
    @Test
    public void pickedPresetPriceBecomesTheLinePrice() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Lines.newSale(m, "可口", "可口可乐");
            app.clickText("商品编码:SP0001");
            app.step("wait 1500");
            app.type("number", "10");
            app.clickText("单价"); // the price row takes the focus on the first tap (it is focusable in touch mode)
            app.clickText("单价");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof GoodsPriceChoose);
            String prices = app.show("preset prices");
            // 可口可乐 in 听: 预设售价1-3 3.00 / 2.80 / 2.60
            assertTrue(prices, prices.contains("预设售价1：3.00") && prices.contains("预设售价2：2.80"));
            app.clickText("预设售价2：2.80");
            app.step("wait 1000");
            assertTrue(String.valueOf(app.top()), app.top() instanceof Goods_Edit_Detail);
            assertEquals("2.80", Lines.text(app, "price"));
            app.back();
            app.step("wait 1500");
            String lines = app.show("line");
            assertTrue(lines, lines.contains("2.80") && lines.contains("金额合计:28.00"));
        }
    }
}
