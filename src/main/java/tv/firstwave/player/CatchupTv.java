/*
 * Full-screen overlay on the live guide that lists a channel's past programs and plays a chosen
 * one. show() suspends the guide, attaches itself and fetches the program table on the guide's
 * worker pool. When nothing archived is found there, it falls back to the full guide data, and
 * archive() keeps only ended programs inside the channel's archive window. A generation counter
 * discards replies that arrive after the overlay was closed or reopened. play() builds an
 * ExoPlayer and PlayerView pointed at address(), and stopPlayback() tears them down and returns to
 * the list. Drawing uses a fixed 1280×720 design space scaled to the view.
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A channel's archive: lists its past programs from the provider (get_simple_data_table, else the
 * full guide) and plays one through the provider's timeshift address. Shown over the guide.
 */
final class CatchupTv extends FrameLayout {
    /**
     * Number of visible program rows; move() and onTouchEvent keep the focused row within top to
     * top + ROWS − 1.
     */
    static final int ROWS = 9;
    final LiveGuide g; final MainActivity a;
    final List<GuideProgram> programs = new ArrayList<>();
    JSONObject channel; GuideProgram playingProgram; ExoPlayer player; PlayerView video;
    /**
     * row is the focused index in programs and top the first visible index. generation identifies
     * the latest load, and barUntil is the wall-clock time until which the playback bar stays
     * drawn.
     */
    int row, top, generation, days; String status = ""; long barUntil;
    /**
     * Redraws once a second while a player exists, so the position text and progress line move. It
     * stops rescheduling itself once player is null.
     */
    final Runnable tick = new Runnable() { public void run() { invalidate(); if (player != null) g.handler.postDelayed(this, 1000); } };

    CatchupTv(LiveGuide g) { super(g.activity); this.g = g; a = g.activity; setWillNotDraw(false); setFocusable(true); setFocusableInTouchMode(true); }

