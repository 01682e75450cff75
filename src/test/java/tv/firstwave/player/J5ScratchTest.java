package tv.firstwave.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J5ScratchTest {
    @Test
    public void tv() throws Exception {
        MainActivity a = App.launch(true, true);
        App.settle(3000);
        System.out.println("== start:\n" + App.everything());
        App.screenshot(a, "j5-tv-start");
        App.click("Add your own provider");
        System.out.println("== form:\n" + App.everything());
        App.type("Server, e.g. http://provider.example:8080", App.PROVIDER);
        App.type("Username", "alice");
        App.type("Password", "bad");
        App.click("Connect");
        App.settle(2000);
        System.out.println("== wrong:\n" + App.everything());
        System.out.println("saved: " + a.playlistManager.store.accounts());
        App.click("Edit connection");
        System.out.println("== edit:\n" + App.everything());
        App.type("Password", "wonderland");
        App.click("Connect");
        App.settle(4000);
        System.out.println("== right:\n" + App.everything());
        App.screenshot(a, "j5-tv-right");
        System.out.println("saved: " + a.playlistManager.store.accounts());
    }
}
