/*
 * Opens 排行榜, whose 销量最大 card must name 可口可乐 with 12 units and 36.00. It then opens that card's
 * whole ranking: 可口可乐 must be first and 得力中性笔 second, and the totals are 22.00 units (12 + 10) and
 * 56.00 (36 + 20). Tapping 可口可乐 opens List_Item_Detail, which must show today's 销售单 with that
 * goods item.
 */
package com.fensatra.t1fx.reports;

import com.fensatra.t1fx.activity.List_Item_Detail;
import com.fensatra.t1fx.activity.RankingMore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * 排行榜, 商品排行: today's best seller by quantity (today's 销售单: 可口可乐 12, 得力中性笔 10), the whole
 * ranking in order with totals, and the sales lines of one goods item.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsRankingTest {
    @Test
    public void bestSellersInOrderAndDrillDown() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Reports.open(m.app, "排行榜");
            String cards = m.app.show("cards");
            assertTrue(cards, cards.contains("| 销量最大 | 可口可乐 | 数量：12.00 | 折后金额：36.00 |"));

            Reports.more(m.app, "销量最大");
            String list = m.app.show("ranking");
            assertTrue(m.app.top() instanceof RankingMore);
            assertTrue(list, list.contains("| 1 | SP0001 | 可口可乐 | 12.00 | 36.00 | 2 | SP0004 | 得力中性笔 | 10.00 | 20.00 | 合计 | 22.00 | 56.00"));

            m.app.clickText("可口可乐");
            String detail = m.app.show("detail");
            assertTrue(m.app.top() instanceof List_Item_Detail);
            String no = "XS-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0001";
            assertTrue(detail, detail.contains(no) && detail.contains("可口可乐") && detail.contains("36.00"));
            // The 得力中性笔 check shows the detail holds only the tapped goods item, not every line of
            // the document.
            assertTrue(detail, !detail.contains("得力中性笔"));
        }
    }
}
