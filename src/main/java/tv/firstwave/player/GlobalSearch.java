/*
 * Shows a full-screen search dialog. Typing schedules run() 450 ms after the last change, and a
 * scope button or submit runs it at once. run() clears the results, loads any missing catalogue
 * through catalogLoader, and then collect() matches names on the a.io worker and posts the lists
 * back through a.ui. The volatile request counter is bumped by every run and by close(), and stale
 * loader callbacks, worker loops and posted results all compare against it. Recent searches are
 * kept per account and profile, newest first, at most ten.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen search over the Movies, Shows and TV catalogues and the saved full guide. Results
 * are three parallel lists read by SearchResultsView: the item (for "Programs", its channel), its
 * section, and for "Programs" the airing.
 */
final class GlobalSearch {
    /**
     * SCOPES are the values compared with the scope field and section names; SCOPE_LABELS are the
     * button texts at the same indexes.
     */
    static final String[] SCOPES = {"All", "Movies", "Shows", "TV", "Programs"}, SCOPE_LABELS = {"All", "Movies", "Shows", "Live TV", "Guide"};
    /**
     * SECTIONS and KINDS are parallel; index 2, TV with kind "live", is the one collect() also
     * uses to map guide rows to channels.
     */
    static final String[] SECTIONS = {"Movies", "Shows", "TV"}, KINDS = {"vod", "series", "live"};
    /**
     * LIMIT caps matches per section, PROGRAM_LIMIT caps guide matches overall, and HISTORY caps
     * remembered queries.
     */
    static final int LIMIT = 100, PROGRAM_LIMIT = 300, HISTORY = 10;
    final MainActivity a;
    final ArtworkCache art;
    /**
     * results, resultSections and programs grow together and stay the same length; programs holds
     * null for every entry that is not a guide program.
     */
    final List<JSONObject> results = new ArrayList<>(), programs = new ArrayList<>();
    final List<String> resultSections = new ArrayList<>();
    final List<String> history = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable typed = this::run;
    boolean loading, loadFailed;
    /** No speech input in this build, so the empty screen points to the keyboard. */
    boolean voiceAvailable;
    Dialog dialog; EditText input; SearchResultsView view; TextView status;
    final List<Button> scopeButtons = new ArrayList<>();
    /**
     * The worker thread reads request while the UI thread increments it, hence volatile.
     */
    String scope = "All"; volatile int request;

    GlobalSearch(MainActivity a) {
        this.a = a; art = new ArtworkCache(a);
        // A missing or malformed stored history leaves the list empty.
        try { JSONArray saved = new JSONArray(a.prefs.getString(historyKey(), "[]")); for (int i = 0; i < saved.length(); i++) history.add(saved.getString(i)); } catch (Exception ignored) {}
    }

    /**
     * The key includes host, username and active profile, so histories of different accounts or
     * profiles never mix; the demo has its own key.
     */
    String historyKey() { return "searchHistory:" + (a.demo ? "demo" : a.host + ":" + a.username) + ":" + a.profiles.active; }
    List<String> history() { return history; }
    String query() { return input == null ? "" : input.getText().toString().trim(); }

    void remember(String query) {
        // Duplicates are matched without regard to case and the new spelling moves to the front.
        // For example, ["News", "sport"] plus "Sport" gives ["Sport", "News"]; the list is then
        // cut to ten.
        history.removeIf(query::equalsIgnoreCase); history.add(0, query);
        while (history.size() > HISTORY) history.remove(HISTORY);
        a.prefs.edit().putString(historyKey(), new JSONArray(history).toString()).apply();
    }

