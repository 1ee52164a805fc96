package com.fensatra.t1fx.stock;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.fensatra.t1fx.activity.NowStockSearch;
import com.fensatra.t1fx.activity.SalesDetailSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import start.AppDriver;
import start.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchShots {
    @Test
    public void shots() throws Exception {
        try (Backend backend = new Backend()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("demoaddress", backend.address()).commit();
            AppDriver app = new AppDriver(new File("/tmp/stock10-shots"), true).launch();
            app.step("wait 2500");
            app.clickId("demo");
            app.top().startActivity(new Intent(app.top(), NowStockSearch.class));
            app.step("wait 1000");
            app.clickId("stocktext"); app.step("wait 1000"); app.show("stock picker");
            app.clickText("总仓"); app.show("picked");
            app.clickId("tray_name"); app.step("wait 1000"); app.show("tray picker");
            app.clickText("A区-01"); app.show("picked tray");
            app.clickId("search"); app.step("wait 1500"); app.show("list tray");
            app.back();
            app.clickId("reset");
            app.clickId("search"); app.step("wait 1500");
            app.clickId("action_view"); app.show("filters");
            app.clickText("正库存商品"); app.clickText("确定"); app.step("wait 1000"); app.show("nonpositive");
            app.back(); app.back();
            app.top().startActivity(new Intent(app.top(), SalesDetailSearch.class));
            app.step("wait 1000");
            app.clickId("goodsname"); app.step("wait 1500"); app.show("goods picker");
            app.clickText("可口可乐"); app.show("picked goods");
            app.clickId("org"); app.step("wait 1500"); app.show("partner picker");
            app.type("search_text", "物美"); app.clickId("search_button"); app.step("wait 1000");
            app.clickText("物美便利店"); app.show("picked partner");
            app.clickId("tray_name"); app.step("wait 1000"); app.show("tray picker2");
            app.back();
            app.clickId("search"); app.step("wait 1500"); app.show("slist");
        }
    }
}
