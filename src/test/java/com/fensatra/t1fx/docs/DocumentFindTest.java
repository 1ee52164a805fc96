/*
 * Searches 业务查询 销售单 over 12-05 to 12-09 and pulls that list down and then up. It then searches
 * December by part of a number and opens the match to check its lines tab and two more tabs.
 * Docs.rows reads the adapter, so the checks see every loaded row, not only those drawn.
 */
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

/** 业务查询 销售单: a document entered earlier is found by date range and by number (the list pulled both ways), and opens with its lines, header and audit tabs. */
@RunWith(RobolectricTestRunner.class)
public class DocumentFindTest {
    @Test
    public void findByDateAndNumberAndOpen() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Docs.openQuery(m, "销售单");
            assertTrue(m.app.screen(), m.app.top() instanceof BaseFragmentActivity);
            // The end date is picked before the start date: a start later than the current end is
            // moved to the end, so picking them the other way round could clamp it.
            Docs.pickDate(m.app, "endtime", 2026, 12, 9);
            Docs.pickDate(m.app, "starttime", 2026, 12, 5);
            m.app.clickId("search");
            m.app.step("wait 1500");
            m.app.show("12-05..12-09");
            String list = Docs.rows(m.app, "containlist");
            assertTrue(list, list.contains("XS-2026-12-1000") && list.contains("XS-2026-12-0004"));
            assertFalse(list, list.contains("XS-2026-12-0001") || list.contains("XS-2026-12-1001"));
            // pulled down, the list asks for its first page again and adds nothing twice; pulled
            // up at its end, it asks for the next page, which is empty
            Docs.pull(m.app, "containlist", true);
            // Pulled down, the list must hold the same rows in the same order; a refreshed first
            // page appended again would make this text longer.
            assertEquals(list, Docs.rows(m.app, "containlist"));
            assertFalse(m.app.screen(), m.app.screen().contains("没有找到合适的内容"));
            // Pulled up from its last row, the list asks for more and shows 没有找到合适的内容, which 确定
            // closes before going back to the form.
            Docs.pull(m.app, "containlist", false);
            assertTrue(m.app.screen(), m.app.screen().contains("没有找到合适的内容"));
            m.app.clickText("确定");

            m.app.back();
            Docs.pickDate(m.app, "endtime", 2026, 12, 31);
            Docs.pickDate(m.app, "starttime", 2026, 12, 1);
            // Part of a number is enough: 1000 matches XS-2026-12-1000 but not XS-2026-12-0004.
            m.app.type("orderno", "1000");
            m.app.clickId("search");
            m.app.step("wait 1500");
            m.app.show("number 1000");
            list = Docs.rows(m.app, "containlist");
            assertTrue(list, list.contains("XS-2026-12-1000") && !list.contains("XS-2026-12-0004"));

            m.app.clickText("XS-2026-12-1000");
            m.app.step("wait 1500");
            assertTrue(m.app.screen(), m.app.top() instanceof Orders_Detail);
            String lines = m.app.show("lines");
            assertTrue(lines, lines.contains("可口可乐") && lines.contains("单位:箱"));
            m.app.clickText("单据信息");
            m.app.step("wait 1000");
            String header = m.app.show("header");
            assertTrue(header, header.contains("单据编号:XS-2026-12-1000") && header.contains("经手人:张三")
                    && header.contains("名称:京客隆") && header.contains("摘要:月中补货"));
            m.app.clickText("往来单位");
            m.app.step("wait 1000");
            String audit = m.app.show("audit");
            assertTrue(audit, audit.contains("审核人:系统管理员") && audit.contains("审核意见:同意"));
        }
    }
}
