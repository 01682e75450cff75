/*
 * Tracks which profile is active, either the main one or a child read from the "profiles" JSON,
 * and decides which category groups a child may see. Group lists are stored per profile, kind and
 * account under keys built by groupsKey, and they are read back fresh on every check. The screen,
 * profile, groups, add and delete methods build settings drawer pages that call each other through
 * parentPage. Changes on the main profile's side go through the channel controls' PIN gate.
 * switchTo persists the choice and rebuilds the current section.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main profile plus child profiles ({id, name} in prefs "profiles"). A child profile sees only
 * the groups allowed for it, stored per account; leaving it needs the parental PIN.
 */
final class Profiles {
    static final String MAIN = "main";
    final MainActivity a;
    // Read on workers; both are replaced, never changed in place.
    volatile String active;
    volatile JSONArray children;

    Profiles(MainActivity activity) { a = activity;
        // Unreadable saved JSON starts with no children instead of failing.
        try { children = new JSONArray(a.prefs.getString("profiles", "[]")); } catch (Exception e) { children = new JSONArray(); }
        // A saved id that is no longer a child, and MAIN itself, both resolve to MAIN.
        String id = a.prefs.getString("activeProfile", MAIN); active = find(id) == null ? MAIN : id; }

    /**
     * Takes children into a local once, so a concurrent save that swaps the array can't mix two
     * lists within one search.
     */
    JSONObject find(String id) { JSONArray list = children; for (int i = 0; i < list.length(); i++) { JSONObject p = list.optJSONObject(i); if (p != null && p.optString("id").equals(id)) return p; } return null; }
    /**
     * Any id that is not a known child, MAIN included, is shown as "Family".
     */
    String name(String id) { JSONObject p = find(id); return p == null ? "Family" : p.optString("name"); }
    String name() { return name(active); }
    boolean child() { return !MAIN.equals(active); }
    boolean hasChildren() { return children.length() > 0; }
    /**
     * The last part comes from a.owner(), so the same profile has separate allowed groups on each
     * account.
     */
    String groupsKey(String id, String kind) { return "profileGroups:" + id + ":" + kind + ":" + a.owner(); }
    List<String> groups(String id, String kind) { List<String> result = new ArrayList<>();
        // Bad JSON, or a non-string entry, stops the read and returns whatever was collected so
        // far, possibly nothing.
        try { JSONArray list = new JSONArray(a.prefs.getString(groupsKey(id, kind), "[]")); for (int i = 0; i < list.length(); i++) result.add(list.getString(i)); } catch (Exception ignored) {}
        return result; }
    List<String> allowedGroups(String kind) { return groups(active, kind); }
    /**
     * The main profile sees every group, while a child with nothing stored sees none.
     */
    boolean groupAllowed(String kind, String categoryId) { return !child() || allowedGroups(kind).contains(categoryId); }
    void parent(Runnable onUnlocked) { a.channelControls.gate(onUnlocked); }

    /** Copies the per-account keys of profiles and channel controls to the new host; false if they could not be saved. */
    boolean migrate(String oldHost, String newHost, String user) {
        // Only keys ending in ":oldHost:user" are copied, with that suffix swapped for
        // ":newHost:user". The old keys stay, and only String values are carried over.
        String from = ":" + oldHost + ":" + user; SharedPreferences.Editor edit = a.prefs.edit();
        for (Map.Entry<String, ?> e : a.prefs.getAll().entrySet()) { String key = e.getKey();
            if ((key.startsWith("profileGroups:") || key.startsWith("channels:")) && key.endsWith(from) && e.getValue() instanceof String)
                edit.putString(key.substring(0, key.length() - from.length()) + ":" + newHost + ":" + user, (String) e.getValue()); }
        // commit writes synchronously and reports failure, which becomes the return value.
        return edit.commit(); }

    void screen(SettingsDrawer d) { d.title("Profiles");
        // MAIN is listed first, then the children in their stored order.
        List<String> ids = new ArrayList<>(); ids.add(MAIN); for (int i = 0; i < children.length(); i++) ids.add(children.optJSONObject(i).optString("id"));
        for (String id : ids) d.action((id.equals(active) ? "✓  " : "") + name(id) + (id.equals(MAIN) ? "" : " · Child"), () -> profile(d, id));
        // Only the main profile can add children. The first time, a PIN is set up; after that, the
        // existing PIN is asked for.
        if (!child()) d.action("Add child profile", () -> { if (a.channelControls.hasPin()) a.channelControls.gate(() -> add(d)); else a.channelControls.setup(() -> add(d)); });
        d.note("Child profiles see only the groups you allow. Leaving a child profile needs the parental PIN.");
        d.focus(); }

