/*
 * Checks that the values chosen under Settings → 默认开单设置 fill in the next new 销售单. The test picks a
 * staff member, a customer found by search, an outbound warehouse and a default quantity of 3, and
 * reads them back on the settings screen. It then backs out and opens 销售单. It expects the same
 * three names in the header, the customer as the settlement unit, and a picked line that starts at
 * quantity 3.
 */
package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.Defult_Order_Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings → 默认开单设置: the staff, customer, outbound warehouse and default quantity set there fill the next new 销售单. */
@RunWith(RobolectricTestRunner.class)
public class OrderDefaultsTest {
    @Test
    public void defaultsAppearInTheNextNewDocument() throws Exception {
        // MainScreen is closed by try-with-resources, so each test starts from a fresh logged-in
        // main screen.
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickId("menu_set");
            app.step("wait 1000");
            app.clickId("order_defult");
            app.step("wait 1000");
            // Using the top activity as the message makes a failure report which screen actually
            // opened.
            assertTrue(String.valueOf(app.top()), app.top() instanceof Defult_Order_Set);
            app.clickId("handin");
            app.step("wait 1500");
            app.clickText("张三");
            app.step("wait 1000");
            app.clickId("customertext");
            app.step("wait 1500");
            // Searching 华联 first narrows the customer list so that the full name 华联超市 can be
            // tapped.
            app.type("search_text", "华联");
            app.clickId("search_button");
            app.step("wait 1000");
            app.clickText("华联超市");
            app.step("wait 1000");
            app.clickId("outstoretext");
            app.step("wait 1500");
            app.clickText("总仓");
            app.step("wait 1000");
            app.type("defaultnum", "3");
            String set = app.show("defaults");
            assertTrue(set, set.contains("张三") && set.contains("华联超市") && set.contains("总仓"));
            // Back returns to the main screen; the rest of the test relies on the values chosen so
            // far applying to the next document.
            app.back();
            app.step("wait 1000");

            app.clickText("销售单");
            app.step("wait 2000");
            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            String head = app.show("new document");
            assertTrue(head, head.contains("华联超市") && head.contains("总仓") && head.contains("张三"));
            assertEquals(head, "华联超市", Lines.text(app, "docsettle"));  // the partner's settlement unit
            app.clickText("商品明细");
            app.step("wait 500");
            com.fensatra.t1fx.orders.BillSteps.pickGoods(app, "可口", "可口可乐");
            String lines = app.show("default quantity");
            // One line of one goods at the default quantity 3 gives a quantity total of 3.00.
            assertTrue(lines, lines.contains("数量合计:3.00"));
        }
    }
}
