/*
 * Opens 可口可乐's details, chooses 编辑 from its action menu and checks the form comes filled with the
 * stored code, auxiliary unit and barcode. It then changes name and spec and saves. The details
 * must show the change, and a search by code in the list must find the new name and spec.
 */
package com.fensatra.t1fx.goods;

import com.fensatra.t1fx.activity.GoodsAddActivity;
import com.fensatra.t1fx.activity.GoodsDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoodsEditTest {
    /** Editing a goods from its details saves the change; the details and the list show it. */
    @Test
    public void editChangesTheGoods() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("商品信息");
            app.step("wait 1000");
            app.clickText("可口可乐");
            // action_view opens the menu that holds 编辑.
            app.clickId("action_view");
            app.clickText("编辑");
            assertTrue(app.top() instanceof GoodsAddActivity);
            String form = app.screen();
            // The form is prefilled from the stored goods, not blank as when adding.
            assertTrue(form, form.contains("SP0001") && form.contains("辅助单位1") && form.contains("16928804011170"));
            app.type("name", "可口可乐零度");
            app.type("spec", "500ml");
            // Saving returns to the detail screen with a 修改成功 toast.
            app.clickId("action_view");
            assertEquals("修改成功", app.toast());
            assertTrue(app.top() instanceof GoodsDescription);
            String detail = app.screen();
            assertTrue(detail, detail.contains("可口可乐零度") && detail.contains("规格:500ml"));
            app.back(); // closes the action menu
            // The second back leaves the details for the goods list.
            app.back();
            // Searches by code because the name was just changed.
            app.type("search_text", "SP0001");
            app.clickId("search_button");
            String list = app.screen();
            assertTrue(list, list.contains("可口可乐零度") && list.contains("规格:500ml"));
        }
    }
}
