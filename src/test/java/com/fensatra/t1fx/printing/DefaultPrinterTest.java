/*
 * Robolectric test that makes the paired Bluetooth printer the default through 设置 → 默认打印设置 → 蓝牙打印.
 * The printer's name and address come from AppDriver's constants, which app.bluetooth() is called
 * with before the settings open. Tapping the printer closes BluetoothMain with a toast. Reopening
 * the setting then shows the printer marked as default.
 */
package com.fensatra.t1fx.printing;

import com.fensatra.t1fx.activity.BluetoothMain;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultPrinterTest {
    /**
     * 设置 → 默认打印设置, 蓝牙打印: the paired printer is listed; tapping it makes it the default
     * printer and closes the screen; opened again, the list marks it 默认.
     */
    @Test
    public void pairedPrinterBecomesTheDefault() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.bluetooth();
            m.app.clickId("menu_set");
            m.app.clickText("默认打印设置");
            assertTrue(m.app.screen(), m.app.top() instanceof BluetoothMain);
            m.app.clickText("蓝牙打印");
            String list = m.app.screen();
            // The list must show the printer's name, its address and the 已配对 state.
            assertTrue(list, list.contains(AppDriver.PRINTER) && list.contains(AppDriver.PRINTER_ADDRESS) && list.contains("已配对"));

            m.app.clickText(AppDriver.PRINTER);
            assertEquals("默认打印机已设置为" + AppDriver.PRINTER, m.app.toast());
            // Choosing a printer returns straight to the main screen, which is where 默认打印设置 is
            // tapped again.
            assertTrue(m.app.screen(), m.app.top() instanceof NewMainActivity);

            m.app.clickText("默认打印设置");
            String again = m.app.screen();
            // The default is marked by "(默认)" directly after the printer's name.
            assertTrue(again, again.contains(AppDriver.PRINTER + "(默认)"));
        }
    }
}
