/*
 * Opens 超期应收款 from the report page and taps the row of partner 华联超市, which opens the warning
 * detail; the checks read its document number, overdue days and contact as shown text.
 */
package com.fensatra.t1fx.alarms;

import com.fensatra.t1fx.activity.OutTimeRec;
import com.fensatra.t1fx.activity.OutTimeWarnDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OverdueReceivableTest {
    /** 超期应收款 lists the overdue sale; tapping it shows the document's details. */
    @Test
    public void overdueReceivableOpensItsDetail() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Tiles.openReports(m.app);
            m.app.clickText("超期应收款");
            assertTrue(m.app.top() instanceof OutTimeRec);
            m.app.clickText("华联超市");
            // The wait lets the detail screen become the top one before its type is checked.
            m.app.step("wait 1000");
            assertTrue(m.app.top() instanceof OutTimeWarnDetail);
            m.app.findText("单据编号：XS-A-0001");
            m.app.findText("超期天数：15");
            m.app.findText("联系人：刘经理");
        }
    }
}
