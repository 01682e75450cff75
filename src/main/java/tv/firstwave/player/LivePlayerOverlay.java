/*
 * Draws the full-screen live chrome over LiveGuide and handles its keys and taps. LiveGuide holds
 * the full and overlay flags and calls update, reset, show, hide and dispatch. The overlay reads
 * the guide's canvas, logos and current program to draw, and calls back showOverlay, hideOverlay,
 * changeChannel and menu. While a LiveChannelGuide picker is attached, keys, drawing and touches
 * go to the picker. expanded adds the program details panel, and shownAt times the auto-hide.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Full-screen live chrome over the guide: the info bar, program details (Right), the channel
 * picker (Left) and overlay keys. It draws nothing while the guide is not full screen.
 */
final class LivePlayerOverlay extends FrameLayout {
    static final long HIDE_AFTER = 8000L;
    final MainActivity a; final LiveGuide g;
    /**
     * picker is non-null exactly while a LiveChannelGuide child is attached; shownAt is an uptime
     * stamp from which the auto-hide is measured.
     */
    boolean expanded; LiveChannelGuide picker; long shownAt;

    LivePlayerOverlay(LiveGuide g) {
        super(g.activity); this.g = g; a = g.activity; setWillNotDraw(false); setFocusable(false);
    }

    /** Called every second and on each guide refresh; the overlay hides itself after 8 idle seconds. */
    void update() {
        if (picker != null) picker.refreshVisible();
        else if (g.full && g.overlay && !expanded && SystemClock.uptimeMillis() - shownAt > HIDE_AFTER) g.hideOverlay();
        invalidate();
    }

    /**
     * Any open picker is closed first, so a reset never leaves a picker behind.
     */
    void reset() { closeGuide(); expanded = false; invalidate(); }
    void show() { shownAt = SystemClock.uptimeMillis(); invalidate(); }
    void hide() { expanded = false; invalidate(); }
    void refreshLogos() { invalidate(); }
    void applyAppearance() { invalidate(); }

    /** The zap rank of LiveGuide.changeChannel: num when positive, else the 1-based item position. */
    int number(JSONObject channel) {
        if (channel.optInt("num") > 0) return channel.optInt("num");
        // Linear scan that compares LiveGuide ids; 0 means the channel is not in items.
        for (int i = 0; i < a.items.length(); i++) { JSONObject c = a.items.optJSONObject(i); if (c != null && g.id(c).equals(g.id(channel))) return i + 1; }
        return 0;
    }

    /** Channels that zapping can reach. */
    Collection<JSONObject> eligible() {
        List<JSONObject> out = new ArrayList<>();
        // Keeps only the channels that the profile permits and that ChannelControls does not hide.
        for (int i = 0; i < a.items.length(); i++) { JSONObject c = a.items.optJSONObject(i); if (c != null && a.allowed("live", c) && !a.channelControls.hidden(c)) out.add(c); }
        return out;
    }

    void openGuide() {
        // Only one picker at a time, and only in full screen.
        if (!g.full || picker != null) return;
        picker = new LiveChannelGuide(this); addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        g.showOverlay(); picker.open();
    }

    void closeGuide() {
        // picker is cleared before close runs, so a repeated call for the same picker returns at
        // the null check.
        if (picker == null) return; LiveChannelGuide closing = picker; picker = null;
        // Focus goes back to the guide, and the auto-hide timer restarts from now.
        closing.close(); removeView(closing); g.requestFocus(); shownAt = SystemClock.uptimeMillis(); invalidate();
    }

    boolean back() {
        if (picker != null) { picker.back(); return true; }
        if (expanded) { expanded = false; show(); return true; }
        return false;
    }

    /** Full-screen keys before the guide sees them: Left opens the picker, Right the details. */
    boolean dispatch(KeyEvent e) {
        if (picker != null) return picker.dispatch(e);
        // Only the first down event acts. Repeats and up events are still consumed, so the guide
        // never receives Left or Right in full screen.
        int k = e.getKeyCode(); boolean press = e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0;
        if (k == KeyEvent.KEYCODE_DPAD_LEFT) { if (press) openGuide(); return true; }
        if (k == KeyEvent.KEYCODE_DPAD_RIGHT) { if (press) { expanded = !expanded; g.showOverlay(); } return true; }
        return false;
    }

    /** Keys while the overlay is shown: OK hides it, Up/Down zap, Menu opens options. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (picker != null) return super.dispatchKeyEvent(e);
        int k = e.getKeyCode(); boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) { if (down && e.getRepeatCount() == 0) { expanded = false; g.hideOverlay(); } return true; }
        if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            // Down and Channel Down move +1, and Up and Channel Up move −1. Repeats are not
            // filtered, so holding the key keeps zapping.
            if (down) { g.changeChannel(k == KeyEvent.KEYCODE_DPAD_DOWN || k == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1); if (g.full) g.showOverlay(); } return true; }
        if (k == KeyEvent.KEYCODE_MENU) { if (down && e.getRepeatCount() == 0) g.menu(); return true; }
        return false;
    }

    /** A tap in full screen toggles the overlay; elsewhere touches fall through to the guide. */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning false lets the touch reach other views, both outside full screen and while the
        // picker is up.
        if (!g.full || picker != null) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_UP) { if (g.overlay) { expanded = false; g.hideOverlay(); } else g.showOverlay(); }
        return true;
    }

    @Override protected void onDraw(Canvas c) {
        if (!g.full || picker != null) return;
        // The canvas is scaled from a 1280×720 design space, so every coordinate below is in that
        // space.
        c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f); g.canvas.drawFull(c);
        JSONObject current = g.playingChannel();
        if (g.overlay && current != null) {
            Bitmap logo = g.logos.get(g.id(current));
            // The logo is fitted into 96×58 with its aspect kept and its bottom at y 500; for a
            // 200×100 logo, s = min(0.48, 0.58) = 0.48, so it is drawn at 96×48.
            if (logo != null) { float s = Math.min(96f / logo.getWidth(), 58f / logo.getHeight()), w = logo.getWidth() * s, h = logo.getHeight() * s; c.drawBitmap(logo, null, new RectF(42, 500 - h, 42 + w, 500), g.canvas.paint); }
            if (expanded) { GuideProgram on = g.currentProgram(current);
                // The panel takes PANEL's color bits with alpha forced to 0xf0, so it stays nearly
                // opaque whatever PANEL's own alpha is.
                g.canvas.rect(c, 42, 236, 760, 190, (g.PANEL & 0xffffff) | 0xf0000000, 10); g.canvas.label(c, "ABOUT THIS PROGRAM", 66, 274, 15, g.ACCENT, 700, true);
                // A missing program and a program with an empty description get different
                // messages.
                g.canvas.paragraph(c, on == null ? "Program information is not available for this channel." : on.description.isEmpty() ? "No description supplied for this program." : on.description, 66, 288, 712, 5);
            }
        }
        c.restore();
    }
}
