package com.fensatra.t1fx.offline;

import android.widget.GridView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    /**
     * At the offline-data screen of an online session, 更新 downloads every table of the account
     * set: the progress bar fills, each table row reads OK, and the screen shows the end of the
     * download and its date.
     */
    @Test
    public void downloadsTheAccountSetsData() throws Exception {
        try (Offline o = new Offline()) {
            o.loginOnline();
            o.app.open("ActivityOfflineManage");
            assertEquals("离线数据状态:未下载", o.text("offdata_state"));

            assertEquals("离线数据状态:已完成", o.download());
            ProgressBar progress = (ProgressBar) o.app.findById("progressBar");
            assertEquals(40, progress.getMax());
            assertEquals(progress.getMax(), progress.getProgress());
            assertTrue(o.text("scrollText"), o.text("scrollText").contains("下载成功"));
            GridView tables = (GridView) o.app.findById("tables_status");
            assertEquals("公司信息\tOK", tables.getAdapter().getItem(tables.getCount() - 1));
            assertTrue(o.text("updatetime"), o.text("updatetime").matches("(?s)更新日期:\\d{4}-\\d\\d-\\d\\d .*"));
        }
    }
}
