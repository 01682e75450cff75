/*
 * Hosts a live TV screen: a scaled video preview, a custom-drawn programme guide and a playback
 * overlay, stacked in one frame. Key and touch input move focus between four zones (0 sidebar, 1
 * categories, 2 channel rows, 3 favourite star), and each change ends in refresh(), which
 * recentres the rows, lays out the video, redraws and asks for guide data for the visible rows.
 * filter() rebuilds the visible channel list from the activity's items, and tune() creates one
 * ExoPlayer on first use and hands it a URL from openStream. Player callbacks feed stall recovery
 * and a one-time switch of stream format. Listings and logos load on a three-thread pool, and
 * their results are posted back to the main thread, where stale ones are dropped.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live TV player and EPG browser. */
final class LiveGuide extends FrameLayout {
    /**
     * Two minutes (120000 ms) of no input while previewing a tuned channel before the preview
     * expands to full screen. Every key, touch or regained window focus restarts the wait through
     * deferAutoFullscreen.
     */
    static final long AUTO_FULLSCREEN_DELAY = 2 * 60 * 1000L;

    /**
     * Layout sizes are in a 1280x720 design space that onDraw scales to the real view size. Nine
     * 43-unit channel rows start at GUIDE_TOP, under the time header drawn at GUIDE_HEADER.
     */
    static final int ROW_HEIGHT = 43;
    static final int GUIDE_HEADER = 303;
    static final int GUIDE_TOP = 316;
    static final int VISIBLE_ROWS = 9;
    static final int PREVIEW_TOP = 12;
    /**
     * The focused category entry is centred on y 360 and each entry sits 49 units below the one
     * before it. categoryY and categoryStart build on these three values.
     */
    static final float CATEGORY_HEIGHT = 45;
    static final float CATEGORY_FOCUS_Y = 360;
    static final int CATEGORY_STEP = 49;

    final MainActivity activity; final PlayerView video; final LiveChannelFrame channelFrame;
    final PlaybackLoadingView loadingVideo; final LiveGuide.GuideCanvas canvas;
    final LivePlaybackUi liveUi;
    final CategoryMotion categoryMotion;
    final NavigationMotion motion;
    LivePlayerOverlay chrome; CatchupTv catchup; 
    Multiview multiview; ExoPlayer preview;
    /**
     * epgFetched maps a stream id to the time its last listing load finished, whether or not it
     * succeeded, and GuideRefreshPolicy.due reads it. lastEpgCheck limits the tick's full guide
     * update to once per minute.
     */
    final Map<String, Long> epgFetched = new HashMap<>(); long lastEpgCheck = 0;
    boolean usingTransportStream = false;
    boolean alternateFormatTried = false;
    /**
     * hasVideoPicture becomes true once a frame of the current media id has rendered. openStream
     * uses it to decide whether the old picture is kept while the new stream connects.
     */
    boolean hasVideoPicture = false;
    /**
     * awaitingVideoFrame is set by openStream and cleared by the first matching rendered frame.
     * Until then a READY state keeps the loading view showing.
     */
    boolean awaitingVideoFrame = false;
    /**
     * While a stream change is pending, state, track and error callbacks are ignored, so leftovers
     * from the previous stream cannot mark the new one ready or failed. It clears when the
     * channelFrame change callback actually starts the new source.
     */
    boolean streamChangePending = false;
    /**
     * epgEpoch rises on every invalidateEpg, and a background listing result carrying an older
     * epoch is thrown away. pictureMediaId holds the media id of the latest openStream request
     * ("live:" plus streamAttempt), so only frames from that request count.
     */
    int epgEpoch; String pictureMediaId = ""; long streamRequestedAt; long streamAttempt;
    /**
     * Timers, posted results and every field write below run on the main looper, so the guide
     * state is touched from one thread only.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final LivePlaybackRetry recovery = new LivePlaybackRetry(handler);
    final LiveFormatFallback formatFallback = new LiveFormatFallback();
    /**
     * Listing and logo downloads share these three threads. dispose shuts them down.
     */
    final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * channels is the filtered list that rows index into. catNames and catIds are parallel lists,
     * both indexed by catIndex.
     */
    final ArrayList<JSONObject> channels = new ArrayList<>(); final ArrayList<String> catNames = new ArrayList<>(), catIds = new ArrayList<>();
    /**
     * epg keeps insertion order, so the first key is the oldest listing, and that key is evicted
     * once more than 256 channels are held. logos keeps null for logos that failed to load, so
     * those are not asked for again.
     */
    final LinkedHashMap<String, List<GuideProgram>> epg = new LinkedHashMap<>(); final HashMap<String, Bitmap> logos = new HashMap<>();
    /**
     * Stream ids with a listing or logo request in flight. They cap concurrent work at 16 and 12
     * requests.
     */
    final Set<String> pending = new HashSet<>(), imagePending = new HashSet<>();
    boolean autoFullscreenPending = false;
    String autoFullscreenChannel = "";
    final Runnable expandPreview = this::expandPreviewIfReady;

    /**
     * zone 0 is the sidebar, 1 the category list, 2 the channel rows and 3 the favourite star.
     * catIndex 1 is the fixed "All channels" entry. row indexes channels and top is the first
     * visible row.
     */
    int zone = 1, navIndex = 2, catIndex = 1, row = 0, top = 0;
    boolean favoriteTouch = false, selectHeld = false, longSelected = false;
    /**
     * Fires after the system long-press timeout while OK is still held on a row. It opens the
     * channel menu and sets longSelected so the key-up does not also tune.
     */
    final Runnable holdSelect = () -> { if (selectHeld && !this.disposed) { longSelected = true; menu(); } };
    /**
     * windowStart is the left edge of the two-hour guide, rounded down to a half hour (10:47 gives
     * 10:30). focusTime is the instant whose programme is highlighted. A positive nowOverride
     * replaces the wall clock in now().
     */
    long windowStart = System.currentTimeMillis() / 1800000L * 1800000L, focusTime = System.currentTimeMillis(), nowOverride = 0;
    /**
     * False while the user has moved the focus to a future programme. syncGuideTime then leaves
     * the window where it is until real time catches up.
     */
    boolean followLiveTime = true;
    /**
     * ready mirrors the player reaching STATE_READY. overlay only matters in full screen, where it
     * shows or hides the chrome.
     */
    boolean full = false, overlay = true, disposed = false, ready = false;
    /**
     * message is the status line shown on the preview after an error and read out in the content
     * description.
     */
    JSONObject tunedItem; String tuned = "", tunedName = "", query = "", message = "Select a channel, then press OK to preview";
    /**
     * tunedDirectUrl, when not empty, is played as is, and it also turns off the format fallback.
     * lastError stays non-empty from a playback error until the next READY state or tune.
     */
    String tunedDirectUrl = "", lastError = "";

