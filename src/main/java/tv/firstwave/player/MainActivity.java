/*
 * Runs the TV app: start-up wiring, sign-in against a provider's player_api.php, the section
 * screens and full-screen VOD playback, plus shared helpers for preferences, networking and views.
 * Much of the work is guarded by the generation counter: sign-in, account switches and section
 * loads increment it, and callbacks posted back through ui() drop their result once it or the
 * section has moved on. closeScreens disposes guide, library, libraryShell and home, shell shows a
 * loading page, and loadSection builds the next screen from a catalogue. Blocking network calls
 * run on the io pool, and progressHandler brings results back to the main thread.
 */
package tv.firstwave.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV activity: sign-in, the drawn section screens (Home, Live TV, Movies, Shows, My list) and
 * the full-screen VOD player. MobileActivity extends it and overrides the screen-building methods.
 */
public class MainActivity extends Activity {
    /** Background work whose failures are swallowed (see async). */
    interface Task { void run() throws Exception; }

    /**
     * The address played for every title while demo is set.
     */
    static final String DEMO_VIDEO = "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4";

    SharedPreferences prefs;
    JSONObject config = new JSONObject(), xtreamAccountInfo = new JSONObject(), playingItem;
    Appearance.Theme theme;
    /**
     * generation is incremented by sign-in, account switches and section loads; async callbacks
     * compare it with the value they started with.
     */
    int accent, bg, muted, surface, generation, providerConnectionLimit;
    volatile boolean alive, foreground, demo;
    /**
     * playbackReady means the current VOD player has reached READY at least once, and
     * savePlaybackProgress writes nothing before that.
     */
    boolean loading, playing, playingVod, playbackReady, openingMyListItem, sectionSwitch;
    /** Iterated on workers (PreparedBrowse.personalIds) while the UI thread edits it. */
    volatile Set<String> favorites = ConcurrentHashMap.newKeySet();
    /**
     * Section name to {categories, items}; demoCatalog puts its made-up catalogues here.
     */
    final Map<String, JSONArray[]> catalogs = new ConcurrentHashMap<>();
    Map<String, JSONArray[]> homePreview = new HashMap<>();
    final Map<String, LinkedHashMap<String, JSONObject>> retainedDetails = new HashMap<>();
    JSONArray items = new JSONArray(), categories = new JSONArray();
    /**
     * One of TV, Movies, Shows, Home or Favorites; kind() reads it to classify items that carry no
     * _kind.
     */
    volatile String section = "TV";
    String category = "", filter = "", activePlaylistId = "", migrationHost = "", preparedSection = "",
            pendingMovieId = "", pendingSeriesId = "", homePreviewScope = "", lastPlaybackKind = "", playingKey = "";
    volatile String host = "", username = "", password = "";
    Collection<String> m3uGuides = new ArrayList<>();
    Executor io;
    Handler progressHandler;
    Runnable progressTick;
    ProviderCache providerCache;
    CatalogLoader catalogLoader;
    FullEpg fullEpg;
    PreparedBrowse prepared;
    NavigationWarmup navigationWarmup;
    Profiles profiles;
    ChannelControls channelControls;
    PlaylistManager playlistManager;
    CredentialStore credentials;
    GuideSourceStore guideSources;
    LibraryPreparation preparation;
    SidebarBranding sidebarBranding;
    ArtworkCache.Store retainedArtwork;
    VodLibrary.OrderCache retainedVodOrder;
    AppAccess appAccess;
    RemoteConfig remoteConfig;
    GlobalSearch activeSearch;
    LibraryShell libraryShell;
    LiveGuide guide;
    VodLibrary library;
    SettingsDrawer settingsDialog;
    TimeZone archiveTimezone;
    Object sectionSnapshot;
    PlaybackHelp.Problem lastPlaybackProblem;
    ExoPlayer player;
    PlayerView playerView;
    LinearLayout root;
    TextView status;
    EditText search, user, pass;
    CheckBox remember;
    ImageView loginLogo;
    Button signInButton;

    private HomeScreen home;
    /** Set by openHomeItem and consumed when the target screen has been built. */
    private String pendingChannel = "";
    private JSONObject pendingItem;
    private boolean pendingResume, firstScreen = true;
    /** Reminders whose dialog this activity has posted (ProgramReminders.arm), by account and id. */
    final Set<String> armedReminders = new HashSet<>();
    /**
     * unlockedKey holds the key of the item whose PIN was just entered; allowPlayback lets that
     * item through once and then clears it.
     */
    private String unlockedKey = "", brandingStamp = "";
    /** Far in the past at first: uptime can be under two seconds when the app starts. */
    private long backPressedAt = Long.MIN_VALUE / 2;

