package tv.firstwave.player;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Scratch6Test {
    static void top(String hint, String value) {
        java.util.List<android.view.View> roots = App.roots();
        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>(); q.add(roots.get(roots.size() - 1));
        while (!q.isEmpty()) { android.view.View v = q.poll();
            if (v instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) v).getHint()))) { ((android.widget.EditText) v).setText(value); return; }
            if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) q.add(((android.view.ViewGroup) v).getChildAt(i)); }
        throw new AssertionError("no field " + hint);
    }
    @Test
    public void walk() throws Exception {
        MainActivity a = App.launch(true, true);
        App.until(() -> App.find("Add your own provider") != null, 15000, "sign-in");
        System.out.println("SIGNIN:\n" + App.everything());
        App.click("Add your own provider");
        System.out.println("FORM:\n" + App.everything());
        top("Server, e.g. http://provider.example:8080", App.PROVIDER);
        top("Username", "alice"); top("Password", "wonderland");
        App.click("Connect");
        App.until(() -> a.guide != null, 15000, "guide");
        App.settle(3000);
        System.out.println("EPG status: " + a.fullEpg.summary());
        App.screenshot(a, "j6-guide");
        a.settings(); App.settle(500);
        System.out.println("SETTINGS:\n" + App.everything());
        App.click("EPG"); App.settle(300);
        System.out.println("EPG PAGE:\n" + App.everything());
        App.screenshot(a, "j6-epg");
    }
}
