/*
 * Checks MobileActivity's plain rules: column count, episode parsing and the short-EPG now and
 * next, by calling its static methods on hand-built JSON. It also checks the filter and
 * per-section saved positions on a phone launched with no account. Those two tests set activity
 * fields directly and then wait with App.until, because filtering and grid layout finish on the
 * main looper.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Grid columns, episode order, the short EPG's now and next, the filter and saved positions. */
@RunWith(RobolectricTestRunner.class)
public class MobileRulesTest {
    /**
     * Base64 without line breaks, built from UTF-8 bytes, the encoding parseMobileGuide expects in
     * listing titles.
     */
    static String b64(String text) { return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }

    /**
     * start and stop are in the same units as the now value later passed to parseMobileGuide.
     */
    static JSONObject listing(long start, long stop, String title) throws Exception {
        return new JSONObject().put("start_timestamp", start).put("stop_timestamp", stop).put("title", title);
    }

    /** A phone browser at the access form, with no account: the filter and positions need no provider. */
    static MobileActivity browser(String section) {
        // shell() builds the browser for the chosen section without a connection, so items can be
        // set by hand.
        MobileActivity a = (MobileActivity) App.launch(false, true);
        App.until(() -> App.find("Add your provider") != null, 10000, "the access form");
        a.section = section;
        a.shell();
        return a;
    }

    /**
     * The status is cleared first so the wait below only passes once filterItems has written a
     * fresh status. The result is read from a.visible.
     */
    static List<String> filtered(MobileActivity a, String items, String category, String query) throws Exception {
        a.items = new JSONArray(items);
        a.category = category;
        a.filter = query;
        a.status.setText("");
        a.filterItems(false);
        App.until(() -> a.status.length() > 0, 5000, "the filter");
        List<String> names = new ArrayList<>();
        for (JSONObject item : a.visible) names.add(item.optString("name"));
        return names;
    }

    /** Renders items in the Movies category 10 and waits until the grid shows row first at its top. */
    static void show(MobileActivity a, JSONArray items, int first) throws Exception {
        // A single category with id 10 gives the items a valid category.
        a.categories = new JSONArray("[{\"category_id\":\"10\",\"category_name\":\"Action\"}]");
        a.items = items;
        a.render();
        // The wait also needs the grid to have child views and the expected first visible row, so
        // scroll restoration is finished.
        App.until(() -> a.visible.size() == items.length() && a.grid.getChildCount() > 0 && a.grid.getFirstVisiblePosition() == first, 5000, "row " + first);
    }

    @Test
    public void columnCountFitsTheWidthFromTwoToFiveAndSingleColumnListsStayOne() {
        // A single-column list stays at one column whatever the width.
        assertEquals(1, MobileActivity.columnCount(1280, true));
        // 200 dp still gets two columns, a floor; 470 dp gives 2 and 599 dp gives 3.
        assertEquals(2, MobileActivity.columnCount(200, false));
        assertEquals(2, MobileActivity.columnCount(470, false));
        assertEquals(3, MobileActivity.columnCount(599, false));
        // From 600 dp the side navigation takes its share.
        assertEquals(2, MobileActivity.columnCount(600, false));
        // 800 dp gives 4, and 1280 dp reaches the ceiling of 5.
        assertEquals(4, MobileActivity.columnCount(800, false));
        assertEquals(5, MobileActivity.columnCount(1280, false));
    }