    /** The provider's archive timezone from a player_api sign-in reply (server_info.timezone). */
    static TimeZone timezone(JSONObject playerApiResponse) {
        JSONObject server = playerApiResponse == null ? null : playerApiResponse.optJSONObject("server_info");
        String id = server == null ? "" : server.optString("timezone").trim();
        // A blank or missing id uses the device zone. TimeZone.getTimeZone returns GMT for an id
        // it does not recognise.
        return id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    void open(JSONObject channel) {
        if (g.disposed || channel == null) return;
        // A locked channel opens only after the parental PIN is accepted.
        if (a.channelControls.locked(channel)) a.channelControls.gate(() -> show(channel)); else show(channel);
    }

    void show(JSONObject channel) {
        // List state is reset before the load, so rows from a previous channel never show under
        // the new name.
        if (g.disposed) return; g.suspend(); this.channel = channel; programs.clear(); row = top = 0; status = "Loading catch-up programs\u2026";
        // A channel without a positive archive length gets a 7-day window.
        days = channel.optInt("tv_archive_duration") > 0 ? channel.optInt("tv_archive_duration") : 7;
        if (getParent() == null) g.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestFocus(); invalidate();
        // Incrementing generation here makes any earlier load's reply stale.
        int request = ++generation; String url = a.api("get_simple_data_table") + "&stream_id=" + a.enc(g.id(channel)), epgId = channel.optString("epg_channel_id");
        g.workers.execute(() -> {
            List<GuideProgram> found = new ArrayList<>(); boolean failed = false; long now = System.currentTimeMillis(), oldest = now - days * 86400000L;
            // A failed table request is remembered but is not final, because the guide fallback
            // below may still supply programs.
            try { found.addAll(GuideProgram.parse(new JSONObject(a.get(url)))); } catch (Exception e) { failed = true; }
            // The full guide is read only when the table gave nothing archived and the channel has
            // an EPG id.
            try { if (archive(found, now, oldest).isEmpty() && !epgId.isEmpty()) found.addAll(a.fullEpg.read(epgId)); } catch (Exception ignored) { }
            // The error text is shown only when the table request failed and nothing archived was
            // found by either source.
            List<GuideProgram> past = archive(found, now, oldest); boolean error = failed && past.isEmpty();
            // Drops the reply if a newer load has started or the overlay was removed in the
            // meantime.
            g.handler.post(() -> { if (request != generation || getParent() == null) return; programs.addAll(past);
                status = error ? "Catch-up could not be loaded. Check your connection and try again." : past.isEmpty() ? "No catch-up programs are available for this channel." : ""; invalidate(); });
        });
    }

    /** Programs that have ended inside the archive window, newest first and without duplicates. */
    static List<GuideProgram> archive(List<GuideProgram> all, long now, long oldest) {
        List<GuideProgram> out = new ArrayList<>();
        // Keeps programs that ended at or before now and started at or after oldest. Duplicates
        // are judged by start time alone, keeping the first one seen, so the same slot from both
        // the table and the guide counts once.
        for (GuideProgram p : all) { boolean seen = false; for (GuideProgram o : out) seen |= o.start == p.start; if (!seen && p.end <= now && p.start >= oldest) out.add(p); }
        Collections.sort(out, (x, y) -> Long.compare(y.start, x.start)); return out;
    }

    /** host/timeshift/user/password/minutes/yyyy-MM-dd:HH-mm/id.ts, the start in the archive timezone. */
    String address(GuideProgram p) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US); format.setTimeZone(a.archiveTimezone != null ? a.archiveTimezone : TimeZone.getDefault());
        // Duration is rounded up to whole minutes, at least 1. For example, a program of 30 min 20
        // s gives (1 820 000 + 59 999) / 60 000 = 31.
        long minutes = Math.max(1, (p.end - p.start + 59999) / 60000);
        // The start is formatted in the activity's archive timezone, or the device zone when that
        // is null. Username, password and channel id are URL-encoded.
        return a.host + "/timeshift/" + a.enc(a.username) + "/" + a.enc(a.password) + "/" + minutes + "/" + format.format(p.start) + "/" + a.enc(g.id(channel)) + ".ts";
    }

    void play() {
        if (programs.isEmpty() || player != null) return;
        // Without app access, ensure() runs first, and play() retries only if the overlay is still
        // attached.
        if (a.appAccess != null && !a.appAccess.allowed()) { a.appAccess.ensure(() -> { if (getParent() != null) play(); }); return; }
        // The focused row is the program played. player is assigned before the listener is added,
        // so the listener's player == p checks can tell this player from a later one.
        playingProgram = programs.get(row); ExoPlayer p = player = LivePlayerFactory.create(a);
        // The video view is added at child index 0, behind any other child. The playback bar is
        // drawn after the children in dispatchDraw, so it appears over the video.
        video = new PlayerView(a); video.setUseController(false); video.setBackgroundColor(Color.BLACK); video.setFocusable(false); video.setPlayer(p); addView(video, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        p.addListener(new Player.Listener() {
            // Events from a player that has since been replaced or released are ignored. On an
            // error, the problem is stored for the Fix playback screen, playback stops, and its
            // title becomes the status line.
            @Override public void onPlayerError(PlaybackException error) { if (player != p) return; a.lastPlaybackKind = "catch-up"; a.lastPlaybackProblem = PlaybackHelp.describe(error); stopPlayback(); status = a.lastPlaybackProblem.title + " \u00b7 Settings \u2192 Fix playback"; }
            @Override public void onPlaybackStateChanged(int state) { if (player == p && state == Player.STATE_ENDED) stopPlayback(); else invalidate(); }
        });
        p.setMediaItem(new MediaItem.Builder().setUri(address(playingProgram)).setMediaId("catchup").build()); p.prepare(); p.play();
        // Shows the bar and starts the once-a-second redraw.
        status = ""; showBar(); g.handler.post(tick);
    }

    void stopPlayback() {
        // Detaches the view and releases the player before clearing the fields; a null player also
        // stops tick from rescheduling.
        if (player == null) return; g.handler.removeCallbacks(tick); video.setPlayer(null); player.release(); player = null; removeView(video); video = null; playingProgram = null; requestFocus(); invalidate();
    }

    /**
     * Bumping generation discards any load still in flight.
     */
    void close() { generation++; stopPlayback(); if (getParent() != null) { g.removeView(this); g.requestFocus(); g.canvas.invalidate(); } }

    void showBar() { barUntil = System.currentTimeMillis() + 5000; invalidate(); }

    /**
     * The target position is clamped at 0, so rewinding near the start goes to the beginning.
     */
    void seek(long delta) { if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() + delta)); showBar(); }

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        // During playback, Back only returns to the list; a Back from the list closes the overlay.
        if (key == KeyEvent.KEYCODE_BACK) { if (player != null) stopPlayback(); else close(); return true; }
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        if (player != null) {
            // Key repeats do not toggle pause, so holding OK cannot flip it back and forth, but
            // repeats still refresh the bar.
            if (ok || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (event.getRepeatCount() == 0) player.setPlayWhenReady(!player.getPlayWhenReady()); showBar(); }
            else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND) seek(-30000);
            else if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) seek(30000);
            else if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) showBar(); else return super.onKeyDown(key, event);
            return true;
        }
        // In the list, up and down move focus, and left and right are consumed so focus cannot
        // leave the overlay.
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { move(key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1); return true; }
        if (ok) { if (event.getRepeatCount() == 0) play(); return true; }
        return key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || super.onKeyDown(key, event);
    }

    @Override public boolean onKeyUp(int key, KeyEvent event) { return key == KeyEvent.KEYCODE_BACK || super.onKeyUp(key, event); }

    /**
     * Clamps row to the list and scrolls top just enough to keep it visible. For example, with 9
     * rows and top 0, moving to row 9 sets top to 1.
     */
    void move(int by) { if (programs.isEmpty()) return; row = Math.max(0, Math.min(programs.size() - 1, row + by)); if (row < top) top = row; if (row >= top + ROWS) top = row - ROWS + 1; invalidate(); }

    /** A tap on a row plays it; a tap during playback shows the bar or pauses when it is shown. */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only finger-up is acted on, and the coordinates are mapped into the same 1280×720 space
        // that dispatchDraw uses.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return true; float x = e.getX() * 1280f / getWidth(), y = e.getY() * 720f / getHeight();
        // A tap while the bar is visible toggles pause, and every tap shows the bar again.
        if (player != null) { if (System.currentTimeMillis() < barUntil) player.setPlayWhenReady(!player.getPlayWhenReady()); showBar(); return true; }
        // Rows start at y 170 and are spaced 56 apart. For example, y 300 gives floor(130 / 56) =
        // 2, which plays the third visible row.
        int hit = top + (int) Math.floor((y - 170) / 56); if (x >= 60 && x <= 760 && y >= 170 && hit < Math.min(top + ROWS, programs.size())) { row = hit; play(); }
        return true;
    }

    String when(long time) { return DateFormat.format(DateFormat.is24HourFormat(a) ? "EEE d MMM \u00b7 HH:mm" : "EEE d MMM \u00b7 h:mm a", time).toString(); }

    /**
     * Formats as m:ss under an hour and h:mm:ss from an hour up; for example, 3 725 000 ms gives
     * 1:02:05.
     */
    String clock(long ms) { long s = Math.max(0, ms) / 1000; return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format(Locale.US, "%d:%02d", s / 60, s % 60); }

    @Override protected void dispatchDraw(Canvas c) {
        // Everything below is drawn in 1280×720 units, scaled to the view's real size.
        c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f); LiveGuide.GuideCanvas d = g.canvas;
        if (player == null) {
            d.rect(c, 0, 0, 1280, 720, g.BACK, 0); d.label(c, "CATCH-UP", 60, 70, 16, g.ACCENT, 600, true); d.label(c, channel == null ? "" : channel.optString("name"), 60, 110, 30, g.WHITE, 1160, true);
            d.label(c, "Programs from the last " + days + (days == 1 ? " day" : " days") + "   \u2022   OK Play   \u2022   Back Close", 60, 145, 16, g.MUTED, 1160, false);
            // The status sits under the header while the list is empty, and along the bottom when
            // rows are shown.
            if (!status.isEmpty()) d.label(c, status, 60, programs.isEmpty() ? 210 : 702, 20, g.MUTED, 1160, false);
            for (int i = top; i < Math.min(top + ROWS, programs.size()); i++) { GuideProgram p = programs.get(i); float y = 170 + (i - top) * 56; boolean focused = i == row;
                d.rect(c, 60, y, 700, 50, focused ? g.WHITE : g.CELL, 6); d.label(c, when(p.start), 76, y + 32, 16, focused ? g.BACK : g.MUTED, 200, false);
                d.label(c, p.title, 290, y + 32, 19, focused ? g.BACK : g.WHITE, 400, focused); d.label(c, Math.max(1, (p.end - p.start) / 60000) + " min", 700, y + 32, 15, focused ? g.BACK : g.MUTED, 56, false); }
            // The side panel details the focused program.
            if (row < programs.size()) { GuideProgram p = programs.get(row); d.rect(c, 790, 170, 430, 500, g.PANEL, 10); d.label(c, p.title, 814, 212, 22, g.WHITE, 390, true);
                d.label(c, when(p.start) + " \u2013 " + g.clock(p.end), 814, 244, 16, g.ACCENT, 390, false); d.paragraph(c, p.description.isEmpty() ? "No description supplied for this program." : p.description, 814, 262, 390, 16); }
        }
        // The scale is undone before the children, including the video, are drawn, so they draw at
        // real size over the list layer.
        c.restore(); super.dispatchDraw(c);
        // The bar shows while barUntil is in the future or while playback is paused.
        if (player != null && (System.currentTimeMillis() < barUntil || !player.getPlayWhenReady())) {
            // length is at least 1 ms, so the progress fraction never divides by zero.
            c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f); long position = player.getCurrentPosition(), length = Math.max(1, playingProgram.end - playingProgram.start);
            d.rect(c, 0, 540, 1280, 180, 0xd0101816, 0); d.label(c, "CATCH-UP \u00b7 " + channel.optString("name"), 42, 580, 16, g.ACCENT, 1100, true); d.label(c, playingProgram.title, 42, 616, 26, g.WHITE, 1100, true);
            d.rect(c, 42, 640, 1196, 3, 0xff5a6462, 0); d.rect(c, 42, 640, 1196 * Math.min(1f, position / (float) length), 3, g.ACCENT, 0);
            d.label(c, clock(position) + " / " + clock(length) + (player.getPlayWhenReady() ? "" : "   \u2022   Paused") + "     OK Pause     \u2190 \u2192  30 s     Back Programs", 42, 680, 17, g.WHITE, 1196, false);
            c.restore();
        }
    }
}
