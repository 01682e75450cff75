// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Timeline;

public interface AnalyticsListener {
    default void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) { }

    final class EventTime {
        public final Timeline timeline; public final int windowIndex;

        /**
         * Media3's EventTime also carries times and period ids.
         */
        public EventTime(Timeline timeline, int windowIndex) { this.timeline = timeline; this.windowIndex = windowIndex; }
    }
}
