package start;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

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

    @Override
    public void close() {
        backend.close();
    }
}
