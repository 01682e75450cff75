/*
 * Draws the configured service name at the top of the sidebar rail using a plain Canvas and two
 * reused paints, with no image. The name and its initial are fixed in the constructor. draw()
 * decides how much to show from the rail width.
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

/** The service name from config at the top of the sidebar rail; nothing is fetched. */
final class SidebarBranding {
    final MainActivity a; final String name, initial;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final TextPaint font = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    SidebarBranding(MainActivity a) {
        this.a = a; String value = a.config.optString("name", "").trim(); name = value.isEmpty() ? "Sidekick Player" : value;
        // Takes the first code point rather than the first char, so a name that starts with a
        // surrogate pair keeps both halves.
        initial = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase();
        font.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /** A badge with the initial once the rail is 48 wide; the name beside it once it is over 140. */
    void draw(Canvas c, float railWidth) {
        if (railWidth < 48) return;
        // The badge is a 36-unit rounded square from (17, 54) to (53, 90), tinted with the current
        // accent.
        paint.setColor(a.accent); c.drawRoundRect(17, 54, 53, 90, 9, 9, paint);
        font.setColor(0xff10171b); font.setTextSize(20); font.setTextAlign(Paint.Align.CENTER); c.drawText(initial, 35, 79, font);
        if (railWidth <= 140) return;
        font.setColor(0xffe8eded); font.setTextSize(19); font.setTextAlign(Paint.Align.LEFT);
        // The name starts at x 65 and is cut with an ellipsis to railWidth - 80, for example 160
        // units on a 240-wide rail.
        c.drawText(TextUtils.ellipsize(name, font, railWidth - 80, TextUtils.TruncateAt.END).toString(), 65, 79, font);
    }
}
