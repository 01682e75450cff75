/*
 * Draws its own indeterminate spinner with one reused Paint, and only while loading is set. The
 * setters invalidate only when a value really changes. onDraw keeps asking for animation frames
 * while loading, so the spinner stops costing frames as soon as loading is cleared.
 */
package tv.firstwave.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * The spinner over the video. Over a retained picture it only dims it; with no picture it covers
 * whatever the surface still holds with black.
 */
final class PlaybackLoadingView extends View {
    int accent; boolean loading, retainPicture;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PlaybackLoadingView(Context context, int accent) {
        super(context); this.accent = accent; paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
    }

    boolean isLoading() { return loading; }

    void setLoading(boolean value) { if (loading != value) { loading = value; invalidate(); } }

    void setRetainPicture(boolean value) { if (retainPicture != value) { retainPicture = value; invalidate(); } }

    @Override protected void onDraw(Canvas c) {
        if (!loading) return;
        c.drawColor(retainPicture ? 0x66000000 : Color.BLACK);
        // The ring radius is 7% of the shorter side, and the stroke is 20% of that radius, never
        // thinner than 2 px.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) * .07f;
        // One turn every 900 ms, drawn as a faint ring with an accent arc.
        float start = SystemClock.uptimeMillis() % 900 * .4f;
        paint.setStrokeWidth(Math.max(2f, r * .2f)); paint.setColor(0x40ffffff); c.drawCircle(cx, cy, r, paint);
        paint.setColor(accent); c.drawArc(cx - r, cy - r, cx + r, cy + r, start, 100, false, paint);
        // This only runs past the early return, so frames stop being requested once loading turns
        // off.
        postInvalidateOnAnimation();
    }
}
