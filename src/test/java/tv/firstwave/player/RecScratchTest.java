package tv.firstwave.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecScratchTest {
    static void field(String hint, String value) {
        java.util.List<android.view.View> roots = App.roots();
        java.util.ArrayList<android.view.View> all = new java.util.ArrayList<>();
        collect(roots.get(roots.size() - 1), all);
        for (android.view.View v : all) if (v instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) v).getHint()))) { ((android.widget.EditText) v).setText(value); return; }
        throw new AssertionError("no field " + hint);
    }
    static void collect(android.view.View v, java.util.List<android.view.View> out) {
        out.add(v); if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }
    @Test
    public void walk() throws Exception {
        MainActivity a = App.launch(true, true);
        App.settle(3000);
        System.out.println("S1:\n" + App.everything());
        App.screenshot(a, "rec-1");
        App.click("Add your own provider");
        App.settle(500);
        System.out.println("S2:\n" + App.everything());
        field("Server, e.g. http://provider.example:8080", App.PROVIDER);
        field("Username", "alice");
        field("Password", "wonderland");
        App.click("Connect");
        App.settle(5000);
        System.out.println("S3:\n" + App.everything());
        App.screenshot(a, "rec-3");
    }
}
