/*
 * Collects labelled actions for one channel into the parallel labels and actions lists in the
 * constructor, and show() turns them into a dialog. Choosing an item closes the menu first and
 * then runs the action. The channel is the playing one in full screen, otherwise the guide's
 * selection. The guide's channelMenu field points at the open menu, and closed() clears it only
 * while it still points here. Every action checks guide.disposed, so nothing runs against a guide
 * that has been torn down while a dialog stayed open.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Options for the selected channel (or the playing one in full screen): favorite, My list and
 * reminder for the focused program, catch-up, multiview, record, search, and lock, hide or move
 * to the top of Favorites.
 */
final class ChannelMenu {
    /**
     * The guide, its activity and the channel are fixed at construction, so every action works on
     * the channel that was current when the menu opened.
     */
    final LiveGuide guide; final MainActivity a; final JSONObject channel;
    /**
     * Parallel lists: dialog item i runs actions.get(i), and add() is the only place that appends,
     * which keeps them the same length.
     */
    final List<String> labels = new ArrayList<>(); final List<Runnable> actions = new ArrayList<>();
    AlertDialog dialog;

    ChannelMenu(LiveGuide guide) {
        // When guide.full is set the playing channel is used; otherwise the channel selected in
        // the guide is used.
        this.guide = guide; a = guide.activity; channel = guide.full ? guide.playingChannel() : guide.selected();
        add(a.favorites.contains(a.key(channel)) ? "Remove from Favorites" : "Add to Favorites", this::toggleFavorite);
        // The guide's program options: a program focused in the grid that has not ended.
        GuideProgram program = guide.full || guide.zone != 2 ? null : guide.selectedProgram();
        // Ended programs get no options. One that has already started can go to My list but gets
        // no reminder, because a reminder needs start > now. For example, with now = 1000, start =
        // 900 and end = 1200, only "Add to My list" is added.
        if (program != null && program.end > guide.now()) { JSONObject entry = entry(program);
            add("Add to My list", () -> SavedPrograms.save(a, entry));
            if (program.start > guide.now()) add("Set reminder", () -> ProgramReminders.add(a, entry)); }
        // Catch-up needs tv_archive equal to 1 and is left out in the demo and for M3U sources.
        if (channel.optInt("tv_archive") == 1 && !a.demo && !a.isM3u()) add("Catch-up", () -> guide.openCatchup(channel));
        if (guide.playingChannel() != null) add("Multiview", guide::openMultiview);
        if (!a.demo) add("Record", () -> new RecordingSchedule(a).recordNow(a, channel));
        add("Search channels", this::search);
        add("Manage channel", this::manage);
    }

    void add(String label, Runnable action) { labels.add(label); actions.add(action); }

    /** A My list and reminder entry (SavedPrograms' shape, start and end in ms); the ids come from stream_id and start. */
    JSONObject entry(GuideProgram program) { try { return new JSONObject().put("name", program.title).put("channel", channel.optString("name"))
            .put("start", program.start).put("end", program.end).put("description", program.description)
            .put("stream_id", channel.optString("stream_id")).put("stream_icon", channel.optString("stream_icon")); }
        catch (Exception e) { throw new IllegalStateException(e); } }

