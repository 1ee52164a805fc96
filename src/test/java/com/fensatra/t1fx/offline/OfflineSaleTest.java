package com.fensatra.t1fx.offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineSaleTest {
    /**
     * Offline, a new 销售单 (partner, warehouse, staff, the next local number, one scanned goods)
     * is saved locally (保存本地) and listed in the offline 销售单 list.
     */
    @Test
    public void savedLocallyAndListed() throws Exception {
        try (Offline o = new Offline()) {
            o.downloaded();
            o.loginOffline("123");
            o.app.clickText("销售单");
            o.app.settle(1500);
            o.app.clickId("partnername");
            o.app.settle(1000);
            o.app.type("search_text", "华联");
            o.app.clickId("search_button");
            o.app.settle(1000);
            o.app.clickText("华联超市");
            o.app.settle(1000);
            o.app.clickId("outstocktext");
            o.app.settle(1000);
            o.app.clickText("总仓");
            o.app.settle(1000);
            o.app.clickId("staffnaeme");
            o.app.settle(1000);
            o.app.clickText("张三");
            o.app.settle(1000);
            o.app.clickId("docno"); // an empty number field gives the next number (bs96, local)
            o.app.settle(500);
            o.app.clickText("商品明细");
            o.app.settle(500);
            o.scan("6928804011173");
            o.quantity("可口可乐", "1");
            o.app.clickId("action_view");
            o.app.settle(1000);
            o.app.clickText("保存本地");
            o.app.clickText("确定");
            o.app.settle(2500);
            String saved = o.app.screen();
            assertTrue(o.app.toast(), o.app.toast() != null && o.app.toast().contains("单据保存成功"));
            // the offline documents of the type list it (the local number ends in L001)
            assertTrue(saved, saved.contains("销售单列表") && saved.contains("-L001"));
        }
    }
}
