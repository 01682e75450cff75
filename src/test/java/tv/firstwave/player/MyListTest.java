/*
 * Drives the TV app with remote key events under Robolectric to check My list. It covers the guide
 * and search program options that save programs and set reminders, the My list screen that shows,
 * opens and removes them, reminders firing on the main looper clock, and favorite movies and
 * shows. The static helpers are shared by every test: keys sends codes one at a time, section
 * switches screens and waits, and passes advances the paused main looper so posted reminder
 * callbacks run. Stored entries are read back through SavedPrograms and ProgramReminders and
 * compared with what the UI acted on.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.firstwave.player.FullGuideTest.choose;
import static tv.firstwave.player.FullGuideTest.press;
import static tv.firstwave.player.FullGuideTest.signIn;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My list on TV (saved programs, reminders, favorite movies and shows) and the program options that fill it. */
@RunWith(RobolectricTestRunner.class)
public class MyListTest {
    /**
     * Sends each code in order through App.key; with no codes it does nothing.
     */
    static void keys(MainActivity a, int... codes) { for (int code : codes) App.key(a, code); }

    /** From the Live TV categories, through the sidebar, to My list. */
    static MyListScreen myList(MainActivity a) {
        // Left opens the sidebar, then four downs and Enter reach My list, so this route depends
        // on the sidebar order and on starting from the Live TV categories; the cast below fails
        // if the route lands on another screen.
        keys(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        return (MyListScreen) a.libraryShell;
    }

    /** A program of the first channel that starts in the given time, shaped as the guide's options make it. */
    static JSONObject program(String name, long in) throws Exception {
        // Start is relative to now, so a negative offset gives a program already under way; for
        // example -60000 starts it a minute ago, and the end is always 1,800,000 ms, thirty
        // minutes, later.
        long start = System.currentTimeMillis() + in;
        return new JSONObject().put("name", name).put("channel", "First News").put("start", start).put("end", start + 1_800_000L).put("stream_id", "1001");
    }

    /** Switches section as the sidebar does, and lets the new screen take focus. */
    static void section(MainActivity a, String name) { a.switchSection(name); App.settle(50); }

    /**
     * The paused main looper only runs delayed messages when its clock is moved forward, so this
     * is how a test lets scheduled reminders come due.
     */
    static void passes(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    @Test
    public void theGuidesProgramOptionsAddToMyListAndSetAReminder() {
        MainActivity a = signIn(false);
        // Two rights move the selection past the current program, and the next assertion requires
        // it to start in the future so a reminder can be set.
        keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        GuideProgram next = a.guide.selectedProgram();
        assertTrue(next.start > System.currentTimeMillis());
        keys(a, KeyEvent.KEYCODE_MENU); choose("Add to My list");
        assertEquals("Added to My list", ShadowToast.getTextOfLatestToast());
        keys(a, KeyEvent.KEYCODE_MENU); choose("Set reminder");
        assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
        // Takes the first saved program and the first reminder; the loop expects both to carry the
        // same program fields.
        JSONObject saved = SavedPrograms.read(a).get(0), reminder = ProgramReminders.list(a).iterator().next();
        for (JSONObject e : new JSONObject[]{saved, reminder}) {
            assertEquals(next.title, e.optString("name")); assertEquals("First News", e.optString("channel")); assertEquals("1001", e.optString("stream_id"));
            assertEquals(next.start, e.optLong("start")); assertEquals(next.end, e.optLong("end"));
        }
        // Ids join stream_id and start with a colon, e.g. stream 1001 starting at 5000 gives
        // 1001:5000; saved programs keep it under programId, reminders under id.
        assertEquals("1001:" + next.start, saved.optString("programId"));
        assertEquals("1001:" + next.start, reminder.optString("id"));
    }

    @Test
    public void searchResultOptionsAddToMyListAndSetAReminder() {
        MainActivity a = signIn(false);
        // Left, two ups and Enter open global search from the sidebar.
        keys(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER);
        GlobalSearch search = a.activeSearch;
        search.input.setText("Weather Watch"); search.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results load asynchronously, so it waits up to 10 seconds for loading to end with at
        // least one program.
        App.until(() -> !search.loading && !search.programs.isEmpty(), 10000, "guide results");
        search.view.requestFocus();
        keys(a, KeyEvent.KEYCODE_ENTER); choose("Add to My list");
        // Down moves to the second result, so the saved program comes from the first row and the
        // reminder from the second, as the asserts below compare.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER); choose("Set reminder");
        JSONObject first = search.programs.get(0), second = search.programs.get(1), saved = SavedPrograms.read(a).get(0), reminder = ProgramReminders.list(a).iterator().next();
        assertEquals("Weather Watch", saved.optString("name"));
        // Search rows hold their end as stop, which is stored as end.
        assertEquals(first.optLong("start"), saved.optLong("start")); assertEquals(first.optLong("stop"), saved.optLong("end"));
        assertEquals(second.optLong("start"), reminder.optLong("start")); assertEquals(second.optLong("stop"), reminder.optLong("end"));
    }

    @Test
    public void myListShowsOpensAndRemovesProgramsAndReminders() throws Exception {
        MainActivity a = signIn(false);
        // One program that started a minute ago is saved and one an hour ahead gets a reminder, so
        // each My list row has exactly one entry.
        SavedPrograms.save(a, program("Morning Headlines", -60_000L));
        ProgramReminders.add(a, program("Weather Watch", 3_600_000L));
        MyListScreen list = myList(a);
        // The content description names the screen, the focused row and its first entry, which is
        // how focus is checked here.
        assertEquals("My list. My TV programs. Morning Headlines", list.getContentDescription());
        keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        // Right and Enter open the entry's details, which must show the channel and the time
        // formatted by SavedPrograms.when.
        assertTrue(App.everything(), App.everything().contains("First News\n" + SavedPrograms.when(SavedPrograms.read(a).get(0))));
        press("Watch now");
        App.until(() -> a.guide != null && a.guide.playingChannel() != null, 10000, "the channel");
        assertEquals("1001", a.guide.playingChannel().optString("stream_id"));
        // Going through Favorites rebuilds the screen, so the list reference is read again before
        // removing.
        section(a, "Favorites"); list = (MyListScreen) a.libraryShell;
        keys(a, KeyEvent.KEYCODE_MENU); choose("Remove from My List");
        // Removal must clear both the stored programs and the screen's entries.
        assertTrue(SavedPrograms.read(a).isEmpty() && list.entries.isEmpty());
        // Back closes the details and down moves to the reminders row.
        keys(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("My list. My reminders. Weather Watch", list.getContentDescription());
        keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        // A reminder's details offer to open its channel.
        assertTrue(App.everything().contains("Open channel"));
        press("Close");
        keys(a, KeyEvent.KEYCODE_MENU); choose("Remove reminder");
        assertTrue(ProgramReminders.list(a).isEmpty() && list.entries.isEmpty());
    }

    @Test
    public void aReminderFiresAtTheProgramsStart() throws Exception {
        MainActivity a = signIn(false);
        ProgramReminders.add(a, program("Weather Watch", 120_000L));
        // The reminder is 120 seconds ahead: at 115 seconds nothing has fired, and after 10 more
        // (125 in all) the start has passed and the prompt shows.
        passes(Duration.ofSeconds(115));
        assertFalse(App.everything().contains("Starting now"));
        passes(Duration.ofSeconds(10));
        assertTrue(App.everything().contains("Starting now: Weather Watch"));
        press("Watch");
        App.until(() -> a.guide.playingChannel() != null, 10000, "the channel");
        assertEquals("1001", a.guide.playingChannel().optString("stream_id"));
    }

    /** The app closes (its posted reminders go with it); the next start arms the saved reminder once, however often screens are rebuilt. */
    @Test
    public void aReminderSetBeforeARestartFiresOnceAtItsStart() throws Exception {
        // Sets the reminder in a first session, then drops its posted callbacks as if the process
        // had ended before it fired.
        ProgramReminders.add(signIn(false), program("Weather Watch", 120_000L));
        ProgramReminders.handler.removeCallbacksAndMessages(null);
        // With nothing left posted, this launch must arm the reminder again from storage.
        MainActivity a = App.launch(true, true);
        App.until(() -> a.guide != null && !a.guide.channels.isEmpty(), 15000, "the restored playlist");
        // Home and back to TV rebuild screens; the count below proves rebuilding does not arm a
        // second copy.
        section(a, "Home"); section(a, "TV");
        passes(Duration.ofSeconds(200));
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the exact
        // number of prompts shown.
        assertEquals(1, App.everything().split("Starting now: Weather Watch", -1).length - 1);
    }

    @Test
    public void favoriteMoviesAndShowsAppearAndOpenTheirDetails() {
        MainActivity a = signIn(false);
        for (String name : new String[]{"Movies", "Shows"}) {
            section(a, name);
            // Library items load asynchronously, so it waits for a selection before opening
            // options.
            App.until(() -> a.library != null && a.library.selected() != null, 10000, name);
            keys(a, KeyEvent.KEYCODE_MENU); choose("Add to My list");
        }
        section(a, "Favorites"); MyListScreen list = (MyListScreen) a.libraryShell;
        // Two downs pass the programs and reminders rows to reach the movies row.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("My list. My movies. Night Runner", list.getContentDescription());
        keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        // Waits for the library to reach mode 1 after Enter, then checks the selected item is the
        // listed movie.
        App.until(() -> a.library != null && a.library.mode == 1, 10000, "the movie's details");
        assertEquals("Night Runner", a.library.selected().optString("name"));
        // Back from the details builds a new My list screen, so the reference is read again.
        keys(a, KeyEvent.KEYCODE_BACK);
        list = (MyListScreen) a.libraryShell;
        assertEquals("My list. My movies. Night Runner", list.getContentDescription());
        // Back then down moves to the shows row; the show's name is read from the list rather than
        // fixed.
        keys(a, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN);
        String show = list.selected().optString("name");
        keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        App.until(() -> a.library != null && a.library.mode == 1, 10000, "the show's details");
        assertEquals(show, a.library.selected().optString("name"));
        section(a, "Favorites"); list = (MyListScreen) a.libraryShell;
        keys(a, KeyEvent.KEYCODE_MENU); choose("Remove from My List");
        // Removing from My list empties the list but leaves one favorite, so the two are stored
        // apart.
        assertTrue(list.entries.isEmpty());
        assertEquals(1, a.favorites.size());
    }

    @Test
    public void savedProgramAndReminderRules() throws Exception {
        // Launched without signing in; the rules below call the static helpers directly.
        MainActivity a = App.launch(true, true);
        // A guide search row becomes an entry with "end" and "name" and an id of stream and start.
        JSONObject row = new JSONObject().put("title", "News").put("start", 1_000L).put("stop", 2_000L).put("stream_id", "7");
        // The entry keeps title as name and stop as end, and builds programId from stream 7 and
        // start 1000 as 7:1000.
        JSONObject entry = SavedPrograms.entry(row, "programId");
        assertEquals("News", entry.optString("name")); assertEquals(2_000L, entry.optLong("end")); assertEquals("7:1000", entry.optString("programId"));
        // Saved once per program and per account, removed by id.
        SavedPrograms.save(a, row); SavedPrograms.save(a, row);
        assertEquals(1, SavedPrograms.read(a).size());
        // A different username sees no entries, so storage is per account; it is reset at once so
        // later steps use the first account.
        a.username = "bob"; assertTrue(SavedPrograms.read(a).isEmpty()); a.username = "";
        SavedPrograms.remove(a, "7:1000");
        assertTrue(SavedPrograms.read(a).isEmpty());
        // Reminders: only for programs still to start, once each; a removed one does not fire.
        ProgramReminders.add(a, program("Started", -1_000L));
        assertEquals("This program has already started", ShadowToast.getTextOfLatestToast());
        JSONObject later = program("Later", 60_000L);
        // The second add of the same program only toasts, leaving one stored reminder.
        ProgramReminders.add(a, later); ProgramReminders.add(a, later);
        assertEquals("Reminder already set", ShadowToast.getTextOfLatestToast());
        List<JSONObject> reminders = SavedPrograms.load(a, "programReminders");
        assertEquals(1, reminders.size());
        // After removal, two minutes pass the program's start one minute out and no prompt may
        // appear.
        new ProgramReminders(a).remove(a, reminders.get(0).optString("id"));
        assertTrue(ProgramReminders.list(a).isEmpty());
        passes(Duration.ofMinutes(2));
        assertFalse(App.everything().contains("Starting now"));
    }
}
