/*
 * Starts a new 销售单, looks up card VIP0002 from 基本信息 and picks its holder, which raises a password
 * prompt. A wrong password must give the 会员卡密码错误 toast and leave the result screen on top. The
 * right password, which contains an &, must return to the document with the card number in
 * membershiptext.
 */
package com.fensatra.t1fx.lines;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.MemberShipCheck;
import com.fensatra.t1fx.activity.MemberShipResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new 销售单 takes a member card that has a password (VIP0002, whose password holds an &): a wrong password is refused, the right one puts the card on the document. */
@RunWith(RobolectricTestRunner.class)
public class CardPasswordTest {
    @Test
    public void cardWithPasswordAcceptedOnlyWithTheRightOne() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            // No goods is needed, so the sale stays without lines.
            Lines.newSale(m, null, null);
            app.clickText("基本信息");
            app.step("wait 500");
            // The card field opens the lookup screen MemberShipCheck.
            app.clickId("membershiptext");
            app.step("wait 1000");
            assertTrue(String.valueOf(app.top()), app.top() instanceof MemberShipCheck);
            app.type("cardno", "VIP0002");
            app.clickId("confirm");
            app.step("wait 1500");
            assertTrue(String.valueOf(app.top()), app.top() instanceof MemberShipResult);
            // Chooses the card by its holder's row before action_view confirms.
            app.clickText("持卡人:李雷");
            app.clickId("action_view");
            app.step("wait 1500");
            // The prompt only appears for a card that has a password.
            assertTrue(app.screen(), app.screen().contains("请输入此会员卡密码"));
            // Types into the field named by the id "-".
            app.type("-", "111111");
            app.clickText("确定");
            app.step("wait 1500");
            assertEquals("会员卡密码错误", app.toast());
            assertTrue(String.valueOf(app.top()), app.top() instanceof MemberShipResult);
            // The & is typed as part of the password and must be accepted as is.
            app.type("-", "654&321");
            app.clickText("确定");
            app.step("wait 2000");
            assertTrue(String.valueOf(app.top()), app.top() instanceof BaseOrderAdd);
            // Lines.text returns the field's text, or null if the view is not found.
            assertEquals("VIP0002", Lines.text(app, "membershiptext"));
        }
    }
}
