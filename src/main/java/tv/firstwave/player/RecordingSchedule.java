/*
 * Stores scheduled recordings as one JSON array in the "viewer" prefs and starts RecordingService
 * for them, either at once or through AlarmManager. recordNow starts a recording immediately,
 * while schedule stores an entry and calls arm. The service reports back through setStatus, and
 * migrate, forgetOwner and remove edit the array under the shared LOCK, disarming alarms for
 * entries they drop. Every change reads the whole array, edits it and commits it back.
 */
package tv.firstwave.player;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled recordings, each tagged with its owner, in prefs "viewer". A schedule holds the
 * stream address, so it is armed again after a host move and dropped when its login is forgotten.
 */
final class RecordingSchedule {
    static final String KEY = "recordingSchedules";
    /**
     * 180 minutes in milliseconds (10,800,000), the same cap as the service's minutes.
     */
    static final long MAX = 180L * 60_000L;
    /**
     * Static, because screen builds its own instance; every instance then serializes on one lock.
     */
    static final Object LOCK = new Object();
    final Context context;
    final SharedPreferences prefs;

    RecordingSchedule(Context context) {
        this.context = context; prefs = context.getSharedPreferences("viewer", Context.MODE_PRIVATE);
    }

    /** Records the channel from now for the chosen number of minutes. */
    void recordNow(MainActivity a, JSONObject channel) {
        // Names and minutes match by index, so picking "2 hours" passes 120.
        String[] names = {"30 minutes", "1 hour", "2 hours", "3 hours"}; int[] minutes = {30, 60, 120, 180};
        new AlertDialog.Builder(a).setTitle("Record " + channel.optString("name"))
                .setItems(names, (d, w) -> recordNow(a, channel, minutes[w])).show();
    }

    void recordNow(MainActivity a, JSONObject channel, int minutes) {
        // Only one recording may run at a time.
        if (RecordingService.running()) { toast("Another recording is already running"); return; }
        Intent intent = start(a, channel, channel.optString("name"));
        if (intent == null) return;
        // Clamped to 1..180 minutes whatever the caller passes.
        context.startForegroundService(intent.putExtra("minutes", Math.max(1, Math.min(180, minutes))));
        toast("Recording " + channel.optString("name"));
    }

    /** Schedules a guide program ({title or name, start, end or stop} in epoch ms) on the channel. */
    void schedule(MainActivity a, JSONObject channel, JSONObject program) {
        // end falls back to "stop", and a program with neither gets 0 and is refused next.
        long start = program.optLong("start"), end = program.optLong("end", program.optLong("stop"));
        if (end <= System.currentTimeMillis() || end <= start) { toast("This program has already ended"); return; }
        String owner = RecordingStore.owner(a), stream = channel.optString("stream_id");
        // A program counts as a duplicate when it has the same stream and the same start.
        for (JSONObject s : list(owner))
            if (s.optString("stream_id").equals(stream) && s.optLong("start") == start) { toast("This program is already scheduled"); return; }
        // Prefers "title", then "name", and falls back to the channel name when both are empty.
        String name = program.optString("title", program.optString("name"));
        Intent intent = start(a, channel, name.isEmpty() ? channel.optString("name") : name);
        if (intent == null) return;
        try {
            // The service accepts at most 180 minutes, so a longer program is cut there.
            JSONObject s = new JSONObject().put("id", UUID.randomUUID().toString()).put("owner", owner)
                    .put("stream_id", stream).put("start", start).put("end", Math.min(end, Math.max(start, System.currentTimeMillis()) + MAX))
                    .put("status", "Scheduled").put("message", "");
            // The extras come from the Intent built by start, so the entry carries everything
            // intent later needs to start the service again.
            for (String extra : new String[]{"url", "name", "channel", "group", "agent"}) s.put(extra, intent.getStringExtra(extra));
            s.put("locked", intent.getBooleanExtra("locked", false));
            // all() is read inside the lock too, so two schedules added at once can't drop each
            // other.
            synchronized (LOCK) { write(all().put(s)); }
            // Armed only after the entry is committed.
            arm(s);
            toast("Recording scheduled");
        } catch (Exception e) { toast("The recording could not be scheduled"); }
    }

    /** The extras every start shares, or null when the channel has no recordable address. */
    Intent start(MainActivity a, JSONObject channel, String name) {
        String url = channel.optString("direct_url");
        // Without a direct URL, the live address is built from the account's host and login and
        // the stream id.
        if (url.isEmpty()) url = a.host + "/live/" + a.enc(a.username) + "/" + a.enc(a.password) + "/"
                + a.enc(channel.optString("stream_id")) + ".ts";
        // Demo mode and addresses that fail the check are refused, with null returned.
        if (a.demo || !GuideSourceStore.valid(url)) { toast("This channel can't be recorded"); return null; }
        return new Intent(context, RecordingService.class).setAction(RecordingService.START).putExtra("url", url)
                .putExtra("owner", RecordingStore.owner(a)).putExtra("name", name)
                .putExtra("channel", channel.optString("name")).putExtra("group", channel.optString("category_id"))
                .putExtra("locked", a.channelControls.locked(channel)).putExtra("agent", a.userAgent());
    }

