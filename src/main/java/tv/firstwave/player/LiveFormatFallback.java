/*
 * Decides from repeated polls whether a tune has been buffering for six seconds without ever
 * reaching READY. The caller resets it for each tune and passes the elapsed clock on each poll;
 * true means the limit was reached.
 */
package tv.firstwave.player;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/** Spots an HLS start that keeps buffering, so the guide can try the MPEG-TS output instead. */
final class LiveFormatFallback {
    static final long STALL_MS = 6000;
    long bufferingSince = -1; boolean started;

    void reset() { bufferingSince = -1; started = false; }

    /**
     * The stall is timed from the first buffering seen for this tune and survives reconnects
     * (which pass through idle). Once the stream has been ready it no longer counts as a start.
     */
    boolean observe(ExoPlayer player, boolean eligible, long elapsedRealtimeMs) {
        int state = player.getPlaybackState();
        if (state == Player.STATE_READY) started = true;
        if (started || !eligible || !player.getPlayWhenReady() || state != Player.STATE_BUFFERING) return false;
        if (bufferingSince < 0) bufferingSince = elapsedRealtimeMs;
        // Example: buffering is first seen at 1000 ms, so a poll at 6999 ms returns false and one
        // at 7000 ms returns true.
        return elapsedRealtimeMs - bufferingSince >= STALL_MS;
    }
}