    void profile(SettingsDrawer d, String id) { d.title(name(id)); d.parentPage = () -> screen(d);
        // Leaving a child profile needs the PIN; leaving the main profile does not.
        if (!id.equals(active)) d.action("Switch to this profile", () -> { if (child()) parent(() -> switchTo(d, id)); else switchTo(d, id); });
        if (!id.equals(MAIN)) { d.action("Allowed groups", () -> a.channelControls.gate(() -> groups(d, id)));
            d.action("Delete profile", () -> a.channelControls.gate(() -> delete(d, id))); }
        d.focus(); }

    void add(SettingsDrawer d) { EditText input = new EditText(a); input.setSingleLine(); input.setHint("Name");
        new AlertDialog.Builder(a).setTitle("Add child profile").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Add", (x, w) -> {
            String value = input.getText().toString().trim();
            // The add works on a copy of children, keeping the shared array unchanged until save
            // swaps it in. The id is the current epoch millis, and a blank name becomes "Child"; a
            // failure silently adds nothing.
            try { JSONArray list = new JSONArray(children.toString()); list.put(new JSONObject().put("id", "child" + System.currentTimeMillis()).put("name", value.isEmpty() ? "Child" : value));
                save(list); } catch (Exception ignored) {}
            screen(d); }).show(); }

    void delete(SettingsDrawer d, String id) { JSONArray list = new JSONArray(); SharedPreferences.Editor edit = a.prefs.edit();
        for (int i = 0; i < children.length(); i++) if (!children.optJSONObject(i).optString("id").equals(id)) list.put(children.optJSONObject(i));
        // Removes this profile's groups for every account, because the prefix stops before the
        // owner part.
        for (String key : a.prefs.getAll().keySet()) if (key.startsWith("profileGroups:" + id + ":")) edit.remove(key);
        // Deleting the active child falls back to MAIN, which also rebuilds the section.
        edit.apply(); save(list); if (id.equals(active)) switchTo(d, MAIN); else screen(d); }

    /**
     * The reference is swapped before the asynchronous apply, so readers see the new list at once.
     */
    void save(JSONArray list) { children = list; a.prefs.edit().putString("profiles", list.toString()).apply(); }

    /** Screens read the profile when built, so the current section is rebuilt. */
    void switchTo(SettingsDrawer d, String id) { active = id; a.prefs.edit().putString("activeProfile", id).apply(); d.dismiss();
        // Playback stops first, so content from the previous profile does not keep running on the
        // new one.
        if (a.playing) a.stopPlayback(); a.shell(); a.loadSection(); Toast.makeText(a, "Profile: " + name(), Toast.LENGTH_SHORT).show(); }

    void groups(SettingsDrawer d, String id) { d.title("Allowed groups"); d.parentPage = () -> profile(d, id);
        String[][] kinds = {{"live", "TV", "Live TV"}, {"vod", "Movies", "Movies"}, {"series", "Shows", "Shows"}};
        for (String[] kind : kinds) { d.section(kind[2]); JSONArray[] catalog = a.catalogs.get(kind[1]);
            // Uses the loaded categories when that section is open, else the first array of its
            // cached catalog, else nothing.
            JSONArray categories = a.section.equals(kind[1]) ? a.categories : catalog != null ? catalog[0] : new JSONArray();
            if (categories.length() == 0) d.note("Open " + kind[2] + " first to load its groups.");
            List<String> allowed = groups(id, kind[0]);
            for (int i = 0; i < categories.length(); i++) { JSONObject category = categories.optJSONObject(i); if (category == null) continue;
                String group = category.optString("category_id"); Switch toggle = new Switch(a); toggle.setText(category.optString("category_name"));
                toggle.setTextColor(Color.WHITE); toggle.setChecked(allowed.contains(group));
                // Re-reads the stored list on each toggle so several switches don't overwrite each
                // other. Removing before adding keeps one copy of the group.
                toggle.setOnCheckedChangeListener((v, on) -> { List<String> now = groups(id, kind[0]); now.remove(group); if (on) now.add(group);
                    a.prefs.edit().putString(groupsKey(id, kind[0]), new JSONArray(now).toString()).apply(); });
                d.styleToggle(toggle); d.body.addView(toggle); } }
        d.focus(); }
}
