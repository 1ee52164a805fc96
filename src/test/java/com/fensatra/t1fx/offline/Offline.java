package com.fensatra.t1fx.offline;

import android.widget.CheckBox;
import android.widget.TextView;

import com.fensatra.t1fx.activity.Login;

import org.robolectric.shadows.ShadowBuild;

import start.AppDriver;
import start.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The offline jobs' way in (MainScreen logs in as the demo, which refuses downloads): an online
 * login with the stand-in's user, whose licence check the stand-in refuses (back to Login), then
 * the offline-data screen of that session, opened from the Login the session left (the driver's
 * open step), and its download.
 */
class Offline implements AutoCloseable {
    final Backend backend;
    final AppDriver app;

    Offline() throws Exception {
        backend = new Backend();
        // a handheld whose scanner the app hears
        ShadowBuild.setModel("SQ51");
        app = new AppDriver(null, false).launch();
        app.step("wait 2500");
    }

    /** 服务器设置, the account set 示范商贸, then admin / 123: the licence check ends at Login. */
    void loginOnline() {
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
        app.settle(1000);
        assertTrue(app.top() instanceof Login);
    }

    /** 更新: waits until the screen says the download has ended (完成 or 失败); returns that state text. */
    String download() {
        app.clickId("download");
        String state = "";
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && !state.contains("已完成") && !state.contains("失败")) {
            app.settle(250);
            state = text("offdata_state");
        }
        return state;
    }

    /** The offline data downloaded in an online session, then back at Login (its session is over). */
    void downloaded() {
        loginOnline();
        app.open("ActivityOfflineManage");
        assertEquals("离线数据状态:已完成", download());
        app.back();
        assertTrue(app.top() instanceof Login);
    }

    /** 离线登录: the offline box, the downloaded account set, then admin and the password. */
    void loginOffline(String password) {
        if (!((CheckBox) app.findById("offline_mode")).isChecked()) {
            app.clickId("offline_mode");
            app.clickId("ztname");
            app.clickText("示范商贸");
            app.clickText("确定");
        }
        app.type("username", "admin");
        app.type("password", password);
        app.clickId("login");
        app.settle(1000);
    }

    /** Stock of one goods in one warehouse (base units), asked of the stand-in (request 92). */
    double stock(int goodsId, String store) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://" + backend.address() + "/PostData.api?UID=1/main&Call=92").openConnection();
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write((goodsId + ",1,50,1,0,0,0").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        org.json.JSONArray rows = new org.json.JSONObject(new String(readAll(c.getInputStream()),
                java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("D_Data");
        double sum = 0;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONArray(i).getString(1).equals(store)) sum += rows.getJSONArray(i).getDouble(3);
        }
        return sum;
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    String text(String id) {
        return ((TextView) app.findById(id)).getText().toString();
    }

    @Override
    public void close() {
        backend.close();
    }
}
