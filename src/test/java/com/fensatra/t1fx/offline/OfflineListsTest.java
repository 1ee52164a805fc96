package com.fensatra.t1fx.offline;

import com.fensatra.t1fx.activity.Customer_Manage;
import com.fensatra.t1fx.activity.GoodsManage;
import com.fensatra.t1fx.activity.NewMainActivity;
import com.fensatra.t1fx.activity.NowStockList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineListsTest {
    /**
     * Logged in offline with the stand-in gone, the partner list and the goods list (which try the
     * server first and then offer the offline data) and the stock query show the downloaded data.
     */
    @Test
    public void listsComeFromTheLocalData() throws Exception {
        try (Offline o = new Offline()) {
            o.downloaded();
            o.loginOffline("123");
            assertTrue(o.app.top() instanceof NewMainActivity);
            o.backend.close();

            // these lists try the server first; with it gone they offer the offline data
            ((NewMainActivity) o.app.top()).openModule("往来单位", 1);
            o.app.settle(1000);
            o.app.findText("网络连接出现故障,是否使用离线数据");
            o.app.clickText("确定");
            o.app.settle(1000);
            String partners = o.app.screen();
            assertTrue(partners, o.app.top() instanceof Customer_Manage);
            assertTrue(partners, partners.contains("统一企业") && partners.contains("联系人:吕经理"));
            o.app.type("search_text", "便利");
            o.app.clickId("search_button");
            o.app.settle(500);
            partners = o.app.screen();
            assertTrue(partners, partners.contains("罗森便利店") && !partners.contains("统一企业"));
            o.app.back();

            ((NewMainActivity) o.app.top()).openModule("商品信息", 1);
            o.app.settle(1000);
            o.app.clickText("确定");
            o.app.settle(1000);
            String goods = o.app.screen();
            assertTrue(goods, o.app.top() instanceof GoodsManage);
            assertTrue(goods, goods.contains("可口可乐") && goods.contains("康师傅红烧牛肉面") && goods.contains("最近售价:3.00"));
            o.app.back();

            o.app.clickText("实时库存查询");
            o.app.settle(1000);
            o.app.clickId("search");
            o.app.settle(1500);
            String stock = o.app.screen();
            assertTrue(stock, o.app.top() instanceof NowStockList);
            assertTrue(stock, stock.contains("可口可乐") && stock.contains("现存量合计:1372.00")); // 1309 + seed_lines.sql's 蒙牛纯牛奶 60, 小米充电宝 3

            // a new 销售单's goods picker lists the local goods
            while (!(o.app.top() instanceof NewMainActivity)) o.app.back();
            o.app.clickText("销售单");
            o.app.settle(1500);
            o.app.clickId("outstocktext");
            o.app.settle(1000);
            o.app.clickText("总仓");
            o.app.settle(1000);
            o.app.clickText("商品明细");
            o.app.settle(500);
            o.app.clickId("multadd");
            o.app.settle(1500);
            String picker = o.app.screen();
            assertTrue(picker, picker.contains("商品列表") && picker.contains("可口可乐") && picker.contains("康师傅红烧牛肉面"));
        }
    }
}
