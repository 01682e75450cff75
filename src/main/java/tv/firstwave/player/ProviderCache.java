/*
 * Caches small JSON values as files, each wrapped with its save time and read back only while
 * newer than the caller's age limit. A file's name begins with the key's leading word, so clearEpg
 * and trimPreparedPages can drop a whole kind by prefix. Writes go to a ".tmp" sibling and are
 * then renamed into place. All file access is synchronized on the instance.
 */
package tv.firstwave.player;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Small JSON files under cacheDir/provider, one per (scope, key). The file name starts with the
 * key's leading word ("epg", "home", "prepared", "m3u") so whole kinds can be dropped.
 */
final class ProviderCache {
    /**
     * The most "prepared-" pages kept after trimming.
     */
    static final int PREPARED_PAGES = 120;

    static final class Entry {
        final JSONObject value; final long savedAt;
        Entry(JSONObject value, long savedAt) { this.value = value; this.savedAt = savedAt; }
    }

    final MainActivity a;
    final File dir;

    ProviderCache(MainActivity activity) { a = activity; dir = new File(activity.getCacheDir(), "provider"); }

    /** The account the cached data belongs to. */
    String scope() { return a.owner(); }

    File file(String scope, String key) {
        // The prefix is the key up to its first character that is not a lowercase letter or digit,
        // so "epg:42" gives "epg-" followed by 40 hash characters. The scope in the hash keeps
        // accounts apart.
        return new File(dir, key.split("[^a-z0-9]", 2)[0] + "-" + M3uPlaylist.hash(scope + "\n" + key).substring(0, 40) + ".json");
    }

    synchronized Entry readEntry(String scope, String key, long maxAgeMs) {
        try {
            // A missing file, bad JSON or an absent field all end in the catch and read as a miss.
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(file(scope, key).toPath()), StandardCharsets.UTF_8));
            long savedAt = stored.getLong("savedAt");
            // For example, with maxAgeMs 60000 an entry saved 90 s ago returns null; the file
            // itself is left in place.
            return System.currentTimeMillis() - savedAt > maxAgeMs ? null : new Entry(stored.getJSONObject("value"), savedAt);
        } catch (Exception missing) { return null; }
    }

    synchronized void write(String scope, String key, JSONObject value) {
        // The temp file sits in the same directory, so the rename stays within one directory.
        File target = file(scope, key), temp = new File(dir, target.getName() + ".tmp");
        try {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("savedAt", System.currentTimeMillis()).put("value", value).toString().getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, the old file, if any, stays and the new data is discarded.
            if (!temp.renameTo(target)) temp.delete();
        } catch (Exception ignored) { temp.delete(); }
    }

    /** Keeps the newest PREPARED_PAGES browse pages. */
    synchronized void trimPreparedPages() {
        File[] pages = dir.listFiles((d, name) -> name.startsWith("prepared-"));
        // listFiles returns null when the directory does not exist yet.
        if (pages == null || pages.length <= PREPARED_PAGES) return;
        // Sorted newest first by modification time, so everything from index PREPARED_PAGES onward
        // is the oldest.
        Arrays.sort(pages, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        for (int i = PREPARED_PAGES; i < pages.length; i++) pages[i].delete();
    }

    synchronized void clearEpg() {
        File[] entries = dir.listFiles((d, name) -> name.startsWith("epg-"));
        if (entries != null) for (File entry : entries) entry.delete();
    }
}
