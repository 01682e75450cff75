/*
 * Smooths the guide's category list: each update() call with the focused index moves position part
 * of the way along an ease-out curve lasting 160 ms, and requests another frame until it arrives.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.view.View;

/** Eases the guide's category list towards the focused index, one step per frame. */
final class CategoryMotion {
    static final float DURATION = 160f;
    final View canvas;
    /** The index being animated to, or -1 at rest. */
    int target = -1;
    float position = -1, from; long began;

    CategoryMotion(View canvas) { this.canvas = canvas; }

    void update(int catIndex) {
        long now = System.nanoTime() / 1_000_000L;
        // The first frame, and any frame with animations off, snaps to the index.
        if (position < 0 || !ValueAnimator.areAnimatorsEnabled()) { position = catIndex; target = -1; return; }
        if (target < 0 && position == catIndex) return;
        // A new index restarts the curve from wherever position currently is.
        if (target != catIndex) { target = catIndex; from = position; began = now; }
        // Ease-out curve: at t 0.5, which is 80 ms in, position has covered 1 − 0.25 = 0.75 of the
        // distance.
        float t = Math.min(1f, (now - began) / DURATION), eased = 1 - (1 - t) * (1 - t);
        position = from + (target - from) * eased;
        if (t >= 1) { position = target; target = -1; } canvas.postInvalidateOnAnimation();
    }
}
