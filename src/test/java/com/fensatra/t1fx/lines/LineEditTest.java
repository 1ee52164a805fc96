/*
 * Starts a new 销售单 with one 可口可乐 line and opens the line's editor by its code. It types quantity 4
 * and price 2.5, and the editor must show the amount 10.00. After back, the document's totals must
 * show quantity 4.00 and amount 10.00, which proves the editor's values came back to the line.
 */
package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.Goods_Edit_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** A new 销售单: a tap on a line opens the line editor; quantity and price typed there come back to the line. */
@RunWith(RobolectricTestRunner.class)
public class LineEditTest {
    @Test
    public void quantityAndPriceEditedInTheLineEditor() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Lines.newSale(m, "可口", "可口可乐");
            // The line is tapped by its code label, which opens Goods_Edit_Detail.
            app.clickText("商品编码:SP0001");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof Goods_Edit_Detail);
            app.type("number", "4");
            app.type("price", "2.5");
            String editor = app.show("editor");
            System.out.println(editor);
            // 4 × 2.5 = 10.00: the editor works out the amount from the two typed values.
            assertTrue(editor, editor.contains("10.00"));
            // Back is the way out of the editor, and the values must return with it.
            app.back();
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            String lines = app.show("edited line");
            System.out.println(lines);
            // The totals cover the single line, so they equal that line's quantity and amount.
            assertTrue(lines, lines.contains("数量合计:4.00") && lines.contains("金额合计:10.00"));
        }
    }
}
