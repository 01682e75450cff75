/*
 * Drives the app in Robolectric tests the way a user would. launch sets the TV or phone
 * configuration, lets PlayLauncherActivity pick the next activity, and builds that activity from
 * the recorded intent. With a lease it swaps in a granting AppAccess between create and start. The
 * other helpers work on the main looper and on the window roots from WindowManagerGlobal: settle
 * and until run the looper while real time passes so background threads can finish, find and click
 * search the visible view trees from the top-most window down, and connect chains them into a full
 * sign-in. Every search reads only the windows attached at that moment, so an activity must be
 * launched first.
 */
package tv.firstwave.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app as a user would, through PlayLauncherActivity, and drives its main looper. */
final class App {
    /**
     * The port comes from the providerPort system property, so the build can point tests at a
     * server on another port; 8089 is used when it is unset. connect and FullGuideTest build their
     * addresses from this value.
     */
    static final String PROVIDER = "http://127.0.0.1:" + System.getProperty("providerPort", "8089");

    private App() {
    }

    /**
     * Launches PlayLauncherActivity in the given UI mode and starts the activity it routes to. With
     * a lease, AppAccess is driven through its Transport by a test-only answer that grants access,
     * which is how tests begin behind the licence check.
     */
    static MainActivity launch(boolean tv, boolean lease) {
        // An answerMs of 0 means the granting answer comes back without delay.
        return launch(tv, lease, 0);
    }

