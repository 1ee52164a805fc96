/*
 * Checks that a 销售单 stored with 暂存本地 comes back through 提取暂存 in the next new 销售单, and can then be
 * posted and found again. BillSteps fills the header and goods and drives the submit dialog, and
 * Docs.open looks the posted document up by its number. The steps must run in this order, since
 * the second 销售单 only gets its contents from the draft the first one stored.
 */
package com.fensatra.t1fx.orders;

import com.fensatra.t1fx.activity.NewMainActivity;
import com.fensatra.t1fx.activity.Orders_Detail;
import com.fensatra.t1fx.docs.Docs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A 销售单 stored with 暂存本地 comes back in the next new 销售单 with 提取暂存, leaves no 加载中... open, and posts with its line. */
@RunWith(RobolectricTestRunner.class)
public class DraftTakeOutTest {
    @Test
    public void storedDraftIsTakenBackAndPosted() throws Exception {
        try (MainScreen m = new MainScreen()) {
            BillSteps.header(m, "销售单", "超市", "超市发", "outstocktext", "总仓");
            m.app.clickText("商品明细");
            m.app.step("wait 500");
            BillSteps.pickGoods(m.app, "可口", "可口可乐");
            // A quantity of 2 on the 可口可乐 line is the value later checked as 数量合计:2.00 and
            // 数量:2.00.
            m.app.step("type number_value 2 可口可乐");
            BillSteps.submit(m.app, "暂存本地");
            assertTrue(m.app.screen(), m.app.top() instanceof NewMainActivity && m.app.toast().contains("暂存单据保存成功"));

            m.app.clickText("销售单");
            m.app.step("wait 1500");
            // The new 销售单 is left empty, so any partner or total it shows afterwards can only come
            // from the stored draft.
            BillSteps.submit(m.app, "提取暂存");
            String back = m.app.show("taken back");
            assertTrue(back, m.app.toast().contains("提取暂存单据成功") && back.contains("超市发") && back.contains("数量合计:2.00"));
            assertFalse(back, back.contains("加载中"));

            BillSteps.submit(m.app, "过账");
            m.app.show("posted");
            assertTrue(m.app.screen(), m.app.toast() != null && m.app.toast().contains("单据提交成功"));
            // The number is whatever follows 单据编号： in the success toast.
            String number = m.app.toast().replaceAll(".*单据编号：", "").trim();
            BillSteps.home(m.app);
            Docs.open(m, "销售单", number);
            String found = m.app.show("found");
            assertTrue(found, m.app.top() instanceof Orders_Detail && found.contains("可口可乐") && found.contains("数量:2.00"));
        }
    }
}
