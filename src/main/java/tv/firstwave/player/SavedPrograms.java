/*
 * Stores My list programs as a JSON array string in shared preferences, keyed by list name and
 * account, and shows them in a dialog. load() and store() handle storage for any list name.
 * entry() gives guide rows one shape and an id, and save() and remove() use these with the
 * programId key. show() and watch() turn an entry back into a live channel to open.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TV programs saved to My list, per account in prefs "savedPrograms:<account>". Entries: name,
 * channel, start and end (ms), description, stream_id, optional stream_icon, programId.
 */
final class SavedPrograms {
    /**
     * Demo mode uses one shared key; other accounts are kept apart by host and user name.
     */
    static String account(MainActivity a) { return a.demo ? "demo" : a.host + ":" + a.username; }
    static List<JSONObject> load(MainActivity a, String list) { List<JSONObject> result = new ArrayList<>();
        // A parse error ends loading early. Entries already read are kept, so corrupt data gives a
        // partial or empty list rather than an exception.
        try { JSONArray values = new JSONArray(a.prefs.getString(list + ":" + account(a), "[]")); for (int i = 0; i < values.length(); i++) result.add(values.getJSONObject(i)); }
        catch (Exception ignored) {} return result; }
    static void store(MainActivity a, String list, List<JSONObject> entries) { a.prefs.edit().putString(list + ":" + account(a), new JSONArray(entries).toString()).apply(); }
    /** A copy with "end" (guide search rows carry "stop"), "name" (or "title") and an id of stream and start. */
    static JSONObject entry(JSONObject value, String idKey) { try { JSONObject e = new JSONObject(value.toString());
            if (!e.has("end")) e.put("end", e.optLong("stop")); if (!e.has("name")) e.put("name", e.optString("title"));
            if (e.optString(idKey).isEmpty()) e.put(idKey, e.optString("stream_id") + ":" + e.optLong("start")); return e; }
        catch (Exception error) { throw new IllegalArgumentException(error); } }
    static boolean contains(List<JSONObject> entries, String idKey, String id) { for (JSONObject e : entries) if (e.optString(idKey).equals(id)) return true; return false; }

    static List<JSONObject> read(MainActivity a) { return load(a, "savedPrograms"); }
    static void save(MainActivity a, JSONObject value) { JSONObject e = entry(value, "programId"); List<JSONObject> entries = read(a);
        // An entry whose programId is already present is not written again, but the toast below
        // shows either way.
        if (!contains(entries, "programId", e.optString("programId"))) { entries.add(e); store(a, "savedPrograms", entries); }
        Toast.makeText(a, "Added to My list", Toast.LENGTH_SHORT).show(); }
    static void remove(MainActivity a, String programId) { List<JSONObject> entries = read(a);
        // Removes every entry with that id; an unknown id still rewrites the same list.
        entries.removeIf(e -> e.optString("programId").equals(programId)); store(a, "savedPrograms", entries); }
    static String when(JSONObject e) { DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT); Date start = new Date(e.optLong("start"));
        // Formats the weekday, month and day of the start, then the start and end times in the
        // device's short time style.
        return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(start) + " · " + time.format(start) + " – " + time.format(new Date(e.optLong("end"))); }
    /** Also opens reminder entries, which have the same shape. */
    static void show(MainActivity a, JSONObject e) { long now = System.currentTimeMillis(); String description = e.optString("description");
        AlertDialog.Builder dialog = new AlertDialog.Builder(a).setTitle(e.optString("name")).setNegativeButton("Close", null)
                .setMessage(e.optString("channel") + "\n" + when(e) + (description.isEmpty() ? "" : "\n\n" + description));
        // Entries without a stream id get no channel button. The label is Watch now only when
        // start <= now < end.
        if (!e.optString("stream_id").isEmpty()) dialog.setPositiveButton(now >= e.optLong("start") && now < e.optLong("end") ? "Watch now" : "Open channel", (d, w) -> watch(a, e));
        dialog.show(); }
    /**
     * Builds a minimal live item so the channel opens through the home item path; the channel name
     * doubles as the item name.
     */
    static void watch(MainActivity a, JSONObject e) { try { a.openHomeItem(new JSONObject().put("_kind", "live").put("stream_id", e.optString("stream_id"))
            .put("name", e.optString("channel")).put("stream_icon", e.optString("stream_icon")), false); } catch (Exception ignored) {} }
}
