/*
 * Logs in online against the Backend and lets the main screen finish its start-up requests. The
 * session ends on the refused licence check. The test then reads the saved results from
 * application state: the account set's database file name, the static customDate field, and the
 * first print configuration held by PrintThread.
 */
package com.fensatra.t1fx.main;

import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import app.util.PrintThread;
import start.AppDriver;
import start.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupRequestsTest {
    /**
     * Logged in online, the main screen takes the company's print information (104), the server
     * date (86) and the account set's database name (103) from the stand-in before its licence
     * check (refused) ends the session.
     */
    @Test
    public void mainScreenLoadsTheServersSettings() throws Exception {
        // The Backend is closed by try-with-resources when the test ends.
        try (Backend backend = new Backend()) {
            AppDriver app = new AppDriver(null, false).launch();
            app.step("wait 2500");
            // These steps match LoginFlow.pickAccountSet and a login as admin, written out because
            // this class is in a different package.
            app.clickId("netset");
            app.type("address", "127.0.0.1");
            app.type("portnum", String.valueOf(backend.port));
            app.clickId("saveadd");
            app.clickId("ztname");
            app.type("-", "13800000001");
            app.clickText("确定");
            app.clickText("示范商贸");
            app.clickText("确定");
            app.type("username", "admin");
            app.type("password", "123");
            app.clickId("login");
            // settle(1000) gives the main screen's requests time to complete before anything is
            // checked.
            app.settle(1000);

            // started records that NewMainActivity was launched, even though the session then
            // ended.
            assertTrue(app.started.contains(NewMainActivity.class));
            assertEquals("授权服务已到期！", app.toast());
            assertEquals("DBFX_SF{1}.db", BaseApplication.getFileDir().getName());
            // customDate is not public, so reflection reads it; get(null) works because it is a
            // static field.
            Field date = BaseApplication.class.getDeclaredField("customDate");
            date.setAccessible(true);
            assertNotNull(date.get(null));
            Field config = PrintThread.class.getDeclaredField("printConfigList");
            config.setAccessible(true);
            // The list's elements are cast without a check to maps of strings, and only the first
            // entry is examined.
            Map<String, String> first = ((List<Map<String, String>>) config.get(PrintThread.getInstance())).get(0);
            // The company name is expected under the key ifallow of that first entry.
            assertEquals("示范商贸有限公司", first.get("ifallow"));
        }
    }
}