    /** As launch, with the granting answer coming after answerMs, as a real service takes a moment. */
    static MainActivity launch(boolean tv, boolean lease, long answerMs) {
        // The leading "+" adds to the current qualifiers. TV gets a 960x540 dp landscape
        // television configuration and phone gets portrait, and the UiModeManager mode type below
        // is set to match.
        RuntimeEnvironment.setQualifiers(tv ? "+w960dp-h540dp-land-television" : "+port");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
            .setCurrentModeType(tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        // setup takes the launcher through create, start and resume. The activity it starts is
        // only recorded by Robolectric, and getNextStartedActivity takes that recorded intent.
        ActivityController<PlayLauncherActivity> launcher = Robolectric.buildActivity(PlayLauncherActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The cast is unchecked; the assignment from controller.get() holds only when the routed
        // class is MainActivity or a subclass of it.
        @SuppressWarnings("unchecked")
        Class<? extends MainActivity> target = (Class<? extends MainActivity>) classOf(next);
        // Only create runs here, so grant can replace appAccess before the start and resume
        // callbacks run. Passing the recorded intent gives the activity the launcher's extras.
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(target, next).create();
        MainActivity a = controller.get();
        if (lease) grant(a, answerMs);
        // No saved state is passed to postCreate. visible attaches the window, so the activity
        // shows up in roots() and in find.
        controller.start().postCreate(null).resume().visible();
        launcher.get();
        return a;
    }

    /**
     * Resolves the intent's explicit component class. An unknown class becomes an AssertionError,
     * so the test fails instead of erroring out.
     */
    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Replaces the activation service with a test answer that grants a lease. */
    static void grant(MainActivity a, long answerMs) {
        // The Store wraps the activity's private "app_access" preferences with DeviceCryptography.
        // Tests later reuse a.appAccess.store to save and reload leases.
        AppAccess.Store store = new AppAccess.Store(a.getSharedPreferences("app_access", Activity.MODE_PRIVATE),
            new CredentialStore.DeviceCryptography());
        // The answer ignores path and payload. It returns an active lease with serverTime now in
        // seconds, an offline window 48 * 3600 = 172800 seconds long, and expires 0, a value
        // accept and validOffline take in AppAccessTest.
        a.appAccess = new AppAccess(a, store, true, (path, payload, token) -> {
            // The delay runs on whatever thread calls the transport, so settle and until must let
            // real time pass for the answer to arrive.
            sleep(answerMs);
            long now = System.currentTimeMillis() / 1000;
            return new JSONObject().put("token", "test-token").put("active", true).put("serverTime", now)
                .put("offlineUntil", now + 48 * 3600).put("expires", 0);
        });
        // The token is set directly as well, to the same value the granting answer returns.
        a.appAccess.token = "test-token";
    }

    /** Runs the main looper, with real time passing for background work, for about ms milliseconds. */
    static void settle(long ms) {
        // The loop runs the looper, then sleeps 20 ms, until the deadline passes; for ms = 50 that
        // is about three passes. The last idle after the loop runs anything posted during the
        // final sleep.
        long realEnd = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < realEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after the time limit. */
    static void until(BooleanSupplier condition, long ms, String what) {
        // The condition is checked after each idle and before the deadline test. A condition that
        // already holds returns after one pass, and the last pass past the deadline still gets its
        // chance.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the interruption is not lost; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /** Every text shown in the view tree, joined by newlines. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree, so hidden texts never
        // match. Collection is depth-first, with a parent's text before its children's.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static String screen(Activity a) {
        // The decor view covers only the activity's own window; dialogs and popups are separate
        // roots that everything() reads.
        return texts(a.getWindow().getDecorView());
    }

    /**
     * The visible view whose text or hint equals text (or, failing that, contains it), searched from
     * the top-most window down, as a user sees a dialog over the screen.
     */
    static View find(String text) {
        return find(text, TextView.class);
    }

    static View find(String text, Class<? extends TextView> kind) {
        java.util.List<View> roots = roots();
        // Windows are tried from the last root back to the first. Each window gets an exact pass,
        // then a contains pass, so "Connect" picks a view showing exactly that over one showing a
        // longer text. A partial match in an upper window still wins over an exact one below it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View hit = find(roots.get(i), text, kind, true);
            if (hit == null) hit = find(roots.get(i), text, kind, false);
            if (hit != null) return hit;
        }
        return null;
    }

    private static View find(View view, String text, Class<? extends TextView> kind, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (kind.isInstance(view)) {
            String shown = String.valueOf(((TextView) view).getText());
            String hint = String.valueOf(((TextView) view).getHint());
            // The search is depth-first and returns the first hit. Text and hint are both
            // compared, so an empty field is found by its hint.
            if (exact ? shown.equals(text) || hint.equals(text) : shown.contains(text) || hint.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text, kind, exact);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Root views of every window on screen, top-most last (activities, dialogs, popups). */
    static java.util.List<View> roots() {
        // The order of the roots follows getViewRootNames.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        java.util.List<View> views = new java.util.ArrayList<>();
        for (String name : windows.getViewRootNames()) views.add(windows.getRootView(name));
        return views;
    }

    /** Every text in every window. */
    static String everything() {
        StringBuilder out = new StringBuilder();
        // click and type put this dump of every window's text in their failure messages.
        for (View root : roots()) collect(root, out);
        return out.toString();
    }

    /** Clicks the view showing text (or its nearest clickable parent), then lets the looper run. */
    static void click(String text) {
        // When the matching view is not clickable, the search climbs its parents to the nearest
        // clickable one, so a label inside a row clicks the row. If none is clickable, the top of
        // the tree gets the click.
        View view = find(text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\" in:\n" + everything());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Running the looper after the click lets posted work, such as showing a dialog, happen
        // before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose text or hint is label. */
    static void type(String label, String value) {
        // Only EditText views are searched, so a plain label with the same text is never chosen.
        // setText replaces the field's content, and no looper pass follows.
        View view = find(label, android.widget.EditText.class);
        if (view == null) throw new AssertionError("no field \"" + label + "\" in:\n" + everything());
        ((android.widget.EditText) view).setText(value);
    }

    /** Adds the stand-in Xtream Codes account through "Add your own provider", as a new TV user does. */
    static void connect(MainActivity a) {
        // Each wait allows 30 seconds. The final wait needs exactly 8 channels in the guide, not
        // merely some.
        until(() -> find("Add your own provider") != null, 30000, "the sign-in screen");
        click("Add your own provider");
        type("Server, e.g. http://provider.example:8080", PROVIDER);
        type("Username", "alice");
        type("Password", "wonderland");
        click("Connect");
        until(() -> a.guide != null && a.guide.channels.size() == 8, 30000, "the Live TV guide");
    }

    /** Presses and releases a key on the focused window, as a remote control does. */
    static void key(Activity a, int keyCode) {
        // Key events go to the last root, the newest window, and fall back to the activity's decor
        // view when no root exists.
        View root = roots().isEmpty() ? a.getWindow().getDecorView() : roots().get(roots().size() - 1);
        // Both ACTION_DOWN and ACTION_UP are sent, so handlers that act on either one fire, and
        // the looper then runs their posted work.
        root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a PNG of the activity's window, as a user sees it. */
    static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, and a view that has not been laid
        // out measures 0x0, so each side is raised to at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target/screens when it is
        // missing. The quality argument has no effect on lossless PNG.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
