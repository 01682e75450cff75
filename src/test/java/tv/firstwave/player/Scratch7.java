package tv.firstwave.player;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Scratch (issue 7 helper, to be deleted). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Scratch7 {
    static MainActivity connect() throws Exception {
        MainActivity a = App.launch(true, true);
        App.until(() -> App.find("Add your own provider") != null, 20000, "sign-in");
        App.click("Add your own provider");
        App.settle(300);
        App.type("Server, e.g. http://provider.example:8080", App.PROVIDER);
        typeTop("Username", "alice");
        typeTop("Password", "wonderland");
        App.click("Connect");
        App.settle(3000);
        return a;
    }

    static void typeTop(String hint, String value) {
        java.util.List<android.view.View> roots = App.roots();
        android.view.View top = roots.get(roots.size() - 1);
        java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
        todo.add(top);
        while (!todo.isEmpty()) {
            android.view.View v = todo.poll();
            if (v instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) v).getHint()))) {
                ((android.widget.EditText) v).setText(value);
                return;
            }
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no " + hint);
    }

    @Test
    public void run() throws Exception {
        MainActivity a = connect();
        System.out.println("SECTION " + a.section + "\n" + App.everything());
        App.screenshot(a, "s7-first");
        a.switchSection("Home");
        App.settle(3000);
        System.out.println("HOME\n" + App.everything());
        App.screenshot(a, "s7-home");
    }
}
