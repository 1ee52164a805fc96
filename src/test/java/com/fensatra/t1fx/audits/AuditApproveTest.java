package com.fensatra.t1fx.audits;

import com.fensatra.t1fx.activity.CommonAuditList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 审核: approving a waiting 销售单 takes it off the list and the count, records the approval and moves its stock; a line without a cost asks for a cost price first; rejecting a 进货单 with the empty remark takes it off too; a new draft 销售单 waits here and is approved. */
@RunWith(RobolectricTestRunner.class)
public class AuditApproveTest {
    @Test
    public void approveThenReject() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AuditTiles.open(m.app);
            int before = Integer.parseInt(AuditTiles.badge(m.app, "销售单"));
            String colaMain = "1,1,0,'',20,1,1";  // request 115: 可口可乐 in 总仓, in 听
            double cola = Double.parseDouble(AuditTiles.rows(m.backend, "115", colaMain).get(0).get("现存量"));
            m.app.clickText("销售单");
            m.app.clickText("XS-2026-11-0101");
            m.app.step("wait 1500");
            m.app.clickId("actionbtn");
            String dialog = m.app.show("choose");
            assertTrue(dialog, dialog.contains("| 选择操作 | 通过 | 不通过 |"));
            m.app.clickText("提交");
            m.app.step("wait 1500");
            assertTrue(m.app.screen(), m.app.top() instanceof CommonAuditList);
            String list = m.app.show("approved");
            assertEquals(list, "审核通过，单据已过账", m.app.toast());
            assertFalse(list, list.contains("XS-2026-11-0101"));
            assertEquals(list, before - 1, AuditTiles.listed(m.app));
            m.app.back();
            m.app.step("wait 1500");
            assertEquals(String.valueOf(before - 1), AuditTiles.badge(m.app, "销售单"));
            List<Map<String, String>> history = AuditTiles.rows(m.backend, "88", "1,2001,1");
            assertEquals(history.toString(), 1, history.size());
            assertEquals("系统管理员", history.get(0).get("审核人"));
            assertEquals("通过", history.get(0).get("审核结果"));
            // posted: its 10 箱 (240 听) left 总仓
            assertEquals(cola - 240, Double.parseDouble(AuditTiles.rows(m.backend, "115", colaMain).get(0).get("现存量")), 0.001);

            // a line without a cost: the app asks for its cost price, then the approval goes through
            m.app.clickText("销售单");
            m.app.clickText("XS-2026-11-0102");
            m.app.step("wait 1500");
            m.app.clickId("actionbtn");
            m.app.clickText("提交");
            m.app.step("wait 1500");
            String ask = m.app.show("cost asked");
            assertTrue(ask, ask.contains("请输入商品“得力中性笔”（基本单位）成本价"));
            m.app.type("-", "0.9");
            m.app.clickText("确定");
            m.app.step("wait 1500");
            list = m.app.show("approved with cost");
            assertTrue(list, m.app.top() instanceof CommonAuditList && !list.contains("XS-2026-11-0102"));
            assertEquals("0.9", AuditTiles.rows(m.backend, "58", "1,0,2004,1").get(0).get("成本价"));
            m.app.back();
            m.app.step("wait 1500");

            m.app.clickText("进货单");
            m.app.clickText("JH-2026-11-0101");
            m.app.step("wait 1500");
            m.app.clickId("actionbtn");
            m.app.clickText("不通过");
            m.app.clickText("提交");
            m.app.step("wait 1500");
            list = m.app.show("rejected");
            assertTrue(list, m.app.top() instanceof CommonAuditList && !list.contains("JH-2026-11-0101"));
            m.app.back();
            m.app.step("wait 1500");
            assertEquals("", AuditTiles.badge(m.app, "进货单"));
            history = AuditTiles.rows(m.backend, "88", "0,2002,1");
            assertEquals(history.toString(), "不通过", history.get(0).get("审核结果"));
            assertEquals(history.toString(), "", history.get(0).get("审核意见"));

            // a new 销售单 saved as a draft (auditor 多级审核) waits here, and approving it posts it
            m.app.clickText("首页");
            com.fensatra.t1fx.orders.BillSteps.withGoods(m, "销售单", "物美", "物美便利店", "outstocktext", "门店仓", "可乐", "可口可乐", 2);
            com.fensatra.t1fx.orders.BillSteps.submit(m.app, "保存草稿");
            String number = m.app.toast().replaceAll(".*单据编号：", "").trim();
            com.fensatra.t1fx.orders.BillSteps.home(m.app);
            AuditTiles.open(m.app);
            assertEquals(String.valueOf(before - 1), AuditTiles.badge(m.app, "销售单"));
            String colaShop = "1,2,0,'',20,1,1";
            double shop = Double.parseDouble(AuditTiles.rows(m.backend, "115", colaShop).get(0).get("现存量"));
            m.app.clickText("销售单");
            m.app.clickText(number);
            m.app.step("wait 1500");
            m.app.clickId("actionbtn");
            m.app.clickText("提交");
            m.app.step("wait 1500");
            assertEquals(m.app.screen(), "审核通过，单据已过账", m.app.toast());
            assertEquals(shop - 2, Double.parseDouble(AuditTiles.rows(m.backend, "115", colaShop).get(0).get("现存量")), 0.001);
        }
    }
}
