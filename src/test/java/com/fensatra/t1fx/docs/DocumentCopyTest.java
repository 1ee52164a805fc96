package com.fensatra.t1fx.docs;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.Orders_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 复制: a stored document opens as a new document of its type with the same partner and goods. */
@RunWith(RobolectricTestRunner.class)
public class DocumentCopyTest {
    @Test
    public void copyIntoNewDocument() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Docs.open(m, "销售单", "XS-2026-12-1000");
            assertTrue(m.app.screen(), m.app.top() instanceof Orders_Detail);
            m.app.clickText("复制");
            m.app.step("wait 2000");
            String copy = m.app.show("copy");
            assertTrue(copy, m.app.top() instanceof BaseOrderAdd);
            assertTrue(copy, copy.contains("销售单录入") && !copy.contains("XS-2026-12-1000"));
            // the goods lines, quantities and prices of the stored document
            assertTrue(copy, copy.contains("可口可乐") && copy.contains("20.00") && copy.contains("70.00")
                    && copy.contains("金额合计:1540.00"));
            m.app.findText("得力中性笔"); // the other line, further down the list
            // and its header: partner and handler of the stored document
            m.app.clickText("基本信息");
            m.app.step("wait 500");
            String head = m.app.show("copied header");
            assertTrue(head, head.contains("京客隆") && head.contains("张三") && head.contains("总仓"));
        }
    }
}
