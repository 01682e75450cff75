/*
 * due() decides when one channel's short-EPG listings are fetched again. Coverage of the relevant
 * time selects the two-minute RETRY wait or the one-hour STALE age.
 */
package tv.firstwave.player;

import java.util.List;

/** When provider short-EPG listings for one channel should be fetched again. */
final class GuideRefreshPolicy {
    /** A failed or uncovering fetch waits this long before the next try. */
    static final long RETRY = 2 * 60 * 1000L;
    /** Listings that cover the guide time are still refreshed after this age. */
    static final long STALE = 60 * 60 * 1000L;

    private GuideRefreshPolicy() { }

    static boolean due(List<GuideProgram> listings, long fetchedAtMs, long nowMs, long windowStartMs, long settingsChangedMs) {
        // Never fetched, fetched before the last settings change, or a clock now earlier than the
        // fetch all mean fetching at once.
        if (fetchedAtMs <= 0 || fetchedAtMs < settingsChangedMs || nowMs < fetchedAtMs) return true;
        long age = nowMs - fetchedAtMs;
        // Coverage is checked at the later of now and the window start. For example, uncovered
        // listings fetched three minutes ago are due, but covering listings fetched thirty minutes
        // ago are not.
        return listings == null || !covers(listings, Math.max(nowMs, windowStartMs)) ? age >= RETRY : age >= STALE;
    }

    static boolean covers(List<GuideProgram> listings, long timeMs) {
        if (listings != null) for (GuideProgram p : listings) if (p.start <= timeMs && timeMs < p.end) return true;
        return false;
    }
}
