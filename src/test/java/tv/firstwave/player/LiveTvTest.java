/*
 * Drives the TV layout's Live TV guide with remote key presses under Robolectric and checks the
 * guide's state after each step. Every test starts from connect(), which leaves touch mode, turns
 * the XMLTV guide off, launches, connects and waits until listings for eight channels are in. The
 * helpers below send keys, find the top-most window, fill its fields and walk its dialog lists.
 * Assertions read LiveGuide fields such as zone, tuned, full, channels, catNames and epg directly.
 * They wait with App.until wherever tuning, loading or playback finishes later than the key press.
 */
package tv.firstwave.player;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_CHANNEL_UP;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Live TV on the TV layout, driven with the remote's keys against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTvTest {
    /**
     * DPAD_CENTER serves as the remote's select key; ENTER is sent separately below to submit PIN
     * fields.
     */
    static final int OK = KEYCODE_DPAD_CENTER;

    /**
     * Connects the stand-in account through "Add your own provider" on a TV, whose remote keeps
     * the app out of touch mode. The full XMLTV guide is off, so listings come from the short EPG.
     */
    static MainActivity connect() {
        // With touch mode off, key presses move focus and list selection as a remote would, which
        // the key sequences in every test rely on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // commit writes synchronously, so the flag is stored before launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("viewer", Context.MODE_PRIVATE).edit().putBoolean("xmltvEnabled", false).commit();
        MainActivity a = App.launch(true, true);
        App.connect(a);
        // Allows 15 s because this covers launch, connect and the first guide load. Once it
        // returns, every test may use a.guide without waiting again.
        App.until(() -> a.guide.epg.size() == 8, 15000, "the guide");
        return a;
    }

    /**
     * Keys go through App.key one at a time in the given order, so a sequence such as LEFT, UP, OK
     * moves first and then selects.
     */
    static void press(MainActivity a, int... keys) {
        for (int key : keys) App.key(a, key);
    }

    /**
     * The last root view is taken as the top-most window, so a dialog opened after the activity is
     * searched instead of the activity.
     */
    static View top() {
        List<View> roots = App.roots();
        return roots.get(roots.size() - 1);
    }

    /**
     * Pre-order, depth-first walk that appends a match before its children and returns the same
     * out list. The first element is therefore the first matching view in layout order.
     */
    static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    /** Types into the top-most window's field with this hint, or its first field for null. */
    static void type(String hint, String value) {
        // A null hint short-circuits the comparison, so the first EditText found takes the value.
        // Only the first matching field is ever filled.
        for (EditText field : all(top(), EditText.class, new ArrayList<>()))
            if (hint == null || hint.equals(String.valueOf(field.getHint()))) { field.setText(value); return; }
        // The failure message includes App.everything() so a missing field can be traced to what
        // was on screen.
        throw new AssertionError("no field " + hint + " in:\n" + App.everything());
    }

    /** Moves down the top-most dialog's list to label and presses OK. */
    static void choose(MainActivity a, String label) {
        // Takes the first ListView in the top-most window, which is the dialog's list when a
        // dialog is open.
        ListView list = all(top(), ListView.class, new ArrayList<>()).get(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add(String.valueOf(list.getItemAtPosition(i)));
        // indexOf returns the first occurrence, so with duplicate labels the earliest one is
        // chosen.
        int target = labels.indexOf(label);
        // The loop below only ever presses DOWN, so it assumes the list's selection starts at or
        // above the target.
        assertTrue(label + " in " + labels, target >= 0);
        while (list.getSelectedItemPosition() < target) press(a, KEYCODE_DPAD_DOWN);
        press(a, OK);
    }

    /**
     * An empty tuned means nothing is playing. The wait needs both ready and the exact stream id,
     * so a still-playing previous channel does not satisfy it.
     */
    static void playing(LiveGuide g, String id) {
        App.until(() -> g.ready && g.tuned.equals(id), 10000, "channel " + id + " playing");
    }

    /**
     * A set is used, so listing order and repeated titles do not affect the comparison.
     */
    static Set<String> titles(LiveGuide g, String id) {
        Set<String> out = new HashSet<>();
        for (GuideProgram p : g.epg.get(id)) out.add(p.title);
        return out;
    }

    @Test
    public void liveTvOpensFromTheSidebarWithTheProvidersCategoriesChannelsAndDecodedListingsAndSearches() throws Exception {
        MainActivity a = connect();
        // LEFT opens the sidebar, UP moves to the entry above Live TV, and OK opens Home; leaving
        // Live TV drops the guide, so a.guide becomes null.
        press(a, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, OK);
        App.until(() -> a.section.equals("Home") && a.guide == null, 10000, "Home");
        // Going back down the sidebar builds a new guide, which must load its listings again
        // before the asserts.
        press(a, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, OK);
        App.until(() -> a.guide != null && a.guide.epg.size() == 8, 10000, "Live TV listings");
        LiveGuide g = a.guide;
        // Six categories: Favorites first, then All channels, three provider groups, and Recently
        // watched last.
        assertEquals(Arrays.asList("Favorites", "All channels", "News", "Sports", "Kids", "Recently watched"), g.catNames);
        assertEquals(8, g.channels.size());
        // Channel 1001 has three listings in the short EPG. Channel 1006 has an entry holding an
        // empty list rather than no entry, which is why epg.size() stays 8.
        assertEquals(new HashSet<>(Arrays.asList("Morning Headlines", "Business Update", "Weather Watch")), titles(g, "1001"));
        assertTrue(g.epg.get("1006").isEmpty());
        // OK on the category column followed by RIGHT leaves focus in zone 2; Back later walks the
        // zone down to 0.
        press(a, OK, KEYCODE_DPAD_RIGHT);
        assertEquals(2, g.zone);
        App.screenshot(a, "live-guide");
        press(a, KEYCODE_MENU);
        choose(a, "Search channels");
        type("Channel name", "sport");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the search filter has been applied before channels is
        // read.
        App.settle(0);
        // The lower-case query "sport" matches "Sport One" and "Sport Two", and the matches keep
        // their guide order.
        assertEquals(Arrays.asList("Sport One", "Sport Two"), Arrays.asList(g.channels.get(0).optString("name"), g.channels.get(1).optString("name")));
        assertEquals(2, g.channels.size());
        // BACK clears the search, and the full eight channels return.
        press(a, KEYCODE_BACK);
        assertEquals(8, g.channels.size());
    }

    @Test
    public void okPreviewsThenFullScreenShowsTheOverlayThePickerTunesAndUpDownZap() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        // RIGHT enters the channel list on its first channel, 1001, and OK tunes it as a preview
        // rather than full screen.
        press(a, KEYCODE_DPAD_RIGHT, OK);
        playing(g, "1001");
        assertFalse(g.full);
        App.screenshot(a, "live-preview");
        // Two more OKs on the playing channel reach full screen with the overlay shown.
        press(a, OK, OK);
        assertTrue(g.full && g.overlay);
        App.screenshot(a, "live-full");
        // In full screen, LEFT opens the channel picker instead of moving focus.
        press(a, KEYCODE_DPAD_LEFT);
        assertNotNull(g.chrome.picker);
        App.screenshot(a, "live-picker");
        // Two DOWNs from 1001 land on 1003. OK tunes it, closes the picker and keeps full screen.
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, OK);
        assertNull(g.chrome.picker);
        playing(g, "1003");
        assertTrue(g.full);
        // In full screen, DOWN zaps to the next channel in the list (1003 to 1004), and CHANNEL_UP
        // moves back to the previous one (1004 to 1003).
        press(a, KEYCODE_DPAD_DOWN);
        playing(g, "1004");
        press(a, KEYCODE_CHANNEL_UP);
        playing(g, "1003");
    }

    @Test
    public void favoritesAreAddedAndRemovedAndRecentlyWatchedListsPlayedChannels() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        // MENU on the first channel, 1001, opens its channel menu; choosing an entry clears
        // g.channelMenu.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_MENU);
        choose(a, "Add to Favorites");
        assertNull(g.channelMenu);
        // From All channels at index 1, UP moves to Favorites at index 0, whose only channel is
        // now 1001.
        press(a, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP);
        assertEquals("Favorites", g.catNames.get(g.catIndex));
        assertEquals("1001", g.id(g.channels.get(0)));
        // RIGHT, UP and OK here leave both the shown list and a.favorites empty, so removal
        // reaches the stored set as well as the view.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, OK);
        assertTrue(g.channels.isEmpty() && a.favorites.isEmpty());
        // Back in All channels, one DOWN from the top plays 1002, and two more DOWNs play 1004.
        press(a, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, OK);
        playing(g, "1002");
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, OK);
        playing(g, "1004");
        // Four DOWNs from All channels (index 1) reach index 5, Recently watched.
        press(a, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertEquals("Recently watched", g.catNames.get(g.catIndex));
        // Played channels appear most recent first, 1004 before 1002, and channels only browsed
        // past are not listed.
        assertEquals(Arrays.asList("1004", "1002"), Arrays.asList(g.id(g.channels.get(0)), g.id(g.channels.get(1))));
        assertEquals(2, g.channels.size());
    }

    @Test
    public void aChannelIsHiddenFromTheMenuAndACategoryInSettings() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        // One DOWN selects the second channel, World Report (1002), before the menu opens.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_MENU);
        choose(a, "Manage channel");
        choose(a, "Hide channel");
        assertEquals(7, g.channels.size());
        // toString() renders the channels' JSON text, so the name must be absent from every
        // remaining entry.
        assertFalse(g.channels.toString().contains("World Report"));
        // Two LEFTs reach the sidebar, and five DOWNs with OK open the entry from which App.click
        // reaches Playlists.
        press(a, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, OK);
        // This click path leads through the active playlist to its settings and toggles the Sports
        // group off.
        App.click("Playlists");
        App.click("\u2713");
        App.click("Playlist settings");
        App.click("Manage groups");
        App.click("Sports");
        List<String> left = new ArrayList<>();
        for (JSONObject c : g.channels) left.add(g.id(c));
        // Eight channels, minus 1002 hidden earlier and the three Sports channels 1004 to 1006,
        // leave four, in guide order.
        assertEquals(Arrays.asList("1001", "1003", "1007", "1008"), left);
    }

    @Test
    public void aLockedChannelAsksForThePinBeforeItPlays() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_MENU);
        choose(a, "Manage channel");
        choose(a, "Lock channel");
        // The PIN is typed twice, once to set it and once to confirm it. Each time it goes into
        // the dialog's first field and ENTER submits.
        type(null, "1234");
        press(a, KEYCODE_ENTER);
        type(null, "1234");
        press(a, KEYCODE_ENTER);
        assertTrue(a.channelControls.locked(g.selected()));
        // OK on a locked channel asks for the PIN instead of tuning.
        press(a, OK);
        assertTrue(App.everything().contains("Enter parental PIN"));
        // A wrong PIN shows a toast and tuned stays empty; a second OK asks again, and the right
        // PIN plays 1001.
        type(null, "0000");
        press(a, KEYCODE_ENTER);
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("", g.tuned);
        press(a, OK);
        type(null, "1234");
        press(a, KEYCODE_ENTER);
        playing(g, "1001");
    }

    @Test
    public void theMenuOffersCatchUpOnAnArchivedChannelAndAPastProgramPlaysItsTimeshiftAddress() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        // The third channel, 1003, offers no Catch-up in its menu.
        press(a, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_MENU);
        assertFalse(App.everything().contains("Catch-up"));
        // BACK closes that menu, and two UPs return to 1001, whose menu does offer Catch-up.
        press(a, KEYCODE_BACK, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_MENU);
        choose(a, "Catch-up");
        CatchupTv c = g.catchup;
        // The archive's programs load asynchronously after the Catch-up view opens.
        App.until(() -> !c.programs.isEmpty(), 10000, "the archive");
        App.screenshot(a, "live-catchup");
        // DOWN then OK plays the second program, index 1 of programs.
        press(a, KEYCODE_DPAD_DOWN, OK);
        GuideProgram p = c.playingProgram;
        assertEquals(c.programs.get(1), p);
        // The address expects the start formatted in Europe/London time and the duration in whole
        // minutes. For example, a program whose end minus start is 1,800,000 ms gives 30 in the
        // address.
        java.text.SimpleDateFormat start = new java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US);
        start.setTimeZone(java.util.TimeZone.getTimeZone("Europe/London"));
        assertEquals(App.PROVIDER + "/timeshift/alice/wonderland/" + (p.end - p.start) / 60000 + "/" + start.format(p.start) + "/1001.ts", c.address(p));
        // Before BACK is pressed, the catch-up player must have actually reached READY, not just
        // been created.
        App.until(() -> c.player.getPlaybackState() == Player.STATE_READY, 10000, "catch-up playing");
        // The first BACK releases the catch-up player, and the second removes the CatchupTv view
        // from its parent.
        press(a, KEYCODE_BACK);
        assertNull(c.player);
        press(a, KEYCODE_BACK);
        assertNull(c.getParent());
    }

    @Test
    public void multiviewOpensWithTwoChannelsAndIsRefusedWhenTheAccountAllowsOneConnection() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        // Multiview is opened while 1001 is playing, and it starts with two slots.
        press(a, KEYCODE_DPAD_RIGHT, OK);
        playing(g, "1001");
        press(a, KEYCODE_MENU);
        choose(a, "Multiview");
        Multiview m = g.multiview;
        assertEquals(2, m.slots);
        // Two DOWNs and OK put 1003, City Live, in the second slot; the wait covers players[1]
        // being created and both players reaching READY.
        press(a, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, OK);
        App.until(() -> m.players[1] != null && m.players[0].getPlaybackState() == Player.STATE_READY
                && m.players[1].getPlaybackState() == Player.STATE_READY, 10000, "two channels");
        assertEquals("City Live", m.channels[1].optString("name"));
        App.screenshot(a, "live-multiview");
        // BACK closes multiview, and the guide keeps playing the channel chosen for the second
        // slot, 1003.
        press(a, KEYCODE_BACK);
        assertNull(g.multiview);
        playing(g, "1003");
        // With a connection limit of 1, choosing Multiview opens nothing and shows the refusal
        // text instead.
        a.providerConnectionLimit = 1;
        press(a, KEYCODE_MENU);
        choose(a, "Multiview");
        assertNull(g.multiview);
        assertTrue(App.everything().contains("Your provider account allows one connection."));
    }

    @Test
    public void aStreamTheProviderDoesNotHaveShowsItIsUnavailableWithFixPlaybackAndAReport() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        // Appends a ninth channel whose stream id 9999 the provider does not serve; filter()
        // rebuilds the guide's channel list from a.items.
        a.items.put(new JSONObject().put("num", 9).put("name", "Lost Channel").put("stream_id", 9999).put("category_id", "1"));
        g.filter();
        press(a, KEYCODE_DPAD_RIGHT);
        // Eight DOWNs from the first channel reach this ninth entry.
        for (int i = 0; i < 8; i++) press(a, KEYCODE_DPAD_DOWN);
        press(a, OK);
        // The wait needs both the recorded problem and an emptied tuned, so the asserts see the
        // finished failure state.
        App.until(() -> a.lastPlaybackProblem != null && g.tuned.isEmpty(), 10000, "the error");
        assertEquals("This stream is unavailable", a.lastPlaybackProblem.title);
        assertEquals("live", a.lastPlaybackKind);
        // The guide message joins the problem title with where to go next.
        assertEquals("This stream is unavailable \u00b7 Settings \u2192 Fix playback", g.message);
        App.screenshot(a, "live-unavailable");
        // Two LEFTs reach the sidebar, and five DOWNs with OK open the page that lists Fix
        // playback.
        press(a, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 5; i++) press(a, KEYCODE_DPAD_DOWN);
        press(a, OK);
        App.click("Fix playback");
        assertTrue(App.everything().contains("The provider could not find this stream."));
        // Sending the report takes a confirming dialog, then waits for the support reference to
        // appear.
        App.click("Send playback report");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.until(() -> App.everything().contains("Your support reference is"), 10000, "the report");
    }

    @Test
    public void backLeavesFullScreenThenTheGuide() throws Exception {
        MainActivity a = connect();
        LiveGuide g = a.guide;
        // Back steps out one level at a time: full screen, then the zones, then a warning before
        // the app exits.
        press(a, KEYCODE_DPAD_RIGHT, OK);
        playing(g, "1001");
        press(a, OK);
        assertTrue(g.full);
        // Leaving full screen keeps the channel tuned.
        press(a, KEYCODE_BACK);
        assertFalse(g.full);
        assertEquals("1001", g.tuned);
        // Two more BACKs move focus to zone 0.
        press(a, KEYCODE_BACK, KEYCODE_BACK);
        assertEquals(0, g.zone);
        // The first BACK at zone 0 only shows the toast, and only the next one finishes the
        // activity.
        press(a, KEYCODE_BACK);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        press(a, KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }
}
