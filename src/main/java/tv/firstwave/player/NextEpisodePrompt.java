/*
 * Polls on the main thread: tick() runs every 500 ms until stillValid holds, then shows the
 * dialog. After that it ticks every 1 s with autoStart, or every 500 ms without it, to refresh the
 * message or count down. cancel() sets a flag that ends the loop, removes every queued tick and
 * dismisses the dialog. The "Play now" button, the countdown and dialog cancel all end there, so
 * play runs at most once.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * "Up next" offer after an episode ends. It waits until the library is back in front (stillValid),
 * then asks; with autoStart it counts down and plays by itself. It closes when stillValid turns
 * false or on cancel().
 */
final class NextEpisodePrompt {
    static final int COUNTDOWN = 10;
    final MainActivity activity; final String title; final boolean autoStart;
    final BooleanSupplier stillValid; final Runnable play;
    final Handler handler = new Handler(Looper.getMainLooper());
    AlertDialog dialog; int seconds = COUNTDOWN; boolean cancelled;

    NextEpisodePrompt(MainActivity activity, String nextTitle, boolean autoStart, BooleanSupplier stillValid, Runnable play) {
        this.activity = activity; title = nextTitle; this.autoStart = autoStart; this.stillValid = stillValid; this.play = play;
    }

    void show() { handler.post(this::tick); }

    void tick() {
        if (cancelled) return;
        if (!stillValid.getAsBoolean()) {
            // Before the dialog opens this only waits; once open, losing validity closes it.
            if (dialog != null) cancel(); else handler.postDelayed(this::tick, 500);
            return;
        }
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity).setTitle("Up next").setMessage(message())
                    .setPositiveButton("Play now", (d, which) -> start()).setNegativeButton("Not now", (d, which) -> cancel())
                    .setOnCancelListener(d -> cancel()).show();
        } else if (autoStart && --seconds <= 0) { start(); return; }
        else dialog.setMessage(message());
        handler.postDelayed(this::tick, autoStart ? 1000 : 500);
    }

    String message() { return title + (autoStart ? "\n\nStarts in " + seconds + " s" : ""); }

    /**
     * Validity is read before cancel(), because cancel sets cancelled and would make the check
     * always fail.
     */
    void start() { boolean valid = !cancelled && stillValid.getAsBoolean(); cancel(); if (valid) play.run(); }

    void cancel() {
        // Passing null removes every pending tick posted to this handler, so no further tick
        // reopens or updates the dialog.
        cancelled = true; handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
