/*
 * Robolectric tests that drive the TV Home screen with simulated remote keys, plus static helpers
 * that VodTest and SearchTest reuse. connect launches and waits for Live TV, home walks the
 * sidebar to Home and waits until its lanes are built, and toLane steps focus into a named lane.
 * Every helper that presses, clicks or waits ends in pass, which advances the main looper's
 * virtual clock and real time together, so UI callbacks and background downloads both progress.
 * until polls a condition against a 90 second wall-clock deadline and dumps App.everything() on
 * timeout. The last two tests call HomeCatalog and ArtworkCache directly, without any screen.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** TV Home, with the remote-control helpers that VodTest and SearchTest share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * Remote keys by name; OK is sent as KEYCODE_ENTER, not DPAD_CENTER.
     */
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, UP = KeyEvent.KEYCODE_DPAD_UP,
        DOWN = KeyEvent.KEYCODE_DPAD_DOWN, OK = KeyEvent.KEYCODE_ENTER, BACK = KeyEvent.KEYCODE_BACK, MENU = KeyEvent.KEYCODE_MENU;

    /** Starts the TV app behind the licence check and adds the stand-in account as a new user does. */
    static MainActivity connect() {
        MainActivity a = App.launch(true, true);
        App.connect(a);
        // connect always lands on Live TV, so later helpers can start from the guide's sidebar.
        until(() -> a.guide.isShown(), "Live TV");
        return a;
    }

    /** Goes to Home through the sidebar and waits for its lanes. */
    static HomeScreen home(MainActivity a) {
        open(a, "Home");
        // The cast inside the lambda only runs after the instanceof check passes, because &&
        // short-circuits.
        until(() -> focused(a) instanceof HomeScreen && built((HomeScreen) focused(a)), "Home lanes");
        return (HomeScreen) focused(a);
    }

    /**
     * Built means no fetch, no pending rebuild, no build in progress and at least one lane, so
     * waiting on it for an account with an empty catalog would time out.
     */
    static boolean built(HomeScreen h) {
        return !h.fetching && !h.dirty && !h.building && !h.lanes.isEmpty();
    }

    /** Moves to the sidebar (Back out of details or full screen first), to its entry label, and presses OK. */
    static void open(MainActivity a, String label) {
        // A label missing from SidebarLayout.LABELS gives -1, which the assertEquals below
        // rejects.
        int target = Arrays.asList(SidebarLayout.LABELS).indexOf(label);
        // Up to eight presses: BACK while the library is in a nonzero mode or the guide is full
        // screen, LEFT otherwise, until a screen reports its sidebar index. && binds tighter than
        // ||, and the ?: applies to the whole condition.
        for (int i = 0; i < 8 && nav(a) < 0; i++) key(a.library != null && a.library.mode > 0 || a.guide != null && a.guide.full ? BACK : LEFT);
        assertTrue("no sidebar on " + focused(a), nav(a) >= 0);
        // Each direction is capped at eight steps; the assertEquals catches a target further away
        // or a key the sidebar ignored.
        for (int i = 0; i < 8 && nav(a) < target; i++) key(DOWN);
        for (int i = 0; i < 8 && nav(a) > target; i++) key(UP);
        assertEquals(target, nav(a));
        key(OK);
    }

    /**
     * Returns the sidebar index only when the focused screen's zone is 0, and for the library only
     * in mode 0; -1 means the sidebar is not focused yet.
     */
    static int nav(MainActivity a) {
        View v = focused(a);
        if (v instanceof HomeScreen) return ((HomeScreen) v).zone == 0 ? ((HomeScreen) v).nav : -1;
        if (v instanceof VodLibrary) return ((VodLibrary) v).zone == 0 && ((VodLibrary) v).mode == 0 ? ((VodLibrary) v).navIndex : -1;
        if (v instanceof LiveGuide) return ((LiveGuide) v).zone == 0 ? ((LiveGuide) v).navIndex : -1;
        return -1;
    }

    /**
     * Searches the activity's own decor view, so with a dialog open this still reports the screen
     * behind it.
     */
    static View focused(MainActivity a) { return a.getWindow().getDecorView().findFocus(); }

    /** Down from the hero into the lanes, then up or down to the lane with this title. */
    static HomeCatalog.Card toLane(MainActivity a, String title) {
        // Needs Home to be focused; any other focused view throws ClassCastException here.
        HomeScreen h = (HomeScreen) focused(a);
        int target = titles(h.lanes).indexOf(title);
        assertTrue(title, target >= 0);
        // Zone 0 is the sidebar; RIGHT leaves it for the hero.
        if (h.zone == 0) key(RIGHT);
        // At most three DOWN presses to get from the hero into the ROWS area before the row is
        // adjusted.
        for (int i = 0; i < 3 && h.focusArea != HomeScreen.ROWS; i++) key(DOWN);
        while (h.row < target) key(DOWN);
        while (h.row > target) key(UP);
        // Returns whatever card that lane has selected, at its current column.
        return h.selected();
    }

    static List<String> titles(List<HomeCatalog.Lane> lanes) {
        List<String> out = new ArrayList<>();
        for (HomeCatalog.Lane lane : lanes) out.add(lane.title);
        return out;
    }

    /** Presses keys on the top window; an arrow nobody takes moves the focus, as the view root does. */
    static void key(int... codes) {
        // Each code is sent as a down and an up event, then 60 ms pass before the next one.
        for (int code : codes) {
            View root = top();
            boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // Only the four arrows map to a focus direction; any other key gets 0 and never moves
            // focus here.
            int direction = code == DOWN ? View.FOCUS_DOWN : code == UP ? View.FOCUS_UP : code == LEFT ? View.FOCUS_LEFT : code == RIGHT ? View.FOCUS_RIGHT : 0;
            // Focus moves only when the screen did not handle the down event and something already
            // holds focus.
            View focus = root.findFocus(), next = handled || direction == 0 || focus == null ? null : focus.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
            pass(60);
        }
    }

    /**
     * Takes the last root App.roots() returns as the top window.
     */
    static View top() { List<View> roots = App.roots(); return roots.get(roots.size() - 1); }

    /**
     * Depth-first, parent before children; a view that is not VISIBLE hides its whole subtree, and
     * the first match wins.
     */
    static View view(View root, Predicate<View> wanted) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = view(((ViewGroup) root).getChildAt(i), wanted);
            if (hit != null) return hit;
        }
        return null;
    }

    static void type(String hint, String value) {
        // The field is found by its hint text, not by id.
        EditText field = (EditText) view(top(), v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        field.setText(value);
        // Puts the caret after the typed text.
        field.setSelection(value.length());
    }

    /** Clicks the view in the top window whose text is label. */
    static void press(String label) {
        // Exact text match on the first TextView in tree order, which includes buttons since they
        // extend TextView.
        View button = view(top(), v -> v instanceof TextView && label.equals(String.valueOf(((TextView) v).getText())));
        assertNotNull("no " + label + " in " + App.everything(), button);
        button.performClick();
        pass(60);
    }

    /** Picks the entry of the top dialog's list that starts with label. */
    static void choose(String label) {
        // Takes the first visible ListView in the top window and matches entries by prefix, so a
        // label can omit a trailing part of the entry.
        ListView list = (ListView) view(top(), v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(label)) { list.performItemClick(null, i, i); pass(60); return; }
        throw new AssertionError("no " + label + " in " + App.everything());
    }

    /** Moves the main looper's clock on by ms, letting at least as much real time pass for background work. */
    static void pass(long ms) {
        // Works in 20 ms steps, each idling the main looper 20 ms and sleeping 20 ms; pass(60) is
        // three steps, and pass(50) also runs three (0, 20, 40), rounding up.
        for (long done = 0; done < ms; done += 20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); App.sleep(20); }
    }

    static void until(BooleanSupplier condition, String what) {
        // The condition is checked before each pass(20), so one that already holds costs no time.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " in:\n" + App.everything());
            pass(20);
        }
    }

    /** The texts a drawn screen shows, read from its drawing. */
    static String drawn(View screen) {
        StringBuilder out = new StringBuilder();
        // The bitmap is at least 1 by 1 so a view not yet laid out still gets a canvas; only the
        // two drawText overloads below record text, in drawing order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { out.append(text).append('\n'); }
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { out.append(text, start, end).append('\n'); }
        };
        screen.draw(canvas);
        return out.toString();
    }

    @Test
    public void homeShowsLanesFromTheProviderWithPosters() {
        MainActivity a = connect();
        HomeScreen h = home(a);
        // With the provider's catalog and no history or favorites, only the three catalog lanes
        // appear, in this order.
        assertEquals(Arrays.asList("Live channels", "Recently added movies", "Recently updated shows"), titles(h.lanes));
        String hero = h.featured().item.optString("name"), shown = drawn(h);
        assertTrue(shown, shown.contains("FROM YOUR PLAYLIST") && shown.contains(hero) && shown.contains("Live channels"));
        HomeCatalog.Card card = toLane(a, "Recently added movies");
        // The poster is fetched asynchronously and stored in h.art under the card's poster URL.
        until(() -> h.art.get(h.poster(card)) != null, "the poster");
        shown = drawn(h);
        assertTrue(shown, shown.contains("Recently added movies") && shown.contains("Steel Horizon") && shown.contains("OK Open"));
    }

    @Test
    public void aTitleOpensItsDetails() {
        MainActivity a = connect();
        home(a);
        toLane(a, "Recently updated shows");
        // From the lane's first card RIGHT selects the next one, which is expected to be Fog
        // Valley.
        key(RIGHT, OK);
        until(() -> a.library != null && a.library.mode == 1, "the details");
        assertEquals("Shows", a.section);
        assertEquals("Fog Valley", a.library.selected().optString("name"));
    }

    @Test
    public void optionsAddATitleToMyListAndRemoveIt() {
        MainActivity a = connect();
        HomeScreen h = home(a);
        HomeCatalog.Card card = toLane(a, "Recently added movies");
        key(MENU);
        choose("Add to My list");
        // Adding triggers a rebuild, so the wait needs both the lane and a finished build.
        until(() -> built(h) && titles(h.lanes).contains("My list"), "the My list lane");
        assertTrue(a.favorites.contains(card.key));
        // The newly added title is the first card of My list.
        assertEquals(card.key, h.lanes.get(titles(h.lanes).indexOf("My list")).cards.get(0).key);
        toLane(a, "My list");
        key(MENU);
        choose("Remove from My list");
        // Removing the last favourite drops the My list lane entirely, since lanes are never shown
        // empty.
        until(() -> built(h) && !titles(h.lanes).contains("My list"), "My list to empty");
        assertFalse(a.favorites.contains(card.key));
    }

    @Test
    public void aPartlyWatchedMovieContinuesFromHome() {
        MainActivity a = connect();
        home(a);
        HomeCatalog.Card card = toLane(a, "Recently added movies");
        key(OK);
        until(() -> a.library != null && a.library.mode == 1, "the details");
        key(OK);
        until(() -> a.playbackReady, "playback");
        // About three seconds of playback; resume below accepts anything from 2500 ms to allow for
        // how often the position is saved.
        pass(3000);
        key(BACK);
        assertFalse(a.playing);
        long resume = a.prefs.getLong("resume:" + card.key, 0);
        assertTrue(resume >= 2500);
        HomeScreen h = home(a);
        // A saved resume point puts Continue watching ahead of every other lane, and the hero
        // offers to resume it.
        assertEquals("Continue watching", h.lanes.get(0).title);
        assertEquals(resume, h.lanes.get(0).cards.get(0).resume);
        assertEquals("Resume movie", h.primaryLabel(h.featured()));
        // home leaves focus on the sidebar, so RIGHT reaches the hero and OK presses its primary
        // action.
        key(RIGHT, OK);
        until(() -> a.playbackReady, "playback");
        assertEquals(card.key, a.playingKey);
        assertTrue(a.player.getCurrentPosition() >= resume);
    }

    @Test
    public void searchAndTheSidebarLeaveHome() {
        MainActivity a = connect();
        home(a);
        // From the sidebar RIGHT enters the hero and UP moves to the control that opens search.
        key(RIGHT, UP, OK);
        assertNotNull(a.activeSearch);
        assertTrue(a.activeSearch.dialog.isShowing());
        key(BACK);
        assertNull(a.activeSearch);
        open(a, "Movies");
        until(() -> a.library != null, "Movies");
        assertEquals("Movies", a.section);
    }

    @Test
    public void lanesAreNeverEmptyAndContinueWatchingComesFirst() throws Exception {
        // A private preferences file used only by this test, written with commit so build reads it
        // at once.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lanes", Context.MODE_PRIVATE);
        String acct = "http://p:alice";
        Map<String, JSONArray[]> catalogs = new HashMap<>();
        // No catalogs and no saved state give no lanes at all.
        assertTrue(HomeCatalog.build(acct, catalogs, prefs, (kind, item) -> true).isEmpty());
        catalogs.put("TV", new JSONArray[]{new JSONArray(), new JSONArray("[{stream_id:1,name:'One'},{stream_id:2,name:'Two'}]")});
        // Movies are ordered by their added value; stream 7 is rejected by the filter passed to
        // build further down.
        catalogs.put("Movies", new JSONArray[]{new JSONArray(), new JSONArray("[{stream_id:5,name:'Old',added:'1'},{stream_id:6,name:'New',added:'9'},{stream_id:7,name:'Kept out'}]")});
        catalogs.put("Shows", new JSONArray[]{new JSONArray(), new JSONArray("[{series_id:8,name:'Show'}]")});
        // The series (lastPlayed 2) was played after the movie (lastPlayed 1), so it leads
        // Continue watching; the favourite live:2 feeds My list and the recent entry feeds
        // Recently watched channels.
        prefs.edit().putLong("resume:" + acct + ":vod:5", 60000).putLong("duration:" + acct + ":vod:5", 90000).putLong("lastPlayed:" + acct + ":vod:5", 1)
            .putBoolean("seriesActive:" + acct + ":series:8", true).putLong("lastPlayed:" + acct + ":series:8", 2)
            .putStringSet("favorites", Set.of(acct + ":live:2")).putString("recent:" + acct, "[\"2\"]").commit();
        List<HomeCatalog.Lane> lanes = HomeCatalog.build(acct, catalogs, prefs, (kind, item) -> item.optInt("stream_id") != 7);
        List<String> titles = titles(lanes);
        for (HomeCatalog.Lane lane : lanes) assertFalse(lane.cards.isEmpty());
        assertEquals(Arrays.asList("Continue watching", "My list", "Recently watched channels", "Live channels", "Recently added movies", "Recently updated shows"), titles);
        HomeCatalog.Card show = lanes.get(0).cards.get(0), movie = lanes.get(0).cards.get(1);
        assertEquals(acct + ":series:8", show.key);
        assertEquals("series", show.item.getString("_kind"));
        assertEquals(60000, movie.resume);
        assertEquals(90000, movie.duration);
        // New (added 9) sorts before Old (added 1), and Kept out is filtered, leaving two cards.
        assertEquals("New", lanes.get(4).cards.get(0).item.getString("name"));
        assertEquals(2, lanes.get(4).cards.size());
        // Snapshot, encode and decode round trip: the saved Movies array keeps only the two shown
        // cards, and rebuilding from it gives the same lane titles.
        Map<String, JSONArray[]> saved = HomeCatalog.decode(HomeCatalog.encode(HomeCatalog.snapshot(lanes)));
        assertEquals(2, saved.get("Movies")[1].length());
        assertEquals(titles, titles(HomeCatalog.build(acct, saved, prefs, (kind, item) -> true)));
    }

    @Test
    public void artworkCallsBackOnceLaterAndNeverForWhatItHas() {
        ArtworkCache.Store store = new ArtworkCache.Store();
        // Two caches over one Store share its downloads and bitmaps.
        ArtworkCache first = new ArtworkCache(store), second = new ArtworkCache(store);
        String poster = App.PROVIDER + "/images/poster/2001.png", missing = App.PROVIDER + "/images/none.png";
        int[] calls = new int[4];
        first.request(poster, () -> calls[0]++);
        second.request(poster, () -> calls[1]++);
        first.request(missing, () -> calls[2]++);
        // An empty URL is never fetched and never calls back.
        first.request("", () -> calls[3]++);
        // No callback runs synchronously, even on the first request.
        assertEquals("[0, 0, 0, 0]", Arrays.toString(calls));
        // A failed download still calls back once, and both caches waiting on the same poster each
        // get their callback.
        until(() -> calls[0] == 1 && calls[1] == 1 && calls[2] == 1, "the downloads");
        assertNotNull(second.get(poster));
        assertNull(first.get(missing));
        // Asking again for something already loaded, or already failed, gives no further callback.
        first.request(poster, () -> calls[0]++);
        first.request(missing, () -> calls[2]++);
        ArtworkCache closed = new ArtworkCache(store);
        closed.request(App.PROVIDER + "/images/logo/1001.png", () -> calls[3]++);
        // Closing before the download ends suppresses that cache's callback, which is why calls[3]
        // stays 0.
        closed.close();
        until(store.loading::isEmpty, "the last download");
        assertEquals("[1, 1, 1, 0]", Arrays.toString(calls));
    }
}
