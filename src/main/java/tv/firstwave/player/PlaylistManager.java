/*
 * Drives the whole provider sign-in flow: a form builds an account JSON, open() fetches on the io
 * executor and hands the result back on the UI thread, and use() saves the account and switches
 * every session field of MainActivity to it. Each open() is tagged with the request counter and
 * the current session string, so a result arriving after cancel(), a newer open() or any change of
 * demo, host or username is dropped. Errors go through failed(), which offers to reopen the form.
 * The remaining dialogs manage the accounts in PlaylistStore and the playlistStartup choice that
 * restore() reads at launch.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's own providers: an Xtream Codes account (server, user, password) or an M3U URL.
 * Accounts are saved only after they connect. Prefs: "lastPlaylist" (id last connected) and
 * "playlistStartup" ("" = last used, "none" = sign-in screen, else an id).
 */
final class PlaylistManager {
    final MainActivity a;
    final PlaylistStore store;
    /** The active source is an M3U playlist; read on worker threads through isM3u(). */
    volatile boolean m3u;
    /**
     * Counts open() calls; cancel() also bumps it, so every answer still in flight fails the
     * equality check.
     */
    int request;
    /**
     * The most recently shown playlist dialog; cancel() dismisses only this one.
     */
    Dialog dialog;

    PlaylistManager(MainActivity activity) {
        a = activity;
        store = new PlaylistStore(activity.getSharedPreferences("playlist_accounts", Context.MODE_PRIVATE), new CredentialStore.DeviceCryptography());
    }

    void add() { form(null); }

    void edit(JSONObject account) { form(account); }

