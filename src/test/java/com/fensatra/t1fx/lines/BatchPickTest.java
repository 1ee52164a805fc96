/*
 * Starts a new 销售单 without a goods line and adds 蒙牛纯牛奶 through the multi-add goods list. Because
 * it is a batch goods, picking it opens BatchinfoChoose, where two batches and a quantity must
 * show. The test picks batch PH20261201 and confirms back to the document. Then it opens the new
 * line's editor to check that it carries that batch number and its production date.
 */
package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.BatchinfoChoose;
import com.fensatra.t1fx.activity.Goods_Edit_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** A new 销售单: picking a batch goods (蒙牛纯牛奶, 手工指定) in the goods list asks for one of its batches in stock; the line carries the batch picked. */
@RunWith(RobolectricTestRunner.class)
public class BatchPickTest {
    @Test
    public void batchGoodsLineCarriesThePickedBatch() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            // With null goods, newSale stops on the 商品明细 page without picking anything.
            Lines.newSale(m, null, null);
            // multadd opens the goods list used for adding lines.
            app.clickId("multadd");
            app.step("wait 1500");
            app.type("search_text", "蒙牛");
            app.clickId("search_button");
            app.step("wait 1000");
            app.clickText("蒙牛纯牛奶");
            app.step("wait 1500");
            // The batch chooser opens directly on the tap, before any confirm.
            assertTrue(String.valueOf(app.top()), app.top() instanceof BatchinfoChoose);
            String batches = app.show("batches");
            assertTrue(batches, batches.contains("批号:PH20261101") && batches.contains("批号:PH20261201")
                    && batches.contains("实际数量:36.00"));
            app.clickText("批号:PH20261201");
            // Two confirms, each with a pause, lead from the batch chooser back to the document.
            app.clickId("action_view");
            app.step("wait 1500");
            app.clickId("action_view");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            // The line is found by its code label, SP0005.
            app.clickText("商品编码:SP0005");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof Goods_Edit_Detail);
            String editor = app.show("batch line");
            // The editor text pairs each label with its value between " | " marks.
            assertTrue(editor, editor.contains("| 批号 | PH20261201 | 出厂日期 | 2026-12-01 |"));
        }
    }
}