    /**
     * These colours are the defaults until applyAppearance copies the activity theme and accent
     * over them, which the constructor does at once.
     */
    int BACK = 0xff10171b, PANEL = 0xff1f292e, CELL = 0xff1f2627, ACCENT; final int WHITE = 0xffe8eded, MUTED = 0xffa9b3b2;
    final String[] navLabels = SidebarLayout.LABELS;
    /**
     * Runs once a second until disposal. It keeps the guide clock current, redraws, and at most
     * once a minute (only in the foreground) updates the full guide and requests visible listings.
     * It then reposts itself.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (!disposed) { syncGuideTime(); if (activity.foreground && now() - lastEpgCheck >= 60000L) { lastEpgCheck = now(); activity.fullEpg.update(false); requestVisible(); } canvas.invalidate(); if (chrome != null) chrome.update(); handler.postDelayed(this, 1000L); }
    } };

    /**
     * Theme colours are applied first because the loading view and canvas read ACCENT. The canvas
     * is added after the video so it draws on top, and onDraw paints only around the preview
     * rectangle so the video shows through.
     */
    LiveGuide(MainActivity activity) {
        super(activity); this.activity = activity; activity.refreshSidebarBranding(); ACCENT = activity.accent; applyAppearance();
        video = new PlayerView(activity); video.setUseController(false); video.setFocusable(false); video.setKeepScreenOn(true);
        video.setBackgroundColor(Color.BLACK); video.setShutterBackgroundColor(Color.BLACK); video.setKeepContentOnPlayerReset(true);
        // A 1x1 placeholder size. layoutVideo gives the real size once the frame has a width.
        addView(video, new LayoutParams(1, 1));
        channelFrame = new LiveChannelFrame(video);
        loadingVideo = new PlaybackLoadingView(activity, ACCENT);
        // The loading view sits in the player's overlay frame, so it scales and moves with the
        // preview.
        video.getOverlayFrameLayout().addView(loadingVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        liveUi = new LivePlaybackUi(this);
        // The three numbers given to NavigationMotion match the guide's left edge in zones 0, 1
        // and 2 that gx() returns when no animation runs.
        canvas = new GuideCanvas(); categoryMotion = new CategoryMotion(canvas); motion = new NavigationMotion(canvas, 510, 340, 24); addView(canvas, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        chrome = new LivePlayerOverlay(this); addView(chrome, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFocusable(true); setFocusableInTouchMode(true); requestFocus();

        // categories() must run before filter(), which reads catIds.get(catIndex). restorePosition
        // can then replace the category, row and zone saved for this account.
        categories();
        video.setResizeMode(activity.prefs.getInt("livePictureMode", 0));
        filter(); restorePosition(); activity.fullEpg.update(false); handler.postDelayed(tick, 1000);
    }

    /** Lists the categories again, e.g. after a group is hidden; a category that left falls back to All channels. */
    void categories() {
        // The focused id is read before the lists are cleared so focus can follow it to its new
        // index. On the first call the lists are empty and nothing is kept.
        String current = catIds.isEmpty() ? "" : catIds.get(catIndex); catNames.clear(); catIds.clear();
        // The two fixed entries come first: "@favorites" at index 0 and the empty id at index 1.
        // filter() treats the empty id as matching every category.
        catNames.add("Favorites"); catIds.add("@favorites"); catNames.add("All channels"); catIds.add("");
        for (int i = 0; i < activity.categories.length(); i++) { JSONObject c = activity.categories.optJSONObject(i);
            // A provider group is listed only if the profile allows it and the user has not hidden
            // it.
            if (c != null && activity.profiles.groupAllowed("live", c.optString("category_id")) && !activity.channelControls.values("hiddenGroups").contains(c.optString("category_id"))) { catNames.add(c.optString("category_name")); catIds.add(c.optString("category_id")); }
        }
        catNames.add("Recently watched"); catIds.add("@recent");
        // If the focused category was just hidden, indexOf gives -1 and focus falls back to index
        // 1, "All channels".
        int index = catIds.indexOf(current); catIndex = index < 0 ? 1 : index;
    }

    /**
     * A negative motion target means no animation is running, so the exact index is used.
     * Otherwise the animated position makes entries slide.
     */
    float categoryPosition() { return categoryMotion.target < 0 ? catIndex : categoryMotion.position; }
    /**
     * Top edge of an entry relative to the focus bar. With position 3, entry 4 gets 360 - 22.5 +
     * 49 = 386.5.
     */
    float categoryY(int index) { return CATEGORY_FOCUS_Y - CATEGORY_HEIGHT / 2 + (index - categoryPosition()) * CATEGORY_STEP; }
    /**
     * First entry whose box can still reach the top of the screen. At position 10 this is ceil(10
     * - 382.5 / 49) = ceil(2.19) = 3.
     */
    int categoryStart() { return Math.max(0, (int) Math.ceil(categoryPosition() - (CATEGORY_FOCUS_Y + CATEGORY_HEIGHT / 2) / CATEGORY_STEP)); }

    void cancelAutoFullscreen() { autoFullscreenPending = false; autoFullscreenChannel = ""; handler.removeCallbacks(expandPreview); }

    /**
     * Armed only while previewing a tuned channel in the guide. The channel id is stored so that
     * tuning elsewhere before the timer fires cancels the expansion.
     */
    void armAutoFullscreen() {
        cancelAutoFullscreen();
        if (disposed || full || multiview != null || preview == null || tuned.isEmpty()) return;
        autoFullscreenPending = true; autoFullscreenChannel = tuned; deferAutoFullscreen();
    }

    /**
     * Restarts the full two-minute wait. It does nothing if no expansion is armed.
     */
    void deferAutoFullscreen() {
        handler.removeCallbacks(expandPreview);
        if (autoFullscreenPending && !disposed) handler.postDelayed(expandPreview, AUTO_FULLSCREEN_DELAY);
    }

    /**
     * Three outcomes. A changed state (full screen, other channel, no player) cancels. A hidden or
     * busy screen returns without reposting, so the wait resumes only at the next deferral. A
     * player that is not ready or is paused is checked again every second.
     */
    void expandPreviewIfReady() {
        if (!autoFullscreenPending) return;
        if (disposed || full || preview == null || !tuned.equals(autoFullscreenChannel)) { cancelAutoFullscreen(); return; }
        if (!activity.foreground || !hasWindowFocus() || !isShown() || channelMenu != null || multiview != null) return;
        if (!ready || !preview.getPlayWhenReady()) { handler.postDelayed(expandPreview, 1000L); return; }
        enterFullScreen();
    }

    /**
     * Cancels any pending auto-expansion, hides the overlay and resets the chrome, then takes
     * focus back so keys reach this view.
     */
    void enterFullScreen() {
        cancelAutoFullscreen(); full = true; overlay = false;
        if (chrome != null) chrome.reset();
        requestFocus(); refresh();
    }

    /**
     * Regaining focus catches the guide clock up and restarts the expansion wait. Losing focus
     * only stops the timer and leaves it armed.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) { syncGuideTime(); canvas.invalidate(); deferAutoFullscreen(); }
        else handler.removeCallbacks(expandPreview);
    }

    /**
     * Any touch counts as activity and pushes auto-fullscreen back, before normal dispatch.
     */
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        deferAutoFullscreen(); return super.dispatchTouchEvent(event);
    }

    boolean isFavorite() { return selected() != null && activity.favorites.contains(activity.key(selected())); }
    String favoriteAction() { return isFavorite() ? "Remove from Favorites" : "Add to Favorites"; }

    /**
     * Removing a favourite writes the whole set back to preferences here, while adding is left to
     * the activity. The announcement uses the state from before the toggle.
     */
    void toggleFavorite() {
        JSONObject channel = selected(); if (channel == null) return; boolean existed = isFavorite(); String key = activity.key(channel);
        if (existed) { activity.favorites.remove(key); activity.prefs.edit().putStringSet("favorites", new HashSet<>(activity.favorites)).apply(); }
        else activity.favorite(channel);
        int selectedRow = row;
        // In the Favorites category the list itself changes. filter() resets row to 0, so the old
        // row is restored and clamped: removing the last of five favourites at row 4 leaves four,
        // and row becomes 3. An empty list sends focus back to the rows zone.
        if (catIds.get(catIndex).equals("@favorites")) { filter(); row = Math.min(selectedRow, Math.max(0, channels.size() - 1)); top = Math.max(0, row - VISIBLE_ROWS + 1); if (channels.isEmpty()) zone = 2; }
        refresh(); announceForAccessibility(channel.optString("name") + (existed ? " removed from Favorites" : " added to Favorites"));
    }

    /**
     * Touch points are converted to the 1280x720 design space. A press on the star claims the
     * whole gesture: further moves are swallowed, and a release still over the star toggles the
     * favourite through performClick.
     */
    @Override public boolean onTouchEvent(android.view.MotionEvent event) {
        if (full) return super.onTouchEvent(event);
        float x = event.getX() * 1280f / getWidth(), y = event.getY() * 720f / getHeight();
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
            favoriteTouch = selected() != null && favoriteHit(x, y);
            if (favoriteTouch) { deferAutoFullscreen(); zone = 3; refresh(); return true; }
        } else if (favoriteTouch) {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) { favoriteTouch = false; if (favoriteHit(x, y) && performClick()) return true; }
            else if (event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) favoriteTouch = false;
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Every click on this view toggles the selected channel's favourite, not just star touches.
     */
    @Override public boolean performClick() { super.performClick(); toggleFavorite(); return true; }

    /**
     * The catch-up screen is created on first use and reused after that.
     */
    void openCatchup(JSONObject channel) { if (catchup == null) catchup = new CatchupTv(this); catchup.open(channel); }
    /**
     * The overlay is kept while the chrome is expanded or its picker is open.
     */
    void hideOverlay() { if (chrome != null && (chrome.expanded || chrome.picker != null)) return; overlay = false; if (chrome != null) chrome.hide(); canvas.invalidate(); }

    long now() { return nowOverride > 0 ? nowOverride : System.currentTimeMillis(); }

    /**
     * If the user has browsed ahead and focusTime is still in the future, nothing moves. Otherwise
     * focus snaps to now and the window to the current half hour, so a look-ahead ends on its own
     * once real time passes it.
     */
    void syncGuideTime() {
        long currentTime = now();
        if (!followLiveTime && focusTime > currentTime) return;
        followLiveTime = true; focusTime = currentTime; windowStart = currentTime / 1800000L * 1800000L;
    }

    void followCurrentTime() { followLiveTime = true; syncGuideTime(); }
    /**
     * Left edge of the guide content: 510 with the sidebar open, 340 on categories, 24 on rows, or
     * the animated value while moving between them.
     */
    float gx() { return motion.target < 0 ? (zone == 0 ? 510 : zone == 1 ? 340 : 24) : motion.left; }
    /**
     * Width of the sidebar rail: 220 open, 72 collapsed, 0 hidden, or the animated value.
     */
    float rail() { return motion.target < 0 ? (zone == 0 ? 220 : zone == 1 ? 72 : 0) : motion.rail; }
    float timeline() { return gx() + 290; }
    /**
     * Maps a time onto the two-hour timeline between timeline() and x 1256. In zone 2 the timeline
     * starts at 314 and spans 942 units, so 30 minutes is 235.5 units.
     */
    float tx(long t) { return timeline() + (t - windowStart) * (1256 - timeline()) / 7200000f; }
    String id(JSONObject stream) { return stream.optString("stream_id"); }
    /**
     * A row is drawn as playing only while its stream is loading or ready, not after a failure.
     */
    boolean activeChannel(JSONObject stream) { return !disposed && preview != null && !tuned.isEmpty() && tuned.equals(id(stream)) && (ready || loadingVideo.isLoading()); }

    /**
     * The cached tuned item is preferred. Otherwise every item is searched, so the playing channel
     * is found even when the filtered list does not contain it.
     */
    JSONObject playingChannel() {
        if (tuned.isEmpty()) return null; if (tunedItem != null && id(tunedItem).equals(tuned)) return tunedItem;
        for (int i = 0; i < activity.items.length(); i++) { JSONObject stream = activity.items.optJSONObject(i); if (stream != null && id(stream).equals(tuned)) return stream; }
        return null;
    }

    /**
     * Programme airing at now(), taken from the cached listing. Returns null without a listing.
     */
    GuideProgram currentProgram(JSONObject channel) { if (channel == null) return null; List<GuideProgram> values = programs(channel); if (values != null) for (GuideProgram program : values) if (program.start <= now() && program.end > now()) return program; return null; }
    /**
     * Earliest programme starting after now(). It does not depend on the list's order.
     */
    GuideProgram nextProgram(JSONObject channel) { if (channel == null) return null; GuideProgram next = null; List<GuideProgram> values = programs(channel); if (values != null) for (GuideProgram program : values) if (program.start > now() && (next == null || program.start < next.start)) next = program; return next; }

    /**
     * Switches to "All channels" and clears the search so any allowed, unhidden channel can be
     * found. It then selects and tunes it, or shows a toast.
     */
    void openChannel(String streamId, boolean fullscreen) {
        if (disposed) return; catIndex = 1; query = ""; filter();
        for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(streamId)) { row = i; top = Math.max(0, i - VISIBLE_ROWS + 1); zone = 2; refresh(); tune(fullscreen); return; }
        Toast.makeText(activity, "This channel is hidden or unavailable in this profile", Toast.LENGTH_SHORT).show();
    }

    /**
     * Tunes the nearest channel number above (direction > 0) or below. If the tuned channel is in
     * the current list, only that list is searched. Otherwise all allowed, unhidden items are, and
     * the guide switches to "All channels". From number 7 with candidates 5, 9 and 12, direction
     * +1 picks 9.
     */
    void changeChannel(int direction) {
        JSONObject current = playingChannel(); if (current == null || direction == 0) return;
        Set<String> visible = new HashSet<>(); for (JSONObject c : channels) visible.add(id(c)); boolean allChannels = visible.contains(tuned);
        int number = chrome.number(current); JSONObject best = null; int bestNumber = 0;
        for (int i = 0; i < activity.items.length(); i++) { JSONObject c = activity.items.optJSONObject(i);
            if (c == null || (allChannels && !visible.contains(id(c))) || !activity.allowed("live", c) || activity.channelControls.hidden(c)) continue;
            // The rank is the provider's "num" when it is positive, else the item's 1-based
            // position in the full item list.
            int rank = c.optInt("num") > 0 ? c.optInt("num") : i + 1; boolean better = direction > 0 ? rank > number && (best == null || rank < bestNumber) : rank < number && (best == null || rank > bestNumber);
            if (better) { best = c; bestNumber = rank; }
        }
        if (best == null) return; String bestId = id(best); if (!allChannels) { catIndex = 1; query = ""; filter(); }
        // tune(true) starts the new stream and then, because the channel is now tuned, enters full
        // screen. refresh recentres the rows around row.
        for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(bestId)) { row = i; tune(true); return; }
    }

