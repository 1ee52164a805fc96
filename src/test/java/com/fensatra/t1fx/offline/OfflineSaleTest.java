package com.fensatra.t1fx.offline;

import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
            o.app.clickId("docno"); // a first tap focuses the field; the next gives it the next number (bs96, local)
            o.app.clickId("docno");
            o.app.settle(500);
            o.app.clickText("商品明细");
            o.app.settle(500);
            o.app.scan("6928804011173");
            o.app.step("type number_value 1 可口可乐");
            o.app.clickId("action_view");
            o.app.settle(1000);
            o.app.clickText("保存本地");
            o.app.clickText("确定");
            o.app.settle(2500);
            String saved = o.app.screen();
            assertTrue(o.app.toast(), o.app.toast() != null && o.app.toast().contains("单据保存成功"));
            // the offline documents of the type list it (the local number ends in L001)
            android.widget.ListAdapter list = ((android.widget.ListView) o.app.findById("containlist")).getAdapter();
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) rows.append(list.getItem(i));
            assertTrue(saved + rows, saved.contains("销售单列表") && rows.toString().contains("-L001"));

            // back online: 设置 → 注销, the online login, then 离线单据 uploads it posted (过账单)
            double stock = o.stock(1, "总仓");
            while (!(o.app.top() instanceof NewMainActivity)) o.app.back();
            o.app.settle(500);
            o.app.clickText("设置");
            o.app.settle(500);
            o.app.clickId("search_button");
            o.app.clickText("确定");
            o.app.settle(1000);
            o.app.clickId("offline_mode");
            o.app.type("username", "admin");
            o.app.type("password", "123");
            int n = o.app.started.size();
            o.app.clickId("login"); // the stand-in refuses the licence check: back at Login
            for (int i = 0; i < 20 && o.app.started.lastIndexOf(Login.class) <= Math.max(n, o.app.started.lastIndexOf(NewMainActivity.class)); i++) o.app.settle(500);
            o.app.settle(500);
            assertTrue(o.app.screen(), o.app.top() instanceof Login);
            o.app.open("ActivityOfflineManage");
            o.app.clickId("sync");  // 上传离线单据, on the 离线单据 page
            o.app.clickText("过账单");
            o.app.clickText("确定");
            o.app.settle(3000);
            String log = o.text("scrolResult");
            assertTrue(log, log.contains("上传成功") && log.contains("成功1张,失败0张"));
            assertEquals(stock - 1, o.stock(1, "总仓"), 0.001); // stored and posted by the stand-in
            o.app.clickId("sync");
            o.app.clickText("确定");
            assertEquals("暂时没有离线单据", o.app.toast()); // the local copy is marked uploaded
        }
    }
}
