/*
 * Stores program reminders through SavedPrograms and shows a dialog on the main thread when a
 * program starts. add validates and saves an entry, then arm posts a delayed callback. armSaved
 * re-posts every future saved reminder, and the activity's armedReminders set stops the same
 * reminder from being posted twice. Each callback checks again, when it fires, that the activity,
 * the account and the reminder are all still current.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Program reminders, per account in prefs "programReminders:<account>", shaped like SavedPrograms
 * entries with an "id". A reminder shows a dialog at the program's start while the app runs; the
 * saved ones are armed again when the app opens their account.
 */
final class ProgramReminders {
    /**
     * Static and bound to the main looper, so callbacks run on the UI thread, where dialogs must
     * be shown.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The activity is not kept; every method takes it as a parameter.
     */
    ProgramReminders(MainActivity activity) {}

    static Collection<JSONObject> list(MainActivity a) { return SavedPrograms.load(a, "programReminders"); }
    void remove(MainActivity a, String id) { List<JSONObject> entries = SavedPrograms.load(a, "programReminders");
        entries.removeIf(e -> e.optString("id").equals(id)); SavedPrograms.store(a, "programReminders", entries); }

    static void add(MainActivity a, JSONObject value) {
        JSONObject e = SavedPrograms.entry(value, "id"); List<JSONObject> entries = SavedPrograms.load(a, "programReminders");
        // The delay is measured from now. For example, a start 5 minutes ahead gives 300000 ms,
        // while zero or a past time is refused next.
        String id = e.optString("id"); long delay = e.optLong("start") - System.currentTimeMillis();
        if (delay <= 0) { Toast.makeText(a, "This program has already started", Toast.LENGTH_SHORT).show(); return; }
        // Duplicates are judged by id, so the same program cannot be saved twice.
        if (SavedPrograms.contains(entries, "id", id)) { Toast.makeText(a, "Reminder already set", Toast.LENGTH_SHORT).show(); return; }
        entries.add(e); SavedPrograms.store(a, "programReminders", entries); Toast.makeText(a, "Reminder set", Toast.LENGTH_SHORT).show();
        arm(a, e);
    }

    /** Arms the connected account's saved future reminders again, as the app opens that account. */
    static void armSaved(MainActivity a) { for (JSONObject e : list(a)) if (e.optLong("start") > System.currentTimeMillis()) arm(a, e); }

    /** Posts the dialog at the program's start, once per activity, account and reminder. */
    static void arm(MainActivity a, JSONObject e) {
        String id = e.optString("id"), account = SavedPrograms.account(a);
        // A Set add returns false when the key is already present, which stops a second post for
        // the same account and reminder.
        if (!a.armedReminders.add(account + "\n" + id)) return;
        // Skipped if the activity is gone, the account changed or the reminder was removed meanwhile.
        handler.postDelayed(() -> { if (!a.alive || !account.equals(SavedPrograms.account(a)) || !SavedPrograms.contains(SavedPrograms.load(a, "programReminders"), "id", id)) return;
            new AlertDialog.Builder(a).setTitle("Starting now: " + e.optString("name")).setMessage(e.optString("channel") + " · " + SavedPrograms.when(e))
                    .setPositiveButton("Watch", (d, w) -> SavedPrograms.watch(a, e)).setNegativeButton("Dismiss", null).show(); }, e.optLong("start") - System.currentTimeMillis());
    }
}
