package start;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import app.util.PermissionLoader;

/**
 * The way to the main screen that most job tests take: launch, then the demo login (its server
 * setting pointed at the backend stand-in), as a new user would.
 */
public class MainScreen implements AutoCloseable {
    public final Backend backend;
    public final AppDriver app;

    public MainScreen() throws Exception {
        backend = new Backend();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("demoaddress", backend.address()).putString("updateaddress", backend.address()).commit();
        app = new AppDriver(null, false).launch();
        app.step("wait 2500");
        app.clickId("demo");
    }

    /** Takes a right from the signed-in user's loaded rights (request 81), as for a user who lacks it. */
    @SuppressWarnings("unchecked")
    public void revoke(String right) throws Exception {
        Field cache = PermissionLoader.class.getDeclaredField("permissionCache");
        cache.setAccessible(true);
        ((Map<String, Map<String, Boolean>>) cache.get(null)).get("ordergoods").put(right, false);
    }

    @Override
    public void close() {
        backend.close();
    }
}
