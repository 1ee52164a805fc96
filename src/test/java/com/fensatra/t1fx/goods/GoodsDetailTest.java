/*
 * Taps 可口可乐 in the 商品信息 list and checks its detail screen: code, spec, unit, three prices and
 * category. It then follows the detail screen's two links. The stock link leads to StockListDetal,
 * and after back, the picture leads to ImageDetail.
 */
package com.fensatra.t1fx.goods;

import com.fensatra.t1fx.activity.GoodsDescription;
import com.fensatra.t1fx.activity.ImageDetail;
import com.fensatra.t1fx.activity.StockListDetal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {
    /** Tapping a goods shows its details, with the prices the user may see, and its stock. */
    @Test
    public void itemShowsItsDetails() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            app.clickText("商品信息");
            app.step("wait 1000");
            app.clickText("可口可乐");
            assertTrue(app.top() instanceof GoodsDescription);
            String detail = app.screen();
            // All three price labels must be present with two decimals and the 元 suffix.
            assertTrue(detail, detail.contains("编码:SP0001") && detail.contains("规格:330ml") && detail.contains("单位:听")
                    && detail.contains("最近售价:3.00元") && detail.contains("会员价:3.20元") && detail.contains("零售价:3.50元")
                    && detail.contains("商品类别:饮料"));
            app.clickId("stock_search");
            assertTrue(app.top() instanceof StockListDetal);
            // Returns to the detail screen, so the picture view can be tapped there.
            app.back();
            app.clickId("imageView");
            assertTrue(app.top() instanceof ImageDetail);
        }
    }
}
