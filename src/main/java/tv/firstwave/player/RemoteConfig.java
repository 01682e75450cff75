/*
 * Fetches a remote player configuration on the background executor, checks it, and applies it to
 * the activity on the main thread through activity.ui. The first refresh, whether it succeeds or
 * fails, ends in finishStartup. That call sets started and begins a one-minute tick while the
 * activity is in the foreground. Later refreshes fetch at most once per five minutes and hold a
 * changed config in pending. applyPendingConfig then adopts it directly, resets to a managed
 * login, or, when the address changes for a signed-in user, checks the credentials on the new host
 * before moving profiles, options, guide sources and recordings there.
 */
package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

final class RemoteConfig {
    final MainActivity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when a fetch is queued and cleared in both of its ui callbacks, so overlapping refreshes
     * return early instead of starting a second fetch.
     */
    boolean busy;
    /**
     * Becomes true only on the first full pass of finishStartup; before that a fetched config
     * replaces activity.config outright, afterwards it goes through pending.
     */
    boolean started;
    /**
     * Wall-clock millis of the last queued fetch, set even if that fetch later fails.
     */
    long lastCheck;
    /**
     * Config whose stamp differs from the current one, kept until applyPendingConfig can adopt it.
     */
    JSONObject pending;
    /**
     * True while a credential check against a new host runs, which keeps applyPendingConfig from
     * starting a second migration.
     */
    boolean migrating;
    RemoteConfig(MainActivity activity) { this.activity = activity; }
    void start() { refresh(true); }
    /**
     * Removing first means repeated calls never leave two tick chains running; nothing is posted
     * until startup has finished.
     */
    void foreground() { handler.removeCallbacks(tick); if (started) handler.post(tick); }
    void background() { handler.removeCallbacks(tick); }
    /**
     * With lastCheck reset to 0, the five-minute throttle always passes, so this fetches unless
     * one is already in flight.
     */
    void retry() { lastCheck = 0; refresh(!started); }

    /**
     * Reposts itself only while the activity is alive and in the foreground; once either is false
     * the chain stops until foreground posts it again.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (activity.alive && activity.foreground) {
                refresh(false);
                handler.postDelayed(this, 60000);
            }
        }
    };

    void refresh(boolean force) {
        if (busy) return;
        if ("https://player.example/player".isEmpty()) return;
        // Inside the throttle window no fetch is made, but access is still re-verified if due and
        // any pending config is retried. For example, with lastCheck 100000 ms ago, 200000 ms of
        // the window remain.
        if (!force && System.currentTimeMillis() - lastCheck < 300000) {
            if (activity.appAccess.due()) activity.appAccess.verify(() -> {});
            applyPending();
            return;
        }
        busy = true;
        // Stamped before the fetch, so a failure also counts toward the five-minute window.
        lastCheck = System.currentTimeMillis();
        activity.io.execute(() -> {
            try {
                JSONObject fresh = fetchConfig();
                validate(fresh);
                standaloneConfig(fresh);
                activity.ui(() -> {
                    busy = false;
                    activity.appAccess.policyKnown = true;
                    if (!started) {
                        String configured = activity.config.optString("serverUrl");
                        // Holds the previously configured address when it differs from the fetched
                        // one, and is empty when the two match.
                        activity.migrationHost = configured.equals(fresh.optString("serverUrl")) ? "" : configured;
                        activity.config = fresh;
                        activity.host = fresh.optString("serverUrl");
                        // The stored config is left untouched when a differing address exists and
                        // saved credentials are present.
                        if (activity.migrationHost.isEmpty() || !activity.credentials.hasSaved()) save(fresh);
                        activity.appAccess.verify(this::finishStartup);
                        return;
                    }
                    // Only the fields in stamp decide whether the fresh config waits in pending;
                    // other field changes are not staged.
                    if (!stamp(activity.config).equals(stamp(fresh))) pending = fresh;
                    applyPending();
                    if (activity.appAccess.required() || fresh.optBoolean("accessRequired")) {
                        boolean policyChanged = activity.config.optBoolean("accessRequired") != fresh.optBoolean("accessRequired")
                                || activity.config.optInt("offlineHours", 48) != fresh.optInt("offlineHours", 48);
                        try {
                            // The access policy is written into the current config right away, so
                            // it takes effect even while pending is still waiting; offlineHours
                            // defaults to 48 on both sides.
                            activity.config.put("accessRequired", fresh.optBoolean("accessRequired")).put("offlineHours", fresh.optInt("offlineHours", 48));
                            if (policyChanged) save(activity.config);
                        } catch (Exception ignored) {}
                        if (activity.appAccess.due() || !activity.appAccess.allowed()) {
                            activity.appAccess.verify(() -> {});
                        }
                    }
                });
            } catch (Exception exception) {
                activity.ui(() -> {
                    busy = false;
                    if (!started) {
                        // On a failed first fetch, a previously stored config lets startup
                        // continue offline; without one, a connection screen is shown with
                        // finishStartup as its continuation.
                        if (activity.prefs.contains("config")) {
                            activity.appAccess.policyKnown = true;
                            activity.appAccess.ensure(this::finishStartup);
                            return;
                        }
                        activity.appAccess.showConnection("Sidekick Player could not be reached. Check your connection, then choose Check again.", this::finishStartup);
                        return;
                    }
                    if (!activity.appAccess.allowed()) activity.appAccess.ensure(() -> {});
                    else if (activity.appAccess.due()) activity.appAccess.verify(() -> {});
                });
            }
        });
    }

    /**
     * Overwrites these four keys whatever was fetched; callers run validate first, so validation
     * sees the fetched values.
     */
    static void standaloneConfig(JSONObject config) throws Exception {
        config.put("serverUrl", "").put("managedOnly", false)
                .put("standaloneEnabled", false).put("accessRequired", true);
    }

