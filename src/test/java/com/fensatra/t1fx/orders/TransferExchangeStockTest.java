package com.fensatra.t1fx.orders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * A posted 同价调拨单 moves its goods from its 出库仓库 to its 入库仓库, and a posted 销售换货单 takes its 换入商品 in
 * and sends its 换出商品 out, as 实时库存查询 shows per warehouse; the 销售换货单's 单据详情 shows each direction's figures
 * and its lines as entered, and its copy posts the same exchange again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardShown.class)
public class TransferExchangeStockTest {
    @Test
    public void transferAndExchangeMoveStock() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickId("action_view");
            m.app.clickText("添加模块");
            m.app.clickText("同价调拨单");
            m.app.clickText("销售换货单");
            m.app.clickId("action_view");
            m.app.step("wait 1000");
            m.app.clickText("同价调拨单");
            m.app.step("wait 1500");
            for (String[] pick : new String[][]{{"outstocktext", "总仓"}, {"comestocktext", "门店仓"}, {"staffnaeme", "张三"}}) {
                m.app.clickId(pick[0]);
                m.app.step("wait 1000");
                m.app.clickText(pick[1]);
                m.app.step("wait 1000");
            }
            m.app.clickText("商品明细");
            BillSteps.pickGoods(m.app, "金龙鱼", "金龙鱼调和油");
            line(m, "金龙鱼调和油", 1, "A区-02");
            BillSteps.submit(m.app, "过账");
            assertTrue(m.app.toast(), String.valueOf(m.app.toast()).contains("单据编号：DJ7-"));
            BillSteps.home(m.app);

            BillSteps.header(m, "销售换货单", "华联", "华联超市", "outstocktext", "总仓");
            m.app.clickId("comestocktext");
            m.app.step("wait 1000");
            m.app.clickText("总仓");
            m.app.step("wait 1000");
            m.app.clickText("换出商品");
            BillSteps.pickGoods(m.app, "康师傅", "康师傅红烧牛肉面");
            m.app.step("type number_value 3 康师傅红烧牛肉面");  // each page's line rights by direction
            m.app.clickText("换入商品");
            BillSteps.pickGoods(m.app, "可乐", "可口可乐");
            m.app.step("type number_value 2 可口可乐");
            BillSteps.submit(m.app, "过账");
            assertTrue(m.app.toast(), String.valueOf(m.app.toast()).contains("单据编号：DJ14-"));
            m.app.clickText("华联超市");  // its 单据详情: each direction's own figures
            m.app.step("wait 1500");
            String exchange = m.app.screen();
            assertTrue(exchange, exchange.contains("出库数量:3.00") && exchange.contains("入库数量:2.00")
                    && exchange.contains("出库金额:13.50") && exchange.contains("入库金额:6.00") && exchange.contains("差额:7.50"));
            m.app.clickText("可口可乐");  // its 商品明细: the 换入 line as entered
            m.app.step("wait 1500");
            String lines = m.app.screen();
            assertTrue(lines, lines.contains("可口可乐 | 编码:SP0001 | 单位:听 | 规格:330ml | 型号:听装 | 数量:2.00 | 单价:3.00 | "
                    + "折后单价:3.00 | 折后金额:6.00 | 赠品: | 序列号: | 入库商品"));
            m.app.clickText("复制");  // the copy holds the same lines and posts
            m.app.step("wait 2500");
            m.app.clickText("换入商品");
            m.app.step("wait 1500");
            String copy = m.app.screen();
            assertTrue(copy, copy.contains("可口可乐 | 商品编码:SP0001 | 数量: | 2.00 | 听 | 单价: | 3.00 | 折后金额:6.00"));
            BillSteps.submit(m.app, "过账");
            assertTrue(m.app.toast(), String.valueOf(m.app.toast()).contains("单据编号：DJ14-"));
            BillSteps.home(m.app);

            m.app.clickText("实时库存查询");
            m.app.step("wait 1000");
            m.app.clickId("search");
            m.app.step("wait 1500");
            // 总仓 held 40 金龙鱼调和油 on A区-02, 240 可口可乐 off tray and 144 康师傅红烧牛肉面; the exchange went twice
            for (String[] seen : new String[][]{{"金龙鱼调和油", "总仓 | *** | 39.00 | A区-02 | 门店仓 | *** | 1.00"},
                    {"可口可乐", "总仓 | *** | 244.00"}, {"康师傅红烧牛肉面", "总仓 | *** | 138.00"}}) {
                m.app.clickText(seen[0]);
                m.app.step("wait 1500");
                String detail = m.app.show(seen[0]);
                assertTrue(detail, detail.contains(seen[1]));
                m.app.back();
                m.app.step("wait 500");
            }
        }
    }

    /** The line editor of the goods: its quantity raised to count, its 货位(出) the tray. */
    private static void line(MainScreen m, String goods, int count, String tray) {
        m.app.clickText(goods);
        m.app.step("wait 1500");
        for (int i = 0; i < count; i++) m.app.clickId("add");
        m.app.clickId("hw_out");
        m.app.step("wait 1500");
        m.app.clickText(tray);
        m.app.step("wait 1500");
        m.app.back();
        m.app.step("wait 1500");
    }
}
