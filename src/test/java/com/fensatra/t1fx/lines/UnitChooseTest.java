package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.UnitChoose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** A new 销售单's 可口可乐 line: its menu's 单位 lists 听 and 箱 with their 换算率; 箱 turns the line into 箱 at 箱's price and the totals follow. */
@RunWith(RobolectricTestRunner.class)
public class UnitChooseTest {
    @Test
    public void lineTakesThePickedUnitAndItsPrice() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Lines.newSale(m, "可口", "可口可乐");
            app.step("type number_value 2 可口可乐");
            app.clickId("more");
            app.clickText("单位");
            app.step("wait 1500");
            String units = app.show("units");
            assertTrue(units, app.top() instanceof UnitChoose && units.contains("听") && units.contains("换算率：1.00")
                    && units.contains("箱") && units.contains("换算率：24.00"));

            app.clickText("箱");
            app.step("wait 1500");
            String line = app.show("line in 箱");
            assertTrue(line, app.top() instanceof BaseOrderAdd && line.contains("| 箱 |") && line.contains("| 70.00 |"));
            assertTrue(line, line.contains("数量合计:2.00") && line.contains("金额合计:140.00"));
        }
    }
}
