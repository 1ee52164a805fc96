package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.AccountChoose;
import com.fensatra.t1fx.activity.BaseOrderAdd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new 销售单 is paid into two accounts (多账户模式: 现金 20, 工商银行 10): the header shows both and their sum, and the stored document keeps both amounts. */
@RunWith(RobolectricTestRunner.class)
public class TwoAccountsTest {
    @Test
    public void twoAccountsShareTheAmount() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            double cashBefore = balance(m, 0), bankBefore = balance(m, 1);
            Lines.newSale(m, "可口", "可口可乐");
            app.clickText("商品编码:SP0001");
            app.step("wait 1500");
            app.type("number", "10");
            app.back();
            app.step("wait 1500");
            app.clickText("基本信息");
            app.step("wait 500");
            app.clickId("pay_account");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof AccountChoose);
            app.clickText("多账户模式");
            app.step("wait 500");
            app.step("type inputMoney 20 现金");
            app.step("type inputMoney 10 工商银行");
            app.clickId("action_view");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            String head = app.show("paid by two accounts");
            assertTrue(head, head.contains("现金银行多账户"));
            assertEquals("30.00", Lines.text(app, "pay_money"));

            app.clickId("staffnaeme");
            app.step("wait 1500");
            app.clickText("张三");
            app.step("wait 1000");
            app.clickText("取消");  // keep the prices (基本信息改变，是否重新提价?)
            app.clickId("action_view");
            app.step("wait 1000");
            app.clickText("过账");
            app.clickText("确定");
            app.step("wait 2500");
            assertTrue(app.toast(), app.toast() != null && app.toast().contains("提交成功"));
            // the account balances (request 75, from stored documents' accounts) rose by each share
            assertEquals(cashBefore + 20, balance(m, 0), 0.001);
            assertEquals(bankBefore + 10, balance(m, 1), 0.001);
        }
    }

    private static double balance(MainScreen m, int row) throws Exception {
        org.json.JSONArray rows = new org.json.JSONObject(Lines.call(m, 75, "1,0,0,1")).getJSONArray("D_Data");
        return rows.getJSONArray(row).getDouble(3);
    }
}
