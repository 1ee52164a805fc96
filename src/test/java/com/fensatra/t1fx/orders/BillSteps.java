package com.fensatra.t1fx.orders;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import start.AppDriver;
import start.MainScreen;

/** Steps of a new document shared by the orders tests and alarms.LowStockTest. */
public final class BillSteps {
    private BillSteps() {
    }

    /** 商品明细's 多选添加: finds goods by keyword in the goods list, picks the one named goods and adds it. */
    public static void pickGoods(AppDriver app, String keyword, String goods) {
        app.clickId("multadd");
        app.step("wait 1500");
        app.type("search_text", keyword);
        app.clickId("search_button");
        app.step("wait 1000");
        app.clickText(goods);
        app.step("wait 1000");
        app.clickId("action_view");
        app.step("wait 1500");
    }

    /** Back, a screen at a time, to the main screen. */
    public static void home(AppDriver app) {
        for (int i = 0; i < 5 && !(app.top() instanceof com.fensatra.t1fx.activity.NewMainActivity); i++) {
            app.back();
            app.step("wait 500");
        }
    }

    /** Submits the document on screen with the action chosen in the submit dialog (过账 ...). */
    public static void submit(AppDriver app, String action) {
        app.clickId("action_view");
        app.step("wait 1000");
        app.clickText(action);
        app.clickText("确定");
        app.step("wait 2500");
    }

    /**
     * Header of a new document from the home tile: partner (by keyword) and warehouse (outstocktext /
     * comestocktext; none for a document without one, storeField null), handler 张三.
     */
    public static void header(MainScreen m, String tile, String partnerKeyword, String partner, String storeField, String store) {
        m.app.clickText(tile);
        m.app.step("wait 1500");
        m.app.clickId("partnername");
        m.app.step("wait 1000");
        m.app.type("search_text", partnerKeyword);
        m.app.clickId("search_button");
        m.app.step("wait 1000");
        m.app.clickText(partner);
        m.app.step("wait 1000");
        if (storeField != null) {
            m.app.clickId(storeField);
            m.app.step("wait 1000");
            m.app.clickText(store);
            m.app.step("wait 1000");
        }
        m.app.clickId("staffnaeme");
        m.app.step("wait 1000");
        m.app.clickText("张三");
        m.app.step("wait 1000");
    }

    /** A new document's header, then one line of the goods from the goods list, raised by more in its line editor. */
    public static void withGoods(MainScreen m, String tile, String partnerKeyword, String partner, String storeField,
                                 String store, String goodsKeyword, String goods, int more) {
        header(m, tile, partnerKeyword, partner, storeField, store);
        m.app.clickText("商品明细");
        m.app.step("wait 500");
        pickGoods(m.app, goodsKeyword, goods);
        m.app.clickText(goods);  // the line editor
        m.app.step("wait 1500");
        for (int i = 0; i < more; i++) m.app.clickId("add");
        m.app.back();
        m.app.step("wait 1500");
    }

    /** Stock of one goods in one warehouse (base units), asked of the stand-in (request 92). */
    static double stock(MainScreen m, int goodsId, String store) throws Exception {
        URL url = new URL("http://" + m.backend.address() + "/PostData.api?UID=1/main&Call=92");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write((goodsId + ",1,50,1,0,0,0").getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) sb.append(line);
        }
        org.json.JSONArray rows = new org.json.JSONObject(sb.toString()).getJSONArray("D_Data");
        double sum = 0;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONArray(i).getString(1).equals(store)) sum += rows.getJSONArray(i).getDouble(3);
        }
        return sum;
    }
}
