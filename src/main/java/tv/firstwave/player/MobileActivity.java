/*
 * Builds the phone and tablet browser on top of MainActivity and plays one title at a time with
 * ExoPlayer. shell() rebuilds the whole view tree: tabs, search field, category spinner, a live
 * hero on the TV tab, and a grid fed by MobileAdapter. loadSection() gets the current section's
 * catalog, and render() passes it to filterItems, which filters on the io executor and publishes
 * the result into visible on the UI thread. Work that finishes late is dropped by comparing the
 * generation and filterTicket counters, the section and the account key. Because of this, shell()
 * must run before render() or filterItems, since both use mobileBody, grid and adapter.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every layout method here swaps the activity's content view directly, and setContentView is
 * overridden so that each swap is padded for system insets.
 */
public class MobileActivity extends MainActivity {
    static final int MOBILE_BG = 0xFF0E1719;
    static final int MOBILE_PANEL = 0xFF1B2529;
    static final int MOBILE_SIDE = 0xFF192327;
    static final int MOBILE_WHITE = 0xFFE7EEEE;
    /**
     * Order matters: navigation() pairs glyphs[i] with TABS[i], and buildMobileHome lists the
     * buttons in this order. "Favorites" is shown as "My list" in both places.
     */
    static final String[] TABS = {"TV", "Movies", "Shows", "Favorites"};

    /**
     * loaded is set when the row is built, so a failed "Guide unavailable" row also counts as
     * fresh for the two-minute window in loadMobileGuide.
     */
    static final class GuideRow { String now, next; long loaded = System.currentTimeMillis(); GuideRow(String n, String x) { now = n; next = x; } }

    /**
     * Holds one section's chosen category, search text and first visible grid index. filterItems
     * restores the scroll from first only.
     */
    static class Position { String category = ""; String query = ""; int first; int top; }
    /**
     * Keyed by section name, such as "TV". loadSection clears it when the account key changes.
     */
    final Map<String, Position> positions = new HashMap<>();
    /**
     * Insertion-ordered, so the eviction in episodes() removes the series that was cached first.
     * Reading an entry with get does not move it.
     */
    final LinkedHashMap<String, JSONArray> episodeCache = new LinkedHashMap<>();
    /**
     * Keyed by stream_id and capped at 128 entries in loadMobileGuide, oldest insertion first.
     * Writing to a key that already exists keeps its original position.
     */
    final LinkedHashMap<String, GuideRow> mobileGuide = new LinkedHashMap<>();
    /**
     * Stream ids whose guide request is in flight. loadMobileGuide starts nothing while two are
     * pending.
     */
    final Set<String> guidePending = new HashSet<>();
    /**
     * The filtered items the adapter shows. It is replaced only on the UI thread, as one
     * clear-and-add inside filterItems' ui callback.
     */
    final ArrayList<JSONObject> visible = new ArrayList<>();
    /**
     * Main-thread handler that runs the search debounce and the one-minute guide refresh.
     * onDestroy clears it.
     */
    final Handler touchHandler = new Handler(Looper.getMainLooper());
    ArtworkCache artwork;
    GridView grid;
    MobileAdapter adapter;
    LinearLayout mobileBody;
    FrameLayout inlineVideo;
    View mobileBrowser;
    TextView selectedTitle, selectedProgram;
    JSONObject selectedChannel, currentSeries;
    JSONArray seriesEpisodes;
    /**
     * "demo" or host:username, the same key loadSection computes. An empty value makes the first
     * loadSection always count as an account change.
     */
    String mobileAccount = "";
    boolean browsing, mobileHome, expandedMobile, mobileFullscreen;
    /**
     * Incremented on every filter request and by showMobileHome. A background filter publishes
     * only if the value is still the one it took.
     */
    int filterTicket;

