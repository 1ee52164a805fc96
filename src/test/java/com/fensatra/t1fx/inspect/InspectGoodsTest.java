package com.fensatra.t1fx.inspect;

import com.fensatra.t1fx.activity.Activity_Verification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * 销售单验货: the stored draft 销售单 is listed; opening it and scanning two goods codes fills their
 * inspected quantities; with "over quantity: block" set, a quantity above the document's is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectGoodsTest {
    @Test
    public void scannedCodesFillInspectedQuantities() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Inspection inspection = new Inspection(m.app);
            // 验货设置: a quantity above the document's is blocked (the policy's default value)
            m.app.clickText("验货设置");
            m.app.step("wait 1000");
            m.app.clickText("验货数量大于本单数量时控制");
            m.app.show("inspection settings");
            m.app.back();

            String list = inspection.list();
            assertTrue(list, list.contains("XS-2026-12-4000") && list.contains("华联超市") && list.contains("未验货"));
            String open = inspection.open();
            assertTrue(m.app.top() instanceof Activity_Verification);
            assertTrue(open, open.contains("可口可乐") && open.contains("商品总数:8.00") && open.contains("验货总数:0.00"));

            m.app.scan("SP0001");
            m.app.scan("SP0004");
            String scanned = m.app.show("two codes scanned");
            assertTrue(scanned, scanned.contains("验货总数:2.00"));

            inspection.typeQuantity("得力中性笔", "9");
            inspection.submit("保存");
            String blocked = m.app.show("over quantity");
            assertTrue(blocked, blocked.contains("当前设置不允许验货数量大于本单数量"));
        }
    }
}
