/*
 * Lists the composed inspections under 分量验货单 and checks that one entry and its source document
 * appear. It opens that entry with total 2.00, types 5 for 可口可乐 and saves. Reopening the entry
 * must show total 5.00, which proves the quantity was stored.
 */
package com.fensatra.t1fx.inspect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 分量验货单: the composed inspections of a document; one is opened, recounted and saved. */
@RunWith(RobolectricTestRunner.class)
public class ComposedInspectionTest {
    @Test
    public void composedInspectionIsSaved() throws Exception {
        try (MainScreen m = new MainScreen()) {
            // Built before any screen opens, because its constructor sets the device model that
            // the scanner screens look at.
            Inspection inspection = new Inspection(m.app);
            m.app.clickText("分量验货单");
            m.app.step("wait 1500");
            String list = m.app.show("composed inspections");
            // The entry's own number and its source document, with the number in brackets, are
            // both looked for.
            assertTrue(list, list.contains("FL-2026-12-4001") && list.contains("XS-2026-12-4000(4000)"));

            m.app.clickText("FL-2026-12-4001");
            m.app.step("wait 2000");
            String open = m.app.show("composed");
            assertTrue(open, open.contains("可口可乐") && open.contains("验货总数:2.00"));

            // The typed quantity replaces the row's value, so the total moves from 2.00 to 5.00,
            // not to 7.00.
            inspection.typeQuantity("可口可乐", "5");
            m.app.clickId("action_view");
            m.app.step("wait 2000");
            String saved = m.app.show("saved");
            assertTrue(saved, saved.contains("FL-2026-12-4001"));

            // Reopening from the list reads the stored entry, not the edited screen.
            m.app.clickText("FL-2026-12-4001");
            m.app.step("wait 2000");
            String reopened = m.app.show("reopened");
            assertTrue(reopened, reopened.contains("验货总数:5.00"));
        }
    }
}
