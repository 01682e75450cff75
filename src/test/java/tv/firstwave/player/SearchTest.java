/*
 * Tests global search by driving the app with HomeTest's remote-key helpers. Each test signs in,
 * waits for the full guide and opens search from Home, then types a query and waits until the
 * GlobalSearch instance stops loading. Results sit in search.results, while SearchResultsView
 * arranges them into named groups and rows of indexes, and program hits keep parallel entries in
 * search.programs. Opening a group ends on a library, guide or channel screen, which each test
 * checks through the activity's fields.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.firstwave.player.HomeTest.BACK;
import static tv.firstwave.player.HomeTest.DOWN;
import static tv.firstwave.player.HomeTest.OK;
import static tv.firstwave.player.HomeTest.RIGHT;
import static tv.firstwave.player.HomeTest.UP;
import static tv.firstwave.player.HomeTest.key;
import static tv.firstwave.player.HomeTest.until;

import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Search over movies, shows, channels and guide programs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    static final String HINT = "Search movies, shows, channels and programs";

    /** Connects, waits for the provider's full guide, and opens search from Home's search pill. */
    static MainActivity searchFromHome() {
        MainActivity a = HomeTest.connect();
        // The full-guide timestamp is stored per host and user; a value above zero means the full
        // guide has loaded.
        until(() -> a.prefs.getLong("xmltvUpdated:" + a.host + ":" + a.username, 0) > 0, "the full guide");
        HomeTest.home(a);
        // Right, Up and OK on Home reach the search pill.
        key(RIGHT, UP, OK);
        assertNotNull(a.activeSearch);
        return a;
    }

    /** Types the query and presses OK on the field, as a remote's search key does. */
    static GlobalSearch search(MainActivity a, String query) {
        GlobalSearch search = a.activeSearch;
        HomeTest.type(HINT, query);
        key(OK);
        until(() -> !search.loading, "the results");
        return search;
    }

    /** Down from the field into the results and on to the group, then OK. */
    static void openGroup(MainActivity a, String group) {
        SearchResultsView view = a.activeSearch.view;
        key(DOWN);
        while (!view.groups.get(view.group).equals(group)) key(DOWN);
        key(OK);
    }

    @Test
    public void oneQueryFindsMoviesShowsChannelsAndProgramsGroupedByKind() throws Exception {
        MainActivity a = searchFromHome();
        GlobalSearch search = search(a, "ne");
        SearchResultsView view = search.view;
        // Groups come in this fixed order, and rows share their indexes, so row 3 holds the TV
        // results.
        assertEquals(Arrays.asList("Movies", "Shows", "Programs", "TV"), view.groups);
        assertEquals("Night Runner", search.results.get(view.rows.get(0).get(0)).getString("name"));
        assertEquals("Corner Shop", search.results.get(view.rows.get(1).get(0)).getString("name"));
        assertEquals("First News", search.results.get(view.rows.get(3).get(0)).getString("name"));
        // For each channel's run of program hits, every title contains the query, every hit shares
        // the first hit's stream_id, and the program's channel equals the result's epg_channel_id.
        for (List<Integer> channel : view.channels) for (int i : channel) {
            JSONObject program = search.programs.get(i), first = search.results.get(channel.get(0));
            assertTrue(program.getString("title").toLowerCase().contains("ne"));
            assertEquals(first.getString("stream_id"), search.results.get(i).getString("stream_id"));
            assertEquals(program.getString("channel"), search.results.get(i).getString("epg_channel_id"));
        }
        String shown = HomeTest.drawn(view);
        assertTrue(shown, shown.contains("Night Runner") && shown.contains("Corner Shop"));
        // A query that matches nothing leaves the results empty and shows the empty message.
        search(a, "zzqx");
        assertTrue(search.results.isEmpty());
        assertTrue(HomeTest.drawn(view).contains("No matching titles yet"));
    }

    @Test
    public void recentSearchesAreKeptAndRunAgain() {
        MainActivity a = searchFromHome();
        search(a, "runner");
        // This query is typed but never submitted, so it is not kept in the history.
        HomeTest.type(HINT, "corner");
        key(BACK);
        HomeTest.open(a, "Search");
        GlobalSearch again = a.activeSearch;
        assertEquals(Arrays.asList("runner"), again.history());
        assertTrue(HomeTest.drawn(again.view).contains("RECENT SEARCHES"));
        // Down moves from the field to the first recent search, and OK runs it again.
        key(DOWN, OK);
        until(() -> !again.loading && !again.results.isEmpty(), "the results");
        assertEquals("runner", again.query());
        assertEquals("Night Runner", again.results.get(0).optString("name"));
    }

    @Test
    public void eachKindOfResultOpens() throws Exception {
        MainActivity a = searchFromHome();
        search(a, "ne");
        openGroup(a, "Movies");
        until(() -> a.library != null && a.library.mode == 1, "the movie");
        assertEquals("Night Runner", a.library.selected().getString("name"));
        HomeTest.open(a, "Search");
        search(a, "corner");
        openGroup(a, "Shows");
        until(() -> a.library != null && a.library.mode == 1 && a.section.equals("Shows"), "the show");
        assertEquals("Corner Shop", a.library.selected().getString("name"));
        HomeTest.open(a, "Search");
        search(a, "headlines");
        openGroup(a, "Programs");
        // A program result opens a menu whose choice is named after its channel.
        HomeTest.choose("Watch First News");
        until(() -> a.guide != null && a.guide.tuned.equals("1001"), "the program's channel");
        HomeTest.open(a, "Search");
        search(a, "sport");
        openGroup(a, "TV");
        // A null activeSearch shows that search closed when the channel was tuned.
        until(() -> a.activeSearch == null && a.guide.tuned.equals("1004"), "the channel");
    }
}
