package tv.firstwave.player;

import android.view.KeyEvent;
import android.view.View;
import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Scratch8Test {
    static void p(String s) { System.out.println("=== " + s + "\n" + App.everything()); }

    static View top(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.TextView) { android.widget.TextView t = (android.widget.TextView) v;
            if (text.equals(String.valueOf(t.getText())) || text.equals(String.valueOf(t.getHint()))) return v; }
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View hit = top(((android.view.ViewGroup) v).getChildAt(i), text); if (hit != null) return hit; }
        return null;
    }
    static View top(String text) { java.util.List<View> r = App.roots(); for (int i = r.size() - 1; i >= 0; i--) { View h = top(r.get(i), text); if (h != null) return h; } return null; }
    static void type(String hint, String value) { ((android.widget.EditText) top(hint)).setText(value); }
    static void tap(String text) { View v = top(text); if (v == null) throw new AssertionError("no " + text + " in " + App.everything()); while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent(); v.performClick(); App.settle(100); }

    @Test public void walk() throws Exception {
        MainActivity a = App.launch(true, true);
        App.settle(3000);
        p("start");
        App.screenshot(a, "s8-start");
        App.click("Add your own provider");
        App.settle(300);
        p("form");
        type("Server, e.g. http://provider.example:8080", App.PROVIDER);
        type("Username", "alice");
        type("Password", "wonderland");
        tap("Connect");
        App.settle(4000);
        p("after connect");
        App.screenshot(a, "s8-connected");
    }
}
