package com.fensatra.t1fx.printing;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;

import com.fensatra.t1fx.activity.BlueToothPrinterSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintTemplateTest {
    /**
     * 默认打印设置 → 蓝牙打印 → the settings button opens 销售单打印设置: two body columns dragged
     * (数量 and 单价 change places), paper 80 mm, saved; opened again, the template comes back so.
     */
    @Test
    public void salesTemplateIsSavedAndShownAgain() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.bluetooth();
            m.app.clickId("menu_set");
            m.app.clickText("默认打印设置");
            m.app.clickText("蓝牙打印");
            m.app.clickId("action_view");
            assertTrue(m.app.screen(), m.app.top() instanceof BlueToothPrinterSet);
            showBody(m);
            String before = m.app.screen();
            assertTrue(before, before.contains("销售单打印设置") && before.indexOf("| 数量 |") < before.indexOf("| 单价 |"));

            Drag.drag(m.app, "数量", "单价");
            m.app.clickId("type80");
            m.app.clickId("confirm");
            assertEquals("保存单据打印设置成功", m.app.toast());

            m.app.back();
            m.app.clickId("action_view");
            showBody(m);
            String after = m.app.screen();
            assertTrue(after, after.contains("销售单打印设置") && after.indexOf("| 单价 |") < after.indexOf("| 数量 |"));
            assertTrue(((RadioButton) m.app.findById("type80")).isChecked());
        }
    }

    /** Scrolls the column list (a finger's swipe) until its 表体 section (after 表头 and 4 rows) is at the top. */
    private static void showBody(MainScreen m) {
        RecyclerView list = (RecyclerView) m.app.findById("recyclerView");
        ((GridLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(5, 0);
        m.app.settle(0);
        assertTrue(m.app.screen(), m.app.screen().contains("| 表体 |"));
    }
}
