package com.fensatra.t1fx.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.t1fx.activity.Orders_Detail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The printing tests' printer (a paired Bluetooth device), taps the driver lacks, the document to print. */
final class Printers {
    static final String NAME = "票据打印机";
    static final String ADDRESS = "00:11:22:33:44:55";

    private Printers() {
    }

    /**
     * Taps a button that sits in a list's header (BluetoothMain's tabs): the driver would take
     * the tap for a tap on a list row.
     */
    static void tapInHeader(AppDriver app, String text) {
        app.findText(text).performClick();
        app.settle(0);
    }

    /**
     * Bluetooth on and the printer paired with the phone (Robolectric's Bluetooth shadows stand in
     * for the adapter and the device).
     */
    static BluetoothDevice pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName(NAME);
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    /**
     * 首页 → 业务查询 销售单 → 查询 (today) → the 销售单 of today that the stand-in's data holds
     * (partner 3, paid in full, two lines): its Orders_Detail.
     */
    static void openTodaysSale(MainScreen m) {
        String today = "XS-" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + "-0001";
        m.app.clickId("menu_home");
        openQuery(m, "销售单");
        m.app.clickId("search");
        m.app.step("wait 1500");
        m.app.clickText(today);
        m.app.step("wait 1500");
        assertTrue(m.app.screen(), m.app.top() instanceof Orders_Detail);
    }

    /** Taps the 业务查询 tile of that name on the home page (the second: the first is 新建单据's). */
    private static void openQuery(MainScreen m, String tile) {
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
}
