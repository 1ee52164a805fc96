package com.fensatra.t1fx.audits;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.TabPagerAdapter;
import start.AppDriver;

/** The main screen's 审核 page: its tiles and their counts. */
class AuditTiles {
    /** Opens the 审核 page of the main screen. */
    static void open(AppDriver app) {
        app.clickText("审核");
        app.step("wait 1000");
    }

    /** The tile titled text on the page the pager shows. */
    static View tile(AppDriver app, String text) {
        ViewPager pager = app.top().findViewById(R.id.view_pager);
        Fragment page = ((TabPagerAdapter) pager.getAdapter()).getPages().get(pager.getCurrentItem());
        RecyclerView rv = page.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.item_title);
            if (title != null && text.contentEquals(title.getText())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + text);
    }

    /** The count the tile shows, "" when none. */
    static String badge(AppDriver app, String text) {
        TextView number = tile(app, text).findViewById(R.id.number);
        return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "";
    }

    /** The documents the audit list holds (also those below the screen). */
    static int listed(AppDriver app) {
        android.widget.ListView list = (android.widget.ListView) app.findById("containlist");
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The rows the stand-in answers to request code with args (a query string's Param), by column name: what was saved. */
    static java.util.List<java.util.Map<String, String>> rows(start.Backend backend, String code, String param) throws Exception {
        java.net.URL url = new java.net.URL("http://" + backend.address() + "/Data.api?Call=" + code
                + "&Param=" + java.net.URLEncoder.encode(param, "UTF-8"));
        org.json.JSONObject reply;
        try (java.io.InputStream in = url.openStream()) {
            reply = new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        org.json.JSONArray fields = reply.getJSONArray("D_Fields"), data = reply.getJSONArray("D_Data");
        java.util.List<java.util.Map<String, String>> out = new java.util.ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            java.util.Map<String, String> row = new java.util.HashMap<>();
            for (int k = 0; k < fields.length(); k++) {
                row.put(fields.getJSONArray(k).getString(0), data.getJSONArray(i).getString(k));
            }
            out.add(row);
        }
        return out;
    }
}
