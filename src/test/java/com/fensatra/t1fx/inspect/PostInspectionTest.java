package com.fensatra.t1fx.inspect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 验货 过账: a fully inspected document is posted; it leaves the list of documents to inspect. */
@RunWith(RobolectricTestRunner.class)
public class PostInspectionTest {
    @Test
    public void postingCompletesTheDocument() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Inspection inspection = new Inspection(m.app);
            inspection.list();
            inspection.open();
            inspection.typeQuantity("可口可乐", "6");
            m.app.scan("SP0004");
            m.app.scan("SP0004");
            inspection.submit("过账");
            m.app.step("wait 2000");
            String posted = m.app.show("posted");
            // back on the list of documents to inspect, searched for this one: it is posted now
            assertTrue(posted, posted.contains("提交成功") && posted.contains("销售单验货列表 | XS-2026-12-4000"));
            assertFalse(posted, posted.contains("XS-2026-12-4000(4000)"));
        }
    }
}
