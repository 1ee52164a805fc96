/*
 * Saves the Backend's address as a server and then opens 服务器设置 again. Its ▼ list fills the address
 * and port fields from the saved row, and its × deletes that row from preferences.
 */
package com.fensatra.t1fx.login;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SavedServersTest {
    /** 服务器设置's ▼ lists the saved server; a row fills the fields, its × removes the server. */
    @Test
    public void listFillsTheFieldsAndRemoves() throws Exception {
        try (LoginFlow flow = new LoginFlow()) {
            flow.setServer(String.valueOf(flow.backend.port));
            flow.app.clickId("netset");
            // Other values are typed first so the test can see the row tap overwrite them.
            flow.app.type("address", "10.0.0.9");
            flow.app.type("portnum", "1");
            flow.app.clickText("▼");
            flow.app.clickText(flow.backend.address());
            assertEquals("127.0.0.1", ((TextView) flow.app.findById("address")).getText().toString());
            assertEquals(String.valueOf(flow.backend.port), ((TextView) flow.app.findById("portnum")).getText().toString());

            flow.app.clickText("▼");
            flow.app.clickId("delbtn");
            // Once the only saved server is deleted, the stored list is the empty JSON array.
            assertEquals("[]", LoginFlow.prefs().getString("neturladdlist", ""));
        }
    }
}
