package com.fensatra.t1fx.alarms;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import start.AppDriver;

/** The report page's tiles: a RecyclerView whose taps come through a touch listener, so a tap is a touch. */
class Tiles {
    private static RecyclerView grid;
    private static long lastTap;

    /** The tile named text; scrolls the grid down until it is laid out. */
    private static View tile(AppDriver app, String text) {
        View child = null;
        for (int i = 0; child == null; i++) {
            try {
                child = app.findText(text);
            } catch (AssertionError e) {
                if (i == 5) {
                    throw e;
                }
                grid.scrollBy(0, grid.getHeight() / 2);
                app.settle(0);
            }
        }
        ViewParent p = child.getParent();
        while (!(p instanceof RecyclerView)) {
            child = (View) p;
            p = p.getParent();
        }
        return child;
    }

    /** Taps the tile named text, as a finger would, and waits for what it opens. */
    static void tap(AppDriver app, String text) {
        View child = tile(app, text);
        RecyclerView rv = (RecyclerView) child.getParent();
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        // apart in time, so that two taps are never one double tap
        long t = Math.max(SystemClock.uptimeMillis(), lastTap + 1000);
        lastTap = t + 50;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.step("wait 1500");
    }

    /** The badge count the tile shows, "" when it shows none. */
    static String badge(AppDriver app, String text) {
        TextView number = (TextView) tile(app, text).findViewById(R.id.number);
        return number.isShown() ? number.getText().toString() : "";
    }

    /** The report page of the main screen. */
    static void openReports(AppDriver app) {
        app.clickId("menu_reportform");
        app.step("wait 1500");
        ViewParent p = app.findText("预警信息").getParent();
        while (!(p instanceof RecyclerView)) {
            p = p.getParent();
        }
        grid = (RecyclerView) p;
    }
}
