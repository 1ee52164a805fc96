/*
 * Robolectric test that finds 华联超市 through the partner list's search and opens CustomerDetail. It
 * then checks the partner's fields and the action popup. Each field is matched as a "label:value"
 * substring of the screen text.
 */
package com.fensatra.t1fx.partners;

import com.fensatra.t1fx.activity.CustomerDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** Tapping a partner shows its details, its balances and delivery address, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class PartnerDetailTest {
    @Test
    public void tapShowsDetails() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Partners.open(m);
            Partners.search(m, "华联");
            m.app.clickText("华联超市");
            m.app.step("wait 1000");
            assertTrue(m.app.screen(), m.app.top() instanceof CustomerDetail);
            String screen = m.app.screen();
            // 应收余额 4300.00 is the same balance ReceivablesTest derives from posted documents.
            for (String s : new String[]{"编码:KH001", "联系人:刘经理", "电话:010-65000001", "信用额度:50000",
                    "应收余额:4300.00", "应付余额:0.00", "地址:北京市朝阳区建国路1号华联超市后门", "邮编:100022"}) {
                // The message names the missing string ahead of the whole screen.
                assertTrue(s + " in " + screen, screen.contains(s));
            }
            // the action button opens the popup of actions
            m.app.clickId("action_view");
            // The screen is read again, since the popup's actions appear only after the tap.
            screen = m.app.screen();
            assertTrue(screen, screen.contains("编辑") && screen.contains("相关单据") && screen.contains("新增订单"));
        }
    }
}
