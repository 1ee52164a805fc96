package com.fensatra.t1fx.printing;

import com.fensatra.t1fx.activity.Orders_Detail;
import com.fensatra.t1fx.docs.Docs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** The document the printing tests print. */
final class Printers {
    private Printers() {
    }

    /**
     * 首页 → 业务查询 销售单 → 查询 (today) → the 销售单 of today that the stand-in's data holds
     * (partner 3, paid in full, two lines): its Orders_Detail.
     */
    static void openTodaysSale(MainScreen m) {
        String today = "XS-" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + "-0001";
        m.app.clickId("menu_home");
        Docs.openQuery(m, "销售单");
        m.app.clickId("search");
        m.app.step("wait 1500");
        m.app.clickText(today);
        m.app.step("wait 1500");
        assertTrue(m.app.screen(), m.app.top() instanceof Orders_Detail);
    }
}
