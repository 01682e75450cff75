/*
 * Checks the rules behind prepared browsing and navigation warm-up by driving a real
 * PreparedBrowse and NavigationWarmup inside a launched MainActivity, with a scripted answer
 * method as the browse transport. Every transport call appends "action token" to sent, so tests
 * count sessions and catalogue calls by prefix. The lifetime, failure, onSession and onCall fields
 * script how the next answers behave, and tests set them before the calls they affect. Each test
 * starts from optedIn, which waits for the config and the lease before it installs this transport
 * and turns preparation on.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules prepared browsing and the warm-up rest on, with a scripted browse transport. */
@RunWith(RobolectricTestRunner.class)
public class PreparedRulesTest {
    /** Actions sent, as "action token". */
    final List<String> sent = new ArrayList<>();
    /** Seconds until a new session expires; what other calls throw instead of answering; hooks run on each call. */
    long lifetime = 3600;
    Exception failure;
    Runnable onSession = () -> { }, onCall = () -> { };

    @Test
    public void pageKeysAndMemoryPageLimits() throws Exception {
        MainActivity a = optedIn();
        PreparedBrowse p = a.prepared;
        String scope = p.pageScope();
        // The two queries hold the same fields in a different insertion order, so equal memory
        // keys show that the key does not depend on field order.
        JSONObject query = new JSONObject().put("offset", 0).put("limit", 140).put("ids", new JSONArray().put("2")),
                reordered = new JSONObject().put("ids", new JSONArray().put("2")).put("limit", 140).put("offset", 0);
        assertEquals(p.memoryPageKey(scope, "Movies", query), p.memoryPageKey(scope, "Movies", reordered));
        assertNotEquals(p.memoryPageKey(scope, "Movies", query), p.memoryPageKey(scope, "Shows", query));
        // The copy through toString gives a separate object, so changing its offset to 140 leaves
        // query untouched for the lines that follow.
        assertNotEquals(p.pageKey("Movies", query), p.pageKey("Movies", new JSONObject(query.toString()).put("offset", 140)));

        // A page is fetched once, then served from memory; preparing again makes earlier pages unreachable.
        p.libraryPage("Movies", query);
        p.libraryPage("Movies", reordered);
        // Two page requests with equal keys cost one catalogue call, because the second one is
        // answered from memory.
        assertEquals(1, count("catalog"));
        // Invalidation moves to a new page scope, so the same query no longer matches its stored
        // key and must be fetched again.
        p.invalidatePages();
        assertNotEquals(scope, p.pageScope());
        p.libraryPage("Movies", query);
        assertEquals(2, count("catalog"));

        // At most 12 pages, least recently used out first; at most 3 MB; no page over 768 KB; 6 hours.
        p.reset();
        long now = System.currentTimeMillis();
        // Peeking offset 0 after each store keeps it the most recently used page, so the 13th
        // store evicts offset 1, not offset 0.
        for (int i = 0; i < 13; i++) {
            remember(p, i, "", now);
            p.peekLibraryPage("Movies", request(0));
        }
        // With 13 pages stored and a limit of 12, exactly one is evicted.
        assertEquals(12, p.memoryPages.size());
        assertNotNull(p.peekLibraryPage("Movies", request(0)));
        // Offset 1 was the least recently used page, so it is the one evicted.
        assertNull(p.peekLibraryPage("Movies", request(1)));
        p.reset();
        // Five pages with 175,000 characters of filler each cannot all fit under the byte limit,
        // and the assertions below expect four to remain.
        char[] big = new char[175_000];
        Arrays.fill(big, 'x');
        for (int i = 0; i < 5; i++) remember(p, i, new String(big), now);
        assertEquals(4, p.memoryPages.size());
        assertTrue(p.memoryBytes <= PreparedBrowse.MEMORY_BYTE_LIMIT);
        // A page with twice the filler exceeds the per-page cap, so it is never served from
        // memory.
        remember(p, 5, new String(big) + new String(big), now);
        assertNull(p.peekLibraryPage("Movies", request(5)));
        // The page is stamped seven hours in the past, beyond the six-hour age limit, so a peek
        // finds nothing and the page count stays at four.
        remember(p, 6, "", now - 7 * 3_600_000L);
        assertNull(p.peekLibraryPage("Movies", request(6)));
        assertEquals(4, p.memoryPages.size());
    }

