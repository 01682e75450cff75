/*
 * Browses the movies or shows of the current section as a full-screen view. It draws on a 1280x720
 * design canvas scaled to the view and moves with D-pad keys between a sidebar, a category list, a
 * poster grid and a toolbar (zone 0 to 3). It also moves between browse, details and episode
 * screens (mode 0 to 2). Titles come from filtering the activity's item array locally or, for
 * prepared catalogues, from pages of 140 fetched on a two-thread executor and applied on the main
 * thread only while still current. Each change of selection debounces a details fetch and an
 * artwork request. Series seasons and episodes are built from those details, and positions are
 * kept in preferences. dispose() stops the executor, the handler and the artwork cache.
 */
package tv.firstwave.player;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodLibrary extends View {
    /**
     * Titles requested per prepared page. loadPage rounds a position down to a multiple of it, so
     * position 300 asks for the page starting at 280.
     */
    static final int PAGE_SIZE = 140;
    final MainActivity activity;
    final ArtworkCache art;
    /**
     * True only for the "Shows" section. It selects series_id over stream_id, the "Shows"
     * preference and query keys, and the episode screens.
     */
    final boolean series;
    /**
     * A copy of the flag read in the constructor; fallback() clears preparedSection so that a
     * library built afterwards for this section takes the local filtering path.
     */
    final boolean prepared;
    /**
     * Details responses keyed by title id, shared through the activity across library instances
     * for the same account and section. Insertion order lets loadSelected drop the oldest entry
     * once more than 64 are held.
     */
    final LinkedHashMap<String, JSONObject> details;

    // --- Panel & card geometry / paints ----------------------------------------------------------------------
    // Panels widen and slide in when the focused region changes, so every dimension that depends on the active
    // region reads the animated values instead of fixed constants.
    // Reused geometry objects, so poster cards do not allocate them on every draw.
    final RectF artworkBounds = new RectF(), cardBounds = new RectF();
    final Rect artworkCrop = new Rect();
    final Path posterClip = new Path();
    /**
     * One gradient per hue 0 to 359, built on first use. applyAppearance clears them because each
     * one fades into the current BG.
     */
    final SparseArray<LinearGradient> placeholderGradients = new SparseArray<>();
    final Matrix placeholderMatrix = new Matrix();
    /**
     * Only the hue slot is overwritten per gradient; saturation .25 and value .35 stay fixed for
     * every placeholder.
     */
    final float[] placeholderHsv = {0, .25f, .35f};
    /**
     * Animates the content left edge and sidebar width between zones; left() and rail() read its
     * values while it has a target.
     */
    final NavigationMotion motion;

    // --- Presentation colors -----------------------------------------------------------------------------
    int BG = 0xff10171b, PANEL = 0xff1f292e;
    final int WHITE = 0xffe8eded, MUTED = 0xffa9b3b2;
    int ACCENT;
    LinearGradient sideGradient;

    // --- Shared Paint objects ----------------------------------------------------------------------------
    // Antialiased, bitmap-filtered paints reused by every draw call.
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final TextPaint font = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // --- Shared gradient recipes -------------------------------------------------------------------------
    // The short and detail hero gradients use one appearance-aware base color.
    LinearGradient detailGradient, shortGradient;
    /**
     * Page results, detail results and the details debounce are all posted to the main looper, so
     * every field of this view is changed on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The details debounce: selectionChanged re-posts it 280 ms out, so only the title the user
     * settles on is fetched.
     */
    final Runnable delayed = this::loadSelected;
    /**
     * Two worker threads shared by page loads and detail fetches; dispose() shuts them down with
     * shutdownNow.
     */
    final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * Titles shown in the grid. In prepared mode this holds only the loaded page, so index is
     * relative to pageOffset.
     */
    final ArrayList<JSONObject> entries = new ArrayList<>();
    final ArrayList<String> categories = new ArrayList<>(), categoryIds = new ArrayList<>();
    /**
     * Ids with a details request in flight; loadSelected starts no new request while four are
     * pending.
     */
    final Set<String> pending = new HashSet<>();
    /**
     * While pageLoading is true, selected() returns null and the grid shows "Loading…". disposed
     * makes late callbacks return without touching the view.
     */
    boolean pageLoading, disposed;
    /**
     * pageRequest is bumped by every loadPage so a slower earlier response is ignored. pageOffset
     * is the absolute position of entries[0], and pageTotal is the total count the page reported.
     */
    int pageRequest, pageOffset, pageTotal;
    /**
     * Id of a title to open directly once a page arrives with an anchorIndex for it; it is cleared
     * after that one use.
     */
    String openTarget = "";
    NextEpisodePrompt nextEpisodePrompt;
    /**
     * zone 0 is the sidebar, 1 the categories, 2 the grid and 3 the search and sort toolbar. mode
     * 0 browses, 1 shows details and 2 shows episodes. first is the index at the start of the
     * visible grid row, toolbar picks search (0) or sort (1), button indexes detailActions(), and
     * firstSeason is the top season row in mode 2.
     */
    int zone = 1, categoryIndex = 1, index, first, toolbar, mode, button, episodeIndex, firstSeason, seasonIndex;
    /**
     * loadedSeriesKey names the series whose seasons are loaded, so the seasons are never mistaken
     * for another title's. notice replaces the bottom hint line until the selection changes.
     */
    String loadedSeriesKey = "", query = "", notice = "";
    JSONObject selectedDetail = new JSONObject();
    final ArrayList<String> seasons = new ArrayList<>();
    final ArrayList<JSONObject> episodeList = new ArrayList<>();
    // Sidebar section labels.
    final String[] navigation = SidebarLayout.LABELS;
    int navIndex;
    /**
     * Set when the library was opened from My list; Back from details then returns to the
     * "Favorites" section instead of the grid.
     */
    boolean returnToMyList;
    /**
     * Mode entered when openTarget lands: 1 for movie details and 2 for a show's episodes.
     */
    int openMode;

    /**
     * The flag is read and cleared on the activity so only this instance consumes it. Categories
     * are filled before restorePosition, which looks up the saved category id in categoryIds and
     * may start a page load that reads them. applyAppearance runs before any draw so the gradients
     * exist.
     */
    VodLibrary(MainActivity activity) {
        super(activity);
        this.activity = activity;
        this.returnToMyList = activity.openingMyListItem;
        activity.openingMyListItem = false;
        activity.refreshSidebarBranding();
        ACCENT = activity.accent;
        series = activity.section.equals("Shows");
        // Prepared catalogues are browsed page by page.
        prepared = activity.prepared != null && activity.preparedSection.equals(activity.section);
        art = new ArtworkCache(activity);
        // The key combines account and section, e.g. host:user:Movies, or demo:Shows in demo mode,
        // so different accounts never share cached details.
        details = activity.retainedDetails.computeIfAbsent(
                (activity.demo ? "demo" : activity.host + ":" + activity.username) + (series ? ":Shows" : ":Movies"),
                key -> new LinkedHashMap<>());
        // Open the matching rail tile: Movies highlights 3 and Shows highlights 4.
        navIndex = series ? 4 : 3;
        // The three lengths match the resting left edges in left(): 505 for the sidebar zone, 340
        // for categories and 28 for the grid.
        motion = new NavigationMotion(this, 505, 340, 28);
        setFocusable(true);
        setFocusableInTouchMode(true);
        applyAppearance();
        // The fixed entries come first so categoryIndex 1 is always the all-titles list, the
        // default when no saved category matches.
        categories.add("My list");
        categoryIds.add("@favorites");
        categories.add(series ? "All shows" : "All movies");
        categoryIds.add("");
        categories.add("Continue watching");
        categoryIds.add("@resume");
        // Null entries and categories the active profile does not allow are skipped, so categories
        // and categoryIds stay index-aligned.
        for (int i = 0; i < activity.categories.length(); i++) {
            JSONObject c = activity.categories.optJSONObject(i);
            if (c != null && activity.profiles.groupAllowed(series ? "series" : "vod", c.optString("category_id"))) {
                categories.add(c.optString("category_name"));
                categoryIds.add(c.optString("category_id"));
            }
        }
        // A pending movie or series id asks restorePosition to load the page that contains it and
        // open it in openMode.
        if (prepared) {
            openTarget = series ? activity.pendingSeriesId : activity.pendingMovieId;
            openMode = series ? 2 : 1;
        }
        restorePosition();
        requestFocus();
    }

    /**
     * Draws a seed-coloured gradient card where a poster is not yet loaded. The hue is the name
     * hash modulo 360 made positive, e.g. a hash of -725 gives -5 and so hue 5. The cached
     * gradient is defined on the unit square and stretched onto the card with the shared matrix.
     * The shader is cleared afterwards because the paint is shared with every other fill.
     */
    void placeholder(Canvas c, String seed, float x, float y, float w, float h) {
        int hue = Math.abs(seed.hashCode() % 360);
        LinearGradient g = placeholderGradients.get(hue);
        if (g == null) {
            placeholderHsv[0] = hue;
            g = new LinearGradient(0, 0, 1, 1, Color.HSVToColor(placeholderHsv), BG, Shader.TileMode.CLAMP);
            placeholderGradients.put(hue, g);
        }
        placeholderMatrix.setScale(w, h);
        placeholderMatrix.postTranslate(x, y);
        g.setLocalMatrix(placeholderMatrix);
        paint.setShader(g);
        c.drawRect(x, y, x + w, y + h, paint);
        paint.setShader(null);
    }

    /**
     * Returns null while a page loads or the list is empty. Otherwise index is clamped to the last
     * entry, e.g. index 9 with 6 entries yields entry 5.
     */
    JSONObject selected() {
        return pageLoading || entries.isEmpty() ? null : entries.get(Math.min(index, entries.size() - 1));
    }

    String id(JSONObject o) {
        return o.optString(series ? "series_id" : "stream_id");
    }

    /**
     * Prefers the list entry's stream_icon, then cover; only when both are empty does it fall back
     * to the cached details' movie_image or cover.
     */
    String poster(JSONObject o) {
        String poster = o.optString("stream_icon", o.optString("cover", ""));
        JSONObject d = details.get(id(o)), info = d == null ? null : d.optJSONObject("info");
        return poster.isEmpty() && info != null ? info.optString("movie_image", info.optString("cover", "")) : poster;
    }

    /**
     * Uses the details "info" object when cached, otherwise the list entry itself, and an empty
     * object when nothing is selected, so callers can call optString without null checks.
     */
    JSONObject info() {
        JSONObject o = selected();
        if (o == null) return new JSONObject();
        JSONObject d = details.get(id(o));
        return d == null || d.optJSONObject("info") == null ? o : d.optJSONObject("info");
    }

    /**
     * backdrop_path may arrive as an array, whose first element is used, or as a string; any other
     * type yields "".
     */
    String backdrop() {
        Object b = info().opt("backdrop_path");
        return b instanceof JSONArray ? ((JSONArray) b).optString(0, "") : b instanceof String ? (String) b : "";
    }

    /**
     * For series this is 1 or 0 from the seriesActive flag; for movies it is the saved resume
     * position, which the details screen divides by 60000 to show minutes. Any value above 0 means
     * "Continue".
     */
    long resume(JSONObject o) {
        return series ? activity.prefs.getBoolean("seriesActive:" + activity.key(o), false) ? 1 : 0 : activity.prefs.getLong("resume:" + activity.key(o), 0);
    }

    // --- VOD/series filtering: favorites, resume, category, search, and sort -----------------------------------------------------
    void filter() {
        filter(true);
    }

    /**
     * In prepared mode the server filters, so this only loads page 0. Otherwise entries is rebuilt
     * from activity.items, passing in turn the profile check, the My list and Continue watching
     * pseudo categories, a real category match and a case-insensitive name search. Passing reset
     * false lets restorePosition move index before the single selectionChanged call.
     */
    void filter(boolean reset) {
        if (prepared) {
            loadPage(0, reset);
            return;
        }
        entries.clear();
        // An empty category id means all titles; ids starting with "@" are pseudo categories
        // handled by the checks below.
        String cat = categoryIds.get(categoryIndex), q = query.toLowerCase(Locale.ROOT);
        int sort = showOrder();
        // Order 2 keeps the catalogue order; other orders come from the retained sorted copy.
        List<JSONObject> order = sort == 2 ? null : activity.retainedVodOrder.ordered(activity.items, sort);
        int total = order == null ? activity.items.length() : order.size();
        for (int i = 0; i < total; i++) {
            JSONObject o = order == null ? activity.items.optJSONObject(i) : order.get(i);
            if (o == null || !activity.allowed(series ? "series" : "vod", o)) continue;
            if (cat.equals("@favorites") && !activity.favorites.contains(activity.key(o))) continue;
            if (cat.equals("@resume") && resume(o) <= 0) continue;
            if (!cat.isEmpty() && !cat.startsWith("@") && !cat.equals(o.optString("category_id"))) continue;
            if (q.isEmpty() || o.optString("name").toLowerCase(Locale.ROOT).contains(q)) entries.add(o);
        }
        // Continue watching is ordered by lastPlayed, newest first, because the comparator reads b
        // before a.
        if (cat.equals("@resume"))
            entries.sort((a, b) -> Long.compare(activity.prefs.getLong("lastPlayed:" + activity.key(b), 0), activity.prefs.getLong("lastPlayed:" + activity.key(a), 0)));
        // Grouping applies only to the all-titles list. The sort is stable, so titles keep the
        // chosen order inside each category; titles whose category is not listed get -1 and come
        // first.
        if (activity.prefs.getBoolean(series ? "groupShows" : "groupMovies", false) && cat.isEmpty())
            entries.sort(java.util.Comparator.comparingInt(x -> categoryIds.indexOf(x.optString("category_id"))));
        // The grid returns to the first title after every refilter; restorePosition and
        // chooseShowOrder move it afterwards.
        index = 0;
        first = 0;
        if (reset) selectionChanged();
    }

    /**
     * Moves to an absolute catalogue position, ignoring it while a page is loading or when it
     * falls outside 0 to pageTotal - 1.
     */
    void movePrepared(int position) {
        if (pageLoading || position < 0 || position >= pageTotal) return;
        // A target outside the loaded window loads the page that contains it. Past the last entry
        // that the profile left on a page, that is the next page, if there is one.
        if (position < pageOffset || position >= pageOffset + entries.size()) {
            // Example: pageOffset 140 with 130 allowed entries and position 275; since 275 is at
            // least 270 and below 280, it becomes 280 and the next page is loaded, unless 280 is
            // already past pageTotal.
            if (position >= pageOffset + entries.size() && position < pageOffset + PAGE_SIZE) position = pageOffset + PAGE_SIZE;
            if (position >= pageTotal) return;
            loadPage(position, true);
            return;
        }
        // Inside the loaded window the move is local; first snaps to the start of the row that
        // holds index.
        index = position - pageOffset;
        first = index / columns() * columns();
        selectionChanged();
    }

    /**
     * Builds the page request. Pseudo categories send the explicit id list from personalIds, and
     * Continue watching also asks the server to keep that id order. A real category is sent as a
     * filter, and the all-titles list sends the grouping flag. The anchor asks the server to
     * return the page containing openTarget.
     */
    JSONObject pageQuery(int offset) throws Exception {
        String cat = categoryIds.get(categoryIndex);
        JSONObject q = new JSONObject().put("offset", offset).put("limit", PAGE_SIZE)
                .put("sort", showOrder()).put("query", query);
        String section = series ? "Shows" : "Movies";
        if (cat.startsWith("@")) {
            q.put("ids", activity.prepared.personalIds(section, cat));
            if (cat.equals("@resume")) q.put("idOrder", true);
        } else if (!cat.isEmpty()) q.put("category", cat);
        else q.put("group", activity.prefs.getBoolean(series ? "groupShows" : "groupMovies", false));
        if (!openTarget.isEmpty()) q.put("anchor", openTarget);
        return q;
    }

    void loadPage(int position, boolean reset) {
        // The start is rounded down to a page boundary. The request number, activity generation
        // and active profile are captured so a result arriving after a newer request, a reload or
        // a profile switch is dropped by currentPage.
        int start = position / PAGE_SIZE * PAGE_SIZE, request = ++pageRequest, generation = activity.generation;
        String profile = activity.profiles.active, section = series ? "Shows" : "Movies";
        JSONObject query;
        // A failure while building the JSON query abandons prepared browsing through fallback().
        try {
            query = pageQuery(start);
        } catch (Exception e) {
            fallback();
            return;
        }
        // A page already held by prepared is applied at once, without the loading state or a
        // network round trip.
        JSONObject cached = activity.prepared.peekLibraryPage(section, query);
        if (cached != null) {
            applyPage(cached, position, start, request, generation, profile, reset);
            return;
        }
        pageLoading = true;
        notice = "Loading titles…";
        // The details debounce is cancelled because selected() is null while loading, and the new
        // page will schedule its own.
        handler.removeCallbacks(delayed);
        invalidate();
        network.execute(() -> {
            try {
                JSONObject page = activity.prepared.libraryPage(section, query);
                handler.post(() -> applyPage(page, position, start, request, generation, profile, reset));
            } catch (Exception e) {
                // A failed fetch falls back only if this request is still the current one, so an
                // outdated failure cannot tear down a newer page.
                handler.post(() -> { if (currentPage(request, generation, profile)) fallback(); });
            }
        });
    }

    /**
     * A page result counts only if the view is live and nothing has superseded the request, the
     * activity generation or the active profile since it was sent.
     */
    boolean currentPage(int request, int generation, String profile) {
        return !disposed && request == pageRequest && generation == activity.generation &&
                profile.equals(activity.profiles.active);
    }

    /**
     * Replaces entries with one server page, keeping only titles the active profile allows, so
     * entries may be shorter than the page. If the page is empty past position 0 while the total
     * is non-zero, the position ran past the end and page 0 is loaded instead. Any missing items
     * or total field abandons prepared browsing.
     */
    void applyPage(JSONObject page, int requested, int start, int request, int generation, String profile, boolean reset) {
        if (!currentPage(request, generation, profile)) return;
        try {
            JSONArray source = page.getJSONArray("items");
            int total = page.getInt("total");
            if (source.length() == 0 && start > 0 && total > 0) {
                loadPage(0, reset);
                return;
            }
            entries.clear();
            for (int index = 0; index < source.length(); index++) {
                JSONObject title = source.optJSONObject(index);
                if (title != null && activity.allowed(series ? "series" : "vod", title)) entries.add(title);
            }
            pageLoading = false;
            // The server's offset wins; the requested start is used only when it sends none.
            pageOffset = page.optInt("offset", start);
            pageTotal = total;
            int anchor = page.optInt("anchorIndex", -1);
            // An anchorIndex points at openTarget and overrides the requested position. Example:
            // requested 300 on a page at offset 280 with 20 allowed entries gives 20, clamped to
            // index 19. An empty page gives max(0, -1), which is 0.
            int visible = anchor >= 0 ? anchor : requested;
            index = Math.max(0, Math.min(visible - pageOffset, entries.size() - 1));
            first = index / columns() * columns();
            // Opening a target happens once: the activity's pending id and openTarget are cleared,
            // and a show also builds its seasons for the episodes screen.
            if (!openTarget.isEmpty() && anchor >= 0) {
                mode = openMode;
                zone = 2;
                if (series) {
                    activity.pendingSeriesId = "";
                    loadSeasons();
                } else activity.pendingMovieId = "";
                openTarget = "";
            }
            selectionChanged();
        } catch (Exception e) {
            fallback();
        }
    }

    /**
     * Abandons prepared browsing for this section. It saves the position first so the rebuilt
     * library can restore it, marks the prepared catalogue failed, rebuilds the shell and reloads
     * the section. Late calls after dispose do nothing.
     */
    void fallback() {
        if (disposed) return;
        savePosition();
        activity.prepared.failed();
        activity.preparedSection = "";
        activity.shell();
        activity.loadSection();
    }

    /**
     * Every selection change clears the notice, restarts the 280 ms details debounce, queues
     * artwork for the new row and updates the spoken description, e.g. "Movies. Continue watching.
     * " followed by the title name.
     */
    void selectionChanged() {
        notice = "";
        handler.removeCallbacks(delayed);
        handler.postDelayed(delayed, 280);
        requestArtwork();
        invalidate();
        JSONObject selected = selected();
        setContentDescription((series ? "Shows. " : "Movies. ") + categories.get(categoryIndex) + ". " + (selected == null ? "No titles" : selected.optString("name")));
    }

    /**
     * In browse mode it queues posters for entries first to first + 9, which covers a full row of
     * up to 7 cards. The backdrop of the selected title is requested at 1280x720 in every mode.
     */
    void requestArtwork() {
        if (mode == 0)
            for (int i = first; i < Math.min(entries.size(), first + 10); i++) art.request(poster(entries.get(i)), this::artworkReady);
        art.request(backdrop(), 1280, 720, this::artworkReady);
    }

    /**
     * Each finished image redraws the view and requests the current row and backdrop again, since
     * the selection may have moved while the image loaded.
     */
    void artworkReady() {
        if (disposed) return;
        invalidate();
        requestArtwork();
    }

    /**
     * Fetches the details of the selected title at most once. It skips demo mode, ids already
     * cached or pending, and any call made while four requests are pending. A failed request
     * stores an empty object, which counts as cached, so Refresh details in the menu must remove
     * it before another attempt.
     */
    void loadSelected() {
        JSONObject o = selected();
        if (o == null || activity.demo || disposed) return;
        String itemId = id(o);
        if (details.containsKey(itemId) || pending.contains(itemId) || pending.size() >= 4) return;
        pending.add(itemId);
        String url = activity.api(series ? "get_series_info" : "get_vod_info") + (series ? "&series_id=" : "&vod_id=") + activity.enc(itemId);
        network.execute(() -> {
            JSONObject d;
            try {
                d = new JSONObject(activity.get(url));
            } catch (Exception e) {
                d = new JSONObject();
            }
            final JSONObject result = d;
            handler.post(() -> {
                if (disposed) return;
                pending.remove(itemId);
                details.put(itemId, result);
                // With more than 64 entries the first inserted key is dropped. Re-putting an
                // existing key does not move it in insertion order.
                if (details.size() > 64) details.remove(details.keySet().iterator().next());
                // If the user moved on meanwhile, the new selection is fetched here, since its
                // debounced request may have been refused by the pending limit.
                if (selected() != null && id(selected()).equals(itemId)) {
                    // Seasons are rebuilt now that episodes exist, but only while a detail or
                    // episode screen of the show is open.
                    if (series && mode != 0) loadSeasons();
                    if (result.length() == 0) notice = "Details unavailable · Use Menu to retry";
                    requestArtwork();
                    invalidate();
                } else loadSelected();
            });
        });
    }

    /**
     * Removing writes a copy of the favorites set to preferences directly; adding goes through
     * activity.favorite.
     */
    void toggleFavorite() {
        JSONObject o = selected();
        if (o == null) return;
        String k = activity.key(o);
        if (activity.favorites.contains(k)) {
            activity.favorites.remove(k);
            activity.prefs.edit().putStringSet("favorites", new HashSet<>(activity.favorites)).apply();
        } else activity.favorite(o);
        invalidate();
    }

    /**
     * Opening details resets the action focus to the first button. For a show, seasons are built
     * from any cached details, and loadSelected's callback rebuilds them once a fetch finishes.
     */
    void openDetails() {
        if (selected() != null) {
            mode = 1;
            button = 0;
            if (series) loadSeasons();
            loadSelected();
            invalidate();
        }
    }

    /**
     * The entry is copied through its JSON text so the _restart and youtube_trailer fields never
     * touch the catalogue object. JSON errors are swallowed and nothing plays.
     */
    void watch(boolean restart) {
        JSONObject o = selected();
        if (o != null)
            try {
                activity.play(new JSONObject(o.toString())
                        .put("_restart", restart).put("youtube_trailer", VodActions.trailerValue(o, info())), true);
            } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the season list from the selected show's cached episode map. If seasons were
     * already loaded for this same show, the current season name is kept, so a refresh does not
     * jump. Otherwise an active show resumes at its continueSeason, falling back to the last
     * browsed season, and then to the first season.
     */
    void loadSeasons() {
        String restored = !seasons.isEmpty() && selected() != null && loadedSeriesKey.equals(activity.key(selected())) ?
                seasons.get(Math.min(seasonIndex, seasons.size() - 1)) : null;
        seasons.clear();
        JSONObject selected = selected(), episodes = selected == null ? null : details.get(id(selected));
        String key = selected == null ? "" : activity.key(selected);
        // A different show restarts the season rows at the top.
        if (!loadedSeriesKey.equals(key)) firstSeason = 0;
        loadedSeriesKey = key;
        JSONObject episodeMap = episodes == null ? null : episodes.optJSONObject("episodes");
        if (episodeMap != null) {
            Iterator<String> keys = episodeMap.keys();
            while (keys.hasNext()) seasons.add(keys.next());
            // Season keys compare numerically when both parse, so "10" follows "2"; any pair with
            // a non-number compares as text.
            seasons.sort((a, b) -> {
                try {
                    return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                } catch (Exception e) {
                    return a.compareTo(b);
                }
            });
        }
        String resumeSeason = activity.prefs.getString("continueSeason:" + activity.key(selected), activity.prefs.getString("season:" + activity.key(selected), ""));
        if (restored == null && activity.prefs.getBoolean("seriesActive:" + activity.key(selected), false) && !resumeSeason.isEmpty()) restored = resumeSeason;
        // Example: seasons "1", "2", "3" with no restored name and a saved season "2" gives
        // seasonIndex 1. An unknown saved season gives indexOf -1, which becomes 0.
        seasonIndex = restored != null && seasons.contains(restored) ? seasons.indexOf(restored) : Math.max(0, seasons.indexOf(resumeSeason));
        loadEpisodes();
    }

    /**
     * Clears the episodes and focus first, so callers see an empty list when the season or details
     * are missing. The season's episodes are sorted by episode_num, with missing numbers counting
     * as 0. Focus goes to the continue episode, then the last browsed episode, matched by id.
     */
    void loadEpisodes() {
        episodeList.clear();
        episodeIndex = 0;
        if (seasons.isEmpty() || !details.containsKey(id(selected()))) return;
        // seasons is only ever filled from this title's details, so non-empty seasons imply that
        // selected() exists. Refresh details drops its details until the new ones arrive.
        JSONArray source = details.get(id(selected())).optJSONObject("episodes").optJSONArray(seasons.get(seasonIndex));
        if (source != null) for (int i = 0; i < source.length(); i++) if (source.optJSONObject(i) != null) episodeList.add(source.optJSONObject(i));
        episodeList.sort(java.util.Comparator.comparingInt(x -> x.optInt("episode_num", 0)));
        String continueEpisode = activity.prefs.getString("continueEpisode:" + activity.key(selected()), activity.prefs.getString("episode:" + activity.key(selected()), ""));
        for (int i = 0; i < episodeList.size(); i++) if (episodeList.get(i).optString("id").equals(continueEpisode)) {
            episodeIndex = i;
            break;
        }
    }

    /**
     * Saves season and episode only when the loaded seasons belong to the selected show, so a
     * stale list is never stored under another title's key.
     */
    void saveEpisodeSelection() {
        if (series && selected() != null && loadedSeriesKey.equals(activity.key(selected())) && !seasons.isEmpty() && !episodeList.isEmpty()) activity.prefs.edit()
                .putString("season:" + activity.key(selected()), seasons.get(seasonIndex))
                .putString("episode:" + activity.key(selected()), episodeList.get(episodeIndex).optString("id"))
                .apply();
    }

    /**
     * Turns an episode into a playable item copy. The episode id becomes stream_id and the name
     * reads "Show · Title". The parent's category and adult flag are copied so profile checks see
     * them, and _seriesKey lets episodeEnded match the show. It needs a selected title; a null
     * selection throws, and callers catch it as a failure.
     */
    JSONObject episodeItem(JSONObject episode) throws Exception {
        JSONObject item = new JSONObject(episode.toString());
        item.put("stream_id", item.optString("id"));
        item.put("name", selected().optString("name") + " · " + item.optString("title", "Episode"));
        item.put("_kind", "series");
        item.put("category_id", selected().optString("category_id"));
        item.put("is_adult", selected().opt("is_adult"));
        item.put("_seriesKey", activity.key(selected()));
        item.put("_season", seasons.isEmpty() ? "" : seasons.get(seasonIndex));
        return item;
    }

    /**
     * A saved resume position for this episode first offers a choice, where item 1, "Start over",
     * restarts; otherwise the episode starts from its saved point.
     */
    void playEpisode() {
        if (episodeList.isEmpty()) return;
        try {
            JSONObject item = episodeItem(episodeList.get(episodeIndex));
            if (activity.prefs.getLong("resume:" + activity.key(item), 0) > 0)
                new android.app.AlertDialog.Builder(activity).setTitle(item.optString("name"))
                        .setItems(new String[]{"Resume episode", "Start over"},
                                (d, which) -> startEpisode(which == 1))
                        .setNegativeButton("Cancel", null).show();
            else startEpisode(false);
        } catch (Exception e) {
            notice = "This episode could not be opened";
            invalidate();
        }
    }

    /**
     * The selection is saved before playback so returning to the show lands on this episode.
     */
    void startEpisode(boolean restart) {
        try {
            JSONObject item = episodeItem(episodeList.get(episodeIndex));
            saveEpisodeSelection();
            item.put("_restart", restart);
            activity.play(item, true);
        } catch (Exception e) {
            notice = "This episode could not be opened";
            invalidate();
        }
    }

    /**
     * Moves to the next episode, or to the first episode of the next later season that has any.
     * Example: last episode of season index 1, an empty season 2 and episodes in season 3 yields
     * season 3, episode 0. If none remains, the season and episode are restored and false is
     * returned. episodeIndex is set after loadEpisodes, which would otherwise jump to the saved
     * continue episode.
     */
    boolean advanceEpisode() {
        if (episodeIndex + 1 < episodeList.size()) {
            episodeIndex++;
            return true;
        }
        int startSeason = seasonIndex, startEpisode = episodeIndex;
        while (seasonIndex + 1 < seasons.size()) {
            seasonIndex++;
            loadEpisodes();
            if (!episodeList.isEmpty()) {
                episodeIndex = 0;
                return true;
            }
        }
        seasonIndex = startSeason;
        loadEpisodes();
        episodeIndex = startEpisode;
        return false;
    }

    /**
     * Reacts to an episode of the selected show finishing. At the end of the show it clears
     * seriesActive and, in Continue watching, refilters so the show leaves that list. Otherwise it
     * stores the next episode as the continue point and replaces any earlier prompt with a new
     * one. The prompt starts that episode from the beginning only while the app is in front, this
     * library is current and nothing is playing.
     */
    void episodeEnded(JSONObject episode) {
        if (!series || disposed || selected() == null || !episode.optString("_seriesKey").equals(activity.key(selected()))) return;
        if (!advanceEpisode()) {
            activity.prefs.edit().putBoolean("seriesActive:" + activity.key(selected()), false).apply();
            notice = "You have finished the available episodes.";
            if (categoryIds.get(categoryIndex).equals("@resume")) {
                filter();
                mode = 0;
            }
            invalidate();
            return;
        }
        saveEpisodeSelection();
        activity.prefs.edit()
                .putBoolean("seriesActive:" + activity.key(selected()), true)
                .putString("continueSeason:" + activity.key(selected()), seasons.get(seasonIndex))
                .putString("continueEpisode:" + activity.key(selected()), episodeList.get(episodeIndex).optString("id"))
                .apply();
        cancelNextEpisode();
        nextEpisodePrompt = new NextEpisodePrompt(activity, episodeList.get(episodeIndex).optString("title", "Next episode"),
                activity.prefs.getBoolean("autoNextEpisode", false),
                () -> activity.foreground && !disposed && activity.library == this && !activity.playing,
                () -> startEpisode(true));
        nextEpisodePrompt.show();
    }

    void search() {
        new GlobalSearch(activity).show();
    }

    // --- Sort menu and movie/series grouping preferences ---------------------------------------------------------------------
    int showOrder() {
        return Math.max(0, Math.min(4, activity.prefs.getInt(series ? "showsSort" : "moviesSort", series ? 0 : 2)));
    }

    /**
     * Stores the new order, refilters, then looks for the previously selected id so the same title
     * stays selected. onDraw recomputes first from index and columns(), so the row start set here
     * only holds until the next frame.
     */
    void chooseShowOrder(int order) {
        String current = selected() == null ? "" : id(selected());
        activity.prefs.edit().putInt(series ? "showsSort" : "moviesSort", order).apply();
        filter();
        for (int i = 0; i < entries.size(); i++)
            if (id(entries.get(i)).equals(current)) {
                index = i;
                first = index / 5 * 5;
                break;
            }
        selectionChanged();
    }

    /**
     * Rebuilds every gradient from the activity's current theme colors and drops the placeholder
     * cache, whose gradients end in the old BG.
     */
    void applyAppearance() {
        ACCENT = activity.accent;
        BG = activity.bg;
        PANEL = activity.surface;
        sideGradient = new LinearGradient(420, 0, 1280, 0, BG, activity.theme.background(0x11171F1D),
                Shader.TileMode.CLAMP);
        detailGradient = new LinearGradient(0, 370, 0, 720,
                activity.theme.background(0x171F1D), BG, Shader.TileMode.CLAMP);
        shortGradient = new LinearGradient(0, 180, 0, 385,
                activity.theme.background(0x171F1D), BG, Shader.TileMode.CLAMP);
        placeholderGradients.clear();
        setBackgroundColor(BG);
        invalidate();
    }

    /**
     * Opens a right-aligned 390 dp dialog with one radio-style button per order, the current order
     * marked. The grouping switch writes its preference and refilters at once without closing the
     * dialog.
     */
    void sortMenu() {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout l = activity.column();
        l.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(20));
        l.setBackgroundColor(PANEL);
        l.addView(activity.text("Sorting", 27, WHITE));
        // Order 2 keeps the catalogue order; order 0 is offered for shows only.
        int[] options = {2, 1, 3, 4, 0};
        for (int i = 0; i < options.length; i++) {
            int option = options[i];
            if (option != 0 || series)
                l.addView(activity.button((showOrder() == option ? "◉  " : "○  ") + ShowOrder.LABELS[option],
                        () -> {
                            chooseShowOrder(option);
                            d.dismiss();
                        }));
        }
        Switch group = new Switch(activity);
        group.setText(activity.getString(series ? R.string.ui_group_shows : R.string.ui_group_movies));
        group.setTextColor(WHITE);
        String key = series ? "groupShows" : "groupMovies";
        group.setChecked(activity.prefs.getBoolean(key, false));
        group.setPadding(12, 24, 12, 24);
        group.setOnCheckedChangeListener((b, value) -> {
            activity.prefs.edit().putBoolean(key, value).apply();
            filter();
        });
        l.addView(group);
        d.setContentView(l);
        d.show();
        // The window is styled after show(), which makes the dialog's window available to size it.
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.getWindow().setLayout(activity.dp(390), ViewGroup.LayoutParams.MATCH_PARENT);
        d.getWindow().setGravity(Gravity.RIGHT);
        // Child 0 is the "Sorting" title, so focus starts on the first order button.
        l.getChildAt(1).requestFocus();
    }

    /**
     * Saved positions are separated per account and per section, e.g. browse:demo:shows.
     */
    String positionKey() {
        return "browse:" + (activity.demo ? "demo" : activity.host + ":" + activity.username) + ":" + (series ? "shows" : "movies");
    }

    /**
     * Stores the category id, the selected title id, the absolute position pageOffset + index and
     * the zone. The zone is capped at 2 so the toolbar is never restored.
     */
    void savePosition() {
        saveEpisodeSelection();
        try {
            JSONObject position = new JSONObject().put("category", categoryIds.get(categoryIndex)).put("item", selected() == null ? "" : id(selected())).put("zone", Math.min(zone, 2)).put("position", pageOffset + index);
            activity.prefs.edit().putString(positionKey(), position.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the saved category, or the all-titles list when that id no longer exists. Prepared
     * mode loads the page holding the saved position, and a pending title to open forces the
     * all-titles list. Local mode filters without announcing, finds the saved title by id and then
     * announces the selection once.
     */
    void restorePosition() {
        JSONObject position;
        try {
            position = new JSONObject(activity.prefs.getString(positionKey(), "{}"));
        } catch (Exception e) {
            position = new JSONObject();
        }
        int savedCategory = categoryIds.indexOf(position.optString("category", ""));
        categoryIndex = savedCategory >= 0 ? savedCategory : 1;
        query = "";
        // Unreadable or missing JSON gives zone 1, the category list.
        zone = Math.max(0, Math.min(2, position.optInt("zone", 1)));
        if (prepared) {
            if (!openTarget.isEmpty()) categoryIndex = 1;
            loadPage(Math.max(0, position.optInt("position", 0)), false);
            return;
        }
        filter(false);
        for (int i = 0; i < entries.size(); i++) if (id(entries.get(i)).equals(position.optString("item"))) {
            index = i;
            first = index / 5 * 5;
            break;
        }
        selectionChanged();
    }

    /**
     * Without a selection only the sort dialog opens. The items map to indices 0 to 5 in the order
     * listed. Refresh details removes the cached entry first, because loadSelected skips ids
     * already in the map.
     */
    void menu() {
        if (selected() == null) {
            sortMenu();
            return;
        }
        new android.app.AlertDialog.Builder(activity).setTitle(selected().optString("name"))
                .setItems(new String[]{"Details", activity.favorites.contains(activity.key(selected())) ? "Remove from My list" : "Add to My list", "Refresh details", "Search", "Sorting", "Refresh playlist"}, (d, i) -> {
                    if (i == 0) openDetails();
                    if (i == 1) toggleFavorite();
                    if (i == 2) {
                        details.remove(id(selected()));
                        loadSelected();
                    }
                    if (i == 3) search();
                    if (i == 4) sortMenu();
                    if (i == 5) {
                        // Invalidating the catalogue cache for the section before reloading makes
                        // loadSection fetch the playlist again.
                        activity.catalogLoader.invalidate(activity.section);
                        activity.shell();
                        activity.loadSection();
                    }
                }).show();
    }

    /**
     * Recordings and Settings open their own screens; every other label switches the section.
     */
    void leave(String label) {
        if (label.equals("Recordings")) {
            activity.recordings();
            return;
        }
        if (label.equals("Settings")) {
            activity.settings();
            return;
        }
        activity.switchSection(label);
    }

    // --- Next-episode prompt and activity cleanup ------------------------------
    void cancelNextEpisode() {
        if (nextEpisodePrompt != null) {
            nextEpisodePrompt.cancel();
            nextEpisodePrompt = null;
        }
    }

    /**
     * Cancels the prompt and saves the position while state is still intact, then marks the view
     * disposed. It removes every posted callback, interrupts the fetch threads and closes the
     * artwork cache. Callbacks already queued check disposed.
     */
    void dispose() {
        cancelNextEpisode();
        savePosition();
        disposed = true;
        handler.removeCallbacksAndMessages(null);
        network.shutdownNow();
        art.close();
    }

    /**
     * Only a non-empty search triggers a refilter.
     */
    void clearSearch() {
        if (!query.isEmpty()) {
            query = "";
            filter();
        }
    }

    /**
     * Handles Back from the innermost state outward: toolbar to grid, episodes to actions, details
     * to the grid or to My list, and otherwise one zone toward the sidebar, clearing any search.
     * It returns false only in browse mode on the sidebar, leaving Back to the caller.
     */
    boolean back() {
        if (zone == 3 && mode == 0) {
            zone = 2;
            invalidate();
            return true;
        } else if (mode == 2) {
            mode = 1;
            invalidate();
            return true;
        } else if (mode == 1) {
            if (returnToMyList) {
                activity.switchSection("Favorites");
                return true;
            }
            mode = 0;
            invalidate();
            return true;
        } else if (zone > 0) {
            clearSearch();
            zone--;
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Called when the library comes back into view. In the movie Continue watching list it
     * refilters, since resume positions may have changed, and closes the details screen.
     */
    void returned() {
        button = 0;
        if (!series && categoryIds.get(categoryIndex).equals("@resume")) {
            filter();
            mode = 0;
        }
        requestFocus();
        invalidate();
    }

    enum DetailAction {PLAY, EXTERNAL, RESTART, FAVORITE, TRAILER}

    /**
     * The order of these arrays fixes the button indices used by actions(), actionWidth() and
     * activateAction(). Shows always get three actions; movies get Start from beginning only when
     * a resume position exists.
     */
    DetailAction[] detailActions() {
        return series ? new DetailAction[]{DetailAction.PLAY, DetailAction.EXTERNAL, DetailAction.FAVORITE}
                : selected() != null && resume(selected()) > 0
                ? new DetailAction[]{DetailAction.PLAY, DetailAction.EXTERNAL, DetailAction.RESTART,
                DetailAction.FAVORITE, DetailAction.TRAILER}
                : new DetailAction[]{DetailAction.PLAY, DetailAction.EXTERNAL, DetailAction.FAVORITE,
                DetailAction.TRAILER};
    }

    String[] actions() {
        JSONObject o = selected();
        DetailAction[] actions = detailActions();
        String[] result = new String[actions.length];
        for (int i = 0; i < actions.length; i++)
            switch (actions[i]) {
                case PLAY:
                    // For shows: "Continue" while the show is active, "Episodes" until episodes
                    // are loaded, otherwise e.g. "Play S2 E5". The episode number falls back to
                    // its list position plus one.
                    result[i] = series ? o != null && resume(o) > 0 ? "Continue" :
                            seasons.isEmpty() || episodeList.isEmpty() ? "Episodes" :
                                    "Play S" + seasons.get(seasonIndex) + " E" + episodeList.get(episodeIndex).optInt("episode_num", episodeIndex + 1) :
                            o != null && resume(o) > 0 ? "Resume" : "Play";
                    break;
                case EXTERNAL:
                    result[i] = "Open in external player";
                    break;
                case RESTART:
                    result[i] = "Start from beginning";
                    break;
                case FAVORITE:
                    result[i] = o != null && activity.favorites.contains(activity.key(o)) ? "Remove from My list" : "Add to My list";
                    break;
                case TRAILER:
                    result[i] = VodActions.trailerLabel(o, info());
                    break;
            }
        return result;
    }

    /**
     * For a show it makes sure the seasons belong to this title. With no episodes yet it opens the
     * episodes screen and fetches details instead of launching anything.
     */
    void external() {
        if (selected() == null) return;
        if (series) {
            if (!loadedSeriesKey.equals(activity.key(selected()))) loadSeasons();
            if (episodeList.isEmpty()) {
                mode = 2;
                loadSelected();
                notice = "Choose an available episode to open in an external player";
                invalidate();
                return;
            }
            try {
                saveEpisodeSelection();
                ExternalPlayback.choose(activity, episodeItem(episodeList.get(episodeIndex)), true);
            } catch (Exception e) {
                notice = "This episode could not be opened";
                invalidate();
            }
            return;
        }
        ExternalPlayback.choose(activity, selected(), true);
    }

    /**
     * The button is clamped because the action count changes when Start from beginning appears or
     * disappears. Play on a show clears loadedSeriesKey so loadSeasons ignores the season in view
     * and recomputes it from the saved continue point.
     */
    void activateAction() {
        DetailAction[] actions = detailActions();
        button = Math.max(0, Math.min(button, actions.length - 1));
        switch (actions[button]) {
            case PLAY:
                if (series) {
                    loadedSeriesKey = "";
                    loadSeasons();
                    if (episodeList.isEmpty()) {
                        mode = 2;
                        loadSelected();
                    } else playEpisode();
                } else watch(false);
                break;
            case EXTERNAL:
                external();
                break;
            case RESTART:
                watch(true);
                break;
            case FAVORITE:
                toggleFavorite();
                break;
            case TRAILER:
                VodActions.trailer(activity, selected(), info());
                break;
        }
    }

    /**
     * Button widths in design pixels, so labels fit before label() ellipsizes them.
     */
    float actionWidth(int index) {
        switch (detailActions()[index]) {
            case EXTERNAL:
                return 285;
            case RESTART:
                return 235;
            case FAVORITE:
                return 230;
            case TRAILER:
                return 180;
            default:
                return series ? 190 : 150;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back gets the default handling; Menu opens the title menu in any screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu();
            return true;
        }
        boolean confirm = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        // down is +1 or -1 for the vertical pad keys, across is +1 or -1 for the horizontal ones,
        // and both are 0 for any other key.
        int down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0, across = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
        // In the toolbar, left and right pick search or sort, Down returns to the grid, and OK
        // opens the picked one.
        if (mode == 0 && zone == 3) {
            if (across != 0) toolbar = Math.max(0, Math.min(1, toolbar + across));
            if (down > 0) zone = 2;
            if (confirm) {
                if (toolbar == 0) search();
                else sortMenu();
            }
            invalidate();
            return true;
        } else if (mode == 0 && zone == 2 && down < 0 && pageOffset + index < columns()) {
            zone = 3;
            toolbar = 0;
            invalidate();
            return true;
        } else if (mode == 2) {
            if (down < 0 && seasonIndex == 0) {
                mode = 1;
                button = 0;
            } else if (down != 0 && !seasons.isEmpty()) {
                seasonIndex = Math.max(0, Math.min(seasons.size() - 1, seasonIndex + down));
                loadEpisodes();
            }
            if (across != 0) episodeIndex = Math.max(0, Math.min(episodeList.size() - 1, episodeIndex + across));
            if (across != 0 || down != 0) saveEpisodeSelection();
            if (confirm) playEpisode();
            invalidate();
            return true;
        } else if (mode == 1) {
            if (series && down > 0) {
                mode = 2;
                loadSeasons();
                invalidate();
                return true;
            }
            if (across != 0) button = Math.max(0, Math.min(actions().length - 1, button + across));
            if (confirm) activateAction();
            invalidate();
            return true;
        } else {
            // Vertical keys move the sidebar item, change the category with the search cleared and
            // the list refiltered, or move a row in the grid.
            if (down != 0) {
                if (zone == 0)
                    navIndex = Math.max(0, Math.min(navigation.length - 1, navIndex + down));
                else if (zone == 1) {
                    query = "";
                    categoryIndex = Math.max(0, Math.min(categories.size() - 1, categoryIndex + down));
                    filter();
                } else if (prepared) movePrepared(pageOffset + index + down * columns());
                else {
                    int next = index + down * columns();
                    if (next >= 0 && next < entries.size()) {
                        index = next;
                        first = index / columns() * columns();
                        selectionChanged();
                    }
                }
                invalidate();
                return true;
            }
            if (across != 0) {
                if (zone < 2) {
                    clearSearch();
                    zone = Math.max(0, zone + across);
                } else if (across < 0 && index % columns() == 0) {
                    clearSearch();
                    zone = 1;
                } else {
                    if (prepared) movePrepared(pageOffset + index + across);
                    else {
                        // Horizontal moves in a local grid stay inside the list and wrap across
                        // rows.
                        index = Math.max(0, Math.min(entries.size() - 1, index + across));
                        first = index / columns() * columns();
                        selectionChanged();
                    }
                }
                invalidate();
                return true;
            }
            if (confirm) {
                // Sidebar item 0 opens search, the current section's item returns to its
                // categories, and any other item leaves for its section.
                if (zone == 0) {
                    if (navIndex == 0) search();
                    else if (navigation[navIndex].equals(activity.section)) {
                        clearSearch();
                        zone = 1;
                    } else leave(SidebarLayout.section(navIndex));
                } else if (zone == 1) zone = 2;
                else openDetails();
                invalidate();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The grid shows 7 columns once the grid or toolbar has focus and the sidebar collapses, and 5
     * otherwise.
     */
    int columns() {
        return zone >= 2 ? 7 : 5;
    }

    // --- Focus-region geometry anchored by the animated sidebar ----------------------------------------------------------------------------
    // Content left edge and sidebar width follow the rail animation; without an active target they use the zone's resting values.
    float left() {
        // Example: with no animation running, the sidebar zone puts content at 505 beside a 220
        // wide rail, and the grid zones put it at 28 with the rail hidden.
        if (motion.target < 0) return zone >= 2 ? 28 : zone == 0 ? 505 : 340;
        return motion.left;
    }

    float rail() {
        if (motion.target < 0) return zone >= 2 ? 0 : zone == 0 ? 220 : 72;
        return motion.rail;
    }

    /**
     * The shader is cleared because the shared paint may still carry a gradient from an earlier
     * draw.
     */
    void rect(Canvas c, float x, float y, float w, float h, int color, float radius) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        c.drawRoundRect(x, y, x + w, y + h, radius, radius, paint);
    }

    /**
     * Draws one baseline-anchored line, ellipsized to the width and clipped from size + 5 above
     * the baseline to 8 below it.
     */
    void label(Canvas c, String text, float x, float y, float size, int color, float width, boolean bold) {
        font.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        font.setTextSize(size);
        font.setColor(color);
        c.save();
        // Keep the clip and ellipsis width positive.
        c.clipRect(x, y - size - 5, x + Math.max(1, width), y + 8);
        c.drawText(TextUtils.ellipsize(text, font, Math.max(1, width), TextUtils.TruncateAt.END).toString(), x, y, font);
        c.restore();
    }

    /**
     * Draws muted 20-pixel text wrapped to the width, at most the given number of lines with an
     * ellipsis on the last. y is the top of the block, not a baseline.
     */
    void paragraph(Canvas c, String text, float x, float y, float width, int lines) {
        font.setTextSize(20f);
        font.setColor(MUTED);
        font.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), font, (int) width)
                .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(2, 1).build();
        c.save();
        c.translate(x, y);
        layout.draw(c);
        c.restore();
    }

    /**
     * Center-crops the bitmap to fill the box. Example: a 1920x1080 image into a 960x510 box gives
     * scale max(0.5, 0.472) = 0.5, so a 1920x1020 source region from y 30 to 1050 is drawn.
     */
    void bitmap(Canvas c, Bitmap b, RectF box) {
        if (b == null) return;
        float scale = Math.max(box.width() / b.getWidth(), box.height() / b.getHeight()),
                w = box.width() / scale, h = box.height() / scale;
        artworkCrop.set((int) ((b.getWidth() - w) / 2),
                (int) ((b.getHeight() - h) / 2),
                (int) ((b.getWidth() + w) / 2),
                (int) ((b.getHeight() + h) / 2));
        c.drawBitmap(b, artworkCrop, box, paint);
    }

    void icon(Canvas c, int i, float x, float y, int color) {
        paint.setShader(null);
        SidebarLayout.icon(c, i, x, y, color, paint);
    }

    /**
     * Lays the horizontal side fade and then the vertical hero fade over the top of the screen,
     * 720 tall for details and 385 otherwise.
     */
    void gradients(Canvas c, boolean detail) {
        float h = detail ? 720 : 385;
        paint.setShader(sideGradient);
        c.drawRect(0, 0, 1280, h, paint);
        paint.setShader(detail ? detailGradient : shortGradient);
        c.drawRect(0, 0, 1280, h, paint);
        paint.setShader(null);
    }

    /**
     * Builds the line of details such as "7.5 rating  ·  2019  ·  1h 52m  ·  Drama". A rating of
     * "0" or "null" is skipped, and the year takes the first four characters of year, releasedate
     * or releaseDate, e.g. "2019-05-01" gives "2019".
     */
    String metadata() {
        JSONObject d = info();
        ArrayList<String> bits = new ArrayList<>();
        String rating = d.optString("rating", "");
        if (!rating.isEmpty() && !rating.equals("0") && !rating.equals("null")) bits.add(rating + " rating");
        String year = d.optString("year", d.optString("releasedate", d.optString("releaseDate", "")));
        if (year.length() >= 4) bits.add(year.substring(0, 4));
        String duration = d.optString("duration", "");
        if (!duration.isEmpty()) bits.add(duration);
        String genre = d.optString("genre", "");
        if (!genre.isEmpty()) bits.add(genre);
        return TextUtils.join("  ·  ", bits);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rail animation advances toward the current zone on every frame.
        motion.update(zone);
        canvas.save();
        // All coordinates below are design pixels on a 1280x720 canvas, stretched to the actual
        // view size.
        canvas.scale(getWidth() / 1280f, getHeight() / 720f);
        canvas.drawColor(BG);
        JSONObject selected = selected();
        JSONObject item = info();
        Bitmap image = art.get(backdrop(), 1280, 720);
        if (mode == 0) {
            if (image != null) {
                artworkBounds.set(320, 0, 1280, 510);
                bitmap(canvas, image, artworkBounds);
            }
            browseGradients(canvas);
        } else {
            if (image != null) {
                artworkBounds.set(420, 0, 1280, 720);
                bitmap(canvas, image, artworkBounds);
            }
            gradients(canvas, true);
        }

        // Detail and episode screens draw only the hero and their own content, then return before
        // the browse layout.
        if (mode != 0) {
            drawDetails(canvas, selected, item);
            canvas.restore();
            return;
        }
        float leftEdge = left();
        // The sidebar is drawn only while the rail is wider than 1, and its labels only while it
        // is wider than 140.
        if (rail() > 1) {
            rect(canvas, 0, 0, rail(), 720, PANEL, 0);
            activity.sidebarBranding.draw(canvas, rail());
            for (int i = 0; i < navigation.length; i++) {
                float y = SidebarLayout.centerY(i);
                boolean active = zone == 0 && navIndex == i;
                if (active) rect(canvas, 9, y - 26, rail() - 18, 48, WHITE, 7);
                // The tile of this library's own section keeps the accent colour unless focused.
                icon(canvas, i, 35, y, active ? BG : i == (series ? 4 : 3) ? ACCENT : 0xff84918f);
                if (rail() > 140) label(canvas, navigation[i], 65, y + 7, 21, active ? BG : WHITE, 143, false);
            }
            // Up to 9 category rows are shown, keeping the current one at most 4 rows from the
            // top, e.g. categoryIndex 10 shows rows 6 to 14.
            int start = Math.max(0, categoryIndex - 4);
            float labelX = rail() + 17;
            for (int i = start; i < Math.min(start + 9, categories.size()); i++) {
                float y = 257 + (i - start) * 48;
                boolean current = categoryIndex == i;
                if (current)
                    rect(canvas, labelX - 2, y - 31, leftEdge - labelX - 17, 46, zone == 1 ? WHITE : PANEL, 7);
                label(canvas, categories.get(i), labelX + 10, y, 20, current && zone == 1 ? BG : WHITE, leftEdge - labelX - 35, false);
            }
        }
        // The search and sort buttons appear at the top right only while the grid or toolbar has
        // focus.
        if (zone >= 2) {
            for (int i = 0; i < 2; i++) {
                float x = 1160 + i * 70;
                rect(canvas, x - 26, 23, 52, 52, 0xd910171b, 26);
                if (zone == 3 && toolbar == i) rect(canvas, x - 26, 23, 52, 52, WHITE, 26);
                int color = zone == 3 && toolbar == i ? BG : WHITE;
                if (i == 0) icon(canvas, 0, x, 49, color);
                else {
                    rect(canvas, x - 12, 39, 24, 2, color, 0);
                    rect(canvas, x - 12, 47, 24, 2, color, 0);
                    rect(canvas, x - 12, 55, 24, 2, color, 0);
                }
            }
        }
        label(canvas, series ? "SHOWS" : "MOVIES", leftEdge, 34, 14, ACCENT, 300, true);
        float heroWidth = Math.min(760, (zone >= 2 ? 1100 : 1245) - leftEdge);
        // The title's laid-out height, one or two lines, places the metadata, cast, director and
        // plot below it.
        float nextY = heroTitle(canvas, selected == null ? series ? "Shows" : "Movies" : selected.optString("name"), leftEdge, 55, heroWidth) + 55 + 27;
        label(canvas, metadata(), leftEdge, nextY, 18, MUTED, Math.min(760, 1245 - leftEdge), false);
        nextY += 28;
        String cast = item.optString("cast", "");
        String director = item.optString("director", "");
        if (!cast.isEmpty() && !cast.equals("null")) {
            label(canvas, "Cast  " + cast, leftEdge, nextY, 17, MUTED, Math.min(680, 1245 - leftEdge), false);
            nextY += 25;
        }
        if (!director.isEmpty() && !director.equals("null")) {
            label(canvas, "Director  " + director, leftEdge, nextY, 17, MUTED, Math.min(680, 1245 - leftEdge), false);
            nextY += 25;
        }
        String plot = item.optString("plot", item.optString("description", ""));
        if (plot.isEmpty())
            plot = selected == null ? "No titles match this selection." : activity.demo ? "Demo library. Choose a title to explore the detail screen." : "Select a title to see its description.";
        paragraph(canvas, plot, leftEdge, nextY + 3, Math.min(660, 1245 - leftEdge), 3);
        // The heading shows the search text, otherwise the category. In a grouped all-titles list
        // it shows the selected title's own category, and an unknown category gives indexOf -1,
        // raised to 1, the all-titles name.
        label(canvas, query.isEmpty() ? activity.prefs.getBoolean(series ? "groupShows" : "groupMovies", false) && categoryIndex == 1 && selected != null ? categories.get(Math.max(1, categoryIds.indexOf(selected.optString("category_id")))) : categories.get(categoryIndex) : "Search: " + query, leftEdge, 390, 23, WHITE, Math.max(120, 850 - leftEdge), true);
        label(canvas, ShowOrder.LABELS[showOrder()], Math.max(220 + leftEdge, 920), 390, 14, MUTED, 220, false);
        // The counter is absolute: prepared mode shows pageOffset + index + 1 out of pageTotal.
        label(canvas, pageLoading ? "Loading…" : entries.isEmpty() ? "0 titles" : (pageOffset + index + 1) + " / " + (prepared ? pageTotal : entries.size()), 1150, 390, 15, MUTED, 110, false);
        if (selected == null)
            label(canvas, "Try another category or clear your search.", leftEdge, 460, 20, MUTED, 1100 - leftEdge, false);

        // first is recomputed every frame so the row always contains index after columns()
        // changes, e.g. index 12 starts its row at 10 with 5 columns and at 7 with 7 columns.
        first = index / columns() * columns();
        // Example: left edge 28 and 7 columns give (1252 - 28 - 84) / 7 ≈ 162.9 wide cards with
        // 244.3 tall images, under the 246 cap.
        float width = Math.max(30f, (1252 - leftEdge - (columns() - 1) * 14) / columns());
        float imageHeight = Math.min(246, width * 1.5f);
        for (int i = first; i < Math.min(first + columns(), entries.size()); i++) {
            JSONObject entry = entries.get(i);
            float x = leftEdge + (i - first) * (width + 14);
            float imageBottom = 410 + imageHeight;
            boolean focused = zone == 2 && i == index;
            if (focused)
                rect(canvas, x - 3, 410 - 3, width + 6, imageHeight + 38, WHITE, 10);
            rect(canvas, x, 410, width, imageHeight + 32, PANEL, 7);
            canvas.save();
            posterClip.rewind();
            cardBounds.set(x, 410, x + width, imageBottom + 32);
            // The shared path avoids one allocation per visible poster.
            posterClip.addRoundRect(cardBounds, 7, 7, Path.Direction.CW);
            canvas.clipPath(posterClip);
            Bitmap artwork = art.get(poster(entry));
            if (artwork != null) {
                artworkBounds.set(x, 410, x + width, imageBottom);
                bitmap(canvas, artwork, artworkBounds);
            } else {
                placeholder(canvas, entry.optString("name"), x, 410, width, imageBottom - 410);
                paragraph(canvas, entry.optString("name"), x + 10, 470, Math.max(10, width - 20), 4);
            }
            rect(canvas, x, imageBottom, width, 32, focused ? WHITE : PANEL, 0);
            label(canvas, entry.optString("name"), x + 8, imageBottom + 23, 16, focused ? BG : WHITE, width - 16, false);
            double rating = entry.optDouble("rating", 0);
            // A missing rating falls back to rating_5based doubled, e.g. 4.2 shows as 8.4. Values
            // outside 0 to 10 draw no badge.
            if (rating <= 0) rating = entry.optDouble("rating_5based", 0) * 2;
            if (rating > 0 && rating <= 10) {
                rect(canvas, x + 7, imageBottom - 33, 40, 25, ACCENT, 4);
                label(canvas, String.format(Locale.ROOT, "%.1f", rating), x + 13, imageBottom - 15, 15, BG, 32, true);
            }
            if (activity.favorites.contains(activity.key(entry))) {
                rect(canvas, x + width - 32, 417, 25, 25, 0xcc10171b, 5);
                label(canvas, "★", x + width - 29, 436, 18, ACCENT, 24, false);
            }
            long resumePosition = resume(entry);
            if (resumePosition > 0) {
                rect(canvas, x + 7, 417, 80, 25, 0xe610171b, 4);
                label(canvas, "Continue", x + 13, 435, 13, ACCENT, 68, true);
            }
            // Movies get a progress bar of resume over stored duration, capped at full. It stays
            // empty when no duration is stored.
            if (!series && resumePosition > 0) {
                long duration = activity.prefs.getLong("duration:" + activity.key(entry), 0);
                float progress = duration > 0 ? Math.min(1f, resumePosition / (float) duration) : 0f;
                rect(canvas, x, imageBottom - 3, width, 3, 0xff48534f, 0);
                if (progress > 0) rect(canvas, x, imageBottom - 3, width * progress, 3, ACCENT, 0);
            }
            canvas.restore();
        }
        if (!notice.isEmpty())
            label(canvas, notice, leftEdge, 713, 13, MUTED, 1230 - leftEdge, false);
        canvas.restore();
    }

    // --- Hero title layout --------------------------------------------------
    float heroTitle(Canvas c, String name, float x, float y, float width) {
        font.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        font.setTextSize(42);
        font.setColor(WHITE);
        StaticLayout layout = StaticLayout.Builder.obtain(name, 0, name.length(), font, (int) Math.max(1, width))
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
        c.save();
        c.translate(x, y);
        layout.draw(c);
        c.restore();
        return layout.getHeight();
    }

    /**
     * Fades the browse backdrop into BG: solid at x 250, mostly opaque at 45 percent and nearly
     * clear at 1050. A vertical fade then reaches solid BG at 510, where the grid begins.
     */
    void browseGradients(Canvas c) {
        paint.setShader(new LinearGradient(250, 0, 1050, 0, new int[]{BG, Appearance.alpha(BG, 224), Appearance.alpha(BG, 16)}, new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 1280, 510, paint);
        paint.setShader(new LinearGradient(0, 250, 0, 510, new int[]{Appearance.alpha(BG, 0), BG}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 1280, 510, paint);
        paint.setShader(null);
    }

    /**
     * Shows delegate to drawSeries. Movies draw the hero text, then either the episode rows in
     * mode 2 or the action buttons with a resume line.
     */
    void drawDetails(Canvas c, JSONObject selected, JSONObject d) {
        if (series) {
            drawSeries(c, selected, d);
            return;
        }
        label(c, selected == null ? "Details" : selected.optString("name"), 38, 67, 38, WHITE, 1120, true);
        label(c, metadata(), 38, 110, 20, MUTED, 1150, false);
        String cast = d.optString("cast", ""), director = d.optString("director", "");
        if (!cast.isEmpty()) label(c, "Cast:  " + cast, 38, 152, 19, MUTED, 780, false);
        if (!director.isEmpty()) label(c, "Director:  " + director, 38, 182, 19, MUTED, 780, false);
        paragraph(c, d.optString("plot", d.optString("description", activity.demo ? "This is a sample title in the demonstration library." : "No description supplied for this title.")), 38, 211, mode == 2 ? 700 : 760, 7);
        if (mode == 2) {
            drawEpisodes(c);
            return;
        }
        String[] buttons = actions();
        float buttonX = 38;
        for (int i = 0; i < buttons.length; i++) {
            float width = actionWidth(i);
            rect(c, buttonX, 568, width, 54, PlayerDesign.liveFill(activity, i == button), 7);
            label(c, buttons[i], buttonX + 18, 602, 20, i == button ? BG : WHITE, width - 30, false);
            buttonX += width + 14;
        }
        // The resume position is shown in whole minutes, e.g. 754000 gives "12 min".
        if (selected != null && !series && resume(selected) > 0)
            label(c, "Continue from " + (resume(selected) / 60000) + " min", 38, 539, 17, ACCENT, 900, false);
        label(c, notice.isEmpty() ? "← →  Choose action     •     OK  Select     •     ↶  Library" : notice, 38, 687, 16, MUTED, 1170, false);
    }

    /**
     * Tries the episode info's movie_image, then cover_big, then the episode's cover or
     * stream_icon, treating "null" text as missing, and finally the show's poster.
     */
    String episodeArtwork(JSONObject episode) {
        JSONObject info = episode.optJSONObject("info");
        String artwork = info == null ? "" : info.optString("movie_image", info.optString("cover_big", ""));
        if (artwork.isEmpty() || artwork.equals("null"))
            artwork = episode.optString("cover", episode.optString("stream_icon", ""));
        if (artwork.isEmpty() || artwork.equals("null")) return selected() == null ? "" : poster(selected());
        return artwork;
    }

    /**
     * Reads any season's sorted episodes without changing episodeList or focus, so rows other than
     * the active season can be drawn.
     */
    ArrayList<JSONObject> seasonEpisodes(int season) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if (selected() == null || season < 0 || season >= seasons.size()) return result;
        JSONObject details = this.details.get(id(selected()));
        JSONObject episodeMap = details == null ? null : details.optJSONObject("episodes");
        JSONArray source = episodeMap == null ? null : episodeMap.optJSONArray(seasons.get(season));
        if (source != null) for (int k = 0; k < source.length(); k++) if (source.optJSONObject(k) != null) result.add(source.optJSONObject(k));
        result.sort(java.util.Comparator.comparingInt(x -> x.optInt("episode_num", 0)));
        return result;
    }

    /**
     * Draws the show's hero text with a season count, the action buttons in mode 1 and the episode
     * rows in both modes.
     */
    void drawSeries(Canvas c, JSONObject selected, JSONObject d) {
        label(c, selected == null ? "Show" : selected.optString("name"), 38, 65, 36, WHITE, 1150, true);
        label(c, metadata() + (seasons.isEmpty() ? "" : "  ·  " + seasons.size() + " seasons"), 38, 104, 18, MUTED, 1160, false);
        paragraph(c, d.optString("plot", d.optString("description", "No description supplied for this show.")), 38, 130, 650, mode == 2 ? 3 : 5);
        if (mode == 1) {
            String[] buttons = actions();
            float buttonX = 38;
            for (int i = 0; i < buttons.length; i++) {
                float width = actionWidth(i);
                rect(c, buttonX, 350, width, 48, PlayerDesign.liveFill(activity, i == button), 6);
                label(c, buttons[i], buttonX + 14, 381, 18, i == button ? BG : WHITE, width - 28, false);
                buttonX += width + 12;
            }
        }
        drawEpisodes(c);
    }

    // --- Horizontally paged episode cards with selected artwork --------------------------------------------------
    void drawEpisodes(Canvas c) {
        if (seasons.isEmpty()) {
            label(c, selected() != null && pending.contains(id(selected())) ? "Loading episodes…" : "No episodes supplied", 38, mode == 1 ? 452 : 260, 22, MUTED, 1000, false);
            return;
        }
        int current = seasonIndex;
        int visible = mode == 1 ? 1 : 2;
        firstSeason = Math.max(0, Math.min(firstSeason, Math.max(0, seasons.size() - 2)));
        if (current < firstSeason) firstSeason = current;
        else if (current >= firstSeason + 2) firstSeason = current - 1;
        int start = mode == 1 ? current : firstSeason;
        float top = mode == 1 ? 452 : 260;
        if (mode == 2 && seasons.size() > 2)
            label(c, "Seasons " + (start + 1) + "–" + Math.min(start + visible, seasons.size()) + " of " + seasons.size(), 980, 225, 16, MUTED, 262, false);
        c.save();
        c.clipRect(28, mode == 1 ? 422 : 232, 1252, 674);
        for (int season = start; season < Math.min(seasons.size(), start + visible); season++) {
            float y = top + (season - start) * 212;
            ArrayList<JSONObject> list = seasonEpisodes(season);
            boolean activeSeason = season == current;
            label(c, "Season " + seasons.get(season), 38, y, 22, activeSeason ? WHITE : MUTED, 1000, true);
            if (activeSeason) label(c, (list.isEmpty() ? 0 : episodeIndex + 1) + " / " + list.size(), 1130, y, 18, MUTED, 110, false);
            if (list.isEmpty()) {
                label(c, "No episodes supplied", 38, y + 55, 20, MUTED, 900, false);
                continue;
            }
            // Five cards are shown per row, with the focused episode in the fourth slot where
            // possible, e.g. focus 7 of 12 shows episodes 4 to 8. Other seasons start at their
            // first episode.
            int visibleStart = activeSeason ? Math.min(Math.max(0, episodeIndex - 3), Math.max(0, list.size() - 5)) : 0;
            for (int episode = visibleStart; episode < Math.min(visibleStart + 5, list.size()); episode++) {
                JSONObject entry = list.get(episode);
                float x = 38 + (episode - visibleStart) * 243.6f, imageTop = y + 16;
                boolean episodeFocus = mode == 2 && activeSeason && episode == episodeIndex;
                rect(c, x - 3, imageTop - 3, 235.6f, 170, episodeFocus ? WHITE : PANEL, 8);
                String artworkUrl = episodeArtwork(entry);
                Bitmap artwork = art.get(artworkUrl);
                if (artwork != null) {
                    c.save();
                    Path clip = new Path();
                    clip.addRoundRect(new RectF(x, imageTop, x + 229.6f, imageTop + 130), 5, 5, Path.Direction.CW);
                    c.clipPath(clip);
                    bitmap(c, artwork, new RectF(x, imageTop, x + 229.6f, imageTop + 130));
                    c.restore();
                } else {
                    rect(c, x, imageTop, 229.6f, 130, PANEL, 5);
                    label(c, "Episode " + entry.optInt("episode_num", episode + 1), x + 14, imageTop + 72, 23, MUTED, 201.6f, true);
                    // Missing episode artwork is requested here during the draw and triggers a
                    // redraw when it arrives.
                    art.request(artworkUrl, () -> {
                        if (!disposed) invalidate();
                    });
                }
                rect(c, x, imageTop + 130, 229.6f, 34, episodeFocus ? WHITE : PANEL, 0);
                String title = "E" + entry.optInt("episode_num", episode + 1) + " · " + entry.optString("title", "Episode");
                label(c, title, x + 8, imageTop + 153, 17, episodeFocus ? BG : WHITE, 213.6f, false);
                // The status badge uses the same key as the episode's playable item, so resume and
                // watched flags match what playback stores. JSON errors simply omit the badge.
                try {
                    String key = activity.key(episodeItem(entry));
                    long resume = activity.prefs.getLong("resume:" + key, 0);
                    String status = resume > 0 ? "Continue · " + (resume / 60000) + " min" : activity.prefs.getBoolean("watched:" + key, false) ? "✓ Watched" : "";
                    if (!status.isEmpty()) {
                        rect(c, x + 7, imageTop + 99, 160, 24, BG, 4);
                        label(c, status, x + 13, imageTop + 117, 14, ACCENT, 147, false);
                    }
                } catch (Exception ignored) {}
                // Rows that are not being navigated are dimmed: every row in mode 1 and inactive
                // seasons in mode 2.
                if (mode == 1 || !activeSeason) rect(c, x, imageTop, 229.6f, 164, 0x45000000, 6);
            }
        }
        c.restore();
        label(c, notice.isEmpty() ? mode == 1 ? "↓ Seasons and episodes   •   OK Select   •   ↶ Library" : "← → Episodes   •   ↑ ↓ Seasons   •   OK Play   •   ↶ Actions" : notice, 38, 703, 16, MUTED, 1200, false);
    }

    // Keeps a few sorted copies of catalogue arrays, bounded by entry count and total rows.
    static final class OrderCache {
        /**
         * At most 4 sorted copies are kept, holding at most 40000 rows between them; a single list
         * larger than that is never cached.
         */
        static final int MAX_ENTRIES = 4;
        static final int MAX_ROWS = 40000;
        /**
         * Sum of the row counts of all saved copies, kept in step on every add and removal.
         */
        int rowCount;
        final ArrayList<Ordered> saved = new ArrayList<>();

        void clear() {
            saved.clear();
            rowCount = 0;
        }

        // Drops copies of the given array and copies whose source array has been collected.
        void discard(JSONArray source) {
            Iterator<Ordered> iterator = saved.iterator();
            while (iterator.hasNext()) {
                Ordered entry = iterator.next();
                if (entry.source.get() != null && entry.source.get() != source) continue;
                rowCount -= entry.rows.size();
                iterator.remove();
            }
        }

        /**
         * Returns the rows of source sorted by order, reusing a saved copy only for the same array
         * instance, order and signature. The scan runs newest first and drops entries whose array
         * was collected or whose contents changed. A miss copies the non-null rows, sorts them and
         * caches the result, evicting the oldest copies until the entry and row limits hold.
         * Example: 35000 rows held and 10000 new evicts until at most 30000 remain.
         */
        List<JSONObject> ordered(JSONArray source, int order) {
            long signature = signature(source, order);
            for (int i = saved.size() - 1; i >= 0; i--) {
                Ordered entry = saved.get(i);
                JSONArray cached = entry.source.get();
                if (cached == source && entry.order == order && entry.signature == signature) {
                    // Move the hit to the most recently used end.
                    saved.remove(i);
                    saved.add(entry);
                    return entry.rows;
                }
                if (cached == null || cached == source && entry.order == order) {
                    saved.remove(i);
                    rowCount -= entry.rows.size();
                }
            }
            ArrayList<JSONObject> rows = new ArrayList<>(source.length());
            for (int i = 0; i < source.length(); i++) {
                JSONObject o = source.optJSONObject(i);
                if (o != null) rows.add(o);
            }
            ShowOrder.apply(rows, order);
            // The cached list is unmodifiable, since every caller asking for the same array and
            // order shares it.
            List<JSONObject> result = Collections.unmodifiableList(rows);
            if (rows.size() <= MAX_ROWS) {
                while (!saved.isEmpty() && (saved.size() >= MAX_ENTRIES || rowCount + rows.size() > MAX_ROWS))
                    rowCount -= saved.remove(0).rows.size();
                saved.add(new Ordered(source, order, signature, result));
                rowCount += rows.size();
            }
            return result;
        }

        // FNV-style hash over the array's identity and the fields the chosen order depends on.
        static long signature(JSONArray source, int order) {
            // Every element's identity hash is mixed in, so replacing any row object changes the
            // signature. Only the field the chosen order sorts by is added; order 2 mixes only the
            // length and identities.
            long hash = mix(1469598103934665603L, source.length());
            for (int i = 0; i < source.length(); i++) {
                JSONObject o = source.optJSONObject(i);
                hash = mix(hash, System.identityHashCode(o));
                if (o == null) continue;
                if (order == 0) hash = mix(hash, ShowOrder.modified(o));
                else if (order == 1) hash = mix(hash, o.optString("name").hashCode());
                else if (order == 3) hash = mix(hash, Double.doubleToLongBits(o.optDouble("rating", 0)));
                else if (order == 4) hash = mix(hash, o.optLong("added", 0));
            }
            return hash;
        }

        /**
         * One FNV-1a step: xor the value in, then multiply by the 64-bit FNV prime, letting the
         * product wrap on overflow.
         */
        static long mix(long hash, long value) {
            return (hash ^ value) * 1099511628211L;
        }

        /**
         * One cached sort. The array is held weakly so the cache never keeps a replaced catalogue
         * array alive; the sorted rows are held strongly until evicted.
         */
        static final class Ordered {
            final WeakReference<JSONArray> source;
            final int order;
            final long signature;
            final List<JSONObject> rows;

            Ordered(JSONArray source, int order, long signature, List<JSONObject> rows) {
                this.source = new WeakReference<>(source);
                this.order = order;
                this.signature = signature;
                this.rows = rows;
            }
        }
    }
}
