/*
 * Resolves the user's stored background theme and highlight colour from SharedPreferences and
 * turns them into ARGB values for drawing. Each Theme holds its own palette. Its background and
 * row helpers adapt a colour tuned for the first theme by adding the per-channel difference
 * between that theme's colour and this one's, clamped to 0–255. Unknown or missing preference ids
 * fall back to the first entry of each array. The first highlight means "use the config's accent",
 * so accent() and highlightFill() both special-case HIGHLIGHTS[0] by identity.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONObject;

/** Background themes and highlight colours, chosen in Settings → Appearance. */
final class Appearance {
    static final int MINT = 0xff66e6cb;

    /**
     * Palette of one background theme; label is a string resource id and the other ints are ARGB
     * colours.
     */
    static final class Theme {
        final String id; final int label, background, panel, row, surface, cell;
        Theme(String id, int label, int background, int panel, int row, int surface, int cell) {
            this.id = id; this.label = label; this.background = background; this.panel = panel; this.row = row; this.surface = surface; this.cell = cell; }
        /** Maps a colour designed for the dark theme onto this one, keeping its alpha. */
        int background(int defaultArgb) { return shift(defaultArgb, background, THEMES[0].background); }
        /**
         * Same shift as background(), but measured against the row colour, so a row-tinted design
         * colour follows this theme's row shade.
         */
        int row(int defaultArgb) { return shift(defaultArgb, row, THEMES[0].row); }
    }

    static final class Highlight {
        final String id; final int label, color;
        Highlight(String id, int label, int color) { this.id = id; this.label = label; this.color = color; }
    }

    /**
     * Order matters: index 0 is the fallback for unknown ids and the reference palette that
     * shift() measures from.
     */
    static final Theme[] THEMES = {
        new Theme("dark", R.string.theme_dark, 0xff10171b, 0xff1b252c, 0xff263139, 0xff1f292e, 0xff1f2627),
        new Theme("midnight", R.string.theme_midnight, 0xff0b1226, 0xff141d36, 0xff1f2a47, 0xff18223d, 0xff19213a),
        new Theme("charcoal", R.string.theme_charcoal, 0xff161616, 0xff202020, 0xff2c2c2c, 0xff252525, 0xff232323),
        new Theme("plum", R.string.theme_plum, 0xff1a1020, 0xff261a2e, 0xff33243c, 0xff2b1e33, 0xff281d2e)};
    // Entry 0 follows the service config's accent.
    static final Highlight[] HIGHLIGHTS = {
        new Highlight("default", R.string.highlight_default, MINT),
        new Highlight("teal", R.string.highlight_teal, 0xff2bb5a5),
        new Highlight("blue", R.string.highlight_blue, 0xff5b9dff),
        new Highlight("amber", R.string.highlight_amber, 0xffffb74d),
        new Highlight("coral", R.string.highlight_coral, 0xffff7a6b),
        new Highlight("violet", R.string.highlight_violet, 0xffb48cff)};

    /**
     * An empty or unknown stored id matches no theme, so the first theme is returned; highlight()
     * below does the same with HIGHLIGHTS.
     */
    static Theme theme(SharedPreferences prefs) { String id = prefs.getString("backgroundTheme", "");
        for (Theme t : THEMES) if (t.id.equals(id)) return t; return THEMES[0]; }
    static Highlight highlight(SharedPreferences prefs) { String id = prefs.getString("highlightColor", "");
        for (Highlight h : HIGHLIGHTS) if (h.id.equals(id)) return h; return HIGHLIGHTS[0]; }
    /** The config may carry an "accent" colour such as "#66E6CB"; a missing or bad one gives the app's mint. */
    static int defaultAccent(JSONObject config) {
        // The parsed colour is forced opaque by OR-ing in the alpha byte, so a value that carries
        // its own alpha still draws fully opaque. parseColor throws IllegalArgumentException on a
        // malformed string, and that exception is caught below.
        try { String value = config.optString("accent"); return value.isEmpty() ? MINT : Color.parseColor(value) | 0xff000000; }
        catch (IllegalArgumentException e) { return MINT; } }
    /**
     * The identity comparison works because highlight() always returns an element of HIGHLIGHTS
     * itself.
     */
    static int accent(SharedPreferences prefs, JSONObject config) { Highlight h = highlight(prefs); return h == HIGHLIGHTS[0] ? defaultAccent(config) : h.color; }
    /**
     * Replaces the top byte with alpha and keeps the RGB; alpha should be 0–255, for example 64
     * puts 0x40 in the alpha byte.
     */
    static int alpha(int color, int alpha) { return (color & 0xffffff) | (alpha << 24); }
    /** List selector fill: the design's default, or the chosen highlight at the default's alpha. */
    static int highlightFill(Context context, int defaultArgb) {
        Highlight h = highlight(context.getSharedPreferences("viewer", Context.MODE_PRIVATE));
        // The unsigned shift extracts the default's alpha byte, so the chosen highlight keeps the
        // design's translucency.
        return h == HIGHLIGHTS[0] ? defaultArgb : alpha(h.color, defaultArgb >>> 24); }
    /**
     * Moves each RGB channel by (to − from) and clamps it, keeping color's alpha. For example, a
     * channel of 100 with to 20 and from 30 becomes 90. A channel of 5 with the same pair would
     * reach −5 and is clamped to 0.
     */
    static int shift(int color, int to, int from) {
        int r = Color.red(color) + Color.red(to) - Color.red(from), g = Color.green(color) + Color.green(to) - Color.green(from),
            b = Color.blue(color) + Color.blue(to) - Color.blue(from);
        return Color.argb(Color.alpha(color), Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b))); }
}
