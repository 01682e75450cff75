/*
 * Routes catalog, artwork and TV guide browsing through a remote browse service when the account
 * is eligible and the user has opted in, and keeps short-lived copies of fetched library pages.
 * Catalog, artwork and guide requests go through call, which attaches a session from token and
 * rejects the reply if the generation counter, account or consent changed meanwhile. reset bumps
 * that counter, so work started for an earlier state is discarded. Library pages are looked up in
 * an in-memory LRU map, then the provider cache on disk, then the network, with disk copies up to
 * a day old used when fetching fails.
 */
package tv.firstwave.player;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PreparedBrowse {
    /**
     * Sends one named action with a JSON body and an optional app token; the one-argument
     * constructor uses post, and the two-argument one accepts another sender.
     */
    interface Transport {
        JSONObject send(String action, JSONObject data, String appToken) throws Exception;
    }
    /**
     * Raised by post for HTTP 202; call rethrows it without starting any back-off.
     */
    static final class Preparing extends IOException {}
    /**
     * Pages whose estimated weight exceeds this are never kept in memory.
     */
    static final int MAX_MEMORY_PAGE_BYTES = 768 * 1024;
    static final int MEMORY_BYTE_LIMIT = 3 * 1024 * 1024;
    static final int MEMORY_PAGE_LIMIT = 12;
    /**
     * One in-memory page with its epoch-millisecond save time and the weight counted against
     * MEMORY_BYTE_LIMIT.
     */
    static final class MemoryPage {
        final JSONObject value;
        final long savedAt;
        final int bytes;
        MemoryPage(JSONObject value, long savedAt, int bytes) {
            this.value = value;
            this.savedAt = savedAt;
            this.bytes = bytes;
        }
    }
    /**
     * Carries any status other than 200 or 202; call drops the session on 401.
     */
    static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status) {
            super("Prepared browsing unavailable");
            this.status = status;
        }
    }
    final MainActivity activity;
    final Transport transport;
    final PreparedArtworkStore images;
    /**
     * Access-ordered (third argument true), so get moves an entry to the end and iteration starts
     * at the least recently used page; guarded by this.
     */
    final LinkedHashMap<String, MemoryPage> memoryPages = new LinkedHashMap<>(16, .75f, true);
    /**
     * Sum of the bytes of all entries in memoryPages, kept in step with every put and remove.
     */
    int memoryBytes;
    /**
     * elapsedRealtime deadline before which active returns false; guideRetryAfter does the same
     * for guide requests only.
     */
    volatile long retryAfter;
    volatile long guideRetryAfter;
    /**
     * Incremented by reset; requests record it first and abandon their result if it differs
     * afterwards.
     */
    volatile int generation;
    volatile String session = "", identity = "";
    /**
     * Wall-clock milliseconds after which token requests a new session.
     */
    volatile long expires;
    /**
     * Serializes token so only one session request runs at a time and later callers reuse its
     * result.
     */
    final Object sessionLock = new Object();
    PreparedBrowse(MainActivity activity) { this(activity, PreparedBrowse::post); }
    PreparedBrowse(MainActivity activity, Transport transport) {
        this.activity = activity;
        this.transport = transport;
        images = new PreparedArtworkStore(activity.getCacheDir());
    }
    String account() { return activity.host + ":" + activity.username; }
    String consentKey() { return "preparedBrowsing:" + account(); }
    boolean optedIn() { return activity.prefs.getBoolean(consentKey(), false); }
    /**
     * Needs a non-demo, non-M3U login with host and username, and the config flag
     * browsingAvailable.
     */
    boolean available() { return !activity.demo && !activity.isM3u() && !activity.host.isEmpty()
            && !activity.username.isEmpty() && activity.config.optBoolean("browsingAvailable", false); }
    boolean active() { return available() && optedIn() && SystemClock.elapsedRealtime() >= retryAfter; }
    /**
     * Besides clearing session, back-offs and memory pages, the generation increment makes
     * in-flight requests fail their post-reply checks.
     */
    synchronized void reset() { generation++; session = identity = ""; expires = retryAfter = guideRetryAfter = 0; memoryPages.clear(); memoryBytes = 0; }
    /**
     * Pauses the whole feature for two minutes.
     */
    void failed() { retryAfter = SystemClock.elapsedRealtime() + 120_000; }
    /**
     * Acts only on a real change. The old session is captured before reset blanks it, so opting
     * out can ask the server to close it in the background; a failed close is ignored.
     */
    void setEnabled(boolean enabled) {
        if (optedIn() != enabled) {
            String old = session;
            activity.prefs.edit().putBoolean(consentKey(), enabled).apply();
            reset(); activity.preparedSection = "";
            if (!enabled && !old.isEmpty()) activity.async(() -> {
                try { transport.send("close", new JSONObject(), old); } catch (Exception ignored) {}
            });
        }
    }
    /**
     * Reuses the session while the credentials string (account, password, user agent) matches and
     * the expiry has not passed; otherwise asks for a new one, sending an app token only when app
     * access is required.
     */
    String token() throws Exception {
        synchronized (sessionLock) {
            int requestGeneration = generation;
            if (!active()) throw new IOException("Normal browsing");
            String credentials = account() + ":" + activity.password + ":" + activity.userAgent();
            long now = System.currentTimeMillis();
            if (!credentials.equals(identity) || now >= expires || session.isEmpty()) {
                String appToken = activity.appAccess == null || !activity.appAccess.required()
                        ? "" : activity.appAccess.token;
                JSONObject result = transport.send("session", new JSONObject()
                        .put("host", activity.host).put("user", activity.username)
                        .put("password", activity.password).put("agent", activity.userAgent())
                        .put("consent", true), appToken);
                // A reset or opt-out during the session request would otherwise store a token
                // under the new state.
                if (requestGeneration != generation || !active()) throw new IOException("Account changed");
                // The server's expires is in seconds, so 2000 becomes 2_000_000 ms, minus 30_000,
                // giving 1_970_000.
                session = result.getString("token"); identity = credentials;
                // Renew 30 seconds before the server-side expiry.
                expires = result.getLong("expires") * 1000L - 30_000;
            }
            return session;
        }
    }
    /**
     * Captures account and generation before sending; if either, or consent, changed by the time
     * the reply arrives, the result is thrown away. Preview builds log the timing and catalog
     * paging figures.
     */
    JSONObject call(String action, JSONObject data) throws Exception {
        String account = account(); int requestGeneration = generation; long started = SystemClock.elapsedRealtime();
        try {
            JSONObject result = transport.send(action, data, token());
            if (requestGeneration != generation || !account.equals(account()) || !optedIn())
                throw new IOException("Account changed");
            if (BuildConfig.VERSION_NAME.endsWith("-preview")) Log.i("SidekickBrowse", action + " OK "
                    + (SystemClock.elapsedRealtime() - started) + "ms" + (action.equals("catalog")
                    ? " offset=" + result.optInt("offset") + " items=" + result.optJSONArray("items").length()
                    + " total=" + result.optInt("total") : ""));
            return result;
        } catch (Preparing error) { throw error; } catch (HttpFailure error) {
            if (error.status == 401) synchronized (this) { session = ""; expires = 0; }
            requestFailed(action); throw error;
        } catch (Exception error) { requestFailed(action); throw error; }
    }
    /**
     * Guide failures pause only guide requests, artwork failures pause nothing, and any other
     * action pauses the whole feature for two minutes.
     */
    void requestFailed(String action) {
        if (action.equals("guide") || action.equals("guide-search")) guideRetryAfter = SystemClock.elapsedRealtime() + 120_000;
        else if (!action.equals("artwork")) failed();
    }
    /**
     * Maps TV to live, Movies to vod and any other shelf to series. For a child profile the
     * request is narrowed to allowed groups and adult content hidden; the argument object is
     * modified in place.
     */
    JSONObject catalog(String shelf, JSONObject request) throws Exception {
        if (!XtreamOptions.enabled(activity, shelf)) throw new IOException("Section not included");
        request.put("kind", shelf.equals("TV") ? "live" : shelf.equals("Movies") ? "vod" : "series");
        if (activity.profiles.child()) { request.put("groups", new JSONArray(activity.profiles.allowedGroups(request.getString("kind")))); request.put("hideAdult", true); }
        return call("catalog", request);
    }
    /**
     * Pages through the live catalog 200 at a time, sending back the revision from the previous
     * page; items are concatenated while categories come from the last page.
     */
    JSONArray[] tvCatalog() throws Exception {
        JSONArray categories = new JSONArray(), items = new JSONArray();
        String revision = ""; int offset = 0;
        while (true) {
            JSONObject page = catalog("TV", new JSONObject().put("offset", offset).put("limit", 200).put("revision", revision));
            categories = page.getJSONArray("categories"); revision = page.getString("revision");
            JSONArray pageItems = page.getJSONArray("items");
            for (int i = 0; i < pageItems.length(); i++) items.put(pageItems.getJSONObject(i));
            int next = page.getInt("nextOffset");
            // A nextOffset that does not advance while items remain would loop forever; offset
            // 200, next 200, total 500 throws.
            if (next <= offset && next < page.getInt("total")) throw new IOException();
            // Stops at the total, or once nextOffset reaches 100000.
            if (next >= page.getInt("total") || next >= 100000) break;
            offset = next;
        }
        return new JSONArray[] { categories, items };
    }
    /**
     * Changing the provider scope, the active profile or the per-account revision yields new keys
     * for both memory and disk pages, so older pages are no longer found.
     */
    String pageScope() { return activity.providerCache.scope() + "|" + activity.profiles.active + "|"
            + activity.prefs.getLong("preparedPagesRevision:" + account(), 0); }
    /**
     * Raises that revision and forgets when the library was prepared, after reset has emptied
     * memory.
     */
    void invalidatePages() { reset(); activity.prefs.edit().putLong("preparedPagesRevision:" + account(),
            activity.prefs.getLong("preparedPagesRevision:" + account(), 0) + 1).remove("libraryPreparedAt:" + account()).apply(); }
    /**
     * Hashes the request text as given, whereas memoryPageKey hashes its canonical form.
     */
    String pageKey(String shelf, JSONObject request) throws Exception { return "prepared-page:" + shelf + ":" + digest(request.toString()); }
    /**
     * Pages are cached only for an enabled section, an active feature, a non-child profile and an
     * account where library preparation was chosen.
     */
    boolean cachePages(String shelf) { return XtreamOptions.enabled(activity, shelf) && active() && !activity.profiles.child()
            && activity.prefs.getBoolean("libraryPreparationChoice:" + account(), false); }
    /**
     * A page result is still wanted only if generation, scope, consent and section are unchanged
     * since the request began.
     */
    boolean currentPageRequest(int requestGeneration, String scope, String shelf) {
        return requestGeneration == generation && scope.equals(pageScope()) && optedIn() && XtreamOptions.enabled(activity, shelf);
    }
    /**
     * Writes JSON with object keys sorted at every level, so {"b":1,"a":2} and {"a":2,"b":1} both
     * become {"a":2,"b":1}; array order is kept.
     */
    static String canonicalQuery(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            object.keys().forEachRemaining(names::add);
            Collections.sort(names);
            StringBuilder result = new StringBuilder("{");
            for (String name : names) {
                if (result.length() > 1) result.append(',');
                result.append(JSONObject.quote(name)).append(':').append(canonicalQuery(object.get(name)));
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) result.append(',');
                result.append(canonicalQuery(array.get(i)));
            }
            return result.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        return value.toString();
    }
    String memoryPageKey(String scope, String shelf, JSONObject request) throws Exception {
        return scope + "|" + shelf + "|" + digest(canonicalQuery(request));
    }
    /**
     * Entries older than six hours (21_600_000 ms) or saved in the future are removed and reported
     * missing; a hit refreshes its LRU position. Any error yields null.
     */
    synchronized JSONObject peekLibraryPage(String shelf, JSONObject request) {
        if (!cachePages(shelf)) return null;
        try {
            String key = memoryPageKey(pageScope(), shelf, request); MemoryPage entry = memoryPages.get(key); if (entry == null) return null;
            long age = System.currentTimeMillis() - entry.savedAt;
            if (age < 0 || age > 21_600_000L) { memoryPages.remove(key); memoryBytes -= entry.bytes; return null; }
            return entry.value;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Weight is the larger of four bytes per character and CatalogLoader.weight; 100000 characters
     * give 400000, under the 786432 cap. The page is reparsed so the cached object is separate
     * from the caller's, and the checks are repeated under the lock because state may change in
     * between.
     */
    void rememberPage(int requestGeneration, String scope, String shelf, JSONObject request,
                      JSONObject result, long savedAt) throws Exception {
        if (!currentPageRequest(requestGeneration, scope, shelf) || !cachePages(shelf)) return;
        String serialized = result.toString();
        long weight = Math.max(serialized.length() * 4L, CatalogLoader.weight(result));
        if (weight > MAX_MEMORY_PAGE_BYTES) return;
        JSONObject cached = new JSONObject(serialized); String key = memoryPageKey(scope, shelf, request);
        synchronized (this) {
            if (!currentPageRequest(requestGeneration, scope, shelf) || !cachePages(shelf)) return;
            // Replacing a key subtracts the old entry's weight so memoryBytes stays exact.
            MemoryPage previous = memoryPages.put(key, new MemoryPage(cached, savedAt, (int) weight));
            if (previous != null) memoryBytes -= previous.bytes;
            memoryBytes += (int) weight;
            // Evict least recently used pages until both limits are met.
            Iterator<Map.Entry<String, MemoryPage>> trimmer = memoryPages.entrySet().iterator();
            // With 13 pages, one pass removes the least recently used page; the byte limit can
            // remove more.
            while ((memoryPages.size() > MEMORY_PAGE_LIMIT || memoryBytes > MEMORY_BYTE_LIMIT) && trimmer.hasNext()) {
                memoryBytes -= trimmer.next().getValue().bytes; trimmer.remove();
            }
        }
    }
    /**
     * catalog receives a copy because it adds kind and groups to its argument, which would change
     * the request used for keys. The result goes to disk, the disk cache is trimmed, then memory
     * is updated.
     */
    JSONObject freshPage(String shelf, JSONObject request) throws Exception {
        String scope = pageScope(); String key = pageKey(shelf, request); int requestGeneration = generation;
        JSONObject result = catalog(shelf, new JSONObject(request.toString()));
        if (!currentPageRequest(requestGeneration, scope, shelf)) throw new IOException("Account changed");
        activity.providerCache.write(scope, key, result); activity.providerCache.trimPreparedPages();
        rememberPage(requestGeneration, scope, shelf, request, result, System.currentTimeMillis()); return result;
    }
    /**
     * Lookup order is memory, disk up to six hours old, network, then disk up to 24 hours old if
     * the network fails.
     */
    JSONObject libraryPage(String shelf, JSONObject request) throws Exception {
        if (!XtreamOptions.enabled(activity, shelf)) throw new IOException("Section not included");
        JSONObject memory = peekLibraryPage(shelf, request); if (memory != null) return memory;
        String scope = pageScope(); String key = pageKey(shelf, request); int requestGeneration = generation;
        if (cachePages(shelf)) {
            ProviderCache.Entry stored = activity.providerCache.readEntry(scope, key, 21_600_000L);
            if (stored != null) {
                // A disk hit is refused if the state changed or a child profile is active.
                if (!currentPageRequest(requestGeneration, scope, shelf) || activity.profiles.child())
                    throw new IOException("Account changed");
                rememberPage(requestGeneration, scope, shelf, request, stored.value, stored.savedAt);
                return stored.value;
            }
        }
        try { return freshPage(shelf, request);
        } catch (Exception error) {
            // Stale fallback applies only while still current, and never for a child profile.
            if (requestGeneration != generation || !scope.equals(pageScope()) || !optedIn()
                    || activity.profiles.child()) throw error;
            ProviderCache.Entry stored = activity.providerCache.readEntry(
                    scope, key, 24L * 60 * 60 * 1000); if (stored == null) throw error;
            return stored.value;
        }
    }
    /**
     * Both sides up to 160 ask for logo, up to 384 poster, otherwise backdrop; 300x170 gives
     * poster. The image store is checked first, keyed by account, url and size.
     */
    byte[] artwork(String url, int width, int height) throws Exception {
        String size = width <= 160 && height <= 160 ? "logo" : width <= 384 && height <= 384 ? "poster" : "backdrop";
        String account = account(); int requestGeneration = generation;
        byte[] stored = images.read(account, url, size); if (stored != null) return stored;
        byte[] result = Base64.decode(call("artwork", new JSONObject().put("url", url)
                .put("size", size)).getString("data"), Base64.DEFAULT);
        // A reply that arrives after a reset, account switch or opt-out is neither stored nor
        // returned.
        if (requestGeneration != generation || !account.equals(account()) || !optedIn())
            throw new IOException("Account changed"); images.write(account, url, size, result); return result;
    }
    /**
     * Returns an empty list when the TV section is off; descriptions are blank when
     * epgDescriptions is disabled.
     */
    List<GuideProgram> guide(String streamId, long start, long stop) throws Exception {
        if (!XtreamOptions.enabled(activity, "TV")) return Collections.emptyList();
        JSONObject result = call("guide", new JSONObject().put("channel", streamId)
                .put("start", start).put("end", stop));
        List<GuideProgram> programs = new ArrayList<>(); JSONArray array = result.getJSONArray("programs");
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            programs.add(new GuideProgram(row.getLong("start"), row.getLong("stop"), row.optString("title"),
                    activity.prefs.getBoolean("epgDescriptions", true) ? row.optString("description") : ""));
        }
        return programs;
    }
    /**
     * Accepts only the listed actions, does not follow redirects, uses 3.5 s connect and 6 s read
     * timeouts, and streams the body with a fixed length.
     */
    static JSONObject post(String action, JSONObject data, String appToken) throws Exception {
        if (!action.matches("session|catalog|artwork|guide|guide-search|close")
                || !"https://service.example/app".startsWith("https://")) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example/app" + "/api/browse/" + action).openConnection();
        connection.setConnectTimeout(3500); connection.setReadTimeout(6000); connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
        if (!appToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + appToken);
        byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            // 202 surfaces as Preparing so callers can tell it from a failure.
            if (code == 202) throw new Preparing();
            if (code != 200) throw new HttpFailure(code);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Aborts once the body exceeds 2,000,000 bytes instead of buffering it all.
                    if (output.size() > 2_000_000) throw new IOException();
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    /**
     * URL-safe, unwrapped Base64 of SHA-256, so the result has no line breaks and uses no + or /
     * characters.
     */
    static String digest(String value) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP);
    }
    /**
     * Gathers ids from favorites, from resume or seriesActive prefs holding true or a positive
     * number, and for live home the first 100 recent ids; the set drops duplicates, over 1000 is
     * refused, and the rest is ordered most recently played first with never-played ids (0) last.
     */
    JSONArray personalIds(String shelf, String id) throws Exception {
        String kind = shelf.equals("TV") ? "live" : shelf.equals("Movies") ? "vod" : "series";
        String prefix = account() + ":" + kind + ":"; Set<String> ids = new HashSet<>(); Map<String, ?> all = activity.prefs.getAll();
        if (id.equals("@favorites") || id.equals("@home")) for (String favorite : activity.favorites)
            if (favorite.startsWith(prefix)) ids.add(favorite.substring(prefix.length()));
        if (id.equals("@resume") || id.equals("@home")) for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey(); String inner = (kind.equals("series") ? "seriesActive:" : "resume:") + prefix;
            Object value = entry.getValue();
            if (key.startsWith(inner) && (Boolean.TRUE.equals(value) || value instanceof Number && ((Number) value).longValue() > 0))
                ids.add(key.substring(inner.length()));
        }
        if (kind.equals("live") && id.equals("@home")) {
            JSONArray recent = new JSONArray(activity.prefs.getString("recent:" + account(), "[]")); for (int i = 0; i < Math.min(100, recent.length()); i++) ids.add(recent.getString(i));
        }
        if (ids.size() > 1000) throw new IOException("Use normal loading for this saved library");
        List<String> ordered = new ArrayList<>(ids);
        ordered.sort((left, right) -> Long.compare(activity.prefs.getLong("lastPlayed:" + prefix + right, 0), activity.prefs.getLong("lastPlayed:" + prefix + left, 0)));
        return new JSONArray(ordered);
    }
    /**
     * Besides the shared checks, XMLTV must be enabled and no custom EPG source set.
     */
    boolean guideActive() { return XtreamOptions.enabled(activity, "TV") && active() && SystemClock.elapsedRealtime() >= guideRetryAfter && activity.prefs.getBoolean("xmltvEnabled", true) && activity.fullEpg.customSource().isEmpty(); }
    /**
     * The window starts an hour before selectedAt, clamped between seven days ago and eleven days
     * ahead, and lasts 72 hours minus one second; selecting now gives now minus one hour to now
     * plus 71 hours minus one second.
     */
    List<GuideProgram> visibleGuide(String streamId, long selectedAt) throws Exception {
        long now = System.currentTimeMillis(), start = Math.max(now - 7L * 24 * 60 * 60 * 1000, Math.min(selectedAt - 3_600_000L, now + 11L * 24 * 60 * 60 * 1000));
        return guide(streamId, start, start + (72L * 60 * 60 - 1) * 1000);
    }
    /**
     * Non-TV shelves start with 20 recent items (sort 0 for Shows, 4 otherwise), then personal ids
     * are fetched 200 per request. Items merge by id, so a later duplicate replaces the earlier
     * one but keeps its first position; categories come from the last response.
     */
    JSONArray[] home(String shelf) throws Exception {
        if (!XtreamOptions.enabled(activity, shelf)) return new JSONArray[] { new JSONArray(), new JSONArray() };
        Map<String, JSONObject> combined = new LinkedHashMap<>(); JSONArray categories = new JSONArray();
        if (!shelf.equals("TV")) {
            JSONObject recent = catalog(shelf, new JSONObject().put("limit", 20).put("sort", shelf.equals("Shows") ? 0 : 4));
            categories = recent.getJSONArray("categories"); append(combined, recent.getJSONArray("items"), shelf);
        }
        JSONArray personalIds = personalIds(shelf, "@home");
        for (int start = 0; start < personalIds.length(); start += 200) {
            JSONArray chunk = new JSONArray();
            for (int i = start; i < Math.min(start + 200, personalIds.length()); i++) chunk.put(personalIds.getString(i));
            JSONObject response = catalog(shelf, new JSONObject().put("ids", chunk).put("limit", 200));
            categories = response.getJSONArray("categories"); append(combined, response.getJSONArray("items"), shelf);
        }
        return new JSONArray[] { categories, new JSONArray(combined.values()) };
    }
    /**
     * Keys by series_id for Shows and stream_id otherwise; non-object entries are skipped, and
     * items lacking the id all share the empty key, so only the last remains.
     */
    static void append(Map<String, JSONObject> target, JSONArray source, String shelf) {
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i); if (item != null)
            target.put(item.optString(shelf.equals("Shows") ? "series_id" : "stream_id"), item); }
    }
}