    @Test
    public void parseEpisodesSortsSeasonsAndEpisodesNumericallyAndSkipsEpisodesWithoutId() throws Exception {
        // Season keys are "10", "2" and "x". Season 2 holds episode 2, an untitled episode 1, and
        // an entry without an id.
        JSONObject response = new JSONObject("{\"episodes\":{"
                + "\"10\":[{\"id\":\"a\",\"episode_num\":1,\"title\":\"Ten\"}],"
                + "\"2\":[{\"id\":\"b\",\"episode_num\":2,\"title\":\"Two\"},{\"id\":\"c\",\"episode_num\":1},{\"title\":\"No id\"}],"
                + "\"x\":[{\"id\":\"d\",\"episode_num\":1,\"title\":\"Extra\"}]}}");
        JSONArray episodes = MobileActivity.parseEpisodes(response, "owner:series:7");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < episodes.length(); i++) names.add(episodes.getJSONObject(i).getString("name"));
        // Seasons sort numerically, so 2 comes before 10, while the non-numeric season x comes
        // first. Episodes in season 2 sort by episode_num, so c comes before b. The untitled
        // episode is named "Episode", and the entry without an id is dropped.
        assertEquals(Arrays.asList("Sx · E1  Extra", "S2 · E1  Episode", "S2 · E2  Two", "S10 · E1  Ten"), names);
        JSONObject first = episodes.getJSONObject(1);
        // The untitled episode's id becomes its stream_id.
        assertEquals("c", first.getString("stream_id"));
        // Parsed episodes are marked as episodes of kind series and carry the series key passed
        // in.
        assertTrue(first.getBoolean("_episode"));
        assertEquals("series", first.getString("_kind"));
        assertEquals("owner:series:7", first.getString("_seriesKey"));
        // A response without an episodes object gives an empty array.
        assertEquals(0, MobileActivity.parseEpisodes(new JSONObject("{\"info\":{}}"), "k").length());
    }

    @Test
    public void parseMobileGuidePicksTheCurrentAndTheEarliestLaterProgramme() throws Exception {
        // Café news covers now (-100 to +300), so it is now. Next up starts earliest after now
        // (+300 versus +600), so it is next. The zero-length slot and the entry whose start is 0
        // are picked for neither.
        long now = 1_700_000_000L;
        JSONArray listings = new JSONArray()
                .put(listing(now + 600, now + 900, b64("Late show")))
                .put(listing(now - 100, now + 300, b64("Café news")))
                .put(listing(now + 300, now + 600, b64("Next up")))
                .put(listing(now + 50, now + 50, b64("Empty slot")))
                .put(listing(0, now + 900, b64("No start")));
        MobileActivity.GuideRow row = MobileActivity.parseMobileGuide(listings, now);
        assertEquals("Café news", row.now);
        assertEquals("Next up", row.next);
        // A title that is not Base64 UTF-8 is shown as it came.
        assertEquals("Plain title!", MobileActivity.parseMobileGuide(new JSONArray().put(listing(now - 1, now + 1, "Plain title!")), now).now);
        // These bytes are not valid UTF-8, so the title falls back to the Base64 text itself.
        String latin1 = Base64.encodeToString(new byte[]{(byte) 0xE9, 'a'}, Base64.NO_WRAP);
        assertEquals(latin1, MobileActivity.parseMobileGuide(new JSONArray().put(listing(now - 1, now + 1, latin1)), now).now);
        // Null listings give the placeholder now text and a dash for next.
        MobileActivity.GuideRow none = MobileActivity.parseMobileGuide(null, now);
        assertEquals("No program information", none.now);
        assertEquals("—", none.next);
    }

    @Test
    public void theFilterMatchesCategoryAndTrimmedQueryAndChecksEachItemByItsKind() throws Exception {
        MobileActivity a = browser("Movies");
        String movies = "[{\"name\":\"Night Runner\",\"category_id\":\"10\"},{\"name\":\"Harbor Lights\",\"category_id\":\"11\"},"
                + "{\"name\":\"Night Garden\",\"category_id\":\"11\"}]";
        // With no category and no query, every item shows in its original order.
        assertEquals(Arrays.asList("Night Runner", "Harbor Lights", "Night Garden"), filtered(a, movies, "", ""));
        assertEquals(Arrays.asList("Harbor Lights", "Night Garden"), filtered(a, movies, "11", ""));
        // The query is trimmed and matched case-insensitively, so "  NIGHT " finds Night Garden
        // within category 11.
        assertEquals(Arrays.asList("Night Garden"), filtered(a, movies, "11", "  NIGHT "));
        // No matches give an empty list and the status text below.
        assertEquals(new ArrayList<String>(), filtered(a, movies, "12", ""));
        assertEquals("No matching titles", a.status.getText().toString());
        // A child profile sees only its allowed groups, per kind: vod 11 and series 20.
        a.profiles.save(new JSONArray("[{\"id\":\"kid\",\"name\":\"Kid\"}]"));
        a.profiles.active = "kid";
        a.prefs.edit().putString(a.profiles.groupsKey("kid", "vod"), "[\"11\"]")
                .putString(a.profiles.groupsKey("kid", "series"), "[\"20\"]").commit();
        assertEquals(Arrays.asList("Harbor Lights", "Night Garden"), filtered(a, movies, "", ""));
        // My list takes the saved kind (vod when none); Shows checks everything as a series.
        String mixed = "[{\"name\":\"Film\",\"_kind\":\"vod\",\"category_id\":\"11\"},{\"name\":\"Channel\",\"_kind\":\"live\",\"category_id\":\"11\"},"
                + "{\"name\":\"Untyped\",\"category_id\":\"11\"},{\"name\":\"Show\",\"_kind\":\"vod\",\"category_id\":\"20\"}]";
        a.section = "Favorites";
        // Film (vod, 11) and Untyped (vod by default, 11) pass. Channel is live, with no allowed
        // live groups, and Show's group 20 is not allowed for vod.
        assertEquals(Arrays.asList("Film", "Untyped"), filtered(a, mixed, "", ""));
        a.section = "Shows";
        // Checked as series, only Show, in group 20, passes.
        assertEquals(Arrays.asList("Show"), filtered(a, mixed, "", ""));
        // Inside a series the category is ignored.
        a.profiles.active = Profiles.MAIN;
        a.currentSeries = new JSONObject().put("name", "Corner Shop");
        // Back on the main profile with a series open, category 99 filters nothing out.
        assertEquals(Arrays.asList("Film", "Channel", "Untyped", "Show"), filtered(a, mixed, "99", ""));
    }

    @Test
    public void eachSectionKeepsItsPlaceCategoryAndQueryAndNeitherASeriesNorAnotherAccountOverwritesThem() throws Exception {
        MobileActivity a = browser("Movies");
        // loadSection ties the saved positions to the current account.
        a.loadSection();
        JSONArray titles = new JSONArray();
        for (int i = 0; i < 12; i++) titles.put(new JSONObject().put("name", "Title " + i).put("category_id", "10"));
        a.category = "10";
        a.filter = "title";
        show(a, titles, 0);
        // Moves the grid to row 6 and waits until it is the first visible row.
        a.grid.setSelection(6);
        App.until(() -> a.grid.getFirstVisiblePosition() == 6, 3000, "row 6");
        // A series opened from this row lists its episodes from the top.
        a.savePosition();
        // The 12 titles are listed as episodes, and the grid starts at row 0.
        a.showEpisodes(new JSONObject().put("name", "Corner Shop"), titles);
        App.until(() -> a.status.getText().toString().startsWith("12 episodes"), 3000, "the episodes");
        App.settle(100);
        assertEquals(0, a.grid.getFirstVisiblePosition());
        // Shows has nothing saved yet, so it opens with an empty category and query.
        a.switchSection("Shows");
        assertEquals("", a.category);
        assertEquals("", a.filter);
        a.category = "20";
        // Saves Shows with category 20 before a series is entered.
        a.savePosition();
        // Inside a series (which clears the category) a play or a section switch saves nothing.
        a.currentSeries = new JSONObject().put("name", "Corner Shop");
        a.category = "";
        a.savePosition();
        // Movies gets back category 10, the query in the search field, and row 6.
        a.switchSection("Movies");
        assertEquals("10", a.category);
        assertEquals("title", a.search.getText().toString());
        show(a, titles, 6);
        // A remembered row past the end of the list is clamped to the last item.
        a.positions.get("Movies").first = 40;
        a.render();
        App.until(() -> a.grid.getLastVisiblePosition() == 11, 3000, "the last row");
        a.switchSection("Shows");
        // Shows keeps category 20, so the save made inside the series did not overwrite it.
        assertEquals("20", a.category);
        // Under a different username, loadSection drops the previous account's positions.
        a.username = "someone-else";
        a.loadSection();
        assertFalse(a.positions.containsKey("Movies"));
    }
}
