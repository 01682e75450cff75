/*
 * Stores per-account channel sets (hidden, hidden groups, locked and favourite order) as JSON
 * arrays in preferences, and guards actions behind a four-digit parental PIN. values() parses each
 * stored string once and returns an unmodifiable set, while set() copies that set, edits it and
 * writes the JSON back. gate(), setup() and disableParentalControls() chain PIN dialogs built by
 * ask(), running the caller's action only after a correct entry.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parental PIN plus the hidden, hidden-group, locked and favourite-order sets of the current account. */
final class ChannelControls {
    final MainActivity a;
    // Parsed sets by their stored JSON text, so filtering thousands of channels parses each set once.
    final Map<String, Set<String>> parsed = new HashMap<>();

    ChannelControls(MainActivity activity) { a = activity; }

    /**
     * Keys include the account owner, so each account keeps its own sets.
     */
    String scope(String name) { return "channels:" + name + ":" + a.owner(); }
    /**
     * The cache is keyed by the raw JSON text, so after a write the new text misses the cache and
     * is parsed fresh. Malformed text yields an empty set.
     */
    synchronized Set<String> values(String name) { String raw = a.prefs.getString(scope(name), "[]"); Set<String> result = parsed.get(raw);
        if (result == null) { result = new LinkedHashSet<>();
            try { JSONArray list = new JSONArray(raw); for (int i = 0; i < list.length(); i++) result.add(list.getString(i)); } catch (Exception ignored) {}
            // Once more than 16 texts are cached, the whole cache is cleared rather than evicting
            // a single entry.
            if (parsed.size() > 16) parsed.clear(); parsed.put(raw, result = Collections.unmodifiableSet(result)); }
        return result; }
    /** Adding appends, so the "order" set keeps the order in which ids were added. */
    void set(String name, String id, boolean present) { Set<String> values = new LinkedHashSet<>(values(name));
        // Writes only when the set actually changed; adding an id already present or removing an
        // absent one does nothing.
        if (present ? values.add(id) : values.remove(id)) a.prefs.edit().putString(scope(name), new JSONArray(values).toString()).apply(); }
    List<String> order() { return new ArrayList<>(values("order")); }
    // Same test as LiveGuide's list filter: the channel id or its group is hidden.
    boolean hidden(JSONObject channel) { return values("hidden").contains(channel.optString("stream_id")) || values("hiddenGroups").contains(channel.optString("category_id")); }
    /**
     * Locks count only while a PIN exists, so with no PIN no channel is locked.
     */
    boolean locked(JSONObject channel) { return hasPin() && values("locked").contains(channel.optString("stream_id")); }
    boolean hasPin() { return !a.prefs.getString("parentalPin", "").isEmpty(); }

    /**
     * Without a PIN the action runs at once.
     */
    void gate(Runnable onUnlocked) { if (!hasPin()) { onUnlocked.run(); return; }
        ask("Enter parental PIN", pin -> { if (pin.equals(a.prefs.getString("parentalPin", ""))) onUnlocked.run(); else toast("Wrong PIN"); }); }
    /**
     * The PIN must be exactly four digits and entered the same way twice before it is saved and
     * after runs.
     */
    void setup(Runnable after) { ask("Create a 4-digit PIN", pin -> { if (!pin.matches("\\d{4}")) { toast("Enter 4 digits"); return; }
        ask("Enter the PIN again", again -> { if (!again.equals(pin)) { toast("The PINs did not match"); return; }
            a.prefs.edit().putString("parentalPin", pin).apply(); toast("Parental controls on"); after.run(); }); }); }
    /** Child profiles depend on the PIN, so they must be deleted first. Turning off also removes every channel lock. */
    void disableParentalControls(Runnable after) { if (a.profiles.hasChildren()) { toast("Delete child profiles first"); return; }
        gate(() -> { SharedPreferences.Editor edit = a.prefs.edit().remove("parentalPin");
            // Removes the lock sets of every account, because all owners' lock keys share this
            // prefix.
            for (String key : a.prefs.getAll().keySet()) if (key.startsWith("channels:locked:")) edit.remove(key);
            edit.apply(); toast("Parental controls off"); after.run(); }); }

    void ask(String title, Consumer<String> done) {
        // Numeric password input, capped at 4 characters.
        EditText input = new EditText(a); input.setSingleLine(); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title).setView(input).setNegativeButton("Cancel", null)
                .setPositiveButton("OK", (d, w) -> done.accept(input.getText().toString())).create();
        // Enter on the keyboard submits too; the isShowing check drops the second call of a key's down and up.
        input.setOnEditorActionListener((v, action, event) -> { if (dialog.isShowing()) { dialog.dismiss(); done.accept(input.getText().toString()); } return true; });
        // Forces the soft keyboard visible so it appears as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); dialog.show(); input.requestFocus(); }
    void toast(String text) { Toast.makeText(a, text, Toast.LENGTH_SHORT).show(); }
}
