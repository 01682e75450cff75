/*
 * Checks the rules that playlists rely on, one test per area: M3U text parsing into catalogues and
 * guide URLs, encrypted account storage read back by a second PlaylistStore, owner ids, section
 * switches and User-Agent choice, CatalogLoader's memory cache and staleness, start-up restore
 * from saved copies, and connection error messages. Some tests build MainActivity directly and set
 * fields by hand. Others launch it and wait for "Add your provider" before they drive
 * playlistManager and catalogLoader and wait on their asynchronous results.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules playlists rest on: M3U parsing, encrypted accounts, owners, catalogues, start-up copies and errors. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {
    @Test
    public void m3uParsingReadsAttributesGroupsAndHeaderGuidesAndSkipsMalformedLines() throws Exception {
        // The text starts with a byte-order mark and a CRLF header, and the header lists three
        // guide URLs in url-tvg plus one repeat in x-tvg-url.
        M3uPlaylist list = new M3uPlaylist("\uFEFF#EXTM3U url-tvg=\"http://a.example/g.xml, ftp://bad, https://b.example/g.gz\" x-tvg-url=\"http://a.example/g.xml\"\r\n"
                + "#EXTINF:-1 tvg-id=\"one.uk\" tvg-logo=\"http://logo.example/1.png\" group-title=\"News, Weather\",One, the first\n"
                + "#EXTVLCOPT:http-user-agent=Box\n"
                + "http://s.example/live/1.ts\n"
                + "http://s.example/orphan.ts\n"
                + "#EXTINF:-1 group-title=\"News\",Lost without an address\n"
                + "#EXTINF:-1 tvg-name=\"Two\",\n"
                + "http://s.example/live/2.ts\n"
                + "#EXTINF:-1 group-title=\"Films\",Film\n"
                + "http://s.example/movie/9.MKV?token=1\n");
        // Only the http and https guides are kept, in header order, and the repeated URL appears
        // once.
        assertEquals(Arrays.asList("http://a.example/g.xml", "https://b.example/g.gz"), new ArrayList<>(list.guides));
        JSONArray[] tv = list.catalogs.get("TV"), movies = list.catalogs.get("Movies");
        // A group title keeps its comma, and an entry without group-title goes to Uncategorized.
        // The group of the entry with no address never becomes a category.
        assertEquals("[{\"category_id\":\"1\",\"category_name\":\"News, Weather\"},{\"category_id\":\"2\",\"category_name\":\"Uncategorized\"}]", tv[0].toString());
        // The orphan URL without an #EXTINF and the #EXTINF followed by another #EXTINF instead of
        // an address both produce no channel, leaving two.
        assertEquals(2, tv[1].length());
        JSONObject one = tv[1].getJSONObject(0), two = tv[1].getJSONObject(1);
        assertEquals("One, the first|1|one.uk|http://logo.example/1.png|http://s.example/live/1.ts", one.getString("name") + "|" + one.getString("category_id")
                + "|" + one.getString("epg_channel_id") + "|" + one.getString("stream_icon") + "|" + one.getString("direct_url"));
        // The second entry has nothing after its comma, so its name comes from tvg-name.
        assertEquals("Two|2", two.getString("name") + "|" + two.getString("category_id"));
        assertNotEquals(one.getString("stream_id"), two.getString("stream_id"));
        assertEquals("Films", movies[0].getJSONObject(0).getString("category_name"));
        // The extension is read from the path without its query string and in lower case, so
        // "9.MKV?token=1" gives mkv.
        assertEquals("mkv", movies[1].getJSONObject(0).getString("container_extension"));
        assertEquals(0, list.catalogs.get("Shows")[1].length());
        // Text without an #EXTM3U header is refused, and so is a header whose only entry has no
        // address.
        assertThrows(IOException.class, () -> new M3uPlaylist("<tv></tv>"));
        assertThrows(IOException.class, () -> new M3uPlaylist("#EXTM3U\n#EXTINF:-1,No address\n"));
    }

    @Test
    public void savedAccountsAreEncryptedAndReadBackByAnotherStore() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("playlist_accounts", Context.MODE_PRIVATE);
        PlaylistStore store = new PlaylistStore(prefs, new CredentialStore.DeviceCryptography());
        store.save(new JSONObject().put("id", "a").put("name", "Alice TV").put("type", "xtream").put("host", App.PROVIDER)
                .put("username", "alice").put("password", "wonderland"));
        store.save(new JSONObject().put("id", "b").put("name", "List").put("type", "m3u").put("url", PlaylistTest.M3U));
        // Saving with an existing id replaces that account in place, and the renamed account is
        // still read back first below.
        store.save(store.find("a").put("name", "Renamed"));
        // Neither the password nor the username appears anywhere in the raw preference values.
        assertFalse(prefs.getAll().toString(), prefs.getAll().toString().contains("wonderland"));
        assertFalse(prefs.getAll().toString().contains("alice"));
        // The recording service opens its own store on the same prefs.
        JSONArray read = new PlaylistStore(prefs, new CredentialStore.DeviceCryptography()).accounts();
        // A fresh store with its own DeviceCryptography decrypts what the first store wrote.
        assertEquals("Renamed|wonderland|List", read.getJSONObject(0).getString("name") + "|" + read.getJSONObject(0).getString("password")
                + "|" + read.getJSONObject(1).getString("name"));
        store.remove("a");
        assertNull(store.find("a"));
        assertEquals(1, store.accounts().length());
    }

    /** Recording owners, per-account sections and the User-Agent, read from an account's state. */
    @Test
    public void ownerSectionsAndUserAgentFollowTheAccount() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        a.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("viewer", Context.MODE_PRIVATE);
        a.activePlaylistId = "p1"; a.host = App.PROVIDER; a.username = "alice";
        JSONArray saved = new JSONArray().put(new JSONObject().put("id", "p1"));
        // The owner is the hash of "playlist:" plus the active playlist id.
        assertEquals(M3uPlaylist.hash("playlist:p1"), RecordingStore.owner(a));
        assertFalse(RecordingService.managedRecordingAllowed(saved, RecordingStore.owner(a)));
        XtreamOptions.setEnabled(a, "TV", false);
        assertFalse(XtreamOptions.enabled(a, "TV"));
        assertTrue(XtreamOptions.enabled(a, "Movies") && XtreamOptions.enabled(a, "Favorites"));
        a.demo = true;
        // With demo set, TV reads as enabled even though it was switched off.
        assertTrue(XtreamOptions.enabled(a, "TV"));
        assertEquals("SidekickPlayer/1.0.7-preview", a.userAgent());
        a.prefs.edit().putString("userAgent", "FirstWave").apply();
        // A saved userAgent of "FirstWave" still yields the default agent.
        assertEquals("SidekickPlayer/1.0.7-preview", a.userAgent());
        a.prefs.edit().putString("userAgent", "Box/1").putString("playlistUserAgent", "  ").apply();
        // A blank playlistUserAgent does not override a custom userAgent of "Box/1".
        assertEquals("Box/1", a.userAgent());
    }

    @Test
    public void catalogLoaderFillsCatalogsServesThemFromMemoryAndFetchesAgainWhenStaleOrInvalidated() {
        MainActivity a = App.launch(false, true);
        PlaylistTest.waitFor("Add your provider");
        a.host = App.PROVIDER; a.username = "alice"; a.password = "wonderland";
        List<JSONArray[]> got = new ArrayList<>();
        CatalogLoader.Callback keep = new CatalogLoader.Callback() {
            @Override public void ready(JSONArray[] value) { got.add(value); }
            @Override public void failed() { got.add(null); }
        };
        a.catalogLoader.load("Movies", keep);
        // The second load starts before the first finishes, and both callbacks receive the same
        // array instance.
        a.catalogLoader.load("Movies", keep);
        App.until(() -> got.size() == 2, PlaylistTest.WAIT, "the movie catalogue");
        assertSame(got.get(0), got.get(1));
        assertSame(got.get(0), a.catalogs.get("Movies"));
        assertTrue(got.get(0)[0].length() > 0 && got.get(0)[1].length() > 0);
        a.catalogLoader.load("Movies", keep);
        // A load after the first has finished is served from memory, without waiting, with the
        // same instance.
        assertSame(got.get(0), got.get(2));
        a.catalogLoader.invalidate("Movies");
        assertFalse(a.catalogs.containsKey("Movies"));
        a.catalogLoader.load("Movies", keep);
        App.until(() -> got.size() == 4, PlaylistTest.WAIT, "the movie catalogue again");
        assertNotSame(got.get(0), got.get(3));
        // With playlistHours at 0 the cached catalogue counts as stale, so the next load fetches a
        // new array.
        a.prefs.edit().putInt("playlistHours", 0).apply();
        a.catalogLoader.load("Movies", keep);
        App.until(() -> got.size() == 5, PlaylistTest.WAIT, "the catalogue after its update interval");
        assertNotSame(got.get(3), got.get(4));
        a.password = "wrong";
        a.catalogLoader.load("Shows", keep);
        // A refused login reaches failed, which this callback records as null.
        App.until(() -> got.size() == 6, PlaylistTest.WAIT, "the refusal");
        assertNull(got.get(5));
        // M3U catalogues exist only in memory: invalidating keeps them and a missing one fails.
        a.playlistManager.m3u = true;
        // For M3U, invalidation leaves the catalogue in memory.
        a.catalogLoader.invalidate("Movies");
        assertSame(got.get(4), a.catalogs.get("Movies"));
        a.catalogLoader.load("Shows", keep);
        // Shows is not in memory after its refused load, so for M3U the failure arrives before
        // load returns.
        assertNull(got.get(6));
    }

    @Test
    public void atStartTheSavedCopyServesUnlessUpdateOnStartIsOnOrTheProviderIsOffline() throws Exception {
        MainActivity a = App.launch(false, true);
        PlaylistTest.waitFor("Add your provider");
        PlaylistTest.account(a, "Alice list", "m3u");
        // The copied account points at port 1 on the loopback address, which the test treats as an
        // offline provider.
        JSONObject offline = a.playlistManager.store.find("Alice-list").put("id", "off").put("url", "http://127.0.0.1:1/list.m3u");
        a.playlistManager.store.save(offline);
        JSONObject copy = new JSONObject().put("text", "#EXTM3U\n#EXTINF:-1,Kept\nhttp://s.example/1.ts\n");
        // The cached copy is stored under "playlist:" plus the id and "m3u:" plus the URL, and
        // holds one channel.
        a.providerCache.write("playlist:Alice-list", "m3u:" + PlaylistTest.M3U, copy);
        a.providerCache.write("playlist:off", "m3u:http://127.0.0.1:1/list.m3u", copy);
        a.prefs.edit().putString("playlistStartup", "none").apply();
        // With playlistStartup set to "none", restore opens nothing and returns false.
        assertFalse(a.playlistManager.restore());
        a.prefs.edit().putString("playlistStartup", "").putString("lastPlaylist", "Alice-list").putBoolean("playlistOnStart", false).apply();
        // With update on start off, the last playlist opens from its saved one-channel copy.
        assertTrue(a.playlistManager.restore());
        App.until(() -> a.activePlaylistId.equals("Alice-list") && a.items.length() == 1, PlaylistTest.WAIT, "the saved copy");
        a.prefs.edit().putBoolean("playlistOnStart", true).apply();
        assertTrue(a.playlistManager.restore());
        // With update on start on, the playlist is downloaded again, which brings 8 items.
        App.until(() -> a.items.length() == 8, PlaylistTest.WAIT, "the downloaded playlist");
        a.prefs.edit().putString("playlistStartup", "off").apply();
        assertTrue(a.playlistManager.restore());
        // The offline playlist cannot be downloaded, so it opens from its saved copy.
        App.until(() -> a.activePlaylistId.equals("off") && a.items.length() == 1, PlaylistTest.WAIT, "the copy of an offline playlist");
    }

    @Test
    public void connectionErrorsAreShownAndNothingIsSaved() throws Exception {
        MainActivity a = App.launch(false, true);
        PlaylistTest.waitFor("Add your provider");
        a.playlistManager.connect(new JSONObject().put("id", "x").put("type", "xtream").put("name", "Nowhere")
                .put("host", "http://127.0.0.1:1").put("username", "alice").put("password", "wonderland"), null);
        PlaylistTest.waitFor("The provider could not be reached.");
        // cancel ends the first attempt before the second connect starts.
        a.playlistManager.cancel();
        a.playlistManager.connect(new JSONObject().put("id", "y").put("type", "m3u").put("name", "Guide")
                .put("url", App.PROVIDER + "/xmltv.php?username=alice&password=wonderland"), null);
        PlaylistTest.waitFor("This address is not an M3U playlist");
        // Neither failed connection saved an account or set an active playlist.
        assertEquals(0, a.playlistManager.store.accounts().length());
        assertTrue(a.activePlaylistId.isEmpty());
    }
}
