package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * A new 销售单 of two serials (小米充电宝) posts, and they leave the stock; a second one with one of
 * them again (typed) is refused before posting: 商品序列号冲突 names it.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialSaleTest {
    @Test
    public void twoSerialsPostAndASoldOneConflicts() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            serials(m);
            app.clickText("MI2026A001");
            app.clickText("MI2026A002");
            app.clickId("action_view");
            app.step("wait 1500");
            BillSteps.submit(app, "过账");
            assertTrue(String.valueOf(app.toast()), String.valueOf(app.toast()).contains("单据提交成功"));
            BillSteps.home(app);

            serials(m);
            String left = app.show("serials left");
            assertTrue(left, !left.contains("MI2026A001") && left.contains("MI2026A003"));
            app.clickText("新增");
            app.step("wait 500");
            app.type("singleSer_Num", "MI2026A001");
            app.clickText("确定");
            app.step("wait 500");
            app.clickId("action_view");
            app.step("wait 1500");
            BillSteps.submit(app, "过账");
            String conflict = app.show("conflict");
            assertTrue(conflict, conflict.contains("| 商品序列号冲突 | 序列号 | 商品名称 | MI2026A001 | 小米充电宝 | 已出库 |"));
        }
    }

    /** A new 销售单 (华联超市, 总仓, 张三) of 小米充电宝, on its line's 序列号 list. */
    private static void serials(MainScreen m) {
        BillSteps.header(m, "销售单", "华联", "华联超市", "outstocktext", "总仓");
        m.app.clickText("商品明细");
        m.app.step("wait 500");
        BillSteps.pickGoods(m.app, "小米", "小米充电宝");
        m.app.clickId("more");
        m.app.step("wait 500");
        m.app.clickText("序列号");
        m.app.step("wait 1500");
    }
}
