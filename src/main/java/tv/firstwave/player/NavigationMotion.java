/*
 * Eases two values, the sidebar rail width and the content's left edge, toward the pair for the
 * requested zone, with any zone number clamped to 0..2. The owner calls update with its current
 * zone and reads left and rail as it draws. Each frame that is still moving asks the owner for
 * another frame. Without animations enabled, or on the first call, both values jump straight to
 * the target.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animates the sidebar rail (220, 72 or 0 wide for zones 0, 1 and 2+) and the content's left edge
 * between the zone values given by the owner.
 */
final class NavigationMotion {
    static final float[] RAILS = {220, 72, 0};
    static final float DURATION = 200f;
    final View owner; final float[] lefts;
    /** The zone being animated to, or -1 at rest. */
    int target = -1;
    float left, rail = RAILS[0], fromLeft, fromRail;
    int resting = 0; boolean drawn; long began;

    NavigationMotion(View owner, float leftZone0, float leftZone1, float leftZone2) {
        this.owner = owner; lefts = new float[]{leftZone0, leftZone1, leftZone2}; left = leftZone0;
    }

    void update(int zone) {
        // System.nanoTime is monotonic and needs no looper, so a frame always sees real elapsed time.
        int z = Math.max(0, Math.min(2, zone)); long now = System.nanoTime() / 1_000_000L;
        // The first frame settles without animating, so a screen opened on zone 1 does not slide.
        if (!drawn || !ValueAnimator.areAnimatorsEnabled()) { drawn = true; resting = z; target = -1; left = lefts[z]; rail = RAILS[z]; return; }
        // At rest with no change of zone, update does nothing and asks for no new frame.
        if (target < 0 && z == resting) return;
        // A new target restarts the timer from the current, possibly mid-way, values, so changing
        // direction never jumps.
        if (target != z) { target = z; fromLeft = left; fromRail = rail; began = now; }
        // The ease-out is 1-(1-t)². For example, halfway through (100 ms) t=0.5 gives 0.75 of the
        // distance.
        float t = Math.min(1f, (now - began) / DURATION), eased = 1 - (1 - t) * (1 - t);
        left = fromLeft + (lefts[z] - fromLeft) * eased; rail = fromRail + (RAILS[z] - fromRail) * eased;
        if (t >= 1) { resting = z; target = -1; } owner.postInvalidateOnAnimation();
    }
}
