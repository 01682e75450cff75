/*
 * Builds the Xtream parameters page in the settings drawer and checks the account with the
 * provider in the background. Each toggle writes through XtreamOptions and then calls show()
 * again, which rebuilds the page with fresh values. The account check runs on a.io and posts back
 * to the UI thread. It updates the status note only if cancel() was not called and the same host
 * and user are still signed in. A successful answer is reduced by sanitizeInfo() and kept in
 * a.xtreamAccountInfo, which also fills the note next time.
 */
package tv.firstwave.player;

import android.text.format.DateFormat;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The "Xtream Codes parameters" drawer page: included sections, live output format, account status. */
final class XtreamParameters {
    static final String TITLE = "Xtream Codes parameters";
    /**
     * The user_info fields that are kept; the password is not among them.
     */
    static final String[] KEEP = {"username", "auth", "status", "exp_date", "is_trial", "active_cons", "created_at",
            "max_connections", "allowed_output_formats"};

    final SettingsDrawer drawer;
    final MainActivity a;
    final Runnable returnTo;
    volatile boolean canceled;

    XtreamParameters(SettingsDrawer drawer, Runnable returnTo) { this.drawer = drawer; a = drawer.a; this.returnTo = returnTo; }

    /** user_info without the password or anything else the app does not show. */
    static JSONObject sanitizeInfo(JSONObject userInfo) {
        JSONObject out = new JSONObject();
        // Keys missing from the reply are skipped. A null reply gives an empty object, which
        // describe() reports as unavailable.
        if (userInfo != null) for (String key : KEEP) try { if (userInfo.has(key)) out.put(key, userInfo.get(key)); } catch (Exception ignored) { }
        return out;
    }

    void show() {
        drawer.title(TITLE); drawer.parentPage = returnTo;
        if (!XtreamOptions.xtream(a)) {
            drawer.note("These parameters apply to an Xtream Codes account. Sign in with one to change them."); drawer.focus(); return;
        }
        drawer.section("Included content");
        String[] labels = {"Live TV", "Movies", "Shows"};
        for (int i = 0; i < 3; i++) {
            // on is captured when the page is built. Each press flips it and rebuilds, so the next
            // closure sees the new value.
            String section = XtreamOptions.SECTIONS[i]; boolean on = XtreamOptions.enabled(a, section);
            drawer.setting(labels[i], on ? "Included" : "Hidden", () -> {
                XtreamOptions.setEnabled(a, section, !on);
                // Playback stops before the shell and section reload, so a stream from a section
                // that is now hidden does not keep playing.
                if (a.playing) a.stopPlayback();
                a.shell(); a.loadSection(); show();
            });
        }
        drawer.section("Live TV");
        boolean ts = XtreamOptions.preferTransportStream(a);
        drawer.setting("Output format", ts ? "MPEG-TS" : "HLS", () -> { XtreamOptions.setTransportStream(a, !ts); show(); });
        drawer.section("Account");
        drawer.note(describe(a.xtreamAccountInfo) + "\nChecking account…");
        // The note just added is the last child; its TextView is updated in place when the check
        // answers.
        TextView status = (TextView) drawer.body.getChildAt(drawer.body.getChildCount() - 1);
        drawer.focus();
        // account is captured so the answer can be discarded if a different account has signed in
        // by the time it arrives.
        String url = a.host + "/player_api.php?username=" + a.enc(a.username) + "&password=" + a.enc(a.password), account = a.host + ":" + a.username;
        a.io.execute(() -> {
            JSONObject info;
            // Any network or parse failure is treated the same as a missing reply.
            try { info = new JSONObject(a.get(url)).optJSONObject("user_info"); } catch (Exception e) { info = null; }
            JSONObject reply = info;
            a.ui(() -> {
                if (canceled || !account.equals(a.host + ":" + a.username)) return;
                // Only auth 1 counts as success. The stored info and the connection limit are
                // replaced together.
                if (reply != null && reply.optInt("auth") == 1) {
                    a.xtreamAccountInfo = sanitizeInfo(reply); a.providerConnectionLimit = a.xtreamAccountInfo.optInt("max_connections", 0);
                    status.setText(describe(a.xtreamAccountInfo));
                } else status.setText(describe(a.xtreamAccountInfo) + "\nThe provider could not be reached just now.");
            });
        });
    }

    static String describe(JSONObject info) {
        if (info == null || info.length() == 0) return "Account details unavailable.";
        // exp_date is in seconds; 0 or a missing value shows Never.
        long expires = info.optLong("exp_date");
        JSONArray formats = info.optJSONArray("allowed_output_formats");
        // For example, formats ["m3u8","ts"] display as m3u8, ts, and max_connections 0 shows as
        // unlimited.
        return "Status: " + info.optString("status", "Active") + (info.optInt("is_trial") == 1 ? " (trial)" : "")
                + "\nExpires: " + (expires > 0 ? DateFormat.format("MMM d, yyyy", expires * 1000L) : "Never")
                + "\nConnections: " + info.optInt("active_cons") + " of " + (info.optInt("max_connections") > 0 ? info.optInt("max_connections") : "unlimited")
                + (formats == null ? "" : "\nFormats: " + formats.toString().replaceAll("[\\[\\]\"]", "").replace(",", ", "));
    }

    /** Drops the pending account check; its answer must not touch a page that is gone. */
    void cancel() { canceled = true; }
}
