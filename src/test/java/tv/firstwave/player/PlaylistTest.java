/*
 * Adds and manages provider accounts and M3U playlists through the phone and TV interfaces,
 * finding views by their text or hint. top searches the windows from the top-most down and prefers
 * an exact match over a partial one; click taps the matching list row through its AdapterView, or
 * else the nearest clickable ancestor, then lets the UI settle. account writes saved playlists
 * straight into the store so tests start from known accounts, and the User-Agent test runs a local
 * HttpServer that records the header each download sends.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Xtream Codes accounts and M3U playlists, added and managed as a user does, against the
 * provider stand-in. Native graphics, so that the phone's channel list lays out its rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistTest {
    /**
     * Playlist address on App.PROVIDER with the query the test accounts use; it is also part of
     * the cache key read later.
     */
    static final String M3U = App.PROVIDER + "/get.php?username=alice&password=wonderland&type=m3u_plus";
    /**
     * Shared wait limit, in milliseconds, for loads and connections.
     */
    static final long WAIT = 30000;
    /**
     * Hints of the server and playlist-address fields, found with top(..., true).
     */
    static final String SERVER = "Server, e.g. http://provider.example:8080", URL = "Playlist address (http or https)";

    /** The view showing text (or, for a field, its hint), searched from the top-most window down. */
    static View top(String text, boolean field) {
        List<View> roots = App.roots();
        // Exact matches in every window are tried before partial ones, so a short label cannot hit
        // a longer text in a higher window; windows are walked from the end of roots, taken as the
        // top-most.
        for (int exact = 1; exact >= 0; exact--)
            for (int i = roots.size() - 1; i >= 0; i--) {
                View hit = hit(roots.get(i), text, exact == 1, field);
                if (hit != null) return hit;
            }
        // Fails with the text of every window, to show what was on screen.
        throw new AssertionError("no \"" + text + "\" in:\n" + App.everything());
    }

    static View hit(View view, String text, boolean exact, boolean field) {
        // A hidden view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && (!field || view instanceof EditText)) {
            // Fields are matched on their hint; String.valueOf turns a null hint into the text
            // null instead of throwing.
            String shown = String.valueOf(field ? ((TextView) view).getHint() : ((TextView) view).getText());
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = hit(((ViewGroup) view).getChildAt(i), text, exact, field);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Taps the row, list item or button showing text in the top-most window that has it. */
    static void click(String text) {
        View view = top(text, false);
        // Walks up from the text view; if an ancestor sits directly in an AdapterView,
        // performItemClick is used so the list's item listener runs.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent())
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int at = list.getPositionForView(row);
                list.performItemClick(row, at, list.getItemIdAtPosition(at));
                App.settle(30);
                return;
            }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        App.settle(30);
    }

    static void type(String hint, String value) { ((EditText) top(hint, true)).setText(value); }

    /** The text box of the top-most dialog (rename, User-Agent). */
    static EditText field() {
        List<View> roots = App.roots();
        // Takes the last root as the top-most dialog and returns null if it holds no EditText.
        return (EditText) hitEdit(roots.get(roots.size() - 1));
    }

    static View hitEdit(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = hitEdit(((ViewGroup) view).getChildAt(i));
                if (hit != null) return hit;
            }
        return null;
    }

    static void waitFor(String text) {
        try {
            // Rethrows with the screen text appended so a timeout shows what was showing.
            App.until(() -> App.everything().contains(text), WAIT, text);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in:\n" + App.everything());
        }
    }

    static void xtreamForm(String password) {
        type(SERVER, App.PROVIDER); type("Username", "alice"); type("Password", password);
    }

    static void account(MainActivity a, String name, String type) throws Exception {
        // Spaces in the name become dashes for the id, e.g. My TV gives My-TV, which the tests
        // then pass to useSaved and find.
        JSONObject account = new JSONObject().put("id", name.replace(' ', '-')).put("name", name).put("type", type);
        // M3U accounts carry only the playlist URL; the other type carries host, username and
        // password.
        account = type.equals("m3u") ? account.put("url", M3U) : account.put("host", App.PROVIDER).put("username", "alice").put("password", "wonderland");
        a.playlistManager.store.save(account);
    }

    /** Phone: Saved playlists on the sign-in screen, then the named playlist. */
    static void useSaved(MainActivity a, String name, String id) {
        waitFor("Saved playlists");
        click("Saved playlists"); click(name);
        // Waits until the chosen playlist is active with all eight items loaded.
        App.until(() -> a.activePlaylistId.equals(id) && a.items.length() == 8, WAIT, name + " connected");
    }

    /** TV: from the Live TV guide to the sidebar's Settings with the remote. */
    static void tvSettings(MainActivity a) {
        // Three lefts reach the sidebar from the guide and eight downs its Settings entry, so this
        // depends on the sidebar order.
        for (int i = 0; i < 3; i++) App.key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 8; i++) App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("Saved login");
    }

    @Test
    public void tvAddsAnXtreamAccountOnlyWithTheRightPassword() throws Exception {
        MainActivity a = App.launch(true, true);
        waitFor("Add your own provider");
        click("Add your own provider");
        xtreamForm("wrong");
        click("Connect");
        // A rejected password shows the error and saves no account.
        waitFor("Could not connect to 127.0.0.1");
        assertTrue(App.everything().contains("The provider did not accept this username and password."));
        assertEquals(0, a.playlistManager.store.accounts().length());
        click("Edit connection");
        type("Password", "wonderland");
        click("Connect");
        // A successful connect stores the account and makes it active.
        App.until(() -> a.guide != null && a.items.length() == 8, WAIT, "the Live TV guide");
        assertEquals("alice", a.playlistManager.store.find(a.activePlaylistId).getString("username"));
        assertFalse(a.isM3u());
    }

    @Test
    public void phoneShowsTheChannelsOfAnAddedAccount() throws Exception {
        MainActivity a = App.launch(false, true);
        waitFor("Add your provider");
        click("Add your provider");
        xtreamForm("wonderland");
        click("Connect");
        waitFor("8 items");
        waitFor("First News");
        assertEquals(1, a.playlistManager.store.accounts().length());
    }

    @Test
    public void m3uChannelsArriveGroupedAndItsGuideIsListed() {
        MainActivity a = App.launch(false, true);
        waitFor("Add your provider");
        click("Add your provider");
        click("M3U playlist URL");
        type(URL, M3U);
        click("Connect");
        waitFor("8 items");
        assertTrue(a.isM3u());
        // The ✓ mark prefixes the active playlist, and an unnamed M3U playlist is listed by its
        // host.
        click("Settings"); click("Playlists"); click("✓  127.0.0.1"); click("Playlist settings"); click("Manage groups");
        String groups = App.everything();
        // Groups are listed one per line in the playlist's order.
        assertTrue(groups, groups.contains("News\nSports\nKids"));
        App.key(a, KeyEvent.KEYCODE_BACK);
        click("EPG sources"); click("Guides found in playlist · 1");
        waitFor("Guide 1 · 127.0.0.1/xmltv.php");
    }

    @Test
    public void savedPlaylistsSwitchRenameEditAndRemove() throws Exception {
        MainActivity a = App.launch(false, true);
        account(a, "Alice TV", "xtream");
        account(a, "Alice list", "m3u");
        useSaved(a, "Alice TV", "Alice-TV");
        click("Settings"); click("Playlists"); click("Alice list"); click("Use this playlist");
        App.until(() -> a.isM3u() && a.activePlaylistId.equals("Alice-list"), WAIT, "the M3U playlist");
        click("Settings"); click("Playlists"); click("✓  Alice list"); click("Rename playlist");
        field().setText("Wonderland");
        click("Save");
        assertEquals("Wonderland", a.playlistManager.store.find("Alice-list").getString("name"));
        click("Edit connection");
        // Edit connection fills the field with the stored URL.
        assertEquals(M3U, ((EditText) top(URL, true)).getText().toString());
        type("Name (optional)", "Edited");
        click("Connect");
        // The settings dialog closes once the edited playlist connects.
        App.until(() -> !a.settingsDialog.isShowing(), WAIT, "the edited playlist connected");
        assertEquals("Edited", a.playlistManager.store.find("Alice-list").getString("name"));
        click("Settings"); click("Playlists"); click("Alice TV"); click("Remove playlist"); click("Remove");
        assertNull(a.playlistManager.store.find("Alice-TV"));
        // The removed playlist leaves the shown list as well as the store.
        assertFalse(App.everything().contains("Alice TV"));
        // Deleting the active playlist signs out to the add-provider screen with no accounts left.
        click("✓  Edited"); click("Playlist settings"); click("Delete playlist / sign out"); click("Remove");
        waitFor("Add your provider");
        assertEquals(0, a.playlistManager.store.accounts().length());
        assertFalse(a.isM3u());
    }

    @Test
    public void theOnAppStartPlaylistIsConnectedAgainAndUpdateReloadsIt() throws Exception {
        MainActivity a = App.launch(false, true);
        account(a, "Alice TV", "xtream");
        account(a, "Alice list", "m3u");
        useSaved(a, "Alice TV", "Alice-TV");
        click("Settings"); click("Playlists"); click("On app start"); click("Alice list");
        waitFor("On app start\nAlice list");
        // A second launch connects the On app start playlist rather than the one used last.
        MainActivity b = App.launch(false, true);
        App.until(() -> b.isM3u() && b.activePlaylistId.equals("Alice-list") && b.items.length() == 8, WAIT, "the start playlist");
        // Reads when the playlist download was cached.
        long saved = b.providerCache.readEntry("playlist:Alice-list", "m3u:" + M3U, Long.MAX_VALUE).savedAt;
        // A short sleep lets the next save time be strictly later.
        App.sleep(5);
        click("Settings"); click("Playlists"); click("✓  Alice list"); click("Update playlist");
        App.until(() -> b.providerCache.readEntry("playlist:Alice-list", "m3u:" + M3U, Long.MAX_VALUE).savedAt > saved, WAIT, "a new download");
    }

    @Test
    public void savedLoginPageForgetsTheSavedLogin() throws Exception {
        MainActivity a = App.launch(true, true);
        account(a, "Alice TV", "xtream");
        waitFor("Saved playlists");
        click("Saved playlists"); click("Alice TV");
        App.until(() -> a.guide != null && a.items.length() == 8, WAIT, "the Live TV guide");
        tvSettings(a);
        click("Saved login");
        waitFor("Your account is remembered securely");
        click("Forget saved login");
        // Forgetting removes the stored account while this session's username stays.
        assertEquals("Saved login removed. This session stays signed in.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.playlistManager.store.accounts().length());
        assertEquals("alice", a.username);
    }

    @Test
    public void anEmptyServerOrUrlIsRefused() throws Exception {
        MainActivity a = App.launch(false, true);
        waitFor("Add your provider");
        click("Add your provider");
        click("Connect");
        // An empty server is refused with a toast, and so is an empty playlist address below.
        assertEquals("Enter the server address, e.g. http://provider.example:8080", ShadowToast.getTextOfLatestToast());
        click("M3U playlist URL");
        click("Connect");
        assertEquals("Enter a valid HTTP or HTTPS playlist address", ShadowToast.getTextOfLatestToast());
        // The dialog stays open and nothing is saved.
        assertTrue(a.playlistManager.dialog.isShowing());
        assertEquals(0, a.playlistManager.store.accounts().length());
    }

    /** The general User-Agent, then the playlist's own, reach the provider when the playlist updates. */
    @Test
    public void userAgentSettingsReachTheProvider() throws Exception {
        AtomicReference<String> agent = new AtomicReference<>();
        byte[] list = ("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Agent News\n" + App.PROVIDER + "/live/alice/wonderland/1001.ts\n").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below for the playlist URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the latest User-Agent header and answers every path with the one-channel
        // playlist.
        server.createContext("/", x -> { agent.set(x.getRequestHeaders().getFirst("User-Agent")); x.sendResponseHeaders(200, list.length); x.getResponseBody().write(list); x.close(); });
        server.start();
        try {
            MainActivity a = App.launch(true, true);
            waitFor("Add your own provider");
            click("Add your own provider"); click("M3U playlist URL");
            type(URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u");
            click("Connect");
            App.until(() -> a.guide != null && a.items.length() == 1, WAIT, "the playlist");
            // With nothing set, the app's default User-Agent is sent.
            assertEquals("SidekickPlayer/1.0.7-preview", agent.get());
            tvSettings(a);
            click("General"); click("User-Agent");
            field().setText("AliceBox/2.0");
            click("Save");
            App.key(a, KeyEvent.KEYCODE_BACK);
            click("Playlists"); click("✓  127.0.0.1"); click("Update playlist");
            // Update playlist downloads again, now with the general User-Agent.
            App.until(() -> "AliceBox/2.0".equals(agent.get()), WAIT, "the general User-Agent");
            tvSettings(a);
            click("Playlists"); click("✓  127.0.0.1"); click("Playlist settings"); click("User-Agent");
            field().setText("AliceList/3.0");
            click("Save"); click("Update playlist");
            // A playlist's own User-Agent takes over from the general one.
            App.until(() -> "AliceList/3.0".equals(agent.get()), WAIT, "the playlist User-Agent");
        } finally {
            // Stops the server at once, even when an assertion fails.
            server.stop(0);
        }
    }
}
