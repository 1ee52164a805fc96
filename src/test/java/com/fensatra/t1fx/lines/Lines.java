package com.fensatra.t1fx.lines;

import android.view.View;

import start.AppDriver;
import start.MainScreen;

/** Steps of a new 销售单 shared by the line-tool tests. */
final class Lines {
    private Lines() {
    }

    /** A new 销售单 for 华联超市 from 总仓 with one goods picked in the goods list, on its 商品明细 page. */
    static void newSale(MainScreen m, String keyword, String goods) {
        AppDriver app = m.app;
        app.clickText("销售单");
        app.step("wait 1500");
        app.clickId("partnername");
        app.step("wait 1000");
        app.type("search_text", "华联");
        app.clickId("search_button");
        app.step("wait 1000");
        app.clickText("华联超市");
        app.step("wait 1000");
        app.clickId("outstocktext");
        app.step("wait 1000");
        app.clickText("总仓");
        app.step("wait 1000");
        app.clickText("商品明细");
        app.step("wait 500");
        if (goods != null) {
            com.fensatra.t1fx.orders.BillSteps.pickGoods(app, keyword, goods);
        }
    }

    /** A view's text by id on the top window. */
    static String text(AppDriver app, String idName) {
        View v = app.findById(idName);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }
}
