package com.fensatra.t1fx.partners;

import android.view.View;
import android.widget.ListView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.Customer_Manage;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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

    /**
     * Taps the menu button and lets the drawer slide open. The host draws no animation frames, so
     * the frames of the slide are run here (clock on, computeScroll).
     */
    static void openDrawer(MainScreen m) {
        m.app.clickId("menu");
        View drawer = m.app.top().findViewById(R.id.drawerlayout);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        m.app.step("wait 500");
    }
}
