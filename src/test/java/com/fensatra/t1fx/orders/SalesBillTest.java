package com.fensatra.t1fx.orders;

import android.widget.EditText;

import com.fensatra.t1fx.activity.Orders_Detail;
import com.fensatra.t1fx.docs.Docs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new 销售单 online: partner, warehouse, two goods by code, one from the list, a quantity and a price changed, submitted; stock falls, the document query finds it with its warehouse, the stock query shows less, 销售明细 of that warehouse lists it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardShown.class)
public class SalesBillTest {
    @Test
    public void newSalesBillIsStoredAndStockFalls() throws Exception {
        ShadowBuild.setModel("SQ51"); // a handheld whose scanner the app hears
        try (MainScreen m = new MainScreen()) {
            double cola = BillSteps.stock(m, 1, "总仓"), noodles = BillSteps.stock(m, 2, "总仓"), oil = BillSteps.stock(m, 3, "总仓");
            BillSteps.header(m, "销售单", "华联", "华联超市", "outstocktext", "总仓");
            String head = m.app.show("header");
            assertTrue(head, head.contains("华联超市") && head.contains("总仓") && head.contains("张三"));

            m.app.clickText("商品明细");
            m.app.step("wait 500");
            // no goods yet: the app's own message, nothing stored
            BillSteps.submit(m.app, "过账");
            String empty = m.app.show("empty");
            assertTrue(empty, m.app.toast() != null && m.app.toast().contains("请先选择商品"));

            m.app.scan("6928804011173");
            m.app.step("type number_value 2 可口可乐");
            m.app.scan("SP0002");
            m.app.step("type number_value 3 康师傅红烧牛肉面");
            BillSteps.pickGoods(m.app, "金龙鱼", "金龙鱼调和油");
            String lines = m.app.show("three goods");
            assertTrue(lines, lines.contains("条目数量:3") && lines.contains("金龙鱼调和油"));
            m.app.step("type number_value 1 金龙鱼调和油");
            m.app.step("type price 60 金龙鱼调和油");
            String totals = m.app.show("totals");
            // 2 x 3.00 + 3 x 4.50 + 1 x 60.00
            assertTrue(totals, totals.contains("数量合计:6.00") && totals.contains("金额合计:79.50"));

            BillSteps.submit(m.app, "过账");
            String done = m.app.show("submitted");
            assertTrue(done, m.app.toast() != null && m.app.toast().contains("提交成功"));
            assertEquals(cola - 2, BillSteps.stock(m, 1, "总仓"), 0.001);
            assertEquals(noodles - 3, BillSteps.stock(m, 2, "总仓"), 0.001);
            assertEquals(oil - 1, BillSteps.stock(m, 3, "总仓"), 0.001);

            // found again by 业务查询 销售单 and its number
            String number = m.app.toast().replaceAll(".*单据编号：", "").trim();
            BillSteps.home(m.app);
            Docs.open(m, "销售单", number);
            String found = m.app.show("found");
            assertTrue(found, m.app.top() instanceof Orders_Detail && found.contains(number) && found.contains("华联超市"));
            assertTrue(found, found.contains("仓库:总仓"));
            // 华联超市's balance before this document (ReceivablesTest: 4300.00), not after it
            assertTrue(found, found.contains("此前应收:4300.00"));

            // 实时库存查询 shows the 2 cans sold less (768 before, StockQueryTest)
            BillSteps.home(m.app);
            m.app.clickText("实时库存查询");
            m.app.step("wait 1000");
            m.app.clickId("search");
            m.app.step("wait 1500");
            m.app.type("search_text", "可乐");
            m.app.clickId("search_button");
            m.app.step("wait 1500");
            String stock = m.app.show("stock query");
            assertTrue(stock, stock.contains("766.00听"));

            // 销售明细查询 of 总仓 lists its lines
            BillSteps.home(m.app);
            m.app.clickText("销售明细查询");
            m.app.step("wait 1000");
            m.app.clickId("stock_text");
            m.app.step("wait 1000");
            m.app.clickText("总仓");
            m.app.clickId("search");
            m.app.step("wait 1500");
            String detail = m.app.show("sales detail");
            assertTrue(detail, detail.contains(number) && detail.contains("金龙鱼调和油"));

            // the posted document left no crash-recovery data: a new 销售单 asks nothing
            BillSteps.home(m.app);
            m.app.clickText("销售单");
            m.app.step("wait 1500");
            String next = m.app.screen();
            assertTrue(next, next.contains("销售单录入") && !next.contains("是否恢复上次崩溃数据"));
        }
    }
}
