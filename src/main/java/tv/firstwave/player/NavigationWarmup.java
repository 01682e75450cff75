/*
 * Prefetches browse pages and poster artwork on one background thread so that switching sections
 * finds data already loaded. warm and catalogReady build tasks and pass them to submit. submit
 * keeps at most one pending and one newest Work per section, and starts drain on the single worker
 * only when no drain is scheduled. All queue state and the scope string are guarded by jobsLock.
 * Each job is rechecked against its owner scope before and after it runs, and a finished key is
 * remembered in a bounded recently-used set so repeat requests are skipped. Poster URLs are chosen
 * on the worker, and their images are requested from ArtworkCache on the UI thread.
 */
package tv.firstwave.player;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Deduplicates, scopes, and boundedly warms navigation pages and artwork off the UI thread. */
final class NavigationWarmup {
    /**
     * POSTER_LIMIT caps the posters requested per job. WARMED_LIMIT caps how many finished keys
     * are remembered, and the oldest key goes first.
     */
    static final int POSTER_LIMIT = 7;
    static final int WARMED_LIMIT = 32;

    /**
     * Returning true marks the work as completed, and its key is then recorded as warmed.
     */
    interface Task { boolean run(Work work) throws Exception; }

    static final class Work {
        final String owner;
        final String section;
        final String key;
        final Task task;

        Work(String owner, String section, String key, Task task) {
            this.owner = owner;
            this.section = section;
            this.key = key;
            this.task = task;
        }
    }

    final MainActivity activity;
    final ArtworkCache art;
    final ExecutorService worker = CatalogLoader.pool(1);
    /**
     * Insertion order serves as recency: a key that is hit again is removed and re-added at the
     * end, and eviction takes from the front.
     */
    final Set<String> warmed = new LinkedHashSet<>();
    final Object jobsLock = new Object();
    /**
     * Pending work with at most one entry per section, taken in insertion order. Putting a section
     * that is already queued replaces its work but keeps its place in the queue.
     */
    final LinkedHashMap<String, Work> queued = new LinkedHashMap<>();
    /**
     * The newest Work submitted for each section, kept while it runs. A running job whose entry
     * has been replaced counts as superseded.
     */
    final Map<String, Work> latest = new HashMap<>();
    String scope = "";
    /**
     * True from the moment a drain is handed to the worker until drain exits, so only one drain
     * loop exists at a time.
     */
    boolean draining;
    volatile boolean closed;

    NavigationWarmup(MainActivity activity) {
        this.activity = activity;
        art = new ArtworkCache(activity);
    }

    /**
     * Joins provider scope, active profile and prepared generation, for example "s|2|5". A null
     * prepared library contributes 0, and a change in any part makes work submitted under the old
     * value invalid.
     */
    String currentScope() {
        return activity.providerCache.scope() + "|" + activity.profiles.active + "|"
            + (activity.prepared == null ? 0 : activity.prepared.generation);
    }

    boolean valid(String owner) {
        return !closed && activity.alive && activity.foreground && owner.equals(currentScope())
            && activity.prefs.getBoolean("playlistEnabled", true)
            && (activity.appAccess == null || activity.appAccess.allowed());
    }

    /**
     * When the scope changes, all queued, latest and warmed state is dropped. A job that is
     * running then finds latest empty, so its result is not recorded.
     */
    void checkScope() {
        String current = currentScope();
        synchronized (jobsLock) {
            if (current.equals(scope)) return;
            scope = current;
            warmed.clear();
            queued.clear();
            latest.clear();
        }
    }

    /**
     * Holds only while the work is still the newest for its section, its owner scope is valid and
     * the section is enabled.
     */
    boolean current(Work work) {
        synchronized (jobsLock) {
            return latest.get(work.section) == work && valid(work.owner)
                && XtreamOptions.enabled(activity, work.section);
        }
    }

    /**
     * A key that is already warmed has its recency refreshed and nothing runs. A key equal to the
     * section's newest work is ignored as a duplicate. Otherwise the new work supersedes the
     * section's older one.
     */
    void submit(String owner, String section, String key, Task task) {
        synchronized (jobsLock) {
            if (!valid(owner)) return;
            if (warmed.remove(key)) {
                warmed.add(key);
                return;
            }
            Work active = latest.get(section);
            if (active != null && active.key.equals(key)) return;
            Work work = new Work(owner, section, key, task);
            latest.put(section, work);
            queued.put(section, work);
            if (draining) return;
            draining = true;
        }
        // The worker is called outside the lock. If it rejects the drain because it has shut down,
        // the draining flag and queues are reset so later submits do not stall.
        try {
            worker.execute(this::drain);
        } catch (RejectedExecutionException closing) {
            synchronized (jobsLock) {
                draining = false;
                queued.clear();
                latest.clear();
            }
        }
    }

