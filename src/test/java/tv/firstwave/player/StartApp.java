/*
 * Launches the app as a user would, waits for the screen to settle, then prints the screen's text
 * and the path of the saved screenshot.
 */
package tv.firstwave.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the app in Robolectric, its host, as a user would, lets the screen
 * settle and writes target/screens/start-phone.png or start-tv.png (with -Dui=tv). Not part of the
 * test suite; the README runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Only the exact value "tv" picks the TV layout; any other value or none gives the phone.
        boolean tv = "tv".equals(System.getProperty("ui"));
        MainActivity a = App.launch(tv, false);
        // settleMs overrides the default wait of 6000 ms.
        App.settle(Long.getLong("settleMs", 6000));
        System.out.println("Screen:\n" + App.screen(a));
        System.out.println("Screenshot: " + App.screenshot(a, tv ? "start-tv" : "start-phone").getAbsolutePath());
    }
}