    // ---------------------------------------------------------------- lifecycle

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        alive = true;
        // prefs and config come first: AppAccess, LoginUi and PreparedBrowse read them at once.
        prefs = getSharedPreferences("viewer", MODE_PRIVATE);
        // A stored config that cannot be parsed falls back to an empty one.
        try { config = new JSONObject(prefs.getString("config", "{}")); } catch (JSONException e) { config = new JSONObject(); }
        host = config.optString("serverUrl");
        applyAppearance();
        favorites = loadFavorites();
        // Phones always start on TV; the TV start screen follows the General settings.
        section = !(this instanceof MobileActivity) && prefs.getBoolean("startOnHome", false)
                && !prefs.getBoolean("startLastChannel", false) ? "Home" : "TV";
        // Cached pool of daemon threads named io, so independent downloads run in parallel.
        io = Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "io"); t.setDaemon(true); return t; });
        progressHandler = new Handler(Looper.getMainLooper());
        // Saves progress every 10 seconds while a VOD plays, and stops rescheduling itself once
        // playing is false or the player is gone.
        progressTick = () -> {
            if (player == null || !playing) return;
            savePlaybackProgress();
            progressHandler.postDelayed(progressTick, 10000L);
        };
        credentials = new CredentialStore(this);
        guideSources = new GuideSourceStore(this);
        retainedArtwork = new ArtworkCache.Store();
        retainedVodOrder = new VodLibrary.OrderCache();
        providerCache = new ProviderCache(this);
        catalogLoader = new CatalogLoader(this);
        fullEpg = new FullEpg(this);
        prepared = new PreparedBrowse(this);
        profiles = new Profiles(this);
        channelControls = new ChannelControls(this);
        playlistManager = new PlaylistManager(this);
        preparation = new LibraryPreparation(this);
        refreshSidebarBranding();
        navigationWarmup = new NavigationWarmup(this);
        appAccess = new AppAccess(this);
        remoteConfig = new RemoteConfig(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        base();
        status = text("Connecting to your service…", 16, muted);
        root.addView(status);
        // Leads to appAccess.verify(finishStartup), then playlistManager.restore() or login().
        remoteConfig.start();
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // The access monitor waits for start-up, whose own check must end in finishStartup;
        // PlaylistManager.restore starts it when start-up finishes.
        if (remoteConfig.started) appAccess.foreground();
        remoteConfig.foreground();
        fullEpg.foreground();
    }

    @Override protected void onPause() {
        foreground = false;
        appAccess.background();
        remoteConfig.background();
        fullEpg.background();
        // Only VOD is paused; savePlaybackProgress itself skips live items.
        if (player != null) { savePlaybackProgress(); if (playingVod) player.pause(); }
        super.onPause();
    }

    @Override protected void onDestroy() {
        alive = false;
        closeScreens();
        releasePlayer();
        if (settingsDialog != null && settingsDialog.isShowing()) settingsDialog.dismiss();
        fullEpg.close();
        navigationWarmup.close();
        super.onDestroy();
    }

    /**
     * The drawn screens pass BACK on once they have nothing left to unwind; with confirmExit on,
     * a second press within two seconds leaves the app.
     */
    @Override public void onBackPressed() {
        // Playback is unwound first, then the settings drawer, then whichever screen is shown;
        // only after all of them comes the exit confirmation.
        if (playing && playerView != null) { stopPlayback(); return; }
        if (settingsDialog != null && settingsDialog.isShowing()) { settingsDialog.dismiss(); return; }
        if (guide != null && guide.isShown() && guide.back()) return;
        if (library != null && library.isShown() && library.back()) return;
        if (home != null && home.isShown() && home.back()) return;
        long now = SystemClock.uptimeMillis();
        // Example: presses at 5000 and 6500 ms leave the app, while presses at 5000 and 7500 ms
        // show the toast again and restart the window.
        if (prefs.getBoolean("confirmExit", true) && now - backPressedAt > 2000) {
            backPressedAt = now;
            Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    // ---------------------------------------------------------------- sign-in and accounts

    /** TV: root itself is the content view, because LoginUi re-parents it. */
    void base() {
        root = column();
        root.setBackgroundColor(bg);
        setContentView(root);
    }

    void login() {
        closeScreens();
        releasePlayer();
        LoginUi.build(this);
    }

    /** Checks user and pass against player_api.php on `host`; the provider's refusal goes to status. */
    void signIn() {
        if (user == null || pass == null) return;
        String name = user.getText().toString().trim(), secret = pass.getText().toString(), server = host;
        boolean keep = remember != null && remember.isChecked();
        if (server.isEmpty()) { hint("Choose Add your own provider to get started."); return; }
        if (name.isEmpty() || secret.isEmpty()) { hint("Enter your username and password."); return; }
        // A fresh generation makes the reply to any earlier sign-in be ignored.
        int current = ++generation;
        if (signInButton != null) signInButton.setEnabled(false);
        hint("Signing in…");
        io.execute(() -> {
            JSONObject reply = null;
            String problem;
            try {
                reply = new JSONObject(get(server + "/player_api.php?username=" + enc(name) + "&password=" + enc(secret)));
                JSONObject info = reply.optJSONObject("user_info");
                // auth other than 1 is refused with the provider's message, or a default when it
                // is empty. A status other than Active, where a missing status counts as Active,
                // is refused naming that status. Otherwise problem is null.
                problem = info == null || info.optInt("auth") != 1
                        ? (info == null ? "" : info.optString("message")).isEmpty()
                        ? "Your provider did not accept this username and password." : info.optString("message")
                        : !"Active".equalsIgnoreCase(info.optString("status", "Active"))
                        ? "Your provider reports this account as " + info.optString("status") + "." : null;
            } catch (Exception e) {
                problem = "Your service could not be reached. Check your connection and try again.";
            }
            JSONObject verified = reply;
            String refusal = problem;
            ui(() -> {
                // The result is dropped if another sign-in, account switch or section load
                // happened meanwhile, or if the host changed.
                if (current != generation || !server.equals(host)) return;
                if (signInButton != null) signInButton.setEnabled(true);
                if (refusal != null) { hint(refusal); return; }
                // Screens, caches and the player of the old account are dropped before the new
                // credentials are set.
                prepareAccountSwitch();
                activePlaylistId = "";
                demo = false;
                username = name;
                password = secret;
                xtreamAccountInfo = XtreamParameters.sanitizeInfo(verified.optJSONObject("user_info"));
                providerConnectionLimit = xtreamAccountInfo.optInt("max_connections", 0);
                archiveTimezone = CatchupTv.timezone(verified);
                favorites = loadFavorites();
                // A managed login is now the last used source, so the next start must not reopen a playlist.
                prefs.edit().remove("lastPlaylist").apply();
                if (keep) try { credentials.save(server, name, secret); } catch (Exception e) {
                    Toast.makeText(this, "Your login could not be saved on this device", Toast.LENGTH_LONG).show();
                }
                // With the form fields cleared, signIn and restoreLogin return at once until
                // LoginUi builds a new form.
                user = null; pass = null; remember = null; signInButton = null;
                shell();
                loadSection();
            });
        });
    }

    /** Fills in the login saved for this host and signs in with it. */
    void restoreLogin() {
        JSONObject saved;
        try { saved = credentials.saved(); } catch (Exception e) { saved = null; }
        // A saved login is used only for the same host, and only while the form is shown.
        if (saved == null || user == null || pass == null || !saved.optString("host").equals(host)) return;
        user.setText(saved.optString("username"));
        pass.setText(saved.optString("password"));
        if (remember != null) remember.setChecked(true);
        signIn();
    }

    /** Forgets the saved login (or removes the active playlist) and returns to sign-in. */
    void signOut() {
        try {
            // A playlist session removes its stored playlist, while a provider login clears the
            // saved credentials.
            if (activePlaylistId.isEmpty()) credentials.clear(); else playlistManager.store.remove(activePlaylistId);
        } catch (Exception e) {
            Toast.makeText(this, "Could not remove saved login", Toast.LENGTH_LONG).show();
        }
        playlistManager.cancel();
        prepareAccountSwitch();
        activePlaylistId = username = password = "";
        demo = false;
        // The host returns to the server from the service config.
        host = config.optString("serverUrl");
        login();
        hint("Signed out.");
    }

    boolean managedOnly() { return config.optBoolean("managedOnly"); }

    boolean isM3u() { return playlistManager != null && playlistManager.m3u; }

    /** Drops everything tied to the current account before host or user change. */
    void prepareAccountSwitch() {
        playlistManager.m3u = false;
        // The bump makes every sign-in, section load and catalogue callback still in flight
        // discard its result.
        generation++;
        loading = false;
        closeScreens();
        releasePlayer();
        if (activeSearch != null && activeSearch.dialog != null) activeSearch.dialog.dismiss();
        for (String s : CatalogLoader.SECTIONS) catalogLoader.invalidate(s);
        catalogs.clear();
        categories = new JSONArray();
        replaceItems(new JSONArray());
        retainedVodOrder.clear();
        retainedDetails.clear();
        homePreview = new HashMap<>();
        homePreviewScope = "";
        prepared.reset();
        preparedSection = pendingMovieId = pendingSeriesId = pendingChannel = "";
        pendingItem = null;
        m3uGuides = new ArrayList<>();
        xtreamAccountInfo = new JSONObject();
        providerConnectionLimit = 0;
        archiveTimezone = null;
    }

    /** M3U playlists are downloaded again; provider catalogues are fetched again. */
    void refreshPlaylists() {
        // For an active M3U playlist, the stored account with the same id is reconnected and the
        // method returns. If no account matches or the store cannot be read, catalogues are
        // reloaded as for a provider.
        if (!activePlaylistId.isEmpty() && isM3u()) try {
            JSONArray accounts = playlistManager.store.accounts();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (activePlaylistId.equals(account.optString("id"))) { playlistManager.connect(account, null); return; }
            }
        } catch (Exception ignored) {}
        for (String s : CatalogLoader.SECTIONS) catalogLoader.invalidate(s);
        // Without a signed-in user or demo mode there is nothing to reload.
        if (username.isEmpty() && !demo) return;
        shell();
        loadSection();
    }

    void refreshSidebarBranding() {
        // The whole config text is the stamp, so any config change rebuilds the branding and an
        // unchanged config keeps it.
        String stamp = config.toString();
        if (sidebarBranding != null && stamp.equals(brandingStamp)) return;
        brandingStamp = stamp;
        sidebarBranding = new SidebarBranding(this);
    }

    // ---------------------------------------------------------------- sections (TV)

    void switchSection(String target) {
        // Choosing the section already shown only refocuses its screen instead of reloading it.
        if (target.equals(section) && !loading && currentScreen() != null) { currentScreen().requestFocus(); return; }
        // Targets left by openHomeItem or openLiveChannel are cleared, so a manual switch does not
        // open them.
        pendingMovieId = pendingSeriesId = pendingChannel = "";
        pendingItem = null;
        enter(target);
    }

    void loadingShell() { shell(); }

    /** Disposes the current screen and shows a loading page whose status line hint() writes. */
    void shell() {
        closeScreens();
        // Section-switch state is reset because the screen it belonged to is gone.
        sectionSwitch = false;
        sectionSnapshot = null;
        base();
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(48), dp(32), dp(48), dp(32));
        status = text("Loading…", 18, muted);
        status.setGravity(Gravity.CENTER);
        root.addView(status);
    }

    void loadSection() {
        // Without access, the section loads again once appAccess.ensure runs its callback; demo
        // mode skips the check.
        if (!demo && appAccess != null && !appAccess.allowed()) {
            appAccess.ensure(() -> { shell(); loadSection(); });
            return;
        }
        ProgramReminders.armSaved(this);
        closeScreens();
        // Each load takes a new generation, and catalogue callbacks from older loads are dropped.
        int current = ++generation;
        String requested = section;
        loading = false;
        // Home and My list build their own screens without a catalogue.
        if (requested.equals("Home")) {
            home = new HomeScreen(this);
            showScreen(home);
            home.load();
            screenShown();
            return;
        }
        if (requested.equals("Favorites")) {
            libraryShell = new MyListScreen(this);
            showScreen(libraryShell);
            screenShown();
            return;
        }
        if (!prefs.getBoolean("playlistEnabled", true)) { stuck("Your playlist is disabled. Enable it in Settings → Playlists."); return; }
        if (!XtreamOptions.enabled(this, requested)) { stuck("This content is disabled in your provider settings."); return; }
        String label = requested.equals("TV") ? "Live TV" : requested;
        loading = true;
        hint("Loading " + label + "…");
        if (!requested.equals("TV") && prepared.active()) {
            // Prepared browsing pages the catalogue; the one-title probe only supplies categories.
            io.execute(() -> {
                try {
                    JSONArray found = prepared.libraryPage(requested, new JSONObject().put("limit", 1)).getJSONArray("categories");
                    ui(() -> {
                        if (current != generation || !requested.equals(section)) return;
                        // A non-empty preparedSection keeps catalogLoaded from opening details
                        // from the saved browse position.
                        preparedSection = requested;
                        catalogLoaded(current, new JSONArray[]{found, new JSONArray()});
                    });
                } catch (Exception e) {
                    ui(() -> {
                        if (current != generation || !requested.equals(section)) return;
                        // After prepared.failed the load starts again; whether it then takes the
                        // direct path depends on prepared.active().
                        prepared.failed();
                        loadSection();
                    });
                }
            });
            return;
        }
        preparedSection = "";
        // demoCatalog fills catalogs first, and then the loader is called as usual.
        if (demo) demoCatalog(requested);
        catalogLoader.load(requested, new CatalogLoader.Callback() {
            public void ready(JSONArray[] value) {
                if (current == generation && requested.equals(section)) catalogLoaded(current, value);
            }
            public void failed() {
                if (current != generation || !requested.equals(section)) return;
                stuck(isM3u() ? "Reconnect your playlist to reload its channels."
                        : "Could not load " + label + ". Check your connection and try again.");
            }
        });
    }

    /** Re-shows the current screen, e.g. after an access screen; the guide lists its categories and channels again. */
    void render() {
        loading = false;
        // While a VOD plays full screen nothing is re-shown; stopPlayback shows the screen
        // afterwards.
        if (playing && playerView != null) return;
        View screen = currentScreen();
        if (screen == null) return;
        if (guide != null) { guide.categories(); guide.filter(); }
        // Only a screen that is detached from the window is shown again.
        if (screen.getParent() == null) showScreen(screen);
    }

    void renderItems() {
        if (guide != null) guide.filter();
        if (library != null) library.filter();
    }

    void closeHome() {
        if (home != null) { home.dispose(); home = null; }
    }

    /**
     * A normal library only anchors through its saved browse position, so that is written
     * first; a prepared library anchors through pendingMovieId / pendingSeriesId.
     */
    void openHomeItem(JSONObject item, boolean resume) {
        String kind = kind(item);
        if (kind.equals("live")) { openLiveChannel(item); return; }
        boolean series = kind.equals("series");
        // A series uses series_id, falling back to stream_id.
        String id = series ? item.optString("series_id", item.optString("stream_id")) : item.optString("stream_id");
        closeScreens();
        try {
            // The title is saved as the browse position, with an empty category, before the
            // section is entered.
            prefs.edit().putString("browse:" + owner() + ":" + (series ? "shows" : "movies"),
                    new JSONObject().put("category", "").put("item", id).put("zone", 2).toString()).apply();
        } catch (JSONException ignored) {}
        pendingMovieId = pendingSeriesId = pendingChannel = "";
        if (prepared.active()) { if (series) pendingSeriesId = id; else pendingMovieId = id; }
        pendingItem = item;
        // Resume applies only to movies; a series opens its page instead.
        pendingResume = resume && !series;
        enter(series ? "Shows" : "Movies");
    }

    void openLiveChannel(JSONObject channel) {
        String id = channel.optString("stream_id");
        // If the guide is already built, the channel opens there at once. Otherwise it is kept in
        // pendingChannel, and catalogLoaded opens it once the guide exists.
        if (guide != null && section.equals("TV")) {
            if (guide.getParent() == null) showScreen(guide);
            guide.openChannel(id, true);
            return;
        }
        pendingItem = null;
        pendingMovieId = pendingSeriesId = "";
        pendingChannel = id;
        enter("TV");
    }

    void details(JSONObject item) {
        if (kind(item).equals("live")) openLiveChannel(item); else openHomeItem(item, false);
    }

    void episodes(JSONObject series) { openHomeItem(series, false); }

    // ---------------------------------------------------------------- playback (TV VOD)

    /** Builds the player and its view with the app's user agent, audio and language settings; both layouts play through it. */
    void buildPlayer() {
        player = new ExoPlayer.Builder(this, new VodRenderersFactory(this))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(new DefaultDataSource.Factory(this,
                        new DefaultHttpDataSource.Factory().setUserAgent(userAgent())
                                .setAllowCrossProtocolRedirects(true))))
                .build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Playback pauses when audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // Audio and subtitle language preferences are applied from prefs.
        player.setTrackSelectionParameters(PlaybackLanguages.apply(prefs, player.getTrackSelectionParameters()));
        playerView = new PlayerView(this);
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);
        playerView.setShowSubtitleButton(true);
        playerView.setControllerShowTimeoutMs(4000);
        playerView.setContentDescription("Video player");
    }

    /** TV plays movies and episodes full screen; live channels go through the guide. */
    void play(JSONObject item, boolean vod) {
        if (!vod) { openLiveChannel(item); return; }
        // When a PIN is needed, allowPlayback returns false and the PIN dialog calls play again
        // after unlocking.
        if (!allowPlayback(item)) return;
        if (!demo && appAccess != null && !appAccess.allowed()) { appAccess.ensure(() -> play(item, vod)); return; }
        // The previous player is released, which saves its progress, before the new one is built.
        releasePlayer();
        playingItem = item; playing = true; playingVod = true; playingKey = key(item);
        playbackReady = false;
        buildPlayer();
        playerView.setResizeMode(prefs.getInt("pictureMode", 0));
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        frame.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        playerView.requestFocus();
        // current pins this player, so callbacks from an earlier player see player != current and
        // do nothing.
        ExoPlayer current = player;
        player.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int state) {
                if (player != current) return;
                if (state == Player.STATE_READY) playbackReady = true;
                if (state != Player.STATE_ENDED) return;
                // Stopping saves the ended state first; the next-episode prompt needs playing == false.
                VodLibrary shown = library;
                stopPlayback();
                if (item.has("_seriesKey") && shown != null && shown == library) shown.episodeEnded(item);
            }
            public void onPlayerError(PlaybackException error) {
                // Errors that arrive while the activity is in the background are ignored.
                if (player != current || !foreground) return;
                lastPlaybackKind = kind(item);
                lastPlaybackProblem = PlaybackHelp.describe(error);
                PlaybackHelp.show(MainActivity.this, lastPlaybackProblem,
                        () -> { if (player == current) { current.prepare(); current.play(); } },
                        () -> { if (player == current) stopPlayback(); });
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(demo ? DEMO_VIDEO : VodActions.address(this, item, true))));
        // _restart starts from 0. Otherwise playback seeks to resume:<key>, or to 0 if nothing is
        // saved.
        if (!item.optBoolean("_restart")) player.seekTo(prefs.getLong("resume:" + playingKey, 0));
        player.prepare();
        player.play();
        // The tick is removed before posting, so only one progress loop runs.
        progressHandler.removeCallbacks(progressTick);
        progressHandler.postDelayed(progressTick, 10000L);
    }

    /** Lock check: a locked channel asks for the PIN and then plays on its own. */
    boolean allowPlayback(JSONObject item) {
        if (!allowed(kind(item), item)) return false;
        String k = key(item);
        // Any permitted play clears unlockedKey, so the next play of a locked item asks for the
        // PIN again.
        if (!channelControls.locked(item) || k.equals(unlockedKey)) { unlockedKey = ""; return true; }
        channelControls.gate(() -> { unlockedKey = k; play(item, !kind(item).equals("live")); });
        return false;
    }

    void stopPlayback() {
        boolean was = player != null;
        releasePlayer();
        View screen = currentScreen();
        // Nothing is shown when no player existed, the activity is being destroyed, or no screen
        // remains.
        if (!was || !alive || screen == null) return;
        showScreen(screen);
        if (library != null) library.returned();
    }

    /** Live is never saved; an ended title is marked watched instead of resumable. */
    void savePlaybackProgress() {
        ExoPlayer current = player;
        JSONObject item = playingItem;
        // Positions are trusted only after READY, so a failed start cannot overwrite a resume
        // point.
        if (current == null || item == null || !playbackReady || kind(item).equals("live")) return;
        long position = current.getCurrentPosition(), duration = current.getDuration(), now = System.currentTimeMillis();
        boolean ended = current.getPlaybackState() == Player.STATE_ENDED;
        String seriesKey = item.optString("_seriesKey");
        SharedPreferences.Editor edit = prefs.edit().putLong("lastPlayed:" + playingKey, now);
        // The duration is stored only once the player knows it, which it reports as a positive
        // value.
        if (duration > 0) edit.putLong("duration:" + playingKey, duration);
        if (ended) edit.remove("resume:" + playingKey).putBoolean("watched:" + playingKey, true);
        else if (position > 0) edit.putLong("resume:" + playingKey, position);
        // Episodes also stamp their series as recently played and, unless ended, as in progress.
        if (!seriesKey.isEmpty()) {
            edit.putLong("lastPlayed:" + seriesKey, now);
            if (!ended) edit.putBoolean("seriesActive:" + seriesKey, true);
        }
        edit.apply();
    }

    void applyPlaybackPreferences() {
        if (guide != null) guide.video.setResizeMode(prefs.getInt("livePictureMode", 0));
        // The full-screen player uses the VOD or the live picture mode depending on what is
        // playing.
        if (playerView != null) playerView.setResizeMode(prefs.getInt(playingVod ? "pictureMode" : "livePictureMode", 0));
    }

    // ---------------------------------------------------------------- settings and data

    void settings() {
        SettingsDrawer drawer = new SettingsDrawer(this);
        settingsDialog = drawer;
        drawer.show();
    }

    void recordings() {
        SettingsDrawer drawer = new SettingsDrawer(this, true);
        settingsDialog = drawer;
        drawer.show();
    }

    void applyAppearance() {
        theme = Appearance.theme(prefs);
        // If the accent lookup fails, the config's default accent is used.
        try { accent = Appearance.accent(prefs, config); } catch (Exception e) { accent = Appearance.defaultAccent(config); }
        bg = theme.background;
        surface = theme.surface;
        muted = 0xffa9b3b2;
        if (guide != null) guide.applyAppearance();
        if (library != null) library.applyAppearance();
        if (libraryShell != null) libraryShell.applyAppearance();
    }

    File backupFile() {
        File folder = getExternalFilesDir(null);
        // External app storage when it is available, otherwise internal files.
        return new File(folder != null ? folder : getFilesDir(), "sidekick-backup.json");
    }

    /** The service config is not backed up: it always comes from the service. */
    static boolean backedUp(String key) { return !key.equals("config") && !key.startsWith("remoteConfig"); }

    void exportBackup() {
        File file = backupFile();
        try {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                Object value = entry.getValue();
                if (!backedUp(entry.getKey()) || value == null) continue;
                // Each value is stored as [type, value] with a one-letter type: b, i, l, f, s (a
                // string set, stored as an array) or t (string), so import restores the exact
                // preference type.
                String type = value instanceof Boolean ? "b" : value instanceof Integer ? "i" : value instanceof Long ? "l"
                        : value instanceof Float ? "f" : value instanceof Set ? "s" : "t";
                data.put(entry.getKey(), new JSONArray().put(type).put(value instanceof Set ? new JSONArray((Set<?>) value) : value));
            }
            try (OutputStream out = new FileOutputStream(file)) { out.write(data.toString().getBytes(StandardCharsets.UTF_8)); }
            Toast.makeText(this, "Backup saved to " + file.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Backup could not be saved", Toast.LENGTH_LONG).show();
        }
    }

    void importBackup() {
        File file = backupFile();
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            SharedPreferences.Editor edit = prefs.edit();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // The config keys are skipped here too, so a backup file that holds them cannot
                // overwrite them.
                if (!backedUp(key)) continue;
                JSONArray entry = data.getJSONArray(key);
                switch (entry.getString(0)) {
                    case "b": edit.putBoolean(key, entry.getBoolean(1)); break;
                    case "i": edit.putInt(key, entry.getInt(1)); break;
                    case "l": edit.putLong(key, entry.getLong(1)); break;
                    // Floats come back through double and are narrowed again.
                    case "f": edit.putFloat(key, (float) entry.getDouble(1)); break;
                    case "s":
                        Set<String> values = new HashSet<>();
                        JSONArray list = entry.getJSONArray(1);
                        for (int i = 0; i < list.length(); i++) values.add(list.getString(i));
                        edit.putStringSet(key, values);
                        break;
                    // t, and any other tag, is read back as a string.
                    default: edit.putString(key, entry.getString(1));
                }
            }
            // Entries are written in one apply; an error on any entry jumps to the catch before
            // apply, so no entry from the file is written.
            edit.apply();
        } catch (Exception e) {
            Toast.makeText(this, "No backup could be restored from " + file.getPath(), Toast.LENGTH_LONG).show();
            return;
        }
        // In-memory copies are rebuilt from the restored preferences.
        favorites = loadFavorites();
        // Profiles holds its list and the active profile in memory.
        profiles = new Profiles(this);
        applyAppearance();
        Toast.makeText(this, "Backup restored", Toast.LENGTH_LONG).show();
        // A screen that is shown is rebuilt so it reflects the restored settings.
        if (currentScreen() != null) { shell(); loadSection(); }
    }

    // ---------------------------------------------------------------- items, favorites, history

    /** "&lt;owner&gt;:&lt;kind&gt;:&lt;id&gt;"; series use series_id, episodes their own stream_id. */
    String key(JSONObject item) {
        String kind = kind(item);
        // Example: a series listed in Shows keys as owner:series:<series_id>, while an episode,
        // marked by _seriesKey or _episode, keys on its own stream_id.
        String id = kind.equals("series") && !item.has("_seriesKey") && !item.has("_episode")
                ? item.optString("series_id", item.optString("stream_id")) : item.optString("stream_id");
        return owner() + ":" + kind + ":" + id;
    }

    /** `_kind`, else the section the item was listed in. */
    String kind(JSONObject item) {
        String kind = item.optString("_kind");
        if (!kind.isEmpty()) return kind;
        String current = section;
        // Outside TV, Shows and Movies, an item with series_id but no stream_id is a series, and
        // everything else is vod.
        return current.equals("TV") ? "live" : current.equals("Shows") ? "series" : current.equals("Movies") ? "vod"
                : item.has("series_id") && !item.has("stream_id") ? "series" : "vod";
    }

    void favorite(JSONObject item) {
        String k = key(item);
        try {
            // A copy is stored with its kind fixed, so it is still classified correctly when shown
            // outside its section.
            JSONObject saved = new JSONObject(item.toString());
            if (!saved.has("_kind")) saved.put("_kind", kind(item));
            favorites.add(k);
            prefs.edit().putStringSet("favorites", new HashSet<>(favorites))
                    .putString("favorite_item:" + k, saved.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /** Profile groups and, for child profiles, the adult flag. Called on workers too. */
    boolean allowed(String kind, JSONObject item) {
        if (item == null) return false;
        String adult = item.optString("is_adult");
        // Child profiles hide items whose is_adult is 1 or true, in any case.
        if (profiles.child() && (adult.equals("1") || adult.equalsIgnoreCase("true"))) return false;
        return profiles.groupAllowed(kind, item.optString("category_id"));
    }

    String historyKey() { return "recent:" + host + ":" + username; }

    List<String> recentChannels() {
        List<String> result = new ArrayList<>();
        try {
            JSONArray recent = new JSONArray(prefs.getString(historyKey(), "[]"));
            for (int i = 0; i < recent.length(); i++) result.add(recent.getString(i));
        } catch (JSONException ignored) {}
        return result;
    }

    void recordChannel(String streamId) {
        List<String> recent = recentChannels();
        // The channel moves to the front without duplicates, and only the 30 most recent are kept.
        recent.remove(streamId);
        recent.add(0, streamId);
        prefs.edit().putString(historyKey(), new JSONArray(recent.subList(0, Math.min(30, recent.size()))).toString()).apply();
    }

    // ---------------------------------------------------------------- network and threads

    String api(String action) {
        // Username and password go into the query string of every call.
        return host + "/player_api.php?username=" + enc(username) + "&password=" + enc(password) + "&action=" + action;
    }

    /** %20 instead of + keeps the result valid in path segments too. */
    String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (IOException e) { return value; }
    }

    /** Blocking GET with the app's User-Agent; never call on the UI thread. */
    String get(String url) throws Exception {
        return new String(download(url), StandardCharsets.UTF_8);
    }

    /** The body of a 200 answer to a GET with the app's User-Agent. */
    byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent());
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException naming the code.
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                return output.toByteArray();
            }
        } finally {
            // The connection is disconnected after a failure as well.
            connection.disconnect();
        }
    }

    /** A playlist's own User-Agent wins over the general one. */
    String userAgent() {
        return PlayerUserAgent.resolve(prefs.getString("playlistUserAgent", ""), prefs.getString("userAgent", ""));
    }

    /**
     * progressHandler runs on the main looper, so posted tasks run on the UI thread.
     */
    void ui(Runnable task) { progressHandler.post(task); }

    void async(Task task) {
        // Exceptions end the task without any notice, so callers must report failures themselves.
        io.execute(() -> { try { task.run(); } catch (Exception ignored) {} });
    }

    // ---------------------------------------------------------------- views

    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setFocusable(true);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, PlayerDesign.surface(accent, 0));
        states.addState(new int[]{android.R.attr.state_pressed}, PlayerDesign.surface(accent, 0));
        states.addState(new int[0], PlayerDesign.surface(surface, 0xff31464c));
        button.setBackground(states);
        button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{0xff080e11, PlayerDesign.INK}));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        button.setLayoutParams(params);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    void hint(String value) { if (status != null) status.setText(value); }

    /** Loads a remote image off the UI thread; "" clears nothing and loads nothing. */
    void setImage(ImageView view, String url) {
        if (url == null || url.isEmpty()) return;
        // The tag marks the latest requested address; an earlier download that finishes later
        // finds a different tag and is not applied.
        view.setTag(url);
        io.execute(() -> {
            try {
                byte[] data = download(url);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) ui(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }

    // ---------------------------------------------------------------- internals

    String owner() { return demo ? "demo" : host + ":" + username; }

    private Set<String> loadFavorites() {
        Set<String> loaded = ConcurrentHashMap.newKeySet();
        loaded.addAll(prefs.getStringSet("favorites", Collections.emptySet()));
        return loaded;
    }

    /** The VOD order cache drops sorted copies of a catalogue once it is replaced. */
    private void replaceItems(JSONArray next) {
        if (next != items) retainedVodOrder.discard(items);
        items = next;
    }

    private View currentScreen() {
        // guide wins over library, then libraryShell, then home; null when none is built.
        return guide != null ? guide : library != null ? library : libraryShell != null ? libraryShell : home;
    }

    private void showScreen(View screen) {
        // A view can have only one parent, so it is detached before it becomes the content view.
        if (screen.getParent() instanceof ViewGroup) ((ViewGroup) screen.getParent()).removeView(screen);
        setContentView(screen);
        screen.requestFocus();
    }

    private void closeScreens() {
        closeHome();
        if (guide != null) { guide.dispose(); guide = null; }
        if (library != null) { library.dispose(); library = null; }
        if (libraryShell != null) { libraryShell.dispose(); libraryShell = null; }
    }

    private void releasePlayer() {
        progressHandler.removeCallbacks(progressTick);
        if (player != null) {
            // Progress is saved before release, while the player can still report its position.
            savePlaybackProgress();
            if (playerView != null) { playerView.setKeepScreenOn(false); playerView.setPlayer(null); }
            player.release();
            player = null;
        }
        playerView = null;
        playing = false;
    }

    private void enter(String target) {
        // Section state is reset and the loading page is shown before loading starts.
        if (playing) releasePlayer();
        section = target;
        category = "";
        filter = "";
        categories = new JSONArray();
        replaceItems(new JSONArray());
        shell();
        loadSection();
    }

    /** A dead end on the loading page gets a way out, since it has no sidebar. */
    private void stuck(String message) {
        loading = false;
        hint(message);
        // Try again rebuilds the loading page and loads the same section.
        Button retry = button("Try again", () -> { shell(); loadSection(); });
        root.addView(retry);
        root.addView(button("Home", () -> switchSection("Home")));
        root.addView(button("Settings", this::settings));
        retry.requestFocus();
    }

    private void catalogLoaded(int current, JSONArray[] value) {
        loading = false;
        categories = value[0];
        replaceItems(value[1]);
        if (section.equals("TV")) {
            guide = new LiveGuide(this);
            showScreen(guide);
            // A requested channel wins over start-on-last-channel, which applies only to the first
            // screen after launch.
            if (!pendingChannel.isEmpty()) guide.openChannel(pendingChannel, true);
            else if (firstScreen && prefs.getBoolean("startLastChannel", false)) guide.startLastChannel();
            pendingChannel = "";
        } else {
            // The constructor may fall back and rebuild the section itself.
            VodLibrary built = new VodLibrary(this);
            // If a newer load started while the library was being built, this library is disposed
            // and not shown.
            if (current != generation) { built.dispose(); return; }
            library = built;
            showScreen(built);
            JSONObject open = pendingItem;
            pendingItem = null;
            if (open != null) {
                JSONObject selected = built.selected();
                // Details open only for a non-prepared library whose restored selection is the
                // requested title.
                if (preparedSection.isEmpty() && selected != null && key(selected).equals(key(open))) built.openDetails();
                // A copy with _restart set to false is played, so play seeks to the saved
                // position.
                if (pendingResume) try { play(new JSONObject(open.toString()).put("_restart", false), true); } catch (JSONException ignored) {}
            }
        }
        navigationWarmup.warm(section);
        screenShown();
    }

    private void screenShown() {
        // A playlist change just before the first screen has already started the download.
        if (firstScreen && prefs.getBoolean("epgOnStart", true) && !fullEpg.busy) fullEpg.update(true);
        firstScreen = false;
    }

    /** Demo catalogues are made up locally, like MobileActivity's. */
    private void demoCatalog(String requested) {
        // Built once per section; later loads reuse the catalogue already in catalogs.
        if (catalogs.containsKey(requested)) return;
        try {
            JSONArray found = new JSONArray().put(new JSONObject().put("category_id", "1").put("category_name", "Featured"));
            JSONArray list = new JSONArray();
            for (int i = 1; i <= 6; i++)
                list.put(new JSONObject().put("name", (requested.equals("TV") ? "Channel" : requested) + " preview " + i)
                        .put("stream_id", i).put("series_id", i).put("category_id", "1").put("container_extension", "mp4"));
            catalogs.put(requested, new JSONArray[]{found, list});
        } catch (JSONException ignored) {}
    }
}
