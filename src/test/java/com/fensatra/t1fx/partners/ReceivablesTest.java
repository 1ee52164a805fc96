package com.fensatra.t1fx.partners;

import com.fensatra.t1fx.activity.Salesreceive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/**
 * 销售应收明细 of a partner: opening balances, paid and received, and what is still owed, computed
 * from the stand-in's posted documents (华联超市: 1200 opening + sales 3000 + 1800 - return 200,
 * received 1000 + 500 on a sale; 东方食品批发: 3000 opening + purchase 5000, paid 2000 + 1000).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivablesTest {
    private static String receivables(MainScreen m, String keyword, String partner) {
        Partners.search(m, keyword);
        m.app.clickText(partner);
        m.app.step("wait 1000");
        m.app.clickText("销售应收明细");
        m.app.step("wait 1000");
        assertTrue(m.app.screen(), m.app.top() instanceof Salesreceive);
        return m.app.screen();
    }

    @Test
    public void receivablesFromDocuments() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Partners.open(m);
            String screen = receivables(m, "华联", "华联超市");
            assertTrue(screen, screen.contains("期初应收 | 1200.00元 | 已收款 | 1500.00元 | 应收余额 | 4300.00元"));
            assertTrue(screen, screen.contains("期初应付 | 0.00元 | 已付款 | 0.00元 | 应付余额 | 0.00元"));
            m.app.back();
            m.app.back();

            screen = receivables(m, "东方", "东方食品批发");
            assertTrue(screen, screen.contains("期初应付 | 3000.00元 | 已付款 | 3000.00元 | 应付余额 | 5000.00元"));
            assertTrue(screen, screen.contains("应收余额 | 0.00元"));
        }
    }
}
