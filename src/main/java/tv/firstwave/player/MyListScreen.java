/*
 * Shows the viewer's saved lists in four tabs (saved TV programs, reminders, favourite movies and
 * favourite shows) and lets a remote move focus between the sidebar, the tab list and the items.
 * reload fills entries for the current tab and clamps row. selectedChanged then schedules a
 * delayed detail fetch for movies and shows, requests nearby artwork and redraws. The tab, focus
 * zone and each tab's row are stored as JSON in the account's preferences and restored on
 * construction. Drawing uses a fixed 1280×720 space scaled to the view, and every handled key ends
 * by saving position and redrawing.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MyListScreen extends LibraryShell {
    static final int MUTED = 0xffa9b3b2, WHITE = 0xffe8eded;
    /**
     * Indexes here are the tab numbers used throughout: 0 and 1 are sorted by start time, while 2
     * and 3 come from favourites and use the detail cache.
     */
    static final String[] TABS = {"My TV programs", "My reminders", "My movies", "My shows"};
    /**
     * account is "demo" or "host:username" and prefixes both the position key and the favourite
     * keys read in reload.
     */
    final String account; final SharedPreferences personal; final ArtworkCache art;
    final List<JSONObject> entries = new ArrayList<>(); int tab;
    /**
     * The last row for each tab, so switching tabs returns to where the viewer left that list.
     */
    final int[] positions = new int[4];
    /**
     * Not final because applyAppearance replaces them with the current appearance colours.
     */
    int BG = 0xff10171b, PANEL = 0xff1f292e;
    /**
     * label and paragraph share this paint and set size, colour and typeface on each call, so no
     * call depends on an earlier one. disposed stops the clock, detail loads and art requests once
     * set.
     */
    final TextPaint font = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); boolean disposed;
    final Handler handler = new Handler(Looper.getMainLooper()); String notice = "";
    /**
     * Keys of detail requests in flight, as "tab:id", so one title is not fetched twice at once.
     */
    final Set<String> pending = new HashSet<>();
    /**
     * A single instance, so removeCallbacks in selectedChanged can cancel the previous delayed
     * load.
     */
    final Runnable detailTask = this::loadDetail;
    // Redraws every 30 seconds so progress bars and remaining times stay current
    final Runnable clockTick = new Runnable() { public void run() { if (disposed) return; invalidate(); handler.postDelayed(this, 30000); } };

    /**
     * restorePosition must run before reload so the restored tab is the one loaded and its
     * restored row is clamped to the list size. The zone set here is only a default that a saved
     * state overrides.
     */
    MyListScreen(MainActivity activity) {
        super(activity); applyAppearance(); saved = true; nav = 6; zone = 1;
        account = activity.demo ? "demo" : activity.host + ":" + activity.username;
        personal = activity.prefs; art = new ArtworkCache(activity.retainedArtwork);
        restorePosition(); reload(); handler.postDelayed(clockTick, 30000);
    }
    /**
     * Called from the constructor before any drawing, and again whenever the palette changes.
     */
    void applyAppearance() { BG = a.bg; PANEL = a.surface; invalidate(); }
    @Override String positionKey() { return "browse:" + account + ":mylist"; }
    /**
     * Copies row into positions first so the active tab's row is stored, e.g.
     * {"tab":2,"zone":2,"positions":[0,3,5,0]}. Write errors are ignored.
     */
    @Override void savePosition() { positions[tab] = row; try { personal.edit()
        .putString(positionKey(), new JSONObject().put("tab", tab).put("zone", zone)
            .put("positions", new JSONArray(positions)).toString()).apply(); } catch (Exception ignored) {} }
    /**
     * With nothing stored, "{}" gives tab 0, zone 1 and all rows 0. Zone is clamped to 1..2, so
     * the screen never reopens with the sidebar focused.
     */
    @Override void restorePosition() { try { JSONObject state = new JSONObject(personal.getString(positionKey(), "{}"));
        tab = Math.max(0, Math.min(3, state.optInt("tab"))); zone = Math.max(1, Math.min(2, state.optInt("zone", 1)));
        // Negative rows become 0. Rows past the end are clamped later by reload.
        JSONArray saved = state.optJSONArray("positions"); for (int i = 0; i < positions.length; i++)
            positions[i] = saved == null ? 0 : Math.max(0, saved.optInt(i)); row = positions[tab]; }
        catch (Exception ignored) {} }
    @Override void dispose() {
        // Saving happens before disposed is set, and removing all callbacks also stops clockTick
        // and any pending detailTask. A second call returns at once.
        if (disposed) return; savePosition(); disposed = true; handler.removeCallbacksAndMessages(null); art.close(); }
    void reload() {
        entries.clear();
        if (tab == 0) entries.addAll(SavedPrograms.read(a));
        else if (tab == 1) entries.addAll(ProgramReminders.list(a));
        else { String kind = tab == 2 ? "vod" : "series", prefix = account + ":" + kind + ":";
            for (String key : a.favorites) if (key.startsWith(prefix)) try {
                    JSONObject value = new JSONObject(personal.getString("favorite_item:" + key, "{}"));
                    if (a.allowed(kind, value) && !value.optString("name").isEmpty()) entries.add(value);
                } catch (Exception ignored) {} entries.sort(Comparator.comparing(v -> v.optString("name").toLowerCase(Locale.ROOT))); }
        // Saved programs and reminders are ordered by their start time, earliest first.
        if (tab < 2) entries.sort(Comparator.comparingLong(v -> v.optLong("start")));
        // On an empty list entries.size() - 1 is -1, so min gives -1 and max lifts row to 0.
        row = Math.max(0, Math.min(row, entries.size() - 1)); selectedChanged(); }
    /**
     * The min guards a row that points past the end of a shorter list.
     */
    JSONObject selected() { return entries.isEmpty() ? null : entries.get(Math.min(row, entries.size() - 1)); }
    /**
     * The clamp keeps Up on the first tab and Down on the last in place, and each tab keeps its
     * own row.
     */
    void chooseTab(int next) { positions[tab] = row; tab = Math.max(0, Math.min(3, next)); row = positions[tab]; reload(); savePosition(); }
    /**
     * Moving quickly through items cancels the previous 220 ms timer, so only the item that stays
     * selected is fetched. The content description is rebuilt for accessibility.
     */
    void selectedChanged() { handler.removeCallbacks(detailTask); handler.postDelayed(detailTask, 220); requestArt();
        setContentDescription("My list. " + TABS[tab] + ". " + (selected() == null ? "No saved items" : selected().optString("name"))); invalidate(); }
    String id(JSONObject value) { return value.optString(tab == 3 ? "series_id" : "stream_id"); }
    /**
     * Separate caches per account for movies and shows are kept on the activity and created on
     * first use. Tabs 0 and 1 also map to the Movies key but never read it.
     */
    LinkedHashMap<String, JSONObject> detailCache() { return a.retainedDetails.computeIfAbsent(account + (tab == 3 ? ":Shows" : ":Movies"), k -> new LinkedHashMap<>()); }
    /**
     * For movies and shows, a cached response with an "info" object replaces the saved entry.
     * Otherwise the saved entry itself supplies the details.
     */
    JSONObject info() { JSONObject value = selected(); if (value == null) return new JSONObject();
        if (tab >= 2) { JSONObject detail = detailCache().get(id(value));
            if (detail != null && detail.optJSONObject("info") != null) value = detail.optJSONObject("info"); }
        return value; }

    // Fetches movie or show details, at most three requests at a time; the cache keeps the newest 64
    void loadDetail() { JSONObject value = selected(); if (disposed || value == null || tab < 2 || a.demo) return;
        String identifier = id(value); LinkedHashMap<String, JSONObject> cache = detailCache(); String key = tab + ":" + identifier;
        // A title skipped because three requests are pending is not retried when they finish. It
        // is only fetched again after selectedChanged posts detailTask.
        if (cache.containsKey(identifier) || pending.contains(key) || pending.size() >= 3) return; pending.add(key);
        String request = a.api(tab == 3 ? "get_series_info" : "get_vod_info") + (tab == 3 ? "&series_id=" : "&vod_id=") + a.enc(identifier);
        // A failed request or bad JSON yields an empty object. It is cached like a real reply, so
        // info keeps falling back to the saved entry and the title is not requested again while
        // cached.
        a.async(() -> { JSONObject result; try { result = new JSONObject(a.get(request)); } catch (Exception ignored) { result = new JSONObject(); }
            // pending is cleared before the checks, so a discarded reply never blocks later
            // requests. The reply is dropped if the screen is gone or the preferences or signed-in
            // account changed meanwhile.
            JSONObject finalResult = result; a.ui(() -> { pending.remove(key); if (disposed || personal != a.prefs || !account.equals(a.demo ? "demo" : a.host + ":" + a.username)) return;
                // The map keeps insertion order, so removing the first key evicts the oldest
                // stored reply once there are more than 64.
                cache.put(identifier, finalResult); while (cache.size() > 64) cache.remove(cache.keySet().iterator().next()); requestArt(); invalidate(); }); }); }
    /**
     * Program entries without an icon fall back to the icon of the TV catalogue channel with the
     * same stream_id. Movies and shows return an empty string instead.
     */
    String poster(JSONObject value) { String result = value.optString("stream_icon", value.optString("cover", "")); if (!result.isEmpty() || tab >= 2) return result;
        JSONArray[] tv = a.catalogs.get("TV"); if (tv == null) return ""; for (int i = 0; i < tv[1].length(); i++) { JSONObject channel = tv[1].optJSONObject(i);
            if (channel != null && channel.optString("stream_id").equals(value.optString("stream_id"))) return channel.optString("stream_icon"); } return ""; }
    /**
     * backdrop_path may be an array, in which case its first element is used, or a plain string.
     */
    String backdrop() { Object value = info().opt("backdrop_path"); if (value instanceof JSONArray) return ((JSONArray) value).optString(0); if (value instanceof String) return (String) value; return ""; }
    /**
     * Requests the same window drawPosters shows, from row - 3 for six items, e.g. row 5 gives
     * items 2 to 7, plus the large backdrop for movies and shows.
     */
    void requestArt() { if (disposed) return; int start = Math.max(0, row - 3);
        for (int i = start; i < Math.min(entries.size(), start + 6); i++) art.request(poster(entries.get(i)), this::invalidate);
        if (tab >= 2) art.request(backdrop(), 1280, 720, this::invalidate); }
    void label(Canvas canvas, String text, float x, float y, float size, int color, float width, boolean bold) {
        font.setTextSize(size); font.setColor(color); font.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // The width is kept at least 1 so ellipsize always gets a positive width.
        canvas.drawText(TextUtils.ellipsize(text, font, Math.max(1, width), TextUtils.TruncateAt.END).toString(), x, y, font); }
    float paragraph(Canvas canvas, String text, float x, float y, float width, int lines, float size, int color, boolean bold) {
        font.setTextSize(size); font.setColor(color); font.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Returns the laid-out height so callers can stack the next text below however many lines
        // were used.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), font, (int) width).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore(); return layout.getHeight(); }
    // Draws the artwork centred in a rounded box, cropped to fill it or scaled to fit
    void image(Canvas canvas, String source, float x, float y, float width, float height, boolean crop) {
        // The box is drawn first so a bitmap that is missing or still loading leaves an empty
        // panel.
        Bitmap value = art.get(source); box(canvas, x, y, width, height, PANEL); if (value == null) return;
        // For a 300×450 image in a 163×226 box, crop takes max(0.543, 0.502) and draws it
        // 163×244.5, overflowing the height. Fit takes 0.502 and draws it about 150.7×226.
        float scale = crop ? Math.max(width / value.getWidth(), height / value.getHeight()) : Math.min(width / value.getWidth(), height / value.getHeight());
        float w = value.getWidth() * scale, h = value.getHeight() * scale; canvas.save();
        // The clip rounds the corners and trims the overflow that crop mode produces.
        Path path = new Path(); path.addRoundRect(new RectF(x, y, x + width, y + height), 8, 8, Path.Direction.CW);
        canvas.clipPath(path); canvas.drawBitmap(value, null, new RectF(x + (width - w) / 2, y + (height - h) / 2, x + (width + w) / 2, y + (height + h) / 2), p); canvas.restore(); }

    @Override protected void onDraw(Canvas canvas) {
        // All coordinates below are in a 1280×720 space stretched to the view's real size.
        canvas.save(); canvas.scale(getWidth() / 1280f, getHeight() / 720f); canvas.drawColor(BG);
        // Focusing the sidebar widens it from 72 to 220 and shifts the tabs and details to the
        // right.
        float listX = zone == 0 ? 220 : 72, x = listX + 24, detailX = zone == 0 ? 555 : 412;
        // The backdrop fills the top right and is faded by a left-to-right gradient into BG and a
        // vertical gradient down to BG, so text drawn over it stays readable.
        if (tab >= 2) { Bitmap value = art.get(backdrop(), 1280, 720); if (value != null) { canvas.drawBitmap(value, null, new RectF(340, 0, 1280, 500), p);
                p.setShader(new LinearGradient(360, 0, 1280, 0, new int[]{BG, Appearance.alpha(BG, 192), Appearance.alpha(BG, 40)}, null, Shader.TileMode.CLAMP));
                canvas.drawRect(340, 0, 1280, 500, p); p.setShader(new LinearGradient(0, 100, 0, 500, Appearance.alpha(BG, 0), BG, Shader.TileMode.CLAMP));
                canvas.drawRect(340, 0, 1280, 500, p); p.setShader(null); } }
        box(canvas, 0, 0, listX, 720, PANEL); a.sidebarBranding.draw(canvas, listX);
        for (int i = 0; i < labels.length; i++) { float yy = SidebarLayout.centerY(i); if (i == nav) box(canvas, 8, yy - 24, listX - 16, 48, zone == 0 ? WHITE : a.theme.row(0xff304943));
            icon(canvas, i, 35, yy, zone == 0 && i == nav ? BG : i == 6 ? a.accent : MUTED); if (zone == 0) label(canvas, labels[i], 65, yy + 7, 21, i == nav ? BG : WHITE, 145, false); }
        label(canvas, "MY LIST", x + 8, 128, 15, a.accent, 280, true);
        // Tab rows sit 57 units apart. The selected tab is filled with the accent only while the
        // tab list has focus.
        for (int i = 0; i < TABS.length; i++) { float yy = 241 + i * 57; if (i == tab) box(canvas, x, yy - 33, 280, 50, zone == 1 ? a.accent : a.theme.row(0xff243d38));
            label(canvas, TABS[i], x + 16, yy, 22, i == tab && zone == 1 ? BG : WHITE, 250, i == tab); }
        paragraph(canvas, "Favorite channels are in TV → Favorites.", x + 8, 543, 265, 2, 17, MUTED, false);
        JSONObject value = selected();
        // The empty state repeats the tab name and gives a hint matching how that tab is filled.
        if (value == null) { label(canvas, TABS[tab], detailX + 12, 70, 32, WHITE, 1238 - detailX, true); label(canvas, "Nothing saved yet", detailX + 12, 316, 28, WHITE, 1238 - detailX, true);
            paragraph(canvas, tab == 0 ? "Open a TV program’s options and choose Add to My List." : tab == 1 ? "Choose a future TV program, then Set reminder." : "Save a title from " + (tab == 2 ? "Movies" : "Shows") + " to see it here.", detailX + 12, 344, 1190 - detailX, 3, 21, MUTED, false);
        } else { drawDetails(canvas, detailX, value); if (tab >= 2) drawPosters(canvas, detailX); else drawPrograms(canvas, detailX); }
        // The hint line lists the keys that onKeyDown handles in the current zone.
        label(canvas, zone == 0 ? "↑↓ Choose section   ·   OK Open" : zone == 1 ? "↑↓ Choose list   ·   → Browse   ·   Back Main menu" : "OK Details   ·   Menu Remove   ·   Back Lists", x, 701, 16, MUTED, 1200 - listX, false);
        canvas.restore();
    }
    void drawDetails(Canvas canvas, float detailX, JSONObject value) {
        JSONObject details = info(); String title = value.optString("name"); float y = 36;
        // The title may take two lines, and y moves down by the height it actually used.
        y += paragraph(canvas, title, detailX + 12, y, 1225 - detailX, 2, 34, WHITE, true) + 23;
        // Program tabs show channel, time and description and stop here without facts or a poster
        // row.
        if (tab < 2) { label(canvas, value.optString("channel"), detailX + 12, y, 21, a.accent, 1200 - detailX, true); y += 28;
            label(canvas, SavedPrograms.when(value), detailX + 12, y, 18, MUTED, 1200 - detailX, false); y += 18;
            paragraph(canvas, value.optString("description", "No description supplied."), detailX + 12, y, 1200 - detailX, 3, 20, MUTED, false); return; }
        // Missing years fall back to the first four characters of releasedate or releaseDate, and
        // values reading "null" are dropped.
        List<String> facts = new ArrayList<>(); for (String key : new String[]{"rating", "year", "duration", "genre"}) { String item = details.optString(key);
            if (item.isEmpty() && key.equals("year")) { String date = details.optString("releasedate", details.optString("releaseDate")); if (date.length() >= 4) item = date.substring(0, 4); } if (!item.isEmpty() && !item.equals("null")) facts.add(item); }
        // The season count comes from the "seasons" array when present, otherwise from the number
        // of keys in "episodes".
        if (tab == 3) { JSONObject series = detailCache().get(id(value)); int seasons = series == null ? 0 : series.optJSONArray("seasons") != null ? series.optJSONArray("seasons").length() : series.optJSONObject("episodes") == null ? 0 : series.optJSONObject("episodes").length(); if (seasons > 0) facts.add(seasons + (seasons == 1 ? " season" : " seasons")); }
        label(canvas, String.join("  ·  ", facts), detailX + 12, y, 20, a.accent, 1225 - detailX, false); y += 30;
        if (!details.optString("cast").isEmpty()) { label(canvas, "Cast: " + details.optString("cast"), detailX + 12, y, 18, MUTED, 1225 - detailX, false); y += 27; }
        if (!details.optString("director").isEmpty()) { label(canvas, "Director: " + details.optString("director"), detailX + 12, y, 18, MUTED, 1225 - detailX, false); y += 27; }
        // The plot fills the space down to y = 325 at 24 units a line, at least two lines, e.g. y
        // = 160 allows (325 - 160) / 24 = 6 lines.
        paragraph(canvas, details.optString("plot", details.optString("description", "Details will appear when supplied by your provider.")), detailX + 12, y, 1200 - detailX, Math.max(2, (int) ((325 - y) / 24)), 20, WHITE, false); }
    void drawPosters(Canvas canvas, float detailX) { label(canvas, TABS[tab] + " · " + entries.size(), detailX + 12, 377, 21, WHITE, 1200 - detailX, true);
        // Up to six posters 178 units apart start at row - 3, so once row reaches 3 the selection
        // stays the fourth poster. The clip hides anything past the right edge.
        float x = detailX + 12; int start = Math.max(0, row - 3); canvas.save(); canvas.clipRect(detailX, 386, 1280, 680);
        for (int i = start; i < Math.min(entries.size(), start + 6); i++) { JSONObject item = entries.get(i); float yy = 398; float xx = x + (i - start) * 178; boolean selected = i == row;
            // Without any poster URL, the title is written across the empty panel instead.
            image(canvas, poster(item), xx, yy, 163, 226, true); if (poster(item).isEmpty()) paragraph(canvas, item.optString("name"), xx + 14, 470, 135, 4, 23, MUTED, true);
            box(canvas, xx, 624, 163, 37, selected && zone == 2 ? a.accent : PANEL); label(canvas, item.optString("name"), xx + 9, 649, 18, selected && zone == 2 ? BG : WHITE, 145, false);
            String rating = item.optString("rating"); if (!rating.isEmpty()) { box(canvas, xx + 7, 592, 46, 25, 0xff154b43); label(canvas, rating, xx + 12, 611, 16, a.accent, 38, true); }
            // The outline is thicker and uses the accent only while the items have focus.
            if (selected) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(zone == 2 ? 3 : 1); p.setColor(zone == 2 ? a.accent : MUTED); canvas.drawRoundRect(xx - 2, 396, xx + 165, 663, 9, 9, p); p.setStyle(Paint.Style.FILL); } }
        canvas.restore(); }
    /**
     * Up to four rows 84 units apart from row - 3, so the selected program sits on the last
     * visible row once row reaches 3.
     */
    void drawPrograms(Canvas canvas, float detailX) { label(canvas, TABS[tab] + " · " + entries.size(), detailX + 12, 312, 21, WHITE, 1200 - detailX, true); int start = Math.max(0, row - 3); long now = System.currentTimeMillis();
        for (int i = start; i < Math.min(entries.size(), start + 4); i++) { JSONObject item = entries.get(i); float yy = 331 + (i - start) * 84;
            boolean selected = i == row; box(canvas, detailX + 6, yy, 1245 - detailX, 77, selected && zone == 2 ? a.theme.row(0xff264c43) : selected ? PANEL : BG);
            label(canvas, item.optString("name"), detailX + 20, yy + 28, 22, selected ? a.accent : WHITE, 855 - detailX, true); label(canvas, SavedPrograms.when(item), detailX + 20, yy + 52, 16, MUTED, 855 - detailX, false);
            // Minutes left round up and never show below 1, e.g. 61 000 ms left gives (61000 +
            // 59999) / 60000 = 2.
            long begin = item.optLong("start"), end = item.optLong("end"); String status = now < begin ? "Upcoming" : now >= end ? "Ended" : Math.max(1, (end - now + 59999) / 60000) + " min left"; label(canvas, status, 900, yy + 53, 15, MUTED, 130, false);
            // The progress fraction is clamped to 0..1 and drawn only while the program is on air.
            if (now >= begin && now < end) { box(canvas, 900, yy + 19, 98, 5, 0xff405650); box(canvas, 900, yy + 19, 98 * Math.max(0, Math.min(1, (float) (now - begin) / (end - begin))), 5, a.accent); }
            image(canvas, poster(item), 1012, yy + 13, 45, 43, false); paragraph(canvas, item.optString("channel"), 1070, yy + 16, 164, 2, 17, WHITE, false); }
    }
    /**
     * Position is saved before leaving. Programs open through SavedPrograms, while movies and
     * shows are flagged as opened from My List.
     */
    void open() { JSONObject value = selected(); if (value == null) return; savePosition(); if (tab < 2) { SavedPrograms.show(a, value); return; } a.openingMyListItem = true; a.openHomeItem(value, false); }
    void remove() { JSONObject value = selected(); if (value == null) return;
        // Each removal path writes to its own store, and reload then refreshes the list and clamps
        // row.
        new AlertDialog.Builder(a).setTitle(value.optString("name")).setItems(new String[]{tab == 1 ? "Remove reminder" : "Remove from My List"}, (d, which) -> {
            if (tab == 0) SavedPrograms.remove(a, value.optString("programId")); else if (tab == 1) new ProgramReminders(a).remove(a, value.optString("id"));
            else { a.favorites.remove(a.key(value)); personal.edit().putStringSet("favorites", new HashSet<>(a.favorites)).apply(); } reload(); }).setNegativeButton("Cancel", null).show(); }
    // Zones: 0 sidebar, 1 list tabs, 2 saved items
    @Override public boolean onKeyDown(int key, KeyEvent event) { if (key == KeyEvent.KEYCODE_BACK) { if (zone > 0) { zone--; savePosition(); invalidate(); return true; } return super.onKeyDown(key, event); }
        // Back was handled above by stepping from items to tabs to sidebar. Arrow keys become a
        // row step dy and a column step dx.
        int dy = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0; int dx = key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
        // In the sidebar, Up and Down move nav and Right enters the tabs. OK on nav 6 enters the
        // tabs, 0 opens search, 7 settings, 5 recordings, and others switch section. In the tab
        // list, Up and Down change tab, Left returns to the sidebar, and Right or OK enters the
        // items only if any exist.
        if (zone == 0) { if (dy != 0) nav = Math.max(0, Math.min(labels.length - 1, nav + dy)); else if (dx > 0) { zone = 1; nav = 6; } else if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER) { if (dx == 0) return super.onKeyDown(key, event); }
            else if (nav == 6) zone = 1; else if (nav == 0) new GlobalSearch(a).show(); else if (nav == 7) a.settings(); else if (nav == 5) a.recordings(); else a.switchSection(SidebarLayout.section(nav)); }
        else if (zone == 1) { if (dy != 0) chooseTab(tab + dy); else if (dx < 0) zone = 0; else if (dx > 0 || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { if (!entries.isEmpty()) zone = 2; } else return super.onKeyDown(key, event); }
        else { if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { if (event.getRepeatCount() == 0) open(); return true; } if (key == KeyEvent.KEYCODE_MENU) { remove(); return true; }
            // In the items, OK opens on the first press only and Menu removes. Programs move with
            // Up and Down and leave with Left. Posters move with Left and Right and leave with Up
            // or with Left on the first item.
            if (tab < 2) { if (dx < 0) zone = 1; else if (dy != 0) row = Math.max(0, Math.min(entries.size() - 1, row + dy)); }
            else if (dy < 0 || dx < 0 && row == 0) zone = 1; else if (dx != 0) row = Math.max(0, Math.min(entries.size() - 1, row + dx)); selectedChanged(); }
        // Every key handled here saves position and redraws, so the stored state always matches
        // the screen.
        savePosition(); invalidate(); return true; }
}
