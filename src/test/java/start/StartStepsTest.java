package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartStepsTest {
    /**
     * The start command draws each screen, as a device does, so a pressed button still ripples as
     * the next step taps: that tap stays a tap (not a long press), and the account-set prompt opens.
     */
    @Test
    public void aTapRightAfterAnotherStaysATap() throws Exception {
        try (Backend backend = new Backend()) {
            AppDriver app = new AppDriver(new File(System.getProperty("screens.dir", "target/screens"), "steps"), false).launch();
            for (String step : new String[] {"wait 2500", "click netset", "type address 127.0.0.1", "type portnum " + backend.port,
                    "click saveadd", "type username admin", "type password 123", "click login", "click ztname"}) {
                app.step(step);
                app.show(step);
            }
            assertTrue(app.screen(), app.screen().contains("window: | 输入手机号或识别码"));
        }
    }
}