    static String configUrl() {
        return "https://player.example/player/api/config?channel=stable";
    }

    /**
     * Makes a conditional GET using the cached ETag. Redirects are not followed, so any 3xx ends
     * in the IOException below. A 304 reuses the cached raw body. The cache is rewritten only
     * after a 200 body parses and validates.
     */
    JSONObject fetchConfig() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(configUrl()).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            String cachedBody = activity.prefs.getString("remoteConfigBody", "");
            String cachedEtag = activity.prefs.getString("remoteConfigEtag", "");
            // Only revalidate when a cached body exists to fall back on.
            if (!cachedBody.isEmpty() && !cachedEtag.isEmpty()) {
                connection.setRequestProperty("If-None-Match", cachedEtag);
            }
            int status = connection.getResponseCode();
            // A 304 without a cached body falls through to the status check and throws.
            if (status == 304 && !cachedBody.isEmpty()) {
                JSONObject fresh = new JSONObject(cachedBody);
                validate(fresh);
                standaloneConfig(fresh);
                return fresh;
            }
            if (status != 200) throw new IOException();
            String body;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The limit is checked after each write, so up to one buffer beyond 7,500,000
                    // bytes may be held before the throw.
                    if (output.size() > 7_500_000) throw new IOException();
                }
                body = output.toString("UTF-8");
            }
            JSONObject fresh = new JSONObject(body);
            validate(fresh);
            standaloneConfig(fresh);
            // A missing ETag is stored as empty, which stops the next request from sending
            // If-None-Match.
            String etag = connection.getHeaderField("ETag");
            activity.prefs.edit().putString("remoteConfigBody", body)
                    .putString("remoteConfigEtag", etag == null ? "" : etag).apply();
            return fresh;
        } finally {
            connection.disconnect();
        }
    }

    // Fingerprint of the fields whose change makes a new config pending.
    static String stamp(JSONObject config) {
        // Yields text such as "true:12:null" when release is absent, because optJSONObject returns
        // null and concatenation prints it.
        return config.optBoolean("browsingAvailable", false)
                + ":" + config.optLong("revision") + ":" + config.optJSONObject("release");
    }

    /**
     * Rejects a config when serverUrl is set but not a valid address, or when managedOnly or
     * standaloneEnabled is present but not a Boolean. It also rejects managedOnly true with no
     * server, standaloneEnabled true without managedOnly, or a missing revision or name.
     */
    static void validate(JSONObject config) throws Exception {
        String server = config.optString("serverUrl");
        if (!server.isEmpty() && !ProviderMigration.validAddress(server)) throw new IOException();
        if (config.has("managedOnly") && !(config.opt("managedOnly") instanceof Boolean)
                || (config.optBoolean("managedOnly") && server.isEmpty())) {
            throw new IOException();
        }
        if (config.has("standaloneEnabled") && !(config.opt("standaloneEnabled") instanceof Boolean)
                || (config.optBoolean("standaloneEnabled") && !config.optBoolean("managedOnly"))) {
            throw new IOException();
        }
        if (!config.has("revision") || !config.has("name")) throw new IOException();
    }

    void save(JSONObject config) {
        try {
            // A failure while deriving the accent leaves the previous accent in place and still
            // saves the config.
            activity.accent = Appearance.accent(activity.prefs, config);
        } catch (Exception ignored) {}
        activity.prefs.edit().putString("config", config.toString()).apply();
        activity.refreshSidebarBranding();
    }

    /**
     * Serves as the continuation for every access prompt, so it can run many times. Only its first
     * run past the access checks performs the one-time setup below.
     */
    void finishStartup() {
        // When a choice screen is shown, it calls back into this method later, so this pass stops
        // here.
        if (activity.appAccess.offerChoice(this::finishStartup)) return;
        if (!activity.appAccess.allowed()) { activity.appAccess.ensure(this::finishStartup); return; }
        if (started) {
            activity.appAccess.screen = false;
            // After startup, a screen with content is re-rendered; otherwise the login form is
            // rebuilt.
            if (activity.library != null || activity.guide != null
                || activity instanceof MobileActivity && ((MobileActivity) activity).browsing) {
                activity.render();
            } else { activity.login(); activity.restoreLogin(); }
            return;
        }
        started = true;
        activity.appAccess.screen = false;
        // When no playlist session can be restored, the login form is shown, with a hint only when
        // no user is known and standalone is not selected.
        if (!activity.playlistManager.restore()) {
            activity.login();
            activity.restoreLogin();
            if (activity.username.isEmpty() && !activity.appAccess.standaloneSelected()) {
                activity.hint(activity.host.isEmpty()
                                ? "Choose Add your own provider to get started."
                                : "Ready to sign in.");
            }
        }
        // Starts the periodic tick now that started is true.
        foreground();
    }

    boolean watching() {
        // Any active playback, multiview, recording or playing preview counts as watching, which
        // defers a host migration.
        return activity.guide != null && activity.guide.multiview != null
                || activity.playing || RecordingService.running()
                || activity.guide != null && activity.guide.preview != null
                && activity.guide.preview.isPlaying();
    }

    void applyPending() {
        applyPendingConfig();
        // If the access screen is up, is not the choice screen, and access is now allowed, startup
        // resumes from there.
        if (activity.appAccess.screen && !activity.appAccess.choiceScreen
                && activity.appAccess.allowed()) {
            activity.appAccess.continueWith(this::finishStartup);
        }
    }

    void applyPendingConfig() {
        // Nothing is applied before startup or while a migration check is in flight; pending is
        // kept for a later call.
        if (pending == null || migrating || !started) return;
        String newHost = pending.optString("serverUrl");
        String oldHost = activity.host;
        boolean newManagedOnly = AppAccess.effectiveManagedOnly(
                pending, activity.appAccess.standaloneSelected());
        // A change in effective managed-only mode cancels running checks and playlist work, closes
        // settings, and stores the new flags in the current config before the rest is decided.
        if (activity.managedOnly() != newManagedOnly) {
            activity.appAccess.cancelCheck();
            activity.playlistManager.cancel();
            if (activity.settingsDialog != null) activity.settingsDialog.dismiss();
            try {
                activity.config.put("managedOnly", pending.optBoolean("managedOnly"))
                        .put("standaloneEnabled", pending.optBoolean("standaloneEnabled"));
                save(activity.config);
            } catch (Exception ignored) {}
        }
        // Entering managed-only mode with an active playlist or demo clears the whole session and
        // shows the login form for the new host.
        if (newManagedOnly && (!activity.activePlaylistId.isEmpty() || activity.demo)) {
            activity.playlistManager.cancel();
            activity.prepareAccountSwitch();
            activity.activePlaylistId = "";
            activity.username = "";
            activity.password = "";
            activity.demo = false;
            activity.migrationHost = "";
            activity.config = pending;
            save(pending);
            pending = null;
            activity.host = newHost;
            activity.login();
            activity.restoreLogin();
            if (activity.username.isEmpty()) {
                activity.hint("Use your managed service username and password to sign in.");
            }
            return;
        }
        // The config is adopted directly when a playlist or demo is active, no user is signed in,
        // the host is unchanged, or the new host is empty.
        if (!activity.activePlaylistId.isEmpty() || activity.demo || activity.username.isEmpty()
                || oldHost.equals(newHost) || newHost.isEmpty()) {
            activity.config = pending;
            save(pending);
            pending = null;
            // A session still in use keeps its screen; otherwise the login form is rebuilt for the
            // new host.
            if (!activity.activePlaylistId.isEmpty() || !activity.username.isEmpty() || activity.demo) return;
            // Whatever was typed into the login form is captured so it survives the login() call.
            String draftUser = activity.user == null ? "" : activity.user.getText().toString();
            String draftPass = activity.pass == null ? "" : activity.pass.getText().toString();
            boolean draftRemember = activity.remember != null && activity.remember.isChecked();
            activity.host = newHost;
            activity.login();
            if (activity.user != null) {
                activity.user.setText(draftUser);
                activity.pass.setText(draftPass);
                activity.remember.setChecked(draftRemember);
            }
            return;
        }
        // Deferred while watching; pending stays set, so the next applyPending retries.
        if (watching()) return;
        migrating = true;
        // Generation and credentials are captured so the result can be dropped if the account or
        // host changed meanwhile.
        int migrationGeneration = activity.generation;
        JSONObject migratedConfig = pending;
        String credentialUser = activity.username;
        String credentialPassword = activity.password;
        boolean savedCredential = activity.credentials.hasSaved();
        activity.io.execute(() -> {
            try {
                JSONObject verified = new JSONObject(activity.get(newHost + "/player_api.php?username="
                        + activity.enc(credentialUser) + "&password=" + activity.enc(credentialPassword)));
                JSONObject info = verified.optJSONObject("user_info");
                // A missing status counts as Active; auth must equal 1.
                if (info == null || info.optInt("auth") != 1
                        || !"Active".equalsIgnoreCase(info.optString("status", "Active"))) {
                    throw new IOException();
                }
                activity.ui(() -> {
                    migrating = false;
                    // pending is compared by identity, so any newer fetched config cancels this
                    // migration.
                    if (migrationGeneration != activity.generation || !activity.host.equals(oldHost)
                            || watching() || pending != migratedConfig) return;
                    try {
                        XtreamOptions.copy(activity, oldHost, newHost, credentialUser);
                        // If profile migration fails, the method returns with pending still set,
                        // and a later call retries.
                        if (!activity.profiles.migrate(oldHost, newHost, credentialUser)) {
                            throw new IOException();
                        }
                        activity.guideSources.copy(oldHost + ":" + credentialUser,
                                newHost + ":" + credentialUser);
                        if (savedCredential) activity.credentials.save(newHost, credentialUser, credentialPassword);
                    } catch (Exception exception) { return; }
                    new RecordingSchedule(activity).migrate(
                            oldHost, newHost, RecordingStore.owner(activity));
                    // The current section is kept across prepareAccountSwitch and restored before
                    // the shell is rebuilt.
                    String section = activity.section;
                    activity.prepareAccountSwitch();
                    activity.activePlaylistId = "";
                    activity.host = newHost;
                    activity.username = credentialUser;
                    activity.password = credentialPassword;
                    activity.config = migratedConfig;
                    activity.migrationHost = "";
                    activity.xtreamAccountInfo = XtreamParameters.sanitizeInfo(info);
                    // Defaults to 0 when the account info has no max_connections.
                    activity.providerConnectionLimit = activity.xtreamAccountInfo.optInt("max_connections", 0);
                    activity.archiveTimezone = CatchupTv.timezone(verified);
                    save(migratedConfig);
                    pending = null;
                    // Favorites are reloaded from preferences.
                    activity.favorites = new HashSet<>(activity.prefs.getStringSet("favorites",
                            Collections.emptySet()));
                    activity.section = section;
                    activity.shell();
                    activity.loadSection();
                    Toast.makeText(activity, "Service connection updated. Your saved settings are ready.",
                            Toast.LENGTH_LONG).show();
                });
            } catch (Exception exception) {
                // On a failed check only migrating is cleared; pending remains, so the move is
                // tried again on the next applyPending.
                activity.ui(() -> migrating = false);
            }
        });
    }

}
