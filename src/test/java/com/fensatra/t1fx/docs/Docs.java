package com.fensatra.t1fx.docs;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** The document-query screens as a user reaches and moves through them (not a test; orders and printing tests use it). */
public class Docs {
    private Docs() {
    }

    /** Taps the 业务查询 tile of the home page (the second tile of that name: the first is 新建单据's). */
    public static void openQuery(MainScreen m, String tile) {
        List<View> found = new ArrayList<>();
        for (View w : m.app.windows()) {
            collect(w, tile, found);
        }
        assertTrue(m.app.screen(), found.size() > 1);
        m.app.click(found.get(1));
        m.app.step("wait 1000");
    }

    private static void collect(View v, String text, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, out);
            }
        } else if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
            out.add(v);
        }
    }

    /**
     * 业务查询 of a document type: this month's documents whose number holds the text, then the
     * one with that number opened (Orders_Detail).
     */
    public static void open(MainScreen m, String tile, String number) {
        openQuery(m, tile);
        pickDate(m.app, "endtime", 2026, 12, 31);
        pickDate(m.app, "starttime", 2026, 12, 1);
        m.app.type("orderno", number);
        m.app.clickId("search");
        m.app.step("wait 1500");
        m.app.clickText(number);
        m.app.step("wait 1500");
    }

    /** Taps a date field, sets the picker that opens to the day (month 1-12) and confirms it. */
    public static void pickDate(AppDriver app, String field, int year, int month, int day) {
        app.clickId(field);
        DatePicker picker = null;
        for (View w : app.windows()) {
            picker = picker != null ? picker : find(w);
        }
        assertTrue(app.screen(), picker != null);
        picker.updateDate(year, month - 1, day);
        app.clickId("button1");
    }

    private static DatePicker find(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DatePicker p = find(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The rows a list holds (all loaded pages, not only those on screen), one a line. */
    static String rows(AppDriver app, String listId) {
        android.widget.ListAdapter adapter = ((android.widget.ListView) app.findById(listId)).getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null) {
                sb.append(item).append('\n');
            }
        }
        return sb.toString();
    }

    /** Drags a list a long way with one finger: down from its top, or up from its end (scrolled to first). */
    static void pull(AppDriver app, String listId, boolean down) {
        android.widget.ListView list = (android.widget.ListView) app.findById(listId);
        if (!down) {
            list.setSelection(list.getCount() - 1);
            app.settle(0);
        }
        float x = list.getWidth() / 2f, from = down ? 10 : list.getHeight() - 10, to = down ? from + 800 : from - 800;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, to, 0));
        app.step("wait 1500");
    }

    /** Chooses an entry of a drop-down (spinner) field. */
    static void choose(AppDriver app, String spinnerId, int position) {
        ((android.widget.Spinner) app.findById(spinnerId)).setSelection(position);
        app.step("wait 200");
    }

    static String text(AppDriver app, String id) {
        return ((TextView) app.findById(id)).getText().toString();
    }
}