    /** Lock, hide and favorite order, each behind the parental PIN. */
    void manage() {
        // The locked state is read once, when this submenu opens; the lock action writes its
        // opposite and picks its toast from the same captured value.
        String id = guide.id(channel), name = channel.optString("name"); boolean locked = a.channelControls.locked(channel);
        List<String> names = new ArrayList<>(); List<Runnable> runs = new ArrayList<>();
        Runnable lock = () -> { a.channelControls.set("locked", id, !locked); toast(name + (locked ? " unlocked" : " locked")); };
        // With a PIN already set, the lock toggle goes through gate; otherwise it goes through
        // setup, and the same runnable is handed on in both cases.
        names.add(locked ? "Unlock channel" : "Lock channel"); runs.add(() -> { if (a.channelControls.hasPin()) a.channelControls.gate(lock); else a.channelControls.setup(lock); });
        names.add("Hide channel"); runs.add(() -> a.channelControls.gate(() -> { a.channelControls.set("hidden", id, true); guide.filter(); toast(name + " hidden. Restore it in Settings \u2192 Channel management"); }));
        if (a.favorites.contains(a.key(channel))) { names.add("Move to top of Favorites"); runs.add(() -> a.channelControls.gate(() -> {
            // Clears the "order" flag for every channel in the current order. It then sets it for
            // this channel first and for the rest in their previous sequence, skipping this
            // channel, so it is re-added ahead of the others.
            List<String> order = a.channelControls.order(); for (String other : order) a.channelControls.set("order", other, false);
            a.channelControls.set("order", id, true); for (String other : order) if (!other.equals(id)) a.channelControls.set("order", other, true);
            // The visible list is re-filtered only when the Favorites category is showing, since
            // no other category's order changes.
            if (guide.catIds.get(guide.catIndex).equals("@favorites")) guide.filter(); toast(name + " moved to the top of Favorites"); })); }
        // The submenu can outlive the guide, so a choice made after disposal is ignored.
        new AlertDialog.Builder(a).setTitle(name).setItems(names.toArray(new String[0]), (d, which) -> { if (!guide.disposed) runs.get(which).run(); }).show();
    }

    void show() {
        dialog = new AlertDialog.Builder(a).setTitle(channel.optString("name"))
            .setItems(labels.toArray(new String[0]), (d, which) -> { closeImmediately(); if (!guide.disposed) actions.get(which).run(); }).create();
        // The dismiss listener also catches back-key and outside-touch dismissals, which never
        // pass through closeImmediately.
        dialog.setOnDismissListener(d -> closed()); dialog.show();
    }

    void dismiss() { closeImmediately(); }

    /**
     * closed() runs first, so when the dialog's own dismiss callback calls closed() again the
     * field no longer points here and that call does nothing.
     */
    void closeImmediately() { closed(); if (dialog != null && dialog.isShowing()) dialog.dismiss(); }

    /** The guide's field is cleared at once; the dialog's own dismiss message arrives later. */
    void closed() { if (guide.channelMenu == this) { guide.channelMenu = null; guide.canvas.invalidate(); } }

    void toggleFavorite() {
        // If the channel is the guide's selection, the guide's own toggle is used. Otherwise, for
        // example the playing channel in full screen, the favourites set is edited here.
        if (guide.selected() == channel) { guide.toggleFavorite(); return; }
        String key = a.key(channel);
        // A removal writes a copy of the set back under "favorites". An addition goes through
        // a.favorite.
        if (a.favorites.remove(key)) a.prefs.edit().putStringSet("favorites", new HashSet<>(a.favorites)).apply(); else a.favorite(channel);
        guide.refresh();
    }

    /** Searches all channels by name; the guide leaves full screen to show the matches. */
    void search() {
        EditText input = new EditText(a); input.setSingleLine(); input.setHint("Channel name"); input.setText(guide.query);
        new AlertDialog.Builder(a).setTitle("Search channels").setView(input).setNegativeButton("Cancel", null)
            .setPositiveButton("Search", (d, w) -> { if (guide.disposed) return;
                // Full screen is left and the chrome reset before the query is applied, so the
                // matches show in the normal guide.
                if (guide.full) { guide.full = false; guide.chrome.reset(); }
                // The trimmed query is applied with category index 1 and grid zone 2, then
                // filter() runs before refresh(), so the refresh draws the filtered list.
                guide.catIndex = 1; guide.query = input.getText().toString().trim(); guide.filter(); guide.zone = 2; guide.refresh(); guide.requestFocus(); }).show();
    }

    void toast(String text) { Toast.makeText(a, text, Toast.LENGTH_SHORT).show(); }
}