    void form(JSONObject existing) {
        LinearLayout box = a.column(); box.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        Switch type = new Switch(a); type.setText("M3U playlist URL"); box.addView(type);
        // When editing, each field starts from the existing account's value under the given key;
        // hidden fields keep theirs too.
        EditText name = field(box, "Name (optional)", existing, "name"), server = field(box, "Server, e.g. http://provider.example:8080", existing, "host"),
                user = field(box, "Username", existing, "username"), pass = field(box, "Password", existing, "password"),
                url = field(box, "Playlist address (http or https)", existing, "url");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The name field stays visible in both modes; only the Xtream fields and the URL field
        // swap.
        Runnable sync = () -> { boolean list = type.isChecked();
            for (View v : new View[]{server, user, pass}) v.setVisibility(list ? View.GONE : View.VISIBLE);
            url.setVisibility(list ? View.VISIBLE : View.GONE); };
        // The switch is set before its listener is attached, so sync is called directly once to
        // match the initial state.
        type.setChecked(existing != null && "m3u".equals(existing.optString("type"))); sync.run();
        type.setOnCheckedChangeListener((v, on) -> sync.run());
        ScrollView scroll = new ScrollView(a); scroll.addView(box);
        AlertDialog form = new AlertDialog.Builder(a).setTitle(existing == null ? "Add your provider" : "Edit connection").setView(scroll)
                .setNegativeButton("Cancel", null).setPositiveButton("Connect", null).create();
        // Replaced in onShow so that an incomplete form stays open.
        form.setOnShowListener(shown -> form.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            // All fields except the password are trimmed; the password is passed as typed.
            JSONObject account = account(existing, type.isChecked(), text(name), text(server), text(user), pass.getText().toString(), text(url));
            if (account != null) { form.dismiss(); connect(account, null); }
        }));
        dialog = form; form.show();
    }

    EditText field(LinearLayout box, String hint, JSONObject existing, String key) {
        // Saved view state is disabled, so these EditTexts are never refilled from restored state.
        EditText field = new EditText(a); field.setSingleLine(); field.setSaveEnabled(false); field.setHint(hint);
        if (existing != null) field.setText(existing.optString(key));
        box.addView(field); return field;
    }

    static String text(EditText field) { return field.getText().toString().trim(); }

    /** The account the form describes, or null after telling the user what is missing. */
    JSONObject account(JSONObject existing, boolean list, String name, String server, String user, String password, String url) {
        String host = server.replaceAll("/+$", ""); if (!host.isEmpty() && !host.contains("://")) host = "http://" + host;
        // Only the first problem is reported. An M3U account needs only a valid URL; an Xtream
        // account needs an address and a username, and an empty password is accepted.
        String problem = list ? (GuideSourceStore.valid(url) ? null : "Enter a valid HTTP or HTTPS playlist address")
                : !ProviderMigration.validAddress(host) ? "Enter the server address, e.g. http://provider.example:8080"
                : user.isEmpty() ? "Enter your username" : null;
        if (problem != null) { Toast.makeText(a, problem, Toast.LENGTH_LONG).show(); return null; }
        try {
            // Editing keeps the existing id, while a new account gets a random UUID. With no name,
            // the address's host is used; if URI.create throws, the catch returns null without a
            // toast.
            JSONObject account = new JSONObject().put("id", existing == null ? UUID.randomUUID().toString() : existing.getString("id"))
                    .put("type", list ? "m3u" : "xtream").put("name", name.isEmpty() ? URI.create(list ? url : host).getHost() : name);
            return list ? account.put("url", url) : account.put("host", host).put("username", user).put("password", password);
        } catch (Exception e) { return null; }
    }

    void connect(JSONObject account, Runnable done) { open(account, false, done); }

    /** At startup an M3U comes from the saved copy unless playlistOnStart asks for an update. */
    void open(JSONObject account, boolean startup, Runnable done) {
        // A sign-in, demo or other account chosen meanwhile wins over this answer.
        int current = ++request; String owner = session();
        a.hint("Connecting to " + account.optString("name") + "…");
        a.io.execute(() -> {
            try {
                // At startup with playlistOnStart off, the saved copy is used instead of
                // downloading; any other open downloads.
                Object result = "m3u".equals(account.optString("type"))
                        ? playlist(account, startup && !a.prefs.getBoolean("playlistOnStart", true)) : authenticate(account);
                // Both checks must pass: no newer request or cancel(), and the account fields
                // still match the session captured when the request began.
                a.ui(() -> { if (current == request && owner.equals(session())) use(account, result, startup, done); });
            } catch (Exception e) {
                a.ui(() -> { if (current == request && owner.equals(session())) failed(account, e); });
            }
        });
    }

    String session() { return a.demo + ":" + a.host + ":" + a.username; }

    JSONObject authenticate(JSONObject account) throws Exception {
        // The password uses optString, so a missing one is sent as an empty string rather than
        // throwing.
        JSONObject reply = new JSONObject(a.get(account.getString("host") + "/player_api.php?username=" + a.enc(account.getString("username"))
                + "&password=" + a.enc(account.optString("password"))));
        JSONObject info = reply.optJSONObject("user_info");
        // Only auth equal to 1 passes. The provider's own message is shown when it sends one,
        // otherwise a generic text.
        if (info == null || info.optInt("auth") != 1) throw new AppAccess.Rejected(info == null || info.optString("message").isEmpty()
                ? "The provider did not accept this username and password." : info.optString("message"));
        // A missing status defaults to "Active" and passes; any other status, compared without
        // case, is rejected with the reported value.
        if (!"Active".equalsIgnoreCase(info.optString("status", "Active")))
            throw new AppAccess.Rejected("The provider reports this account as " + info.optString("status") + ".");
        return reply;
    }

    /** Downloads and parses the playlist; the last good copy serves when asked or when offline. */
    M3uPlaylist playlist(JSONObject account, boolean saved) throws Exception {
        String scope = "playlist:" + account.getString("id"), key = "m3u:" + account.getString("url");
        ProviderCache.Entry copy = a.providerCache.readEntry(scope, key, Long.MAX_VALUE);
        // A saved copy is used only when asked for and present; otherwise the download runs.
        if (saved && copy != null) return new M3uPlaylist(copy.value.getString("text"));
        String text;
        // If the download fails, the last saved copy serves; only with no copy does the error
        // reach failed().
        try { text = a.get(account.getString("url")); } catch (Exception e) { if (copy == null) throw e; return new M3uPlaylist(copy.value.getString("text")); }
        M3uPlaylist parsed;
        // Parse errors become Rejected, so failed() shows the parser's message instead of the
        // "could not be reached" text.
        try { parsed = new M3uPlaylist(text); } catch (Exception bad) { throw new AppAccess.Rejected(bad.getMessage()); }
        // The cache is overwritten only after the new text parsed, so a broken download never
        // replaces a good copy.
        a.providerCache.write(scope, key, new JSONObject().put("text", text));
        return parsed;
    }

    void use(JSONObject account, Object result, boolean startup, Runnable done) {
        // A failed save only shows a toast; the connection still goes ahead.
        try { store.save(account); } catch (Exception e) { Toast.makeText(a, "The playlist could not be saved on this device", Toast.LENGTH_LONG).show(); }
        String id = account.optString("id"), section = a.section;
        a.prefs.edit().putString("lastPlaylist", id).apply();
        if (a.playing) a.stopPlayback();
        if (a.settingsDialog != null) a.settingsDialog.dismiss();
        a.prepareAccountSwitch();
        a.activePlaylistId = id; a.demo = false; a.migrationHost = "";
        if (result instanceof M3uPlaylist) {
            M3uPlaylist playlist = (M3uPlaylist) result;
            // M3U sessions need a user name for the guide (FullEpg) and a per-playlist owner key.
            m3u = true; a.host = "playlist"; a.username = id; a.password = "";
            // A connection limit of 0 lets Multiview use all four tiles; M3U sessions have no
            // account info and use the device time zone.
            a.xtreamAccountInfo = new JSONObject(); a.providerConnectionLimit = 0; a.archiveTimezone = TimeZone.getDefault();
            a.catalogs.putAll(playlist.catalogs); a.m3uGuides = new ArrayList<>(playlist.guides);
        } else {
            JSONObject reply = (JSONObject) result;
            m3u = false; a.host = account.optString("host"); a.username = account.optString("username"); a.password = account.optString("password");
            a.xtreamAccountInfo = XtreamParameters.sanitizeInfo(reply.optJSONObject("user_info"));
            // max_connections becomes the tile cap in Multiview; a missing value gives 0.
            a.providerConnectionLimit = a.xtreamAccountInfo.optInt("max_connections", 0);
            a.archiveTimezone = CatchupTv.timezone(reply); a.m3uGuides = new ArrayList<>();
        }
        a.favorites = new CopyOnWriteArraySet<>(a.prefs.getStringSet("favorites", Collections.emptySet()));
        a.section = section.isEmpty() ? "TV" : section;
        a.shell(); a.loadSection();
        // The full guide update runs only for connections made by the user, never at startup, and
        // only while epgOnPlaylist is on (its default).
        if (!startup && a.prefs.getBoolean("epgOnPlaylist", true)) a.fullEpg.update(true);
        if (done != null) done.run();
    }

    void failed(JSONObject account, Exception error) {
        // Only Rejected errors show their own message; every other failure, such as a network
        // error, gets the generic text.
        String message = error instanceof AppAccess.Rejected ? error.getMessage()
                : "The provider could not be reached. Check the address and your connection, then try again.";
        a.hint(message);
        dialog = new AlertDialog.Builder(a).setTitle("Could not connect to " + account.optString("name")).setMessage(message)
                .setNegativeButton("Close", null).setPositiveButton("Edit connection", (d, w) -> form(account)).show();
    }

    /** Drops the answer of any connection in flight and closes open playlist dialogs. */
    void cancel() {
        // Bumping the counter makes the open() still in flight fail its check, so neither use()
        // nor failed() runs for it.
        request++;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    /** Runs once, as start-up finishes: the access monitor begins, then the start-up playlist opens. */
    boolean restore() {
        // The access monitor starts even when no playlist will open.
        a.appAccess.foreground();
        if (a.managedOnly()) return false;
        String choice = a.prefs.getString("playlistStartup", "");
        if (choice.equals("none")) return false;
        JSONObject account;
        // An empty startup choice means the last connected id. A lookup that throws counts as no
        // account, and startup then shows no playlist.
        try { account = store.find(choice.isEmpty() ? a.prefs.getString("lastPlaylist", "") : choice); } catch (Exception e) { account = null; }
        if (account == null) return false;
        a.login(); a.hint("Opening " + account.optString("name") + "…");
        // Opened as a startup connection, so an M3U may come from its saved copy and the full
        // guide update is skipped.
        open(account, true, null);
        return true;
    }

    void chooseSaved() {
        JSONArray all;
        try { all = store.accounts(); } catch (Exception e) { all = new JSONArray(); }
        if (all.length() == 0) { Toast.makeText(a, "No saved playlists yet. Add your provider first.", Toast.LENGTH_LONG).show(); return; }
        String[] names = new String[all.length()];
        for (int i = 0; i < names.length; i++) names[i] = all.optJSONObject(i).optString("name");
        // The array is copied into a variable that is never reassigned, so the click lambda can
        // capture it.
        JSONArray accounts = all;
        dialog = new AlertDialog.Builder(a).setTitle("Saved playlists").setItems(names, (d, w) -> connect(accounts.optJSONObject(w), null))
                .setNegativeButton("Cancel", null).show();
    }

    void rename(JSONObject account, Runnable after) {
        EditText field = new EditText(a); field.setSingleLine(); field.setText(account.optString("name"));
        dialog = new AlertDialog.Builder(a).setTitle("Rename playlist").setView(field).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> {
                    // An empty name is ignored, though the dialog still closes.
                    String name = text(field); if (name.isEmpty()) return;
                    // The name is put into the passed account object itself, so the caller's copy
                    // shows the new name.
                    try { store.save(account.put("name", name)); } catch (Exception e) { Toast.makeText(a, "The playlist could not be renamed", Toast.LENGTH_LONG).show(); return; }
                    if (after != null) after.run();
                }).show();
    }

    void remove(JSONObject account, Runnable after) {
        String id = account.optString("id");
        dialog = new AlertDialog.Builder(a).setTitle("Remove " + account.optString("name") + "?")
                .setMessage("The saved login and its scheduled recordings are removed from this device. Your provider subscription is unchanged.")
                .setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> {
                    try { store.remove(id); } catch (Exception e) { Toast.makeText(a, "The playlist could not be removed", Toast.LENGTH_LONG).show(); return; }
                    // Recordings are keyed by the hash of "playlist:" plus the id, the same
                    // per-playlist owner form the M3U session uses.
                    new RecordingSchedule(a).forgetOwner(M3uPlaylist.hash("playlist:" + id));
                    // A startup choice that pointed at the removed account is cleared, so launch
                    // falls back to the last used playlist.
                    if (id.equals(a.prefs.getString("playlistStartup", ""))) a.prefs.edit().remove("playlistStartup").apply();
                    if (after != null) after.run();
                }).show();
    }

    String startupLabel() {
        String choice = a.prefs.getString("playlistStartup", "");
        if (choice.equals("none")) return "Show sign-in";
        // An id that no longer finds an account, or a lookup error, falls through to "Last used
        // playlist".
        try { JSONObject account = choice.isEmpty() ? null : store.find(choice); if (account != null) return account.optString("name"); } catch (Exception ignored) { }
        return "Last used playlist";
    }

    void chooseStartup(Runnable after) {
        // ids and names are parallel lists; the first two entries are the fixed choices "" and
        // "none".
        List<String> ids = new ArrayList<>(Arrays.asList("", "none")), names = new ArrayList<>(Arrays.asList("Last used playlist", "Show sign-in"));
        try { JSONArray all = store.accounts(); for (int i = 0; i < all.length(); i++) { ids.add(all.getJSONObject(i).optString("id")); names.add(all.getJSONObject(i).optString("name")); } }
        catch (Exception ignored) { }
        dialog = new AlertDialog.Builder(a).setTitle("On app start")
                .setSingleChoiceItems(names.toArray(new String[0]), Math.max(0, ids.indexOf(a.prefs.getString("playlistStartup", ""))), (d, w) -> {
                    a.prefs.edit().putString("playlistStartup", ids.get(w)).apply(); d.dismiss(); if (after != null) after.run();
                }).setNegativeButton("Cancel", null).show();
    }
}
