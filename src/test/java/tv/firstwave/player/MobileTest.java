package tv.firstwave.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileTest {
    @Test
    public void scratch() throws Exception {
        MainActivity a = App.launch(false, true);
        App.settle(3000);
        System.out.println("SCREEN1:\n" + App.everything());
        App.screenshot(a, "j15-1");
        App.click("Add your provider");
        App.settle(300);
        System.out.println("SCREEN2:\n" + App.everything());
        App.type("Server, e.g. http://provider.example:8080", App.PROVIDER);
        App.type("Username", "alice");
        App.type("Password", "wonderland");
        App.click("Connect");
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        App.settle(4000);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("SCREEN3:\n" + App.everything());
        App.screenshot(a, "j15-2");
    }
}
