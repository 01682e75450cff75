/*
 * Tests the TV settings drawer through simulated remote keys, then the Appearance,
 * PlaybackLanguages and backup rules it applies. Robolectric leaves windows in touch mode without
 * focus, so top() puts the newest window into the state a TV would have before every key. press
 * sends each key there and moves focus on unhandled Up and Down, and choose walks the drawer by
 * focus. connect signs in through the provider form, and each test reaches the drawer with
 * sidebar(7) before checking the activity's fields, preferences or toasts.
 */
package tv.firstwave.player;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionParameters;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The TV settings drawer driven with the remote, page by page, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * The newest window as a TV has it: a remote key leaves touch mode, the window has focus and
     * its default view is focused (the view system does this on a device, not here).
     */
    static View top() {
        // Runs pending main-looper work first, so a window opened by the last key is among the
        // roots.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> roots = App.roots();
        View root = roots.get(roots.size() - 1);
        // In touch mode focus does not move with keys, so the hidden
        // ViewRootImpl.ensureTouchMode(false) is called by reflection to leave it.
        if (root.isInTouchMode()) try {
            Method leave = ViewRootImpl.class.getDeclaredMethod("ensureTouchMode", boolean.class);
            leave.setAccessible(true);
            leave.invoke(root.getViewRootImpl(), false);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        // Gives a window without a focused view its default focus, as it would get on a device.
        if (root.findFocus() == null) root.restoreDefaultFocus();
        // Key events reach only a focused window, so window focus is granted and its callbacks are
        // run.
        if (!root.hasWindowFocus()) { root.getViewRootImpl().windowFocusChanged(true); shadowOf(Looper.getMainLooper()).idle(); }
        return root;
    }

    /** Presses keys; an arrow nobody handles moves the focus, as the view system does. */
    static void press(int... keys) {
        for (int key : keys) {
            // top() is taken for every key because a key may open or close a window.
            View root = top(), focused = root.findFocus();
            // The down event's result decides whether focus is moved; the up event is sent so each
            // key press is complete.
            boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // Only Up and Down focus moves are done here; Left and Right stay with the app's own
            // handlers.
            if (!handled && focused != null && (key == KEYCODE_DPAD_DOWN || key == KEYCODE_DPAD_UP)) {
                View next = focused.focusSearch(key == KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : View.FOCUS_UP);
                if (next != null) next.requestFocus();
            }
            App.settle(50);
        }
    }

    /** For each label, moves down (then up) to the drawer row starting with it and presses OK. */
    static void choose(String... labels) {
        next: for (String label : labels) {
            // Tries up to 30 Downs and then up to 30 Ups, so a row above the focus is also found.
            for (int key : new int[]{KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP})
                for (int i = 0; i < 30; i++) {
                    View row = top().findFocus();
                    // The "✓  " prefix of a chosen option is removed first, and startsWith lets a
                    // label match a row that goes on with its current value.
                    if (row instanceof TextView && ((TextView) row).getText().toString().replace("✓  ", "").startsWith(label)) {
                        press(KEYCODE_DPAD_CENTER);
                        continue next;
                    }
                    press(key);
                }
            throw new AssertionError("no row " + label + " in:\n" + App.everything());
        }
    }

    /** Chooses an entry of the list dialog on top. */
    static void pick(String item) {
        ListView list = views(top(), ListView.class).get(0);
        // Presses Down until the selected item equals the wanted one, at most getCount times; the
        // assert below catches a miss.
        for (int i = 0; i < list.getCount() && !item.equals(list.getSelectedItem()); i++) press(KEYCODE_DPAD_DOWN);
        assertEquals(item, list.getSelectedItem());
        press(KEYCODE_DPAD_CENTER);
    }

    /** Types each value into the dialog on top and presses its positive button. */
    static void enter(String... values) {
        for (String value : values) {
            views(top(), EditText.class).get(0).setText(value);
            confirm();
        }
    }

    static void confirm() {
        // android.R.id.button1 is the positive button of a platform AlertDialog.
        top().findViewById(android.R.id.button1).performClick();
        App.settle(100);
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A depth-first walk that keeps only shown views of the given type.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Starts the app behind the licence check and adds the stand-in provider as a new user does. */
    static MainActivity connect(boolean tv) {
        MainActivity a = App.launch(tv, true);
        String add = tv ? "Add your own provider" : "Add your provider";
        App.until(() -> App.find(add) != null, 10000, "sign-in");
        App.click(add);
        App.until(() -> views(top(), EditText.class).size() > 3, 10000, "the provider form");
        // Fills the server field with the provider address, the username and password fields with
        // the account's login, and clears any other field.
        for (EditText field : views(top(), EditText.class)) {
            String hint = String.valueOf(field.getHint());
            field.setText(hint.startsWith("Server") ? App.PROVIDER : hint.equals("Username") ? "alice" : hint.equals("Password") ? "wonderland" : "");
        }
        confirm();
        // On TV the app is ready when the guide has channels; on a phone, when the channel name
        // appears.
        App.until(() -> tv ? a.guide != null && !a.guide.channels.isEmpty() : App.find("First News") != null, 10000, "channels");
        return a;
    }

    /** Opens a TV sidebar entry (3 Movies, 6 My list, 7 Settings) from a section screen. */
    static void sidebar(int entry) {
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        // Eight Ups reach the top of the sidebar from wherever focus starts, and then entry Downs
        // pick the item; settings(), for example, presses Up 8 times and Down 7 times.
        for (int i = 0; i < 8 + entry; i++) press(i < 8 ? KEYCODE_DPAD_UP : KEYCODE_DPAD_DOWN);
        press(KEYCODE_DPAD_CENTER);
        // Readies the window the entry opened.
        top();
    }

    static void settings() { sidebar(7); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static boolean shows(String text) { return App.everything().contains(text); }

    /** OK on the categories, then OK on the first channel: it plays in the preview. */
    static void tuneFirst(MainActivity a) {
        // The first OK opens the categories, and the second tunes the first channel.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        App.until(() -> a.guide.ready, 10000, "the preview");
    }

    @Test
    public void startScreenAndLastChannelApplyOnTheNextStartAndExitIsConfirmed() {
        MainActivity a = connect(true);
        tuneFirst(a);
        settings();
        choose("General", "Start screen");
        // Down then OK picks the second option, Home, which takes effect only on the next launch.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertTrue(shows("Start screen\nHome"));
        press(KEYCODE_BACK, KEYCODE_BACK);
        a.finish();
        MainActivity b = App.launch(true, true);
        App.until(() -> ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0) instanceof HomeScreen, 10000, "Home");
        settings();
        choose("General", "Turn on last channel");
        press(KEYCODE_BACK, KEYCODE_BACK);
        b.finish();
        MainActivity c = App.launch(true, true);
        // The new launch tunes channel 1001, the last one watched, in full screen.
        App.until(() -> c.guide != null && c.guide.full && c.guide.tuned.equals("1001"), 10000, "the last channel");
        // Presses Back up to five times until the exit prompt appears; the activity must still be
        // open, and one more Back finishes it.
        for (int i = 0; i < 5 && !"Press Back again to exit".equals(toast()); i++) press(KEYCODE_BACK);
        assertFalse(c.isFinishing());
        press(KEYCODE_BACK);
        assertTrue(c.isFinishing());
    }

    @Test
    public void generalKeepsTheUserAgentAndABackupRestoresFavoritesAndSettings() {
        MainActivity a = connect(true);
        // OK and Menu on the first channel open its menu.
        press(KEYCODE_DPAD_CENTER, KEYCODE_MENU);
        pick("Add to Favorites");
        settings();
        choose("General", "User-Agent");
        enter("Sidekick-Test/1");
        assertEquals("Sidekick-Test/1", a.userAgent());
        // The backup is taken after the User-Agent change; the later User-Agent and favorite
        // changes are then undone by the restore.
        choose("Back up data");
        assertTrue(toast().startsWith("Backup saved to "));
        choose("User-Agent");
        enter("Other/2");
        press(KEYCODE_BACK, KEYCODE_BACK, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_MENU);
        pick("Remove from Favorites");
        assertTrue(a.favorites.isEmpty());
        settings();
        choose("General", "Restore backup");
        assertEquals("Backup restored", toast());
        assertEquals("Sidekick-Test/1", a.userAgent());
        // Favorites are stored as provider, user, "live" and stream id joined by colons.
        assertEquals(Collections.singleton(App.PROVIDER + ":alice:live:1001"), a.favorites);
    }

    @Test
    public void backgroundAndHighlightRestyleGuideLibraryAndMyListAtOnce() {
        MainActivity a = connect(true);
        // The indexes match the labels chosen below: THEMES[3] is Plum, THEMES[1] Midnight blue
        // and HIGHLIGHTS[3] Amber.
        int plum = Appearance.THEMES[3].background, midnight = Appearance.THEMES[1].background, amber = Appearance.HIGHLIGHTS[3].color;
        settings();
        choose("Appearance", "Background", "Plum");
        // The new background reaches the guide at once, with no restart.
        assertEquals(plum, a.guide.BACK);
        press(KEYCODE_BACK);
        choose("Highlight", "Amber");
        assertEquals(amber, a.guide.ACCENT);
        press(KEYCODE_BACK, KEYCODE_BACK, KEYCODE_BACK);
        sidebar(3);
        App.until(() -> a.library != null, 10000, "Movies");
        // A library opened afterwards takes the highlight chosen earlier.
        assertEquals(amber, a.library.ACCENT);
        settings();
        choose("Appearance", "Background", "Midnight blue");
        assertEquals(midnight, a.library.BG);
        press(KEYCODE_BACK, KEYCODE_BACK, KEYCODE_BACK);
        sidebar(6);
        App.until(() -> a.libraryShell instanceof MyListScreen, 10000, "My list");
        assertEquals(midnight, ((MyListScreen) a.libraryShell).BG);
    }

    @Test
    public void playbackSetsPictureModesCaptionsLanguagesAndNextEpisode() {
        MainActivity a = connect(true);
        tuneFirst(a);
        settings();
        choose("Playback", "Live TV player", "Zoom");
        // Resize mode 4 is the value the Zoom choice sets on the live player's view.
        assertEquals(4, a.guide.video.getResizeMode());
        choose("Closed captions", "Preferred languages", "Audio", "French", "Subtitles", "German");
        assertTrue(shows("Audio\nFrench") && shows("Subtitles\nGerman"));
        // The live player's preview gets the chosen languages, and captions stay enabled because
        // Closed captions was turned on.
        TrackSelectionParameters live = a.guide.preview.getTrackSelectionParameters();
        assertEquals(Arrays.asList("fr"), live.preferredAudioLanguages);
        assertEquals(Arrays.asList("de"), live.preferredTextLanguages);
        assertTrue(live.disabledTrackTypes.isEmpty());
        press(KEYCODE_BACK, KEYCODE_BACK);
        choose("Movies & Shows player", "Automatically play next episode", "Stretch");
        assertTrue(a.prefs.getBoolean("autoNextEpisode", false));
        // The movies player's Stretch is stored as pictureMode 3, and the live player keeps its
        // own zoom setting.
        assertEquals(3, a.prefs.getInt("pictureMode", 0));
        assertEquals(4, a.guide.video.getResizeMode());
    }

    @Test
    public void xtreamCodesParametersSwitchTheLiveOutputToMpegTs() throws Exception {
        MainActivity a = connect(true);
        settings();
        choose("Playback", "Live TV player", "Output format");
        assertTrue(shows("Xtream Codes parameters") && shows("Status: Active"));
        choose("Output format");
        press(KEYCODE_BACK);
        assertTrue(shows("Output format\nMPEG-TS"));
        // Backs out of the drawer, then Right, Right and OK tune the first channel again.
        press(KEYCODE_BACK, KEYCODE_BACK, KEYCODE_BACK, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        App.until(() -> a.guide.ready, 10000, "the preview");
        // The preview's private item field is read by reflection to get the URI it actually plays,
        // which now ends in .ts.
        Field item = a.guide.preview.getClass().getDeclaredField("item");
        item.setAccessible(true);
        assertEquals(App.PROVIDER + "/live/alice/wonderland/1001.ts", ((MediaItem) item.get(a.guide.preview)).localConfiguration.uri.toString());
    }

    @Test
    public void fixPlaybackShowsTheLastErrorAndSendsAReport() {
        MainActivity a = connect(true);
        a.password = "changed"; // the provider changed the password since sign-in: streams are refused
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        App.until(() -> a.lastPlaybackProblem != null, 10000, "a playback error");
        settings();
        choose("Fix playback");
        // The stored playback problem is shown in words on the Fix playback page.
        assertTrue(shows("Provider declined playback"));
        choose("Send playback report");
        confirm();
        // Either outcome is accepted; the test only needs the support reference, which is twelve
        // uppercase hex digits.
        App.until(() -> shows("Report sent") || shows("Report was not sent"), 10000, "the report");
        assertTrue(App.everything().matches("(?s).*Your support reference is [0-9A-F]{12}\\..*"));
    }

    @Test
    public void channelManagementRestoresHiddenChannelsAndGroups() {
        MainActivity a = connect(true);
        // OK, Down and Menu open the second channel's menu.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_MENU);
        pick("Manage channel");
        pick("Hide channel");
        // Hiding one channel takes the guide from 8 to 7 channels, hiding the Sports group leaves
        // 4, restoring channels gives 5, and restoring categories brings all 8 back.
        assertEquals(7, a.guide.channels.size());
        settings();
        choose("Playlists", "127.0.0.1", "Playlist settings", "Manage groups", "Sports");
        assertEquals(4, a.guide.channels.size());
        press(KEYCODE_BACK, KEYCODE_BACK, KEYCODE_BACK);
        choose("Channel management", "Restore hidden channels");
        assertEquals(5, a.guide.channels.size());
        choose("Restore hidden categories");
        assertEquals(8, a.guide.channels.size());
    }

    @Test
    public void aHiddenGroupLeavesLiveTvsCategoriesAndComesBack() {
        MainActivity a = connect(true);
        // Three Downs move the category focus to Kids.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertEquals("Kids", a.guide.catNames.get(a.guide.catIndex));
        settings();
        choose("Playlists", "127.0.0.1", "Playlist settings", "Manage groups", "Kids");
        assertFalse(a.guide.catNames.contains("Kids"));
        // With its category gone, the guide falls back to All channels.
        assertEquals("All channels", a.guide.catNames.get(a.guide.catIndex));
        press(KEYCODE_BACK, KEYCODE_BACK, KEYCODE_BACK);
        choose("Channel management", "Restore hidden categories");
        assertTrue(a.guide.catNames.contains("Kids"));
    }

    @Test
    public void viewingHistoryClearsRecentChannels() {
        MainActivity a = connect(true);
        tuneFirst(a);
        // Tuning the first channel puts it in the recent channels.
        assertEquals(Arrays.asList("1001"), a.recentChannels());
        settings();
        choose("Viewing history", "Clear recent channels");
        confirm();
        assertTrue(a.recentChannels().isEmpty());
    }

    @Test
    public void appUpdatesAboutAndSignOut() throws Exception {
        MainActivity a = connect(true);
        settings();
        choose("App updates");
        assertTrue(shows("Installed version · " + BuildConfig.VERSION_NAME));
        press(KEYCODE_BACK);
        choose("About");
        assertTrue(shows("Sidekick Player\n1.0.7-preview"));
        press(KEYCODE_BACK);
        choose("Sign out");
        confirm();
        assertTrue(App.screen(a).contains("Signed out."));
        assertEquals(0, a.playlistManager.store.accounts().length());
    }

    @Test
    public void theDrawerClosesAfterThirtySecondsWithoutInputAndReturnsToFullScreen() {
        MainActivity a = connect(true);
        tuneFirst(a);
        settings();
        // 29 s of idle, then a key that restarts the timer, then 29 s more: 58 s in all but only
        // 29 since the last input, so the drawer stays open.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        press(KEYCODE_DPAD_DOWN);
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(a.settingsDialog.isShowing());
        // Two more seconds pass the 30 s without input, so the drawer closes and the channel
        // returns to full screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(a.settingsDialog.isShowing());
        assertTrue(a.guide.full);
    }

    @Test
    public void phoneSettingsMenuLeadsToProviderAccountAndSignOut() {
        MainActivity a = connect(false);
        App.click("Settings");
        pick("Provider account");
        assertTrue(shows("Xtream Codes parameters") && shows("Output format\nHLS"));
        press(KEYCODE_BACK);
        choose("Close");
        App.click("Settings");
        pick("Sign out");
        confirm();
        assertTrue(App.screen(a).contains("Signed out."));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void themeAndHighlightSelection() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("viewer", Context.MODE_PRIVATE);
        JSONObject config = new JSONObject().put("accent", "#3366FF");
        assertSame(Appearance.THEMES[0], Appearance.theme(prefs));
        // With no highlight chosen, the config's "#3366FF" becomes the opaque colour 0xff3366ff.
        assertEquals(0xff3366ff, Appearance.accent(prefs, config));
        // With no highlight chosen, highlightFill returns the given colour unchanged.
        assertEquals(0x80123456, Appearance.highlightFill(RuntimeEnvironment.getApplication(), 0x80123456));
        // An accent that does not parse falls back to MINT.
        assertEquals(Appearance.MINT, Appearance.defaultAccent(new JSONObject().put("accent", "teal-ish")));
        // Chosen preferences override the config's accent.
        prefs.edit().putString("backgroundTheme", "plum").putString("highlightColor", "coral").apply();
        Appearance.Theme plum = Appearance.theme(prefs);
        int coral = Appearance.HIGHLIGHTS[4].color;
        assertSame(Appearance.THEMES[3], plum);
        assertEquals(coral, Appearance.accent(prefs, config));
        // Once a highlight is chosen, the fill takes its colour and keeps the given colour's 0x80
        // alpha.
        assertEquals(Appearance.alpha(coral, 0x80), Appearance.highlightFill(RuntimeEnvironment.getApplication(), 0x80123456));
        // Colours designed for the dark theme move with the chosen one and keep their alpha.
        assertEquals(plum.background, plum.background(Appearance.THEMES[0].background));
        assertEquals(Appearance.alpha(plum.row, 0x40), plum.row(Appearance.alpha(Appearance.THEMES[0].row, 0x40)));
        // An unknown theme name falls back to THEMES[0].
        prefs.edit().putString("backgroundTheme", "gone").apply();
        assertSame(Appearance.THEMES[0], Appearance.theme(prefs));
    }

    @Test
    public void languageChoicesAreKeptPerPlayer() {
        MainActivity a = App.launch(true, true);
        App.until(() -> App.find("Add your own provider") != null, 10000, "sign-in");
        // Settings can be opened before sign-in.
        a.settings();
        choose("Playback", "Movies & Shows player", "Preferred languages", "Audio", "Spanish", "Subtitles", "English");
        assertEquals("es", a.prefs.getString("preferredAudioLanguage", ""));
        assertEquals("en", a.prefs.getString("preferredSubtitleLanguage", ""));
        // The movies player's choices are stored under their own keys; the live player's keys stay
        // unset.
        assertFalse(a.prefs.contains("preferredLiveAudioLanguage"));
        TrackSelectionParameters none = new TrackSelectionParameters.Builder(a).build();
        // Both apply from an empty Builder, so each result reflects only the stored preferences.
        TrackSelectionParameters vod = PlaybackLanguages.apply(a.prefs, none), live = PlaybackLanguages.applyLive(a.prefs, none);
        assertEquals(Arrays.asList("es"), vod.preferredAudioLanguages);
        assertEquals(Arrays.asList("en"), vod.preferredTextLanguages);
        // Captions start off for movies and episodes; live ones follow Closed captions.
        assertEquals(Collections.singleton(C.TRACK_TYPE_TEXT), vod.disabledTrackTypes);
        assertTrue(live.preferredAudioLanguages.isEmpty());
        assertEquals(Collections.singleton(C.TRACK_TYPE_TEXT), live.disabledTrackTypes);
        a.prefs.edit().putBoolean("liveCaptionsEnabled", true).apply();
        // With liveCaptionsEnabled set, live text tracks are no longer disabled.
        assertTrue(PlaybackLanguages.applyLive(a.prefs, none).disabledTrackTypes.isEmpty());
    }

    @Test
    public void backupKeepsEveryValueTypeButNotTheServiceConfig() {
        MainActivity a = App.launch(true, true);
        App.until(() -> App.find("Add your own provider") != null, 10000, "sign-in");
        // With no backup saved yet, import fails with a toast.
        a.importBackup();
        assertTrue(toast().startsWith("No backup could be restored from "));
        // One value of every preference type, plus the profiles JSON.
        a.prefs.edit().putBoolean("confirmExit", false).putInt("epgPastDays", 3).putLong("epgInvalidated", 5L).putFloat("scale", 1.5f)
                .putStringSet("favorites", new HashSet<>(Arrays.asList("x", "y"))).putString("profiles", "[{\"id\":\"kid\",\"name\":\"Kid\"}]").commit();
        a.exportBackup();
        // Clears everything and stores a new config, to check that import leaves config untouched.
        a.prefs.edit().clear().putString("config", "{\"name\":\"Later\"}").commit();
        a.importBackup();
        assertFalse(a.prefs.getBoolean("confirmExit", true));
        assertEquals(3, a.prefs.getInt("epgPastDays", 0));
        assertEquals(5L, a.prefs.getLong("epgInvalidated", 0));
        assertEquals(1.5f, a.prefs.getFloat("scale", 0), 0);
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), a.prefs.getStringSet("favorites", null));
        assertEquals("{\"name\":\"Later\"}", a.prefs.getString("config", null));
        // remoteConfigBody is not brought back from the backup.
        assertNull(a.prefs.getString("remoteConfigBody", null));
        // Profiles are restored from the backed-up JSON.
        assertEquals("Kid", a.profiles.name("kid"));
    }
}
