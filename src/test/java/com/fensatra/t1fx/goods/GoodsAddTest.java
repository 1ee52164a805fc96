/*
 * Opens the add screen from the 商品信息 list and saves a goods twice. The first save has only a code
 * and must be refused. The second has name, spec, category, unit and price and must succeed and
 * return to GoodsManage. A name search there then finds the row, and its detail screen shows the
 * code, price and category that were typed.
 */
package com.fensatra.t1fx.goods;

import com.fensatra.t1fx.activity.GoodsAddActivity;
import com.fensatra.t1fx.activity.GoodsDescription;
import com.fensatra.t1fx.activity.GoodsManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoodsAddTest {
    /** A new goods without a name is refused; with name, category, unit and price it is saved and found. */
    @Test
    public void newGoodsIsSaved() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("商品信息");
            app.step("wait 1000");
            app.clickId("action_view");
            // The list's action_view leads to the add form.
            assertTrue(app.top() instanceof GoodsAddActivity);
            app.type("code", "SP0100");
            app.clickId("action_view");
            // The refusal shows only as a toast, and the form stays on top, so nothing was saved.
            assertEquals("请输入商品名称", app.toast());
            assertTrue(app.top() instanceof GoodsAddActivity);

            app.type("name", "雪碧");
            app.type("spec", "500ml");
            app.clickId("category");
            app.clickText("饮料");
            // The unit chooser needs 确定 after the unit is tapped before the choice takes effect.
            app.clickId("unitCode");
            app.clickText("瓶");
            app.clickText("确定");
            // The typed 3.5 is expected back below as 零售价:3.50元, with two decimals.
            app.type("price", "3.5");
            app.clickId("action_view");
            assertEquals("新增成功", app.toast());
            assertTrue(app.top() instanceof GoodsManage);

            // The name search narrows the list before the row is read.
            app.type("search_text", "雪碧");
            app.clickId("search_button");
            String found = app.screen();
            assertTrue(found, found.contains("雪碧") && found.contains("单位:瓶") && found.contains("规格:500ml"));
            // Tapping the row's unit text opens that goods' details.
            app.clickText("单位:瓶");
            String detail = app.screen();
            assertTrue(app.top() instanceof GoodsDescription);
            assertTrue(detail, detail.contains("编码:SP0100") && detail.contains("零售价:3.50元") && detail.contains("商品类别:饮料"));
        }
    }
}
