/*
 * Checks parental controls and child profiles. Two tests drive the settings dialog with remote
 * keys through the SettingsTest helpers; the rest call ChannelControls, Profiles and
 * MainActivity.allowed directly, with preferences written by hand. A PIN is created by entering it
 * twice, then gates locked channels, channel management, leaving a child profile and turning the
 * controls off. Locks, hidden sets and profile groups sit in preferences under keys that end with
 * a host and username, so the tests plant another account's keys to check they are ignored,
 * cleared or carried over.
 */
package tv.firstwave.player;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.firstwave.player.SettingsTest.choose;
import static tv.firstwave.player.SettingsTest.connect;
import static tv.firstwave.player.SettingsTest.enter;
import static tv.firstwave.player.SettingsTest.pick;
import static tv.firstwave.player.SettingsTest.press;
import static tv.firstwave.player.SettingsTest.settings;
import static tv.firstwave.player.SettingsTest.shows;
import static tv.firstwave.player.SettingsTest.toast;

import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Parental controls and profiles, driven with the remote, then their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentalTest {
    static MainActivity signIn() {
        // Launches on TV without connecting and waits for the sign-in screen, so no playlist is
        // loaded.
        MainActivity a = App.launch(true, true);
        App.until(() -> App.find("Add your own provider") != null, 10000, "sign-in");
        return a;
    }

    /**
     * Builds only the two fields the controls and filters read.
     */
    static JSONObject item(String stream, String category) throws Exception {
        return new JSONObject().put("stream_id", stream).put("category_id", category);
    }

    @Test
    public void aPinLocksChannelsAndSettingsUntilParentalControlsAreTurnedOff() {
        MainActivity a = connect(true);
        settings();
        choose("Parental controls");
        // Center turns parental controls on, which asks for a new PIN and its confirmation.
        press(KEYCODE_DPAD_CENTER);
        enter("1234");
        enter("1234");
        assertTrue(shows("On · Turning off requires your current PIN"));
        // Backs out to the guide, moves to a channel and opens its menu.
        press(KEYCODE_BACK, KEYCODE_BACK, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_MENU);
        pick("Manage channel");
        pick("Lock channel");
        enter("1234");
        // Selecting the locked channel asks for the PIN before tuning.
        press(KEYCODE_DPAD_CENTER);
        assertTrue(shows("Enter parental PIN"));
        enter("0000");
        assertEquals("Wrong PIN", toast());
        // A wrong PIN leaves nothing tuned.
        assertEquals("", a.guide.tuned);
        press(KEYCODE_DPAD_CENTER);
        enter("1234");
        App.until(() -> a.guide.tuned.equals("1002"), 10000, "the locked channel");
        settings();
        choose("Channel management");
        assertTrue(shows("Enter parental PIN"));
        enter("1234");
        assertTrue(shows("Restore hidden channels"));
        press(KEYCODE_BACK);
        choose("Parental controls");
        press(KEYCODE_DPAD_CENTER);
        enter("1234");
        // Turning off with the PIN removes both the PIN and every locked channel.
        assertFalse(a.channelControls.hasPin());
        assertTrue(a.channelControls.values("locked").isEmpty());
        assertTrue(shows("Off · Turn on to create a PIN"));
    }

    @Test
    public void aChildProfileSeesOnlyItsAllowedGroupsAndNeedsThePinToLeave() {
        MainActivity a = connect(true);
        settings();
        choose("Profiles");
        choose("Add child profile");
        // A child profile first needs the parental PIN, created here twice, then a name.
        enter("1234");
        enter("1234");
        enter("Kid");
        choose("Kid");
        choose("Allowed groups");
        enter("1234");
        choose("Kids");
        press(KEYCODE_BACK);
        choose("Switch to this profile");
        // The child sees two channels, and of the groups only its allowed Kids besides Favorites,
        // All channels and Recently watched.
        App.until(() -> a.guide != null && a.guide.channels.size() == 2, 10000, "the child's channels");
        assertEquals(Arrays.asList("Favorites", "All channels", "Kids", "Recently watched"), a.guide.catNames);
        settings();
        // A child's settings hide General until Parent settings is unlocked with the PIN.
        assertFalse(shows("General"));
        choose("Parent settings");
        enter("1234");
        assertTrue(shows("General"));
        choose("Profiles");
        choose("Family");
        choose("Switch to this profile");
        enter("1234");
        // Switching back to the parent profile takes the PIN and brings back all eight channels.
        App.until(() -> !a.profiles.child() && a.guide != null && a.guide.channels.size() == 8, 10000, "every channel");
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void pinChecks() throws Exception {
        MainActivity a = signIn();
        ChannelControls controls = a.channelControls;
        // A one-element array counts runs of the callback, since a lambda cannot assign a local.
        int[] runs = {0};
        Runnable after = () -> runs[0]++;
        // With no PIN set, gate runs the action at once.
        controls.gate(after);
        assertEquals(1, runs[0]);
        controls.setup(after);
        // Three digits are refused and the action does not run.
        enter("123");
        assertEquals("Enter 4 digits", toast());
        controls.setup(after);
        enter("1234");
        // Mismatched entries save no PIN.
        enter("4321");
        assertEquals("The PINs did not match", toast());
        assertFalse(controls.hasPin());
        controls.setup(after);
        enter("1234");
        enter("1234");
        controls.gate(after);
        enter("0000");
        assertEquals("Wrong PIN", toast());
        // Still 2: the first gate and the successful setup ran it, and the wrong PIN did not.
        assertEquals(2, runs[0]);
        controls.gate(after);
        enter("1234");
        assertEquals(3, runs[0]);
        controls.set("locked", "7", true);
        // A lock kept under another account's key, planted to check it goes with the PIN.
        a.prefs.edit().putString("channels:locked:http://other:bob", "[\"9\"]").apply();
        assertTrue(controls.locked(item("7", "1")));
        a.profiles.save(new JSONArray().put(new JSONObject().put("id", "kid").put("name", "Kid")));
        // Child profiles block turning controls off, and the PIN stays.
        controls.disableParentalControls(after);
        assertEquals("Delete child profiles first", toast());
        assertTrue(controls.hasPin());
        a.profiles.save(new JSONArray());
        controls.disableParentalControls(after);
        enter("1234");
        // With no child profiles, the right PIN turns controls off and the action runs a fourth
        // time.
        assertEquals(4, runs[0]);
        assertFalse(controls.hasPin());
        // Every account's locks go with the PIN, and a lock needs a PIN to hold.
        assertFalse(a.prefs.contains(controls.scope("locked")) || a.prefs.contains("channels:locked:http://other:bob"));
        controls.set("locked", "7", true);
        // With no PIN, a set lock does not make the channel locked.
        assertFalse(controls.locked(item("7", "1")));
    }

    @Test
    public void profileGroupFilters() throws Exception {
        MainActivity a = signIn();
        JSONObject news = item("1", "1"), kids = item("7", "3"), adult = item("8", "3").put("is_adult", "1");
        // With no child profile every item is allowed, adult included.
        assertTrue(a.allowed("live", news) && a.allowed("live", adult));
        a.profiles.save(new JSONArray().put(new JSONObject().put("id", "kid").put("name", "Kid")));
        // Allows only group 3 for the child's live items and makes it active; a new Profiles is
        // built so these preferences are read.
        a.prefs.edit().putString(a.profiles.groupsKey("kid", "live"), "[\"3\"]").putString("activeProfile", "kid").apply();
        Profiles profiles = a.profiles = new Profiles(a);
        assertTrue(profiles.child());
        assertTrue(a.allowed("live", kids));
        assertFalse(a.allowed("live", news));
        // An adult item is refused even inside an allowed group.
        assertFalse(a.allowed("live", adult));
        // Groups are kept per kind, so live groups allow nothing for vod.
        assertFalse(a.allowed("vod", kids));
        a.settings();
        // Deletion takes the settings dialog, so settings are opened first; it also drops the
        // profile's group key.
        profiles.delete(a.settingsDialog, "kid");
        assertFalse(profiles.child() || profiles.hasChildren());
        assertFalse(a.prefs.contains(profiles.groupsKey("kid", "live")));
        // Moving the provider to a new host carries the profile groups and channel sets over.
        a.prefs.edit().putString("profileGroups:kid:live:http://old:bob", "[\"3\"]").putString("channels:hidden:http://old:bob", "[\"9\"]").apply();
        // Migrate moves keys from the old host to the new one for the same user and reports true
        // here.
        assertTrue(profiles.migrate("http://old", "http://new", "bob"));
        assertEquals("[\"3\"]", a.prefs.getString("profileGroups:kid:live:http://new:bob", null));
        assertEquals("[\"9\"]", a.prefs.getString("channels:hidden:http://new:bob", null));
    }

    @Test
    public void hiddenChannelsAndGroupsAreKeptPerAccount() throws Exception {
        MainActivity a = signIn();
        ChannelControls controls = a.channelControls;
        controls.set("hidden", "1001", true);
        controls.set("hiddenGroups", "2", true);
        // A hidden channel in another account must not hide 1007 in this one.
        a.prefs.edit().putString("channels:hidden:http://other:bob", "[\"1007\"]").apply();
        assertTrue(controls.hidden(item("1001", "1")));
        // A hidden group hides any channel in it, such as 1004 in group 2.
        assertTrue(controls.hidden(item("1004", "2")));
        assertFalse(controls.hidden(item("1007", "3")));
        controls.set("hidden", "1001", false);
        assertFalse(controls.hidden(item("1001", "1")));
    }
}
