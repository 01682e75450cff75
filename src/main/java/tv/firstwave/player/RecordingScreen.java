/*
 * Shows either the owner's recordings or one recording's details as rows in the settings drawer
 * body. It remembers which views it added, so the next build removes exactly those. build() fills
 * the rows through list() or details() and then starts a one-second tick on the main-thread
 * handler. tick() compares a snapshot from state() and calls refresh(), which rebuilds while
 * keeping focus on the row with the same tag. close() has to run when the page goes away;
 * otherwise the pending tick keeps rebuilding rows into the drawer.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The rows of the Recordings page ("" lists the owner's recordings) or of one recording, added
 * below the drawer's heading. They are rebuilt when a recording starts, finishes or is saved.
 */
final class RecordingScreen {
    final SettingsDrawer drawer;
    final MainActivity a;
    final String id;
    final RecordingStore store;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<View> rows = new ArrayList<>();
    /**
     * Snapshot from state() taken at the last build; tick() rebuilds when the current value
     * differs from it.
     */
    String shown = "";

    RecordingScreen(SettingsDrawer drawer, String recordingId) {
        this.drawer = drawer; a = drawer.a; id = recordingId; store = new RecordingStore(a);
    }

    void show() {
        // The list returns focus to the recording that was opened from it.
        String target = drawer.recordingFocusId;
        // The target is read before it is cleared, so opening the list uses the id once: this show
        // refocuses that recording, and later list builds start without a target.
        if (id.isEmpty()) drawer.recordingFocusId = "";
        build();
        if (id.isEmpty()) focus(target); else drawer.focus();
    }

    void close() { handler.removeCallbacksAndMessages(null); }

    /** Rebuilds the rows; also runs on an instance that close() stopped, when the drawer shows again. */
    void refresh() {
        View focused = drawer.body.findFocus();
        // Only a focused view that belongs to this screen's rows gives a tag. Focus on the heading
        // or elsewhere leaves it null, and focus() then does nothing.
        String tag = focused != null && rows.contains(focused) ? (String) focused.getTag() : null;
        build(); focus(tag);
    }

    void build() {
        // Cancels the pending tick so that a rebuild never leaves two polling loops running.
        close();
        for (View row : rows) { drawer.body.removeView(row); drawer.rowKeys.remove(row); }
        // Rows from the previous build are gone at this point. Everything appended after index
        // first belongs to this build and is collected into rows below.
        rows.clear(); int first = drawer.body.getChildCount();
        if (id.isEmpty()) list(); else details();
        for (int i = first; i < drawer.body.getChildCount(); i++) rows.add(drawer.body.getChildAt(i));
        // Polling restarts only here and in tick(), so a screen stopped by close() stays quiet
        // until it is built again.
        shown = state(); handler.postDelayed(this::tick, 1000);
    }

    /** Rebuilds once the active recording or the saved metadata changes. */
    void tick() {
        if (!state().equals(shown)) refresh(); else handler.postDelayed(this::tick, 1000);
    }

    /**
     * A change in any of the three parts, such as a new active recording or a rewritten index
     * file, makes tick() rebuild.
     */
    String state() { return RecordingService.active + ":" + store.index.lastModified() + ":" + store.index.length(); }

    /**
     * Null or empty tags, and tags that match no row, leave focus where it is.
     */
    void focus(String tag) {
        if (tag != null && !tag.isEmpty()) for (View row : rows) if (tag.equals(row.getTag())) { row.requestFocus(); return; }
    }

    void row(String text, String tag, Runnable action) {
        // Tags the last view in the body, so it relies on drawer.action having just appended the
        // row. This tag is what focus() and refresh() match against.
        drawer.action(text, action); drawer.body.getChildAt(drawer.body.getChildCount() - 1).setTag(tag);
    }

    void list() {
        List<JSONObject> recordings = new ArrayList<>();
        // Only recordings whose group the current profile may see under live are listed, in the
        // store's newest-first order.
        for (JSONObject r : store.list(RecordingStore.owner(a)))
            if (a.profiles.groupAllowed("live", r.optString("group"))) recordings.add(r);
        if (recordings.isEmpty()) drawer.note("No recordings yet. In Live TV, open a channel's menu and choose Record.");
        for (JSONObject r : recordings) {
            // Each row's tag is the recording id. Choosing the row stores that id in
            // drawer.recordingFocusId so that returning to the list refocuses it.
            row(r.optString("name") + "\n" + r.optString("channel") + " · " + RecordingSchedule.when(a, r.optLong("started"))
                    + " · " + status(r), r.optString("id"), () -> { drawer.recordingFocusId = r.optString("id"); drawer.recording(r); });
        }
    }

    void details() {
        JSONObject r = store.get(id);
        // The id may have been deleted while the page was open; the page then shows only this
        // note.
        if (r == null) { drawer.note("This recording is no longer on this device."); return; }
        File file = store.file(id); String message = r.optString("message");
        // The size line appears only once the file has bytes; length() is 0 for a file that does
        // not exist yet.
        drawer.note(r.optString("channel") + "\n" + RecordingSchedule.when(a, r.optLong("started")) + "\n" + status(r)
                + (message.isEmpty() ? "" : "\n" + message)
                + (file.length() > 0 ? "\n" + Formatter.formatShortFileSize(a, file.length()) : ""));
        // While this recording runs, Stop is the only row. Play and Delete appear after the
        // service ends it and the tick rebuilds the page.
        if (RecordingService.isActive(id)) {
            row("Stop recording", "stop", () -> a.startService(new Intent(a, RecordingService.class).setAction(RecordingService.STOP)));
            return;
        }
        if (file.length() > 0) row("Play", "play", () -> {
            Runnable play = () -> {
                try {
                    // The file URI goes into direct_url, which VodActions.address returns
                    // unchanged, so playback reads the local file.
                    JSONObject item = new JSONObject().put("name", r.optString("name")).put("stream_id", id)
                            .put("_kind", "recording").put("direct_url", Uri.fromFile(file).toString());
                    drawer.dismiss(); a.play(item, true);
                } catch (Exception ignored) { }
            };
            // A recording of a locked channel asks for the PIN like the channel does.
            if (r.optBoolean("locked")) a.channelControls.gate(play); else play.run();
        });
        row("Delete recording", "delete", () -> new AlertDialog.Builder(a).setTitle("Delete this recording?")
                .setMessage(r.optString("name")).setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> {
                    // On failure the dialog closes with a toast and the page stays as it is; on
                    // success the drawer goes back to the list.
                    try { store.delete(id); } catch (Exception e) { Toast.makeText(a, "The recording could not be deleted", Toast.LENGTH_LONG).show(); return; }
                    drawer.recordings(); }).show());
    }

    /** A saved "Recording" status that no longer runs was cut off when the app's process ended. */
    String status(JSONObject r) {
        // The end time of a running recording comes from RecordingService.endsAt, not from the
        // saved metadata.
        if (RecordingService.isActive(r.optString("id")))
            return "Recording until " + DateUtils.formatDateTime(a, RecordingService.endsAt, DateUtils.FORMAT_SHOW_TIME);
        String status = r.optString("status");
        // A saved Recording that is no longer active becomes Interrupted; any other saved status,
        // including an empty one, is shown as stored.
        return "Recording".equals(status) ? "Interrupted" : status;
    }
}
