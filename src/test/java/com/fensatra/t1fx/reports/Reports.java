package com.fensatra.t1fx.reports;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.fensatra.t1fx.activity.BaseFragmentActivity;
import com.fensatra.t1fx.activity.Ranking;

import org.achartengine.GraphicalView;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Steps the report tests share: open a tile of the report page, open the whole ranking of a card (with and without its right). */
class Reports {
    /** Opens the report page's tile named text and waits for its screen. */
    static void open(AppDriver app, String tile) {
        app.clickId("menu_reportform");
        app.clickText(tile);
        app.step("wait 2000");
    }

    /** Taps the arrow of the first ranking card of that kind (its today card comes first). */
    static void more(AppDriver app, String kind) {
        app.step("click imageButton " + kind);
        app.step("wait 1500");
    }

    /** Taps the title's date and picks the day in the date picker that opens (month 1-12). */
    static void pickDate(AppDriver app, int year, int month, int day) {
        app.clickId("title");
        DatePicker picker = null;
        for (View w : app.windows()) {
            picker = picker != null ? picker : find(w, DatePicker.class);
        }
        if (picker == null) {
            throw new AssertionError("no date picker:\n" + app.screen());
        }
        picker.updateDate(year, month - 1, day);
        app.clickId("button1");
        app.step("wait 1500");
    }

    /** A ranking header's whole list opens; with its right taken back, the same tap is refused. */
    static void opensOnlyWithItsRight(MainScreen m, String kind) throws Exception {
        more(m.app, kind);
        assertTrue(m.app.screen(), m.app.top() instanceof BaseFragmentActivity);
        m.app.back();
        m.revoke(kind);
        more(m.app, kind);
        assertEquals("你没有权限执行该动作", m.app.toast());
        assertTrue(m.app.screen(), m.app.top() instanceof Ranking);
    }

    /** Taps bar n (1 = first) of the bar chart on screen that draws count bars, just above its axis. */
    static void tapBar(AppDriver app, int n, int count) {
        GraphicalView chart = find(app.top().getWindow().getDecorView(), GraphicalView.class);
        if (chart == null) {
            throw new AssertionError("no chart:\n" + app.screen());
        }
        // BarGraphFragment's margins: left 8dp, bottom 24dp, right 5 px; bars at x = 1..count of 0..count + 1
        float density = chart.getResources().getDisplayMetrics().density;
        float left = 8 * density, width = chart.getWidth() - left - 5;
        float x = left + n * width / (count + 1), y = chart.getHeight() - 24 * density - 2;
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.step("wait 500");
    }

    /** Taps the pie chart on screen at (dx, dy) from its centre, in parts of its smaller side. */
    static void tapPie(AppDriver app, float dx, float dy) {
        GraphicalView chart = find(app.top().getWindow().getDecorView(), GraphicalView.class);
        if (chart == null) {
            throw new AssertionError("no chart:\n" + app.screen());
        }
        float side = Math.min(chart.getWidth(), chart.getHeight());
        float x = chart.getWidth() / 2f + dx * side, y = chart.getHeight() / 2f + dy * side;
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.step("wait 500");
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
