package com.fensatra.t1fx.goods;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fensatra.t1fx.activity.CaptureActivity;
import com.fensatra.t1fx.activity.GoodsManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoodsListTest {
    /** The goods list shows the stand-in's goods; keyword, category and a scanned code narrow it. */
    @Test
    public void listSearchCategoryAndScan() throws Exception {
        try (MainScreen m = new MainScreen()) {
            AppDriver app = m.app;
            // The "商品信息" tile of the main screen's report page.
            app.clickText("商品信息");
            app.step("wait 1000");
            assertTrue(app.top() instanceof GoodsManage);
            String list = app.screen();
            assertTrue(list, list.contains("可口可乐") && list.contains("康师傅红烧牛肉面") && list.contains("最近售价:3.00"));

            app.type("search_text", "金龙");
            app.clickId("search_button");
            String found = app.screen();
            assertTrue(found, found.contains("金龙鱼调和油") && !found.contains("可口可乐"));

            app.clickId("menu");
            frames(app);
            app.clickText("文具");
            frames(app);
            String cat = app.screen();
            assertTrue(cat, cat.contains("得力中性笔") && !cat.contains("金龙鱼调和油") && !cat.contains("可口可乐"));

            // A code from the camera scanner (its result) is searched like a typed one.
            app.clickId("menu");
            frames(app);
            app.clickText("全部");
            frames(app);
            app.clickId("title");
            app.clickId("qrscan");
            Activity capture = app.top();
            assertTrue(capture instanceof CaptureActivity);
            capture.setResult(Activity.RESULT_OK, new Intent().putExtra("result", "6920152400012"));
            capture.finish();
            app.step("wait 500");
            String scanned = app.screen();
            assertTrue(scanned, scanned.contains("康师傅红烧牛肉面") && !scanned.contains("可口可乐"));

            app.type("search_text", "不存在的商品");
            app.clickId("search_button");
            assertFalse(app.screen().contains("康师傅红烧牛肉面"));
            assertTrue(app.toast(), "没有找到符合的内容".equals(app.toast()));
        }
    }

    /** Draws some frames of the screen, which lets the drawer's slide run (the host draws no frames). */
    static void frames(AppDriver app) {
        for (int i = 0; i < 25; i++) {
            View w = app.top().getWindow().getDecorView();
            w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
            app.step("wait 50");
        }
    }
}
