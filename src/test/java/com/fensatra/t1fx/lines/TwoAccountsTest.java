package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new 销售单 of 150.00 paid 100.00 in 现金 and 50.00 by 银行存款 (多账户模式) posts, and 账户选择 then
 * shows both balances moved (a balance counts the posted documents' money as the funds report does).
 */
@RunWith(RobolectricTestRunner.class)
public class TwoAccountsTest {
    @Test
    public void twoAccountsShareTheAmount() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            Lines.newSale(m, "可口", "可口可乐");
            app.clickText("商品编码:SP0001");
            app.step("wait 1500");
            app.type("number", "50");
            app.back();
            app.step("wait 1500");
            String before = accounts(app);
            assertTrue(before, before.contains("现金 | 当前余额:576.0") && before.contains("银行存款 | 当前余额:0.0"));
            app.clickText("多账户模式");
            app.step("wait 500");
            app.step("type inputMoney 100 现金");
            app.step("type inputMoney 50 银行存款");
            app.clickId("action_view");
            app.step("wait 1500");
            assertTrue(app.screen(), app.screen().contains("现金银行多账户"));
            assertEquals("150.00", Lines.text(app, "pay_money"));
            app.clickId("staffnaeme");
            app.step("wait 1500");
            app.clickText("张三");
            app.step("wait 1000");
            app.clickText("取消");  // keep the prices (基本信息改变，是否重新提价?)
            BillSteps.submit(app, "过账");
            assertTrue(app.toast(), app.toast() != null && app.toast().contains("提交成功"));
            BillSteps.home(app);
            app.clickText("销售单");
            app.step("wait 1500");
            String after = accounts(app);
            assertTrue(after, after.contains("现金 | 当前余额:676.0") && after.contains("银行存款 | 当前余额:50.0"));
        }
    }

    /** 基本信息's 收款账户: the account list with the balances. */
    private static String accounts(AppDriver app) {
        app.clickText("基本信息");
        app.step("wait 500");
        app.clickId("pay_account");
        app.step("wait 1500");
        return app.screen();
    }
}
