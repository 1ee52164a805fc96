package com.fensatra.t1fx.offline;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fensatra.t1fx.activity.ActivityOfflineManage;
import com.fensatra.t1fx.activity.Login;
import com.fensatra.t1fx.activity.MyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.AppDriver;
import start.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The offline jobs' way in (MainScreen logs in as the demo, which refuses downloads): an online
 * login with the stand-in's user, whose licence check the stand-in refuses (back to Login), then
 * the offline-data screen of that session, opened directly from the Login the session left (the
 * driver has no step that starts an activity), and its download.
 */
class Offline implements AutoCloseable {
    final Backend backend;
    final AppDriver app;

    Offline() throws Exception {
        backend = new Backend();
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

    /**
     * 设置 → 离线数据管理 of the online session. The host's part of binding the screen's MyService
     * (the driver follows activities only): the service is created and its binder handed over.
     */
    void openOfflineData() {
        Application application = RuntimeEnvironment.getApplication();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MyService.class), service.onBind(new Intent(application, MyService.class)));
        Activity top = app.top();
        top.startActivity(new Intent(top, ActivityOfflineManage.class));
        app.settle(500);
        assertTrue(app.top() instanceof ActivityOfflineManage);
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
        openOfflineData();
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

    /** A code from the hardware scanner, as BaseScanActivity's scanner receiver hands it on. */
    void scan(String code) throws Exception {
        java.lang.reflect.Method m = com.fensatra.t1fx.activity.BaseScanActivity.class.getDeclaredMethod("onScanned", String.class);
        m.setAccessible(true);
        m.invoke(app.top(), code);
        app.settle(1500);
    }

    /** Types a goods line's quantity (R.id.number_value) and leaves the field, which commits it. */
    void quantity(String goodsName, String qty) {
        java.util.List<android.view.View> names = new java.util.ArrayList<>();
        collect(app.topWindow(), com.fensatra.t1fx.R.id.pro_name, names);
        for (android.view.View v : names) {
            if (((TextView) v).getText().toString().contains(goodsName)) {
                android.view.View row = v;
                while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (android.view.View) row.getParent();
                android.widget.EditText field = (android.widget.EditText) row.findViewById(com.fensatra.t1fx.R.id.number_value);
                field.requestFocus();
                field.setText(qty);
                field.clearFocus();
                app.settle(800);
                return;
            }
        }
        throw new AssertionError("no line " + goodsName + ":\n" + app.screen());
    }

    private static void collect(android.view.View v, int id, java.util.List<android.view.View> out) {
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), id, out);
        }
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
