package com.fensatra.t1fx.partners;

import com.fensatra.t1fx.activity.Customer_Manage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The partner list: the stand-in's partners page by page, a keyword, a category from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PartnerListTest {
    @Test
    public void browseSearchAndFilter() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Customer_Manage list = Partners.open(m);
            String screen = m.app.screen();
            assertTrue(screen, screen.contains("往来单位管理") && screen.contains("统一企业")
                    && screen.contains("联系人:吕经理"));
            assertEquals(20, Partners.rows(list));

            // the rest come with the next page (the last active partners, 22 in all)
            m.app.clickText("点击或上拉加载更多");
            m.app.step("wait 500");
            assertEquals(22, Partners.rows(list));

            Partners.search(m, "便利");
            assertEquals(6, Partners.rows(list));
            screen = m.app.screen();
            assertTrue(screen, screen.contains("罗森便利店") && !screen.contains("统一企业"));

            // the drawer lists the categories; one of them filters the list
            Partners.openDrawer(m);
            m.app.clickText("超市卖场");
            m.app.step("wait 500");
            assertEquals(8, Partners.rows(list));
            screen = m.app.screen();
            assertTrue(screen, screen.contains("北国商城") && !screen.contains("罗森便利店"));
        }
    }
}
