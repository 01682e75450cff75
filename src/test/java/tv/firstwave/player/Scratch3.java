package tv.firstwave.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Scratch3 {
    @Test
    public void tv() throws Exception {
        MainActivity a = App.launch(true, false);
        App.settle(3000);
        System.out.println("S1:\n" + App.everything());
        System.out.println("prefs " + a.prefs.getAll());
        App.screenshot(a, "h3-tv-act");
        App.type("Sidekick Player activation code", "ABC");
        App.click("Activate this device");
        App.settle(500);
        System.out.println("S2:\n" + App.everything());
        App.type("Sidekick Player activation code", "ABCD-EF23");
        App.click("Activate this device");
        App.settle(2000);
        System.out.println("S3:\n" + App.everything());
        App.screenshot(a, "h3-tv-refused");
    }
    @Test
    public void phone() throws Exception {
        MainActivity a = App.launch(false, false);
        App.settle(3000);
        System.out.println("P1:\n" + App.everything());
        App.screenshot(a, "h3-phone-act");
    }
}
