/*
 * Shows up to four live players as tiles on a 1280×720 virtual canvas that is scaled to the view's
 * real size, both for placing the PlayerViews and for drawing labels, focus frames and the channel
 * browser over them. The arrays channels, players, views and errors are indexed by tile and always
 * change together through play() and stop(). Keys and taps either move focus between tiles or,
 * while browser is non-null, move and pick within the browser list. close() is the only exit: it
 * releases every player once, detaches from the guide and either reopens the focused channel or
 * refreshes the guide.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Several live channels at once in a 2×2 (or 2×1) grid, one player per tile, never more tiles than
 * the provider's connection limit. OK on a tile opens a channel browser for it.
 */
final class Multiview extends FrameLayout {
    static final int BROWSER_ROWS = 10;
    final LiveGuide g; final MainActivity a; final int slots;
    final JSONObject[] channels; final ExoPlayer[] players; final PlayerView[] views; final String[] errors;
    int focus, browseRow, browseTop; boolean closed;
    /** The channel browser's list, or null while it is closed. */
    List<JSONObject> browser;

    Multiview(LiveGuide g, JSONObject first) {
        super(g.activity); this.g = g; a = g.activity;
        // A limit of 0 or less means none was reported and gives 4 tiles; otherwise it is clamped
        // to 1..4, so a limit of 1 gives a single tile and a limit of 7 gives 4.
        slots = a.providerConnectionLimit > 0 ? Math.max(1, Math.min(4, a.providerConnectionLimit)) : 4;
        channels = new JSONObject[slots]; players = new ExoPlayer[slots]; views = new PlayerView[slots]; errors = new String[slots]; channels[0] = first;
        setBackgroundColor(Color.BLACK); setWillNotDraw(false);
    }

    void start() { assign(0, channels[0]); if (slots > 1) { focus = 1; openBrowser(); } }

    /**
     * Two columns 640 wide and rows 360 high with a 4-unit inset on each side; with two or fewer
     * tiles the single row is moved down 180 to sit mid-screen. For example, tile(3) in a 2×2 grid
     * is 644,364 to 1276,716, and tile(1) with two slots is 644,184 to 1276,536.
     */
    RectF tile(int i) { float top = slots > 2 ? 0 : 180; return new RectF(i % 2 * 640 + 4, top + i / 2 * 360 + 4, i % 2 * 640 + 636, top + i / 2 * 360 + 356); }

    void place(int i) {
        // Converts the tile from 1280×720 units to pixels. It waits for a non-zero width, because
        // onSizeChanged places every view again once the size is known.
        if (views[i] == null || getWidth() == 0) return; RectF r = tile(i); float x = getWidth() / 1280f, y = getHeight() / 720f;
        LayoutParams p = new LayoutParams(Math.round(r.width() * x), Math.round(r.height() * y)); p.leftMargin = Math.round(r.left * x); p.topMargin = Math.round(r.top * y); views[i].setLayoutParams(p);
    }