    /** Starts the service at the program's start: now when it has begun, otherwise by an alarm. */
    void arm(JSONObject s) {
        long start = s.optLong("start");
        // A start within the next second, or in the past, launches the service right away.
        if (start <= System.currentTimeMillis() + 1000) { context.startForegroundService(intent(s)); return; }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent pending = pending(s);
        // An exact alarm may start a foreground service from the background; an inexact one is
        // only the fallback when the device refuses exact alarms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms())
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pending);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pending);
    }

    Intent intent(JSONObject s) {
        long start = s.optLong("start"), end = s.optLong("end");
        // Rounds up to whole minutes. For example, 90,000 ms left gives (90,000 + 59,999) / 60,000
        // = 2.
        long minutes = (end - Math.max(start, System.currentTimeMillis()) + 59_999) / 60_000;
        // The data keeps each schedule's PendingIntent apart; the service ignores it.
        Intent intent = new Intent(context, RecordingService.class).setAction(RecordingService.START)
                .setData(Uri.parse("recording:" + s.optString("id")))
                .putExtra("schedule", s.optString("id")).putExtra("scheduleEnd", end)
                .putExtra("minutes", (int) Math.max(1, Math.min(180, minutes)))
                .putExtra("locked", s.optBoolean("locked"));
        for (String extra : new String[]{"url", "owner", "name", "channel", "group", "agent"}) intent.putExtra(extra, s.optString(extra));
        return intent;
    }

    PendingIntent pending(JSONObject s) {
        // The request code is always 0, so the per-id data is what separates schedules. The same
        // id returns the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getForegroundService(context, 0, intent(s),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Built the same way as in arm, so it matches that alarm. The alarm and the PendingIntent are
     * both cancelled.
     */
    void disarm(JSONObject s) {
        PendingIntent pending = pending(s);
        context.getSystemService(AlarmManager.class).cancel(pending); pending.cancel();
    }

    void setStatus(String scheduleId, String status, String message) {
        synchronized (LOCK) {
            JSONArray all = all();
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.optJSONObject(i);
                // An unknown id changes nothing, but the array is still written back.
                if (scheduleId.equals(s.optString("id"))) try { s.put("status", status).put("message", message); } catch (Exception ignored) { }
            }
            write(all);
        }
    }

    /** Drops the owner's schedules, which hold its stream addresses, and their alarms. */
    void forgetOwner(String owner) { drop("owner", owner); }

    /** Moves the owner's stream addresses to the new host and arms the waiting schedules again. */
    void migrate(String oldHost, String newHost, String owner) {
        synchronized (LOCK) {
            JSONArray all = all();
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.optJSONObject(i); String url = s.optString("url");
                if (!owner.equals(s.optString("owner")) || oldHost.isEmpty() || !url.startsWith(oldHost + "/")) continue;
                try { s.put("url", newHost + url.substring(oldHost.length())); } catch (Exception ignored) { }
                // Re-arming updates the alarm's extras to the new URL. A waiting entry whose start
                // has passed is started at once by arm.
                if (waiting(s)) arm(s);
            }
            write(all);
        }
    }

    void remove(String id) { drop("id", id); }

    /** Drops the schedules whose field holds value, disarming the ones still waiting. */
    void drop(String field, String value) {
        synchronized (LOCK) {
            JSONArray all = all(), kept = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.optJSONObject(i);
                // Entries that are no longer waiting have no alarm to cancel and are simply
                // dropped.
                if (!value.equals(s.optString(field))) kept.put(s); else if (waiting(s)) disarm(s);
            }
            write(kept);
        }
    }

    static boolean waiting(JSONObject s) {
        // Waiting means no status has replaced "Scheduled" and the end is still ahead.
        return "Scheduled".equals(s.optString("status")) && s.optLong("end") > System.currentTimeMillis();
    }

    JSONArray all() {
        // Unreadable saved data is treated as an empty list.
        try { return new JSONArray(prefs.getString(KEY, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * commit blocks until written, so a service started next reads the current list.
     */
    void write(JSONArray all) { prefs.edit().putString(KEY, all.toString()).commit(); }

    List<JSONObject> list(String owner) {
        JSONArray all = all(); List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (owner.equals(all.optJSONObject(i).optString("owner"))) result.add(all.optJSONObject(i));
        // Sorted by start time, earliest first.
        result.sort((x, y) -> Long.compare(x.optLong("start"), y.optLong("start")));
        return result;
    }

    void toast(String text) { Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); }

    static String when(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
    }

    /** The scheduled recordings page; selecting one offers to cancel or remove it. */
    static void screen(SettingsDrawer d) {
        d.title("Scheduled recordings"); d.parentPage = d::recordings;
        RecordingSchedule schedule = new RecordingSchedule(d.a);
        List<JSONObject> list = schedule.list(RecordingStore.owner(d.a));
        if (list.isEmpty()) d.note("Nothing is scheduled. Search the guide for a future program and choose Record.");
        for (JSONObject s : list) {
            boolean waiting = waiting(s); String status = s.optString("status"), message = s.optString("message");
            // A "Scheduled" entry whose end has passed is shown as Missed, without being stored
            // that way.
            if ("Scheduled".equals(status) && !waiting) status = "Missed";
            d.action(s.optString("name") + "\n" + s.optString("channel") + " · " + when(d.a, s.optLong("start"))
                    + " · " + status + (message.isEmpty() ? "" : "\n" + message), () ->
                    new AlertDialog.Builder(d.a).setTitle(waiting ? "Cancel this recording?" : "Remove from the list?")
                            .setNegativeButton("Keep", null).setPositiveButton(waiting ? "Cancel recording" : "Remove", (x, w) -> {
                                // remove disarms the entry if it is still waiting, and then the
                                // page is rebuilt from storage.
                                schedule.remove(s.optString("id")); screen(d); }).show());
        }
        d.focus();
    }
}
