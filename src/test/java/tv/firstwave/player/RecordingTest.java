/*
 * Tests recording through the app's screens and through direct calls. A channel or guide program
 * goes to RecordingSchedule, which either starts RecordingService with an intent or sets an alarm.
 * Because nothing starts services on its own under Robolectric, each test passes that intent to a
 * service controller itself. Results are read back from RecordingStore's saved JSON entries and
 * files and from the text of the recordings pages. RecordingService keeps static state (running(),
 * active), so controllers are destroyed after each test and the next test waits for the service to
 * stop, while RecordingTransfer's copy loop is checked on in-memory streams.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Record a channel now or schedule a program, the recording service, and the recordings screens. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Holds the controllers created by start() so endRecordings can destroy them; tests that build
     * a service with Robolectric.buildService directly wait for it to stop themselves.
     */
    final List<ServiceController<RecordingService>> services = new ArrayList<>();

    @After
    public void endRecordings() {
        for (ServiceController<RecordingService> service : services) service.destroy();
        // The wait lasts up to 30 s until the static running() flag clears. Without it, a
        // recording left over from one test would make the next test's start look like a second
        // recording, as in aSecondStartWhileOneRunsIsMissed.
        App.until(() -> !RecordingService.running(), 30000, "the recording to end");
    }

    @Test
    public void recordsAChannelFromItsMenuUntilTheTimeIsUp() {
        MainActivity a = connect();
        // These keys open the channel's menu and its Record entry only to check that the duration
        // list offers 3 hours; Back leaves without a choice, so no service has been started yet.
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(a, KeyEvent.KEYCODE_MENU);
        tap("Record");
        assertNotNull(App.find("3 hours"));
        App.key(a, KeyEvent.KEYCODE_BACK);
        // The duration list calls this with the chosen minutes; one minute keeps the test short.
        new RecordingSchedule(a).recordNow(a, a.guide.selected(), 1);
        // peekNextStartedService reads the intent without taking it, so start() below can still
        // take it with getNextStartedService.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(RecordingService.START, start.getAction());
        assertEquals(1, start.getIntExtra("minutes", 0));
        // The URL combines the provider address, the account credentials and the stream id with a
        // .ts suffix, the MPEG-TS form of the live stream.
        assertEquals(App.PROVIDER + "/live/alice/wonderland/1001.ts", start.getStringExtra("url"));
        // The owner ties the saved entry to the signed-in account; RecordingStore.list filters on
        // it, as theRecordingsScreenListsPlaysAndDeletes shows with an entry of another owner.
        assertEquals(RecordingStore.owner(a), start.getStringExtra("owner"));
        start();
        RecordingStore store = new RecordingStore(a);
        // RecordingService.active holds the id of the running recording, and the store maps that
        // id to its file.
        File file = store.file(RecordingService.active);
        // Two waits: the first bytes show the stream connected, and growth past that first length
        // shows that data keeps arriving after the first burst.
        App.until(() -> file.length() > 0, 30000, "the first bytes");
        long first = file.length();
        App.until(() -> file.length() > first, 30000, "the file to grow");
        // Moves the main looper's clock on by the one chosen minute, 60,000 ms, so the service's
        // timer fires without real waiting; the poll after it waits for the service to notice.
        later(60_000);
        App.until(() -> !RecordingService.running(), 30000, "the end of the minute");
        // Only one recording exists for this owner, so entry 0 is the one just made.
        JSONObject recording = store.list(RecordingStore.owner(a)).get(0);
        assertEquals("Finished", recording.optString("status"));
        // The saved byte count equals the file's final length, so the entry was written after the
        // last byte.
        assertEquals(file.length(), recording.optLong("bytes"));
        a.recordings();
        tap("Finished");
        // The size is compared with Formatter's own output, so the check does not depend on locale
        // or rounding.
        assertTrue(App.everything().contains(Formatter.formatShortFileSize(a, file.length())));
    }

    @Test
    public void stopsARecordingEarlyFromItsPage() {
        MainActivity a = connect();
        // Looks channel 1001 up by stream id, the same channel as the first test, without moving
        // through the guide.
        new RecordingSchedule(a).recordNow(a, channel(a, "1001"), 1);
        ServiceController<RecordingService> service = start();
        File file = new RecordingStore(a).file(RecordingService.active);
        App.until(() -> file.length() > 0, 30000, "the first bytes");
        a.recordings();
        // No row reads exactly "Recording until", so tap matches it in its second, substring pass;
        // the rest of the row text is a time the test does not know.
        tap("Recording until");
        tap("Stop recording");
        // Takes the Stop intent that the page sent and delivers it to the running controller, as
        // the system would.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecordingService.STOP, stop.getAction());
        // Flags 0 and start id 2, following the first command's id 1.
        service.withIntent(stop).startCommand(0, 2);
        App.until(() -> !RecordingService.running(), 30000, "the stop");
        // Lets the page refresh after the stop before its text is read.
        later(1000);
        String page = App.everything();
        // A stopped recording offers Play and Delete like any finished one; the message argument
        // prints the page when the check fails.
        assertTrue(page, page.contains("Finished") && page.contains("Play") && page.contains("Delete recording"));
        // The partial file is kept after an early stop.
        assertTrue(file.length() > 0);
    }

    @Test
    public void schedulesAFutureProgramFoundInTheGuide() throws Exception {
        MainActivity a = connect();
        // The guide search finds Weather Watch only after the full guide has loaded, so the key
        // presses below must not start earlier.
        App.until(() -> !a.fullEpg.search("Weather Watch").isEmpty(), 30000, "the full guide");
        // Left, Up, Up and OK lead from the live screen to the menu that holds Guide.
        App.key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        App.key(a, KeyEvent.KEYCODE_DPAD_UP);
        App.key(a, KeyEvent.KEYCODE_DPAD_UP);
        App.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        tap("Guide");
        field("Search movies, shows, channels and programs", "Weather Watch");
        App.key(a, KeyEvent.KEYCODE_ENTER);
        App.until(() -> !a.activeSearch.results.isEmpty(), 30000, "the guide results");
        // Focus is moved to the results view directly, so OK opens the first result.
        a.activeSearch.view.requestFocus();
        App.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // The test takes a page without Set reminder to be an airing already on air, and goes back
        // to open the next result instead.
        if (App.find("Set reminder") == null) {
            // The first airing is on now; the next one is in the future.
            App.key(a, KeyEvent.KEYCODE_BACK);
            App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
            App.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        }
        tap("Record");
        RecordingSchedule schedule = new RecordingSchedule(a);
        JSONObject scheduled = schedule.list(RecordingStore.owner(a)).get(0);
        // peekNextScheduledAlarm leaves the alarm set; its PendingIntent is fired by hand below.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The alarm must fire exactly at the program's start, in epoch milliseconds.
        assertEquals(scheduled.optLong("start"), alarm.triggerAtTime);
        assertTrue(scheduled.optLong("start") > System.currentTimeMillis());
        assertEquals("Weather Watch", scheduled.optString("name"));
        // scheduledStatus reads the status from the Scheduled recordings page, so this checks what
        // the user sees and not only the stored JSON.
        assertEquals("Scheduled", scheduledStatus(a));
        // Firing the alarm's operation by hand starts the service, whose intent start() then
        // delivers to a controller.
        alarm.operation.send();
        ServiceController<RecordingService> service = start();
        assertEquals("Recording", scheduledStatus(a));
        // A Stop intent built directly ends the recording without waiting for the program to end.
        service.withIntent(new Intent(a, RecordingService.class).setAction(RecordingService.STOP)).startCommand(0, 2);
        App.until(() -> !RecordingService.running(), 30000, "the stop");
        assertEquals("Finished", scheduledStatus(a));
        // The finished recording keeps the program's name from the schedule.
        assertEquals("Weather Watch", new RecordingStore(a).list(RecordingStore.owner(a)).get(0).optString("name"));
    }

    @Test
    public void anHlsChannelEndsUnsupported() {
        MainActivity a = connect();
        // Channel 1003 is expected to deliver HLS, which the transfer rejects. The service then
        // ends with Unsupported and keeps no file.
        new RecordingSchedule(a).recordNow(a, channel(a, "1003"), 1);
        start();
        App.until(() -> !RecordingService.running(), 30000, "the end");
        RecordingStore store = new RecordingStore(a);
        JSONObject recording = store.list(RecordingStore.owner(a)).get(0);
        assertEquals("Unsupported", recording.optString("status"));
        assertTrue(recording.optString("message").contains("HLS"));
        assertFalse(store.file(recording.optString("id")).exists());
    }

    @Test
    public void aSecondStartWhileOneRunsIsMissed() throws Exception {
        MainActivity a = connect();
        RecordingSchedule schedule = new RecordingSchedule(a);
        schedule.recordNow(a, channel(a, "1001"), 1);
        ServiceController<RecordingService> service = start();
        // Keeps the first recording's id so the test can show the second attempt never replaces
        // it.
        String running = RecordingService.active;
        schedule.recordNow(a, channel(a, "1002"), 1);
        // Record now refuses at once with a toast and starts no service.
        assertEquals("Another recording is already running", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // One hour ahead, lasting 1,800,000 ms, which is 30 minutes.
        long start = System.currentTimeMillis() + 3_600_000L;
        schedule.schedule(a, channel(a, "1002"), program("Global Debate", start, start + 1_800_000L));
        // A schedule is not refused when it is set. It is marked Missed only when its alarm fires
        // and the service gets the start while the first recording still runs.
        shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        JSONObject scheduled = schedule.list(RecordingStore.owner(a)).get(0);
        assertEquals("Missed", scheduled.optString("status"));
        assertEquals("Another recording was already running.", scheduled.optString("message"));
        assertEquals(running, RecordingService.active);
    }

    @Test
    public void theRecordingsScreenListsPlaysAndDeletes() throws Exception {
        MainActivity a = connect();
        RecordingStore store = new RecordingStore(a);
        String owner = RecordingStore.owner(a);
        // saved writes entries straight into the store with a 50-packet file. The third entry
        // belongs to another owner and must not be listed.
        saved(store, "kept", owner, "Morning Headlines", "Finished");
        saved(store, "gone", owner, "Rocket Rabbit", "Recording");
        saved(store, "other", "managed:bob", "Ocean Deep", "Finished");
        a.recordings();
        String list = App.everything();
        assertTrue(list, list.contains("Morning Headlines") && list.contains("Rocket Rabbit") && !list.contains("Ocean Deep"));
        // A saved "Recording" that no longer runs was cut off.
        assertTrue(list, list.contains("Interrupted"));
        tap("Morning Headlines");
        tap("Play");
        assertTrue(a.playing);
        // A recording plays from a file URI of its stored file, passed as direct_url.
        assertEquals(Uri.fromFile(store.file("kept")).toString(), a.playingItem.optString("direct_url"));
        a.stopPlayback();
        a.recordings();
        tap("Rocket Rabbit");
        // Delete recording opens a confirmation whose Delete button removes both the entry and its
        // file.
        tap("Delete recording");
        tap("Delete");
        assertNull(store.get("gone"));
        assertFalse(store.file("gone").exists());
        assertFalse(App.everything().contains("Rocket Rabbit"));
        assertNotNull(store.get("kept"));
    }

    @Test
    public void theTransferTakesOnlyMpegTsAndStopsAtTheSpaceLimits() throws Exception {
        // One head is an HLS playlist and the other an HTML error page, each padded to seven
        // packets. copy must reject both with FormatException before writing a byte.
        for (String head : new String[]{"#EXTM3U\n#EXT-X-VERSION:3\n", "<html><body>Not found</body></html>"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                RecordingTransfer.copy(new ByteArrayInputStream(pad(head.getBytes(StandardCharsets.UTF_8))), out, control(Integer.MAX_VALUE, Long.MAX_VALUE));
                fail(head);
            } catch (RecordingTransfer.FormatException expected) {
                assertEquals(0, out.size());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty input is not an error and writes nothing.
        RecordingTransfer.copy(new ByteArrayInputStream(new byte[0]), out, control(Integer.MAX_VALUE, Long.MAX_VALUE));
        assertEquals(0, out.size());
        // out is still empty here, so twenty valid packets pass whole: 20 × 188 = 3760 bytes.
        RecordingTransfer.copy(new ByteArrayInputStream(packets(20)), out, control(Integer.MAX_VALUE, Long.MAX_VALUE));
        assertEquals(20 * 188, out.size());
        // Low space is noticed within 8 MB; the 4 GB limit ends the file at exactly 4 GB.
        long[] written = new long[1];
        try {
            // freeBytes reports one byte below RESERVE, so the first space check fails. The
            // written count shows that the check runs after at least 8 MiB (8 × 1,048,576 =
            // 8,388,608 bytes) and before 9 MiB.
            RecordingTransfer.copy(endless(), counter(written), control(Integer.MAX_VALUE, RecordingTransfer.RESERVE - 1));
            fail("low space");
        } catch (RecordingTransfer.SpaceException expected) {
            assertTrue(written[0] >= 8L << 20 && written[0] < 9L << 20);
        }
        written[0] = 0;
        try {
            RecordingTransfer.copy(endless(), counter(written), control(Integer.MAX_VALUE, Long.MAX_VALUE));
            fail("size limit");
        } catch (RecordingTransfer.SpaceException expected) {
            // With unlimited space, the endless input reaches the size cap, and the count equals
            // LIMIT exactly, so the last write stops at the limit rather than passing it.
            assertEquals(RecordingTransfer.LIMIT, written[0]);
        }
        written[0] = 0;
        // control(3, …) answers stopped() with true from its fourth call on, and copy then returns
        // normally. Under 1 MiB written shows that copy checks for a stop often.
        RecordingTransfer.copy(endless(), counter(written), control(3, Long.MAX_VALUE));
        assertTrue(written[0] > 0 && written[0] < 1 << 20);
    }

    @Test
    public void scheduleStatusesFollowTheServiceAndTheAccount() throws Exception {
        MainActivity a = connect();
        RecordingSchedule schedule = new RecordingSchedule(a);
        String owner = RecordingStore.owner(a);
        long now = System.currentTimeMillis(), start = now + 3_600_000L;
        // A program that ended an hour ago is refused with a toast and not saved; the list size of
        // 1 below confirms it.
        schedule.schedule(a, channel(a, "1004"), program("Sports Desk", now - 7_200_000L, now - 3_600_000L));
        assertEquals("This program has already ended", ShadowToast.getTextOfLatestToast());
        JSONObject channel = channel(a, "1004");
        schedule.schedule(a, channel, program("Football Tonight", start, start + 300 * 60_000L));
        // The same program scheduled twice is refused the second time as a duplicate.
        schedule.schedule(a, channel, program("Football Tonight", start, start + 300 * 60_000L));
        assertEquals("This program is already scheduled", ShadowToast.getTextOfLatestToast());
        List<JSONObject> list = schedule.list(owner);
        assertEquals(1, list.size());
        JSONObject football = list.get(0);
        // The 300-minute program's end is cut to its start plus RecordingSchedule.MAX.
        assertEquals(start + RecordingSchedule.MAX, football.optLong("end"));
        String id = football.optString("id");
        // setStatus changes the stored status by id. It is set back to Scheduled before the checks
        // below.
        schedule.setStatus(id, "Recording", "");
        assertEquals("Recording", schedule.list(owner).get(0).optString("status"));
        schedule.setStatus(id, "Scheduled", "");
        // A program on now starts at once; its service ends Missed once its window is over.
        schedule.schedule(a, channel(a, "1005"), program("Cycling Live", now - 60_000L, now + 90_000L));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // 90,000 ms remain in the window, which is 1.5 minutes, rounded up to 2.
        assertEquals(2, started.getIntExtra("minutes", 0));
        String cycling = started.getStringExtra("schedule");
        // Moving scheduleEnd just into the past makes the service find its window already over
        // when it starts.
        started.putExtra("scheduleEnd", now - 1);
        // Built directly rather than through start(), so it is not in services and is never
        // destroyed by endRecordings.
        Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
        assertEquals("Missed", status(schedule, owner, cycling));
        assertFalse(RecordingService.running());
        // A host move re-arms the schedules with the new address; forgetting the login drops them.
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        schedule.migrate(App.PROVIDER, "http://127.0.0.2:8089", owner);
        // The football schedule is second in the list, and its URL now carries the new host.
        assertTrue(schedule.list(owner).get(1).optString("url").startsWith("http://127.0.0.2:8089/live/"));
        // After the move exactly one alarm is set.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // forgetOwner removes the owner's schedules and cancels their alarms.
        schedule.forgetOwner(owner);
        assertTrue(schedule.list(owner).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void onlyASavedPlaylistMayRecord() throws Exception {
        MainActivity a = connect();
        // A playlist account's owner is the hash of "playlist:" followed by the playlist id.
        assertEquals(M3uPlaylist.hash("playlist:" + a.activePlaylistId), RecordingStore.owner(a));
        JSONArray accounts = a.playlistManager.store.accounts();
        // Against these accounts, managedRecordingAllowed rejects the playlist's owner and accepts
        // an owner with the "managed:" prefix.
        assertFalse(RecordingService.managedRecordingAllowed(accounts, RecordingStore.owner(a)));
        assertTrue(RecordingService.managedRecordingAllowed(accounts, "managed:alice"));
        RecordingSchedule schedule = new RecordingSchedule(a);
        long start = System.currentTimeMillis() + 3_600_000L;
        schedule.schedule(a, channel(a, "1002"), program("Newsroom", start, start + 1_800_000L));
        // Removing the playlist drops its schedules, and its owner no longer passes the check.
        a.playlistManager.remove(accounts.getJSONObject(0), null);
        tap("Remove");
        assertTrue(schedule.all().length() == 0);
        // schedule.start builds the same kind of start intent without going through recordNow, so
        // the service's own owner check is what refuses it.
        Intent intent = schedule.start(a, channel(a, "1002"), "Newsroom").putExtra("minutes", 1);
        Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
        App.until(() -> !RecordingService.running(), 30000, "the refusal");
        JSONObject recording = new RecordingStore(a).all().getJSONObject(0);
        // The refusal is saved as a Blocked entry, and no file is left.
        assertEquals("Blocked", recording.optString("status"));
        assertFalse(new RecordingStore(a).file(recording.optString("id")).exists());
    }

    // ---------------------------------------------------------------- helpers

    /** Launches behind the licence check and connects the stand-in account as a new user does. */
    static MainActivity connect() {
        MainActivity a = App.launch(true, true);
        App.connect(a);
        return a;
    }

    /** Starts the service with the intent the app last started it with, as the system does. */
    ServiceController<RecordingService> start() {
        // Takes the pending intent, so a later getNextStartedService sees only the one after it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** Lets the clock of the app's timers move on. */
    static void later(long ms) {
        // Runs every main-looper task due within the given time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static JSONObject channel(MainActivity a, String id) {
        // Searches by stream_id and fails the test when no channel matches, rather than returning
        // null.
        for (JSONObject channel : a.guide.channels) if (channel.optString("stream_id").equals(id)) return channel;
        throw new AssertionError("no channel " + id);
    }

    static JSONObject program(String title, long start, long end) throws Exception {
        // The fields schedule() reads from a program: title, plus start and end in epoch
        // milliseconds.
        return new JSONObject().put("title", title).put("start", start).put("end", end);
    }

    static String status(RecordingSchedule schedule, String owner, String id) {
        // Returns null when the id is not in the owner's list.
        for (JSONObject s : schedule.list(owner)) if (s.optString("id").equals(id)) return s.optString("status");
        return null;
    }

    /** The status the scheduled recordings page shows. */
    static String scheduledStatus(MainActivity a) {
        a.recordings();
        tap("Scheduled recordings");
        String page = App.everything();
        // Closes the dialog that holds the page so the next call starts from the main screen;
        // settle lets the dismissal run.
        if (a.settingsDialog != null) a.settingsDialog.dismiss();
        App.settle(0);
        // Status rows end in " · " plus the status and a newline. When none matches, the whole
        // page is returned so a failing assertEquals prints it.
        for (String status : new String[]{"Scheduled", "Recording", "Finished"}) if (page.contains(" · " + status + "\n")) return status;
        return page;
    }

    static void saved(RecordingStore store, String id, String owner, String name, String status) throws Exception {
        // The fields of a saved recording, started now and one minute long.
        store.save(new JSONObject().put("id", id).put("owner", owner).put("name", name).put("channel", "First News")
            .put("group", "1").put("started", System.currentTimeMillis()).put("minutes", 1).put("status", status));
        // 50 packets make a 9400-byte file.
        try (FileOutputStream out = new FileOutputStream(store.file(id))) { out.write(packets(50)); }
    }

    static byte[] packets(int count) {
        // 188-byte MPEG-TS packets with only the 0x47 sync byte set and zeros after it;
        // packets(2), for example, is 376 bytes with 0x47 at offsets 0 and 188.
        byte[] data = new byte[count * 188];
        for (int i = 0; i < data.length; i += 188) data[i] = 0x47;
        return data;
    }

    static byte[] pad(byte[] head) {
        // Seven packets' worth, 1316 bytes, with the head at the start and zeros after it; the
        // head must fit within that length.
        byte[] data = new byte[188 * 7];
        System.arraycopy(head, 0, data, 0, head.length);
        return data;
    }

    /** A live stream that never ends: the packets, then whatever the buffer holds. */
    static InputStream endless() {
        return new InputStream() {
            @Override public int read() { return 0x47; }
            // Each read fills the whole request and never reports end of stream. It sets the sync
            // byte every 188 bytes from off and leaves the bytes between as the caller's buffer
            // held them.
            @Override public int read(byte[] b, int off, int len) {
                for (int i = off; i < off + len; i += 188) b[i] = 0x47;
                return len;
            }
        };
    }

    /**
     * Counts the bytes written into written[0] and keeps none of them.
     */
    static OutputStream counter(long[] written) {
        return new OutputStream() {
            @Override public void write(int b) { written[0]++; }
            @Override public void write(byte[] b, int off, int len) { written[0] += len; }
        };
    }

    /** Stops after the given number of checks. */
    static RecordingTransfer.Control control(int checks, long free) {
        // asked counts calls to stopped(); from call checks + 1 onward the copy is told to stop,
        // and freeBytes always reports free.
        int[] asked = new int[1];
        return new RecordingTransfer.Control() {
            @Override public boolean stopped() { return ++asked[0] > checks; }
            @Override public long freeBytes() { return free; }
        };
    }

    /** Fills the field with this hint in the top-most window (the sign-in screen has its own Username). */
    static void field(String hint, String value) {
        // Searches only the last root, the top-most window.
        for (View view : views(App.roots().get(App.roots().size() - 1)))
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) { ((EditText) view).setText(value); return; }
        throw new AssertionError("no field " + hint + " in:\n" + App.everything());
    }

    /** Clicks the text in the top-most window that shows it (a list item through its list), then lets the looper run. */
    static void tap(String text) {
        List<View> roots = App.roots();
        // The first pass wants the exact text, the second accepts a substring, so an exact label
        // wins over a longer text that contains it.
        for (boolean exact : new boolean[]{true, false})
            for (int r = roots.size() - 1; r >= 0; r--)
                for (View view : views(roots.get(r))) {
                    if (!(view instanceof TextView) || !view.isShown()) continue;
                    String shown = String.valueOf(((TextView) view).getText());
                    if (exact ? !shown.equals(text) : !shown.contains(text)) continue;
                    // A list row gets performItemClick so the ListView's item listener runs;
                    // performClick on the row alone would not reach it.
                    if (view.getParent() instanceof ListView) {
                        ListView list = (ListView) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else {
                        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                        view.performClick();
                    }
                    App.settle(100);
                    return;
                }
        throw new AssertionError("no \"" + text + "\" in:\n" + App.everything());
    }

    static List<View> views(View root) {
        // A breadth-first walk in which out is both the queue and the result; hidden views are
        // included, and tap filters them with isShown.
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++)
            if (out.get(i) instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) out.get(i)).getChildCount(); c++) out.add(((ViewGroup) out.get(i)).getChildAt(c));
        return out;
    }
}