    /**
     * row is clamped so a stale index past the end still gives the last channel.
     */
    JSONObject selected() { return channels.isEmpty() ? null : channels.get(Math.min(row, channels.size() - 1)); }
    List<GuideProgram> programs(JSONObject stream) { return epg.get(id(stream)); }
    /**
     * Uses focusTime rather than now, so the programme the user has browsed to is the one shown in
     * the detail panel.
     */
    GuideProgram selectedProgram() { JSONObject c = selected(); if (c == null) return null; List<GuideProgram> values = programs(c); if (values != null) for (GuideProgram p : values) if (p.start <= focusTime && p.end > focusTime) return p; return null; }
    String clock(long time) { return DateFormat.format("h:mm a", time).toString(); }
    /**
     * The header follows the device's 24-hour setting, while clock() always uses the 12-hour form.
     */
    String dateTimeHeader() { return DateFormat.format(DateFormat.is24HourFormat(activity) ? "EEE, MMM d \u00b7 HH:mm" : "EEE, MMM d \u00b7 h:mm a", now()).toString(); }

    /**
     * A channel must be allowed by the profile, not hidden alone or by group, and match the
     * category. "@" ids match on recent or favourite membership instead of category_id, and the
     * empty id matches all. Its name must also contain the search text, ignoring case.
     */
    void filter() {
        channels.clear(); Set<String> hidden = activity.channelControls.values("hidden"), hiddenGroups = activity.channelControls.values("hiddenGroups"); String category = catIds.get(catIndex);
        for (int i = 0; i < activity.items.length(); i++) { JSONObject c = activity.items.optJSONObject(i);
            if (c != null && activity.allowed("live", c) && !hidden.contains(id(c)) && !hiddenGroups.contains(c.optString("category_id")) && (!category.equals("@recent") || activity.recentChannels().contains(id(c))) && (!category.equals("@favorites") || activity.favorites.contains(activity.key(c))) && (category.isEmpty() || category.startsWith("@") || category.equals(c.optString("category_id"))) && c.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) channels.add(c);
        }
        // Recent channels follow the recent list's order, most recent first.
        if (category.equals("@recent")) { List<String> recent = activity.recentChannels(); channels.sort((first, second) -> Integer.compare(recent.indexOf(id(first)), recent.indexOf(id(second)))); }
        // Favourites follow the user's saved channel order. Channels absent from it sort last, and
        // the stable sort keeps their item order.
        if (category.equals("@favorites")) { List<String> order = activity.channelControls.order(); channels.sort(Comparator.comparingInt(channel -> { int position = order.indexOf(id(channel)); return position < 0 ? Integer.MAX_VALUE : position; })); }
        // Selection restarts at the first row. Callers that want another row set it after filter
        // returns.
        row = 0; top = 0; refresh();
    }

    /**
     * Keeps the selected row mid-window. With 20 channels, row 10 gives top min(6, 11) = 6. Row 2
     * gives 0. With 5 channels top is 0. Because refresh calls this, a top value set just before
     * refresh is replaced.
     */
    void centerGuideSelection() { row = Math.max(0, Math.min(row, channels.size() - 1)); top = Math.max(0, Math.min(row - VISIBLE_ROWS / 2, channels.size() - VISIBLE_ROWS)); }

    /**
     * The common path after any state change. It does nothing once disposed.
     */
    void refresh() {
        if (disposed) return; centerGuideSelection(); if (chrome != null) chrome.update(); layoutVideo(); canvas.invalidate(); requestVisible();
        // The content description carries the category, the channel and either the star action or
        // the status message for accessibility services.
        setContentDescription("Live TV. " + catNames.get(catIndex) + ". " + (selected() == null ? "No channels" : selected().optString("name")) + ". " + (zone == 3 ? favoriteAction() : message));
    }

    /**
     * Skipped in the background or when TV is turned off in settings. The playing channel is asked
     * for first, then only the rows on screen.
     */
    void requestVisible() {
        if (disposed || !activity.foreground || !XtreamOptions.enabled(activity, "TV")) return; JSONObject playing = playingChannel(); if (playing != null) { requestEpg(playing); requestLogo(playing); }
        for (int i = top; i < Math.min(top + VISIBLE_ROWS, channels.size()); i++) { JSONObject c = channels.get(i); requestEpg(c); requestLogo(c); }
    }

    void invalidateEpg() { invalidateEpg(true); }

    /**
     * Raising the epoch makes every in-flight result be dropped when it arrives. With false,
     * cached listings are cleared too and nothing is fetched until the next request.
     */
    void invalidateEpg(boolean requestVisibleListings) {
        epgEpoch++; epgFetched.clear(); if (!requestVisibleListings) epg.clear();
        canvas.invalidate(); if (requestVisibleListings) requestVisible();
    }

    // Listings come from XMLTV first, then the prepared guide, then the provider's short EPG.
    void requestEpg(JSONObject stream) {
        // The invalidation time from settings is passed to the refresh policy so changed guide
        // settings force a reload.
        if (disposed || !activity.foreground || !XtreamOptions.enabled(activity, "TV")) return; String identity = id(stream); long settingsChanged = activity.prefs.getLong("epgInvalidated", 0);
        // Skips channels whose listing is still fresh for this window, channels already in flight,
        // and any request while 16 are pending.
        if (!GuideRefreshPolicy.due(epg.get(identity), epgFetched.getOrDefault(identity, 0L), now(), windowStart, settingsChanged) || pending.contains(identity) || pending.size() >= 16) return; pending.add(identity);
        // Demo mode stores an empty listing and a fetch time without any network work.
        if (activity.demo) { if (!epg.containsKey(identity)) epg.put(identity, Collections.emptyList()); epgFetched.put(identity, now()); pending.remove(identity); return; }
        // The window, epoch, guide revision, account and cache scope are captured on the main
        // thread. The worker and the posted result compare them with current values to spot a
        // changed guide.
        long requestedWindow = windowStart; int epoch = epgEpoch; int providerRevision = activity.fullEpg.revision; String providerAccount = activity.fullEpg.account(), cacheScope = activity.providerCache.scope(), url = activity.api("get_short_epg") + "&stream_id=" + activity.enc(identity) + "&limit=12";
        workers.execute(() -> {
            List<GuideProgram> result = Collections.emptyList(); boolean ok = false;
            // Throwing here skips the loading steps. The outer catch then posts a failed, empty
            // result.
            try { if (disposed || !XtreamOptions.enabled(activity, "TV") || !providerAccount.equals(activity.fullEpg.account())) throw new java.io.IOException("Guide selection changed");
                List<GuideProgram> xmltv = activity.prefs.getBoolean("xmltvEnabled", true) ? activity.fullEpg.read(stream.optString("epg_channel_id")) : Collections.emptyList();
                // Coverage is checked at the later of now and the window start, so a window
                // scrolled ahead is judged by its own time.
                long requestedGuideTime = Math.max(System.currentTimeMillis(), requestedWindow);
                // The prepared guide is consulted only when XMLTV does not cover that time and the
                // channel has a guide id (an empty one asks for every channel). An empty prepared
                // result keeps the XMLTV list.
                if (!GuideRefreshPolicy.covers(xmltv, requestedGuideTime) && !stream.optString("epg_channel_id").isEmpty() && activity.prepared != null && activity.prepared.guideActive()) {
                    // Failures in the prepared guide are ignored and the XMLTV list stays in use.
                    try { List<GuideProgram> visible = activity.prepared.visibleGuide(stream.optString("epg_channel_id"), requestedWindow); if (!visible.isEmpty()) xmltv = visible; } catch (Exception ignored) { }
                }
                if (GuideRefreshPolicy.covers(xmltv, requestedGuideTime)) { result = xmltv; ok = true; }
                else {
                    // A cached short-guide response is read first. A copy the refresh policy finds
                    // already due is discarded and fetched again.
                    ProviderCache.Entry cachedEntry = activity.providerCache.readEntry(cacheScope, "epg-" + identity, 300000); JSONObject response = cachedEntry == null ? null : cachedEntry.value; JSONObject data = response == null ? null : response.optJSONObject("data");
                    if (data != null && GuideRefreshPolicy.due(GuideProgram.parse(data), response.optLong("fetched"), System.currentTimeMillis(), requestedWindow, settingsChanged)) data = null;
                    // M3U accounts get an empty response instead of a request. A fresh response is
                    // cached only if the guide state has not changed while it loaded.
                    if (data == null) { data = activity.isM3u() ? new JSONObject() : new JSONObject(activity.get(url)); if (!disposed && epoch == epgEpoch && providerRevision == activity.fullEpg.revision && providerAccount.equals(activity.fullEpg.account())) activity.providerCache.write(cacheScope, "epg-" + identity, new JSONObject().put("fetched", System.currentTimeMillis()).put("data", data)); }
                    // Descriptions are stripped after caching when the setting is off, so the
                    // cache still holds them.
                    if (!activity.prefs.getBoolean("epgDescriptions", true)) { JSONArray listings = data.optJSONArray("epg_listings"); if (listings != null) for (int j = 0; j < listings.length(); j++) if (listings.optJSONObject(j) != null) listings.optJSONObject(j).remove("description"); }
                    // An empty provider answer falls back to the XMLTV list, even if that list did
                    // not cover the time.
                    List<GuideProgram> parsed = GuideProgram.parse(data); result = parsed.isEmpty() ? xmltv : parsed; ok = true;
                }
            } catch (Exception ignored) { }
            List<GuideProgram> fetched = result;
            boolean loadSucceeded = ok; handler.post(() -> {
                if (disposed) return; pending.remove(identity); if (!XtreamOptions.enabled(activity, "TV")) return;
                // A stale result is not stored. Requesting visible rows again fetches for the
                // current window and epoch.
                if (epoch != epgEpoch || providerRevision != activity.fullEpg.revision || requestedWindow != windowStart || !providerAccount.equals(activity.fullEpg.account())) { requestVisible(); return; }
                // An empty result never replaces an existing listing. The fetch time is recorded
                // even after a failure, so the refresh policy throttles retries.
                if (loadSucceeded && (!fetched.isEmpty() || !epg.containsKey(identity))) epg.put(identity, fetched); epgFetched.put(identity, now());
                // Re-putting a key keeps its first position, so eviction removes the channel first
                // stored, not the one least recently updated.
                if (epg.size() > 256) { String oldest = epg.keySet().iterator().next(); epg.remove(oldest); epgFetched.remove(oldest); } canvas.invalidate(); if (multiview != null) multiview.refreshBrowserMetadata(); requestVisible();
            });
        });
    }

