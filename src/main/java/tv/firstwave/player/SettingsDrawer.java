/*
 * Builds and runs the side settings drawer as a dialog that slides in from the right and redraws a
 * single scrolling column for each page. Each page method calls title() to clear the column and
 * reset per-page state, adds rows through action(), setting(), toggle() and note(), then calls
 * focus() (directly or through back()) to restore the remembered row. The Back key runs
 * parentPage, so each page sets it to the page that should come back. Focus memory is shared
 * through page, rowKeys and focusedRows, and an idle timer and a one-second EPG status ticker both
 * stop when the drawer closes.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SettingsDrawer extends Dialog {
    /**
     * Fixed text and icon colors shared by every page and by SettingsIcon.
     */
    static final int MINT = 0xff66e6cb, WHITE = 0xffe8eded, MUTED = 0xffa9b3b2, INK = 0xff10171b;
    /**
     * Panel and row fill colors start with these values and are replaced by applyAppearance() from
     * the activity theme; tint holds the accent used for focused rows.
     */
    int PANEL = 0xff1b252c, ROW = 0xff263139, tint;

    final MainActivity a;
    final boolean recordingsOnly;
    /**
     * parentPage is what Back runs (null means Back closes the drawer); sourceParent records which
     * page opened EPG sources so that page can return there.
     */
    LinearLayout panel, body; ScrollView scroll; TextView brand, remoteHelp; Runnable parentPage, sourceParent;
    /**
     * closing guards against a second dismiss animation; restoringFocus stops focus changes from
     * overwriting remembered rows while a page is being rebuilt; parentUnlocked is set once the
     * parent PIN is accepted, and nothing here resets it.
     */
    boolean closing, parentUnlocked, restoringFocus;
    RecordingScreen recordingScreen;
    XtreamParameters xtreamParameters;
    String recordingFocusId = "";

    SettingsDrawer(MainActivity activity, boolean recordings) {
        // Colors are read from the activity before any view exists; applyAppearance() skips panel
        // and brand while they are still null.
        super(activity); a = activity; tint = activity.accent; recordingsOnly = recordings; applyAppearance();
    }

    SettingsDrawer(MainActivity activity) { this(activity, false); }

    @Override protected void onCreate(Bundle s) {
        // Takes the title bar away and makes the window transparent, so only the panel built below
        // shows against the dimmed app.
        super.onCreate(s); requestWindowFeature(Window.FEATURE_NO_TITLE); getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Pins the window to the right edge; window animations are turned off because show() and
        // dismiss() slide the panel themselves.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); getWindow().setDimAmount(.35f); getWindow().setGravity(Gravity.RIGHT);
        getWindow().setWindowAnimations(0); panel = a.column(); panel.setBackgroundColor(PANEL);
        panel.setPadding(scale(24), scale(26), scale(24), scale(18));
        brand = new TextView(a); brand.setText(recordingsOnly ? "SIDEKICK PLAYER  /  RECORDINGS" : "SIDEKICK PLAYER  /  SETTINGS"); textStyle(brand, 13, tint); brand.setLetterSpacing(.12f);
        brand.setPadding(scale(8), 0, 0, scale(16)); panel.addView(brand);
        body = a.column(); scroll = new ScrollView(a); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); scroll.addView(body);
        // Height 0 with weight 1 lets the scroll view take all the space left between the brand
        // line and the remote help line, which stays pinned at the bottom.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); remoteHelp = new TextView(a);
        textStyle(remoteHelp, 13, MUTED); remoteHelp.setPadding(scale(8), scale(14), 0, 0); panel.addView(remoteHelp);
        // The first page is built here, so the body exists before show() sizes and animates the
        // window.
        setContentView(panel); home();
    }

    @Override public void onBackPressed() {
        // Back counts as activity for the idle timer before it either returns to the parent page
        // or closes the drawer.
        idle.interacted();
        if (parentPage != null) parentPage.run(); else super.onBackPressed();
    }

    /**
     * Called first by every page builder: it clears the body and leaves the new heading at child
     * 0, which focus() later skips.
     */
    void title(String text) {
        // Any open Xtream parameters editor is cancelled unless the page being built is its own
        // page, so that page keeps it.
        if (xtreamParameters != null && !text.equals("Xtream Codes parameters")) { xtreamParameters.cancel(); xtreamParameters = null; }
        // Saves the focused row of the page being left before page changes, and stops the status
        // ticker because its TextView is about to be removed.
        rememberFocus(); epgStatusTimer.removeCallbacks(statusTick); epgStatus = null;
        if (recordingScreen != null) { recordingScreen.close(); recordingScreen = null; }
        // Back defaults to home; pages that sit deeper set parentPage again after this call.
        // restoringFocus stays true until focus() runs, so focus events during the rebuild are not
        // recorded.
        parentPage = this::home; restoringFocus = true; page = text; body.animate().cancel(); body.setAlpha(1); body.removeAllViews(); rowKeys.clear();
        TextView h = new TextView(a); h.setText(text); textStyle(h, 30, WHITE);
        h.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        h.setPadding(scale(8), scale(2), scale(8), scale(16)); body.addView(h); scroll.scrollTo(0, 0);
    }

    // Strips the check mark, the detail line and any " · " suffix so a row keeps the same key.
    static String rowKey(String text) {
        // The check prefix is three characters long. For example "✓  Normal · show the whole
        // picture" becomes "Normal", and "Profiles\nAdult" becomes "Profiles".
        if (text.startsWith("✓  ")) text = text.substring(3); int cut = text.indexOf('\n');
        if (cut >= 0) text = text.substring(0, cut);
        int variable = text.indexOf(" · "); return variable >= 0 ? text.substring(0, variable) : text;
    }

    /**
     * Does nothing while a rebuild is still in progress, because the focused view may then belong
     * to the page that is being built.
     */
    void rememberFocus() {
        if (body == null || restoringFocus) return;
        // Only views registered in rowKeys count, so a focused view that is not a row leaves the
        // stored row unchanged.
        View focused = body.findFocus(); String row = rowKeys.get(focused); if (row != null) focusedRows.put(page, row);
    }

    void section(String text) {
        TextView h = new TextView(a); h.setText(text); textStyle(h, 14, MUTED);
        h.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Section headers are not focusable, so focus() and D-pad movement pass over them.
        h.setPadding(scale(8), scale(14), scale(8), scale(10)); h.setFocusable(false); body.addView(h);
    }

    /**
     * The value goes on a second line, which action() draws smaller and which rowKey() removes, so
     * the remembered row survives a change of value.
     */
    void setting(String label, String value, Runnable r) { action(label + "\n" + value, r); }

    /**
     * Adds one focusable row whose key comes from rowKey(text); the page name is captured now
     * because page changes when the click runs r.
     */
    void action(String text, Runnable r) {
        // Rows labelled "Back to ..." are dropped and never added; returning is left to the Back
        // key through parentPage.
        if (text.startsWith("Back to ")) return;
        String memoryPage = page, key = rowKey(text);
        Button b = new Button(a); b.setFocusable(true); b.setFocusableInTouchMode(true);
        b.setStateListAnimator(null); b.setElevation(0); b.setAllCaps(false); b.setGravity(Gravity.CENTER_VERTICAL);
        b.setMinHeight(0); b.setMinimumHeight(0); b.setMaxLines(3); b.setEllipsize(TextUtils.TruncateAt.END);
        b.setIncludeFontPadding(false);
        textStyle(b, 18, WHITE); SpannableString labelText = new SpannableString(text);
        int detail = text.indexOf('\n');
        // Everything after the first newline is shrunk to 83%, so a setting's value reads as a
        // smaller detail line under its label.
        if (detail >= 0) labelText.setSpan(new RelativeSizeSpan(.83f), detail + 1, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setText(labelText);
        b.setLineSpacing(scale(3), 1);
        b.setPadding(scale(16), scale(13), scale(14), scale(13)); b.setBackground(tile(ROW));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = scale(6); b.setLayoutParams(p); b.setMinimumHeight(scale(58));
        // The icon is chosen by row key; keys without a specific shape get a chevron.
        SettingsIcon icon = new SettingsIcon(key);
        icon.setBounds(0, 0, scale(20), scale(20)); b.setCompoundDrawables(icon, null, null, null);
        b.setCompoundDrawablePadding(scale(12)); rowKeys.put(b, key);
        b.setOnFocusChangeListener((v, has) -> {
            // A focused row is filled with the accent and uses dark text and icon; an unfocused
            // row goes back to the row color.
            b.setBackground(tile(has ? tint : ROW)); b.setTextColor(has ? INK : WHITE);
            icon.color = has ? INK : MUTED; icon.invalidateSelf();
            // Focus landing here during a rebuild is not stored, so the row restored by focus() is
            // not replaced by whichever view took focus first.
            if (has && !restoringFocus) focusedRows.put(memoryPage, key);
        });
        // The row is stored before r runs, because r usually rebuilds the page or opens a new one.
        b.setOnClickListener(v -> { b.requestFocus(); focusedRows.put(memoryPage, key); r.run(); });
        body.addView(b);
    }

    /**
     * Adds a switch bound to a boolean preference that starts at fallback when unset; every change
     * is written at once, and some keys also trigger the side effects below.
     */
    void toggle(String label, String preference, boolean fallback) {
        Switch s = new Switch(a); s.setText(label); s.setTextColor(Color.WHITE); s.setTextSize(16);
        s.setPadding(a.dp(12), a.dp(16), a.dp(12), a.dp(16)); s.setChecked(a.prefs.getBoolean(preference, fallback));
        s.setOnCheckedChangeListener((v, checked) -> {
            a.prefs.edit().putBoolean(preference, checked).apply();
            if (preference.equals("playlistEnabled")) {
                // Turning the playlist on or off stops any playback, then rebuilds the activity
                // shell and reloads its current section.
                if (a.playing) a.stopPlayback(); a.shell(); a.loadSection();
            }
            if (preference.equals("liveCaptionsEnabled")) applyLiveLanguages();
            if (preference.equals("epgDescriptions")) resetEpg(true);
            if (preference.equals("xmltvEnabled")) {
                FullEpg epg = a.fullEpg;
                // Turning the XMLTV guide on starts a forced update; turning it off only
                // increments the guide's revision counter. In both cases an open guide is told to
                // invalidate its EPG.
                if (checked) epg.update(true);
                else epg.revision++;
                if (a.guide != null) a.guide.invalidateEpg();
            }
        }); styleToggle(s); body.addView(s);
    }

    /**
     * Picks one of four home layouts: a short mobile menu, a reduced menu for a locked child
     * profile, the recordings view, or the full settings list.
     */
    void home() {
        if (a instanceof MobileActivity) {
            // parentPage is cleared after title() so that Back on the home page closes the drawer.
            title("Settings"); parentPage = null; action("Provider account", () -> xtream(this::home));
            action("App access", () -> a.appAccess.settings(this));
            action("Close", this::dismiss); focus(); return;
        }
        // A child profile sees only a few rows until the parent PIN is entered; recordingsOnly
        // drawers skip this check.
        if (a.profiles.child() && !parentUnlocked && !recordingsOnly) {
            title("Settings"); parentPage = null;
            setting("Profiles", a.profiles.name(), () -> a.profiles.screen(this));
            action(a.getString(R.string.appearance_title), this::appearance);
            action("Fix playback", this::playbackHelp);
            // Once the parent flow succeeds, the drawer is marked unlocked and home is rebuilt,
            // which then shows the full list.
            action("Parent settings", () -> a.profiles.parent(() -> { parentUnlocked = true; home(); }));
            focus(); return;
        }
        if (recordingsOnly) { recordings(); return; }
        title("Settings"); parentPage = null;
        section("Your experience");
        setting("Profiles", a.profiles.name(), () -> a.profiles.screen(this));
        action("General", this::general); action(a.getString(R.string.appearance_title), this::appearance);
        action("Playback", this::playback);

        section("Library & guide");
        action("Playlists", this::playlists); action("EPG", this::epg);
        action("Channel management", this::channels);
        action("Library preparation", () -> a.preparation.settings(this));
        action("Viewing history", () -> { title("Viewing history");
            note("Your last 30 successfully played channels appear in Recently watched. History is separate for each profile and account on this device.");
            action("Clear recent channels", () -> new AlertDialog.Builder(a).setTitle("Clear recent channels?")
                    .setMessage("This clears the current profile’s channel history for this account.").setNegativeButton("Cancel", null)
                    .setPositiveButton("Clear", (d, w) -> { a.prefs.edit().remove(a.historyKey()).apply();
                        // The open guide is re-filtered only when its selected category is the
                        // recent-channels list, so it drops the cleared entries.
                        if (a.guide != null && a.guide.catIds.get(a.guide.catIndex).equals("@recent")) a.guide.filter();
                        Toast.makeText(a, "Recent channels cleared", Toast.LENGTH_SHORT).show(); }).show());
            focus(); });

        section("Account & family");
        action("Parental controls", this::parental);
        if (a.appAccess.required()) action("App access", () -> a.appAccess.settings(this));
        action("Saved login", () -> { title("Saved login");
            note(a.activePlaylistId.isEmpty() && !a.credentials.hasSaved()
                    ? "To remember your account, select Remember me the next time you sign in."
                    : "Your account is remembered securely on this Fire TV.");
            action("Forget saved login", () -> {
                // Recording schedule entries for this owner are forgotten before the login is
                // removed, and this happens even if the removal below fails.
                new RecordingSchedule(a).forgetOwner(RecordingStore.owner(a));
                // The direct sign-in uses the credentials store when no playlist is active;
                // otherwise the active playlist's saved account is removed. On failure a toast is
                // shown and the page stays put.
                try { if (a.activePlaylistId.isEmpty()) a.credentials.clear(); else a.playlistManager.store.remove(a.activePlaylistId); }
                catch (Exception e) { Toast.makeText(a, "Could not remove saved login", Toast.LENGTH_LONG).show(); return; }
                Toast.makeText(a, "Saved login removed. This session stays signed in.", Toast.LENGTH_LONG).show(); home(); });
            focus(); });

        section("Support & device");
        action("Fix playback", this::playbackHelp);
        action("App updates", () -> AppUpdates.settings(this));
        action("About", () -> { title("Sidekick Player"); note("1.0.7-preview\n\nBranding and the provider DNS are controlled by your administrator. Provider access follows the current administration settings.\n\nRemembered accounts are encrypted on this device. Sign out removes the saved login."); focus(); });
        action("Sign out", () -> new AlertDialog.Builder(a).setTitle("Sign out?")
                .setMessage("This removes the remembered login on this Fire TV.").setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", (d, w) -> { dismiss(); a.signOut(); }).show());
        // focus() runs after every row exists, so it can find the remembered row or fall back to
        // the first focusable one.
        action("↶  Close", this::dismiss); focus();
    }

    /**
     * Copies the activity's current accent and theme colors and repaints the views that exist
     * already; rows built later pick the new colors up through tile() and tint.
     */
    void applyAppearance() {
        tint = a.accent; PANEL = a.theme.panel; ROW = a.theme.row;
        if (panel != null) panel.setBackgroundColor(PANEL);
        if (brand != null) brand.setTextColor(tint);
    }

    /**
     * Adds a non-focusable sample tile painted with the activity background and accent so the
     * effect of a color choice shows at once.
     */
    void appearancePreview() {
        LinearLayout preview = a.column(); preview.setPadding(scale(18), scale(12), scale(18), scale(12));
        preview.setBackground(tile(a.bg)); TextView sample = new TextView(a);
        sample.setText(R.string.appearance_preview); textStyle(sample, 22, WHITE); preview.addView(sample);
        TextView accent = new TextView(a); accent.setText(R.string.appearance_preview_detail);
        textStyle(accent, 14, a.accent); preview.addView(accent);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, scale(84)); p.bottomMargin = scale(10);
        body.addView(preview, p);
    }

    void appearance() {
        title(a.getString(R.string.appearance_title)); parentPage = this::home; appearancePreview();
        note(a.getString(R.string.appearance_saved));
        action(a.getString(R.string.appearance_setting, a.getString(R.string.appearance_background),
                a.getString(a.theme.label)), this::backgrounds);
        action(a.getString(R.string.appearance_setting, a.getString(R.string.appearance_highlight),
                a.getString(Appearance.highlight(a.prefs).label)), this::highlights);
        focus();
    }

    /**
     * Must be called right after action() because it decorates the last child of the body: it tags
     * the row with the option id, marks it selected, and swaps its icon for a color swatch.
     */
    void colorSwatch(int color, String value, boolean current) {
        Button row = (Button) body.getChildAt(body.getChildCount() - 1); row.setTag(value); row.setSelected(current);
        // The muted outline keeps the swatch visible when its fill is close to the row color.
        GradientDrawable swatch = tile(color); swatch.setStroke(scale(2), MUTED);
        swatch.setBounds(0, 0, scale(24), scale(24));
        row.setCompoundDrawables(swatch, null, null, null);
    }

    void backgrounds() {
        title(a.getString(R.string.appearance_background)); parentPage = this::appearance; appearancePreview();
        note(a.getString(R.string.appearance_note));
        // Each theme gets a row; the current one is labelled with the selected form of its name.
        for (Appearance.Theme t : Appearance.THEMES) { boolean current = t == a.theme; String label = a.getString(t.label);
            action(current ? a.getString(R.string.appearance_selected, label) : label, () -> {
                // Saves the theme, applies it to the activity and to this drawer, stores the
                // selected label as the remembered row, then rebuilds so that the check mark and
                // focus move to the new choice.
                a.prefs.edit().putString("backgroundTheme", t.id).apply(); a.applyAppearance();
                applyAppearance(); focusedRows.put(a.getString(R.string.appearance_background),
                        a.getString(R.string.appearance_selected, label)); backgrounds(); });
            colorSwatch(t.background, t.id, current); }
        focus();
    }

    void highlights() {
        title(a.getString(R.string.appearance_highlight)); parentPage = this::appearance; appearancePreview();
        // The selected highlight is read once from preferences so that each option can be compared
        // with it.
        note(a.getString(R.string.highlight_note)); Appearance.Highlight selected = Appearance.highlight(a.prefs);
        for (Appearance.Highlight h : Appearance.HIGHLIGHTS) { boolean current = h == selected;
            String label = a.getString(h.label);
            action(current ? a.getString(R.string.appearance_selected, label) : label, () -> {
                a.prefs.edit().putString("highlightColor", h.id).apply(); a.applyAppearance();
                applyAppearance(); focusedRows.put(a.getString(R.string.appearance_highlight),
                        a.getString(R.string.appearance_selected, label)); highlights(); });
            // The first highlight option shows the default accent from the configuration instead
            // of its own color.
            colorSwatch(h == Appearance.HIGHLIGHTS[0] ? Appearance.defaultAccent(a.config) : h.color, h.id, current); }
        focus();
    }

    void xtream() { xtream(this::playlist); }

    void xtream(Runnable returnTo) {
        // The editor opens only if the drawer is still open and not closing when the gated
        // callback runs.
        a.channelControls.gate(() -> { if (!closing && isShowing()) { xtreamParameters = new XtreamParameters(this, returnTo);
            xtreamParameters.show(); } });
    }

    void playback() {
        title("Playback");
        action("Live TV player", () -> playerSettings(true));
        action("Movies & Shows player", () -> playerSettings(false));
        note("Each player keeps its own picture and language preferences for this profile.");
        focus();
    }

    /**
     * Live and on-demand playback keep separate settings, and the picture mode key differs between
     * them.
     */
    void playerSettings(boolean live) {
        title(live ? "Live TV player" : "Movies & Shows player"); parentPage = this::playback;
        if (live) {
            // Demo, M3U and username-less sessions get a plain MPEG-TS switch; Xtream accounts
            // show the output format and edit it in the Xtream parameters editor, which returns to
            // this page.
            if (a.demo || a.isM3u() || a.username.isEmpty()) {
                toggle("Prefer MPEG-TS for live TV", "liveTs", false);
            } else {
                setting("Output format", XtreamOptions.preferTransportStream(a) ? "MPEG-TS" : "HLS",
                        () -> xtream(() -> playerSettings(true)));
            }
            toggle("Closed captions", "liveCaptionsEnabled", false);
            note("Channel switching, current/next program information and live channel options. Catch-up is available when supported by your provider.");
        } else {
            toggle("Automatically play next episode", "autoNextEpisode", false);
            note("Resume, rewind, fast-forward, playback speed and episode controls. Captions start off for each movie or episode.");
        }
        action("Preferred languages", () -> playbackLanguages(live));
        String preference = live ? "livePictureMode" : "pictureMode";
        String[] names={"Normal · show the whole picture", "Stretch · fill the screen", "Zoom · crop to fill"};
        // Stored mode values line up with names by index: Normal saves 0, Stretch 3 and Zoom 4.
        // The row whose value matches the preference (0 when unset) gets the check prefix.
        int[] values={0, 3, 4};
        for (int i = 0; i < 3; i++) {
            int value = values[i]; String label = (a.prefs.getInt(preference, 0) == value ? "✓  " : "") + names[i];
            // After saving, the activity reapplies playback preferences and the page is rebuilt to
            // move the check mark.
            action(label, () -> { a.prefs.edit().putInt(preference, value).apply();
                a.applyPlaybackPreferences(); playerSettings(live); });
        }
        focus();
    }

    /**
     * Only the guide's preview player is updated, and only when both exist; other players are not
     * touched here.
     */
    void applyLiveLanguages() {
        if (a.guide != null && a.guide.preview != null) {
            a.guide.preview.setTrackSelectionParameters(PlaybackLanguages.applyLive(a.prefs,
                    a.guide.preview.getTrackSelectionParameters()));
        }
    }

    void playbackLanguages() { playbackLanguages(false); }

    void playbackLanguages(boolean live) {
        // Back returns to the player settings of the same kind, live or on-demand.
        title(live ? "Live TV languages" : "Movies & Shows languages"); parentPage = () -> playerSettings(live);
        setting("Audio", PlaybackLanguages.label(a.prefs,
                        live ? "preferredLiveAudioLanguage" : "preferredAudioLanguage"),
                () -> PlaybackLanguages.choose(this, false, live));
        setting("Subtitles", PlaybackLanguages.label(a.prefs,
                        live ? "preferredLiveSubtitleLanguage" : "preferredSubtitleLanguage"),
                () -> PlaybackLanguages.choose(this, true, live));
        note(live
                ? "Used when the channel supplies the selected language. Turn Closed captions on in Live TV player settings to show subtitles."
                : "Used when opening a movie or episode, when that language is provided. Captions still start off; turn them on in the player when wanted.");
        focus();
    }

    void playbackHelp() {
        title("Fix playback");
        PlaybackHelp.Problem problem = a.lastPlaybackProblem;
        if (problem != null) {
            note(problem.title + "\n\n" + problem.advice);
            if (!"https://reports.example/player".isEmpty()) action("Send playback report",
                    () -> PlaybackHelp.confirmReport(a, problem, () -> {}));
        } else {
            note("Try another channel or title. If every stream fails, check your network connection and provider subscription. A report becomes available after a playback error.");
        }
        action("Check for service updates", () -> {
            a.remoteConfig.retry();
            Toast.makeText(a, "Checking service settings…", Toast.LENGTH_SHORT).show();
        });
        note("Only reports you choose to send reach your administrator. Provider passwords, stream addresses and viewing titles are excluded.");
        focus();
    }

    /**
     * In a recordings-only drawer Back closes it; otherwise title() has already set Back to return
     * home.
     */
    void recordings() { title("Recordings"); if (recordingsOnly) parentPage = null;
        action("Scheduled recordings", () -> RecordingSchedule.screen(this));
        // The recording screen is created after focus() has run for the static row, with an empty
        // id.
        focus(); recordingScreen = new RecordingScreen(this, ""); recordingScreen.show(); }

    /**
     * Opens one recording by its id; Back returns to the list.
     */
    void recording(JSONObject recording) { title(recording.optString("name")); parentPage = this::recordings;
        recordingScreen = new RecordingScreen(this, recording.optString("id")); recordingScreen.show(); }

    /**
     * Notes are plain, non-focusable text that focus() skips because TextView is not focusable by
     * default.
     */
    void note(String text) { TextView t = new TextView(a); t.setText(text);
        textStyle(t, 16, MUTED); t.setLineSpacing(scale(3), 1);
        t.setPadding(scale(8), scale(8), scale(8), scale(14)); body.addView(t); }

    /**
     * Rebuilds nothing; it only restores focus and the help line for the page just built.
     */
    void back() { focus(); }

    /**
     * Opens a one-line text editor prefilled from the preference, or empty when it is unset.
     */
    void edit(String title, String key, Runnable after) {
        EditText e = new EditText(a); e.setSingleLine(); e.setText(a.prefs.getString(key, ""));
        new AlertDialog.Builder(a).setTitle(title).setView(e).setPositiveButton("Save", (d, w) -> {
            String value = e.getText().toString().trim();
            // The value is trimmed first; one containing a carriage return or line feed, or longer
            // than 256 characters, is refused with a toast and not saved.
            if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.length() > 256) {
                Toast.makeText(a, "Enter a value under 256 characters", Toast.LENGTH_SHORT).show(); return;
            }
            a.prefs.edit().putString(key, value).apply(); after.run();
        }).setNegativeButton("Cancel", null).show();
    }

    void interval(String title, String key, Runnable after) {
        String[] names = {"1 hour", "6 hours", "12 hours", "24 hours"}; int[] values = {1, 6, 12, 24};
        // The chosen index w maps to hours through values, so picking "6 hours" stores 6.
        new AlertDialog.Builder(a).setTitle(title).setItems(names, (d, w) -> { a.prefs.edit().putInt(key, values[w]).apply(); after.run(); }).show();
    }

    void parental() {
        title("Parental controls");
        // The switch only reflects whether a PIN exists; clicks go through the PIN flows instead
        // of changing the state directly.
        Switch toggle = new Switch(a); toggle.setText(R.string.ui_parental_controls); toggle.setTextColor(Color.WHITE);
        toggle.setPadding(12, 24, 12, 24); toggle.setChecked(a.channelControls.hasPin());
        toggle.setOnClickListener(view -> {
            // The check state is reset at once to the current PIN state; the setup or disable flow
            // rebuilds this page when it finishes.
            toggle.setChecked(a.channelControls.hasPin());
            if (a.channelControls.hasPin()) a.channelControls.disableParentalControls(this::parental);
            else a.channelControls.setup(this::parental);
        }); styleToggle(toggle); body.addView(toggle);
        // The note is chosen in order: child profiles present, then PIN set, then off.
        note(a.profiles.hasChildren() ? "On · Child profiles use this PIN. Delete child profiles before turning off parental controls."
                : a.channelControls.hasPin()
                ? "On · Turning off requires your current PIN and removes live-channel locks."
                : "Off · Turn on to create a PIN, then lock channels from the TV menu.");
        back();
    }

    void channels() {
        // The whole page is built inside the gate, so nothing appears until that callback runs.
        a.channelControls.gate(() -> {
            title("Channel management");
            action("Restore hidden channels", () -> {
                // Removing the scoped preference key brings back every hidden channel for the
                // current scope at once.
                a.prefs.edit().remove(a.channelControls.scope("hidden")).apply();
                refreshGuide();
            });
            action("Restore hidden categories", () -> {
                a.prefs.edit().remove(a.channelControls.scope("hiddenGroups")).apply();
                refreshGuide();
            });
            note("Arrange favorites or lock a channel using TV → Menu → Manage channel.");
            back();
        });
    }

    /**
     * The activity redraws only when the guide exists; the toast appears either way.
     */
    void refreshGuide() {
        if (a.guide != null) a.render();
        Toast.makeText(a, "Channels restored", Toast.LENGTH_SHORT).show();
    }

    void connection() { title("Service connection");
        // The DNS version is the configured dnsRevision; when it is missing it falls back to 0
        // with no server URL and 1 otherwise.
        note((a.managedOnly() ? "Managed DNS only · Username/password sign-in" : "Managed DNS and own-provider playlists") + "\n\nDNS version " + a.config.optLong("dnsRevision", a.config.optString("serverUrl").isEmpty() ? 0 : 1) +
                "\n\nYour provider address is supplied by your administrator. DNS changes apply after playback stops and the new address accepts your saved login.");
        action("Check for service updates", () -> { a.remoteConfig.retry(); Toast.makeText(a, "Checking service settings…", Toast.LENGTH_SHORT).show(); });
        focus(); }

    void general() { title("General"); section("Startup");
        // The dialog marks Live TV as index 0 and Home as index 1, following the startOnHome
        // preference.
        setting("Start screen", a.prefs.getBoolean("startOnHome", false) ? "Home" : "Live TV", () ->
                new AlertDialog.Builder(a).setTitle("Open Sidekick to").setSingleChoiceItems(new String[]{"Live TV", "Home"},
                        a.prefs.getBoolean("startOnHome", false) ? 1 : 0, (d, w) -> {
                            // Choosing a start screen also turns the last-channel option off, then
                            // the page is rebuilt to show the new value.
                            a.prefs.edit().putBoolean("startOnHome", w == 1).putBoolean("startLastChannel", false).apply(); d.dismiss(); general();
                        }).setNegativeButton("Cancel", null).show());
        toggle("Turn on last channel on app start", "startLastChannel", false);
        section("Navigation"); toggle("Confirm exit by second press Back", "confirmExit", true);
        section("Data & connection"); setting("User-Agent", a.prefs.getString("userAgent", "Default"), () -> edit("User-Agent", "userAgent", this::general));
        // Restore closes the drawer before handing over to the activity's import flow.
        action("Back up data", a::exportBackup); action("Restore backup", () -> { dismiss(); a.importBackup(); }); back(); }

    /**
     * When a playlist is active, returns its saved account name; otherwise, or when the lookup
     * fails or finds no match, falls back to the stored playlist name, then the configuration
     * name, then "Sidekick Player".
     */
    String playlistName() {
        if (!a.activePlaylistId.isEmpty()) try {
            for (int index = 0; index < a.playlistManager.store.accounts().length(); index++) {
                JSONObject account = a.playlistManager.store.accounts().getJSONObject(index);
                if (a.activePlaylistId.equals(account.optString("id"))) return account.optString("name");
            }
        } catch (Exception ignored) { }
        return a.prefs.getString("playlistName", a.config.optString("name", "Sidekick Player"));
    }

    void playlists() { title("Playlists");
        // Managed-only sessions see a single update action instead of the saved playlist list; the
        // DNS version falls back to 0 with no host and 1 otherwise.
        if (a.managedOnly()) { note("Only your administrator’s provider DNS is available. DNS version " + a.config.optLong("dnsRevision", a.host.isEmpty() ? 0 : 1));
            action("Update managed playlist", () -> { dismiss(); a.refreshPlaylists(); }); back(); return; }
        try { JSONArray accounts = a.playlistManager.store.accounts();
            // Each saved account becomes a row, and the active one gets the check prefix.
            for (int playlistIndex = 0; playlistIndex < accounts.length(); playlistIndex++) { JSONObject playlist = accounts.getJSONObject(playlistIndex);
                action((playlist.optString("id").equals(a.activePlaylistId) ? "✓  " : "") + playlist.optString("name"), () -> savedPlaylist(playlist)); }
        } catch (Exception error) { note("Saved playlists could not be opened."); }
        setting("On app start", a.playlistManager.startupLabel(), () ->
                a.channelControls.gate(() -> a.playlistManager.chooseStartup(this::playlists)));
        action("Add playlist", () -> a.channelControls.gate(() -> a.playlistManager.add()));
        note("One playlist is active at a time. Favorites and viewing history stay separate by provider account.");
        action("Update active playlist", () -> { dismiss(); a.refreshPlaylists(); }); back(); }

    /**
     * Managed-only sessions are sent back to the playlists page, which shows no saved playlists.
     */
    void savedPlaylist(JSONObject playlist) {
        if (a.managedOnly()) { playlists(); return; }
        title(playlist.optString("name")); parentPage = this::playlists;
        boolean active = playlist.optString("id").equals(a.activePlaylistId);
        note(active ? "Currently active" : "Saved securely on this device");
        // An inactive playlist can be connected; the active one instead offers its settings page
        // and an immediate update.
        if (!active) action("Use this playlist", () -> a.channelControls.gate(() ->
                a.playlistManager.connect(playlist, null)));
        else { action("Playlist settings", this::playlist);
            action("Update playlist", () -> { dismiss(); a.refreshPlaylists(); }); }
        action("Rename playlist", () -> a.channelControls.gate(() ->
                a.playlistManager.rename(playlist, () -> savedPlaylist(playlist))));
        action("Edit connection", () -> a.channelControls.gate(() -> a.playlistManager.edit(playlist)));
        action("Remove playlist", () -> a.channelControls.gate(() -> a.playlistManager.remove(playlist, this::playlists)));
        focus();
    }

    /**
     * The heading is the active playlist's name from playlistName(), and Back returns to the
     * playlist list.
     */
    void playlist() { title(playlistName()); parentPage = this::playlists;
        toggle("Enable playlist", "playlistEnabled", true);
        // The name can be edited here only when no saved playlist is active, since it is stored
        // under the plain playlistName preference.
        if (a.activePlaylistId.isEmpty())
            action("Playlist name", () -> edit("Playlist name", "playlistName", this::playlist));
        // EPG sources is told to return here instead of to the EPG page.
        action("EPG sources", () -> { sourceParent = this::playlist; epgSources(); });
        note("Logos: supplied by playlist. On supported channels, open the channel menu for Catch-up TV.");
        action("User-Agent", () -> edit("Playlist User-Agent", "playlistUserAgent", this::playlist));
        if (!a.isM3u()) action("Xtream Codes parameters", this::xtream);
        action("Manage groups", this::groups); section("Automatic updates");
        setting("Update interval", a.prefs.getInt("playlistHours", 24) + " hours",
                () -> interval("Playlist update interval", "playlistHours", this::playlist));
        toggle("Update on app start", "playlistOnStart", true);
        note("Updates run when opening a library. No background downloads while the app is closed.");
        action("Update playlist", () -> { dismiss(); a.refreshPlaylists(); });
        action("Delete playlist / sign out", () -> new AlertDialog.Builder(a).setTitle("Remove this account from the app?")
                .setMessage("This signs out and removes remembered login. Your provider subscription is unchanged.")
                .setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> { dismiss(); a.signOut(); }).show());
        action("Back to playlists", this::playlists); focus();
    }

    void groups() { a.channelControls.gate(() -> { title("Manage live-TV groups");
        parentPage = this::playlist;
        // Groups come from the live categories while TV is the current section; otherwise from the
        // cached TV catalog's first entry; otherwise from an empty list, which shows the hint
        // below.
        boolean live = a.section.equals("TV");
        JSONArray categories = live ? a.categories : (a.catalogs.containsKey("TV") ? a.catalogs.get("TV")[0] : new JSONArray());
        if (categories.length() == 0) note("Open TV first to load its groups.");
        for (int index = 0; index < categories.length(); index++) {
            JSONObject category = categories.optJSONObject(index); if (category == null) continue;
            String id = category.optString("category_id");
            Switch toggle = new Switch(a); toggle.setText(category.optString("category_name"));
            // A group starts checked unless its id is in the hidden groups set.
            toggle.setTextColor(Color.WHITE); toggle.setChecked(!a.channelControls.values("hiddenGroups").contains(id));
            toggle.setPadding(12, 18, 12, 18);
            toggle.setOnCheckedChangeListener((view, visible) -> {
                // Unchecking hides the group; the activity redraws only if the guide exists.
                a.channelControls.set("hiddenGroups", id, !visible);
                if (a.guide != null) a.render();
            }); styleToggle(toggle); body.addView(toggle);
        }
        action("Back to playlist", this::playlist); focus();
    }); }

    void chooseDetectedGuide() {
        // The detected guide list is copied so that the dialog's indexes stay valid if the
        // activity's list changes.
        java.util.List<String> guides = new java.util.ArrayList<>(a.m3uGuides);
        String account = a.fullEpg.baseAccount(), currentCustom = a.fullEpg.customSource();
        int checked = -1; String[] labels = new String[guides.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = "Guide " + (index + 1) + " · " + GuideSourceStore.display(guides.get(index));
            // The option equal to the current custom source is preselected; with no match checked
            // stays -1 and nothing is preselected.
            if (currentCustom.equals(guides.get(index))) checked = index;
        }
        new AlertDialog.Builder(a).setTitle("Guides found in playlist").setSingleChoiceItems(labels, checked,
                (d, which) -> {
                    // The base account is captured when the dialog opens; if it changed before a
                    // choice is made, the dialog closes without saving.
                    boolean stillCurrent = account.equals(a.fullEpg.baseAccount()); d.dismiss(); if (!stillCurrent) return;
                    saveGuideSource(guides.get(which));
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Back goes to the page stored in sourceParent, or to the EPG page when none was recorded.
     */
    void epgSources() { title("EPG sources"); Runnable parent = sourceParent; parentPage = parent == null ? this::epg : parent;
        toggle("Full XMLTV guide", "xmltvEnabled", true); String custom = a.fullEpg.customSource();
        note(custom.isEmpty() ? (a.isM3u() ? "Add an XMLTV source for program listings." : "Using the provider’s built-in guide.") : "Using custom guide from " + GuideSourceStore.display(custom));
        if (a.isM3u() && !a.m3uGuides.isEmpty()) action("Guides found in playlist · " + a.m3uGuides.size(), () -> a.channelControls.gate(this::chooseDetectedGuide));
        action(custom.isEmpty() ? "Add custom XMLTV source" : "Edit custom XMLTV source", () -> a.channelControls.gate(this::editGuideSource));
        // An empty source is saved to remove the custom address; the wording changes for M3U
        // playlists and provider accounts.
        if (!custom.isEmpty()) action(a.isM3u() ? "Remove guide source" : "Use provider guide", () -> a.channelControls.gate(() ->
                new AlertDialog.Builder(a).setTitle(a.isM3u() ? "Remove guide source?" : "Use provider guide?")
                        .setMessage(a.isM3u() ? "Removes the custom guide address from this playlist." : "Removes this account’s custom guide address and restores its provider guide.")
                        .setNegativeButton("Cancel", null).setPositiveButton(a.isM3u() ? "Remove" : "Use provider", (d, w) -> saveGuideSource("")).show()));
        note("Supports direct XMLTV and gzip-compressed XMLTV addresses. Guide channel IDs must match the playlist’s EPG channel IDs. Xtream playlists can also use provider short-guide data.");
        // Adds the live status line and starts its one-second refresh.
        guideStatus();
        action("Update full guide", () -> { a.fullEpg.update(true); epgSources(); }); focus();
    }

    void editGuideSource() {
        // State saving is turned off so the platform does not restore old text over the address
        // set below.
        EditText field = new EditText(a); field.setSingleLine(); field.setSaveEnabled(false);
        field.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        field.setHint("https://example.com/guide.xml");
        // A failed lookup leaves the field empty.
        try { field.setText(a.guideSources.get(a.fullEpg.baseAccount())); } catch (Exception ignored) { }
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("XMLTV guide address").setView(field)
                .setNegativeButton("Cancel", null).setPositiveButton("Save and update", null).create();
        // The positive button's listener is replaced after the dialog is shown, so an invalid or
        // unsaved address keeps the dialog open instead of closing it automatically.
        dialog.setOnShowListener(created -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            String value = field.getText().toString().trim();
            if (!GuideSourceStore.valid(value)) { Toast.makeText(a, "Enter a valid HTTP or HTTPS guide address", Toast.LENGTH_LONG).show(); return; }
            if (saveGuideSource(value)) dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Saves the address for the current base account, tells the full guide that its source changed
     * and rebuilds the EPG sources page; returns false, after a toast, if any step throws.
     */
    boolean saveGuideSource(String value) {
        try { a.guideSources.set(a.fullEpg.baseAccount(), value); a.fullEpg.sourceChanged(); epgSources();
            Toast.makeText(a, "Guide source saved", Toast.LENGTH_SHORT).show(); return true;
        } catch (Exception error) {
            Toast.makeText(a, "Guide source could not be saved", Toast.LENGTH_LONG).show(); return false;
        }
    }

    /**
     * The page is split into guide data, automatic updates, and refresh and status sections.
     */
    void epg() { title("EPG"); section("Guide data");
        action("EPG sources", () -> { sourceParent = this::epg; epgSources(); });
        setting("Past days to keep EPG", Integer.toString(a.prefs.getInt("epgPastDays", 7)), () ->
                new AlertDialog.Builder(a).setTitle("Past days to keep EPG")
                        .setItems(new String[]{"0", "1", "3", "7", "14"}, (d, w) -> {
                            // The picked index maps to days through the same order as the labels,
                            // so item 3 stores 7; the guide is then reset and refreshed and the
                            // page rebuilt.
                            a.prefs.edit().putInt("epgPastDays", new int[]{0, 1, 3, 7, 14}[w]).apply(); resetEpg(true); epg();
                        }).show());
        toggle("Store program descriptions", "epgDescriptions", true);
        section("Automatic updates");
        setting("Update interval", a.prefs.getInt("epgHours", 24) + " hours",
                () -> interval("EPG update interval", "epgHours", this::epg));
        toggle("Update on app start", "epgOnStart", true);
        toggle("Update on playlist change", "epgOnPlaylist", true);
        section("Refresh & status");
        action("Update EPG", () -> resetEpg(true)); action("Clear EPG", () -> resetEpg(false));
        guideStatus();
        note("Guide updates run while Sidekick is open. Short listings and missing channels refresh automatically. Past listings are available when supplied by your provider.");
        back(); }

    /**
     * Stores the current time under epgInvalidated, drops the provider's cached EPG, then either
     * forces a full guide update or clears it, and tells an open guide to invalidate.
     */
    void resetEpg(boolean refresh) {
        a.prefs.edit().putLong("epgInvalidated", System.currentTimeMillis()).apply();
        a.providerCache.clearEpg(); FullEpg fullEpg = a.fullEpg;
        if (refresh) fullEpg.update(true); else fullEpg.clear(); if (a.guide != null) a.guide.invalidateEpg(refresh);
        // Updates the status line at once when this page shows one, instead of waiting for the
        // next tick.
        if (epgStatus != null) epgStatus.setText(a.getString(R.string.epg_update_status, a.fullEpg.summary()));
        Toast.makeText(a, refresh ? "Updating guide" : "Guide cache cleared", Toast.LENGTH_SHORT).show();
    }

    /**
     * Refreshes the help line and moves focus to the remembered row of the current page, or to the
     * first visible focusable row; restoringFocus is cleared on both paths.
     */
    void focus() {
        if (remoteHelp != null) remoteHelp.setText(a instanceof MobileActivity
                ? "Tap to select · Back to return"
                : "↑ ↓ Move   ·   OK Select   ·   Back " + (parentPage == null ? "Close" : "Return"));
        String wanted = focusedRows.get(page); View first = null;
        // Starts at index 1 to skip the heading that title() always adds first.
        for (int index = 1; index < body.getChildCount(); index++) {
            View candidate = body.getChildAt(index);
            if (!candidate.isFocusable() || candidate.getVisibility() != View.VISIBLE) continue;
            if (first == null) first = candidate;
            String label = rowKeys.get(candidate);
            // A stored value may still carry a check mark or a detail line, so it also matches
            // after rowKey() strips those.
            if (wanted != null && (wanted.equals(label) || rowKey(wanted).equals(label))) { candidate.requestFocus(); restoringFocus = false; return; }
        }
        if (first != null) first.requestFocus();
        restoringFocus = false;
    }

    /**
     * Gives a switch the same row look and focus memory as action() rows; its key and page are
     * taken from the label and page at the moment it is styled.
     */
    void styleToggle(Switch sw) { String scopePage = page, label = rowKey(sw.getText().toString());
        rowKeys.put(sw, label);
        sw.setFocusable(true); sw.setFocusableInTouchMode(true); textStyle(sw, 18, WHITE);
        sw.setIncludeFontPadding(false);
        sw.setPadding(scale(16), scale(13), scale(14), scale(13)); sw.setSwitchPadding(scale(18));
        sw.setBackground(tile(ROW)); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.bottomMargin = scale(6); sw.setLayoutParams(layout); sw.setMinimumHeight(scale(58));
        // ColorStateList uses the first state set that matches, so focused and checked must come
        // before focused alone, and the empty set last acts as the default.
        int[][] states = {{android.R.attr.state_focused, android.R.attr.state_checked},
                {android.R.attr.state_focused}, {android.R.attr.state_checked}, {}};
        sw.setThumbTintList(new android.content.res.ColorStateList(states,
                new int[]{INK, WHITE, tint, MUTED}));
        int[][] trackStates = {{android.R.attr.state_focused}, {android.R.attr.state_checked}, {}};
        int neutralTrack = 0xff52636a;
        // The first highlight option uses a fixed checked track color; every other option uses the
        // accent at alpha 0x77.
        int selectedTrack = Appearance.highlight(a.prefs) == Appearance.HIGHLIGHTS[0]
                ? -13074829 : Appearance.alpha(tint, 0x77);
        sw.setTrackTintList(new android.content.res.ColorStateList(trackStates,
                new int[]{neutralTrack, selectedTrack, 0xff59646a}));
        sw.setOnFocusChangeListener((v, has) -> { sw.setBackground(tile(has ? tint : ROW));
            sw.setTextColor(has ? INK : WHITE); if (has && !restoringFocus) focusedRows.put(scopePage, label); }); }

    @Override public void show() {
        // The idle timer starts only for the full TV drawer and is told whether the window already
        // has focus.
        closing = false; super.show(); if (!recordingsOnly && !(a instanceof MobileActivity)) idle.start(getWindow().getDecorView().hasWindowFocus());
        if (recordingScreen != null) recordingScreen.refresh();
        // On TV the width is the smaller of scale(500) and 60% of the screen width; on a 1920×1080
        // display that is min(750, 1152) = 750 pixels. On mobile it is dp(500) capped at the full
        // screen width.
        getWindow().setLayout(Math.min(a instanceof MobileActivity ? a.dp(500) : scale(500),
                a instanceof MobileActivity ? a.getResources().getDisplayMetrics().widthPixels : (int) (a.getResources().getDisplayMetrics().widthPixels * .6f)), -1);
        // Slide the drawer in from the right edge.
        if (ValueAnimator.areAnimatorsEnabled()) {
            // Starts the panel off to the right by the maximum drawer width and eases it in over
            // 200 ms.
            panel.setTranslationX(scale(500));
            panel.animate().translationX(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override public void dismiss() {
        // Every background piece is stopped before the closing check, so repeated calls still stop
        // them.
        if (xtreamParameters != null) { xtreamParameters.cancel(); xtreamParameters = null; }
        epgStatusTimer.removeCallbacks(statusTick); idle.stop();
        // Only the first call past this point animates; later calls return until super.dismiss()
        // has run.
        if (recordingScreen != null) recordingScreen.close(); if (closing) return; closing = true;
        // Without a panel or with animations turned off, the dialog closes at once.
        if (panel == null || !ValueAnimator.areAnimatorsEnabled()) { super.dismiss(); return; }
        panel.animate().cancel();
        // The panel slides out over 180 ms, and the dialog is dismissed only when that animation
        // ends.
        panel.animate().translationX(scale(500)).setDuration(180)
                .withEndAction(() -> SettingsDrawer.super.dismiss()).start();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); idle.windowFocusChanged(hasFocus); }
    /**
     * Both the ticker and the idle timer stop when the dialog stops, even if dismiss() was not
     * called.
     */
    @Override protected void onStop() { epgStatusTimer.removeCallbacks(statusTick); idle.stop(); super.onStop(); }
    /**
     * Every key, touch and generic motion event counts as activity for the idle timer before
     * normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) { idle.interacted(); return super.dispatchKeyEvent(e); }
    @Override public boolean dispatchTouchEvent(MotionEvent e) { idle.interacted(); return super.dispatchTouchEvent(e); }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) { idle.interacted(); return super.dispatchGenericMotionEvent(e); }

    /**
     * Mobile sizes use density-independent pixels. On TV, for example, scale(24) on a
     * 1080-pixel-high display gives round(24 × 1080 / 720) = 36.
     */
    int scale(float value){
        if(a instanceof MobileActivity) return a.dp(Math.round(value));
        // Sizes are given for a 720-pixel-high screen and scaled to the display height.
        return Math.round(value * a.getResources().getDisplayMetrics().heightPixels / 720f);
    }
    /**
     * Builds a new rounded fill each call, so a row's background can be swapped without sharing
     * drawable state.
     */
    GradientDrawable tile(int fill){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(scale(8));return g;}
    TextView epgStatus; final Handler epgStatusTimer = new Handler(Looper.getMainLooper());
    /**
     * Repaints the status line every second, and stops reposting itself once the drawer is closing
     * or hidden or the page has no status line.
     */
    final Runnable statusTick = new Runnable() { public void run() {
        if (closing || !isShowing() || epgStatus == null) return;
        epgStatus.setText(a.getString(R.string.epg_update_status, a.fullEpg.summary()));
        epgStatusTimer.postDelayed(this, 1000);
    }};
    /**
     * Must run right after note() so the last child is the status TextView; any earlier tick is
     * removed so only one loop runs.
     */
    void guideStatus() {
        note(a.getString(R.string.epg_update_status, a.fullEpg.summary()));
        epgStatus = (TextView) body.getChildAt(body.getChildCount() - 1);
        epgStatusTimer.removeCallbacks(statusTick); epgStatusTimer.postDelayed(statusTick, 1000);
    }
    String page = "";
    /**
     * Maps a page title to the key of the row last focused on that page; it lives as long as the
     * drawer, so leaving and coming back returns to the same row.
     */
    final Map<String,String> focusedRows = new HashMap<>();
    /**
     * Maps each row view, by identity, to its key; title() clears it with the body.
     */
    final Map<View,String> rowKeys = new IdentityHashMap<>();
    /**
     * The timeout asks canCloseForIdle() before it calls closeForIdle().
     */
    final MenuIdleTimeout idle = new MenuIdleTimeout(this::canCloseForIdle, this::closeForIdle);

    /**
     * Idle closing is allowed only in a full drawer that is showing, not already closing, and
     * whose activity is in the foreground.
     */
    boolean canCloseForIdle() { return !recordingsOnly && !closing && isShowing() && a.foreground; }

    // On idle, return a playing guide preview to full screen before closing the drawer.
    void closeForIdle() {
        LiveGuide guide = a.guide;
        // Full screen is entered only for a single preview that is shown, ready, set to play and
        // tuned to a channel; otherwise the drawer simply closes.
        if (guide != null && !guide.disposed && guide.isShown() && guide.multiview == null
                && guide.preview != null && guide.ready && guide.preview.getPlayWhenReady()
                && !guide.tuned.isEmpty()) {
            guide.enterFullScreen(); guide.hideOverlay();
        }
        dismiss();
    }

    void textStyle(TextView view, int size, int color){view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,scale(size));view.setTextColor(color);}

    /**
     * Draws a stroked line icon chosen by a row key, inside a 24×24 design box scaled to the
     * bounds; the color field is changed by the row's focus listener, which then invalidates the
     * icon.
     */
    static final class SettingsIcon extends Drawable {
        final String name; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); int color=MUTED;
        SettingsIcon(String name){this.name=name;}
        /**
         * Alpha and color filters are ignored, since the color comes only from the color field.
         */
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter c){} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        @Override public void draw(Canvas c){
            // Maps the 24-unit design grid onto the bounds, so a 20-pixel icon scales each unit by
            // 20/24.
            c.save(); c.translate(getBounds().left,getBounds().top); c.scale(getBounds().width()/24f,getBounds().height()/24f);
            p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // Eight short spokes are drawn at 45-degree steps from radius 7 to radius 10 around a
            // ring.
            if(name.equals("General")){c.drawCircle(12,12,7,p);c.drawCircle(12,12,2.5f,p);for(int i=0;i<8;i++){double angle=i*Math.PI/4;c.drawLine(12+(float)Math.cos(angle)*7,12+(float)Math.sin(angle)*7,12+(float)Math.cos(angle)*10,12+(float)Math.sin(angle)*10,p);}}
            else if(name.equals("Parental controls")){c.drawRoundRect(5,10,19,22,2,2,p);c.drawArc(8,2,16,16,180,180,false,p);}
            else if(name.equals("Viewing history")){c.drawCircle(12,12,9,p);c.drawLine(12,6,12,12,p);c.drawLine(12,12,17,14,p);}
            else if(name.equals("Playback")){Path path=new Path();path.moveTo(7,3);path.lineTo(21,12);path.lineTo(7,21);path.close();c.drawPath(path,p);}
            else if(name.equals("Saved login")){c.drawCircle(12,7,4,p);c.drawArc(4,13,20,28,180,180,false,p);}
            else if(name.equals("EPG")||name.equals("Playlists")||name.equals("Channel management")){c.drawRoundRect(2,3,22,21,2,2,p);c.drawLine(2,9,22,9,p);if(name.equals("EPG")){c.drawLine(10,9,10,21,p);c.drawLine(2,15,22,15,p);}else{c.drawLine(6,13,18,13,p);c.drawLine(6,17,15,17,p);}}
            else if(name.equals("About")){c.drawCircle(12,12,9,p);c.drawLine(12,11,12,17,p);c.drawPoint(12,7,p);}
            else{c.drawLine(9,6,15,12,p);c.drawLine(15,12,9,18,p);}
            // Restoring the canvas undoes the translate and scale before the button draws its
            // text.
            c.restore();
        }
    }
}
