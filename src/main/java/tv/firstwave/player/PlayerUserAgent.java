/*
 * Chooses the HTTP user agent string. A non-blank endpoint value overrides the source value, and
 * blank or two specific values are replaced by the default.
 */
package tv.firstwave.player;

final class PlayerUserAgent {
    private PlayerUserAgent() {
    }

    static String defaultValue() {
        return "SidekickPlayer/1.0.7-preview";
    }

    /**
     * For example, an endpoint of "  " trims to empty, so the source value is normalized and used
     * instead.
     */
    static String resolve(String endpointValue, String sourceValue) {
        String endpoint = clean(endpointValue);
        return normalize(endpoint.isEmpty() ? sourceValue : endpoint);
    }

    static String normalize(String value) {
        String candidate = clean(value);
        // These two exact values, after trimming, are swapped for the default.
        if (candidate.isEmpty() || candidate.equals("FirstWaveTV/0.11") || candidate.equals("FirstWave")) {
            return defaultValue();
        }
        return candidate;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