    /**
     * A logo is fetched only if the channel has an icon URL, has not been tried before (a failed
     * result is stored as null) and fewer than 12 are in flight.
     */
    void requestLogo(JSONObject stream) {
        String identity = id(stream), icon = stream.optString("stream_icon");
        if (icon.isEmpty() || logos.containsKey(identity) || imagePending.contains(identity) || imagePending.size() >= 12) return; imagePending.add(identity);
        workers.execute(() -> { Bitmap bitmap = null; try {
            // Artwork from the prepared source is tried first, already sized to 160.
            if (activity.prepared != null && activity.prepared.active()) try { byte[] data = activity.prepared.artwork(icon, 160, 160); bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); } catch (Exception ignored) { }
            // The fallback accepts only http or https URLs, waits at most 4 seconds to connect and
            // to read, and stops past 1,000,000 bytes. The image bounds are read first, then the
            // sample size doubles until both sides fit 160: 640x360 decodes at 4, giving 160x90.
            if (bitmap == null) { java.net.HttpURLConnection connection = null; java.io.InputStream input = null; try { java.net.URL url = new java.net.URL(icon); if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) throw new java.io.IOException(); connection = (java.net.HttpURLConnection) url.openConnection(); connection.setConnectTimeout(4000); connection.setReadTimeout(4000); input = connection.getInputStream(); try (java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) > 0) { raw.write(buffer, 0, count); if (raw.size() > 1_000_000) throw new java.io.IOException(); } byte[] data = raw.toByteArray(); BitmapFactory.Options measure = new BitmapFactory.Options(); measure.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, measure); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while (measure.outWidth / options.inSampleSize > 160 || measure.outHeight / options.inSampleSize > 160) options.inSampleSize *= 2; bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options); } } catch (Exception ignored) { } finally { if (input != null) try { input.close(); } catch (java.io.IOException ignored) { } if (connection != null) connection.disconnect(); } }
        } catch (Exception ignored) { } Bitmap result = bitmap; handler.post(() -> { if (!disposed) { imagePending.remove(identity); if (logos.size() > 256) logos.clear(); logos.put(identity, result); canvas.invalidate(); if (chrome != null) chrome.refreshLogos(); if (multiview != null) multiview.refreshBrowserMetadata(); } }); });
    }

    /**
     * Grows the preview as the guide moves left: 0.8125 at x 510 (390x219), about 0.878 at 340,
     * and 1.0 at 24 (480x270).
     */
    float previewScale() { return 0.8125f + Math.max(0f, Math.min(1f, (510f - gx()) / 486f)) * 0.1875f; }
    float previewWidth() { return 480f * previewScale(); }
    float previewHeight() { return 270f * previewScale(); }
    /**
     * Outside full screen the view keeps its 480x270 design size and is scaled about its top-left
     * corner, so animation changes only transforms and not layout.
     */
    void layoutVideo() {
        if (getWidth() == 0) return; float x = getWidth() / 1280f, y = getHeight() / 720f; LayoutParams p = (LayoutParams) video.getLayoutParams();
        int width = full ? getWidth() : Math.round(480f * x), height = full ? getHeight() : Math.round(270f * y);
        // Layout params are set only when they change, because onDraw calls this on every frame.
        if (p.width != width || p.height != height || p.leftMargin != 0 || p.topMargin != 0) { p.width = width; p.height = height; p.leftMargin = 0; p.topMargin = 0; video.setLayoutParams(p); }
        video.setPivotX(0); video.setPivotY(0); video.setScaleX(full ? 1 : previewScale()); video.setScaleY(full ? 1 : previewScale());
        video.setTranslationX(full ? 0 : gx() * x); video.setTranslationY(full ? 0 : PREVIEW_TOP * y);
    }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); layoutVideo(); }
    /**
     * The null checks matter because the constructor calls this before the canvas, loading view
     * and chrome exist.
     */
    void applyAppearance() { ACCENT = activity.accent; BACK = activity.theme.background; PANEL = activity.theme.surface; CELL = activity.theme.cell; setBackgroundColor(BACK); if (canvas != null) canvas.invalidate(); if (loadingVideo != null) { loadingVideo.accent = ACCENT; loadingVideo.invalidate(); } if (chrome != null) chrome.applyAppearance(); if (multiview != null) multiview.applyAppearance(); }

    /**
     * Tunes the most recent channel in "All channels". The tune is posted so it runs after the
     * current layout pass. If that channel is no longer listed, nothing plays.
     */
    void startLastChannel() {
        List<String> recent = activity.recentChannels(); if (recent.isEmpty()) return; String wanted = recent.get(0); catIndex = 1; filter();
        for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(wanted)) { row = i; top = Math.max(0, i - VISIBLE_ROWS + 1); zone = 2; post(() -> { if (!disposed) tune(true); }); return; }
    }

    void tune() { tune(false); }
    /**
     * An app-access check or a locked channel's gate can finish later. The open step therefore
     * checks again that the same channel is still selected and allowed before tuning.
     */
    void tune(boolean openFullScreen) {
        if (activity.appAccess != null && !activity.appAccess.allowed()) { activity.appAccess.ensure(() -> { if (!disposed) tune(openFullScreen); }); return; }
        JSONObject channel = selected(); if (channel == null) return;
        Runnable open = () -> { if (disposed || selected() != channel || !activity.allowed("live", channel)) return;
            tuneAllowed();
            if (openFullScreen && preview != null && tuned.equals(id(channel))) enterFullScreen();
        };
        if (activity.channelControls.locked(channel)) { activity.channelControls.gate(open); return; } open.run();
    }

    /**
     * Selecting the channel already previewing goes full screen instead of restarting it. The
     * player is made once and reused for later channels until suspend or dispose releases it.
     */
    void tuneAllowed() {
        JSONObject channel = selected(); if (channel == null || !XtreamOptions.enabled(activity, "TV") || !activity.allowed("live", channel)) return;
        followCurrentTime(); if (row < top) top = row; if (row >= top + VISIBLE_ROWS) top = row - VISIBLE_ROWS + 1;
        if (preview != null && tuned.equals(id(channel))) {
            enterFullScreen(); return;
        }
        if (preview == null) { preview = LivePlayerFactory.create(activity); video.setPlayer(preview); listenToPlayback(preview); }
        // Retry, format-fallback and error state start over for each new channel.
        liveUi.close(); recovery.reset(); formatFallback.reset(); alternateFormatTried = false; lastError = ""; tuned = id(channel); tunedItem = channel; tunedDirectUrl = channel.optString("direct_url"); tunedName = channel.optString("name"); ready = false;
        // The preferred container comes from settings: TS if set, else HLS.
        usingTransportStream = XtreamOptions.preferTransportStream(activity);
        message = "Connecting\u2026";
        openStream(usingTransportStream ? "ts" : "m3u8");
        armAutoFullscreen();
        refresh();
    }

    /**
     * While a change is pending, states from the previous stream are ignored. READY clears the
     * error, records the channel as recent and keeps the loading view only until the first frame
     * arrives.
     */
    void playbackStateChanged(int state) {
        if (disposed || streamChangePending) return; ready = state == Player.STATE_READY; if (ready) { checkVideoTracks(preview == null ? null : preview.getCurrentTracks()); loadingVideo.setLoading(awaitingVideoFrame); lastError = ""; activity.recordChannel(tuned); } else if (state == Player.STATE_BUFFERING) loadingVideo.setLoading(true); else if (state == Player.STATE_ENDED) { loadingVideo.setLoading(false); if (activity.demo) cancelAutoFullscreen(); }
        // An idle state after an error keeps the error message instead of the generic prompt.
        if (state == Player.STATE_IDLE && !lastError.isEmpty()) { refresh(); return; }
        message = state == Player.STATE_BUFFERING ? "Connecting\u2026" : state == Player.STATE_READY ? "OK  Full screen    \u2022    \u2630  Channel options" : "Select a channel to watch"; refresh();
    }

    /**
     * Each callback checks that this player is still the current preview, so late events from a
     * released player are dropped.
     */
    void listenToPlayback(ExoPlayer player) {
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onRenderedFirstFrame(EventTime time, Object output, long renderTimeMs) {
                // The window index is checked against the event's timeline before the window is
                // read.
                if (preview != player || time.windowIndex < 0 || time.windowIndex >= time.timeline.getWindowCount()) return;
                videoFrameRendered(time.timeline.getWindow(time.windowIndex, new Timeline.Window()).mediaItem.mediaId);
            }
        });
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { if (preview == player) playbackStateChanged(state); }
            @Override public void onTracksChanged(Tracks tracks) { if (preview == player && !streamChangePending) checkVideoTracks(tracks); }
            @Override public void onPlayerError(PlaybackException error) { if (preview == player) playbackError(error); }
            @Override public void onEvents(Player playback, Player.Events events) { if (preview == player) watchPlayback(); }
        });
    }

    /**
     * Only a frame from the latest stream request counts. A late frame of the previous stream
     * cannot hide the loading view early.
     */
    void videoFrameRendered(String mediaId) {
        if (disposed || preview == null || tuned.isEmpty() || !pictureMediaId.equals(mediaId)) return;
        if (awaitingVideoFrame) Log.i("SidekickLive", "first_frame attempt=" + streamAttempt + " wait_ms=" + (SystemClock.elapsedRealtime() - streamRequestedAt));
        hasVideoPicture = true; awaitingVideoFrame = false; channelFrame.rendered();
        loadingVideo.setRetainPicture(true); if (ready) loadingVideo.setLoading(false);
    }

    /**
     * When tracks exist but none of them is video, the old picture is dropped. The media id stays,
     * so a later video frame of the same request still counts.
     */
    void checkVideoTracks(Tracks tracks) {
        if (tracks == null || tracks.isEmpty() || tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) return;
        clearVideoPicture(false); if (ready) loadingVideo.setLoading(false);
    }

    void clearVideoPicture() { clearVideoPicture(true); }

    /**
     * Also ends any pending stream change.
     */
    void clearVideoPicture(boolean clearMediaId) {
        streamChangePending = false; channelFrame.clear(); hasVideoPicture = false; awaitingVideoFrame = false; if (clearMediaId) pictureMediaId = ""; loadingVideo.setRetainPicture(false);
    }

    /**
     * Recovery continues only while this player and stream are still current, the screen is in the
     * foreground with access granted, and multiview is closed.
     */
    boolean recoveryActive(ExoPlayer player, String streamId) {
        return !disposed && activity.foreground && (activity.appAccess == null || activity.appAccess.allowed()) && multiview == null && preview == player && !streamId.isEmpty() && streamId.equals(tuned);
    }

    /**
     * Runs after each batch of player events. In order: a one-time switch to TS, then a raised
     * error, then stall recovery, which is skipped in demo mode.
     */
    void watchPlayback() {
        if (streamChangePending) return; ExoPlayer player = preview; String streamId = tuned;
        if (player == null) { recovery.cancel(); return; }
        // Once the fallback triggers, alternateFormatTried stops any second switch for this
        // channel.
        if (formatFallback.observe(player, canFallbackFormat() && recoveryActive(player, streamId), SystemClock.elapsedRealtime())) { usingTransportStream = true; alternateFormatTried = true; recovery.cancel(); formatFallback.reset(); reconnectPlayback(player, streamId); return; }
        // An error present while no retry is pending goes through the normal error path.
        if (player.getPlayerError() != null && player.getPlayWhenReady() && recoveryActive(player, streamId) && recovery.pending == null) { playbackError(player.getPlayerError()); return; }
        if (activity.demo) { recovery.cancel(); return; }
        recovery.observe(player, () -> recoveryActive(player, streamId), () -> reconnectPlayback(player, streamId));
        if (recovery.pending != null) { loadingVideo.setLoading(true); message = "Connection interrupted \u00b7 Reconnecting\u2026"; refresh(); }
    }

    /**
     * Reconnects only if nothing has changed and the user still wants playback, and stops the
     * player before preparing the same format again.
     */
    void reconnectPlayback(ExoPlayer player, String streamId) {
        if (!recoveryActive(player, streamId) || !player.getPlayWhenReady()) return; message = "Reconnecting\u2026"; openStream(usingTransportStream ? "ts" : "m3u8", true); refresh();
    }

    /**
     * A playback error becomes a one-time switch of format, a scheduled reconnect, or a final
     * failure. An HLS 404 on the first try, for example, switches to TS.
     */
    void playbackError(PlaybackException error) {
        if (disposed || streamChangePending) return; ready = false; activity.lastPlaybackKind = "live"; activity.lastPlaybackProblem = PlaybackHelp.describe(error);
        lastError = "Playback error " + error.errorCode + " (" + error.getErrorCodeName() + ")";
        String failedStream = tuned; ExoPlayer failedPlayback = preview;
        if (failedPlayback != null && recoveryActive(failedPlayback, failedStream) && failedPlayback.getPlayWhenReady()) {
            // Switches to whichever container is not in use. The flag makes this happen at most
            // once per channel.
            if (canFallbackUnavailableFormat() && canTryTransportStream(error)) { recovery.cancel(); alternateFormatTried = true; boolean previous = usingTransportStream; usingTransportStream = !usingTransportStream; message = "Trying alternate stream format\u2026"; openStream(previous ? "m3u8" : "ts"); }
            else if (!activity.demo && recovery.schedule(error, () -> reconnectPlayback(failedPlayback, failedStream))) { loadingVideo.setLoading(true); message = "Connection interrupted \u00b7 Reconnecting\u2026"; }
            else playbackFailed(error);
            refresh(); return;
        }
        // When recovery does not apply, only the retry and the loading view are stopped, leaving
        // the channel tuned.
        recovery.cancel(); loadingVideo.setLoading(false);
    }

    /**
     * Clearing tuned means no row is drawn as playing and the next OK starts the channel again.
     * The player is detached and stopped with content kept off, so the last frame goes, and then
     * reattached.
     */
    void playbackFailed(PlaybackException error) {
        activity.lastPlaybackKind = "live"; activity.lastPlaybackProblem = PlaybackHelp.describe(error); lastError = "Playback error " + error.errorCode + " (" + error.getErrorCodeName() + ")"; cancelAutoFullscreen(); recovery.cancel(); clearVideoPicture(); loadingVideo.setLoading(false); ready = false; message = activity.lastPlaybackProblem.title + " \u00b7 Settings \u2192 Fix playback"; tuned = ""; full = false;
        if (chrome != null) chrome.reset();
        if (preview != null) { video.setKeepContentOnPlayerReset(false); video.setPlayer(null); preview.stop(); video.setPlayer(preview); video.setKeepContentOnPlayerReset(true); }
        refresh();
    }

    /**
     * The format fallback applies only to URLs this class builds (not demo, M3U or direct URLs)
     * and only before any switch has been tried.
     */
    boolean canFallbackUnavailableFormat() { return !activity.demo && !activity.isM3u() && tunedDirectUrl.isEmpty() && !alternateFormatTried; }

    /**
     * The stall-time fallback applies only while still on HLS.
     */
    boolean canFallbackFormat() { return canFallbackUnavailableFormat() && !usingTransportStream; }

    /**
     * Malformed container or manifest errors qualify. Otherwise the first response-code error in
     * the cause chain decides, and only a 404 qualifies.
     */
    static boolean canTryTransportStream(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) return true;
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause())
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode == 404;
        return false;
    }

    void openStream(String extension) { openStream(extension, false); }

    /**
     * Each call makes a new media id so frames and callbacks can be matched to it. The URL is
     * host/live/user/password/stream.extension with each part encoded, unless a direct URL was
     * supplied.
     */
    void openStream(String extension, boolean stopBeforePrepare) {
        if (disposed || preview == null || !XtreamOptions.enabled(activity, "TV")) return; ready = false; awaitingVideoFrame = true; streamChangePending = true; streamRequestedAt = SystemClock.elapsedRealtime(); String mediaId = "live:" + (++streamAttempt); pictureMediaId = mediaId;
        String streamId = tuned; ExoPlayer player = preview;
        String connectionUrl = activity.demo ? "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4" : activity.host + "/live/" + activity.enc(activity.username) + "/" + activity.enc(activity.password) + "/" + activity.enc(streamId) + "." + extension;
        String streamUrl = tunedDirectUrl.isEmpty() ? connectionUrl : tunedDirectUrl; MediaItem media = new MediaItem.Builder().setUri(streamUrl).setMediaId(mediaId).build();
        loadingVideo.setRetainPicture(hasVideoPicture); loadingVideo.setLoading(true);
        // The source starts only when the frame change completes. It is abandoned if the player,
        // request, channel, foreground or access changed meanwhile. Track language preferences are
        // applied again before each prepare.
        channelFrame.change(hasVideoPicture, () -> { if (disposed || preview != player || !mediaId.equals(pictureMediaId) || !streamId.equals(tuned) || !activity.foreground || (activity.appAccess != null && !activity.appAccess.allowed())) return; streamChangePending = false; recovery.cancel(); Log.i("SidekickLive", "source_start attempt=" + streamAttempt + " retained_frame=" + (channelFrame.image.getVisibility() == View.VISIBLE)); if (stopBeforePrepare) player.stop(); player.setTrackSelectionParameters(PlaybackLanguages.applyLive(activity.prefs, player.getTrackSelectionParameters())); player.setMediaItem(media); player.prepare(); player.play(); });
    }

    void showOverlay() { overlay = true; if (full && chrome != null) chrome.show(); canvas.invalidate(); }
    void search() { new GlobalSearch(activity).show(); }

    ChannelMenu channelMenu;

    /**
     * Full screen acts on the playing channel and the guide on the selected row. Only one menu is
     * open at a time.
     */
    void menu() {
        syncGuideTime();
        if (disposed || channelMenu != null || (full ? playingChannel() : selected()) == null) return;
        channelMenu = new ChannelMenu(this); channelMenu.show(); canvas.invalidate();
    }

    /**
     * A live programme, or no listing at all, tunes at once. A past or future listing first asks
     * for confirmation.
     */
    void shortSelect() {
        syncGuideTime(); GuideProgram program = selectedProgram();
        if (program == null || (program.end > now() && program.start <= now())) { tune(); return; }
        new AlertDialog.Builder(activity).setTitle(program.title)
            .setMessage("This listing is not currently live. Watch this channel live?")
            .setPositiveButton("Watch live", (dialog, which) -> tune()).setNegativeButton("Cancel", null).show();
    }

    /**
     * Pairs with the OK press handled in onKeyDown. A short press tunes, while a held press that
     * already opened the menu does nothing more.
     */
    @Override public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if ((keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || keyCode == android.view.KeyEvent.KEYCODE_ENTER) && selectHeld) { handler.removeCallbacks(holdSelect); selectHeld = false; if (!longSelected && !event.isCanceled() && !disposed) shortSelect(); return true; }
        return super.onKeyUp(keyCode, event);
    }

    void leave(String section) {
        if (section.equals("Recordings")) { activity.recordings(); return; }
        if (section.equals("Settings")) { activity.settings(); return; }
        activity.switchSection(section);
    }

    /**
     * Positions are stored per host and user, or under one demo key.
     */
    String positionKey() { return "browse:" + (activity.demo ? "demo" : activity.host + ":" + activity.username) + ":tv"; }

    /**
     * Saves the category, channel and zone as JSON. Failures are ignored.
     */
    void savePosition() {
        try { activity.prefs.edit().putString(positionKey(), new JSONObject().put("category", catIds.get(catIndex)).put("channel", selected() == null ? "" : id(selected())).put("zone", zone).toString()).apply(); } catch (Exception ignored) { }
    }

    /**
     * A missing or emptied category falls back to "All channels". The zone is clamped to 0 to 2,
     * so the star zone is never restored.
     */
    void restorePosition() {
        try { JSONObject position = new JSONObject(activity.prefs.getString(positionKey(), "{}")); if (position.length() == 0) return;
            int category = catIds.indexOf(position.optString("category")); catIndex = category < 0 ? 1 : category; query = ""; filter();
            for (int i = 0; i < channels.size(); i++) if (id(channels.get(i)).equals(position.optString("channel"))) { row = i; top = Math.max(0, i - VISIBLE_ROWS + 1); break; }
            zone = Math.max(0, Math.min(2, position.optInt("zone", 1))); refresh();
        } catch (Exception ignored) { }
    }

    /**
     * disposed is set after the position is saved but before the menu closes and callbacks are
     * removed, so any work still posted sees it and stops. The player is released last.
     */
    void dispose() { if (!disposed) { clearVideoPicture(); video.setKeepContentOnPlayerReset(false); if (chrome != null) chrome.reset(); if (multiview != null) multiview.close(false); liveUi.close(); cancelAutoFullscreen(); loadingVideo.setLoading(false); if (catchup != null) catchup.close(); recovery.reset(); savePosition(); disposed = true; if (channelMenu != null) channelMenu.closeImmediately(); handler.removeCallbacksAndMessages(null); workers.shutdownNow(); if (preview != null) { video.setPlayer(null); preview.release(); preview = null; } } }

    /**
     * Stops and releases the preview but keeps the guide usable. The next tune creates a new
     * player.
     */
    void suspend() {
        clearVideoPicture(); video.setKeepContentOnPlayerReset(false); if (chrome != null) chrome.reset(); if (multiview != null) multiview.close(false); liveUi.close(); cancelAutoFullscreen(); loadingVideo.setLoading(false); if (catchup != null) catchup.close(); recovery.reset(); selectHeld = false; handler.removeCallbacks(holdSelect); if (channelMenu != null) channelMenu.closeImmediately();
        if (preview != null) { video.setPlayer(null); preview.release(); preview = null; } video.setKeepContentOnPlayerReset(true); tuned = ""; ready = false; full = false; message = "Press OK to resume watching"; refresh();
    }

    void clearSearch() { if (!query.isEmpty()) { query = ""; filter(); } }
    /**
     * Back goes, in order, to multiview, then the full-screen chrome, the channel menu, full
     * screen to guide (arming auto-fullscreen again), star to rows, rows to categories and
     * categories to sidebar. It returns false from the sidebar.
     */
    boolean back() { if (multiview != null) { multiview.back(); return true; } if (full && chrome != null && chrome.back()) return true; deferAutoFullscreen(); selectHeld = false; handler.removeCallbacks(holdSelect); if (channelMenu != null) { channelMenu.dismiss(); return true; } if (full) { full = false; syncGuideTime(); if (chrome != null) chrome.reset(); armAutoFullscreen(); } else if (zone == 3) zone = 2; else if (zone == 2) { returnToCategories(); return true; } else if (zone == 1) zone = 0; else return false; refresh(); return true; }

    /**
     * Leaving the rows clears the search and returns the guide to live time.
     */
    void returnToCategories() { clearSearch(); zone = 1; followCurrentTime(); refresh(); }

    /**
     * Left from the live programme returns to categories. Otherwise focus jumps to the
     * neighbouring programme edge, or 30 minutes without a listing, never before now. Forward past
     * the window puts focus in its last half hour: focus 13:10 past 11:00–13:00 makes the window
     * 11:30–13:30.
     */
    void moveProgram(int direction) {
        syncGuideTime(); long currentTime = now(), currentSlot = currentTime / 1800000L * 1800000L; GuideProgram selected = selectedProgram();
        if (direction < 0 && (focusTime <= currentTime || (selected != null && selected.start <= currentTime))) { returnToCategories(); return; }
        focusTime = Math.max(currentTime, selected == null ? focusTime + direction * 1800000L : direction > 0 ? selected.end + 1 : selected.start - 1); long oldWindowStart = windowStart;
        if (focusTime < windowStart) windowStart = Math.max(currentSlot, focusTime / 1800000L * 1800000L);
        if (focusTime >= windowStart + 7200000L) windowStart = focusTime / 1800000L * 1800000L - 5400000L;
        // The window never starts before the current half hour. A moved window with the prepared
        // guide active clears the cached listings so they are fetched for the new window.
        windowStart = Math.max(currentSlot, windowStart); if (oldWindowStart != windowStart && activity.prepared != null && activity.prepared.guideActive()) { epg.clear(); epgFetched.clear(); } GuideProgram current = selectedProgram();
        // Focus follows live time again whenever it lands on now or on the programme airing now.
        followLiveTime = focusTime <= currentTime || (current != null && current.start <= currentTime && current.end > currentTime);
        if (followLiveTime) syncGuideTime(); refresh();
    }

    /**
     * A provider limit of exactly one connection blocks multiview, while zero or less skips the
     * check. The single preview is released before multiview opens.
     */
    void openMultiview() {
        if (multiview != null || disposed) return; JSONObject first = playingChannel(); if (first == null) return;
        if (activity.providerConnectionLimit > 0 && activity.providerConnectionLimit < 2) { new AlertDialog.Builder(activity).setTitle("Multiview").setMessage("Your provider account allows one connection. Ask your provider for additional connections to watch multiple channels.").setPositiveButton("OK", null).show(); return; }
        suspend();
        addView(multiview = new Multiview(this, first), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); multiview.start();
    }

    /**
     * Multiview takes every key. In full screen the chrome handles keys first, and while the
     * overlay shows, all keys except back and the media keys go to it.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) { if (multiview != null) return multiview.dispatchKeyEvent(event); if (full && chrome != null) { if (chrome.dispatch(event)) return true; if (overlay && event.getKeyCode() != android.view.KeyEvent.KEYCODE_BACK && event.getKeyCode() != android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && event.getKeyCode() != android.view.KeyEvent.KEYCODE_MEDIA_REWIND && event.getKeyCode() != android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return chrome.dispatchKeyEvent(event); } return super.dispatchKeyEvent(event); }

    /**
     * Every key first catches the guide clock up and delays auto-fullscreen. Menu opens options
     * only on the first press, ignoring repeats.
     */
    @Override public boolean onKeyDown(int key, android.view.KeyEvent event) {
        syncGuideTime(); deferAutoFullscreen(); if (key == android.view.KeyEvent.KEYCODE_BACK) return super.onKeyDown(key, event); if (key == android.view.KeyEvent.KEYCODE_MENU) { if (event.getRepeatCount() == 0) menu(); return true; }
        // OK on a row only starts the hold timer. The short press is handled on key-up.
        if (!full && zone == 2 && (key == android.view.KeyEvent.KEYCODE_DPAD_CENTER || key == android.view.KeyEvent.KEYCODE_ENTER)) { if (event.getRepeatCount() == 0) { selectHeld = true; longSelected = false; handler.postDelayed(holdSelect, android.view.ViewConfiguration.getLongPressTimeout()); } return true; }
        if (key == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (preview != null) { preview.setPlayWhenReady(!preview.getPlayWhenReady()); if (overlay) showOverlay(); } return true; }
        // In full screen OK toggles the overlay, and down or channel-down moves to the next higher
        // number. Seeking is refused on live streams.
        if (full) { if (key == android.view.KeyEvent.KEYCODE_DPAD_CENTER || key == android.view.KeyEvent.KEYCODE_ENTER) { if (overlay) hideOverlay(); else showOverlay(); }
            else if (key == android.view.KeyEvent.KEYCODE_DPAD_UP || key == android.view.KeyEvent.KEYCODE_DPAD_DOWN || key == android.view.KeyEvent.KEYCODE_CHANNEL_UP || key == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) changeChannel(key == android.view.KeyEvent.KEYCODE_DPAD_DOWN || key == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1);
            else if ((key == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == android.view.KeyEvent.KEYCODE_MEDIA_REWIND) && event.getRepeatCount() == 0) liveUi.unavailableSeek();
            return true; }
        // On the star, OK toggles, down or left returns to the row, and right returns and steps
        // forward one programme.
        if (zone == 3) {
            if (key == android.view.KeyEvent.KEYCODE_DPAD_CENTER || key == android.view.KeyEvent.KEYCODE_ENTER) { if (event.getRepeatCount() == 0) toggleFavorite(); return true; }
            if (key == android.view.KeyEvent.KEYCODE_DPAD_DOWN || key == android.view.KeyEvent.KEYCODE_DPAD_LEFT) { zone = 2; refresh(); return true; }
            if (key == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) { zone = 2; moveProgram(1); return true; }
            if (key == android.view.KeyEvent.KEYCODE_DPAD_UP) return true;
        }
        // Up from the first row moves to the star.
        if (zone == 2 && row == 0 && selected() != null && key == android.view.KeyEvent.KEYCODE_DPAD_UP) { zone = 3; refresh(); return true; }
        int vertical = key == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? 1 : key == android.view.KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
        // Changing category clears the search and refilters.
        if (vertical != 0) { if (zone == 0) navIndex = Math.max(0, Math.min(navLabels.length - 1, navIndex + vertical)); if (zone == 1) { query = ""; catIndex = Math.max(0, Math.min(catNames.size() - 1, catIndex + vertical)); filter(); } if (zone == 2) { row = Math.max(0, Math.min(channels.size() - 1, row + vertical)); if (row < top) top = row; if (row >= top + VISIBLE_ROWS) top = row - VISIBLE_ROWS + 1; } refresh(); return true; }
        if (key == android.view.KeyEvent.KEYCODE_DPAD_LEFT) { if (zone == 2) moveProgram(-1); else { zone = 0; refresh(); } return true; }
        // If the focused programme (or, without one, the next half hour) reaches the window's end,
        // right moves to the star instead of paging. In window 11:00–13:00 a programme ending
        // 13:30 sends focus to the star.
        if (key == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) { if (zone < 2) zone++; else { GuideProgram selected = selectedProgram(); if (selected() != null && (selected != null ? selected.end >= windowStart + 7200000L : focusTime + 1800000L >= windowStart + 7200000L)) { zone = 3; refresh(); return true; } moveProgram(1); return true; } refresh(); return true; }
        if (key == android.view.KeyEvent.KEYCODE_DPAD_CENTER || key == android.view.KeyEvent.KEYCODE_ENTER) {
            // Entry 0 opens search and entry 2 returns to this screen's categories. Others leave
            // for their section.
            if (zone == 0) { if (navIndex == 0) search(); else if (navIndex == 2) { clearSearch(); zone = 1; refresh(); } else leave(SidebarLayout.section(navIndex)); return true; }
            if (zone == 1) { zone = 2; followCurrentTime(); refresh(); return true; }
            GuideProgram selected = selectedProgram(); if (selected != null && selected.end <= now()) new AlertDialog.Builder(activity).setTitle(selected.title).setMessage("This is a past listing. Open the channel menu for available catch-up programs, or watch live.").setPositiveButton("Watch live", (dialog, which) -> tune()).setNegativeButton("Cancel", null).show();
            else if (selected != null && selected.start > now()) new AlertDialog.Builder(activity).setTitle(selected.title).setMessage("This program starts at " + clock(selected.start) + ". Watch this channel live instead?").setPositiveButton("Watch live", (dialog, which) -> tune()).setNegativeButton("Cancel", null).show();
            else tune();
            return true; }
        return super.onKeyDown(key, event);
    }

    /**
     * The star's 56x48 box at the top right of the design space.
     */
    boolean favoriteHit(float x, float y) { return x >= 1198 && x <= 1254 && y >= PREVIEW_TOP && y <= PREVIEW_TOP + 48; }

    /** Draws the guide: sidebar, categories, program details and channel rows. */
    final class GuideCanvas extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final TextPaint font = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        GuideCanvas() {
            super(activity); setFocusable(false);
        }
        void rect(Canvas c, float x, float y, float w, float h, int color, float radius) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); c.drawRoundRect(x, y, x + w, y + h, radius, radius, paint); }
        /**
         * Text is cut with an ellipsis to the given width, at least 1.
         */
        void label(Canvas c, String text, float x, float y, float size, int color, float width, boolean bold) { font.setColor(color); font.setTextSize(size); font.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); c.drawText(TextUtils.ellipsize(text, font, Math.max(1, width), TextUtils.TruncateAt.END).toString(), x, y, font); }
        /**
         * Wraps muted body text to at most the given number of lines and ends it with an ellipsis.
         */
        void paragraph(Canvas c, String text, float x, float y, float width, int lines) {
            font.setColor(MUTED); font.setTextSize(19); font.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), font, (int) Math.max(1, width)).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(2, 1).build();
            c.save(); c.translate(x, y); layout.draw(c); c.restore();
        }
        void icon(Canvas c, int index, float x, float y, int color) { SidebarLayout.icon(c, index, x, y, color, paint); }
        void drawRecording(Canvas c, float x, float y) {
            // The badge shows only while the recording service runs.
            if (!RecordingService.running()) return; rect(c, x, y, 100, 28, 0xdd10171b, 6); paint.setColor(0xffff5a62); c.drawCircle(x + 13, y + 14, 4, paint);
            label(c, "REC", x + 25, y + 20, 16, WHITE, 68, true);
        }
        /**
         * Each frame advances the zone and category animations and moves the video to match. In
         * full screen only the recording badge is drawn, so the video is left uncovered.
         */
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); motion.update(zone); categoryMotion.update(catIndex); layoutVideo(); c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f);
            if (full) { drawRecording(c, 28, 80); c.restore(); return; }
            // Four background strips surround the preview rectangle and leave a hole for the
            // video.
            float sidebar = gx(), videoWidth = previewWidth(), videoHeight = previewHeight(); rect(c, 0, 0, 1280, PREVIEW_TOP, BACK, 0);
            rect(c, 0, PREVIEW_TOP, sidebar, videoHeight, BACK, 0); rect(c, sidebar + videoWidth, PREVIEW_TOP, 1280 - sidebar - videoWidth, videoHeight, BACK, 0); rect(c, 0, PREVIEW_TOP + videoHeight, 1280, 720 - videoHeight - PREVIEW_TOP, BACK, 0);
            // With no stream loading or ready, the preview area is painted black. The status
            // message appears only after an error.
            if (!loadingVideo.isLoading() && (preview == null || !ready)) { rect(c, sidebar, PREVIEW_TOP, videoWidth, videoHeight, Color.BLACK, 0); if (preview != null && !lastError.isEmpty()) label(c, message, sidebar + 24, PREVIEW_TOP + videoHeight / 2f + 6, 16, MUTED, videoWidth - 48, false); }
            if (rail() > 1) {
                rect(c, 0, 0, rail(), 720, PANEL, 0); activity.sidebarBranding.draw(c, rail());
                for (int i = 0; i < navLabels.length; i++) {
                    float y = SidebarLayout.centerY(i); boolean active = zone == 0 && navIndex == i;
                    if (active) rect(c, 9, y - 25, rail() - 18, 48, WHITE, 7); icon(c, i, 35, y, active ? BACK : i == 2 ? ACCENT : 0xff84918f);
                    // Sidebar labels appear only when the rail is wider than 140 units.
                    if (rail() > 140) label(c, navLabels[i], 65, y + 7, 21, active ? BACK : WHITE, 145, false);
                }
            }
            if (rail() > 1) {
                float left = rail() + 18, width = sidebar - left, focusTop = CATEGORY_FOCUS_Y - CATEGORY_HEIGHT / 2, focusBottom = focusTop + CATEGORY_HEIGHT;
                c.save();
                c.clipRect(left - 3, 0, sidebar - 18, 720);
                // The highlight bar stays fixed at the focus position while the entries scroll
                // past it.
                rect(c, left - 3, focusTop, width - 18, CATEGORY_HEIGHT, zone == 1 ? WHITE : PANEL, 7);
                for (int i = categoryStart(); i < catNames.size() && categoryY(i) < 720; i++) {
                    float y = categoryY(i);
                    label(c, catNames.get(i), left + 10, y + 30, 20, WHITE, width - 40, false);
                    // The focused category is redrawn in the highlight colour, clipped to the highlight bar.
                    if (zone == 1 && y + CATEGORY_HEIGHT > focusTop && y < focusBottom) {
                        c.save();
                        c.clipRect(left, focusTop, left + Math.max(0f, width - 21), focusBottom);
                        label(c, catNames.get(i), left + 10, y + 30, 20, BACK, width - 40, false);
                        c.restore();
                    }
                }
                c.restore();
            }
            if (preview != null && ready) { rect(c, sidebar, PREVIEW_TOP + videoHeight - 26, videoWidth, 26, 0xaa000000, 0); label(c, tunedName, sidebar + 12, PREVIEW_TOP + videoHeight - 8, 14, WHITE, videoWidth - 24, false); }
            drawRecording(c, sidebar + 12, PREVIEW_TOP + 12); JSONObject selectedChannel = selected(); GuideProgram selected = selectedProgram(); float detailX = sidebar + videoWidth + 26, detailW = 1254 - detailX; String title = selected == null ? (selectedChannel == null ? "Live TV" : selectedChannel.optString("name")) : selected.title;
            font.setColor(WHITE); font.setTextSize(rail() < 1 ? 38 : 27); font.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // The title gets two lines and larger type when the sidebar is hidden.
            StaticLayout heading = StaticLayout.Builder.obtain(title, 0, title.length(), font, (int) Math.max(1, detailW - 66)).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
            c.save(); c.translate(detailX, 18f); heading.draw(c); c.restore();
            // The time line is placed below the heading's real height. Durations show at least 1
            // minute.
            float time = heading.getHeight() + 45; drawFavorite(c); label(c, selected == null ? "Live television" : clock(selected.start) + " \u2013 " + clock(selected.end) + "  \u00b7  " + Math.max(1, (selected.end - selected.start) / 60000) + " min", detailX, time, 17, MUTED, detailW, false);
            paragraph(c, selected == null ? (selectedChannel == null ? "Choose a category to browse channels." : "Program listings will appear here when supplied by your service.") : (selected.description.isEmpty() ? "No description supplied for this program." : selected.description), detailX, time + 17, detailW, rail() < 1 ? 4 : 3);
            label(c, dateTimeHeader(), sidebar + 10, GUIDE_HEADER, 20, ACCENT, timeline() - sidebar - 24, true);
            // Half-hour labels start at the window's left edge. Those past x 1170 are skipped so
            // they stay on screen.
            for (int i = 0; i <= 4; i++) { float x = tx(windowStart + i * 1800000L); if (x <= 1170) label(c, clock(windowStart + i * 1800000L), x + 4, GUIDE_HEADER, 17, MUTED, 160, false); }
            rect(c, sidebar, GUIDE_TOP - 5, 1258 - sidebar, 1, 0xff3b4645, 0);
            if (channels.isEmpty()) label(c, query.isEmpty() ? "No channels in this category" : "No channels match \u201c" + query + "\u201d", sidebar + 15, GUIDE_TOP + 33, 21, MUTED, 1100 - sidebar, false);
            for (int i = top; i < Math.min(top + VISIBLE_ROWS, channels.size()); i++) drawRow(c, channels.get(i), i, GUIDE_TOP + (i - top) * ROW_HEIGHT);
            // The now line is drawn only when the current time falls inside the visible window.
            if (now() >= windowStart && now() < windowStart + 7200000L) { float x = tx(now()); rect(c, x, GUIDE_TOP - 4, 1.5f, 388, ACCENT, 0); paint.setColor(ACCENT); c.drawCircle(x, GUIDE_TOP - 4, 3.5f, paint); }
            c.restore();
        }
        /**
         * The star is drawn from ten points alternating between radius 15 and 6.8 around (1226,
         * 36), starting at the top. It is filled for favourites and outlined otherwise.
         */
        void drawFavorite(Canvas c) {
            if (selected() == null) return; boolean highlighted = zone == 3, favorite = isFavorite();
            if (highlighted) rect(c, 1198, PREVIEW_TOP, 56, 48, WHITE, 24);
            paint.setColor(highlighted ? BACK : favorite ? ACCENT : MUTED); paint.setStyle(favorite ? Paint.Style.FILL : Paint.Style.STROKE); paint.setStrokeWidth(2.2f); paint.setStrokeJoin(Paint.Join.ROUND);
            android.graphics.Path star = new android.graphics.Path();
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5; float radius = i % 2 == 0 ? 15f : 6.8f;
                float x = 1226 + (float) Math.cos(angle) * radius, y = 36 + (float) Math.sin(angle) * radius;
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close(); c.drawPath(star, paint); paint.setStyle(Paint.Style.FILL);
        }
        void drawRow(Canvas c, JSONObject stream, int index, float y) {
            // A playing row takes the accent fill with dark text, a selected one accent text, and
            // the others white.
            float sidebar = gx(); boolean selectedRow = index == row && (zone == 2 || zone == 3), playing = activeChannel(stream); int text = playing ? BACK : selectedRow ? ACCENT : WHITE;
            rect(c, sidebar, y, timeline() - sidebar - 2, ROW_HEIGHT - 3, playing ? ACCENT : selectedRow ? 0xff263b40 : CELL, 4); if (selectedRow && channelMenu != null) { paint.setColor(playing ? WHITE : ACCENT); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); c.drawRoundRect(sidebar + 1, y + 1, timeline() - 4, y + ROW_HEIGHT - 4, 4, 4, paint); paint.setStyle(Paint.Style.FILL); }
            label(c, Integer.toString(index + 1), sidebar + 3, y + 28, 18, text, 31, false); Bitmap logo = logos.get(id(stream));
            if (logo != null) {
                // The logo is scaled to fit 53x32 with its shape kept, then centred. A 160x90 logo
                // scales by 0.331 to about 53x30.
                float scale = Math.min(53f / logo.getWidth(), 32f / logo.getHeight()), w = logo.getWidth() * scale, h = logo.getHeight() * scale; c.drawBitmap(logo, null, new RectF(sidebar + 39 + (53 - w) / 2, y + (ROW_HEIGHT - 3 - h) / 2, sidebar + 39 + (53 + w) / 2, y + (ROW_HEIGHT - 3 + h) / 2), paint);
            } else { rect(c, sidebar + 43, y + 7, 43, 26, PANEL, 3); String name = stream.optString("name"); label(c, name.length() > 2 ? name.substring(0, 2) : name, sidebar + 48, y + 26, 13, MUTED, 33, true); }
            // The name is narrower on the playing row to leave room for the play triangle.
            label(c, stream.optString("name"), sidebar + 104, y + 28, 18, text, playing ? 151 : 174, true); if (playing) { paint.setColor(BACK); android.graphics.Path triangle = new android.graphics.Path(); triangle.moveTo(sidebar + 269, y + 13); triangle.lineTo(sidebar + 269, y + 27); triangle.lineTo(sidebar + 280, y + 20); triangle.close(); c.drawPath(triangle, paint); }
            List<GuideProgram> programs = programs(stream); c.save(); c.clipRect(timeline(), y, 1258, y + ROW_HEIGHT - 3); rect(c, timeline(), y, 1258 - timeline(), ROW_HEIGHT - 3, BACK, 4);
            // Blocks are clamped to the window. The selected row highlights the programme
            // containing focusTime.
            if (programs != null && !programs.isEmpty()) { boolean any = false; for (GuideProgram program : programs) if (program.end > windowStart && program.start < windowStart + 7200000L) { any = true; float start = Math.max(timeline(), tx(program.start)), end = Math.min(1258, tx(program.end)); boolean selectedProgram = selectedRow && program.start <= focusTime && program.end > focusTime; rect(c, start + 2, y, end - start - 4, ROW_HEIGHT - 3, selectedProgram ? WHITE : CELL, 4); c.save(); c.clipRect(start + 8, y, end - 8, y + ROW_HEIGHT - 3); label(c, program.title, start + 14, y + 28, 19, selectedProgram ? BACK : WHITE, end - start - 28, false); c.restore(); } if (!any) label(c, "No listings at this time", timeline() + 13, y + 28, 19, MUTED, 1230 - timeline(), false); }
            else { rect(c, timeline(), y, 1258 - timeline(), ROW_HEIGHT - 3, selectedRow ? WHITE : CELL, 4); label(c, programs == null ? "Loading guide\u2026" : "No program information", timeline() + 13, y + 28, 19, selectedRow ? BACK : MUTED, 1230 - timeline(), false); }
            c.restore();
        }
        void drawFull(Canvas c) {
            // Draws the full-screen banner: the error box, a bottom gradient and programme
            // details, all shown only while the overlay is on. The progress bar is the elapsed
            // share, clamped to 0..1: 20:15 in 20:00–21:00 fills 0.25, which is 299 units.
            if (!ready && !lastError.isEmpty()) { rect(c, 330, 40, 620, 54, PANEL, 8); label(c, message, 350, 75, 20, WHITE, 580, false); } if (!overlay) return; paint.setShader(new LinearGradient(0, 390, 0, 720, new int[]{0x00101816, 0xf5101816}, null, Shader.TileMode.CLAMP)); c.drawRect(0, 370, 1280, 720, paint); paint.setShader(null);
            JSONObject current = playingChannel(); GuideProgram program = currentProgram(current), next = nextProgram(current); label(c, "LIVE TV", 28, 37, 19, ACCENT, 700, true); label(c, clock(now()), 1090, 37, 19, WHITE, 160, false);
            label(c, program == null ? (current == null ? "Live TV" : current.optString("name")) : program.title, 42, 535, 29, WHITE, 1170, true); label(c, current == null ? "" : current.optString("name"), 42, 573, 20, WHITE, 1100, false);
            if (program != null) { label(c, clock(program.start) + " \u2014 " + clock(program.end), 42, 608, 18, MUTED, 700, false); rect(c, 42, 620, 1196, 3, 0xff5a6462, 0); rect(c, 42, 620, 1196 * Math.max(0, Math.min(1, (now() - program.start) / (float) (program.end - program.start))), 3, ACCENT, 0); }
            if (next != null) label(c, "Next \u00b7 " + clock(next.start) + " \u00b7 " + next.title, 42, 654, 18, MUTED, 1170, false);
            label(c, "LIVE     \u2191 \u2193  Change channel     \u2022     Back  TV guide     \u2022     \u2630  Options", 42, 686, 18, WHITE, 1170, false);
        }
    }
}
