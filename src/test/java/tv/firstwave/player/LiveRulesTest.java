/*
 * Tests the rules Live TV depends on, mostly without the screen: GuideProgram parsing,
 * GuideRefreshPolicy timing, LivePlaybackRetry backoff on the main looper's virtual clock, and
 * LiveFormatFallback against two real ExoPlayer instances. The last two tests drive MainActivity
 * through LiveTvTest's connect and press helpers to check channel filtering, zap order, the recent
 * list and how the overlays close. Listing times are seconds written as strings, and parsed
 * programs hold milliseconds.
 */
package tv.firstwave.player;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.firstwave.player.LiveTvTest.OK;
import static tv.firstwave.player.LiveTvTest.press;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Live TV rests on: listings, their refresh, retries, zap order, filters and the overlays' lifetimes. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60000;

    /**
     * Start and stop are written as decimal strings of seconds, the form GuideProgram.parse reads.
     */
    static JSONObject listing(String title, String description, long start, long stop) throws Exception {
        return new JSONObject().put("title", title).put("description", description)
                .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop));
    }

    static String base64(String text) {
        // NO_WRAP keeps the encoded text on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void shortEpgListingsDecodeBase64TitlesKeepRawTextAndSkipBadTimes() throws Exception {
        List<GuideProgram> parsed = GuideProgram.parse(new JSONObject().put("epg_listings", new JSONArray()
                .put(listing(base64("Morning Headlines"), base64("The main stories of the day."), 1000, 4600))
                .put(listing("Café Live!", "", 4600, 6400))
                .put(listing("News", "AAAA", 6400, 8200))
                .put(listing(base64("No start"), "", 0, 100))
                .put(listing(base64("Ends first"), "", 500, 500))));
        // Of five listings, the one starting at 0 and the one whose start equals its stop are
        // dropped.
        assertEquals(3, parsed.size());
        assertEquals("Morning Headlines", parsed.get(0).title);
        assertEquals("The main stories of the day.", parsed.get(0).description);
        // 1000 seconds becomes 1,000,000 ms.
        assertEquals(1000000L, parsed.get(0).start);
        assertEquals(4600000L, parsed.get(0).end);
        assertEquals("Café Live!", parsed.get(1).title);
        // Both decode as Base64, to invalid UTF-8 and to control characters, so both stay raw.
        assertEquals("News", parsed.get(2).title);
        assertEquals("AAAA", parsed.get(2).description);
        // A missing epg_listings key and a null object both give an empty list.
        assertTrue(GuideProgram.parse(new JSONObject()).isEmpty());
        assertTrue(GuideProgram.parse(null).isEmpty());
    }

    @Test
    public void listingsAreFetchedAgainOnceTheyStopCoveringTheGuideTimeOrGrowStale() {
        // 600 minutes, that is 36,000,000 ms.
        long now = 600 * MIN;
        List<GuideProgram> airing = Collections.singletonList(new GuideProgram(now - 30 * MIN, now + 30 * MIN, "On", ""));
        List<GuideProgram> over = Collections.singletonList(new GuideProgram(now - 90 * MIN, now - 30 * MIN, "Over", ""));
        assertTrue(GuideRefreshPolicy.covers(airing, now - 30 * MIN));
        // The airing show runs from now - 30 to now + 30 minutes; it covers its start but not its
        // end, so the end is exclusive.
        assertFalse(GuideRefreshPolicy.covers(airing, now + 30 * MIN));
        assertFalse(GuideRefreshPolicy.covers(null, now));
        // A fetch time of 0 always asks for a fetch.
        assertTrue(GuideRefreshPolicy.due(airing, 0, now, now, 0));
        // Listings that still cover the time are fetched again once 60 minutes old: 59 is not due,
        // 60 is.
        assertFalse(GuideRefreshPolicy.due(airing, now - 59 * MIN, now, now, 0));
        assertTrue(GuideRefreshPolicy.due(airing, now - 60 * MIN, now, now, 0));
        // Listings that no longer cover the time are retried after two minutes but not after one;
        // null listings behave the same.
        assertFalse(GuideRefreshPolicy.due(over, now - MIN, now, now, 0));
        assertTrue(GuideRefreshPolicy.due(over, now - 2 * MIN, now, now, 0));
        assertTrue(GuideRefreshPolicy.due(null, now - 2 * MIN, now, now, 0));
        // A window scrolled past the listing is checked at its own start.
        assertTrue(GuideRefreshPolicy.due(airing, now - 2 * MIN, now, now + 60 * MIN, 0));
        // Settings changed after the fetch, or a clock that went back.
        assertTrue(GuideRefreshPolicy.due(airing, now - MIN, now, now, now - MIN / 2));
        // A fetch time one minute in the future counts as due.
        assertTrue(GuideRefreshPolicy.due(airing, now + MIN, now, now, 0));
    }

    static PlaybackException httpError(int status) {
        // Wraps the status in InvalidResponseCodeException under ERROR_CODE_IO_BAD_HTTP_STATUS, as
        // a failed HTTP source reports it.
        return new PlaybackException("Source error", new HttpDataSource.InvalidResponseCodeException(status, ""),
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }

    @Test
    public void retryableErrorsReconnectAfterGrowingDelaysUntilTheAttemptsRunOut() {
        LivePlaybackRetry retry = new LivePlaybackRetry(new Handler(Looper.getMainLooper()));
        int[] reconnects = {0};
        // A 404 is not retried: schedule returns false and nothing is posted.
        assertFalse(retry.schedule(httpError(404), () -> reconnects[0]++));
        for (int attempt = 0; attempt < LivePlaybackRetry.MAX_ATTEMPTS; attempt++) {
            assertTrue(retry.schedule(httpError(503), () -> reconnects[0]++));
            // The delay doubles from one second (1000, 2000, 4000 ms and so on); idling one ms
            // short leaves the reconnect unrun, and the last ms fires it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((1000L << attempt) - 1));
            assertEquals(attempt, reconnects[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(attempt + 1, reconnects[0]);
            assertNull(retry.pending);
        }
        // Once MAX_ATTEMPTS reconnects have run, further errors are refused until reset.
        assertFalse(retry.schedule(httpError(503), () -> reconnects[0]++));
        retry.reset();
        assertTrue(retry.schedule(httpError(503), () -> reconnects[0]++));
        retry.cancel();
        // Two seconds would have fired the first delay, but cancel removed it, so the count stays
        // at the loop's total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, reconnects[0]);
    }

    static ExoPlayer player(String uri) {
        // A real player with default renderers, not a mock.
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication(), new DefaultRenderersFactory(RuntimeEnvironment.getApplication())).build();
        player.setMediaItem(new MediaItem.Builder().setUri(uri).setMediaId("rule").build());
        player.prepare();
        player.play();
        // Idling lets prepare and play start on the main looper before the player is observed.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void anHlsStartBufferingForSixSecondsFallsBackUnlessTheStreamHasPlayed() throws Exception {
        // The socket accepts and never answers, so the player stays buffering.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ExoPlayer stalled = player("http://127.0.0.1:" + silent.getLocalPort() + "/live/a/b/1.m3u8"), ready = player("file:///ready.ts");
            LiveFormatFallback fallback = new LiveFormatFallback();
            // The first buffering observation at 1000 starts the clock; 6999 is 5999 ms later and
            // not yet a fallback, 7000 is exactly 6000 ms and is.
            assertFalse(fallback.observe(stalled, true, 1000));
            assertFalse(fallback.observe(stalled, true, 6999));
            assertTrue(fallback.observe(stalled, true, 7000));
            // With the second argument false, observe returns false even at 9000.
            assertFalse(fallback.observe(stalled, false, 9000));
            fallback.reset();
            // After reset, one observation of the other player stops any later fallback for the
            // stalled one, even 8000 ms in.
            assertFalse(fallback.observe(ready, true, 0));
            assertFalse(fallback.observe(stalled, true, 1000));
            assertFalse(fallback.observe(stalled, true, 9000));
            stalled.release();
            ready.release();
        }
    }

    static List<String> ids(Collection<JSONObject> channels) {
        List<String> out = new ArrayList<>();
        // Order follows the collection, so comparisons below check order as well as content.
        for (JSONObject c : channels) out.add(c.optString("stream_id"));
        return out;
    }

    @Test
    public void hiddenAndLockedFollowTheListFilterZappingFollowsTheOverlaysNumbersAndRecentKeepsThirty() throws Exception {
        MainActivity a = LiveTvTest.connect();
        LiveGuide g = a.guide;
        // Item 0 is renumbered 20 and item 2 loses its number, to test zapping by overlay number
        // rather than list position.
        a.items.getJSONObject(0).put("num", 20);
        a.items.getJSONObject(2).remove("num");
        a.channelControls.set("hidden", "1005", true);
        a.channelControls.set("hiddenGroups", "3", true);
        a.channelControls.set("locked", "1002", true);
        // filter must run after the controls change for the guide to pick them up.
        g.filter();
        List<String> shown = new ArrayList<>();
        // The expected list is worked out from channelControls.hidden alone, then the guide's
        // channels and the chrome's eligible list must match it in order; the locked 1002 stays
        // listed.
        for (int i = 0; i < a.items.length(); i++) if (!a.channelControls.hidden(a.items.getJSONObject(i))) shown.add(a.items.getJSONObject(i).optString("stream_id"));
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1006"), shown);
        assertEquals(shown, ids(g.channels));
        assertEquals(shown, ids(g.chrome.eligible()));
        // A lock needs a parental PIN.
        assertFalse(a.channelControls.locked(g.channels.get(1)));
        a.prefs.edit().putString("parentalPin", "1234").apply();
        assertTrue(a.channelControls.locked(g.channels.get(1)));
        a.prefs.edit().remove("parentalPin").apply();

        // Enters the guide, moves down and tunes, leaving full-screen playback for the zapping
        // below.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, OK, OK);
        List<Integer> numbers = new ArrayList<>();
        // Six numbers with a DOWN zap after each: the channel given 20 comes last rather than
        // first, and the final press leaves the number at 20.
        for (int i = 0; i < 6; i++) { numbers.add(g.chrome.number(g.playingChannel())); press(a, KEYCODE_DPAD_DOWN); }
        assertEquals(Arrays.asList(2, 3, 4, 6, 20, 20), numbers);

        for (int i = 1; i <= 35; i++) a.recordChannel(String.valueOf(i));
        // After 1 to 35 the list holds 35 down to 6; recording 20 again moves it to the front
        // without a duplicate, so the 30 entries end at 6.
        a.recordChannel("20");
        List<String> recent = a.recentChannels();
        assertEquals(30, recent.size());
        assertEquals(Arrays.asList("20", "35", "34"), recent.subList(0, 3));
        assertEquals("6", recent.get(29));
        assertEquals(recent.size(), new java.util.HashSet<>(recent).size());
        // Recent channels are stored per account, under the provider and user name.
        assertTrue(a.prefs.contains("recent:" + App.PROVIDER + ":alice"));
    }

    @Test
    public void theMenuPickerAndMultiviewAreClearedAtOnceWhenClosedAndMultiviewKeepsToTheConnectionLimit() throws Exception {
        MainActivity a = LiveTvTest.connect();
        LiveGuide g = a.guide;
        press(a, KEYCODE_DPAD_RIGHT, OK);
        LiveTvTest.playing(g, "1001");
        g.menu();
        assertNotNull(g.channelMenu);
        // back closes the channel menu at once and reports the key as handled.
        assertTrue(g.back());
        assertNull(g.channelMenu);
        // OK then LEFT from playback opens the picker.
        press(a, OK, KEYCODE_DPAD_LEFT);
        assertNotNull(g.chrome.picker);
        // Two BACKs clear the picker but keep full screen.
        press(a, KEYCODE_BACK, KEYCODE_BACK);
        assertNull(g.chrome.picker);
        assertTrue(g.full);
        // Pairs of provider connection limit and expected slots: 0 gives four, 3 gives three, 5 is
        // held at four.
        int[][] limits = {{0, 4}, {3, 3}, {5, 4}};
        for (int[] limit : limits) {
            a.providerConnectionLimit = limit[0];
            g.openMultiview();
            assertEquals(limit[1], g.multiview.slots);
            // The first BACK does not close multiview, and LEFT after it still leaves it open.
            press(a, KEYCODE_BACK, KEYCODE_DPAD_LEFT);
            assertNotNull(g.multiview);
            press(a, KEYCODE_BACK);
            assertNull(g.multiview);
            // Closing multiview leaves the original channel tuned.
            assertEquals("1001", g.tuned);
        }
    }
}
