/*
 * Gives drawn library screens a focusable View with the activity, the sidebar labels, one shared
 * anti-aliased Paint and the sidebar state fields. The position, dispose and appearance hooks do
 * little or nothing here; MainActivity calls them on whichever screen it holds, so subclasses
 * override them.
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Base of the drawn library screens (My list): the sidebar state and drawing helpers. The
 * constructor calls none of the overridable methods, because a subclass sets its fields after
 * super() returns. Keys a subclass passes up (Back on the sidebar) fall to View, so the activity
 * handles them.
 */
class LibraryShell extends View {
    final MainActivity a;
    final String[] labels = SidebarLayout.LABELS;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** saved: the My list variant. nav: sidebar entry; zone 0 is the sidebar. */
    boolean saved; int nav, zone, row;

    LibraryShell(MainActivity activity) {
        // Each new screen refreshes the branding, and the activity rebuilds it only when its
        // config has changed.
        super(activity); a = activity; setFocusable(true); setFocusableInTouchMode(true); activity.refreshSidebarBranding();
    }

    String positionKey() { return ""; }
    void savePosition() {}
    void restorePosition() {}
    void dispose() {}
    void applyAppearance() { invalidate(); }

    /**
     * Switches the shared Paint to FILL and sets its color, so later drawing with p inherits both
     * settings.
     */
    void box(Canvas canvas, float x, float y, float w, float h, int color) { p.setStyle(Paint.Style.FILL); p.setColor(color); canvas.drawRoundRect(x, y, x + w, y + h, 8, 8, p); }
    void icon(Canvas canvas, int index, float x, float y, int color) { SidebarLayout.icon(canvas, index, x, y, color, p); }
}
