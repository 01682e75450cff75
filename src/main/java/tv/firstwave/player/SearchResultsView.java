/*
 * Draws global search results as a TV-style screen: stacked rows of cards for the Movies, Shows
 * and TV sections, plus a guide section that pairs a channel column with that channel's airings
 * and a detail pane. When there are no result groups it shows recent searches or a status panel
 * instead. changed() rebuilds the grouping from the search's parallel results and resultSections
 * lists and resets focus. Key presses and swipes move the focus state (group, per-row position,
 * channel, airing), and selected() turns that state back into a result index to open. Drawing and
 * touch both use a fixed 1280x580 layout space that is scaled to the view size.
 */
package tv.firstwave.player;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class SearchResultsView extends View {
    final GlobalSearch search;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * groups and rows are parallel: rows.get(j) holds indexes into search.results for section
     * groups.get(j), in result order.
     */
    final List<String> groups = new ArrayList<>();
    final List<List<Integer>> rows = new ArrayList<>();
    /**
     * Focused card index per section, keyed by section name; an absent key means the first card.
     */
    final Map<String, Integer> positions = new HashMap<>();
    /**
     * channel indexes channels, airing indexes within schedule(), and historyIndex marks the
     * highlighted recent search shown when there are no groups.
     */
    int group, channel, airing, historyIndex;
    /**
     * Only meaningful in the Programs group: true while the channel column has focus rather than
     * the airing list.
     */
    boolean channelFocus;
    /**
     * offset is the vertical scroll in layout units, animated toward group * 375; touchX and
     * touchY hold the ACTION_DOWN point in layout units.
     */
    float offset, touchX, touchY;
    ValueAnimator animation;
    /**
     * Each inner list holds the result indexes of Programs entries that share one stream_id.
     */
    final List<List<Integer>> channels = new ArrayList<>();
    int BG = 0xff101419, PANEL = 0xff1c232a;
    static final int WHITE = 0xfff5f4ef, MUTED = 0xffa5afb8;

    SearchResultsView(GlobalSearch search) {
        super(search.a);
        this.search = search;
        group = channel = airing = 0;
        offset = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setContentDescription("Search results");
        setOnFocusChangeListener((v, f) -> {
            invalidate();
        });
        applyAppearance();
    }

    /**
     * Must run after the search's result lists change, because selected() and onDraw index into
     * them through these lists. The running animation is cancelled first so that its updates
     * cannot overwrite the reset offset.
     */
    void changed() {
        if (animation != null) animation.cancel();
        groups.clear();
        rows.clear();
        positions.clear();
        channels.clear();
        group = channel = airing = 0;
        offset = 0;
        channelFocus = false;
        // Groups follow this fixed order, and a section with no results gets no group; results in
        // any other section are never shown.
        String[] order = {"Movies", "Shows", "Programs", "TV"};
        for (String section : order) {
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < search.results.size(); i++) if (search.resultSections.get(i).equals(section)) ids.add(i);
            if (!ids.isEmpty()) {
                groups.add(section);
                rows.add(ids);
            }
        }
        // Guide programs grouped by their channel, keeping result order
        Map<String, List<Integer>> byChannel = new LinkedHashMap<>();
        // Programs results are counted in rows and also split by channel here. The LinkedHashMap
        // keeps channels in first-appearance order, so Programs results at indexes 2, 3 and 4 with
        // stream_ids A, B and A give [[2,4],[3]].
        for (int i = 0; i < search.results.size(); i++) if (search.resultSections.get(i).equals("Programs")) {
            byChannel.computeIfAbsent(search.results.get(i).optString("stream_id"), k -> new ArrayList<>()).add(i);
        }
        channels.addAll(byChannel.values());
        // Keeps the history highlight inside the list after it shrinks; an empty history gives 0.
        historyIndex = Math.min(historyIndex, Math.max(0, search.history().size() - 1));
        describeSelection();
        invalidate();
    }

    /**
     * Clamps channel so that a stale value past the end still yields the last channel's airings.
     */
    List<Integer> schedule() {
        if (channels.isEmpty()) return Collections.emptyList();
        return channels.get(Math.min(channel, channels.size() - 1));
    }

    /**
     * Returns an index into search.results, or -1 when there are no groups. Programs uses airing
     * within the current channel; other groups use the stored position, clamped to the row, so a
     * stored 9 in a four-card row selects the fourth card.
     */
    int selected() {
        if (groups.isEmpty()) return -1;
        List<Integer> values = groups.get(group).equals("Programs") ? schedule() : rows.get(group);
        int focused = groups.get(group).equals("Programs")
            ? airing : positions.getOrDefault(groups.get(group), 0);
        return values.get(Math.min(values.size() - 1, focused));
    }

    /**
     * Clamps to the first and last group. Pressing up at the first group hands focus to the search
     * input. The target offset of group * 375 matches the row spacing in onDraw, so moving to
     * group 2 scrolls to 750.
     */
    void moveGroup(int direction) {
        int next = Math.max(0, Math.min(groups.size() - 1, group + direction));
        if (next == group) {
            if (direction < 0) search.input.requestFocus();
            return;
        }
        group = next;
        channelFocus = false;
        if (animation != null) animation.cancel();
        animation = ValueAnimator.ofFloat(offset, group * 375f);
        animation.setDuration(180);
        animation.addUpdateListener(animator -> {
            offset = (float) animator.getAnimatedValue();
            invalidate();
        });
        animation.start();
    }

    /**
     * With no groups, keys are handled only when the input is blank and there is history. Up on
     * the first entry returns focus to the input, and OK reruns the highlighted search.
     */
    @Override public boolean onKeyDown(int key, KeyEvent e) {
        if (groups.isEmpty()) {
            List<String> history = search.history();
            if (search.input.getText().toString().trim().isEmpty() && !history.isEmpty()) {
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    if (historyIndex == 0) search.input.requestFocus();
                    else historyIndex--;
                } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    historyIndex = Math.min(history.size() - 1, historyIndex + 1);
                } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                    search.input.setText(history.get(Math.min(historyIndex, history.size() - 1)));
                    search.search();
                } else return super.onKeyDown(key, e);
                invalidate();
                return true;
            }
            return super.onKeyDown(key, e);
        }
        // Each axis collapses to -1, 0 or +1 from the D-pad key.
        int horizontal = key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
        int vertical = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            // OK on the channel column only moves focus to that channel's airings, and a second OK
            // opens an airing.
            if (groups.get(group).equals("Programs") && channelFocus) channelFocus = false;
            else search.open(selected());
            invalidate();
            return true;
        }
        if (groups.get(group).equals("Programs")) {
            // Left focuses the channel column and right focuses the airing list.
            if (horizontal != 0) channelFocus = horizontal < 0;
            if (vertical != 0) {
                if (channelFocus) {
                    int next = channel + vertical;
                    // Moving past the first or last channel leaves the Programs group.
                    if (next < 0 || next >= channels.size()) moveGroup(vertical);
                    else { channel = next; airing = 0; }
                } else {
                    int next = airing + vertical;
                    // Airings continue across channels: up from airing 0 of channel 1 lands on the
                    // last airing of channel 0. From the first channel, up leaves the group, and
                    // down past the last airing of the last channel does the same.
                    if (next < 0) {
                        if (channel <= 0) moveGroup(-1);
                        else { channel--; airing = schedule().size() - 1; }
                    } else if (next >= schedule().size()) {
                        if (channel + 1 < channels.size()) { channel++; airing = 0; }
                        else moveGroup(1);
                    } else airing = next;
                }
            }
        } else {
            if (horizontal != 0) {
                String name = groups.get(group);
                // Left and right stop at the row ends rather than wrapping.
                positions.put(name, Math.max(0, Math.min(rows.get(group).size() - 1,
                    positions.getOrDefault(name, 0) + horizontal)));
            }
            if (vertical != 0) moveGroup(vertical);
        }
        // Keys that are neither directional nor OK are passed on unhandled.
        if (horizontal == 0 && vertical == 0) return super.onKeyDown(key, e);
        describeSelection();
        invalidate();
        return true;
    }

    void applyAppearance() {
        BG = 0xff101419;
        PANEL = 0xff1c232a;
        setBackgroundColor(BG);
        invalidate();
    }

    /**
     * Prefers the program title when search.programs has a non-null entry at the same index as the
     * result, so programs is read as parallel to results.
     */
    void describeSelection() {
        int selected = selected();
        setContentDescription(selected < 0 ? "Search results"
            : search.resultSections.get(selected) + ": " + (search.programs.size() > selected
                && search.programs.get(selected) != null ? search.programs.get(selected).optString("title")
                : search.results.get(selected).optString("name")) + ". Press OK to open.");
    }

    void box(Canvas c, float x, float y, float w, float h, int color, float r) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        c.drawRoundRect(x, y, x + w, y + h, r, r, paint);
    }

    /**
     * Draws one line ellipsized to width, clipped from just above the text size to just below the
     * baseline.
     */
    void label(Canvas c, String value, float x, float y, float size, int color, float width, boolean bold) {
        text.setColor(color);
        text.setTextSize(size);
        text.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        c.save();
        c.clipRect(x, y - size - 4, x + width, y + 5);
        c.drawText(TextUtils.ellipsize(value, text, width, TextUtils.TruncateAt.END).toString(), x, y, text);
        c.restore();
    }

    /**
     * Wraps to width in muted 20-unit text, keeping at most max lines and ending with an ellipsis.
     */
    void paragraph(Canvas c, String value, float x, float y, float width, int max) {
        text.setTextSize(20);
        text.setColor(MUTED);
        text.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), text, (int) width)
            .setMaxLines(max).setEllipsize(TextUtils.TruncateAt.END).build();
        c.save(); c.translate(x, y); layout.draw(c); c.restore();
    }

    /**
     * Uses stream_icon, falling back to cover. When the bitmap is not cached, a load is requested
     * with invalidate as its callback, so the real image replaces the placeholder on a later draw.
     */
    void artwork(Canvas c, JSONObject o, float x, float y, float w, float h, boolean poster) {
        String url = o.optString("stream_icon", o.optString("cover", ""));
        Bitmap b = search.art.get(url);
        if (b == null) {
            search.art.request(url, this::invalidate);
            box(c, x, y, w, h, PANEL, 6);
            label(c, poster ? "SP" : "TV", x + 15, y + h / 2, 32, MUTED, w - 30, true);
            return;
        }
        c.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(x, y, x + w, y + h), 7, 7, Path.Direction.CW);
        c.clipPath(clip);
        // Posters fill their frame, channel logos fit inside it
        float scale = poster ? Math.max(w / b.getWidth(), h / b.getHeight()) :
            Math.min(w / b.getWidth(), h / b.getHeight());
        float iw = b.getWidth() * scale, ih = b.getHeight() * scale;
        c.drawBitmap(b, null, new RectF(x + (w - iw) / 2, y + (h - ih) / 2,
            x + (w + iw) / 2, y + (h + ih) / 2), paint);
        c.restore();
    }

    /**
     * With no groups this draws one of three states: a blank query with no history, recent
     * searches, or a panel for loading, failure or no matches.
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.save();
        // Layout is done on a fixed 1280x580 canvas
        c.scale(getWidth() / 1280f, getHeight() / 580f);
        c.drawColor(BG);
        if (groups.isEmpty()) {
            if (search.input.getText().toString().trim().isEmpty()) {
                List<String> history = search.history();
                if (history.isEmpty()) {
                    box(c, 36, 50, 1208, 232, PANEL, 18);
                    label(c, "Your next watch starts here", 64, 110, 31, WHITE, 1100, true);
                    label(c, "Enter a movie, show, channel or program title.", 64, 155, 23, MUTED, 1100, false);
                    label(c, search.voiceAvailable ? "Select Speak to search by voice."
                        : "Use your remote or the on-screen keyboard to search.", 64, 204, 21, 0xfff0e175, 1100, false);
                } else {
                    label(c, "RECENT SEARCHES", 32, 48, 17, 0xfff0e175, 1100, true);
                    // Shows a window of seven entries that keeps the highlight at the sixth row or
                    // higher; historyIndex 8 gives start 3 and rows 3 to 9.
                    int start = Math.max(0, historyIndex - 5);
                    for (int i = start; i < Math.min(history.size(), start + 7); i++) {
                        float y = 72 + (i - start) * 61;
                        boolean current = hasFocus() && i == historyIndex;
                        box(c, 32, y, 1188, 52, current ? 0xfff0e175 : PANEL, 10);
                        label(c, history.get(i), 55, y + 35, 23, current ? BG : WHITE, 1110, false);
                    }
                }
            } else {
                box(c, 300, 112, 680, 230, PANEL, 20);
                label(c, search.loading ? "Searching your library…"
                    : search.loadFailed ? "Some sources could not load" : "No matching titles yet", 330, 181, 29, WHITE, 620, true);
                paragraph(c, search.loading ? "Finding channels, movies, shows and guide programs."
                    : search.loadFailed ? "Check your connection, then select the retry message above."
                    : "Try a shorter title, check the spelling, or choose All to search more of your library.", 330, 214, 600, 3);
            }
            c.restore();
            return;
        }
        // Hints at the group above the focused one.
        if (group > 0) label(c, "↑ " + displayName(groups.get(group - 1)), 32, 21, 17, MUTED, 1200, false);
        for (int j = 0; j < groups.size(); j++) {
            // Groups sit 375 units apart, shifted by the scroll offset; blocks wholly outside the
            // 580-unit height are skipped.
            float y = 56 + j * 375 - offset;
            if (y > 580 || y + 340 < 0) continue;
            boolean focused = j == group;
            String name = groups.get(j);
            label(c, displayName(name), 32, y, 24, focused ? WHITE : MUTED, 850, true);
            label(c, rows.get(j).size() + " matches", 1040, y, 17, MUTED, 190, false);
            if (name.equals("Programs")) {
                drawPrograms(c, y + 25, focused);
                continue;
            }
            List<Integer> ids = rows.get(j);
            int current = positions.getOrDefault(name, 0);
            // Uses the same seven-card window as history, keeping the current card at the sixth
            // slot or earlier.
            int first = Math.max(0, current - 5);
            for (int i = first; i < Math.min(first + 7, ids.size()); i++) {
                JSONObject o = search.results.get(ids.get(i));
                float x = 32 + (i - first) * 173, top = y + 25;
                boolean selected = focused && i == current && hasFocus();
                box(c, x - 3, top - 3, 162, 292, selected ? 0xfff0e175 : PANEL, 12);
                artwork(c, o, x, top, 156, 238, !name.equals("TV"));
                box(c, x, top + 238, 156, 48, selected ? 0xfff0e175 : PANEL, 0);
                label(c, o.optString("name"), x + 9, top + 268, 18, selected ? BG : WHITE, 138, false);
                // Dims every card in rows that are not focused.
                if (!focused) box(c, x, top, 156, 286, 0x65000000, 8);
            }
        }
        c.restore();
    }

    String displayName(String name) {
        if (name.equals("TV")) return "Live TV channels";
        if (name.equals("Programs")) return "On the TV guide";
        return name;
    }

    /**
     * Shows up to three channel tiles and four airings in windows that follow channel and airing,
     * plus a detail pane for the current airing. Entries are looked up in search.programs by
     * result index.
     */
    void drawPrograms(Canvas c, float y, boolean focused) {
        if (channels.isEmpty()) return;
        int first = Math.max(0, channel - 2);
        for (int i = first; i < Math.min(first + 3, channels.size()); i++) {
            JSONObject ch = search.results.get(channels.get(i).get(0));
            float top = y + (i - first) * 112;
            // The fill highlight appears only while the channel column has focus; the white
            // outline always marks the current channel.
            box(c, 32, top, 160, 105, focused && channelFocus && i == channel ? 0xff55543b : PANEL, 8);
            if (i == channel) {
                paint.setColor(WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
                c.drawRoundRect(32, top, 192, top + 105, 8, 8, paint); paint.setStyle(Paint.Style.FILL);
            }
            artwork(c, ch, 42, top + 5, 140, 60, false);
            label(c, ch.optString("name"), 42, top + 91, 16, WHITE, 140, false);
        }
        List<Integer> values = schedule();
        first = Math.max(0, airing - 2);
        for (int i = first; i < Math.min(first + 4, values.size()); i++) {
            JSONObject p = search.programs.get(values.get(i));
            float top = y + (i - first) * 78;
            boolean selected = focused && !channelFocus && i == airing;
            box(c, 220, top, 550, 72, selected && hasFocus() ? 0xfff0e175 : BG, 7);
            label(c, p.optString("title"), 236, top + 28, 21, selected && hasFocus() ? BG : WHITE, 518, false);
            label(c, search.time(p), 236, top + 55, 17, selected && hasFocus() ? BG : MUTED, 518, false);
        }
        // Depends on airing being inside the current schedule, which the key and touch handlers
        // keep by resetting airing to 0 whenever channel changes.
        JSONObject p = search.programs.get(values.get(airing));
        box(c, 800, y, 445, 326, PANEL, 10);
        label(c, p.optString("title"), 820, y + 36, 24, WHITE, 400, true);
        label(c, search.time(p), 820, y + 70, 17, MUTED, 400, false);
        paragraph(c, p.optString("description", "No description available"), 820, y + 90, 400, 7);
        label(c, "OK  Watch, save or set a reminder", 820, y + 308, 17, 0xfff0e175, 400, false);
    }

    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Maps screen pixels into the 1280x580 layout space used by onDraw.
        float x = e.getX() * 1280f / getWidth(), y = e.getY() * 580f / getHeight();
        if (e.getAction() == MotionEvent.ACTION_DOWN) { touchX = x; touchY = y; return true; }
        // Events between down and up are consumed; only the release acts.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        float dx = x - touchX, dy = y - touchY;
        // Swipes are turned into D-pad presses
        if (Math.abs(dx) > 45 || Math.abs(dy) > 45) {
            int key = Math.abs(dy) > Math.abs(dx)
                ? (dy < 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP)
                : (dx < 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
            onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            return true;
        }
        performClick();
        requestFocus();
        if (groups.isEmpty()) {
            List<String> history = search.history();
            // Mirrors the history layout in onDraw, with rows 61 units apart from y 72 and the
            // same window start.
            int start = Math.max(0, historyIndex - 5), visible = (int) ((y - 72) / 61) + start;
            if (y >= 72 && visible >= 0 && visible < Math.min(history.size(), start + 7)) {
                search.input.setText(history.get(visible));
                search.search();
            }
            return true;
        }
        // Finds the group under the finger from the scroll offset: with offset 375 and y 100, (375
        // + 44) / 375 gives row 1.
        int row = (int) Math.floor((offset + y - 56) / 375);
        if (row < 0 || row >= groups.size()) return true;
        String value = groups.get(row);
        // Card tops sit 25 units below each group's 56-unit title baseline.
        float rowY = 81 + row * 375 - offset;
        if (value.equals("Programs")) {
            if (x < 200) {
                // Uses the same window start as drawPrograms. Tapping a channel selects it and its
                // first airing without opening anything.
                int visible = (int) ((y - rowY) / 112) + Math.max(0, channel - 2);
                if (y >= rowY && visible >= 0 && visible < channels.size()) { channel = visible; airing = 0; group = row; invalidate(); }
            } else if (x < 770) {
                // Tapping an airing focuses and opens it in one step.
                int visible = (int) ((y - rowY) / 78) + Math.max(0, airing - 2);
                if (y >= rowY && visible >= 0 && visible < schedule().size()) { airing = visible; group = row; channelFocus = false; search.open(selected()); }
            }
        } else {
            // Card columns are 173 units apart, offset by the same seven-card window start as
            // onDraw.
            int visible = (int) ((x - 32) / 173) + Math.max(0, positions.getOrDefault(value, 0) - 5);
            if (x >= 32 && y >= rowY && y <= rowY + 286 && visible >= 0 && visible < rows.get(row).size()) {
                group = row;
                positions.put(value, visible);
                search.open(selected());
            }
        }
        return true;
    }
    /**
     * Stops a running scroll animation so it no longer invalidates the view after detach.
     */
    @Override protected void onDetachedFromWindow() {
        if (animation != null) animation.cancel();
        super.onDetachedFromWindow();
    }
}
