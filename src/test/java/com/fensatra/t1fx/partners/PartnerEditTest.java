/*
 * Robolectric test that opens 华联超市's details and chooses 编辑 from the action popup. It checks that
 * AddnewCustomer comes up in edit mode, filled with the partner's category, phone and contact. A
 * new contact and address are then saved. The test looks for them on CustomerDetail and, after
 * back, on Customer_Manage, with no new search in between.
 */
package com.fensatra.t1fx.partners;

import com.fensatra.t1fx.activity.AddnewCustomer;
import com.fensatra.t1fx.activity.CustomerDetail;
import com.fensatra.t1fx.activity.Customer_Manage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A partner's details, "编辑": the form holds its data; a change shows in the details and the list. */
@RunWith(RobolectricTestRunner.class)
public class PartnerEditTest {
    @Test
    public void editPartner() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Partners.open(m);
            Partners.search(m, "华联");
            m.app.clickText("华联超市");
            m.app.step("wait 1000");
            // The same action_view id opens the popup here and saves the form further down.
            m.app.clickId("action_view");
            m.app.clickText("编辑");
            m.app.step("wait 1000");
            assertTrue(m.app.screen(), m.app.top() instanceof AddnewCustomer);
            String screen = m.app.screen();
            // "往来单位编辑" as the title tells this form apart from the adding form that PartnerAddTest
            // reaches through the same class.
            assertTrue(screen, screen.contains("往来单位编辑") && screen.contains("超市卖场")
                    && screen.contains("13900000001") && screen.contains("刘经理"));

            m.app.type("contact", "刘总");
            m.app.type("address", "北京市朝阳区建国路2号");
            m.app.clickId("action_view");
            m.app.step("wait 1000");
            // Editing ends with "编辑成功", where adding ends with "添加成功", and it returns to the
            // details rather than the list.
            assertEquals("编辑成功", m.app.toast());
            assertTrue(m.app.screen(), m.app.top() instanceof CustomerDetail);
            screen = m.app.screen();
            assertTrue(screen, screen.contains("联系人:刘总") && screen.contains("地址:北京市朝阳区建国路2号"));

            // Back from the details must land on the list, which already shows the new contact.
            m.app.back();
            m.app.step("wait 500");
            assertTrue(m.app.screen(), m.app.top() instanceof Customer_Manage);
            screen = m.app.screen();
            assertTrue(screen, screen.contains("联系人:刘总"));
        }
    }
}
