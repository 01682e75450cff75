/*
 * Reads and writes per-account booleans in shared preferences, under keys built by key(), for the
 * three content sections and the live transport-stream choice. Accounts that are not Xtream always
 * report every section as enabled and use only the global liveTs fallback.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

/**
 * Per-account Xtream Codes parameters in prefs: which sections the account includes and the live
 * output format. Demo, M3U and accounts without a user name have none, so everything is included.
 */
final class XtreamOptions {
    static final String[] SECTIONS = {"TV", "Movies", "Shows"};

    private XtreamOptions() { }

    static boolean xtream(MainActivity a) { return !a.demo && !a.isM3u() && !a.username.isEmpty(); }

    /**
     * For example, section Movies for host h and user u gives xtream:Movies:h:u.
     */
    static String key(String name, String host, String user) { return "xtream:" + name + ":" + host + ":" + user; }

    static boolean enabled(MainActivity a, String section) {
        // Names outside SECTIONS, such as Search, are always enabled.
        if (!xtream(a) || !java.util.Arrays.asList(SECTIONS).contains(section)) return true;
        return a.prefs.getBoolean(key(section, a.host, a.username), true);
    }

    /** Accepts an item kind ("live", "vod", "series") or a section name. */
    static boolean includes(MainActivity a, String kind) {
        return enabled(a, kind.equals("live") ? "TV" : kind.equals("vod") ? "Movies" : kind.equals("series") ? "Shows" : kind);
    }

    static void setEnabled(MainActivity a, String section, boolean on) { a.prefs.edit().putBoolean(key(section, a.host, a.username), on).apply(); }

    static boolean preferTransportStream(MainActivity a) {
        boolean fallback = a.prefs.getBoolean("liveTs", false);
        // An Xtream account without its own ts value inherits the global liveTs setting.
        return xtream(a) ? a.prefs.getBoolean(key("ts", a.host, a.username), fallback) : fallback;
    }

    /**
     * Writes the per-account key even for accounts that are not Xtream, where
     * preferTransportStream never reads it.
     */
    static void setTransportStream(MainActivity a, boolean ts) { a.prefs.edit().putBoolean(key("ts", a.host, a.username), ts).apply(); }

    /** Carries the parameters over when the managed provider moves to a new host. */
    static void copy(MainActivity a, String oldHost, String newHost, String user) throws Exception {
        SharedPreferences.Editor edit = a.prefs.edit();
        for (String name : new String[]{"TV", "Movies", "Shows", "ts"}) {
            // Only values stored as Boolean are copied. Absent keys stay absent, so the new host
            // falls back to the defaults.
            Object value = a.prefs.getAll().get(key(name, oldHost, user));
            if (value instanceof Boolean) edit.putBoolean(key(name, newHost, user), (Boolean) value);
        }
        // commit() writes synchronously, so a failure can be reported to the caller.
        if (!edit.commit()) throw new java.io.IOException("Not saved");
    }
}
