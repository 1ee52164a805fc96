package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.orders.BillSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new 销售单 with a member card posts at the first 过账, the card checked (302) first: a typed card payment above
 * VIP0002's balance (0) is refused with the check's 返回信息 and nothing posts; with VIP0001 (balance 500) it posts
 * and the card's balance moves by the payment.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSaleTest {
    @Test
    public void saleWithCardPosts() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            BillSteps.withGoods(m, "销售单", "华联", "华联超市", "outstocktext", "总仓", "可乐", "可口可乐", 1);
            app.clickText("基本信息");
            app.step("wait 500");
            card(app, "VIP0002", "李雷");
            app.type("-", "654&321");
            app.clickText("确定");
            app.step("wait 2000");
            app.clickText("取消");  // 基本信息改变，是否重新提价? (确定 drops the new line from the page)
            app.step("wait 1500");
            app.type("cardvalue", "2");
            BillSteps.submit(app, "过账");
            assertEquals("储值卡支付金额超出会员卡余额", app.toast());
            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            card(app, "VIP0001", "王芳");
            app.clickText("取消");
            app.type("cardvalue", "2");
            BillSteps.submit(app, "过账");
            assertTrue(String.valueOf(app.toast()), String.valueOf(app.toast()).contains("单据提交成功"));
            BillSteps.home(app);
            app.clickId("menu_reportform");
            app.step("wait 1500");
            app.clickText("会员卡查询");
            app.type("cardno", "VIP0001");
            app.clickId("search");
            app.step("wait 1500");
            app.clickText("卡号:VIP0001");
            app.step("wait 1000");
            app.findText("储值余额:498.00");
        }
    }

    /** 基本信息's member card: found by its number and chosen by its holder. */
    private static void card(AppDriver app, String number, String holder) {
        app.clickId("membershiptext");
        app.step("wait 1000");
        app.type("cardno", number);
        app.clickId("confirm");
        app.step("wait 1500");
        app.clickText("持卡人:" + holder);
        app.clickId("action_view");
        app.step("wait 1500");
    }
}
