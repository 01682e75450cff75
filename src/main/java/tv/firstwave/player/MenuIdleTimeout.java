/*
 * Runs one main-thread countdown that calls close after TIMEOUT ms with no interacted() call,
 * counting only while started and the window has focus, and firing only if canClose still agrees
 * at that moment. Every change of state goes through schedule(), which removes any pending run
 * before posting a new one, so at most one run is ever queued and each input restarts the full
 * wait.
 */
package tv.firstwave.player;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Closes a menu after a period without input while its window has focus. */
final class MenuIdleTimeout {
    static final long TIMEOUT = 30_000L;
    final Handler handler = new Handler(Looper.getMainLooper());
    final BooleanSupplier canClose; final Runnable close;
    boolean started, focused;
    final Runnable fire;

    MenuIdleTimeout(BooleanSupplier canClose, Runnable close) {
        this.canClose = canClose; this.close = close; fire = () -> { if (started && focused && canClose.getAsBoolean()) close.run(); };
    }

    void start(boolean windowHasFocus) { started = true; focused = windowHasFocus; schedule(); }
    void stop() { started = false; handler.removeCallbacks(fire); }
    void interacted() { schedule(); }
    void windowFocusChanged(boolean hasFocus) { focused = hasFocus; schedule(); }

    /** The countdown restarts from zero and only runs while started and focused. */
    void schedule() { handler.removeCallbacks(fire); if (started && focused) handler.postDelayed(fire, TIMEOUT); }
}
