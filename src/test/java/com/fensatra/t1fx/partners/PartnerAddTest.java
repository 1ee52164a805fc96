package com.fensatra.t1fx.partners;

import com.fensatra.t1fx.activity.AddnewCustomer;
import com.fensatra.t1fx.activity.Customer_Manage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** "+" on the partner list adds a partner: a name and a category are asked for, then it is listed. */
@RunWith(RobolectricTestRunner.class)
public class PartnerAddTest {
    @Test
    public void addPartner() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Customer_Manage list = Partners.open(m);
            m.app.clickId("action_view");
            m.app.step("wait 500");
            assertTrue(m.app.screen(), m.app.top() instanceof AddnewCustomer);

            m.app.clickId("action_view");
            assertEquals("名称不能为空！", m.app.toast());
            m.app.type("custname", "测试商行");
            m.app.clickId("action_view");
            assertEquals("请先选择所属分类！", m.app.toast());

            // the category chooser lists the stand-in's partner categories
            m.app.clickId("category");
            m.app.step("wait 500");
            m.app.clickText("便利店");
            m.app.type("contact", "钱经理");
            m.app.type("telphone", "13911112222");
            m.app.clickId("action_view");
            m.app.step("wait 1000");
            assertEquals("添加成功", m.app.toast());
            assertTrue(m.app.screen(), m.app.top() == list);
            String screen = m.app.screen();
            assertTrue(screen, screen.contains("测试商行") && screen.contains("联系人:钱经理"));
            // the first page again, merged in at the top: 20 rows and the former 20th
            assertEquals(21, Partners.rows(list));

            // saved: a search and the category find it
            Partners.search(m, "测试");
            assertEquals(1, Partners.rows(list));
            Partners.openDrawer(m);
            m.app.clickText("便利店");
            m.app.step("wait 500");
            assertEquals(7, Partners.rows(list));
        }
    }
}