    /**
     * The layout change is posted, so new layout params are not set while this layout pass is
     * still running.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); post(() -> { for (int i = 0; i < slots; i++) place(i); }); }

    void assign(int i, JSONObject channel) {
        // A locked channel plays only after the gate's callback runs. The closed check stops a
        // late approval from starting a player after close() has released everything.
        if (a.channelControls.locked(channel)) a.channelControls.gate(() -> { if (!closed) play(i, channel); }); else play(i, channel);
    }

    void play(int i, JSONObject channel) {
        // The old player in this tile is released first, so each tile never holds more than one
        // player and one connection.
        stop(i); channels[i] = channel; errors[i] = ""; ExoPlayer p = players[i] = LivePlayerFactory.create(a);
        PlayerView v = views[i] = new PlayerView(a); v.setUseController(false); v.setFocusable(false); v.setShutterBackgroundColor(Color.BLACK); v.setPlayer(p); addView(v); place(i);
        p.addListener(new Player.Listener() {
            // The identity check ignores errors from a player this tile has since replaced.
            @Override public void onPlayerError(PlaybackException error) { if (players[i] == p) { errors[i] = PlaybackHelp.describe(error).title; invalidate(); } }
            @Override public void onPlaybackStateChanged(int state) { invalidate(); }
        });
        // Demo mode uses the fixed sample; otherwise a channel's own direct_url wins, and only
        // without it is the Xtream live path built, with a .ts or .m3u8 ending picked by
        // XtreamOptions.
        String direct = channel.optString("direct_url"), url = a.demo ? "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4" : !direct.isEmpty() ? direct
            : a.host + "/live/" + a.enc(a.username) + "/" + a.enc(a.password) + "/" + a.enc(g.id(channel)) + (XtreamOptions.preferTransportStream(a) ? ".ts" : ".m3u8");
        p.setTrackSelectionParameters(PlaybackLanguages.applyLive(a.prefs, p.getTrackSelectionParameters()));
        p.setMediaItem(new MediaItem.Builder().setUri(url).setMediaId("multiview:" + i).build()); p.prepare(); p.play(); invalidate();
    }

    void stop(int i) {
        if (players[i] != null) { views[i].setPlayer(null); players[i].release(); removeView(views[i]); }
        players[i] = null; views[i] = null; channels[i] = null; errors[i] = "";
    }

    void openBrowser() {
        browser = new ArrayList<>(g.chrome.eligible()); browseRow = 0;
        // The browser starts on the channel already in the focused tile, if any. With no match it
        // starts at row 0.
        for (int i = 0; i < browser.size(); i++) if (channels[focus] != null && g.id(browser.get(i)).equals(g.id(channels[focus]))) browseRow = i;
        // The window of BROWSER_ROWS rows is centred on the selection where possible. For example,
        // row 12 gives browseTop 7, and row 3 gives 0.
        browseTop = Math.max(0, browseRow - BROWSER_ROWS / 2); requestMetadata(); invalidate();
    }

    void moveBrowser(int by) {
        if (browser.isEmpty()) return; browseRow = Math.max(0, Math.min(browser.size() - 1, browseRow + by));
        // The window scrolls only when the selection leaves it. For example, with browseTop 0,
        // moving to row 10 sets browseTop to 1, so rows 1 to 10 show.
        if (browseRow < browseTop) browseTop = browseRow; if (browseRow >= browseTop + BROWSER_ROWS) browseTop = browseRow - BROWSER_ROWS + 1; requestMetadata(); invalidate();
    }

    /**
     * The browser is cleared before assign, so a lock gate opened by assign is not drawn under the
     * browser.
     */
    void choose(int row) { JSONObject channel = browser.get(row); browser = null; assign(focus, channel); invalidate(); }

    /**
     * Guide data and logos are requested only for the rows currently visible.
     */
    void requestMetadata() { for (int i = browseTop; i < Math.min(browseTop + BROWSER_ROWS, browser.size()); i++) { g.requestEpg(browser.get(i)); g.requestLogo(browser.get(i)); } }

    /** Guide listings or logos arrived. */
    void refreshBrowserMetadata() { invalidate(); }

    void applyAppearance() { invalidate(); }

    /**
     * Back closes the browser first, and closes the multiview only when no browser is open.
     */
    boolean back() { if (browser != null) { browser = null; invalidate(); } else close(true); return true; }

