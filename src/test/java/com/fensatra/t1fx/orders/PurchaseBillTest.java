package com.fensatra.t1fx.orders;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new 进货单 online: supplier, receiving warehouse, goods by code in the purchase unit, submitted; stock rises. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardShown.class)
public class PurchaseBillTest {
    @Test
    public void newPurchaseBillIsStoredAndStockRises() throws Exception {
        ShadowBuild.setModel("SQ51"); // a handheld whose scanner the app hears
        try (MainScreen m = new MainScreen()) {
            double cola = BillSteps.stock(m, 1, "总仓");
            BillSteps.header(m, "进货单", "东方", "东方食品批发", "comestocktext", "总仓");
            m.app.clickText("商品明细");
            m.app.step("wait 500");
            m.app.scan("SP0001");
            // the purchase unit 箱 (24 听) at its 预设进价 48.00
            m.app.step("type number_value 5 可口可乐");
            String totals = m.app.show("totals");
            assertTrue(totals, totals.contains("箱") && totals.contains("金额合计:240.00"));

            BillSteps.submit(m.app, "过账");
            assertTrue(m.app.show("submitted"), m.app.toast() != null && m.app.toast().contains("提交成功"));
            assertEquals(cola + 5 * 24, BillSteps.stock(m, 1, "总仓"), 0.001);
        }
    }
}
