/*
 * Controls access to the player through a device activation lease from a remote service, which is
 * kept encrypted in shared preferences. The constructor loads the saved token, lease and check
 * timestamps. ensure then does one of three things: runs the caller's continuation, shows an
 * activation or connection screen, or starts a background check. Network calls run on host.io and
 * return through host.ui, where a shared request counter drops stale replies and the checking flag
 * blocks overlapping calls. A main-looper tick rechecks every 30 seconds while the host is in the
 * foreground, and store.save is reached only through accept.
 */
package tv.firstwave.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class AppAccess {
    static final String VERSION = "1.0.7-preview";
    static final String SERVICE_BASE = "https://service.example/base";
    private static final int WHITE = -1;

    /**
     * Sends a JSON payload to a path with an optional bearer token; the shorter constructors wire
     * it to post, and the four-argument constructor accepts any implementation.
     */
    interface Transport {
        JSONObject send(String path, JSONObject payload, String token) throws Exception;
    }

    /**
     * Keeps a device id, the encrypted lease record under "lease" and a "denied" flag in one
     * preferences file, with the encryption delegated to the given crypto object.
     */
    static final class Store {
        final SharedPreferences prefs;
        final CredentialStore.Cryptography crypto;

        Store(SharedPreferences prefs, CredentialStore.Cryptography crypto) {
            this.prefs = prefs;
            this.crypto = crypto;
        }

        /**
         * Creates a random UUID on the first call and commits it synchronously. Throwing when the
         * commit fails means no unsaved id is ever returned, so later calls return the same stored
         * id.
         */
        String deviceId() {
            String id = prefs.getString("device", "");
            if (!id.isEmpty()) return id;
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString("device", id).commit()) throw new IllegalStateException();
            return id;
        }

        JSONObject load() throws Exception {
            String encrypted = prefs.getString("lease", "");
            JSONObject value = encrypted.isEmpty() ? new JSONObject()
                : new JSONObject(new String(crypto.decrypt(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8));
            // When the denied flag is set, the saved lease is dropped and checkedWall is zeroed,
            // but the token is kept. validOffline then fails and checkDue reports a check as due,
            // so the old token is sent to the server again.
            if (value.length() > 0 && prefs.getBoolean("denied", false)) {
                value.remove("lease");
                value.put("checkedWall", 0);
            }
            return value;
        }

        void save(JSONObject value) throws Exception {
            String encrypted = Base64.encodeToString(crypto.encrypt(value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // Writing a new lease clears the denied flag in the same commit. A failed commit
            // throws, which lets accept leave its fields unchanged.
            if (!prefs.edit().putString("lease", encrypted).remove("denied").commit()) throw new IOException();
        }

        void deny() {
            // Only raises the flag; the encrypted record stays in place and load hides its lease
            // on the next start.
            prefs.edit().putBoolean("denied", true).commit();
        }

        void clear() {
            // Removes the record and also sets denied, so a stale copy cannot be used even if one
            // is written back later.
            prefs.edit().remove("lease").putBoolean("denied", true).commit();
        }
    }

    /**
     * Raised by request for HTTP 401, 403 or 409 and carries the server's error text. Callers show
     * that text and treat the lease as revoked.
     */
    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }

    final MainActivity host;
    final Store store;
    final Transport transport;
    final boolean customerBuild;
    JSONObject lease = new JSONObject();
    String token = "";
    /**
     * Wall-clock milliseconds at the last accepted check; together with checkedElapsed
     * (elapsedRealtime at that moment) it feeds checkDue and validOffline.
     */
    long checkedWall;
    long checkedElapsed;
    /**
     * True when no service base is set or the host already holds a "config" preference. While
     * false, ensure, verify and show only offer the connection screen.
     */
    boolean policyKnown;
    boolean checking;
    /**
     * Set while the activation or connection screen is displayed; checkWhileOpen does nothing
     * then, so the periodic tick does not redraw over it.
     */
    boolean screen;
    boolean choiceScreen;
    Runnable afterActivation;
    /**
     * Generation counter for network calls. Each call captures ++request, and its UI callback
     * returns early if the value has since changed, which is how cancelCheck discards in-flight
     * replies.
     */
    int request;
    final Handler monitor = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        public void run() {
            // Stops rescheduling once the host is dead or backgrounded; foreground() starts a new
            // loop.
            if (!host.alive || !host.foreground) return;
            checkWhileOpen();
            monitor.postDelayed(this, 30_000L);
        }
    };

    AppAccess(MainActivity host) {
        this(host, new Store(host.getSharedPreferences("app_access", Activity.MODE_PRIVATE), new CredentialStore.DeviceCryptography()));
    }

    AppAccess(MainActivity host, Store store) {
        this(host, store, !SERVICE_BASE.isEmpty(), AppAccess::post);
    }

    AppAccess(MainActivity host, Store store, boolean customerBuild, Transport transport) {
        this.host = host;
        this.store = store;
        this.customerBuild = customerBuild;
        this.transport = transport;
        // Computed before the saved lease is loaded, so an unreadable lease never affects whether
        // policy is known.
        policyKnown = SERVICE_BASE.isEmpty() || host.prefs.contains("config");
        // Any failure while loading or decrypting keeps the defaults: an empty token, an empty
        // lease and zero timestamps. The device is then treated as not activated instead of
        // crashing construction.
        try {
            JSONObject saved = store.load();
            token = saved.optString("token");
            lease = saved.optJSONObject("lease");
            if (lease == null) lease = new JSONObject();
            checkedWall = saved.optLong("checkedWall");
            checkedElapsed = saved.optLong("checkedElapsed");
        } catch (Exception ignored) {}
    }

    /**
     * Incrementing request invalidates every pending callback. Clearing checking lets a new check
     * begin at once, even though the old background task may still finish its network call.
     */
    void cancelCheck() { request++; checking = false; }

    static boolean requiresActivation(JSONObject policy, boolean customerBuild) {
        return true;
    }

    static boolean providerLoginOnly(JSONObject policy) {
        return false;
    }

    static boolean effectiveManagedOnly(JSONObject policy, boolean customerBuild) {
        return false;
    }

    static boolean validActivationCode(String code) {
        return code != null && ((code.length() >= 20 && code.length() <= 128)
            || code.matches("(?i)[A-HJ-NP-Z2-9]{4}[- ]?[A-HJ-NP-Z2-9]{4}"));
    }

    boolean customerBuild() { return customerBuild; }
    boolean required() { return true; }
    boolean providerMode() { return false; }
    boolean standaloneSelected() { return true; }
    boolean standaloneEnabled() { return true; }
    boolean back() { return false; }

    void chooseRoute(boolean selected, Runnable done) {
        if (selected && !standaloneEnabled()) return;
        String route = selected ? "standalone" : "service";
        // The route is committed first; if the commit fails, nothing else is reset and the user
        // can try again.
        if (!store.prefs.edit().putString("customerRoute", route).commit()) {
            Toast.makeText(host, "Could not save your choice. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Pending checks and playlist work are cancelled and the host's account fields are blanked
        // before ensure, so the chosen route starts from empty account state.
        cancelCheck();
        host.playlistManager.cancel();
        host.prepareAccountSwitch();
        host.activePlaylistId = host.username = host.password = host.migrationHost = "";
        host.demo = false;
        if (host.settingsDialog != null) host.settingsDialog.dismiss();
        screen = false;
        choiceScreen = false;
        ensure(done);
    }

    boolean offerChoice(Runnable done) { return false; }
    void changeChoice() { ensure(() -> host.login()); }
    void choices(Runnable done) { ensure(done); }

    void foreground() {
        // Removing before posting keeps a repeated foreground call from running two 30-second
        // loops.
        monitor.removeCallbacks(tick);
        monitor.post(tick);
    }

    void background() { monitor.removeCallbacks(tick); }

    void checkWhileOpen() {
        if (!policyKnown || screen) return;
        // An expired or missing lease puts the activation flow on screen at once; otherwise a
        // still-valid lease is only re-verified when checkDue says a check is due.
        if (required() && !allowed()) {
            ensure(() -> {});
            return;
        }
        if (due()) verify(() -> {});
    }

    JSONObject send(String path, JSONObject data, String leaseToken) throws Exception {
        return transport.send(path, data, leaseToken);
    }

    static JSONObject post(String path, JSONObject data, String leaseToken) throws Exception {
        return request(SERVICE_BASE + path, data, leaseToken);
    }

    /**
     * Due when the device was never checked, when the wall clock moved backwards, or when 900,000
     * ms (15 minutes) passed on either clock. For example, with a check at wall 1,000,000 and
     * elapsed 50,000, a later wall of 1,600,000 is only 10 minutes on, but an elapsed value of
     * 950,000 is 15 minutes on, so the check is due. An elapsed value below checkedElapsed, as
     * after a reboot, is ignored.
     */
    static boolean checkDue(long nowWall, long nowElapsed, long checkedWall, long checkedElapsed) {
        return checkedWall <= 0 || nowWall < checkedWall
            || nowWall - checkedWall >= 900_000L
            || (nowElapsed >= checkedElapsed && nowElapsed - checkedElapsed >= 900_000L);
    }

    // Estimates the current server time from the last check, using whichever local clock advanced more.
    static boolean validOffline(JSONObject lease, long nowWall, long nowElapsed,
                                long checkedWall, long checkedElapsed) {
        // Fails when the lease is inactive, has no server time, was never checked, or the wall
        // clock sits more than 300,000 ms (5 minutes) before the last check.
        if (!lease.optBoolean("active") || lease.optLong("serverTime") <= 0 || checkedWall <= 0
                || nowWall < checkedWall - 300_000L) {
            return false;
        }
        long wallElapsed = Math.max(0, nowWall - checkedWall);
        // elapsedRealtime counts only when it has not gone below the stored value, since it
        // restarts from zero on reboot; otherwise only wall time is used.
        long sinceCheck = nowElapsed >= checkedElapsed
            ? Math.max(wallElapsed, nowElapsed - checkedElapsed) : wallElapsed;
        // serverTime is in seconds, so elapsed milliseconds are divided down. For example,
        // serverTime 1,000 with 7,200,000 ms elapsed gives 8,200, which fails an offlineUntil of
        // 4,600.
        long serverNow = lease.optLong("serverTime") + sinceCheck / 1000L;
        // An expires value of 0 means the lease has no expiry; only offlineUntil bounds it then.
        return serverNow < lease.optLong("offlineUntil")
            && (lease.optLong("expires") == 0 || serverNow < lease.optLong("expires"));
    }

    boolean allowed() {
        // Passing needs a known policy, a usable route, and, when activation is required, a token
        // together with a lease that is still valid offline.
        return policyKnown && (!standaloneSelected() || standaloneEnabled())
            && (!required() || (!token.isEmpty() && validOffline(lease, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), checkedWall, checkedElapsed)));
    }

    boolean due() {
        return policyKnown && required() && !token.isEmpty() && checkDue(System.currentTimeMillis(),
            SystemClock.elapsedRealtime(), checkedWall, checkedElapsed);
    }

    void ensure(Runnable done) {
        // Checks run in order: route availability, then current access, then unknown policy, then
        // a missing token; only a stored token whose lease has lapsed triggers a live check.
        if (standaloneSelected() && !standaloneEnabled()) {
            choices(done);
            return;
        }
        if (allowed()) {
            done.run();
            return;
        }
        if (!policyKnown) {
            showConnection("Connect to Sidekick Player to load your service settings.", done);
        } else if (token.isEmpty()) {
            show(standaloneSelected()
                ? "Enter your Sidekick activation code. After activation, add an Xtream Codes account or M3U playlist URL."
                : "Enter the Sidekick Player activation code supplied by your administrator.", done);
        } else {
            // The checking screen is shown before verify so the user sees progress; on success,
            // continueWith clears it.
            show("Checking your Sidekick Player access…", done);
            verify(done);
        }
    }

    void verify(Runnable done) {
        if (!policyKnown) {
            showConnection("Connect to Sidekick Player to load your service settings.", done);
            return;
        }
        if (!required()) {
            cancelCheck();
            continueWith(done);
            return;
        }
        // A second call during a check returns at once, so only the first caller's done is run by
        // this check.
        if (checking) return;
        if (token.isEmpty()) {
            show("Activate this device to continue.", done);
            return;
        }
        checking = true;
        final int current = ++request;
        // The token is captured so the reply is applied to the token that was checked, even if
        // token changes before the callback runs.
        final String activeToken = token;
        host.io.execute(() -> {
            try {
                JSONObject result = send("/api/device/check", new JSONObject().put("version", VERSION), activeToken);
                host.ui(() -> {
                    if (current != request) return;
                    checking = false;
                    try {
                        accept(result, activeToken);
                        continueWith(done);
                    } catch (Exception e) {
                        // Also reached when accept rejects the reply as invalid, not only when
                        // saving fails.
                        show("App access could not be saved securely. Please try again.", done);
                    }
                });
            } catch (Exception e) {
                host.ui(() -> {
                    if (current != request) return;
                    checking = false;
                    boolean rejected = e instanceof Rejected;
                    // A rejection wipes the lease in memory and flags the store, so a restart
                    // cannot fall back to the saved lease either.
                    if (rejected) {
                        lease = new JSONObject();
                        store.deny();
                    }
                    // For network failures, a lease still valid offline lets done run, so a device
                    // works offline until offlineUntil passes.
                    if (allowed()) {
                        done.run();
                    } else {
                        show(rejected ? e.getMessage() : "Unable to check app access. Connect to the internet and try again.", done);
                    }
                });
            }
        });
    }

    void continueWith(Runnable done) {
        boolean redraw = screen;
        screen = false;
        choiceScreen = false;
        // Redraws only when an access screen was actually shown and one of the host's content
        // views exists to draw.
        if (redraw && (host.guide != null || host.library != null || host.libraryShell != null)) host.render();
        done.run();
    }

    void accept(JSONObject data, String activeToken) throws Exception {
        // Rejects replies that would be useless offline. For example, with serverTime 1,000, an
        // offlineUntil of 1,000 or an expires of 900 fails, while an expires of 0 passes.
        if (activeToken.isEmpty() || !data.optBoolean("active") || data.optLong("serverTime") <= 0
                || data.optLong("offlineUntil") <= data.optLong("serverTime")
                || (data.optLong("expires") > 0 && data.optLong("expires") <= data.optLong("serverTime"))) {
            throw new IOException();
        }
        // The check timestamps come from the local clocks at acceptance, not from the server,
        // because validOffline measures elapsed time against them.
        JSONObject stored = new JSONObject().put("token", activeToken).put("lease", data)
            .put("checkedWall", System.currentTimeMillis())
            .put("checkedElapsed", SystemClock.elapsedRealtime());
        // Saving before assigning fields means a failed save leaves the previous token and lease
        // in effect.
        store.save(stored);
        token = activeToken;
        lease = data;
        checkedWall = stored.getLong("checkedWall");
        checkedElapsed = stored.getLong("checkedElapsed");
    }

    void show(String message, Runnable done) {
        if (!policyKnown) { showConnection(message, done); return; }
        // Provider mode skips the screen entirely and treats access as granted.
        if (providerMode()) { cancelCheck(); continueWith(done); return; }
        if (!host.alive) return;
        // The continuation is kept in afterActivation, and the activation button passes done to
        // continueWith after success.
        afterActivation = done;
        screen = true;
        choiceScreen = false;
        // Increments host.generation and stops loading, playback, guide and open dialogs so
        // nothing keeps running behind the access screen.
        ++host.generation;
        host.loading = false;
        if (host.playlistManager != null) host.playlistManager.cancel();
        if (host.playing) host.stopPlayback();
        if (host.guide != null) host.guide.suspend();
        if (host.settingsDialog != null) host.settingsDialog.dismiss();
        if (host.activeSearch != null && host.activeSearch.dialog != null) host.activeSearch.dialog.dismiss();

        LinearLayout panel;
        if (standaloneEnabled()) {
            panel = LoginUi.accessBody(host, "Activate Sidekick", message);
        } else {
            host.base();
            panel = host.column();
            panel.setPadding(host.dp(32), host.dp(12), host.dp(32), host.dp(16));
            host.root.addView(panel, new LinearLayout.LayoutParams(-1, -1));
            panel.addView(host.text("SIDEKICK PLAYER  /  APP ACCESS", 13, host.accent));
            panel.addView(host.text("Your next screen starts here.", 30, WHITE));
            panel.addView(host.text(message, 16, host.muted));
        }

        EditText code = new EditText(host);
        code.setSaveEnabled(false);
        code.setSingleLine();
        code.setHint("Sidekick Player activation code");
        code.setTextColor(WHITE);
        code.setHintTextColor(host.muted);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        panel.addView(code);
        TextView status = host.text(host instanceof MobileActivity
            ? "Your provider login is stored securely on this device. Content connects directly to your provider."
            : "Your provider login stays on this device unless you choose to share it with Sidekick’s optional Faster browsing service.", 13, host.muted);
        panel.addView(host.button("Activate this device", () -> {
            // Shares checking and request with verify, so activation cannot overlap a background
            // check, and cancelCheck also discards a pending activation reply.
            if (checking) return;
            String value = code.getText().toString().trim();
            if (!validActivationCode(value)) {
                status.setText(R.string.ui_enter_all_8_characters_of_your_short_code_or_your_complete_longer);
                return;
            }
            checking = true;
            final int current = ++request;
            status.setText(R.string.ui_activating);
            host.io.execute(() -> {
                try {
                    // The empty token makes request omit the Authorization header, since the
                    // device has no lease yet.
                    JSONObject result = send("/api/device/activate", new JSONObject().put("code", value)
                        .put("deviceId", store.deviceId())
                        .put("name", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("version", VERSION), "");
                    host.ui(() -> {
                        if (current != request) return;
                        checking = false;
                        try {
                            // The new token comes from the reply. getString throws if it is
                            // missing, which lands in the storage-failure message below.
                            accept(result, result.getString("token"));
                            code.setText("");
                            // When the service policy is still unknown, remoteConfig.retry is
                            // called instead of running done directly.
                            if (!policyKnown && host.remoteConfig != null) {
                                host.remoteConfig.retry();
                            } else {
                                continueWith(done);
                            }
                        } catch (Exception e) {
                            status.setText(R.string.ui_activation_could_not_be_stored_securely_please_try_again);
                        }
                    });
                } catch (Exception e) {
                    host.ui(() -> {
                        if (current != request) return;
                        checking = false;
                        // Rejected replies show the server's own text; any other failure shows a
                        // generic connectivity message.
                        status.setText(e instanceof Rejected ? e.getMessage() : "Sidekick Player could not be reached. Please try again.");
                    });
                }
            });
        }));
        if (!standaloneEnabled()) {
            panel.addView(host.button("Check again", () -> {
                if (host.remoteConfig != null) host.remoteConfig.retry();
            }));
        }
        String support = host.config.optString("supportUrl");
        // Only https support URLs get a button; if no activity can open the URL, the address is
        // shown in a dialog instead.
        if (support.startsWith("https://")) {
            panel.addView(host.button("Contact support", () -> {
                try {
                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(support)));
                } catch (Exception e) {
                    new AlertDialog.Builder(host).setTitle("Support").setMessage(support)
                        .setPositiveButton("Close", null).show();
                }
            }));
        }
        panel.addView(status);
        code.requestFocus();
    }

    void showConnection(String message, Runnable done) {
        if (!host.alive) return;
        afterActivation = done;
        screen = true;
        host.base();
        LinearLayout panel = host.column();
        panel.setPadding(host.dp(32), host.dp(24), host.dp(32), host.dp(24));
        host.root.addView(panel, new LinearLayout.LayoutParams(-1, -1));
        panel.addView(host.text(host.config.optString("name", "Sidekick Player"), 30, WHITE));
        panel.addView(host.text(message, 16, host.muted));
        panel.addView(host.button("Check again", () -> {
            if (host.remoteConfig != null) host.remoteConfig.retry();
        }));
    }

    void settings(SettingsDrawer drawer) {
        if (providerMode()) { drawer.connection(); return; }
        drawer.title("App access");
        drawer.note(required() ? "Activation is required for Sidekick Player on this device."
            : "Activation requirements are currently off.");
        drawer.note(token.isEmpty() ? "This device has no Sidekick Player activation."
            : lease.optString("label", "Sidekick Player app access") + "\n"
            + (lease.optLong("expires") > 0
            ? "Expires " + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
            .format(new Date(lease.optLong("expires") * 1000L))
            : "Expiry managed by your administrator"));
        drawer.action("Check app access", () -> {
            drawer.dismiss();
            verify(() -> {
                // After a manual check, startup is finished if it has not started yet; otherwise
                // the host is redrawn.
                if (host.remoteConfig != null && !host.remoteConfig.started) host.remoteConfig.finishStartup();
                else host.render();
                Toast.makeText(host, "App access checked", Toast.LENGTH_SHORT).show();
            });
        });
        Runnable releaseDevice;
        String releaseLabel;
        if (token.isEmpty()) {
            releaseDevice = () -> {
                drawer.dismiss();
                show("Enter your Sidekick Player activation code.", () -> {
                    if (host.remoteConfig != null && !host.remoteConfig.started) host.remoteConfig.finishStartup();
                    else host.render();
                });
            };
            releaseLabel = "Enter activation code";
        } else {
            // The confirmation dialog is opened through host.channelControls.gate rather than
            // directly.
            releaseDevice = () -> host.channelControls.gate(() -> new AlertDialog.Builder(host)
                .setTitle("Release this device?")
                .setMessage("Frees this Sidekick Player device space. Your saved provider accounts remain on this device. An activation code is needed to use Sidekick Player again if activation is required.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Release", (dialog, which) -> {
                    drawer.dismiss();
                    release();
                }).show());
            releaseLabel = "Release this device";
        }
        drawer.action(releaseLabel, releaseDevice);
        drawer.focus();
    }

    void release() {
        // release does not bump request or reset the check timestamps. On success it clears the
        // store and the in-memory token and lease; on failure it leaves everything unchanged.
        if (checking) return;
        checking = true;
        final String activeToken = token;
        host.io.execute(() -> {
            try {
                send("/api/device/release", new JSONObject(), activeToken);
                host.ui(() -> {
                    checking = false;
                    store.clear();
                    token = "";
                    lease = new JSONObject();
                    if (required()) show("This device has been released.", () -> host.render());
                    else Toast.makeText(host, "Device released", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                host.ui(() -> {
                    checking = false;
                    Toast.makeText(host, "Could not release the device. Please try again.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    static JSONObject request(String target, JSONObject data, String leaseToken) throws Exception {
        // Refuses any target that is not https before opening a connection.
        if (!target.startsWith("https://")) throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx reply is neither 200 nor a rejection and ends
            // as IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!leaseToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + leaseToken);
            byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact body size without buffering the request.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // Replies of 400 and above are read from the error stream, which may be null and then
            // fails.
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (source == null) throw new IOException();
            try (InputStream stream = source; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = stream.read(chunk)) != -1) {
                    bytes.write(chunk, 0, count);
                    // The reply is capped at 131,072 bytes, checked after each 4,096-byte chunk,
                    // so an oversized body fails without being fully buffered.
                    if (bytes.size() > 131_072) throw new IOException();
                }
                // The body is parsed before the status is checked so Rejected can carry the
                // server's error. A body that is not JSON throws whatever the status.
                JSONObject result = new JSONObject(bytes.toString("UTF-8"));
                if (status == 401 || status == 403 || status == 409) throw new Rejected(result.optString("error", "App access could not be verified"));
                // Any other status, including other 2xx codes, is treated as failure.
                if (status != 200) throw new IOException();
                return result;
            }
        } finally { connection.disconnect(); }
    }
}