    void show() {
        dialog = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = a.column(); root.setBackgroundColor(0xff101419); root.setPadding(a.dp(24), a.dp(16), a.dp(24), a.dp(8));
        LinearLayout bar = new LinearLayout(a); bar.setGravity(Gravity.CENTER_VERTICAL); root.addView(bar);
        input = new EditText(a); input.setSingleLine(); input.setTextSize(18); input.setTextColor(PlayerDesign.INK); input.setHintTextColor(0xffa5afb8);
        input.setHint("Search movies, shows, channels and programs"); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(a.dp(14), 0, a.dp(14), 0); input.setBackground(PlayerDesign.surface(0xff1c232a, 0xff475b62));
        input.setOnFocusChangeListener((v, focused) -> input.setBackground(PlayerDesign.surface(0xff1c232a, focused ? a.accent : 0xff475b62)));
        input.setOnEditorActionListener((v, action, event) -> { search(); return true; });
        // Typing searches after a short pause; only a submitted search or an opened result is kept in history.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each edit cancels the pending run and schedules a new one, so a search fires only
            // 450 ms after typing stops.
            public void afterTextChanged(Editable s) { handler.removeCallbacks(typed); handler.postDelayed(typed, 450); }
        });
        bar.addView(input, new LinearLayout.LayoutParams(0, a.dp(44), 1));
        for (int i = 0; i < SCOPES.length; i++) {
            String value = SCOPES[i];
            // Changing scope updates the tick marks and searches again at once, without adding to
            // history.
            Button button = a.button(SCOPE_LABELS[i], () -> { scope = value; labelScopes(); run(); });
            LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(-2, a.dp(44)); place.leftMargin = a.dp(8);
            scopeButtons.add(button); bar.addView(button, place);
        }
        labelScopes();
        status = PlayerDesign.label(a, "", 15, 0xfff0e175); status.setFocusable(true); status.setPadding(a.dp(4), a.dp(6), a.dp(4), a.dp(6));
        status.setOnClickListener(v -> run()); root.addView(status);
        view = new SearchResultsView(this); root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> close());
        // Only one search stays open. The old search's close() clears activeSearch only while it
        // still points at that search, so assigning this one here holds even if the old dismiss
        // callback comes later.
        if (a.activeSearch != null && a.activeSearch.dialog != null) a.activeSearch.dialog.dismiss();
        a.activeSearch = this;
        // changed() draws the empty state before anything has been typed.
        dialog.show(); changed(); input.requestFocus();
    }

    void labelScopes() { for (int i = 0; i < SCOPES.length; i++) scopeButtons.get(i).setText((SCOPES[i].equals(scope) ? "✓ " : "") + SCOPE_LABELS[i]); }

    /** A submitted search: kept in the recent searches, then run. */
    void search() { String query = query(); if (!query.isEmpty()) remember(query); run(); }

    boolean wanted(String section) { return (scope.equals("All") || scope.equals(section)) && XtreamOptions.enabled(a, section); }

    /**
     * Loads any catalogue not in memory yet, then matches on a worker. Each run bumps `request`, so
     * results of an older query or of a closed search are dropped.
     */
    void run() {
        // Cancels any pending debounced run so a typed search does not repeat this one.
        handler.removeCallbacks(typed);
        // After close() the dialog is null, so late scope clicks or debounced calls do nothing.
        if (dialog == null) return;
        // Taking a new request number makes every older loader callback and worker result stale.
        String query = query(); int current = ++request;
        results.clear(); programs.clear(); resultSections.clear(); loadFailed = false;
        // An empty query shows no results and stops here.
        loading = !query.isEmpty(); changed();
        if (!loading) return;
        // Guide matching depends on the TV catalogue being enabled, because program rows are shown
        // under a TV channel.
        boolean guide = (scope.equals("All") || scope.equals("Programs")) && XtreamOptions.enabled(a, "TV");
        Set<String> waiting = new HashSet<>(), failed = new HashSet<>();
        // A section is loaded when it is searched, or when it is TV and guide matching is on,
        // unless it is already in memory. The demo never loads.
        for (String section : SECTIONS) if ((wanted(section) || section.equals("TV") && guide) && !a.demo && !a.catalogs.containsKey(section)) waiting.add(section);
        if (waiting.isEmpty()) { collect(current, query, guide, failed); return; }
        // A copy is iterated because the callbacks remove sections from waiting.
        for (String section : new ArrayList<>(waiting)) a.catalogLoader.load(section, new CatalogLoader.Callback() {
            public void ready(JSONArray[] value) { done(false); }
            public void failed() { done(true); }
            void done(boolean failure) {
                // A stale request, or a section already removed by an earlier callback, is
                // ignored. collect() runs once, when the last pending section reports, with the
                // failures gathered so far.
                if (current != request || !waiting.remove(section)) return;
                if (failure) failed.add(section);
                if (waiting.isEmpty()) collect(current, query, guide, failed);
            }
        });
    }

    void collect(int current, String query, boolean guide, Set<String> failed) {
        Map<String, JSONArray> items = new HashMap<>(); boolean[] match = new boolean[SECTIONS.length];
        // The item arrays and per-section match flags are captured on the UI thread before the
        // work moves to the worker.
        for (int s = 0; s < SECTIONS.length; s++) { JSONArray[] pair = a.catalogs.get(SECTIONS[s]); match[s] = wanted(SECTIONS[s]);
            if (pair != null && pair.length > 1 && pair[1] != null) items.put(SECTIONS[s], pair[1]); }
        a.io.execute(() -> {
            List<JSONObject> found = new ArrayList<>(), airings = new ArrayList<>(); List<String> sections = new ArrayList<>();
            String needle = query.toLowerCase(Locale.ROOT);
            Map<String, JSONObject> byGuideId = new HashMap<>(); int shown = 0;
            for (int s = 0; s < SECTIONS.length; s++) {
                JSONArray source = items.get(SECTIONS[s]); int count = 0;
                // With guide matching on, TV items are still walked to build the channel map even
                // when TV names are not matched.
                if (source == null || !match[s] && !(s == 2 && guide)) continue;
                for (int i = 0; i < source.length(); i++) {
                    JSONObject item = source.optJSONObject(i);
                    // Checked for every item, so a newer query or a closed search stops this scan
                    // early.
                    if (current != request) return;
                    // Items rejected by a.allowed and hidden channels are left out of both the
                    // results and the guide mapping.
                    if (item == null || !a.allowed(KINDS[s], item) || s == 2 && a.channelControls.hidden(item)) continue;
                    // putIfAbsent keeps the first visible channel for each epg_channel_id.
                    if (s == 2 && !item.optString("epg_channel_id").isEmpty()) byGuideId.putIfAbsent(item.optString("epg_channel_id"), item);
                    // Name matching is a case-insensitive substring test; each section stops
                    // adding after LIMIT matches but keeps scanning for the channel map.
                    if (!match[s] || count >= LIMIT || !item.optString("name").toLowerCase(Locale.ROOT).contains(needle)) continue;
                    // A copy tagged with _kind is stored, so the shared catalogue object is left
                    // unchanged.
                    try { found.add(new JSONObject(item.toString()).put("_kind", KINDS[s])); sections.add(SECTIONS[s]); airings.add(null); count++; } catch (Exception ignored) {}
                }
            }
            // Guide rows name their XMLTV channel; each is shown under the first visible channel with that epg_channel_id.
            if (guide) for (JSONObject program : a.fullEpg.search(query)) {
                // A guide row whose channel has no visible match in the TV catalogue is skipped
                // and does not count toward PROGRAM_LIMIT.
                JSONObject channel = byGuideId.get(program.optString("channel"));
                if (channel == null) continue;
                // The stop time is copied into "end", which program() and time() read.
                try { program.put("end", program.optLong("stop")); } catch (Exception ignored) {}
                found.add(channel); sections.add("Programs"); airings.add(program);
                if (++shown >= PROGRAM_LIMIT) break;
            }
            a.ui(() -> {
                // Results arriving after a newer query or after close are dropped.
                if (current != request || dialog == null) return;
                results.addAll(found); resultSections.addAll(sections); programs.addAll(airings);
                // Any failed section sets loadFailed, which shows the retry row.
                loading = false; loadFailed = !failed.isEmpty(); changed();
            });
        });
    }

    void changed() {
        if (view == null) return;
        // The status row is clickable and calls run(), so selecting the failure message retries
        // the same query.
        status.setText(loadFailed ? "Some sources could not load. Select here to try again." : "");
        status.setVisibility(loadFailed ? TextView.VISIBLE : TextView.GONE);
        view.changed();
    }

    /** Movies and shows open in their library, channels in Live TV; a guide program offers a choice. */
    void open(int index) {
        // An out-of-range index is ignored.
        if (index < 0 || index >= results.size()) return;
        // Opening a result counts as using the query, so it is remembered as a submitted search
        // is.
        String query = query(); if (!query.isEmpty()) remember(query);
        JSONObject item = results.get(index); String section = resultSections.get(index);
        // A guide program opens its own choice dialog and the search stays open behind it.
        if (section.equals("Programs")) { program(item, programs.get(index)); return; }
        leave();
        // The search is closed before navigating; channels open in Live TV, everything else
        // through openHomeItem.
        if (section.equals("TV")) a.openLiveChannel(item); else a.openHomeItem(item, false);
    }

    void program(JSONObject channel, JSONObject program) {
        JSONObject entry = new JSONObject();
        try {
            // programId joins stream_id and start, e.g. stream 42 starting at 5000 gives
            // "42:5000". A failed put leaves the entry partly filled rather than aborting.
            entry.put("name", program.optString("title")).put("channel", channel.optString("name")).put("start", program.optLong("start"))
                    .put("end", program.optLong("end")).put("description", program.optString("description")).put("stream_id", channel.optString("stream_id"))
                    .put("stream_icon", channel.optString("stream_icon")).put("programId", channel.optString("stream_id") + ":" + program.optLong("start"));
        } catch (Exception ignored) {}
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        labels.add("Watch " + channel.optString("name")); actions.add(() -> { leave(); a.openLiveChannel(channel); });
        labels.add("Add to My list"); actions.add(() -> SavedPrograms.save(a, entry));
        // Reminders and recordings are offered only when start is later than
        // System.currentTimeMillis().
        if (program.optLong("start") > System.currentTimeMillis()) { labels.add("Set reminder"); actions.add(() -> ProgramReminders.add(a, entry)); }
        // Recording is also left out in the demo.
        if (program.optLong("start") > System.currentTimeMillis() && !a.demo) { labels.add("Record"); actions.add(() -> new RecordingSchedule(a).schedule(a, channel, program)); }
        new AlertDialog.Builder(a).setTitle(program.optString("title"))
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run()).setNegativeButton("Cancel", null).show();
    }

    String time(JSONObject program) {
        // "end" falls back to "stop" for rows that never went through collect().
        boolean hours24 = DateFormat.is24HourFormat(a); long start = program.optLong("start"), end = program.optLong("end", program.optLong("stop"));
        return DateFormat.format(hours24 ? "EEE, MMM d · HH:mm" : "EEE, MMM d · h:mm a", start) + " – " + DateFormat.format(hours24 ? "HH:mm" : "h:mm a", end);
    }

    void leave() { if (dialog != null) dialog.dismiss(); }

    void close() {
        // Bumping request discards any worker still running; the debounce is cancelled, artwork
        // released and dialog cleared so run() returns early.
        request++; handler.removeCallbacksAndMessages(null); art.close(); dialog = null;
        if (a.activeSearch == this) a.activeSearch = null;
    }
}
