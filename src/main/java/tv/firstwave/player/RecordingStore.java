/*
 * Keeps recording files as <id>.ts under the app's files directory and their metadata as one JSON
 * array in index.json. Readers go through all(), which parses the whole index. save() and delete()
 * rebuild the array with without() and replace the file with write(), all under the static LOCK,
 * so a read-modify-write from one instance never interleaves with another's. A missing or
 * unparsable index reads as empty.
 */
package tv.firstwave.player;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Recording files and their metadata, kept in a JSON index beside the files. */
final class RecordingStore {
    // The service's worker and the screens use separate instances, so the index lock is shared.
    static final Object LOCK = new Object();
    final File directory, index;

    RecordingStore(Context context) {
        directory = new File(context.getFilesDir(), "recordings"); directory.mkdirs();
        index = new File(directory, "index.json");
    }

    /**
     * Recordings of a saved playlist belong to the hash RecordingService checks the saved accounts
     * against. Every other owner is a managed sign-in.
     */
    static String owner(MainActivity a) {
        // With no active playlist the owner is demo or managed:<username>. A failed hash gives an
        // empty owner, which list() then matches only to entries whose owner is empty or absent.
        if (a.activePlaylistId.isEmpty()) return a.demo ? "demo" : "managed:" + a.username;
        try { return M3uPlaylist.hash("playlist:" + a.activePlaylistId); } catch (Exception e) { return ""; }
    }

    /**
     * The file may not exist yet; callers check length(), which is 0 in that case.
     */
    File file(String id) { return new File(directory, id + ".ts"); }

    JSONArray all() {
        synchronized (LOCK) {
            try { return new JSONArray(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8)); }
            catch (Exception missing) { return new JSONArray(); }
        }
    }

    /** Inserts the recording or replaces the one with the same id. */
    void save(JSONObject recording) throws Exception {
        // Removing the old entry first keeps ids unique. The new or updated recording ends up last
        // in the array, and list() sorts it anyway.
        synchronized (LOCK) { write(without(recording.getString("id")).put(recording)); }
    }

    /** The owner's recordings, newest first. */
    List<JSONObject> list(String owner) {
        JSONArray all = all(); List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject recording = all.optJSONObject(i);
            if (recording != null && owner.equals(recording.optString("owner"))) result.add(recording);
        }
        // Sorts descending by started, so a recording started at 2000 comes before one at 1000. A
        // missing started counts as 0 and sorts last.
        result.sort((x, y) -> Long.compare(y.optLong("started"), x.optLong("started")));
        return result;
    }

    JSONObject get(String id) {
        JSONArray all = all();
        for (int i = 0; i < all.length(); i++) if (id.equals(all.optJSONObject(i).optString("id"))) return all.optJSONObject(i);
        return null;
    }

    void delete(String id) throws Exception {
        // The index entry is removed first; if write throws, the .ts file is left in place.
        synchronized (LOCK) { write(without(id)); file(id).delete(); }
    }

    JSONArray without(String id) {
        JSONArray list = all(), next = new JSONArray();
        // Calls all() again while the caller holds LOCK. Java monitors are reentrant, so the
        // nested synchronized block in all() does not block.
        for (int i = 0; i < list.length(); i++) if (!id.equals(list.optJSONObject(i).optString("id"))) next.put(list.opt(i));
        return next;
    }

    /** Written to a temporary file first so a crash never leaves half an index. */
    void write(JSONArray list) throws IOException {
        File temporary = new File(directory, "index.tmp");
        // Callers hold LOCK, so only one writer uses index.tmp at a time.
        try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(list.toString().getBytes(StandardCharsets.UTF_8)); }
        // A failed rename throws and leaves the previous index.json as the one readers see.
        if (!temporary.renameTo(index)) throw new IOException();
    }
}