    /** Releases every player and hands the screen back; with resume the focused tile's channel plays full screen. */
    void close(boolean resume) {
        // The focused channel is captured before stop() clears the channels array. The closed flag
        // makes repeat calls do nothing.
        if (closed) return; closed = true; JSONObject focused = channels[focus];
        for (int i = 0; i < slots; i++) stop(i);
        g.removeView(this); if (g.multiview == this) g.multiview = null; g.requestFocus();
        if (resume && !g.disposed && focused != null) g.openChannel(g.id(focused), true); else if (!g.disposed) g.refresh();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode(); boolean ok = k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
        // Keys outside Back, OK, Menu and the four D-pad arrows return false, so the rest of the
        // window can handle them. For handled keys, key-up events and any key after close are
        // swallowed.
        if (k != KeyEvent.KEYCODE_BACK && !ok && k != KeyEvent.KEYCODE_MENU && (k < KeyEvent.KEYCODE_DPAD_UP || k > KeyEvent.KEYCODE_DPAD_RIGHT)) return false;
        if (e.getAction() != KeyEvent.ACTION_DOWN || closed) return true;
        if (k == KeyEvent.KEYCODE_BACK) { if (e.getRepeatCount() == 0) back(); return true; }
        if (browser != null) {
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) moveBrowser(k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            else if (ok && e.getRepeatCount() == 0 && !browser.isEmpty()) choose(browseRow);
            return true;
        }
        // Left and right toggle the column with XOR. The min keeps focus in range when the partner
        // tile does not exist: with one slot, 0^1 is 1, clamped back to 0.
        if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT) focus = Math.min(slots - 1, focus ^ 1);
        else if (k == KeyEvent.KEYCODE_DPAD_UP && focus >= 2) focus -= 2;
        else if (k == KeyEvent.KEYCODE_DPAD_DOWN && focus + 2 < slots) focus += 2;
        else if (ok && e.getRepeatCount() == 0) openBrowser();
        else if (k == KeyEvent.KEYCODE_MENU && e.getRepeatCount() == 0) stop(focus);
        invalidate(); return true;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Every touch action is consumed, but only ACTION_UP acts. Its position is converted to
        // 1280×720 units.
        if (e.getActionMasked() != MotionEvent.ACTION_UP || closed) return true; float x = e.getX() * 1280f / getWidth(), y = e.getY() * 720f / getHeight();
        // A row covers 60 units from y=96, including the 6-unit gap below it; for example y=250
        // gives browseTop+2. A tap left of the panel (x<760) closes the browser, and a tap above
        // the first row does nothing.
        if (browser != null) { int hit = browseTop + (int) Math.floor((y - 96) / 60); if (x < 760) browser = null; else if (y >= 96 && hit < Math.min(browseTop + BROWSER_ROWS, browser.size())) choose(hit); invalidate(); return true; }
        // Tiles do not overlap, so at most one tile takes focus and opens the browser.
        for (int i = 0; i < slots; i++) if (tile(i).contains(x, y)) { focus = i; openBrowser(); }
        return true;
    }

    @Override protected void dispatchDraw(Canvas c) {
        // Children are drawn first, so labels, frames and the browser overlay sit on top of the
        // video.
        super.dispatchDraw(c); c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f); LiveGuide.GuideCanvas d = g.canvas;
        for (int i = 0; i < slots; i++) { RectF r = tile(i);
            if (channels[i] == null) { d.rect(c, r.left, r.top, r.width(), r.height(), g.CELL, 8); d.label(c, "+  Add a channel", r.left + 24, r.centerY() + 8, 22, g.WHITE, r.width() - 48, true); }
            else { d.rect(c, r.left, r.bottom - 40, r.width(), 40, 0xb0000000, 0); d.label(c, channels[i].optString("name"), r.left + 14, r.bottom - 14, 17, g.WHITE, r.width() - 28, true);
                if (!errors[i].isEmpty()) d.label(c, errors[i], r.left + 24, r.centerY() + 8, 18, g.MUTED, r.width() - 48, false); }
            if (i == focus) { d.paint.setColor(g.ACCENT); d.paint.setStyle(Paint.Style.STROKE); d.paint.setStrokeWidth(4); c.drawRoundRect(r, 8, 8, d.paint); d.paint.setStyle(Paint.Style.FILL); }
        }
        if (browser == null) { d.rect(c, 390, 680, 500, 32, 0xd0101816, 16); d.label(c, "OK Change channel   \u2022   \u2630 Remove   \u2022   Back Close", 412, 702, 15, g.WHITE, 460, false); }
        else { d.rect(c, 760, 0, 520, 720, (g.PANEL & 0xffffff) | 0xf5000000, 0); d.label(c, "Choose a channel for view " + (focus + 1), 784, 60, 22, g.WHITE, 470, true);
            if (browser.isEmpty()) d.label(c, "No channels available", 784, 130, 18, g.MUTED, 470, false);
            for (int i = browseTop; i < Math.min(browseTop + BROWSER_ROWS, browser.size()); i++) { JSONObject ch = browser.get(i); float y = 96 + (i - browseTop) * 60; boolean sel = i == browseRow;
                d.rect(c, 772, y, 496, 54, sel ? g.WHITE : g.CELL, 6); Bitmap logo = g.logos.get(g.id(ch));
                // The logo is scaled to fit a 53×32 box centred at x=810 in the row. For example,
                // a 200×100 logo gets s=0.265 and is drawn 53×26.5.
                if (logo != null) { float s = Math.min(53f / logo.getWidth(), 32f / logo.getHeight()), w = logo.getWidth() * s, h = logo.getHeight() * s; c.drawBitmap(logo, null, new RectF(810 - w / 2, y + 27 - h / 2, 810 + w / 2, y + 27 + h / 2), d.paint); }
                GuideProgram on = g.currentProgram(ch); d.label(c, ch.optString("name"), 848, y + 24, 17, sel ? g.BACK : g.WHITE, 400, true);
                d.label(c, on == null ? "No program information" : on.title, 848, y + 45, 14, sel ? g.BACK : g.MUTED, 400, false); }
        }
        c.restore();
    }
}
