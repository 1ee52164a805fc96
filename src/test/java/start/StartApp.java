package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The start command: runs the app from its launcher and follows the steps of the file named by
 * -Dscript (one step a line: type ID TEXT, click ID, tap TEXT, back, wait [MS]; # comments).
 * After each step it prints the screen and saves target/screens/NN.png. With no script it shows
 * the first screens and stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver(new File("target/screens"), true);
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
