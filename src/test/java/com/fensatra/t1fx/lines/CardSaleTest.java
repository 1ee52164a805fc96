package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** A new 销售单 with member card VIP0002 (its password given) posts at the first 过账: the card is checked (302) first. */
@RunWith(RobolectricTestRunner.class)
public class CardSaleTest {
    @Test
    public void saleWithCardPosts() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            BillSteps.header(m, "销售单", "华联", "华联超市", "outstocktext", "总仓");
            app.clickText("商品明细");
            app.step("wait 500");
            BillSteps.pickGoods(app, "可乐", "可口可乐");
            app.clickText("可口可乐");  // the line editor: 1 听
            app.step("wait 1500");
            app.clickId("add");
            app.back();
            app.step("wait 1500");
            app.clickText("基本信息");
            app.step("wait 500");
            app.clickId("membershiptext");
            app.step("wait 1000");
            app.type("cardno", "VIP0002");
            app.clickId("confirm");
            app.step("wait 1500");
            app.clickText("持卡人:李雷");
            app.clickId("action_view");
            app.step("wait 1500");
            app.type("-", "654321");
            app.clickText("确定");
            app.step("wait 2000");
            app.clickText("确定");  // 基本信息改变，是否重新提价?
            app.step("wait 1500");
            BillSteps.submit(app, "过账");
            assertTrue(String.valueOf(app.toast()), String.valueOf(app.toast()).contains("单据提交成功"));
        }
    }
}
