/*
 * Checks that a 进货单 line for 蒙牛纯牛奶 shows its 180-day shelf life in the line editor. It also checks
 * that picking an 出厂日期 there fills 保质期截止 on the same screen.
 */
package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.Goods_Edit_Detail;
import com.fensatra.t1fx.docs.Docs;
import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** A new 进货单: the line editor of 蒙牛纯牛奶 shows its shelf life (180天); the 出厂日期 picked fills 保质期截止 (+180 days - 1). */
@RunWith(RobolectricTestRunner.class)
public class ShelfLifeTest {
    @Test
    public void factoryDateFillsTheExpiryFromTheShelfLife() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            BillSteps.header(m, "进货单", "东方", "东方食品批发", "comestocktext", "总仓");
            app.clickText("商品明细");
            app.step("wait 500");
            BillSteps.pickGoods(app, "蒙牛", "蒙牛纯牛奶");
            app.clickText("商品编码:SP0005");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof Goods_Edit_Detail);
            assertTrue(app.screen(), app.show("editor").contains("| 保质期 | 180天 |"));
            // Docs.pickDate sets the factory date through the editor's date picker.
            Docs.pickDate(app, "factory", 2026, 12, 1);
            String editor = app.show("factory date picked");
            // Worked example: 2026-12-01 plus 179 days (180 − 1) runs through Dec (30), Jan (31),
            // Feb (28), Mar (31), Apr (30) and May (29), which gives 2027-05-29.
            assertTrue(editor, editor.contains("| 出厂日期 | 2026-12-01 | 保质期 | 180天 | 保质期截止 | 2027-05-29 |"));
        }
    }
}
