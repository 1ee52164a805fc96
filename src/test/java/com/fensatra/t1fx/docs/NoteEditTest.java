/*
 * Opens stored 销售订单 XD-2026-12-1002, taps its line's 备注: label to enter a note, and checks the
 * toast and the line text. It then goes back to the list and opens the same number again, where
 * the note must still show, so it is checked beyond the screen that was edited.
 */
package com.fensatra.t1fx.docs;

import com.fensatra.t1fx.activity.Orders_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A line's note of a stored sales order is edited from its lines tab, and the document shows it when opened again. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {
    @Test
    public void editLineNote() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Docs.open(m, "销售订单", "XD-2026-12-1002");
            assertTrue(m.app.screen(), m.app.top() instanceof Orders_Detail);
            m.app.clickText("备注:");
            m.app.type("-", "加急配送");
            m.app.clickText("确定");
            m.app.step("wait 1000");
            assertEquals("修改成功", m.app.toast());
            assertTrue(m.app.screen(), m.app.screen().contains("备注:加急配送"));

            // Back lands on the search result list, where the number is tapped again.
            m.app.back();
            m.app.clickText("XD-2026-12-1002");
            m.app.step("wait 1500");
            String again = m.app.show("reopened");
            assertTrue(again, m.app.top() instanceof Orders_Detail && again.contains("备注:加急配送"));
        }
    }
}
