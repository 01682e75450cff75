/*
 * Keeps one custom XMLTV address per account key under "source:" plus the account, sealed with the
 * device key through CredentialStore's read and write. An empty string means no custom source,
 * both when read and when set. The instance methods are synchronized, so copy's read and write
 * happen as one step for this store.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;

/** Custom XMLTV address per account ("demo" or host:user), encrypted because it may carry credentials. */
final class GuideSourceStore {
    final SharedPreferences prefs;
    final CredentialStore.Cryptography crypto = new CredentialStore.DeviceCryptography();

    GuideSourceStore(Context context) { prefs = context.getSharedPreferences("guide_sources", Context.MODE_PRIVATE); }

    static boolean valid(String url) {
        try {
            URI uri = new URI(url); String scheme = uri.getScheme();
            // Only http or https addresses with a non-empty host are accepted; unparseable text
            // gives false.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) { return false; }
    }

    /** Host and path only: queries often hold the provider password. */
    static String display(String url) {
        try {
            URI uri = new URI(url); String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // A path longer than 32 characters keeps its last 31, prefixed with an ellipsis, so
            // the shown path is 32 characters.
            if (path.length() > 32) path = "…" + path.substring(path.length() - 31);
            // Without a host, or when parsing fails, the address is shown unchanged.
            return uri.getHost() == null ? url : uri.getHost() + path;
        } catch (Exception e) { return url; }
    }

    /** FullEpg row scope: a custom source keeps its listings apart from the provider's. */
    static String scope(String baseAccount, String customSource) {
        // With a custom source the scope adds the first 16 characters of M3uPlaylist.hash of its
        // address, so two addresses on one account get separate scopes.
        return customSource.isEmpty() ? baseAccount : baseAccount + "|xmltv:" + M3uPlaylist.hash(customSource).substring(0, 16);
    }

    synchronized String get(String baseAccount) throws Exception {
        String value = CredentialStore.read(prefs, "source:" + baseAccount, crypto);
        return value == null ? "" : value;
    }

    synchronized void set(String baseAccount, String url) throws Exception {
        // Setting an empty address removes the stored entry.
        CredentialStore.write(prefs, "source:" + baseAccount, crypto, url.isEmpty() ? null : url);
    }

    synchronized void copy(String fromAccount, String toAccount) throws Exception { set(toAccount, get(fromAccount)); }
}
