/*
 * Checks that a new provider address is a bare scheme and host, with an optional port, after
 * GuideSourceStore.valid accepts it. URI.create is reached only when that check passes.
 */
package tv.firstwave.player;

import java.net.URI;

final class ProviderMigration {
    private ProviderMigration() { }

    /** A provider base address: http(s)://host[:port] with no path, credentials, query or fragment. */
    static boolean validAddress(String serverUrl) {
        if (!GuideSourceStore.valid(serverUrl)) return false;
        URI uri = URI.create(serverUrl);
        return uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                && (uri.getRawPath() == null || uri.getRawPath().isEmpty());
    }
}
