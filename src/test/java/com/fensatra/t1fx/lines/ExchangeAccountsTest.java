/*
 * Adds the 销售换货单 module, fills the document header and opens the pay account chooser from 基本信息. It
 * switches to 多账户模式 and types minus amounts into two accounts. After confirming, the document must
 * show the multi-account name and the summed amount.
 */
package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A 销售换货单 that pays money back takes minus amounts in two accounts (多账户模式). */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAccountsTest {
    @Test
    public void exchangeTakesMinusAmounts() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            // action_view opens the main menu with 添加模块, and the second click closes the module
            // chooser.
            app.clickId("action_view");
            app.clickText("添加模块");
            app.clickText("销售换货单");
            app.clickId("action_view");
            app.step("wait 1000");
            BillSteps.header(m, "销售换货单", "华联", "华联超市", "outstocktext", "总仓");
            app.clickText("基本信息");
            app.step("wait 500");
            app.clickId("pay_account");
            app.step("wait 1500");
            app.clickText("多账户模式");
            app.step("wait 500");
            // Each step types into the inputMoney field of the named account's row.
            app.step("type inputMoney -20 现金");
            app.step("type inputMoney -10 银行存款");
            app.clickId("action_view");
            app.step("wait 1500");
            assertTrue(app.screen(), app.screen().contains("现金银行多账户"));
            // The pay amount is the sum of both rows: -20 + -10 = -30.00, so minus amounts are
            // kept and not refused.
            assertEquals("-30.00", Lines.text(app, "pay_money"));
        }
    }
}
