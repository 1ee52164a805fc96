/*
 * Opens the first document waiting for inspection, scans three codes and saves with 保存. Opening
 * the document again from the list shown after saving must show the three scans counted.
 */
package com.fensatra.t1fx.inspect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

/** 验货 保存: the inspected quantities are stored; reopening the document shows them. */
@RunWith(RobolectricTestRunner.class)
public class SaveInspectionTest {
    @Test
    public void savedQuantitiesShowWhenReopened() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Inspection inspection = new Inspection(m.app);
            inspection.list();
            inspection.open();
            // Each scan counts one: one SP0004 and two SP0001 give the 验货总数 of 3.00 checked below.
            m.app.scan("SP0004");
            m.app.scan("SP0001");
            m.app.scan("SP0001");
            inspection.submit("保存");
            String saved = m.app.show("saved");
            assertTrue(saved, saved.contains("提交成功") && saved.contains("XS-2026-12-4000"));

            // open taps the first listed document again, which is this one after the save.
            String reopened = inspection.open();
            assertTrue(reopened, reopened.contains("验货总数:3.00"));
        }
    }
}
