package com.fensatra.t1fx.partners;

import android.widget.ListView;

import com.fensatra.t1fx.activity.Customer_Manage;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** The partner screens as a user reaches and moves through them (not a test). */
class Partners {
    private Partners() {
    }

    /** The "往来单位" tile of the main screen's report page. */
    static Customer_Manage open(MainScreen m) {
        m.app.clickText("往来单位");
        m.app.step("wait 1000");
        assertTrue(m.app.screen(), m.app.top() instanceof Customer_Manage);
        return (Customer_Manage) m.app.top();
    }

    /** Partner rows the list holds (all loaded pages, not only those on screen). */
    static int rows(Customer_Manage list) {
        ListView v = list.getListView();
        return v.getAdapter().getCount() - v.getHeaderViewsCount() - v.getFooterViewsCount();
    }

    /** Searches the list for a keyword, as typed into the search field. */
    static void search(MainScreen m, String keyword) {
        m.app.type("search_text", keyword);
        m.app.clickId("search_button");
        m.app.step("wait 500");
    }

    /** Taps the menu button; the drawer slides open. */
    static void openDrawer(MainScreen m) {
        m.app.clickId("menu");
    }
}