    @Test
    public void sessionRenewalAndTheAccountChangeGuard() throws Exception {
        MainActivity a = optedIn();
        PreparedBrowse p = a.prepared;
        p.catalog("Movies", new JSONObject());
        p.catalog("Movies", new JSONObject());
        // Entry 0 of sent is the session request, so entries 1 and 2 show both catalogue calls
        // reusing token t1.
        assertEquals(Arrays.asList("catalog t1", "catalog t1"), sent.subList(1, 3));
        assertEquals(1, count("session"));

        // A new session when the password changes, when less than 30 s are left, and after a 401.
        a.password = "changed";
        // Changing the password forces a new session, and answer numbers each token by the session
        // count, so the next call carries t2.
        p.catalog("Movies", new JSONObject());
        assertEquals("catalog t2", last());
        // A 20 s lifetime is under the 30 s margin, so after reset each of the next two catalogue
        // calls opens a new session, which brings the count from 2 to 4.
        lifetime = 20;
        p.reset();
        p.catalog("Movies", new JSONObject());
        p.catalog("Movies", new JSONObject());
        assertEquals(4, count("session"));
        lifetime = 3600;
        // The previous token had only 20 s left, so this call opens session 5 with the full hour.
        p.catalog("Movies", new JSONObject());
        // A 401 from any call, artwork here, clears the session without pausing preparation, so
        // the next catalogue call opens session 6.
        failure = new PreparedBrowse.HttpFailure(401);
        fails(() -> p.artwork(App.PROVIDER + "/images/poster/2001.png", 200, 300));
        assertEquals("", p.session);
        assertTrue(p.active());
        failure = null;
        p.catalog("Movies", new JSONObject());
        assertEquals(6, count("session"));

        // 202 pauses nothing; any other catalogue failure pauses preparation for 120 s.
        failure = new PreparedBrowse.Preparing();
        fails(() -> p.catalog("Movies", new JSONObject()));
        assertTrue(p.active());
        // Any other failure pauses preparation, and moving the shadow clock 121 s ahead, past the
        // 120 s pause, makes it active again.
        failure = new IOException();
        fails(() -> p.catalog("Movies", new JSONObject()));
        assertFalse(p.active());
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(121));
        assertTrue(p.active());
        failure = null;

