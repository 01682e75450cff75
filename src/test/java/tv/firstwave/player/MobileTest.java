/*
 * Drives MobileActivity's phone and tablet layouts through the access form, dialogs, grid taps,
 * long presses and search, after connecting the account. The helpers wrap Robolectric: the latest
 * AlertDialog, clicks on list-dialog entries, grid item clicks, idling the looper past the search
 * pause, and a simulated rotation. Assertions read activity fields such as visible, section,
 * category, the playing flags and the player view's parent. They wait with App.until for loading
 * and playback. Tablet tests set wider screen qualifiers before launch so the larger layout is
 * built from the start.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The phone (default) and tablet layouts against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileTest {
    /** Starts behind the licence check and connects the stand-in account through "Add your provider". */
    static MobileActivity connect() {
        // launch(false, true) yields the phone activity, which is cast to MobileActivity.
        MobileActivity a = (MobileActivity) App.launch(false, true);
        App.until(() -> App.find("Add your provider") != null, 10000, "the access form");
        App.click("Add your provider");
        App.type("Server, e.g. http://provider.example:8080", App.PROVIDER);
        App.type("Username", "alice");
        App.type("Password", "wonderland");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // browsing plus eight visible items means the TV section has loaded its channels.
        App.until(() -> a.browsing && a.visible.size() == 8, 10000, "the channel list");
        return a;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void dialogButton(int which) {
        // The settle lets the button's handler and any dialog it opens run before the next step.
        dialog().getButton(which).performClick();
        App.settle(100);
    }

    /** Taps an entry of the latest list dialog. */
    static void choose(String entry) {
        ListView list = dialog().getListView();
        // Entries are compared through String.valueOf and the first match is clicked, with the
        // index used as both position and id.
        for (int i = 0; i < list.getCount(); i++) if (entry.equals(String.valueOf(list.getItemAtPosition(i)))) {
            list.performItemClick(null, i, i);
            App.settle(100);
            return;
        }
        throw new AssertionError("no entry " + entry + " in:\n" + App.everything());
    }

    /**
     * The index is passed as both position and id, with no child view.
     */
    static void tap(MobileActivity a, int index) { a.grid.performItemClick(null, index, index); App.settle(100); }

    /**
     * Calls the grid's long-click listener directly, so one must already be set.
     */
    static void hold(MobileActivity a, int index) { a.grid.getOnItemLongClickListener().onItemLongClick(a.grid, null, index, index); App.settle(100); }

    /** Types into the search field and lets the 180 ms pause pass. */
    static void search(MobileActivity a, String text) {
        a.search.setText(text);
        // Idling 200 ms is longer than the 180 ms pause, so the filter has run when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void open(MobileActivity a, String section, int count) {
        a.switchSection(section);
        // The wait needs loading to have finished as well as the count, so a stale list of the
        // same size is not mistaken for the new one.
        App.until(() -> !a.loading && a.visible.size() == count, 10000, section);
    }

    static List<String> names(MobileActivity a) {
        String[] out = new String[a.visible.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.visible.get(i).optString("name");
        return Arrays.asList(out);
    }

    static Spinner categories(MobileActivity a) {
        // The spinner is the second child, index 1, of the row tagged mobile-categories.
        return (Spinner) ((ViewGroup) a.mobileBody.findViewWithTag("mobile-categories")).getChildAt(1);
    }

    /** What the system does for an activity that handles rotation itself: resize the window, then report the change. */
    static void rotate(MobileActivity a, String qualifiers) {
        // The qualifiers change first, so getConfiguration() below already reports the new size.
        RuntimeEnvironment.setQualifiers(qualifiers);
        ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
        App.settle(50);
        a.onConfigurationChanged(a.getResources().getConfiguration());
    }

    @Test
    public void accessFormAndAddYourProviderLeadToAConnectedAccount() throws Exception {
        MobileActivity a = connect();
        // After connecting, the browser opens on TV with the entered host and one stored account.
        assertEquals("TV", a.section);
        assertEquals(App.PROVIDER, a.host);
        assertEquals(1, a.playlistManager.store.accounts().length());
        assertTrue(App.screen(a).contains("8 items · Press and hold to save"));
        App.screenshot(a, "phone-tv");
    }

    @Test
    public void tvMoviesShowsAndMyListEachLoad() {
        MobileActivity a = connect();
        // Expected counts per section: Movies 5, Shows 2, TV 8.
        open(a, "Movies", 5);
        assertTrue(names(a).contains("Night Runner"));
        open(a, "Shows", 2);
        assertEquals(Arrays.asList("Corner Shop", "Fog Valley"), names(a));
        // My list starts empty, so the wait is for the status text rather than a count.
        a.switchSection("Favorites");
        App.until(() -> "No matching titles".contentEquals(a.status.getText()), 5000, "an empty My list");
        open(a, "TV", 8);
    }

    @Test
    public void searchFiltersAsYouTypeAndTheCategoryPickerFilters() {
        MobileActivity a = connect();
        // "sport" matches two channel names; an unmatched query empties the list; clearing it
        // restores all eight.
        search(a, "sport");
        App.until(() -> names(a).equals(Arrays.asList("Sport One", "Sport Two")), 5000, "two sport channels");
        search(a, "nothing like this");
        App.until(() -> a.visible.isEmpty() && "No matching titles".contentEquals(a.status.getText()), 5000, "no match");
        search(a, "");
        App.until(() -> a.visible.size() == 8, 5000, "all channels");
        // Spinner position 2 is the Sports group, id "2", which also holds Motor TV, a channel the
        // name search did not match.
        categories(a).setSelection(2);
        App.until(() -> names(a).equals(Arrays.asList("Sport One", "Sport Two", "Motor TV")), 5000, "the Sports group");
        assertEquals("2", a.category);
    }

    @Test
    public void aChannelShowsNowAndNextAndPlaysInlineThenFullScreenAndBack() throws Exception {
        MobileActivity a = connect();
        // The short EPG is fetched per stream id after the list shows.
        App.until(() -> a.mobileGuide.containsKey("1001"), 8000, "the short EPG of First News");
        List<String> schedule = Arrays.asList("Morning Headlines", "Business Update", "Weather Watch");
        MobileActivity.GuideRow row = a.mobileGuide.get("1001");
        // Both lines must come from 1001's schedule and differ, so the check holds at any time of
        // day.
        assertTrue(row.now + " / " + row.next, schedule.contains(row.now) && schedule.contains(row.next) && !row.now.equals(row.next));
        App.until(() -> App.find("Now: " + row.now) != null, 3000, "the now line");
        // Tapping a channel plays it inline, and the player view is placed inside inlineVideo.
        tap(a, 0);
        App.until(() -> a.playbackReady, 8000, "the stand-in player to reach READY");
        assertSame(a.inlineVideo, a.playerView.getParent());
        App.screenshot(a, "phone-inline");
        App.click("⛶");
        assertTrue(a.mobileFullscreen);
        // Leaving full screen keeps playback going and moves the player view back into
        // inlineVideo.
        App.click("‹ Library");
        assertFalse(a.mobileFullscreen);
        assertTrue(a.playing);
        assertSame(a.inlineVideo, a.playerView.getParent());
    }

    @Test
    public void aMovieDetailsPlayItAndALaterPlayResumes() {
        MobileActivity a = connect();
        open(a, "Movies", 5);
        // Tapping a movie opens its details; the positive button plays it in full screen.
        tap(a, 0);
        assertTrue(App.everything().contains("A courier races across the city before dawn."));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> a.playbackReady, 8000, "the movie to play");
        assertTrue(a.mobileFullscreen);
        // Five seconds of looper time pass before Back, so the saved position should be at least
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        a.onBackPressed();
        assertFalse(a.playing);
        // The resume key joins the host, username, kind and stream id.
        long saved = a.prefs.getLong("resume:" + App.PROVIDER + ":alice:vod:2001", 0);
        assertTrue("saved " + saved, saved >= 5000);
        tap(a, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // A later play starts at or after the saved position.
        assertTrue(a.player.getCurrentPosition() >= saved);
    }

    @Test
    public void aSeriesListsItsEpisodesInOrderPlaysOneAndBackRestoresCategoryAndQuery() {
        MobileActivity a = connect();
        open(a, "Shows", 2);
        // Spinner position 1 is category "20"; with "corn" only Corner Shop remains.
        categories(a).setSelection(1);
        search(a, "corn");
        App.until(() -> names(a).equals(Arrays.asList("Corner Shop")), 5000, "Corner Shop");
        tap(a, 0);
        App.until(() -> a.currentSeries != null && a.visible.size() == 5, 8000, "the episodes");
        // The five episodes are listed in season then episode order.
        assertEquals(Arrays.asList("S1 · E1  Opening Day", "S1 · E2  Stocktake", "S1 · E3  The Big Sale",
                "S2 · E1  New Neighbours", "S2 · E2  Power Cut"), names(a));
        // Tapping the third episode plays an item marked as an episode.
        tap(a, 2);
        App.until(() -> a.playbackReady, 8000, "the episode to play");
        assertTrue(a.playingItem.optBoolean("_episode"));
        // The first Back stops playback but stays in the series; the second leaves it and restores
        // category 20, the query and the spinner position.
        a.onBackPressed();
        assertEquals("Corner Shop", a.currentSeries.optString("name"));
        a.onBackPressed();
        App.until(() -> a.currentSeries == null && names(a).equals(Arrays.asList("Corner Shop")), 5000, "the filtered shows");
        assertEquals("20", a.category);
        assertEquals("corn", a.search.getText().toString());
        assertEquals(1, categories(a).getSelectedItemPosition());
        tap(a, 0);
        App.until(() -> a.currentSeries != null, 8000, "the episodes again");
        // The on-screen Back button leaves the series the same way.
        App.click("Back");
        App.until(() -> a.currentSeries == null && names(a).equals(Arrays.asList("Corner Shop")), 5000, "the filtered shows again");
    }

    @Test
    public void holdSavesATitleToMyListAndRemovesIt() {
        MobileActivity a = connect();
        open(a, "Movies", 5);
        // A long press opens the item menu, and its save entry adds Night Runner as My list's only
        // title.
        hold(a, 0);
        choose("Save to My list");
        open(a, "Favorites", 1);
        assertEquals(Arrays.asList("Night Runner"), names(a));
        // A long press in My list offers removal, after which the list is empty.
        hold(a, 0);
        choose("Remove from My list");
        App.until(() -> a.visible.isEmpty() && "No matching titles".contentEquals(a.status.getText()), 5000, "an empty My list");
    }

    @Test
    public void eachSettingsEntryOpensWhatItNamesAndSignOutReturnsToTheAccessForm() throws Exception {
        MobileActivity a = connect();
        // Each pair holds a settings entry and text its page must show.
        String[][] pages = {{"Provider account", "Xtream Codes parameters"}, {"App access", "Release this device"},
                {"Playlists", "✓  127.0.0.1"}, {"About", "Sidekick Player 1.0.7-preview"}};
        for (String[] page : pages) {
            a.settings();
            choose(page[0]);
            assertTrue(page[0], App.everything().contains(page[1]));
            // Some entries open settingsDialog over the list dialog, so both are dismissed before
            // the next loop.
            if (a.settingsDialog != null) a.settingsDialog.dismiss();
            dialog().dismiss();
        }
        // The old array is kept so the wait can require a replaced TV catalog rather than the
        // cached one.
        JSONArray[] before = a.catalogs.get("TV");
        a.settings();
        choose("Refresh library");
        App.until(() -> a.catalogs.get("TV") != null && a.catalogs.get("TV") != before && a.visible.size() == 8, 8000, "a fresh channel list");
        a.settings();
        // Changing the access choice leaves the browser, and the saved playlist restores it.
        choose("Change access choice");
        assertFalse(a.browsing);
        App.click("Saved playlists");
        choose("127.0.0.1");
        App.until(() -> a.browsing && a.visible.size() == 8, 8000, "the saved account");
        a.settings();
        choose("Sign out");
        // Confirming sign-out returns to the access form, clears the username and removes the
        // stored account.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.screen(a).contains("Add your provider"));
        assertEquals("", a.username);
        assertEquals(0, a.playlistManager.store.accounts().length());
    }

    @Test
    public void onATabletATappedChannelFillsTheHeroAndWatchPlaysIt() throws Exception {
        // Tablet width is set before launch, so the first layout is already the tablet one.
        RuntimeEnvironment.setQualifiers("+w800dp-h1280dp");
        MobileActivity a = connect();
        assertTrue(App.screen(a).contains("⚙   Settings"));
        // On a tablet, a tap fills the hero with the channel's title and now and next without
        // playing; Watch starts inline playback.
        tap(a, 1);
        App.until(() -> a.selectedProgram.getText().toString().contains("Next: "), 8000, "World Report's now and next");
        assertEquals("World Report", a.selectedTitle.getText().toString());
        assertFalse(a.playing);
        App.click("Watch");
        App.until(() -> a.playbackReady, 8000, "World Report to play");
        assertSame(a.inlineVideo, a.playerView.getParent());
        App.screenshot(a, "tablet-tv");
    }

    @Test
    public void onATabletASavedChannelTappedInMyListPlays() {
        RuntimeEnvironment.setQualifiers("+w800dp-h1280dp");
        MobileActivity a = connect();
        // A channel saved from TV and tapped in My list plays directly on a tablet.
        hold(a, 0);
        choose("Save to My list");
        open(a, "Favorites", 1);
        tap(a, 0);
        App.until(() -> a.playbackReady, 8000, "the saved channel to play");
    }

    @Test
    public void aRotationRebuildsTheBrowserInPlace() throws Exception {
        RuntimeEnvironment.setQualifiers("+w800dp-h1280dp");
        MobileActivity a = connect();
        open(a, "Movies", 5);
        // "o" leaves four of the five movies; at 800 dp the grid has four columns.
        search(a, "o");
        App.until(() -> a.visible.size() == 4, 5000, "four titles with an o");
        View browser = a.mobileBrowser;
        GridView grid = a.grid;
        assertEquals(4, grid.getNumColumns());
        // After rotating to 1280 dp, a new browser and grid are built with five columns, keeping
        // the section and query.
        rotate(a, "+w1280dp-h800dp-land");
        App.until(() -> a.mobileBrowser != browser && a.visible.size() == 4, 5000, "a rebuilt browser");
        assertNotSame(grid, a.grid);
        assertEquals(5, a.grid.getNumColumns());
        assertEquals("Movies", a.section);
        assertEquals("o", a.search.getText().toString());
        App.screenshot(a, "tablet-rotated");
    }
}
