/*
 * Fetches a section's category list and item list, keeps them in the activity's catalogue map, and
 * decides when a cached copy is still usable. load() answers from memory when it can. Otherwise it
 * groups callers under one account-and-section key and runs fetch() on a two-thread daemon pool.
 * finish() runs on the UI thread, stores the result only if the account has not changed, and then
 * answers every waiting callback. invalidate() clears the timestamp and, except for M3U, the
 * cached arrays, so the next load fetches again.
 */
package tv.firstwave.player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads a section's {categories, items} from player_api.php into activity.catalogs. A loaded
 * catalogue is served from memory until playlistHours pass or it is invalidated. Demo and M3U
 * catalogues live only in activity.catalogs. Used on the UI thread; callbacks come there too.
 */
final class CatalogLoader {
    /**
     * fetch() maps these section names to the "live", "vod" and "series" API kinds.
     */
    static final Iterable<String> SECTIONS = Arrays.asList("TV", "Movies", "Shows");

    /**
     * Exactly one of these methods is called for each registered callback, on the UI thread
     * through a.ui.
     */
    interface Callback { void ready(JSONArray[] value); void failed(); }

    final MainActivity a;
    final ExecutorService pool = pool(2);
    /** Keyed by account + "\n" + section, so a load for a new account never joins an old one. */
    final Map<String, List<Callback>> pending = new HashMap<>();
    /**
     * Wall-clock load time in ms per account-and-section key, read by fresh().
     */
    final Map<String, Long> loadedAt = new HashMap<>();

    CatalogLoader(MainActivity activity) { a = activity; }

    static ExecutorService pool(int threads) {
        // Daemon threads, so idle catalogue workers do not keep the process alive.
        return Executors.newFixedThreadPool(threads, task -> { Thread t = new Thread(task, "catalog"); t.setDaemon(true); return t; });
    }

    /** Rough heap bytes of a parsed JSON value: per-node overhead plus two bytes a character. */
    static long weight(JSONObject page) { return size(page); }

    /**
     * Worked example: {"a":"xy"} weighs 64 + 48 + 1·2 + (40 + 2·2) = 158. Numbers, booleans and
     * JSON null each count 16.
     */
    static long size(Object value) {
        if (value instanceof JSONObject) {
            long total = 64; JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) { String key = keys.next(); total += 48 + key.length() * 2L + size(object.opt(key)); }
            return total;
        }
        if (value instanceof JSONArray) {
            long total = 32; JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) total += 8 + size(array.opt(i));
            return total;
        }
        return value instanceof String ? 40 + ((String) value).length() * 2L : 16;
    }

    /**
     * The scope changes when the account changes, so keys built for an old account no longer
     * match.
     */
    String key(String section) { return a.providerCache.scope() + "\n" + section; }

    boolean fresh(String section) {
        Long at = loadedAt.get(key(section));
        // No timestamp counts as fresh, so catalogues placed in the map by other code are served
        // as they are. Otherwise the age is compared with playlistHours (default 24) in ms; 24
        // hours is 86 400 000.
        return at == null || System.currentTimeMillis() - at < a.prefs.getInt("playlistHours", 24) * 3_600_000L;
    }

    void load(String section, Callback callback) {
        JSONArray[] cached = a.catalogs.get(section);
        boolean local = a.demo || a.isM3u();
        // Demo and M3U catalogues never expire. A null callback is allowed (warm() passes one) and
        // is simply skipped.
        if (cached != null && (local || fresh(section))) { if (callback != null) callback.ready(cached); return; }
        // A local source with nothing cached has nothing to fetch, so the caller fails at once.
        if (local) { if (callback != null) callback.failed(); return; }
        String key = key(section);
        List<Callback> waiting = pending.get(key);
        // A load for this account and section is already running, so the callback waits for it.
        if (waiting != null) { waiting.add(callback); return; }
        pending.put(key, waiting = new ArrayList<>()); waiting.add(callback);
        pool.execute(() -> {
            JSONArray[] value;
            // Any fetch error becomes null, which finish() reports as a failure.
            try { value = fetch(section); } catch (Exception e) { value = null; }
            JSONArray[] result = value;
            a.ui(() -> finish(section, key, result));
        });
    }

    JSONArray[] fetch(String section) throws Exception {
        // A prepared account gets its channel list from the browse service, else falls back.
        if (section.equals("TV") && a.prepared != null && a.prepared.active()) try { return a.prepared.tvCatalog(); } catch (Exception fallback) { }
        // Any section name other than TV and Movies is treated as series.
        String kind = section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series";
        return new JSONArray[]{array(a.get(a.api("get_" + kind + "_categories"))),
                array(a.get(a.api(section.equals("Shows") ? "get_series" : "get_" + kind + "_streams")))};
    }

    /** Providers answer an empty list as [], {} or null; anything else that is not a list is an error. */
    static JSONArray array(String body) throws Exception {
        Object value = new JSONTokener(body).nextValue();
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value == JSONObject.NULL || value instanceof JSONObject && ((JSONObject) value).length() == 0) return new JSONArray();
        throw new IOException("Unexpected provider reply");
    }

    void finish(String section, String key, JSONArray[] value) {
        List<Callback> waiting = pending.remove(key);
        // The key is compared with the one for the current scope. If the account changed while
        // loading, the result is discarded and every waiter gets failed().
        boolean current = value != null && key.equals(key(section));
        if (current) {
            a.catalogs.put(section, value); loadedAt.put(key, System.currentTimeMillis());
            if (a.navigationWarmup != null) a.navigationWarmup.catalogReady(section, value);
        }
        // Null callbacks registered by warm() are skipped.
        if (waiting != null) for (Callback callback : waiting) if (callback != null) { if (current) callback.ready(value); else callback.failed(); }
    }

    void invalidate(String section) {
        loadedAt.remove(key(section));
        // M3U arrays are kept because load() never fetches for M3U; removing them would make the
        // next load fail.
        if (!a.isM3u()) a.catalogs.remove(section);
    }

    /** Preloads the normal catalogue of a section the user is likely to open. */
    void warm(String section) {
        // Loads, with no callback, only network-backed sections that are enabled in XtreamOptions
        // and not yet cached.
        if (!a.demo && !a.isM3u() && XtreamOptions.enabled(a, section) && !a.catalogs.containsKey(section)) load(section, null);
    }
}