    /**
     * Turning fullscreen off shows the system bars again. ADJUST_RESIZE shrinks the layout for the
     * keyboard, and the IME inset padding in setContentView keeps the search field above it.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Every content view, including the fullscreen overlay, is wrapped in a new frame padded by
     * the bar, cutout and keyboard insets. The insets are returned unconsumed, so child views can
     * still read them.
     */
    @Override public void setContentView(View view) {
        FrameLayout shield = new FrameLayout(this);
        shield.setBackgroundColor(bg);
        shield.addView(view, new FrameLayout.LayoutParams(-1, -1));
        shield.setOnApplyWindowInsetsListener((v, insets) -> {
            // Before API 30 the per-type Insets API does not exist, so the system-window insets
            // are used instead. Those do not cover the display cutout separately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        super.setContentView(shield);
        // Asks for a fresh inset pass so the new frame gets its padding right away instead of
        // waiting for the next system change.
        shield.requestApplyInsets();
    }

    /**
     * Plain scrolling column used by the access forms. Setting browsing to false makes the next
     * render() rebuild the browser shell instead of drawing into views that are no longer
     * attached.
     */
    @Override void base() {
        browsing = false;
        root = column();
        root.setBackgroundColor(bg);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Callers fill in the returned empty panel. It sits below the brand, title and description
     * text.
     */
    LinearLayout accessForm(String title, String copy) {
        base();
        root.addView(text("▶▶ Sidekick", 27, accent));
        root.addView(text(title, 25, Color.WHITE));
        root.addView(text(copy, 15, muted));
        LinearLayout panel = column();
        root.addView(panel);
        return panel;
    }

    void buildLogin() {
        LoginUi.standalone(this);
    }

    void showDemo() {
        // Credentials are cleared and TV is chosen before shell(), so the views are built for the
        // TV tab before loadSection renders into them.
        demo = true; username = ""; password = ""; section = "TV"; shell(); loadSection();
    }

    void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Once laid out, the decor width is converted to dp. For example, 1080 px at density 2.625
     * gives 411. Before the first layout the width is 0, so the configuration's screenWidthDp is
     * used instead.
     */
    int widthDp() {
        int w = getWindow().getDecorView().getWidth();
        return w > 0 ? Math.round(w / getResources().getDisplayMetrics().density)
                : getResources().getConfiguration().screenWidthDp;
    }

    /** Returns how many columns fit the given width; single-column layouts always get one. */
    static int columnCount(int width, boolean singleColumn) {
        if (singleColumn) return 1;
        // On tablets the 144 dp taken off approximately allows for the side rail, then each column
        // needs 160 dp and the count is clamped to 2..5. For 800 dp: (800 − 144) / 160 = 4. For
        // 360 dp: 2. For 300 dp: 1, raised to 2. For 1400 dp: 7, lowered to 5.
        return Math.max(2, Math.min(5, (width - (width >= 600 ? 144 : 0)) / 160));
    }

    void savePosition() {
        // Nothing is saved from an episode list or a non-browser screen. Otherwise a series'
        // scroll and empty query would overwrite the section's own position.
        if (!browsing || currentSeries != null) return;
        Position position = new Position();
        position.category = category;
        position.query = filter;
        if (grid != null) {
            position.first = grid.getFirstVisiblePosition();
            // The pixel offset of the first child, or 0 when the grid has no children yet.
            position.top = grid.getChildCount() > 0 ? grid.getChildAt(0).getTop() : 0;
        }
        positions.put(section, position);
    }

    @Override void switchSection(String target) {
        // Tapping the active tab does nothing unless a load is still running or the home page is
        // showing, in which case the section reloads.
        if (target.equals(section) && !loading && !mobileHome) return;
        mobileHome = false;
        // Saved before section changes, so the position is stored under the section being left.
        savePosition();
        releaseMobilePlayer();
        selectedChannel = null; currentSeries = null; seriesEpisodes = null;
        section = target;
        // Restores the target's saved category and search. A section never visited gets an empty
        // Position, meaning all categories and no query.
        Position remembered = positions.getOrDefault(target, new Position());
        category = remembered.category;
        filter = remembered.query;
        // Empties the previous section's data so shell() and any early render cannot show it under
        // the new tab.
        items = new JSONArray();
        categories = new JSONArray();
        shell(); loadSection();
    }

    @Override void loadingShell() { shell(); }

    /**
     * Rebuilds the browser from scratch on each call. grid, adapter, search, status and
     * inlineVideo all become new objects, so views held from an earlier call are detached. 600 dp
     * or wider gets a side rail; narrower screens get a brand row and a bottom bar.
     */
    @Override void shell() {
        browsing = true; closeHome(); libraryShell = null;
        sectionSwitch = false; sectionSnapshot = null;
        // Created once and kept across rebuilds, so decoded artwork survives a layout change.
        // onDestroy closes it.
        if (artwork == null) artwork = new ArtworkCache(this);
        int width = widthDp();
        boolean tablet = width >= 600;
        root = column();
        root.setBackgroundColor(MOBILE_BG);

        LinearLayout shellRow = new LinearLayout(this);
        // A height of 0 with weight 1 lets the content row take all the space the phone's bottom
        // bar leaves.
        root.addView(shellRow, new LinearLayout.LayoutParams(-1, 0, 1));
        if (tablet) shellRow.addView(navigation(true), new LinearLayout.LayoutParams(dp(180), -1));

        mobileBody = column();
        mobileBody.setPadding(dp(tablet ? 20 : 14), dp(12), dp(tablet ? 20 : 14), 0);
        shellRow.addView(mobileBody, new LinearLayout.LayoutParams(0, -1, 1));
        if (!tablet) {
            LinearLayout brand = new LinearLayout(this);
            brand.setGravity(Gravity.CENTER_VERTICAL);
            brand.addView(label("▶▶ Sidekick", 23, MOBILE_WHITE, true),
                    new LinearLayout.LayoutParams(0, dp(48), 1));
            brand.addView(mobileButton("⌂", this::showMobileHome),
                    new LinearLayout.LayoutParams(dp(44), dp(44)));
            brand.addView(mobileButton("Settings", this::settings),
                    new LinearLayout.LayoutParams(dp(90), dp(44)));
            mobileBody.addView(brand);
        }

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(currentSeries != null ? currentSeries.optString("name")
                : section.equals("TV") ? "Live TV"
                : section.equals("Favorites") ? "My list" : section,
                tablet ? 28 : 24, MOBILE_WHITE, true);
        title.setMaxLines(2);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // In an episode list this button is Back. It restores the section's saved category and
        // query and rebuilds the shell. Otherwise it refreshes: it drops the section's cached
        // catalog and every guide row so rows fetch again. Both branches then reload.
        toolbar.addView(mobileButton(currentSeries != null ? "Back" : "↻", () -> {
            if (currentSeries != null) {
                currentSeries = null;
                seriesEpisodes = null;
                Position remembered = positions.getOrDefault(section, new Position());
                category = remembered.category; filter = remembered.query;
                shell();
            } else {
                catalogLoader.invalidate(section);
                mobileGuide.clear();
            }
            loadSection();
        }), new LinearLayout.LayoutParams(dp(68), dp(44)));
        mobileBody.addView(toolbar);

        search = new EditText(this);
        search.setSingleLine();
        search.setTextColor(MOBILE_WHITE);
        search.setHintTextColor(muted);
        search.setHint(section.equals("TV") ? "Search TV"
                : currentSeries == null ? "Search your library" : "Search episodes");
        search.setContentDescription("Search your library");
        // The saved query is set before the watcher is attached, so restoring the text does not
        // start a filter or scroll the grid to the top.
        search.setText(filter);
        search.setTextSize(14);
        search.setPadding(dp(12), 0, dp(12), 0);
        search.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 6));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(44));
        searchParams.topMargin = dp(8);
        searchParams.bottomMargin = dp(10);
        mobileBody.addView(search, searchParams);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                filter = s.toString();
                // Debounce: each keystroke cancels the pending run, so typing "news" quickly
                // filters once, 180 ms after the last key.
                touchHandler.removeCallbacks(searchWork);
                touchHandler.postDelayed(searchWork, 180);
            }
            public void afterTextChanged(Editable s) {}
        });

        // Reset so play() and returnFromFullscreen can tell whether this shell has a hero to play
        // into. Only the TV tab builds one.
        inlineVideo = null;
        if (section.equals("TV")) buildLiveHero(tablet);
        status = label("Loading…", 11, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mobileBody.addView(status);

        grid = new GridView(this);
        grid.setId(View.generateViewId());
        // Channel rows and episode cards use one column whatever the width.
        grid.setNumColumns(columnCount(widthDp(), section.equals("TV") || currentSeries != null));
        grid.setHorizontalSpacing(dp(10));
        grid.setVerticalSpacing(dp(section.equals("TV") ? 3 : 10));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setClipToPadding(false);
        grid.setPadding(0, dp(4), 0, dp(8));
        adapter = new MobileAdapter();
        grid.setAdapter(adapter);
        mobileBody.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        grid.setOnItemClickListener((parent, view, index, id) -> {
            hideKeyboard();
            // visible holds raw catalog objects. typed gives a copy tagged with _kind so kind()
            // can route it.
            JSONObject item = typed(visible.get(index));
            // On wide screens in the TV section, where the hero is, tapping a channel only selects
            // it for the hero. The Watch button then starts it.
            if (kind(item).equals("live") && widthDp() >= 600 && section.equals("TV")) {
                selectedChannel = item;
                updateSelected();
            } else {
                selectMobile(item);
            }
        });
        grid.setOnItemLongClickListener((parent, view, index, id) -> {
            // A long press always opens the save/open dialog, including for live channels.
            favoriteChoice(visible.get(index));
            return true;
        });
        // The phone bottom bar goes into root below the content row, outside mobileBody, so it
        // stays when the home page replaces mobileBody's children.
        if (!tablet) root.addView(navigation(false), new LinearLayout.LayoutParams(-1, dp(60)));
        // The home page clears mobileBody after the grid is built. render and loadSection return
        // early while mobileHome is set, so the detached grid is not filled.
        if (mobileHome) buildMobileHome();
        // Kept so returnFromFullscreen can put back this exact view tree, with its scroll and
        // search text, without rebuilding.
        mobileBrowser = root;
        setContentView(root);
        // Removing before posting keeps a single guide refresh queued, however many times shell()
        // runs.
        touchHandler.removeCallbacks(guideRefresh);
        touchHandler.postDelayed(guideRefresh, 60000L);
    }

    void showMobileHome() {
        savePosition();
        releaseMobilePlayer();
        // Both counters are bumped so catalog loads, episode loads and filters already in flight
        // see a stale token and discard their results.
        generation++;
        filterTicket++;
        mobileHome = true;
        shell();
    }

    void buildMobileHome() {
        mobileBody.removeAllViews();
        mobileBody.addView(label("Home", 28, MOBILE_WHITE, true));
        mobileBody.addView(label("Your content. Your screen.", 22, MOBILE_WHITE, true));
        mobileBody.addView(label("Choose a library to start watching.", 14, muted, false));
        // Each lambda captures its own loop value, so every button switches to its own section.
        for (String mobileSection : TABS) {
            Button button = mobileButton(mobileSection.equals("Favorites") ? "My list" : mobileSection,
                    () -> switchSection(mobileSection));
            mobileBody.addView(button, new LinearLayout.LayoutParams(-1, dp(56)));
        }
        mobileBody.addView(label("Sidekick supplies no content or streaming subscription.",
                12, muted, false));
    }

    Button mobileButton(String value, Runnable action) {
        Button button = button(value, action);
        button.setTextColor(MOBILE_WHITE);
        button.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 6));
        button.setTextSize(13);
        return button;
    }

    /**
     * On tablets the video box and a program panel sit side by side. On phones only the video box
     * and its controls are stacked above the list.
     */
    void buildLiveHero(boolean tablet) {
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(tablet ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout videoBox = column();
        inlineVideo = new FrameLayout(this);
        inlineVideo.setBackgroundColor(Color.BLACK);
        TextView placeholder = label("▷\nChoose something to watch", 13, muted, true);
        placeholder.setGravity(Gravity.CENTER);
        inlineVideo.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        videoBox.addView(inlineVideo, new LinearLayout.LayoutParams(-1, dp(tablet ? 156 : 112)));
        LinearLayout controls = new LinearLayout(this);
        controls.setBackgroundColor(MOBILE_PANEL);
        controls.addView(mobileButton("▶ / Ⅱ", () -> {
            // Toggles the current player and does nothing when nothing is loaded.
            if (player != null) { if (player.isPlaying()) player.pause(); else player.play(); }
        }), new LinearLayout.LayoutParams(dp(72), dp(40)));
        controls.addView(mobileButton("□", this::stopPlayback),
                new LinearLayout.LayoutParams(dp(48), dp(40)));
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // Fullscreen needs a player; showMobileFullscreen itself also returns without a
        // playerView.
        controls.addView(mobileButton("⛶", () -> { if (player != null) showMobileFullscreen(); }),
                new LinearLayout.LayoutParams(dp(48), dp(40)));
        videoBox.addView(controls);
        hero.addView(videoBox, new LinearLayout.LayoutParams(tablet ? dp(320) : -1, -2));

        if (tablet) {
            LinearLayout program = column();
            program.setPadding(dp(20), 0, 0, 0);
            selectedTitle = label("Live TV", 25, MOBILE_WHITE, true);
            selectedTitle.setMaxLines(2);
            program.addView(selectedTitle);
            selectedProgram = label("Select a channel to see its program information.", 14, muted, false);
            selectedProgram.setMaxLines(3);
            program.addView(selectedProgram);
            LinearLayout actions = new LinearLayout(this);
            actions.addView(mobileButton("Watch", () -> {
                if (selectedChannel != null) play(selectedChannel, false);
            }), new LinearLayout.LayoutParams(dp(96), dp(44)));
            actions.addView(mobileButton("♡ Save", () -> {
                if (selectedChannel != null) favoriteChoice(selectedChannel);
            }), new LinearLayout.LayoutParams(dp(100), dp(44)));
            program.addView(actions);
            hero.addView(program, new LinearLayout.LayoutParams(0, -2, 1));
            // selectedChannel survives rebuilds, so a rotation or refresh redraws the panel for
            // the channel that was chosen before.
            updateSelected();
        }
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, -2);
        heroParams.bottomMargin = dp(8);
        mobileBody.addView(hero, heroParams);
    }

    void updateSelected() {
        // On phones selectedTitle is never created by this shell, and with no channel there is
        // nothing to show.
        if (selectedTitle == null || selectedChannel == null) return;
        selectedTitle.setText(selectedChannel.optString("name"));
        GuideRow row = mobileGuide.get(selectedChannel.optString("stream_id"));
        selectedProgram.setText(row == null ? "Program information unavailable"
                : row.now + "\nNext: " + row.next);
        // May start a guide request whose completion calls updateSelected again. That second call
        // stops there because the stored row is now under two minutes old.
        loadMobileGuide(selectedChannel);
    }

    /**
     * side true builds the tablet rail: brand, Search, Home, tabs, a spacer, then Settings. false
     * builds the phone bottom bar, which has tabs only and splits the width equally between them.
     */
    LinearLayout navigation(boolean side) {
        LinearLayout nav = column();
        nav.setOrientation(side ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        nav.setBackgroundColor(MOBILE_SIDE);
        nav.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (side) {
            TextView brand = label("▶▶ Sidekick", 23, MOBILE_WHITE, true);
            brand.setPadding(dp(8), dp(24), 0, dp(4));
            nav.addView(brand);
            TextView edition = label("P  L  A  Y  E  R", 9, muted, false);
            edition.setPadding(dp(34), 0, 0, dp(24));
            nav.addView(edition);
            nav.addView(mobileButton("⌕   Search", () -> {
                // From the home page the browser is rebuilt first. search then points at the new
                // field, which is the one focused and given the keyboard.
                if (mobileHome) { mobileHome = false; shell(); loadSection(); }
                search.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            }), new LinearLayout.LayoutParams(-1, dp(48)));
        }
        if (side) nav.addView(mobileButton("⌂   Home", this::showMobileHome),
                new LinearLayout.LayoutParams(-1, dp(48)));
        String[] glyphs = {"▣", "▤", "▦", "♡"};
        for (int i = 0; i < TABS.length; i++) {
            String destination = TABS[i];
            // No tab is highlighted while the home page shows.
            boolean active = !mobileHome && destination.equals(section);
            Button button = button(glyphs[i] + (side ? "   " : "\n")
                    + (destination.equals("Favorites") ? "My list" : destination), () -> switchSection(destination));
            button.setTextSize(side ? 14 : 11);
            button.setGravity(side ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
            button.setPadding(dp(side ? 12 : 2), 0, dp(2), 0);
            button.setBackground(panelSurface(active ? MOBILE_WHITE : MOBILE_PANEL,
                    active ? MOBILE_WHITE : MOBILE_PANEL, 6));
            button.setTextColor(active ? MOBILE_BG : MOBILE_WHITE);
            LinearLayout.LayoutParams params = side
                    ? new LinearLayout.LayoutParams(-1, dp(48))
                    : new LinearLayout.LayoutParams(0, -1, 1);
            if (side) params.topMargin = dp(8); else params.setMargins(dp(2), 0, dp(2), 0);
            nav.addView(button, params);
        }
        if (side) {
            // The weighted empty view pushes Settings to the bottom of the rail.
            nav.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
            nav.addView(mobileButton("⚙   Settings", this::settings),
                    new LinearLayout.LayoutParams(-1, dp(48)));
        }
        return nav;
    }

    GradientDrawable panelSurface(int fill, int line, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        // fill and line are separate colors, so a panel can have a different outline. Every call
        // here passes the same color for both.
        shape.setStroke(dp(1), line);
        return shape;
    }

    TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        // Font padding is turned off and a fixed 4 dp is added above and below instead, so labels
        // of different sizes line up more evenly.
        view.setIncludeFontPadding(false);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    void artwork(ImageView view, String url, boolean logo) {
        view.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        // Tagging the view with its url lets the async callback check that the view still wants
        // this image. A rebuilt row that now shows another url ignores the late result.
        view.setTag(url);
        // Logos are requested at 160×160 and fitted whole. Posters are requested at 256×384 and
        // cropped to fill their card.
        int width = logo ? 160 : 256, height = logo ? 160 : 384;
        Bitmap local = artwork.get(url, width, height);
        // A cache hit is shown at once; otherwise the image is fetched and set later.
        if (local != null) { view.setImageBitmap(local); return; }
        artwork.request(url, width, height, () -> {
            if (url.equals(view.getTag())) view.setImageBitmap(artwork.get(url, width, height));
        });
    }

    @Override void loadSection() {
        // While the home page shows, nothing loads. switchSection or Search loads the section
        // afterwards.
        if (mobileHome) return;
        if (!demo && appAccess != null && !appAccess.allowed()) {
            // When app access is not granted, the load waits for ensure and then rebuilds and
            // retries. Demo mode skips the check.
            appAccess.ensure(() -> { shell(); loadSection(); });
            return;
        }
        if (!XtreamOptions.enabled(this, section)) {
            loading = false;
            hint("This content is disabled in your provider settings.");
            return;
        }
        String owner = demo ? "demo" : host + ":" + username;
        // A different provider login or demo switch drops every per-account cache, so one
        // account's positions, episodes and guide rows are never shown for another.
        if (!owner.equals(mobileAccount)) {
            mobileAccount = owner;
            positions.clear();
            episodeCache.clear();
            mobileGuide.clear();
            guidePending.clear();
        }
        // An open episode list is redrawn from the episodes already held, with no request.
        if (currentSeries != null && seriesEpisodes != null) { items = seriesEpisodes; categories = new JSONArray(); render(); return; }
        if (section.equals("Favorites")) {
            items = new JSONArray(); categories = new JSONArray();
            // Favorite keys carry the account prefix, so only this account's saved items are
            // listed. Each item's JSON is read from its own preference, and an item that fails to
            // parse is skipped.
            String prefix = (demo ? "demo" : host + ":" + username) + ":";
            for (String key : favorites) if (key.startsWith(prefix)) try {
                items.put(new JSONObject(prefs.getString("favorite_item:" + key, "{}")));
            } catch (Exception ignored) {}
            render(); return;
        }
        if (demo) {
            // Demo catalogs are built once per section and then served from catalogs. TV gets five
            // preview names, Movies six, and any other section four.
            JSONArray[] cached = catalogs.get(section);
            if (cached != null) { categories = cached[0]; items = cached[1]; render(); return; }
            try {
                categories = new JSONArray().put(new JSONObject().put("category_id", "1").put("category_name", "Featured"));
                items = new JSONArray();
                String[] names = section.equals("TV") ? new String[]{"World window", "The outdoors", "Studio sessions", "City stories", "The quiet hour"}
                        : section.equals("Movies") ? new String[]{"Across the valley", "The long way home", "After the rain", "Open horizons", "A place to begin", "Night garden"}
                        : new String[]{"Wild places", "Made by hand", "Along the coast", "Extraordinary everyday"};
                for (int i = 0; i < names.length; i++)
                    items.put(new JSONObject().put("name", names[i]).put("stream_id", i + 1).put("series_id", i + 1).put("category_id", "1").put("container_extension", "mp4"));
                catalogs.put(section, new JSONArray[]{categories, items});
            } catch (Exception ignored) {}
            render(); hint("Preview entries · no provider content included"); return;
        }
        if (isM3u()) {
            // M3U catalogs are only served from what is already held. When nothing is held, the
            // user is asked to reconnect instead of starting a request here.
            JSONArray[] cached = catalogs.get(section);
            if (cached != null) { categories = cached[0]; items = cached[1]; render(); }
            else { loading = false; hint("Reconnect your playlist to reload its channels."); }
            return;
        }
        // The section and a new generation are taken here. Each callback does nothing if another
        // load, the home page, an episode load or a tab change happened after this call.
        String requested = section; int current = ++generation; loading = true; hint("Loading " + section + "…");
        catalogLoader.load(section, new CatalogLoader.Callback() {
            public void ready(JSONArray[] value) {
                if (current != generation || !requested.equals(section)) return;
                categories = value[0]; items = value[1]; render();
            }
            public void failed() {
                if (current != generation || !requested.equals(section)) return;
                loading = false;
                // If items still holds data from before, it stays on screen and only the message
                // changes.
                hint(items.length() > 0 ? "Showing saved library. Refresh could not finish."
                        : "Could not load library. Check your connection and tap Refresh.");
            }
        });
    }

    /**
     * render is reached after a load or an access step. If a form from base() is showing, the
     * browser is rebuilt first. filterItems(true) then keeps the remembered scroll.
     */
    @Override void render() {
        if (mobileHome) return;
        loading = false;
        if (!browsing) shell();
        if (currentSeries == null && !section.equals("Favorites")) categoryPicker();
        filterItems(true);
    }

    void categoryPicker() {
        // Removed by tag, so repeated renders replace the picker instead of stacking rows.
        View old = mobileBody.findViewWithTag("mobile-categories");
        if (old != null) mobileBody.removeView(old);
        LinearLayout row = new LinearLayout(this);
        row.setTag("mobile-categories");
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label(section.equals("TV") ? "CHANNEL GUIDE" : "LIBRARY", 11, accent, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        Spinner spinner = new Spinner(this);
        spinner.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 6));
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        labels.add(section.equals("TV") ? "All channels" : "All categories");
        ids.add("");
        // The "All" entry has the id "". If the saved category is not in the list, the spinner
        // stays on index 0.
        int selected = 0;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject value = categories.optJSONObject(i);
            if (value == null) continue;
            labels.add(value.optString("category_name"));
            ids.add(value.optString("category_id"));
            if (category.equals(value.optString("category_id"))) selected = ids.size() - 1;
        }
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(selected);
        row.addView(spinner, new LinearLayout.LayoutParams(dp(widthDp() >= 600 ? 220 : 170), dp(42)));
        if (widthDp() >= 600 && section.equals("TV")) row.addView(label("  Now / Next", 12, muted, false));
        // Inserted at the grid's index, so the row sits directly above the grid and below the hero
        // and status.
        mobileBody.addView(row, mobileBody.indexOfChild(grid),
                new LinearLayout.LayoutParams(-1, dp(46)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedId = ids.get(position);
                // A callback for the already-active category, such as the initial selection, does
                // not filter again or scroll the grid to the top.
                if (!category.equals(selectedId)) { category = selectedId; filterItems(false); }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    void filterItems(boolean keepPosition) {
        int request = ++filterTicket;
        // Inputs are copied on the UI thread, so the background pass works on a fixed snapshot
        // even if items, category or filter change while it runs.
        JSONArray source = items;
        String chosen = category, query = filter.trim().toLowerCase(Locale.ROOT), activeSection = section;
        boolean episodes = currentSeries != null;
        io.execute(() -> {
            ArrayList<JSONObject> nextVisible = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject value = source.optJSONObject(i);
                if (value == null) continue;
                boolean categoryMatch = episodes || chosen.isEmpty()
                        || chosen.equals(value.optString("category_id"));
                // An empty query matches every name, since every string contains "". The query is
                // trimmed and lower-cased, and names are lower-cased with the same locale.
                boolean nameMatch = value.optString("name").toLowerCase(Locale.ROOT).contains(query);
                // The kind passed to allowed is fixed by the list: "series" for episodes and
                // Shows, "live" for TV. Movies and My list use the item's own _kind, or "vod" when
                // it has none.
                String itemKind = episodes ? "series"
                        : activeSection.equals("TV") ? "live"
                        : activeSection.equals("Shows") ? "series" : value.optString("_kind", "vod");
                if (categoryMatch && nameMatch && allowed(itemKind, value)) {
                    nextVisible.add(value);
                }
            }
            ui(() -> {
                // Results are dropped if a newer filter started, the browser was replaced by
                // another screen, or the tab changed while filtering ran.
                if (request != filterTicket || !browsing || !activeSection.equals(section)) return;
                visible.clear();
                visible.addAll(nextVisible);
                adapter.notifyDataSetChanged();
                hint(visible.isEmpty() ? "No matching titles"
                        : visible.size() + " " + (episodes ? "episodes" : "items")
                        + " · Press and hold to save");
                // If nothing is remembered for this section, or the list shows a series' episodes,
                // the grid is left where it is. Only a fresh filter (keepPosition false) jumps back
                // to the top.
                if (keepPosition) {
                    Position remembered = episodes ? null : positions.get(section);
                    if (remembered != null) {
                        // The restored index is clamped to the last visible item. Example: a
                        // remembered first of 40 with 12 matches scrolls to index 11. With no
                        // matches it becomes 0. (In touch mode GridView.setSelectionFromTop lays a
                        // one-column grid out from position -1, so the row is restored without its offset.)
                        grid.setSelection(Math.min(remembered.first, Math.max(0, visible.size() - 1)));
                        return;
                    }
                } else {
                    grid.setSelection(0);
                }
            });
        });
    }

    /**
     * Always a fresh filter, so the grid goes back to the top.
     */
    @Override void renderItems() { filterItems(false); }

    JSONObject typed(JSONObject raw) {
        try {
            // Copied through its JSON text, so adding _kind does not change the object held in
            // items or visible. If the copy fails, raw is returned untagged.
            JSONObject value = new JSONObject(raw.toString());
            // An existing _kind is kept, so a saved favorite keeps its kind when it is opened from
            // My list.
            if (!value.has("_kind")) {
                value.put("_kind", section.equals("TV") ? "live" : section.equals("Shows") ? "series" : "vod");
            }
            return value;
        } catch (Exception e) { return raw; }
    }

    void selectMobile(JSONObject raw) {
        JSONObject value = typed(raw);
        // A series opens its episode list. Episodes, marked with _episode, and every other kind go
        // to details.
        if (kind(value).equals("series") && !value.has("_episode")) episodes(value);
        else details(value);
    }

    void favoriteChoice(JSONObject raw) {
        // saved is read when the dialog is built, so the label and the action match what was true
        // when it opened.
        JSONObject value = typed(raw); String itemKey = key(value); boolean saved = favorites.contains(itemKey);
        new AlertDialog.Builder(this).setTitle(value.optString("name")).setItems(
                new String[]{saved ? "Remove from My list" : "Save to My list", "Open"}, (dialog, choice) -> {
                    if (choice == 1) { selectMobile(value); return; }
                    if (saved) {
                        favorites.remove(itemKey);
                        // A new copy of the set is written each time, instead of the live
                        // favorites collection.
                        prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
                    } else favorite(value);
                    // In My list the section reloads so a removed item disappears. Elsewhere the
                    // grid is just redrawn.
                    if (section.equals("Favorites")) loadSection(); else adapter.notifyDataSetChanged();
                }).show();
    }

    @Override void details(JSONObject raw) {
        // The checks run in order: episodes play as VOD with resume, series open their episodes,
        // live channels play live. Only the remaining titles get the info dialog.
        if (raw.has("_episode")) { play(raw, true); return; }
        if (kind(raw).equals("series")) { episodes(raw); return; }
        if (kind(raw).equals("live")) { play(raw, false); return; }
        new AlertDialog.Builder(this).setTitle(raw.optString("name"))
                .setMessage(raw.optString("plot", demo ? "Preview entry. Playback uses a synthetic sample video." : "Play using your own provider account."))
                .setPositiveButton("Play", (dialog, button) -> play(raw, true))
                .setNeutralButton(favorites.contains(key(raw)) ? "Saved" : "Save", (dialog, button) -> { favorite(raw); adapter.notifyDataSetChanged(); })
                .setNegativeButton("Close", null).show();
    }

    @Override void episodes(JSONObject series) {
        if (!allowed("series", series)) return;
        // Saved before currentSeries is set; savePosition skips episode lists, so the section's
        // scroll is kept.
        savePosition();
        // Falls back to stream_id for items that have no series_id.
        String id = series.optString("series_id", series.optString("stream_id"));
        String account = mobileAccount; int current = ++generation;
        JSONArray cached = episodeCache.get(id);
        // A cache hit shows at once. The generation bump above still cancels any other pending
        // episode load.
        if (cached != null) { showEpisodes(series, cached); return; }
        hint("Loading episodes…");
        async(() -> {
            // Demo mode parses a fixed one-episode response instead of calling the provider.
            JSONArray found = parseEpisodes(demo ? new JSONObject(
                "{\"episodes\":{\"1\":[{\"id\":1,\"title\":\"Preview episode\",\"episode_num\":1,\"container_extension\":\"mp4\"}]}}")
                : new JSONObject(get(api("get_series_info") + "&series_id=" + enc(id))), key(series));
            ui(() -> {
                // Dropped if another load or screen change bumped generation, or the account
                // changed, while the request ran.
                if (current != generation || !account.equals(mobileAccount)) return;
                episodeCache.put(id, found);
                // The cache holds at most 20 series. The 21st evicts the first one inserted.
                if (episodeCache.size() > 20) {
                    episodeCache.remove(episodeCache.keySet().iterator().next());
                }
                showEpisodes(series, found);
            });
        });
    }

    /**
     * Flattens the "episodes" object, which maps season keys to arrays, into one sorted list.
     * Missing or non-object "episodes" gives an empty array. Entries that are not objects, or have
     * no id, are skipped.
     */
    static JSONArray parseEpisodes(JSONObject response, String seriesKey) throws JSONException {
        ArrayList<JSONObject> parsed = new ArrayList<>();
        JSONObject seasons = response.optJSONObject("episodes");
        if (seasons == null) return new JSONArray();
        Iterator<String> seasonKeys = seasons.keys();
        while (seasonKeys.hasNext()) {
            String season = seasonKeys.next();
            JSONArray values = seasons.optJSONArray(season);
            if (values == null) continue;
            for (int index = 0; index < values.length(); index++) {
                JSONObject episode = values.optJSONObject(index);
                if (episode == null || episode.optString("id").isEmpty()) continue;
                JSONObject output = new JSONObject(episode.toString());
                // Each copy gets stream_id from its id and a display name. For example, season
                // "2", episode_num 3 and title "Pilot" gives "S2 · E3  Pilot". Without episode_num
                // the name uses index + 1; without a title it uses "Episode".
                output.put("stream_id", episode.optString("id"))
                        .put("name", "S" + season + " · E" + episode.optInt("episode_num", index + 1)
                                + "  " + episode.optString("title", "Episode"))
                        .put("_kind", "series").put("_episode", true)
                        .put("_season", season).put("_seriesKey", seriesKey);
                parsed.add(output);
            }
        }
        // Seasons sort by numeric value, so "10" comes after "2". A non-numeric key counts as 0.
        // Episodes with the same number keep the order they were read in, since the list sort is
        // stable.
        parsed.sort((a, b) -> {
            int season = Integer.compare(a.optInt("_season"), b.optInt("_season"));
            if (season != 0) return season;
            return Integer.compare(a.optInt("episode_num"), b.optInt("episode_num"));
        });
        return new JSONArray(parsed);
    }

    void showEpisodes(JSONObject series, JSONArray found) {
        // Category and query are cleared so the section's filter does not hide episodes. shell()
        // then builds the series title, Back button and single column, and render skips the
        // category picker.
        currentSeries = series; seriesEpisodes = found; items = found;
        category = ""; filter = ""; shell(); render();
    }

    @Override void play(JSONObject raw, boolean vod) {
        // Nothing plays if the item is not allowed. Without app access, playback resumes after
        // ensure grants it.
        if (!allowPlayback(raw)) return;
        if (!demo && appAccess != null && !appAccess.allowed()) {
            appAccess.ensure(() -> play(raw, vod)); return;
        }
        selectedChannel = raw;
        savePosition();
        hideKeyboard();
        if (player != null) {
            // The previous title's progress is saved before its player is released, so switching
            // titles keeps the resume point.
            savePlaybackProgress();
            player.release();
        }
        // playingKey is what the resume key, "resume:" plus it, is built from, both when seeking
        // below and when saving progress.
        playingItem = raw; playing = true; playingVod = vod; playingKey = key(raw);
        playbackReady = false;
        buildPlayer();
        // Only live channels on a TV tab that has a hero play inline. VOD, episodes and live items
        // opened elsewhere go fullscreen.
        if (!vod && inlineVideo != null && section.equals("TV")) {
            inlineVideo.removeAllViews();
            inlineVideo.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            mobileFullscreen = false;
            updateSelected();
        } else {
            showMobileFullscreen();
        }

        // The listener is tied to this player. Events from a player that was replaced are ignored.
        ExoPlayer current = player;
        player.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int state) {
                if (player != current) return;
                if (state == Player.STATE_READY) playbackReady = true;
                if (state == Player.STATE_ENDED) savePlaybackProgress();
            }
            public void onPlayerError(PlaybackException error) {
                // No error dialog appears while the activity is in the background.
                if (player != current || !foreground) return;
                new AlertDialog.Builder(MobileActivity.this)
                        .setTitle("Playback unavailable")
                        .setMessage("The source could not be played. Check your provider connection or try another title.")
                        .setPositiveButton("Retry", (dialog, button) -> {
                            // Retry works only while this player is still the current one;
                            // otherwise the tap does nothing.
                            if (player == current) { current.prepare(); current.play(); }
                        })
                        .setNegativeButton("Back to library", (dialog, button) -> stopPlayback())
                        .show();
            }
        });
        // Demo mode always plays the bundled sample asset.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(demo
                ? "asset:///mobile-preview.mp4"
                : VodActions.address(this, raw, vod))));
        // VOD starts from its saved position, or from 0 when none is stored. Live streams start at
        // the live edge.
        if (vod) player.seekTo(prefs.getLong("resume:" + playingKey, 0));
        player.prepare();
        player.play();
        progressHandler.removeCallbacks(progressTick);
        // The progress timer restarts 10 s after each play, replacing any earlier schedule.
        progressHandler.postDelayed(progressTick, 10000L);
    }

    @Override void openLiveChannel(JSONObject channel) { play(channel, false); }

    /**
     * A view can have only one parent. This is called before a view moves between the hero, the
     * overlay and the content frame.
     */
    void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The player view moves into a black overlay with a Library button. mobileBrowser keeps the
     * browser tree so it can come back without a rebuild.
     */
    void showMobileFullscreen() {
        if (playerView == null) return;
        mobileFullscreen = true;
        detach(playerView);
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        Button back = mobileButton("‹ Library", this::returnFromFullscreen);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(112), dp(48),
                Gravity.TOP | Gravity.START);
        params.setMargins(dp(8), dp(8), 0, 0);
        overlay.addView(back, params);
        setContentView(overlay);
    }

    void returnFromFullscreen() {
        // A live channel goes back to the hero and playback continues. The saved browser is
        // detached from its old inset frame, since setContentView wraps it in a new one. Any other
        // playback stops.
        if (!playingVod && inlineVideo != null && section.equals("TV")) {
            detach(playerView);
            inlineVideo.removeAllViews();
            inlineVideo.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            mobileFullscreen = false;
            detach(mobileBrowser);
            setContentView(mobileBrowser);
        } else {
            stopPlayback();
        }
    }

    void releaseMobilePlayer() {
        // The progress timer is cancelled first, so it cannot fire against a released player.
        // Progress is saved before release.
        progressHandler.removeCallbacks(progressTick);
        if (player != null) {
            savePlaybackProgress();
            if (playerView != null) {
                playerView.setKeepScreenOn(false);
                playerView.setPlayer(null);
            }
            player.release();
            player = null;
        }
        playerView = null;
        playing = false;
        mobileFullscreen = false;
    }

    @Override void stopPlayback() {
        releaseMobilePlayer();
        // The browser is rebuilt so the hero and grid lose the released player view. Forms from
        // base() are left alone.
        if (alive && browsing) { shell(); render(); }
    }

    @Override void settings() {
        // The choices map to indices 0–6. Sign out is index 4, handled by the final else branch
        // after the other six.
        new AlertDialog.Builder(this).setTitle("Sidekick settings").setItems(
                new String[]{"Provider account", "App access", "Refresh library", "About",
                        "Sign out", "Playlists", "Change access choice"}, (dialog, choice) -> {
                    if (choice == 0) {
                        SettingsDrawer drawer = new SettingsDrawer(this);
                        settingsDialog = drawer; drawer.show();
                        drawer.xtream(drawer::home);
                    } else if (choice == 1) {
                        SettingsDrawer drawer = new SettingsDrawer(this);
                        settingsDialog = drawer; drawer.show();
                        appAccess.settings(drawer);
                    } else if (choice == 2) {
                        catalogLoader.invalidate(section); loadSection();
                    } else if (choice == 3) new AlertDialog.Builder(this)
                            .setTitle("Sidekick Player 1.0.7-preview")
                            .setMessage("Phone and tablet edition. One video at a time. Your content "
                                    + "connects directly to your provider. No content or streaming "
                                    + "subscription included.")
                            .setPositiveButton("Close", null).show();
                    else if (choice == 5) {
                        SettingsDrawer drawer = new SettingsDrawer(this);
                        settingsDialog = drawer; drawer.show();
                        drawer.playlists();
                    } else if (choice == 6) {
                        appAccess.changeChoice();
                    } else new AlertDialog.Builder(this).setTitle("Sign out?")
                            .setMessage("Remove this provider login from the device?")
                            .setNegativeButton("Cancel", null).setPositiveButton("Sign out", (confirmation, value) -> { stopPlayback(); signOut(); }).show();
                }).show();
    }

    /** Rebuild the browser in place after a configuration change. */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Nothing is rebuilt during playback, so the player view stays where it is. The rebuild is
        // posted so it runs after the new configuration is applied, when widthDp reads the new
        // width.
        super.onConfigurationChanged(newConfig);
        if (!browsing || playing) return;
        savePosition();
        getWindow().getDecorView().post(() -> {
            if (alive && browsing && !playing) {
                shell();
                render();
            }
        });
    }

    @Override public void onBackPressed() {
        // Back first leaves fullscreen or stops playback, then leaves an episode list, and only
        // then falls through to the default.
        if (playing) { if (mobileFullscreen) returnFromFullscreen(); else stopPlayback(); return; }
        if (currentSeries != null) {
            currentSeries = null; seriesEpisodes = null;
            Position remembered = positions.getOrDefault(section, new Position());
            category = remembered.category; filter = remembered.query;
            // This reloads the section; the Back button in shell() instead rebuilds before
            // loading.
            shell(); loadSection(); return;
        }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Clears guideRefresh, which would otherwise keep rescheduling itself, as well as any
        // pending search debounce.
        touchHandler.removeCallbacksAndMessages(null);
        if (artwork != null) artwork.close();
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    /** Picks the current and next programme from Xtream EPG listings with Base64 titles. */
    static GuideRow parseMobileGuide(JSONArray listings, long nowSeconds) {
        // Listings with no start or with stop ≤ start are skipped. Null listings, or listings with
        // no valid entry, give "No program information" and "—".
        String currentText = "No program information";
        String nextText = "—";
        long nextStart = Long.MAX_VALUE;
        if (listings != null) {
            for (int index = 0; index < listings.length(); index++) {
                JSONObject listing = listings.optJSONObject(index);
                if (listing == null) continue;
                long start = listing.optLong("start_timestamp", 0L);
                long stop = listing.optLong("stop_timestamp", 0L);
                if (start <= 0 || stop <= start) continue;
                String title = listing.optString("title");
                try {
                    // The title is decoded from Base64 as strict UTF-8. If either step fails, the
                    // raw string stays as the title.
                    title = StandardCharsets.UTF_8.newDecoder().decode(
                            ByteBuffer.wrap(Base64.decode(title, Base64.DEFAULT))).toString();
                } catch (Exception ignored) {}
                // Current is the entry whose start ≤ now < stop; if more than one matches, the
                // last read wins. Next is the earliest start after now. Example at now 1000:
                // [900,1100], [1100,1200] and [1300,1400] give the first as current and the 1100
                // entry as next.
                if (start <= nowSeconds && stop > nowSeconds) currentText = title;
                else if (start > nowSeconds && start < nextStart) {
                    nextStart = start;
                    nextText = title;
                }
            }
        }
        return new GuideRow(currentText, nextText);
    }

    /**
     * Demo rows are filled in at once. M3U accounts get no guide. Real requests are limited to two
     * at a time, so rows fill in pairs: each result redraws the list, and the redraw asks for the
     * next rows.
     */
    void loadMobileGuide(JSONObject channel) {
        String id = channel.optString("stream_id");
        if (demo) {
            mobileGuide.put(id, new GuideRow("Sample program", "Next sample program"));
            return;
        }
        if (isM3u() || guidePending.size() >= 2) return;
        GuideRow current = mobileGuide.get(id);
        // An empty id, a request already in flight, or a row less than two minutes old all return
        // without a request.
        if (id.isEmpty() || guidePending.contains(id)
                || (current != null
                        && System.currentTimeMillis() - current.loaded < 120000L)) {
            return;
        }
        guidePending.add(id);
        String account = mobileAccount;
        String url = api("get_short_epg") + "&stream_id=" + enc(id) + "&limit=8";
        io.execute(() -> {
            GuideRow loaded;
            try {
                loaded = parseMobileGuide(new JSONObject(get(url)).optJSONArray("epg_listings"),
                        System.currentTimeMillis() / 1000L);
            } catch (Exception error) {
                // A failed request stores a placeholder. Its age blocks retries for the same two
                // minutes as a real row.
                loaded = new GuideRow("Guide unavailable", "—");
            }
            GuideRow result = loaded;
            ui(() -> {
                // A result for a previous account is discarded. loadSection has already cleared
                // guidePending for the new account.
                if (!account.equals(mobileAccount)) return;
                guidePending.remove(id);
                mobileGuide.put(id, result);
                // The 129th row evicts the first one inserted.
                if (mobileGuide.size() > 128) {
                    mobileGuide.remove(mobileGuide.keySet().iterator().next());
                }
                // Redrawing the list calls loadMobileGuide again for each row, but rows just
                // stored are fresh and start no request.
                if (browsing && section.equals("TV") && adapter != null) {
                    adapter.notifyDataSetChanged();
                    updateSelected();
                }
            });
        });
    }

    /** Phone rows stack now/next under the name; wide rows show them in columns. */
    View channelRow(JSONObject channel, int index) {
        // Rows are built fresh on each call and never reuse the recycled view, so each redraw
        // rereads mobileGuide.
        boolean wide = widthDp() >= 600;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(10), dp(8));
        row.setBackgroundColor(MOBILE_PANEL);
        row.setMinimumHeight(dp(wide ? 48 : 80));
        if (wide) row.addView(label(String.valueOf(index + 1), 10, muted, false),
                new LinearLayout.LayoutParams(dp(24), -2));
        FrameLayout logoFrame = new FrameLayout(this);
        // The fallback glyph sits under the image, so it shows until artwork loads or when there
        // is no logo.
        TextView fallback = label("▣", 20, accent, false);
        fallback.setGravity(Gravity.CENTER);
        logoFrame.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        String logo = channel.optString("stream_icon", channel.optString("cover"));
        if (!logo.isEmpty()) {
            ImageView image = new ImageView(this);
            logoFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            artwork(image, logo, true);
        }
        row.addView(logoFrame, new LinearLayout.LayoutParams(dp(36), dp(32)));
        // Asked for before reading the row, so a missing or stale row is requested while the
        // placeholder text shows.
        loadMobileGuide(channel);
        GuideRow guide = mobileGuide.get(channel.optString("stream_id"));
        String now = guide == null ? "Program information unavailable" : guide.now;
        String next = guide == null ? "—" : guide.next;
        LinearLayout text = column();
        text.setPadding(dp(10), 0, dp(8), 0);
        TextView name = label(channel.optString("name"), 14, MOBILE_WHITE, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        if (!wide) {
            TextView current = label("Now: " + now, 12, muted, false);
            current.setMaxLines(1);
            text.addView(current);
            TextView after = label("Next: " + next, 11, muted, false);
            after.setMaxLines(1);
            text.addView(after);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // Wide rows put now and next in two columns weighted 1.2 each, against the name column's
        // 1.
        if (wide) for (String part : new String[]{now, next}) {
            TextView value = label(part, 12, MOBILE_WHITE, false);
            value.setMaxLines(2);
            value.setPadding(dp(12), 0, dp(8), 0);
            row.addView(value, new LinearLayout.LayoutParams(0, -2, 1.2f));
        }
        // The spoken description carries the guide text for both layouts.
        row.setContentDescription(channel.optString("name") + ", Now: " + now
                + ", Next: " + next);
        return row;
    }

    /**
     * Serves visible. The TV tab gets channel rows; other tabs reuse a recycled LinearLayout by
     * removing its children and filling it again.
     */
    class MobileAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int pos) { return visible.get(pos); }
        @Override public long getItemId(int pos) { return pos; }
        @Override public View getView(int pos, View old, ViewGroup parent) {
            if (section.equals("TV")) return channelRow(visible.get(pos), pos);
            boolean channel = section.equals("TV"), episode = currentSeries != null;
            boolean rich = channel || episode;
            LinearLayout frame;
            if (old instanceof LinearLayout) frame = (LinearLayout) old; else frame = column();
            frame.removeAllViews();
            frame.setOrientation(LinearLayout.VERTICAL);
            frame.setBackground(panelSurface(MOBILE_PANEL, MOBILE_PANEL, 16));
            frame.setPadding(dp(rich ? 16 : 8), dp(rich ? 14 : 8),
                    dp(rich ? 16 : 8), dp(rich ? 14 : 8));
            JSONObject item = visible.get(pos); String name = item.optString("name");
            if (rich) {
                LinearLayout row = new LinearLayout(MobileActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                FrameLayout avatar = new FrameLayout(MobileActivity.this);
                avatar.setBackground(panelSurface(MOBILE_SIDE, MOBILE_SIDE, 12));
                // The avatar text drops a prefix up to the first colon, then keeps at most two
                // letters in upper case. "EN: News 24" gives "NE", "Wild places" gives "WI", and
                // an empty name gives "".
                TextView glyph = label(episode ? "▶"
                        : name.replaceFirst("^[^:]+: *", "").substring(0,
                        Math.min(2, name.replaceFirst("^[^:]+: *", "").length())).toUpperCase(Locale.ROOT),
                        episode ? 20 : 18, accent, true);
                glyph.setGravity(Gravity.CENTER);
                avatar.addView(glyph, new FrameLayout.LayoutParams(-1, -1));
                String logo = item.optString("stream_icon", item.optString("cover"));
                if (!logo.isEmpty()) {
                    ImageView image = new ImageView(MobileActivity.this);
                    image.setBackground(panelSurface(MOBILE_SIDE, MOBILE_SIDE, 12));
                    image.setPadding(dp(6), dp(6), dp(6), dp(6));
                    avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
                    artwork(image, logo, true);
                }
                row.addView(avatar, new LinearLayout.LayoutParams(dp(52), dp(52)));
                LinearLayout copy = column();
                copy.setPadding(dp(12), 0, 0, 0);
                TextView kicker = label(episode
                        ? "EPISODE " + item.optInt("episode_num", pos + 1)
                        : "LIVE CHANNEL", 10, accent, true);
                kicker.setLetterSpacing(0.10f);
                copy.addView(kicker);
                TextView title = label(name, 15, 0xFFF2F7F3, true);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                copy.addView(title);
                row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
                frame.addView(row);
                if (channel) {
                    View divider = new View(MobileActivity.this);
                    divider.setBackgroundColor(0xFF294436);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
                    dividerParams.topMargin = dp(14); dividerParams.bottomMargin = dp(10);
                    frame.addView(divider, dividerParams);
                    GuideRow itemGuide = mobileGuide.get(item.optString("stream_id"));
                    TextView program = label(demo ? "Your channel, ready to watch"
                            : itemGuide != null ? itemGuide.now + "\nNext: " + itemGuide.next
                            : isM3u() ? "Tap to watch" : "Loading programme information…",
                            13, 0xFFB8CDC0, false);
                    program.setMaxLines(2);
                    program.setMinHeight(dp(40));
                    frame.addView(program);
                    // Requested after drawing; the result redraws the list with the programme
                    // text.
                    loadMobileGuide(item);
                } else {
                    TextView gesture = label("Tap to play   •   Hold to save", 11,
                            0xFF93B39E, false);
                    gesture.setPadding(dp(64), dp(10), 0, 0);
                    frame.addView(gesture);
                }
            } else {
                FrameLayout art = new FrameLayout(MobileActivity.this);
                // The gradient and the glyph sit behind the image view, so the card still has a
                // face while artwork loads or if it never arrives.
                GradientDrawable placeholder = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[]{MOBILE_PANEL, MOBILE_BG});
                placeholder.setCornerRadius(dp(12));
                art.setBackground(placeholder);
                art.setClipToOutline(true);
                TextView placeholderGlyph = label("▶", 36, accent, true);
                placeholderGlyph.setGravity(Gravity.CENTER);
                art.addView(placeholderGlyph, new FrameLayout.LayoutParams(-1, -1));
                ImageView image = new ImageView(MobileActivity.this); art.addView(image, new FrameLayout.LayoutParams(-1, -1));
                // Poster height depends on width: 204 dp on tablets and 190 dp on phones.
                frame.addView(art, new LinearLayout.LayoutParams(-1, dp(widthDp() >= 600 ? 204 : 190)));
                artwork(image, item.optString("stream_icon", item.optString("cover")), false);
                TextView title = label(name, 15, Color.WHITE, true);
                title.setMaxLines(2); title.setMinHeight(dp(48));
                title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(4), dp(10), dp(4), 0);
                frame.addView(title);
                TextView watch = label(section.equals("Shows") ? "EXPLORE SERIES" : "WATCH ON SIDEKICK", 9, 0xFF8FBBA0, true);
                watch.setLetterSpacing(.06f); watch.setPadding(dp(4), dp(4), 0, dp(6)); frame.addView(watch);
            }
            frame.setContentDescription(name);
            return frame;
        }
    }

    /**
     * Every minute the TV list is redrawn, which makes each visible row refetch guide data more
     * than two minutes old. The check is skipped in the background or off the TV tab, but the
     * timer keeps running until the activity dies.
     */
    final Runnable guideRefresh = new Runnable() {
        @Override public void run() {
            if (alive && foreground && browsing && !mobileHome && section.equals("TV") && adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (alive) touchHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * Run by the search debounce as a fresh filter, so the grid goes back to the top after a query
     * changes.
     */
    final Runnable searchWork = () -> filterItems(false);
}
