package com.fensatra.t1fx.printing;

import android.widget.RadioButton;

import com.fensatra.t1fx.activity.BluetoothMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemotePrintTest {
    /**
     * 默认打印设置 → 远程打印: the print component and 分销 addresses are checked and kept; the print
     * style chosen for 销售单 (request 127) is kept; a type with no style says so. Printing a stored
     * 销售单 then sends a job in that style (request 9996) to the print component.
     */
    @Test
    public void addressesAndStyleAreKeptAndUsed() throws Exception {
        org.robolectric.shadows.ShadowBuild.setModel("SQ51"); // a handheld whose scanner the app hears
        try (MainScreen m = new MainScreen()) {
            String port = String.valueOf(m.backend.port);
            m.app.clickId("menu_set");
            m.app.clickText("默认打印设置");
            assertTrue(m.app.screen(), m.app.top() instanceof BluetoothMain);
            m.app.type("address", "127.0.0.1");
            m.app.type("portnum", port);
            m.app.type("server_address", "127.0.0.1");
            m.app.type("server_portnum", port);
            m.app.clickId("saveadd");
            m.app.step("wait 1500");
            assertEquals("默认打印机已设置为远程打印", m.app.toast());

            m.app.clickText("销售单");
            m.app.step("wait 1000");
            assertTrue(((RadioButton) m.app.findText("销售单标准样式")).isChecked());
            m.app.clickText("销售单二联样式");

            m.app.clickText("进货退货单");
            m.app.step("wait 1000");
            assertEquals("尚未设置打印样式，请在平台进行设置", m.app.toast());

            m.app.back();
            m.app.clickText("默认打印设置");
            String again = m.app.screen();
            assertTrue(again, again.contains("| 127.0.0.1 | " + port + " |"));
            m.app.clickText("销售单");
            m.app.step("wait 1000");
            assertTrue(((RadioButton) m.app.findText("销售单二联样式")).isChecked());
            assertFalse(((RadioButton) m.app.findText("销售单标准样式")).isChecked());

            // a stored document printed now goes to the print component as a job in that style
            m.app.back();
            Printers.openTodaysSale(m);
            m.app.clickText("打印");
            m.app.step("wait 2000");
            assertEquals("打印任务已提交成功", m.app.toast());

            // so does a new 销售单 posted with 过账打印
            com.fensatra.t1fx.orders.BillSteps.home(m.app);
            com.fensatra.t1fx.orders.BillSteps.header(m, "销售单", "华联", "华联超市", "outstocktext", "总仓");
            m.app.clickText("商品明细");
            m.app.step("wait 500");
            m.app.scan("SP0002");
            m.app.step("type number_value 1 康师傅红烧牛肉面");
            com.fensatra.t1fx.orders.BillSteps.submit(m.app, "过账打印");
            assertEquals(m.app.screen(), "打印任务已提交成功", m.app.toast());
        }
    }
}
