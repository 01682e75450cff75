/*
 * Schedules live reconnects on a Handler in two ways. schedule retries a retryable error after a
 * growing delay, and observe arms a one-shot check that reconnects when buffering lasts STALL_MS.
 * Both share one attempts counter capped at MAX_ATTEMPTS; reset clears it for a new tune, and
 * reaching READY clears it in observe. At most one stall check and one pending reconnect are
 * queued, and cancel removes both.
 */
package tv.firstwave.player;

import android.os.Handler;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.function.BooleanSupplier;

/** Reconnects live playback after a retryable error or a long stall, with growing delays and a cap per tune. */
final class LivePlaybackRetry {
    static final int MAX_ATTEMPTS = 4;
    static final long STALL_MS = 10000;
    final Handler handler;
    /** The scheduled reconnect, or null. */
    Runnable pending;
    Runnable stallCheck; int attempts;

    LivePlaybackRetry(Handler handler) { this.handler = handler; }

    /** A new tune: attempts start again. */
    void reset() { cancel(); attempts = 0; }

    void cancel() {
        if (pending != null) handler.removeCallbacks(pending); if (stallCheck != null) handler.removeCallbacks(stallCheck);
        pending = null; stallCheck = null;
    }

    /**
     * Ready playback ends the stall watch and earns a fresh set of attempts. Buffering while
     * playback is wanted starts a watch; if it still buffers after STALL_MS it reconnects.
     */
    void observe(ExoPlayer player, BooleanSupplier stillActive, Runnable reconnect) {
        int state = player.getPlaybackState();
        if (state == Player.STATE_READY) { attempts = 0; stopWatch(); return; }
        if (state != Player.STATE_BUFFERING || !player.getPlayWhenReady()) { stopWatch(); return; }
        // An armed watch or a queued error retry already covers this stall, so no second check is
        // posted.
        if (stallCheck != null || pending != null) return;
        stallCheck = () -> {
            stallCheck = null;
            // The conditions are checked again when the check fires, because the state may have
            // changed during the wait.
            if (stillActive.getAsBoolean() && player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady()
                    && attempts < MAX_ATTEMPTS) { attempts++; reconnect.run(); }
        };
        handler.postDelayed(stallCheck, STALL_MS);
    }

    void stopWatch() { if (stallCheck != null) handler.removeCallbacks(stallCheck); stallCheck = null; }

    /** Only problems that PlaybackHelp calls retryable are retried, after 1, 2, 4 and 8 seconds. */
    boolean schedule(PlaybackException error, Runnable reconnect) {
        if (attempts >= MAX_ATTEMPTS || !PlaybackHelp.describe(error).retry) return false;
        // cancel also drops any stall watch, so the error retry is the only reconnect queued; the
        // shift uses the attempts value from before the increment.
        cancel(); long delay = 1000L << attempts++;
        pending = () -> { pending = null; reconnect.run(); };
        handler.postDelayed(pending, delay); return true;
    }
}
