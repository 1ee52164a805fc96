package com.fensatra.t1fx.docs;

import com.fensatra.t1fx.activity.BaseFragmentActivity;
import com.fensatra.t1fx.activity.Orders_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A draft document is deleted from its detail screen and is gone from the list and from a new search; a posted one is refused. The total stays hidden from a user who may not see amounts. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDeleteTest {
    @Test
    public void deleteDraft() throws Exception {
        try (MainScreen m = new MainScreen()) {
            // a posted document is not deleted
            Docs.open(m, "销售单", "XS-2026-12-1000");
            m.app.clickId("delbtn");
            m.app.clickText("确定");
            m.app.step("wait 500");
            assertEquals("非草稿单据不能删除", m.app.toast());
            assertTrue(m.app.top() instanceof Orders_Detail);
            m.app.back();
            m.app.back();

            // a user who may not see amounts (the right taken back) sees no total before or after
            m.revoke("查看金额权限");
            m.app.type("orderno", "XS-2026-12-1001");
            m.app.clickId("search");
            m.app.step("wait 1500");
            assertTrue(m.app.screen(), m.app.screen().contains("总金额：***"));
            m.app.clickText("XS-2026-12-1001");
            m.app.step("wait 1500");
            assertTrue(m.app.screen(), m.app.top() instanceof Orders_Detail);
            m.app.clickId("delbtn");
            m.app.clickText("确定");
            m.app.step("wait 1500");
            assertEquals("删除成功！", m.app.toast());
            assertTrue(m.app.screen(), m.app.top() instanceof BaseFragmentActivity);
            assertFalse(Docs.rows(m.app, "containlist").contains("XS-2026-12-1001"));
            assertTrue(m.app.screen(), m.app.screen().contains("总金额：***"));

            m.app.back();
            m.app.clickId("search");
            m.app.step("wait 1500");
            assertFalse(Docs.rows(m.app, "containlist").contains("XS-2026-12-1001"));
        }
    }
}
