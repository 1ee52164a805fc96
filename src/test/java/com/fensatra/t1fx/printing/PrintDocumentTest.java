package com.fensatra.t1fx.printing;

import com.fensatra.t1fx.activity.NewMainActivity;
import com.fensatra.t1fx.activity.Orders_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintDocumentTest {
    /**
     * With the paired printer as the default, 业务查询 销售单 → today's document → 打印 hands the document to PrintThread, which takes the default printer and the 销售单 template and opens the
     * printer's port: that is as far as it goes, since the port's service UUID is one of
     * PrintThread's blank literals ("打开设备端口失败").
     */
    @Test
    public void storedDocumentGoesToThePrinter() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.bluetooth();
            m.app.clickId("menu_set");
            m.app.clickText("默认打印设置");
            m.app.clickText("蓝牙打印");
            m.app.clickText(AppDriver.PRINTER);
            assertTrue(m.app.screen(), m.app.top() instanceof NewMainActivity);

            Printers.openTodaysSale(m);
            m.app.clickText("打印");
            m.app.step("wait 3000");
            assertEquals("打开设备端口失败", m.app.toast());
            assertTrue(m.app.screen(), m.app.top() instanceof Orders_Detail);
        }
    }
}
