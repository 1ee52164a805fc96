/*
 * Walks the customer side of 排行榜. The 贡献最大 card must name 物美便利店 with 22.00 units and 56.00. The
 * right check on 往来单位排行榜 comes next, then 贡献最大's whole ranking and the documents behind the tapped
 * customer. Two back presses return to the ranking page. There 欠款最多 must list 华联超市 before 永辉超市,
 * and tapping 华联超市 opens RankingMostArrears with that partner alone.
 */
package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.RankingMore;
import com.fensatra.t1fx.activity.RankingMostArrears;
import com.fensatra.t1fx.activity.Sales_Statisic_List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * 排行榜, 客户排行: 往来单位排行榜 opens only with its right; today's biggest customer and its
 * documents; the customers owing most, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerRankingTest {
    @Test
    public void customersRankedWithTheirDocuments() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "排行榜");
            m.app.clickText("客户排行");
            m.app.step("wait 1500");
            String cards = m.app.show("partner cards");
            assertTrue(cards, cards.contains("| 贡献最大 | 物美便利店 | 数量：22.00 | 金额：56.00 |"));

            // opensOnlyWithItsRight ends with the Ranking page on top, so the 贡献最大 tap that
            // follows starts from the same page.
            Reports.opensOnlyWithItsRight(m, "往来单位排行榜");

            Reports.more(m.app, "贡献最大");
            String list = m.app.show("partner ranking");
            assertTrue(m.app.top() instanceof RankingMore);
            assertTrue(list, list.contains("| 1 | 物美便利店 | 22.00 | 56.00 | 合计 | 22.00 | 56.00"));
            m.app.clickText("物美便利店");
            String docs = m.app.show("partner documents");
            assertTrue(m.app.top() instanceof Sales_Statisic_List);
            String no = "XS-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0001";
            assertTrue(docs, docs.contains(no) && docs.contains("56.00"));

            m.app.back();
            m.app.back();
            Reports.more(m.app, "欠款最多");
            String owing = m.app.show("arrears ranking");
            // The first position must be above 0, not just above -1. The order check puts 华联超市's
            // row ahead of 永辉超市's.
            assertTrue(owing, owing.indexOf("华联超市") > 0 && owing.indexOf("华联超市") < owing.indexOf("永辉超市"));
            m.app.clickText("华联超市");
            String balance = m.app.show("arrears detail");
            assertTrue(m.app.top() instanceof RankingMostArrears);
            assertTrue(balance, balance.contains("华联超市") && !balance.contains("永辉超市"));
        }
    }
}
