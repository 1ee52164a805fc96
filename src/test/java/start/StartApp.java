package start;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The start command: runs the app from its launcher and follows the steps of the file named by
 * -Dscript (one step a line: type ID TEXT (ID - for the first text field of the top window),
 * click ID, tap TEXT, back, wait [MS], scan CODE, bluetooth, open SCREEN; # comments).
 * After each step it prints the screen and saves target/screens/NN.png. With no script it shows
 * the first screens and stops. The backend stand-in runs meanwhile on 127.0.0.1:32021 (the app's
 * default port; -Dbackend.port=N for another), and the demo login is pointed at it. The device
 * is Robolectric's, or the model named by -Ddevice.model (SQ51: a handheld with a scanner).
 * The step pick FILE answers the gallery that the app opened (选择相册) with that picture file.
 * click ID TEXT… and type ID TEXT ROWTEXT… take the view of that id in the first row that shows
 * all the texts. Each step ends once the screen has settled (scrolls and animations over).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        try (Backend backend = new Backend(Integer.getInteger("backend.port", 32021))) {
            run(backend);
        }
    }

    private void run(Backend backend) throws Exception {
        if (!System.getProperty("device.model", "").isEmpty()) {
            ShadowBuild.setModel(System.getProperty("device.model"));
        }
        // the demo login's server setting points at the backend stand-in on this machine
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("demoaddress", backend.address()).putString("updateaddress", backend.address()).commit();
        System.out.println("backend stand-in at " + backend.address());
        AppDriver driver = new AppDriver(new File(System.getProperty("screens.dir", "target/screens")), true);
        driver.launch();
        driver.show("start");
        driver.step("wait 2500");
        driver.show("wait 2500");
        String script = System.getProperty("script", "");
        if (script.isEmpty()) {
            return;
        }
        List<String> lines = Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (driver.step(line)) {
                driver.show(line.trim());
            }
        }
    }
}
