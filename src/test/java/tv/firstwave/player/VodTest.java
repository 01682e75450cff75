/*
 * Drives the TV Movies and Shows screens by key presses, using HomeTest's key helpers and waits,
 * and checks the VodLibrary's state and the preferences MainActivity writes. library, details and
 * action form a chain: open a section, open the focused title's details, then step to a detail
 * button and press it. Later tests add playback, favorites, the external-player intent and
 * end-of-episode behaviour. The final tests call key, kind, the address and trailer helpers and
 * savePlaybackProgress directly with hand-built JSON items.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.firstwave.player.HomeTest.BACK;
import static tv.firstwave.player.HomeTest.DOWN;
import static tv.firstwave.player.HomeTest.LEFT;
import static tv.firstwave.player.HomeTest.OK;
import static tv.firstwave.player.HomeTest.RIGHT;
import static tv.firstwave.player.HomeTest.UP;
import static tv.firstwave.player.HomeTest.key;
import static tv.firstwave.player.HomeTest.pass;
import static tv.firstwave.player.HomeTest.press;
import static tv.firstwave.player.HomeTest.until;

import android.content.Intent;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** TV Movies and Shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodTest {
    /** Goes to the section through Home's sidebar and, with grid, Right into its grid. */
    static VodLibrary library(MainActivity a, String section, boolean grid) {
        HomeTest.home(a);
        HomeTest.open(a, section);
        // Waits until the library exists and has entries, so the section's catalogue has loaded
        // before any key is sent.
        until(() -> a.library != null && !a.library.entries.isEmpty(), section);
        // Right moves focus from the category list into the grid.
        if (grid) key(RIGHT);
        return a.library;
    }

    /** OK on the focused title, then waits for the provider's details. */
    static void details(MainActivity a) {
        key(OK);
        // Mode 1 alone is not enough: the wait also needs the provider's details for the selected
        // title's id to be cached.
        until(() -> a.library.mode == 1 && a.library.details.containsKey(a.library.id(a.library.selected())), "the details");
    }

    /** Left or Right to the detail button with this label, then OK. */
    static void action(MainActivity a, String label) {
        // actions() gives the detail buttons in order, and the button index is compared with the
        // label's index in that list.
        List<String> labels = Arrays.asList(a.library.actions());
        assertTrue(labels + "", labels.contains(label));
        while (a.library.button > labels.indexOf(label)) key(LEFT);
        while (a.library.button < labels.indexOf(label)) key(RIGHT);
        key(OK);
    }

    static List<String> names(VodLibrary library) {
        List<String> out = new ArrayList<>();
        // optString yields an empty string for an entry without a name.
        for (JSONObject o : library.entries) out.add(o.optString("name"));
        return out;
    }

    @Test
    public void categoriesSortOrdersAndGroupingChangeTheGrid() {
        MainActivity a = HomeTest.connect();
        VodLibrary l = library(a, "Movies", false);
        assertEquals(Arrays.asList("My list", "All movies", "Continue watching", "Action", "Drama"), l.categories);
        assertEquals(Arrays.asList("Night Runner", "Steel Horizon", "Harbor Lights", "The Long Field", "Quiet Rooms"), names(l));
        // Two Downs move the category list to one whose grid holds only two titles.
        key(DOWN, DOWN);
        assertEquals(Arrays.asList("Night Runner", "Steel Horizon"), names(l));
        // The sequence goes back up the categories and through the grid to the sort choices.
        key(UP, UP, RIGHT, UP, RIGHT, OK);
        press("○  Name A–Z");
        assertEquals(Arrays.asList("Harbor Lights", "Night Runner", "Quiet Rooms", "Steel Horizon", "The Long Field"), names(l));
        key(OK);
        // Grouping is chosen from the same menu, reopened with OK, and Back closes it.
        press(a.getString(R.string.ui_group_movies));
        key(BACK);
        assertEquals(Arrays.asList("Night Runner", "Steel Horizon", "Harbor Lights", "Quiet Rooms", "The Long Field"), names(l));
        // The sort choice and grouping are stored; the default of 2 in the call only applies if
        // the key is missing.
        assertEquals(1, a.prefs.getInt("moviesSort", 2));
        assertTrue(a.prefs.getBoolean("groupMovies", false));
    }

    @Test
    public void detailsShowTheProvidersVodInfo() throws Exception {
        MainActivity a = HomeTest.connect();
        library(a, "Movies", true);
        details(a);
        JSONObject info = a.library.info();
        // The backdrop comes back as an array whose first entry is a full address on the provider.
        assertEquals(App.PROVIDER + "/images/backdrop/2001.png", info.getJSONArray("backdrop_path").getString(0));
        String shown = HomeTest.drawn(a.library);
        assertTrue(shown, shown.contains("Night Runner") && shown.contains("A courier races across the city before dawn.")
            && shown.contains("Mara Quint") && shown.contains("Play") && shown.contains("No trailer"));
    }

    @Test
    public void playResumeRestartAndLeavingPartWaySavesThePosition() {
        MainActivity a = HomeTest.connect();
        library(a, "Movies", true);
        details(a);
        // The key is taken before playing so the resume and last-played preferences can be looked
        // up afterwards.
        String key = a.key(a.library.selected());
        action(a, "Play");
        until(() -> a.playbackReady, "playback");
        // Lets about 3000 ms of playback pass; the check below allows 500 ms less for startup.
        pass(3000);
        key(BACK);
        assertFalse(a.playing);
        long resume = a.prefs.getLong("resume:" + key, 0);
        assertTrue(resume >= 2500);
        assertTrue(a.prefs.getLong("lastPlayed:" + key, 0) > 0);
        action(a, "Resume");
        until(() -> a.playbackReady, "playback");
        // Resume seeks to at least the saved position, while Start from beginning later starts
        // below it.
        assertTrue(a.player.getCurrentPosition() >= resume);
        key(BACK);
        action(a, "Start from beginning");
        until(() -> a.playbackReady, "playback");
        assertTrue(a.player.getCurrentPosition() < resume);
        // Back leaves the player and the details, Left returns to the categories and Down selects
        // Continue watching, which now lists only the title just played.
        key(BACK, BACK, LEFT, DOWN);
        assertEquals("Continue watching", a.library.categories.get(a.library.categoryIndex));
        assertEquals(Arrays.asList("Night Runner"), names(a.library));
    }

    @Test
    public void favoriteTrailerAndExternalPlayer() throws Exception {
        MainActivity a = HomeTest.connect();
        library(a, "Movies", true);
        details(a);
        String key = a.key(a.library.selected());
        action(a, "Add to My list");
        assertTrue(a.favorites.contains(key));
        // The favorite is held both in memory and in the string set preference.
        assertTrue(a.prefs.getStringSet("favorites", null).contains(key));
        action(a, "No trailer");
        assertEquals("This title has no trailer", ShadowToast.getTextOfLatestToast());
        action(a, "Open in external player");
        // The external player is started through a chooser whose wrapped intent carries the stream
        // address built from the provider, the credentials and the stream id.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(App.PROVIDER + "/movie/alice/wonderland/2001.mp4", view.getDataString());
        // Back to the categories and Up to My list, which now holds only the title just added.
        key(BACK, LEFT, UP);
        assertEquals(Arrays.asList("Night Runner"), names(a.library));
        key(RIGHT, OK);
        action(a, "Remove from My list");
        assertFalse(a.favorites.contains(key));
    }

    @Test
    public void aShowOpensItsSeasonsAndEpisodesAndPlaysOne() throws Exception {
        MainActivity a = HomeTest.connect();
        VodLibrary l = library(a, "Shows", true);
        details(a);
        // Down from the details enters mode 2, the seasons and episodes view, which shows season
        // 1's episodes first.
        key(DOWN);
        assertEquals(2, l.mode);
        assertEquals(Arrays.asList("1", "2"), l.seasons);
        assertEquals("Opening Day", l.episodeList.get(0).getString("title"));
        // Right moves to the second episode and OK plays it.
        key(RIGHT, OK);
        until(() -> a.playbackReady, "playback");
        JSONObject episode = a.playingItem;
        assertEquals("Corner Shop · " + l.episodeList.get(1).getString("title"), episode.getString("name"));
        key(BACK);
        String series = episode.getString("_seriesKey");
        // Progress is saved under the episode's own key, while last-played and active flags use
        // the series key the episode carries.
        assertTrue(a.prefs.getLong("resume:" + a.key(episode), 0) > 0);
        assertTrue(a.prefs.getLong("lastPlayed:" + series, 0) > 0);
        assertTrue(a.prefs.getBoolean("seriesActive:" + series, false));
        // Menu, Refresh details, then Down before the new details arrive.
        key(HomeTest.MENU);
        ((ListView) HomeTest.view(HomeTest.top(), v -> v instanceof ListView)).performItemClick(null, 2, 2);
        key(DOWN);
        // The Down sent during the refresh must still take effect once the details return, landing
        // on the second season with its episodes loaded.
        until(() -> l.details.containsKey(l.id(l.selected())) && l.seasonIndex == 1 && !l.episodeList.isEmpty(), "season 2");
    }

    @Test
    public void theNextEpisodeIsOfferedAtAnEpisodesEnd() throws Exception {
        MainActivity a = HomeTest.connect();
        VodLibrary l = library(a, "Shows", true);
        // Right moves to the second show before its details are opened.
        key(RIGHT);
        details(a);
        key(DOWN, RIGHT, OK);
        until(() -> a.playbackReady, "playback");
        JSONObject ended = a.playingItem;
        // Playback is left to run to the end on its own, which brings up the Up next prompt.
        until(() -> !a.playing && App.everything().contains("Up next"), "the next episode prompt");
        assertTrue(App.everything().contains("Low Tide"));
        String series = ended.getString("_seriesKey");
        // At an episode's end it is marked watched, its resume point is dropped, its duration is
        // kept and the series' continue episode is set to the id of the list's first entry.
        assertTrue(a.prefs.getBoolean("watched:" + a.key(ended), false));
        assertFalse(a.prefs.contains("resume:" + a.key(ended)));
        assertTrue(a.prefs.getLong("duration:" + a.key(ended), 0) > 0);
        assertEquals(l.episodeList.get(0).getString("id"), a.prefs.getString("continueEpisode:" + series, ""));
        press("Play now");
        until(() -> a.playbackReady, "the next episode");
        assertEquals("Fog Valley · Low Tide", a.playingItem.getString("name"));
        // The next episode starts from the beginning, not from any saved position.
        assertTrue(a.player.getCurrentPosition() < 1000);
    }

    @Test
    public void showOrders() throws Exception {
        // Lenient JSON: keys unquoted and values in single quotes. In order 0, modified falls back
        // to added, so the values are C 50, b 30 and a 20, giving C b a. Order 1 compares names
        // without case, giving a b C.
        JSONArray rows = new JSONArray("[{name:'b',rating:'7',added:'30'},{name:'C',rating:'9',added:'10',last_modified:'50'},{name:'a',rating:'8',added:'20'}]");
        String[] expected = {"C b a", "a b C", "b C a", "C a b", "b a C"};
        assertEquals(5, ShowOrder.LABELS.length);
        for (int order = 0; order < 5; order++) {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
            ShowOrder.apply(list, order);
            List<String> names = new ArrayList<>();
            for (JSONObject o : list) names.add(o.getString("name"));
            // The order's label is used as the failure message.
            assertEquals(ShowOrder.LABELS[order], expected[order], String.join(" ", names));
        }
        assertEquals(30, ShowOrder.modified(rows.getJSONObject(0)));
    }

    @Test
    public void itemKeysKindsStreamAddressesAndTrailers() throws Exception {
        MainActivity a = App.launch(true, true);
        // Fields are set directly instead of signing in; the username's space shows how keys and
        // addresses treat it differently.
        a.host = "http://p:1";
        a.username = "al ice";
        a.password = "pw";
        a.section = "Shows";
        // In Shows, the key uses series_id over stream_id, but an item carrying _seriesKey is an
        // episode and is keyed by its stream_id.
        assertEquals("http://p:1:al ice:series:3", a.key(new JSONObject("{series_id:3,stream_id:9}")));
        assertEquals("http://p:1:al ice:series:9", a.key(new JSONObject("{series_id:3,stream_id:9,_seriesKey:'k'}")));
        assertEquals("http://p:1:al ice:vod:9", a.key(new JSONObject("{stream_id:9,_kind:'vod'}")));
        a.section = "Favorites";
        // In Favorites, an item with only series_id is a series, and adding stream_id makes it
        // vod; in TV, a stream is live.
        assertEquals("series", a.kind(new JSONObject("{series_id:3}")));
        assertEquals("vod", a.kind(new JSONObject("{series_id:3,stream_id:9}")));
        a.section = "TV";
        assertEquals("live", a.kind(new JSONObject("{stream_id:9}")));
        // The space is encoded as %20 in addresses; %% escapes the percent sign for String.format.
        String address = "http://p:1/%s/al%%20ice/pw/%s";
        // The extension comes from container_extension, otherwise mp4 for titles; _kind series or
        // _episode switches the path to series.
        assertEquals(String.format(address, "movie", "7.mkv"), VodActions.address(a, new JSONObject("{stream_id:7,container_extension:'mkv'}"), true));
        assertEquals(String.format(address, "movie", "7.mp4"), VodActions.address(a, new JSONObject("{stream_id:7}"), true));
        assertEquals(String.format(address, "series", "71.mp4"), VodActions.address(a, new JSONObject("{stream_id:71,_kind:'series',container_extension:'mp4'}"), true));
        assertEquals(String.format(address, "series", "72.avi"), VodActions.address(a, new JSONObject("{stream_id:72,_episode:true,container_extension:'avi'}"), true));
        // A live stream defaults to m3u8 until setTransportStream switches it to ts, and a
        // direct_url is returned unchanged.
        assertEquals(String.format(address, "live", "5.m3u8"), VodActions.address(a, new JSONObject("{stream_id:5}"), false));
        XtreamOptions.setTransportStream(a, true);
        assertEquals(String.format(address, "live", "5.ts"), VodActions.address(a, new JSONObject("{stream_id:5,_kind:'live'}"), true));
        assertEquals("http://list/x.ts", VodActions.address(a, new JSONObject("{stream_id:5,direct_url:'http://list/x.ts'}"), false));
        JSONObject item = new JSONObject("{youtube_trailer:'abc'}");
        // The details' trailer wins; the string "null" counts as none and falls back to the
        // item's, and a blank value with nothing to fall back on gives null.
        assertEquals("def", VodActions.trailerValue(item, new JSONObject("{youtube_trailer:'def'}")));
        assertEquals("abc", VodActions.trailerValue(item, new JSONObject("{youtube_trailer:'null'}")));
        assertNull(VodActions.trailerValue(new JSONObject(), new JSONObject("{youtube_trailer:' '}")));
        assertEquals("Watch trailer", VodActions.trailerLabel(null, new JSONObject("{youtube_trailer:'def'}")));
        assertEquals("No trailer", VodActions.trailerLabel(null, new JSONObject()));
    }

    @Test
    public void progressIsSavedOnlyForReadyVodAndAnErrorShowsHelp() throws Exception {
        MainActivity a = App.launch(true, true);
        until(() -> App.find("Add your own provider") != null, "the sign-in screen");
        a.host = App.PROVIDER;
        a.username = "alice";
        a.password = "wonderland";
        // A stream the provider does not serve fails, showing the playback help while still
        // recording the kind as vod.
        a.play(new JSONObject("{stream_id:2999,name:'Gone',_kind:'vod'}"), true);
        until(() -> App.everything().contains("This stream is unavailable"), "the playback help");
        assertEquals("vod", a.lastPlaybackKind);
        // Saving after a failed start writes nothing, and a live item writes nothing even when
        // marked ready, so no last-played or resume key may exist.
        a.savePlaybackProgress();
        JSONObject live = new JSONObject("{stream_id:1001,_kind:'live'}");
        a.playingItem = live;
        a.playingKey = a.key(live);
        a.playbackReady = true;
        a.savePlaybackProgress();
        for (String key : a.prefs.getAll().keySet()) assertFalse(key, key.startsWith("lastPlayed:") || key.startsWith("resume:"));
    }
}
