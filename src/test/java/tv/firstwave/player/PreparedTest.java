/*
 * Drives library preparation end to end through the UI in a launched MainActivity, with browse
 * calls routed through a wrapper around PreparedBrowse.post that records each as "action request
 * -> outcome". connect installs that wrapper. toggle flips the opt-in switch from Settings, and
 * prepare follows it with a playlist update so the session's first 202 answer is met early. Each
 * test then opens sections with open, which waits for loading to finish and lets the main looper
 * run, and asserts on preparedSection, the library's entries and totals, the recorded calls and
 * cached artwork. manyMovies swaps in a synthetic 280-title Movies catalogue for the
 * profile-thinning test.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Library preparation, step by step, against the browse stand-in (a new session answers 202 first). */
@RunWith(RobolectricTestRunner.class)
public class PreparedTest {
    /** Browse calls as "action request -> outcome", and the token the last close carried. */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written by the transport on each close call and read by the opt-out test, so it is volatile.
     */
    volatile String closed;
    /** When set, Movies pages come from 280 titles, the last 10 of each page in group 12, which the kid may not see. */
    volatile boolean manyMovies;

    @Test
    public void optInPageTurnsPreparationOn() {
        // From the first screen, one press left and eight presses down, then centre, reach the
        // entry from which the Library preparation page can be clicked.
        MainActivity a = connect();
        App.key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 8; i++) App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        App.click("Library preparation");
        Switch toggle = (Switch) App.find("Prepare my library");
        assertFalse(toggle.isChecked());
        assertFalse(a.prepared.active());
        App.click("Prepare my library");
        String account = a.prepared.account();
        // Turning the switch on stores the choice and a preparation time, both keyed by the
        // account.
        assertTrue(a.prefs.getBoolean("libraryPreparationChoice:" + account, false));
        assertTrue(a.prefs.getLong("libraryPreparedAt:" + account, 0) > 0);
        assertTrue(a.prepared.active());
        assertTrue(App.everything(), App.find("Prepared ") != null);
        // Preparing again raises the stored pages revision from 0 to 1.
        App.click("Prepare again");
        assertEquals(1, a.prefs.getLong("preparedPagesRevision:" + account, 0));
    }

    @Test
    public void preparingFallsBackToNormalLoadingAndRetriesLater() {
        MainActivity a = connect();
        // Movies is opened before the opt-in, so only Shows meets the first preparation.
        open(a, "Movies");
        toggle(a);
        open(a, "Shows");
        // A new session answers 202 first, so the limit-1 probe for series is recorded as
        // Preparing.
        assertTrue(calls.toString(), calls.contains("catalog {\"limit\":1,\"kind\":\"series\"} -> Preparing"));
        assertEquals("", a.preparedSection);
        // The fallback loads Shows normally: no prepared section, two entries, and preparation
        // paused.
        assertEquals(2, a.library.entries.size());
        assertFalse(a.prepared.active());
        // The normally loaded catalogue still has its posters warmed.
        App.until(() -> a.navigationWarmup.warmed.stream().anyMatch(k -> k.startsWith("art:Shows:")), 5000, "the Shows posters");
        // Past the 120 s pause, Movies is served from prepared pages with a page total of 5.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        open(a, "Movies");
        assertEquals("Movies", a.preparedSection);
        assertEquals(5, a.library.pageTotal);
    }

    @Test
    public void liveTvMoviesAndShowsBrowseThePreparedPagesWithArtwork() {
        MainActivity a = prepare(connect());
        // Updating again after prepare loads Live TV through the prepared live catalogue, which is
        // expected to report 8 channels.
        update(a);
        assertTrue(calls.toString(), calls.contains("catalog {\"offset\":0,\"limit\":200,\"revision\":\"\",\"kind\":\"live\"} -> 8"));
        App.until(() -> stored(a, "/images/logo/1001.png", "logo"), 10000, "a channel logo");
        // Motor TV has no guide id: the prepared guide (whose "" means every channel) is not asked for it.
        App.until(() -> a.guide.epgFetched.containsKey("1006"), 10000, "Motor TV's guide");
        assertTrue(a.guide.epg.get("1006").isEmpty());
        open(a, "Movies");
        assertEquals("Movies", a.preparedSection);
        assertEquals(5, a.library.entries.size());
        // The Movies request asks for the first page of 140 titles with sort 2, an empty query and
        // grouping off.
        assertTrue(calls.toString(), calls.contains("catalog {\"offset\":0,\"limit\":140,\"sort\":2,\"query\":\"\",\"group\":false,\"kind\":\"vod\"} -> 5"));
        App.until(() -> stored(a, "/images/poster/2001.png", "poster"), 10000, "the first poster");
        open(a, "Shows");
        assertEquals("Shows", a.preparedSection);
        assertEquals(2, a.library.pageTotal);
    }

    @Test
    public void pastAPageThatTheProfileThinnedComesTheNextPage() throws Exception {
        MainActivity a = prepare(connect());
        manyMovies = true;
        // The kid may see only group 11 for vod, so each synthetic page of 140 keeps its first 130
        // titles and hides the last 10.
        a.profiles.save(new JSONArray("[{\"id\":\"kid\",\"name\":\"Kid\"}]"));
        a.profiles.active = "kid";
        a.prefs.edit().putString(a.profiles.groupsKey("kid", "vod"), "[\"11\"]").commit();
        open(a, "Movies");
        assertEquals(130, a.library.entries.size());
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Index 129 is the last visible title of page one. Moving right from there must load the
        // page at offset 140 and select its first title.
        a.library.movePrepared(129);
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.until(() -> !a.library.pageLoading && a.library.pageOffset == 140, 10000, "the second page");
        assertEquals("Title 140", a.library.selected().optString("name"));
    }

    @Test
    public void titleOpenedFromHomeAnchorsThePagedLibrary() {
        MainActivity a = prepare(connect());
        open(a, "Home");
        HomeScreen home = (HomeScreen) find(a.getWindow().getDecorView(), HomeScreen.class);
        // later runs the main looper on each poll, so Home's timers can build the lanes while the
        // test waits.
        App.until(() -> { later(50); return !home.lanes.isEmpty(); }, 10000, "Home lanes");
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The id is read from the Home selection before it opens, so it can be matched against the
        // catalogue request and the library selection.
        String id = home.selected().item.optString("stream_id");
        App.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        App.until(() -> a.library != null && a.library.selected() != null, 10000, "the Movies library");
        assertEquals("Movies", a.preparedSection);
        // The calls are joined into one string so the anchor can be found in any request,
        // whichever position it holds.
        assertTrue(calls.toString(), String.join("\n", calls).contains("\"anchor\":\"" + id + "\""));
        assertEquals(id, a.library.selected().optString("stream_id"));
        assertEquals(1, a.library.mode);
        assertEquals("", a.pendingMovieId);
    }

    @Test
    public void optingOutClosesTheSessionAndNormalLoadingReturns() {
        MainActivity a = prepare(connect());
        open(a, "Movies");
        assertEquals("Movies", a.preparedSection);
        String session = a.prepared.session;
        toggle(a);
        App.until(() -> calls.contains("close {} -> ok"), 10000, "the session to close");
        // The close carries the session token that was active before the opt-out.
        assertEquals(session, closed);
        assertFalse(a.prepared.active());
        // Clearing the calls first means any catalogue call seen below comes from opening Shows.
        calls.clear();
        open(a, "Shows");
        assertEquals("", a.preparedSection);
        assertEquals(2, a.library.entries.size());
        assertTrue(calls.toString(), calls.stream().noneMatch(c -> c.startsWith("catalog")));
    }

    @Test
    public void warmupFetchesTheOtherSectionsPageAndPostersOncePerScope() {
        MainActivity a = prepare(connect());
        // Live TV warms both library sections: the page holding the saved position, then its posters.
        App.until(() -> stored(a, "/images/cover/3001.png", "poster") && stored(a, "/images/poster/2001.png", "poster"), 10000, "posters of both sections");
        assertTrue(calls.toString(), calls.contains("catalog {\"offset\":0,\"limit\":140,\"sort\":0,\"query\":\"\",\"group\":false,\"kind\":\"series\"} -> 2"));
        assertEquals(2, pagesWarmed(a));
        open(a, "Movies");
        open(a, "Shows");
        assertEquals("Shows", a.preparedSection);
        assertEquals(2, pagesWarmed(a));
        // Opening both sections adds no warmed page, and the series kind appears in exactly two
        // recorded requests.
        assertEquals(calls.toString(), 2, calls.stream().filter(c -> c.contains("\"kind\":\"series\"")).count());
    }

    // ---------------------------------------------------------------- helpers

    /** Connects the stand-in account on TV, behind the licence check, and records browse calls from then on. */
    MainActivity connect() {
        // App.connect runs before the wrapper is installed, so calls are recorded only from here
        // on.
        MainActivity a = App.launch(true, true);
        App.connect(a);
        a.prepared = new PreparedBrowse(a, (action, data, token) -> {
            String call = action + " " + data + " -> ";
            if (action.equals("close")) closed = token;
            // The synthetic branch returns before the recording code below, so these Movies pages
            // never appear in calls.
            if (manyMovies && action.equals("catalog") && data.optInt("limit") == 140 && data.optString("kind").equals("vod")) {
                JSONArray items = new JSONArray();
                for (int i = data.optInt("offset"); i < data.optInt("offset") + 140; i++)
                    items.put(new JSONObject().put("stream_id", i).put("name", "Title " + i).put("category_id", i % 140 < 130 ? "11" : "12"));
                return new JSONObject().put("items", items).put("total", 280).put("offset", data.optInt("offset"));
            }
            try {
                JSONObject result = PreparedBrowse.post(action, data, token);
                calls.add(call + (action.equals("catalog") ? result.optString("total") : "ok"));
                return result;
            } catch (PreparedBrowse.Preparing preparing) {
                calls.add(call + "Preparing");
                throw preparing;
            }
        });
        return a;
    }

    /** Flips the switch on the Library preparation page, as a user does from the sidebar's Settings. */
    static void toggle(MainActivity a) {
        a.settings();
        App.click("Library preparation");
        App.click("Prepare my library");
        // Dismissing the dialog returns to the screen the test was on, and settling lets the
        // switch's effects run.
        a.settingsDialog.dismiss();
        App.settle(100);
    }

    /** Opts in, then updates the playlist: its Live TV load (or a guide call) meets the session's first preparation (202). */
    static MainActivity prepare(MainActivity a) {
        toggle(a);
        update(a);
        return a;
    }

    /** Settings, Playlists, Update active playlist. */
    static void update(MainActivity a) {
        a.settings();
        App.click("Playlists");
        App.click("Update active playlist");
        // The guide is expected to hold 8 channels once the update finishes, and the wait allows
        // up to 20 s.
        App.until(() -> a.guide != null && a.guide.channels.size() == 8, 20000, "the updated guide");
    }

    static long pagesWarmed(MainActivity a) {
        // The warmed keys are counted while jobsLock is held.
        synchronized (a.navigationWarmup.jobsLock) {
            return a.navigationWarmup.warmed.stream().filter(k -> k.startsWith("page:")).count();
        }
    }

    static boolean stored(MainActivity a, String path, String size) {
        try {
            // A miss returns false. An exception becomes an AssertionError, so the helper can be
            // used inside App.until conditions without a throws clause.
            return a.prepared.images.read(a.prepared.account(), App.PROVIDER + path, size) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Switches section and waits for its screen, letting its short UI timers run. */
    static void open(MainActivity a, String section) {
        a.switchSection(section);
        // Home has no library, so only the loading flag is awaited there. Other sections also need
        // the library shown for that section with no page still loading.
        App.until(() -> !a.loading && (section.equals("Home") || a.library != null && a.section.equals(section) && !a.library.pageLoading), 20000, section);
        App.settle(300);
        later(100);
    }

    static void later(long ms) {
        // Idling the main looper for the given time lets posted UI callbacks due within that time
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    static View find(View view, Class<?> type) {
        return find(view, type, null);
    }

    /** The first view of the type (with the hint, if given) in the tree. */
    static View find(View view, Class<?> type, String hint) {
        // A hint is compared through a cast to EditText, so a hint can be given only when the type
        // is EditText or a subclass of it.
        if (type.isInstance(view) && (hint == null || hint.contentEquals(((EditText) view).getHint()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first, so the first match in child order is returned.
                View hit = find(((ViewGroup) view).getChildAt(i), type, hint);
                if (hit != null) return hit;
            }
        return null;
    }
}
