package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.SerialNumChoose;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new 销售单 with a serial goods (小米充电宝): the line menu's 序列号 lists the serials in stock;
 * a serial typed that is already there gets the app's message; the picked serials set the quantity.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPickTest {
    @Test
    public void serialsPickedAndTypedTwiceRefused() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Lines.newSale(m, "小米", "小米充电宝");
            app.clickId("more");
            app.step("wait 500");
            app.clickText("序列号");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof SerialNumChoose);
            String serials = app.show("serials");
            assertTrue(serials, serials.contains("MI2026A001") && serials.contains("MI2026A003"));
            app.clickText("MI2026A001");
            app.clickText("MI2026A002");
            app.clickText("新增");
            app.step("wait 500");
            app.type("singleSer_Num", "MI2026A002");
            app.clickText("确定");
            app.step("wait 500");
            assertEquals("序列号存在重复", app.toast());
            // a listed serial typed before it is picked shows ticked at once; a tap unticks it
            app.clickText("新增");
            app.step("wait 500");
            app.type("singleSer_Num", "MI2026A003");
            app.clickText("确定");
            app.step("wait 500");
            assertTrue(((CheckBox) app.findInRow("checked", Arrays.asList("MI2026A003"))).isChecked());
            app.clickText("MI2026A003");
            app.clickId("action_view");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            String lines = app.show("serial line");
            assertTrue(lines, lines.contains("数量合计:2.00"));
        }
    }
}
