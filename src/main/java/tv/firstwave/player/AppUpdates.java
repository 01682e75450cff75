/*
 * Downloads an app update described by a JSON release object, checks it against the installed app
 * and hands it to the system installer. download validates the release and shows a progress
 * dialog. On the activity's io executor it either reuses a cached file whose SHA-256 still
 * matches, or fetches into a temporary file, verifies it and renames it into place. Results return
 * to the UI thread through act.ui as an install prompt or a retry prompt. The static downloading
 * flag limits work to one download at a time and is cleared in the task's finally block.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Set before the background task is queued and reset when it finishes; any download call made
     * while it is set returns immediately.
     */
    static volatile boolean downloading;

    interface Progress { void bytes(long done, long total); }

    /**
     * A missing url or sha256, or an unparsable URI, makes this false. An absent versionCode reads
     * as 0, which is never above the installed VERSION_CODE, so that release is rejected too.
     */
    static boolean valid(JSONObject release) {
        try {
            URI u = new URI(release.getString("url"));
            return "https".equals(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null && u.getFragment() == null && release.optString("sha256").matches("[a-fA-F0-9]{64}") && release.optLong("versionCode") > BuildConfig.VERSION_CODE;
        } catch (Exception e) { return false; }
    }

    static void settings(SettingsDrawer d) {
        d.title("App updates");
        d.note("Installed version · " + BuildConfig.VERSION_NAME);
        d.note("Updates for this edition are delivered through Google Play.");
        d.focus();
    }

    static void download(SettingsDrawer d, JSONObject release) {
        if (BuildConfig.APPLICATION_ID.equals("com.example.viewer")) return;
        MainActivity act = d.a;
        if (downloading || !valid(release)) return;
        downloading = true;
        ProgressDialog pd = new ProgressDialog(act);
        pd.setTitle("Nimbus Viewer update");
        pd.setMessage("Downloading and verifying…");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Starts as an indeterminate bar and switches to a percentage once fetch reports a
        // positive total.
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        act.io.execute(() -> {
            File part = new File(act.getCacheDir(), "update-download.tmp");
            File ready = new File(act.getCacheDir(), "verified-update.apk");
            try {
                // A matching cached file skips the network, but verify still runs so the signature
                // and version checks apply to it as well.
                boolean alreadyDownloaded = ready.exists() && sha256(ready).equalsIgnoreCase(release.getString("sha256"));
                if (alreadyDownloaded) {
                    verify(act, ready, release);
                } else {
                    // Example: done 3,000,000 and total 12,000,000 gives 25 percent. Math.min caps
                    // the bar at 100 if more bytes arrive than Content-Length announced.
                    fetch(release.getString("url"), part, (done, total) -> act.ui(() -> { if (pd.isShowing()) { pd.setIndeterminate(total <= 0); if (total > 0) { pd.setMax(100); pd.setProgress((int) Math.min(100L, done * 100 / total)); } } }));
                    verify(act, part, release);
                    // The old file is removed first because renameTo may fail when the target
                    // exists. Either failure falls into the catch below.
                    if (ready.exists() && !ready.delete()) throw new IOException();
                    if (!part.renameTo(ready)) throw new IOException();
                }
                act.ui(() -> { pd.dismiss(); new AlertDialog.Builder(act).setTitle("Your update is ready").setMessage("Install " + release.optString("versionName") + "? Your saved accounts and settings will be kept.").setNegativeButton("Later", null).setPositiveButton("Install", (dialog, which) -> install(act, ready)).show(); });
            } catch (Exception e) {
                // Only the temporary file is removed here, so a previously verified file stays
                // cached.
                part.delete();
                act.ui(() -> { pd.dismiss(); new AlertDialog.Builder(act).setTitle("Update could not be verified").setMessage("The download, version, or signing certificate did not pass verification. Your installed app is unchanged. Please contact your administrator or try again.").setNegativeButton("Close", null).setPositiveButton("Try again", (dialog, which) -> download(d, release)).show(); });
            } finally { downloading = false; }
        });
    }

    static void fetch(String url, File out) throws Exception { fetch(url, out, (done, total) -> {}); }

    static void fetch(String url, File out, Progress progress) throws Exception {
        String location = url;
        // At most five connections are made. If every response is a redirect, the loop ends and
        // the throw after it runs.
        for (int redirects = 0; redirects < 5; redirects++) {
            URI uri = new URI(location);
            // Each hop, including redirect targets, must be https with a host and no user info.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IOException();
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            // Redirects are followed by hand so that each Location passes the check above before
            // it is contacted.
            c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false);
            try {
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String next = c.getHeaderField("Location");
                    if (next == null) throw new IOException();
                    // A relative Location is resolved against the current URI.
                    location = uri.resolve(next).toString(); continue;
                }
                if (code != 200) throw new IOException();
                long total = c.getContentLengthLong();
                long done = 0;
                try (InputStream in = c.getInputStream(); OutputStream output = new FileOutputStream(out)) {
                    byte[] b = new byte[32768]; long last = 0, r;
                    while ((r = in.read(b)) != -1) {
                        done += r;
                        // Aborts once more than 150 MiB has been read, when less than 64 MiB
                        // remains free in the output directory, or when the thread is interrupted.
                        // download's catch deletes the partial file.
                        if (done > 150L * 1024 * 1024 || out.getParentFile().getUsableSpace() < 64L * 1024 * 1024 || Thread.currentThread().isInterrupted()) throw new IOException();
                        output.write(b,0,(int)r);
                        // Reports at most once per 64 KiB. The call after the loop then always
                        // delivers the final count.
                        if (done - last >= 65536) { progress.bytes(done, total); last = done; }
                    }
                }
                progress.bytes(done, total);
                // An empty 200 response counts as a failure.
                if (done == 0) throw new IOException();
                return;
            } finally { c.disconnect(); }
        }
        throw new IOException();
    }

    static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[32768]; int r; while ((r = in.read(b)) != -1) d.update(b,0,r); }
        // Produces 64 lowercase hex characters. The mask turns each signed byte into 0 to 255
        // before formatting.
        StringBuilder s = new StringBuilder(); for (byte x : d.digest()) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString();
    }

    static void verify(MainActivity act, File f, JSONObject release) throws Exception {
        // Compares in constant time. The expected hash is lowercased first, so an uppercase sha256
        // in the release still matches.
        if (!MessageDigest.isEqual(sha256(f).getBytes(StandardCharsets.US_ASCII), release.getString("sha256").toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) throw new IOException();
        PackageManager pm = act.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo gives null when the file cannot be parsed as a package.
        if (archive == null || !compatible(installed, archive, release.optLong("versionCode"))) throw new IOException();
    }

    static boolean compatible(PackageInfo installed, PackageInfo archive, long expectedVersion) {
        // Requires the same package name, exactly the version the release announced, a version
        // above the installed one, and the same non-empty number of signatures.
        if (!installed.packageName.equals(archive.packageName) || archive.versionCode != expectedVersion || archive.versionCode <= installed.versionCode || installed.signatures == null || archive.signatures == null || installed.signatures.length == 0 || installed.signatures.length != archive.signatures.length) return false;
        // Sets compare the signers without regard to order. The length check above keeps duplicate
        // entries from hiding a difference in count.
        Set<String> old = new HashSet<>(), next = new HashSet<>();
        for (android.content.pm.Signature s : installed.signatures) old.add(s.toCharsString());
        for (android.content.pm.Signature s : archive.signatures) next.add(s.toCharsString());
        return old.equals(next);
    }

    static void install(MainActivity act, File ready) {
        if (BuildConfig.APPLICATION_ID.equals("com.example.viewer")) return;
        try {
            // The URI is built from the package name plus ".updates" and the fixed file name used
            // for ready.
            Uri u = Uri.parse("content://" + act.getPackageName() + ".updates/verified-update.apk");
            // The read grant lets the installer activity open the content URI. If no activity
            // accepts the intent, the catch shows guidance instead.
            act.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) { new AlertDialog.Builder(act).setTitle("Installation is unavailable").setMessage("Your device may require allowing app installation from Nimbus Viewer in its device settings. You can also install the administrator’s APK using your usual method.").setPositiveButton("Close", null).show(); }
    }
}