    /**
     * Takes the oldest pending section and runs its task outside the lock, with current() checked
     * both before and after. In the finally block, latest is cleared only if it still holds this
     * work, so a newer submission is not erased. With WARMED_LIMIT 32, a 33rd success evicts the
     * earliest key.
     */
    void drain() {
        while (true) {
            Work work;
            synchronized (jobsLock) {
                if (closed || queued.isEmpty()) {
                    draining = false;
                    return;
                }
                Iterator<Work> first = queued.values().iterator();
                work = first.next();
                first.remove();
            }
            boolean success = false;
            try {
                success = current(work) && work.task.run(work) && current(work);
            } catch (Exception ignored) {
                // A failed warmup is simply dropped.
            } finally {
                synchronized (jobsLock) {
                    if (latest.get(work.section) == work) {
                        latest.remove(work.section);
                        if (success) {
                            warmed.add(work.key);
                            while (warmed.size() > WARMED_LIMIT)
                                warmed.remove(warmed.iterator().next());
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the scope, then captures the owner once. Without an active prepared library,
     * warming goes to catalogLoader instead. Child profiles, and accounts without the
     * library-preparation choice, warm nothing.
     */
    void warm(String section) {
        if (closed) return;
        // Take the owner scope once for all work queued here.
        checkScope();
        String owner = scope;
        if (!valid(owner)) return;

        if (activity.prepared == null || !activity.prepared.active()) {
            activity.catalogLoader.warm(section);
            return;
        }

        if (activity.profiles.child() || !activity.prefs.getBoolean("libraryPreparationChoice:"
                + activity.prepared.account(), false)) return;

        // Warm the current page of the other library section.
        for (String other : new String[]{"Movies", "Shows"}) {
            if (other.equals(section) || !XtreamOptions.enabled(activity, other)) continue;
            JSONObject statusQuery = new JSONObject(), pageQuery = new JSONObject();
            boolean shows = other.equals("Shows");
            String key;
            try {
                // The one-item query is run before the real page request.
                statusQuery.put("limit", 1);
                JSONObject browse = new JSONObject(activity.prefs.getString(
                    "browse:" + activity.host + ":" + activity.username + ":"
                        + (shows ? "shows" : "movies"), "{}"));
                String category = browse.optString("category", "");
                // Negative saved positions are clamped to 0.
                int position = Math.max(0, browse.optInt("position", 0));

                // Page of 140 that holds the saved browse position.
                pageQuery.put("offset", position / VodLibrary.PAGE_SIZE * VodLibrary.PAGE_SIZE).put("limit", VodLibrary.PAGE_SIZE)
                    .put("sort", Math.max(0, Math.min(4, activity.prefs.getInt(
                        shows ? "showsSort" : "moviesSort", shows ? 0 : 2))))
                    .put("query", "");
                // Categories starting with "@" are turned into explicit id lists, and "@resume"
                // also keeps that id order. With no category, the saved grouping flag is sent
                // instead.
                if (category.startsWith("@")) {
                    pageQuery.put("ids", activity.prepared.personalIds(other, category));
                    if (category.equals("@resume")) pageQuery.put("idOrder", true);
                } else if (!category.isEmpty()) pageQuery.put("category", category);
                else pageQuery.put("group", activity.prefs.getBoolean(
                    shows ? "groupShows" : "groupMovies", false));
                // The key hashes the canonical query, so the same page request is deduplicated no
                // matter how it is reached.
                key = "page:" + other + ":" + PreparedBrowse.digest(
                    PreparedBrowse.canonicalQuery(pageQuery));
            } catch (Exception ignored) { continue; }
            submit(owner, other, key, work -> {
                // Eligibility is rechecked between each step, so a scope change or opt-out stops
                // the job before its next request.
                if (!preparedAllowed(work)) return false;
                activity.prepared.libraryPage(other, statusQuery);
                if (!preparedAllowed(work)) return false;
                JSONObject response = activity.prepared.libraryPage(other, pageQuery);
                if (!preparedAllowed(work)) return false;
                JSONArray page = response.optJSONArray("items");
                // Sort 2 has no comparator in posterUrls, so the first posters in response order
                // are taken.
                return page != null && posters(work, page, 2);
            });
        }
    }

    boolean preparedAllowed(Work work) {
        return current(work) && activity.prepared != null && activity.prepared.active()
            && !activity.profiles.child() && activity.prefs.getBoolean(
                "libraryPreparationChoice:" + activity.prepared.account(), false);
    }

    /**
     * Acts only for Movies or Shows with at least two snapshots, and warms snapshots[1].
     */
    void catalogReady(String section, JSONArray[] snapshots) {
        if (closed || (!section.equals("Movies") && !section.equals("Shows"))
                || snapshots == null || snapshots.length < 2
                || !XtreamOptions.enabled(activity, section)) return;
        checkScope();
        String owner = scope;
        int sort = Math.max(0, Math.min(4, activity.prefs.getInt(
            section.equals("Shows") ? "showsSort" : "moviesSort",
            section.equals("Shows") ? 0 : 2)));
        // The key uses the array's identity hash, so the same snapshot array is deduplicated and a
        // new array yields a new key.
        submit(owner, section, "art:" + section + ":" + System.identityHashCode(snapshots[1])
            + ":" + sort, work -> posters(work, snapshots[1], sort));
    }

    /**
     * Picks URLs on the worker, then requests the images on the UI thread after checking the scope
     * and section again. It returns true even when no URL qualifies.
     */
    boolean posters(Work work, JSONArray items, int sort) {
        String kind = work.section.equals("Shows") ? "series" : "vod";
        List<String> urls = posterUrls(items, sort, item -> activity.allowed(kind, item),
            () -> current(work));
            if (!current(work)) return false;
        activity.ui(() -> {
            if (!valid(work.owner) || !XtreamOptions.enabled(activity, work.section)) return;
            for (String url : urls) art.request(url, () -> {});
        });
        return true;
    }

    /**
     * Falls back from stream_icon to cover. Only absolute http or https URLs with a host are kept,
     * and anything else, including a parse failure, yields "".
     */
    static String posterUrl(JSONObject item) {
        String url = item.optString("stream_icon", "");
        if (url.isEmpty()) url = item.optString("cover", "");
        try {
            URI parsed = new URI(url);
            String scheme = parsed.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || parsed.getHost() == null) return "";
        } catch (Exception malformed) { return ""; }
        return url;
    }

    /** Picks up to POSTER_LIMIT distinct poster URLs, the first ones in the given sort order. */
    static List<String> posterUrls(JSONArray items, int sort, Predicate<JSONObject> visible,
            BooleanSupplier current) {
        // Sort 0 puts the newest modified first, 1 orders names A–Z ignoring case, 3 puts the
        // highest rating first and 4 the newest added first. Any other value keeps array order.
        Comparator<JSONObject> order = sort == 0 ? (first, second) -> Long.compare(
            ShowOrder.modified(second), ShowOrder.modified(first))
            : sort == 1 ? (first, second) -> first.optString("name").compareToIgnoreCase(second.optString("name"))
            : sort == 3 ? (first, second) -> Double.compare(second.optDouble("rating", 0), first.optDouble("rating", 0))
            : sort == 4 ? (first, second) -> Long.compare(second.optLong("added", 0), first.optLong("added", 0))
            : null;
        List<JSONObject> selected = new ArrayList<>(POSTER_LIMIT);
        List<String> selectedUrls = new ArrayList<>(POSTER_LIMIT);
        for (int i = 0; i < items.length(); i++) {
            // If the job stops being current partway through the scan, the whole result is
            // dropped.
            if (!current.getAsBoolean()) return Collections.emptyList();
            JSONObject item = items.optJSONObject(i);
            if (item == null || !visible.test(item)) continue;
            String url = posterUrl(item);
            if (url.isEmpty()) continue;
            int duplicate = selectedUrls.indexOf(url);
            if (duplicate >= 0) {
                // For a repeated URL the earlier-ranked item is kept. With no order, the first
                // occurrence stays. With an order, the old entry is replaced only when the new
                // item ranks strictly ahead of it.
                if (order == null || order.compare(item, selected.get(duplicate)) >= 0) continue;
                selectedUrls.remove(duplicate);
                selected.remove(duplicate);
            }
            int place = selected.size();
            // A linear scan finds the first entry ranked after the item, so ties go after existing
            // entries. A place of 7 or more means the item falls outside the top seven.
            if (order != null) for (place = 0; place < selected.size()
                    && order.compare(item, selected.get(place)) >= 0; place++) {}
            if (place >= POSTER_LIMIT) continue;
            selected.add(place, item);
            selectedUrls.add(place, url);
            if (selected.size() > POSTER_LIMIT) {
                selected.remove(POSTER_LIMIT);
                selectedUrls.remove(POSTER_LIMIT);
            }
            // With no ordering, the first seven URLs found are final, so the scan stops early.
            if (order == null && selectedUrls.size() == POSTER_LIMIT) return selectedUrls;
        }
        return selectedUrls;
    }

    /**
     * closed is set before anything is cleared so that drain and valid stop at once. shutdownNow
     * then interrupts the worker, and the artwork cache is closed.
     */
    void close() {
        closed = true;
        synchronized (jobsLock) {
            queued.clear();
            latest.clear();
            warmed.clear();
        }
        worker.shutdownNow();
        art.close();
    }
}
