package com.fensatra.t1fx.main;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.NewMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.report.TabPagerAdapter;
import start.AppDriver;

import static org.robolectric.Shadows.shadowOf;

/** The main screen's tile grids: their tiles and badges, and a long-press drag (the driver has no drag step). */
class Tiles {
    private final AppDriver app;

    Tiles(AppDriver app) {
        this.app = app;
    }

    NewMainActivity main() {
        return (NewMainActivity) app.top();
    }

    /** The grid of the page the pager shows. */
    RecyclerView grid() {
        NewMainActivity a = main();
        android.support.v4.view.ViewPager pager = a.findViewById(R.id.view_pager);
        Fragment page = ((TabPagerAdapter) pager.getAdapter()).getPages().get(pager.getCurrentItem());
        return page.getView().findViewById(R.id.recyclerView);
    }

    /** The tiles and group titles of the shown grid, in screen order ("#" before a group title). */
    List<String> texts() {
        RecyclerView rv = grid();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            TextView head = c.findViewById(R.id.head_title);
            TextView title = c.findViewById(R.id.item_title);
            out.add(head != null ? "#" + head.getText() : String.valueOf(title.getText()));
        }
        return out;
    }

    /** The n-th tile titled text of the shown grid (n from 0: the same title may stand in two groups). */
    View tile(String text, int n) {
        RecyclerView rv = grid();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.item_title);
            if (title != null && text.contentEquals(title.getText()) && n-- == 0) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + text + " in " + texts());
    }

    /** The badge a tile shows, or null when it shows none. */
    String badge(View tile) {
        TextView number = tile.findViewById(R.id.number);
        return number.getVisibility() == View.VISIBLE ? number.getText().toString() : null;
    }

    private void touch(RecyclerView rv, int action, long down, View at) {
        float x = at.getLeft() + at.getWidth() / 2f;
        float y = at.getTop() + at.getHeight() / 2f;
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Long-presses tile, drags it onto the place of target, and lets go. */
    void drag(View tile, View target) {
        RecyclerView rv = (RecyclerView) tile.getParent();
        long down = SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, down, tile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        float x0 = tile.getLeft() + tile.getWidth() / 2f, y0 = tile.getTop() + tile.getHeight() / 2f;
        // A little past the target's middle, as a finger goes, so the target gives way.
        float x1 = target.getLeft() + target.getWidth() / 2f + Math.signum(target.getLeft() - tile.getLeft()) * target.getWidth() / 3f;
        float y1 = target.getTop() + target.getHeight() / 2f + Math.signum(target.getTop() - tile.getTop()) * target.getHeight() / 3f;
        for (int i = 1; i <= 16; i++) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * Math.min(i, 10) / 10, y0 + (y1 - y0) * Math.min(i, 10) / 10, 0);
            rv.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        MotionEvent up = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0);
        rv.dispatchTouchEvent(up);
        up.recycle();
        app.settle(0);
    }

    /** What the stand-in answers to request code with args (a query string's Param): label -> count. */
    static java.util.Map<String, String> counts(start.Backend backend, String code, String param,
                                                int labelColumn, int countColumn) throws Exception {
        java.net.URL url = new java.net.URL("http://" + backend.address() + "/Data.api?Call=" + code
                + "&Param=" + java.net.URLEncoder.encode(param, "UTF-8"));
        String body;
        try (java.io.InputStream in = url.openStream()) {
            body = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        org.json.JSONArray rows = new org.json.JSONObject(body).getJSONArray("D_Data");
        java.util.Map<String, String> out = new java.util.HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            out.put(rows.getJSONArray(i).getString(labelColumn), rows.getJSONArray(i).getString(countColumn));
        }
        return out;
    }
}
