/*
 * Holds the fixed geometry of the TV sidebar: the visible labels, the section names passed on when
 * an entry is chosen, the vertical positions and the hand-drawn stroke icons. All of these share
 * one index, so entry 2 shows Live TV, switches to section TV and draws icon 2. Adding an entry
 * means giving it the same index in LABELS, SECTIONS and icon().
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** Entries, positions and icons of the TV sidebar, in 1280×720 design units. */
final class SidebarLayout {
    static final String[] LABELS = {"Search", "Home", "Live TV", "Movies", "Shows", "Recordings", "My list", "Settings"};
    /** Section names for switchSection; 3 and 4 must equal the Movies and Shows labels. */
    static final String[] SECTIONS = {"Search", "Home", "TV", "Movies", "Shows", "Recordings", "Favorites", "Settings"};

    private SidebarLayout() { }

    /** Entries sit 60 apart below the brand, from y 156 to 576. */
    static float centerY(int index) { return 156 + index * 60; }

    /**
     * Out-of-range indexes are clamped: -1 gives Search and 99 gives Settings.
     */
    static String section(int index) { return SECTIONS[Math.max(0, Math.min(SECTIONS.length - 1, index))]; }

    /** Line icons about 22 units across, centred on (cx, cy). The paint is left filling. */
    static void icon(Canvas c, int index, float x, float y, int color, Paint p) {
        // Overwrites the shader, colour and stroke settings on the caller's paint, so a caller
        // that reuses the paint must set them again afterwards.
        p.setShader(null); p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.2f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        switch (index) {
            case 0: c.drawCircle(x - 2, y - 2, 7, p); c.drawLine(x + 3, y + 3, x + 9, y + 9, p); break;
            case 1: path.moveTo(x - 10, y - 1); path.lineTo(x, y - 10); path.lineTo(x + 10, y - 1); path.moveTo(x - 7, y - 3); path.lineTo(x - 7, y + 9); path.lineTo(x + 7, y + 9); path.lineTo(x + 7, y - 3); c.drawPath(path, p); break;
            case 2: c.drawRoundRect(x - 11, y - 8, x + 11, y + 6, 2.5f, 2.5f, p); c.drawLine(x - 5, y + 10, x + 5, y + 10, p); break;
            case 3: c.drawRoundRect(x - 10, y - 9, x + 10, y + 9, 2.5f, 2.5f, p); c.drawLine(x - 5, y - 9, x - 5, y + 9, p); c.drawLine(x + 5, y - 9, x + 5, y + 9, p); c.drawLine(x - 10, y, x + 10, y, p); break;
            case 4: c.drawRoundRect(x - 10, y - 6, x + 10, y + 9, 2.5f, 2.5f, p); c.drawLine(x - 6, y - 10, x + 6, y - 10, p); break;
            // Case 5 switches to fill for the inner dot; the reset after the switch covers every
            // other case.
            case 5: c.drawCircle(x, y, 10, p); p.setStyle(Paint.Style.FILL); c.drawCircle(x, y, 4.5f, p); break;
            case 6: path.moveTo(x - 7, y - 10); path.lineTo(x + 7, y - 10); path.lineTo(x + 7, y + 10); path.lineTo(x, y + 5); path.lineTo(x - 7, y + 10); path.close(); c.drawPath(path, p); break;
            // Any index outside 0 to 6 draws the Settings icon. It is a small circle, eight spokes
            // 45 degrees apart running from radius 7.5 to 10.5, and an outer ring.
            default: c.drawCircle(x, y, 4, p);
                for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; float cos = (float) Math.cos(a), sin = (float) Math.sin(a); c.drawLine(x + cos * 7.5f, y + sin * 7.5f, x + cos * 10.5f, y + sin * 10.5f, p); }
                c.drawCircle(x, y, 7.5f, p);
        }
        // Leaves the paint filling, whichever case ran.
        p.setStyle(Paint.Style.FILL);
    }
}