        // A session or page that arrives after an account switch is dropped; the switch clears the session.
        onSession = a::prepareAccountSwitch;
        p.reset();
        assertEquals("Account changed", fails(p::token).getMessage());
        assertEquals("", p.session);
        onSession = () -> { };
        a.preparedSection = "Movies";
        a.pendingMovieId = "2001";
        p.token();
        a.prepareAccountSwitch();
        assertEquals("", p.session);
        assertEquals("", a.preparedSection + a.pendingMovieId);
        // The username changes while the catalogue call is in flight, so its answer is refused
        // with the same message.
        onCall = () -> a.username = "bob";
        assertEquals("Account changed", fails(() -> p.catalog("Movies", new JSONObject())).getMessage());
    }

    @Test
    public void warmupDedupAndScopeReset() throws Exception {
        MainActivity a = optedIn();
        NavigationWarmup w = a.navigationWarmup;
        AtomicInteger runs = new AtomicInteger();
        w.checkScope();
        String owner = w.scope;
        // This task always succeeds and counts its runs in runs, so later assertions can tell
        // whether a submission actually ran.
        NavigationWarmup.Task count = work -> runs.incrementAndGet() > 0;
        w.submit(owner, "Movies", "page:1", count);
        App.until(() -> w.warmed.contains("page:1"), 5000, "the first warm-up");
        // A second submission of a key that is already warmed does not run, and runs stays at 1.
        w.submit(owner, "Movies", "page:1", count);
        App.settle(200);
        assertEquals(1, runs.get());

        // Work that fails is not remembered; only the newest 32 keys are.
        w.submit(owner, "Shows", "page:2", work -> runs.incrementAndGet() < 0);
        App.until(() -> runs.get() == 2 && !w.draining, 5000, "the failed warm-up");
        assertFalse(w.warmed.contains("page:2"));
        // Each key is awaited before the next is submitted. Adding 32 keys to page:1 makes 33, so
        // the oldest key, page:1, is dropped.
        for (int i = 0; i < 32; i++) {
            w.submit(owner, "Movies", "art:" + i, count);
            int key = i;
            App.until(() -> w.warmed.contains("art:" + key), 5000, "warm-up " + i);
        }
        assertEquals(32, w.warmed.size());
        assertFalse(w.warmed.contains("page:1"));

        // A new prepared generation is a new scope: old owners are refused, warmed keys forgotten.
        a.prepared.reset();
        // After reset the old owner is refused, so the task does not run and runs stays at 34.
        w.submit(owner, "Movies", "art:31", count);
        App.settle(200);
        assertEquals(34, runs.get());
        // checkScope takes up the new scope and forgets every warmed key, so art:31 can run again
        // under w.scope and runs reaches 35.
        w.checkScope();
        assertTrue(w.warmed.isEmpty());
        w.submit(w.scope, "Movies", "art:31", count);
        App.until(() -> runs.get() == 35, 5000, "the warm-up in the new scope");

        // Posters: at most 7, each URL once, only absolute http(s) ones.
        JSONArray items = new JSONArray().put(new JSONObject().put("stream_icon", "poster.png"));
        // i % 8 gives offsets 0 to 7 and then 0 again, so the nine absolute URLs hold eight
        // distinct ones. The relative poster.png before them is skipped.
        for (int i = 0; i < 9; i++) items.put(new JSONObject().put("stream_icon", App.PROVIDER + "/p/" + i % 8 + ".png"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 7; i++) expected.add(App.PROVIDER + "/p/" + i + ".png");
        // Dropping the relative URL and the repeat leaves eight URLs, and the cap of seven keeps
        // the first seven, 0.png to 6.png, in item order.
        assertEquals(expected, NavigationWarmup.posterUrls(items, 2, item -> true, () -> true));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts behind the licence check, signs the stand-in account into the activity and opts in, with this test's transport. */
    MainActivity optedIn() {
        MainActivity a = App.launch(true, true);
        // Preparation depends on the config allowing browsing and on the lease, so setup waits up
        // to 15 s for both before it touches the account.
        App.until(() -> a.config.optBoolean("browsingAvailable") && a.appAccess.allowed(), 15000, "the config and the lease");
        a.host = App.PROVIDER;
        a.username = "alice";
        a.password = "wonderland";
        // The PreparedBrowse is replaced after the credentials are set, and the opt-in preference
        // is keyed by its account(), so that key matches the credentials above.
        a.prepared = new PreparedBrowse(a, this::answer);
        a.prefs.edit().putBoolean("libraryPreparationChoice:" + a.prepared.account(), true).apply();
        a.prepared.setEnabled(true);
        return a;
    }

    JSONObject answer(String action, JSONObject data, String token) throws Exception {
        synchronized (sent) {
            sent.add(action + " " + token);
            // The sent list doubles as the lock, so recording a call and numbering its session
            // token happen together and count("session") already includes this request.
            if (action.equals("session")) {
                onSession.run();
                // The token is "t" plus the number of session calls so far, so the first session
                // is t1, and the expiry in epoch seconds is now plus lifetime.
                return new JSONObject().put("token", "t" + count("session")).put("expires", System.currentTimeMillis() / 1000 + lifetime);
            }
        }
        // onCall runs after the call is recorded but before any scripted failure is thrown, so a
        // hook can change state while a call is in flight.
        onCall.run();
        if (failure != null) throw failure;
        return new JSONObject().put("categories", new JSONArray()).put("items", new JSONArray()).put("total", 0)
                .put("offset", 0).put("nextOffset", 0).put("revision", "r").put("data", "");
    }

    int count(String action) {
        synchronized (sent) {
            // Matching the action plus a space counts only entries whose action is exactly that
            // word.
            return (int) sent.stream().filter(s -> s.startsWith(action + " ")).count();
        }
    }

    String last() {
        return sent.get(sent.size() - 1);
    }

    static JSONObject request(int offset) throws Exception {
        return new JSONObject().put("offset", offset);
    }

    static void remember(PreparedBrowse p, int offset, String filler, long savedAt) throws Exception {
        // The page is stored under the current generation and page scope, so it is reachable from
        // the same scope and offset that peekLibraryPage uses.
        p.rememberPage(p.generation, p.pageScope(), "Movies", request(offset), new JSONObject().put("items", new JSONArray()).put("filler", filler), savedAt);
    }

    interface Call {
        void run() throws Exception;
    }

    static Exception fails(Call call) {
        try {
            call.run();
        } catch (Exception expected) {
            return expected;
        }
        // This line is reached only when the call returned normally.
        throw new AssertionError("the call should fail");
    }
}
