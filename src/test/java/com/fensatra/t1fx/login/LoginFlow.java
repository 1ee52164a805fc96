package com.fensatra.t1fx.login;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fensatra.t1fx.activity.Connectset;

import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import start.Backend;

import static org.junit.Assert.assertTrue;

/** The user's way in, from the launcher to the Login screen, with the backend stand-in running. */
class LoginFlow implements AutoCloseable {
    final Backend backend;
    final AppDriver app;

    LoginFlow() throws Exception {
        backend = new Backend();
        app = new AppDriver(null, false).launch();
        app.step("wait 2500");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** 服务器设置: enters this machine's address and the given port, and saves. */
    void setServer(String port) {
        app.clickId("netset");
        assertTrue(app.top() instanceof Connectset);
        app.type("address", "127.0.0.1");
        app.type("portnum", port);
        app.clickId("saveadd");
    }

    /** Sets the server, then picks the stand-in's account set. */
    void pickAccountSet() {
        setServer(String.valueOf(backend.port));
        app.clickId("ztname");
        app.type("-", "13800000001");
        app.clickText("确定");
        app.clickText("示范商贸");
        app.clickText("确定");
    }

    @Override
    public void close() {
        backend.close();
    }
}
