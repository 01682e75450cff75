/*
 * Builds the TV guide panel that sits over live playback. It has a category column on the left
 * and, on the right, a search box above a three-column channel list showing the channel, the
 * program on now and the program up next. The constructor copies the owner's eligible channels
 * into `all` and builds parallel category id and name lists. filter() then rebuilds `matches` from
 * the selected category and the search text, and ChannelAdapter draws those rows. Picking a
 * channel either moves the shared LiveGuide to that category and row and tunes it, or opens the
 * channel by id. A MenuIdleTimeout is fed by every key, touch and motion event; open() starts it,
 * and close() or detaching stops it.
 */
package tv.firstwave.player;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

// Category list beside a filterable channel list with now/next program columns.
final class LiveChannelGuide extends LinearLayout {
    final LivePlayerOverlay owner;
    final MainActivity activity;
    final LiveGuide guide;
    /**
     * Copied once from owner.eligible() in the constructor and never refreshed afterwards;
     * `matches` is the subset currently listed and is rebuilt by filter().
     */
    final ArrayList<JSONObject> all = new ArrayList<>();
    final ArrayList<JSONObject> matches = new ArrayList<>();
    final ArrayList<String> ids = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    final TextView empty;
    final ChannelAdapter channelAdapter = new ChannelAdapter();
    final GroupAdapter groupAdapter = new GroupAdapter();
    final ListView groups, channels;
    final EditText search;
    final TextView heading;
    /**
     * Index into ids and names; `selection` always holds ids.get(selectedGroup), and selectGroup
     * updates both together.
     */
    int selectedGroup;
    String selection = "";
    /**
     * Fed by the dispatch overrides below; it only closes the guide when canCloseForIdle agrees.
     */
    final MenuIdleTimeout idle = new MenuIdleTimeout(this::canCloseForIdle,
            this::closeForIdle);

    LiveChannelGuide(LivePlayerOverlay owner) {
        super(owner.a); this.owner = owner; activity = owner.a; guide = owner.g;
        setOrientation(VERTICAL); setPadding(activity.dp(32), activity.dp(24), activity.dp(32), activity.dp(24));
        setBackgroundColor(activity.theme.background(0xBD081217));

        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the heading take all width the Close button leaves; -2 is
        // wrap_content.
        heading = PlayerDesign.title(activity, "TV guide", 26); top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(PlayerDesign.iconAction(activity, "Close", R.drawable.player_more, true,
                owner::closeGuide), new LinearLayout.LayoutParams(activity.dp(100), activity.dp(38)));
        addView(top);
        TextView now = PlayerDesign.label(activity, "Playing · " + (guide.playingChannel()==null?"Live TV":guide.playingChannel().optString("name")), 12, activity.accent);
        now.setPadding(0, activity.dp(3), 0, activity.dp(15)); addView(now);

        // Height 0 with weight 1 makes the body fill the space between the header and the hint
        // line.
        LinearLayout body = new LinearLayout(activity); addView(body, new LayoutParams(-1, 0, 1));
        LinearLayout side = activity.column(); side.setPadding(0, 0, activity.dp(16), 0);
        body.addView(side, new LinearLayout.LayoutParams(0, -1, 1));
        TextView categoriesTitle = PlayerDesign.label(activity, "CATEGORIES", 11, 0xFFAFBFBD);
        categoriesTitle.setLetterSpacing(.1f); side.addView(categoriesTitle, new LinearLayout.LayoutParams(-1, activity.dp(35)));
        groups = new ListView(activity); styleList(groups); side.addView(groups, new LinearLayout.LayoutParams(-1, 0, 1));

        // The weight of 3 against the category column's 1 gives the channel side three quarters of
        // the width.
        LinearLayout rightSide = activity.column(); body.addView(rightSide, new LinearLayout.LayoutParams(0, -1, 3));
        search = new EditText(activity); search.setId(View.generateViewId()); search.setSingleLine();
        search.setTextSize(14); search.setPadding(activity.dp(12), 0, activity.dp(12), 0); search.setHint("Find a channel in this category");
        search.setTextColor(PlayerDesign.INK); search.setHintTextColor(0xFFAFBFBD);
        search.setBackground(PlayerDesign.surface(0x99152127, 0xFF475B62));
        rightSide.addView(search, new LinearLayout.LayoutParams(-1, activity.dp(36)));
        LinearLayout labels = new LinearLayout(activity); labels.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(5));
        String[] columnNames = {"CHANNEL", "ON NOW", "UP NEXT"}; for (String name : columnNames) labels.addView(PlayerDesign.label(activity, name, 10, 0xFFAFBFBD), new LinearLayout.LayoutParams(0, -2, 1));
        rightSide.addView(labels);
        FrameLayout listStack = new FrameLayout(activity); rightSide.addView(listStack, new LinearLayout.LayoutParams(-1, 0, 1));
        channels = new ListView(activity); styleList(channels); listStack.addView(channels, new FrameLayout.LayoutParams(-1,-1));
        empty = PlayerDesign.label(activity, "No channels in this category", 14, 0xFFAFBFBD); empty.setGravity(Gravity.CENTER);
        // The channel ListView shows this label in its place whenever its adapter reports zero
        // rows.
        listStack.addView(empty, new FrameLayout.LayoutParams(-1,-1)); channels.setEmptyView(empty);

        TextView hint = PlayerDesign.label(activity, "← Categories     OK Watch channel     Back Return     •     Your channel keeps playing", 11, 0xFFAFBFBD);
        hint.setPadding(0, activity.dp(12), 0, 0); addView(hint);

        // The fixed entries frame the list: All channels and Favorites first, the guide's own
        // categories in its order, and Recently watched last.
        all.addAll(owner.eligible()); ids.add(""); names.add("All channels");
        ids.add("@favorites"); names.add("Favorites");
        // Guide ids that are empty, start with "@" or are already present are skipped, so the
        // fixed entries are never repeated; each name comes from the same index of catNames.
        for (int i=0;i<guide.catIds.size();i++) if (!guide.catIds.get(i).isEmpty() && !guide.catIds.get(i).startsWith("@") && !ids.contains(guide.catIds.get(i))) { ids.add(guide.catIds.get(i)); names.add(guide.catNames.get(i)); }
        ids.add("@recent"); names.add("Recently watched");
        // indexOf gives -1 when the guide's current category id is not in this list, and the clamp
        // turns that into 0, All channels.
        selectedGroup = Math.max(0, ids.indexOf(guide.catIds.get(guide.catIndex)));
        selection = ids.get(selectedGroup);
        groups.setAdapter(groupAdapter); channels.setAdapter(channelAdapter);
        // Selection events fire as D-pad focus moves down the categories, so the channel list
        // follows without pressing OK.
        groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { selectGroup(pos); }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        groups.setOnItemClickListener((p,v,pos,id) -> { selectGroup(pos); focusChannels(); });
        // The tapped channel and category are read before closeGuide runs. If the category is one
        // of the guide's own, the guide switches to it, clears its query and searches its filtered
        // list for the same id. top keeps eight rows above the chosen row, clamped at zero: row 20
        // gives top 12, and row 3 gives top 0.
        channels.setOnItemClickListener((p,v,pos,id) -> {
            JSONObject channel = matches.get(pos);
            String category = selection;
            owner.closeGuide();
            int source = guide.catIds.indexOf(category);
            if (source >= 0) {
                guide.catIndex = source; guide.query = ""; guide.filter();
                for (int i = 0; i < guide.channels.size(); i++) {
                    if (guide.id(guide.channels.get(i)).equals(guide.id(channel))) {
                        guide.row = i; guide.top = Math.max(0, i - 8); guide.zone = 2;
                        guide.refresh(); guide.tune(true); return;
                    }
                }
            }
            // Reached when the category is not a guide category, for example Favorites, or when
            // the channel is missing from the guide's filtered list.
            guide.openChannel(guide.id(channel), true);
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Each keystroke counts as activity and refilters immediately.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                idle.interacted(); filter();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // The keyboard's action key hides the soft keyboard and moves focus to the list; returning
        // true consumes the action.
        search.setOnEditorActionListener((v,a,e) -> { ((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0); focusChannels(); return true; });
        // These links rely on the ids set by styleList and search.setId above; without them the
        // links would point at no view.
        groups.setNextFocusRightId(channels.getId()); channels.setNextFocusLeftId(groups.getId());
        // The first filter() fills the list for the initially selected category.
        channels.setNextFocusUpId(search.getId()); search.setNextFocusDownId(channels.getId()); filter();
    }

    /**
     * Closing for idle is allowed only while the activity is in the foreground, the guide is live
     * and full, this panel is still the owner's current picker, and it is on screen.
     */
    boolean canCloseForIdle() {
        return activity.foreground && !guide.disposed && guide.full &&
               owner.picker == this && isShown();
    }
    void closeForIdle() {
        // The player overlay is hidden as well, so an idle timeout leaves only playback on screen.
        owner.closeGuide();
        guide.hideOverlay();
    }
    void close() {
        // Only the timer and soft keyboard are dealt with here; removing the view is left to the
        // caller.
        idle.stop();
        ((InputMethodManager)activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        search.getWindowToken(),0);
    }
    /**
     * Passing focus changes on lets the timeout account for the window losing focus, for example
     * to a dialog.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); idle.windowFocusChanged(focused);
    }
    @Override protected void onDetachedFromWindow() {
        idle.stop(); super.onDetachedFromWindow();
    }
    /**
     * Every input passes through these three overrides, so any key, touch or motion resets the
     * idle timer before children handle it.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        idle.interacted(); return super.dispatchKeyEvent(e);
    }
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        idle.interacted(); return super.dispatchTouchEvent(e);
    }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        idle.interacted(); return super.dispatchGenericMotionEvent(e);
    }

    void styleList(ListView list) {
        // Each list gets a generated id so the focus links in the constructor have targets.
        list.setId(View.generateViewId()); list.setDivider(new ColorDrawable(0x304F666D)); list.setDividerHeight(activity.dp(3));
        list.setCacheColorHint(0); list.setBackgroundColor(0); list.setDrawSelectorOnTop(true);
        StateListDrawable selector = new StateListDrawable();
        // A pressed row uses a stronger fill (alpha 0x44) than a focused row (0x30); drawing the
        // selector on top keeps it visible over the row backgrounds set in bind().
        selector.addState(new int[]{android.R.attr.state_pressed}, PlayerDesign.surface(Appearance.highlightFill(activity, 0x4465E5C4), activity.accent));
        selector.addState(new int[]{android.R.attr.state_focused}, PlayerDesign.surface(Appearance.highlightFill(activity, 0x3065E5C4), activity.accent));
        selector.addState(new int[0], PlayerDesign.surface(0,0));
        list.setSelector(selector);
    }

    void open() {
        // The timer starts with the current window focus, then the saved category is reselected
        // and focus moves to the channels.
        idle.start(hasWindowFocus());
        groups.setSelection(selectedGroup);
        focusChannels();
        // Retry after layout if focus did not land inside the guide.
        post(() -> { if (owner.picker == this && !hasFocus()) focusChannels(); });
    }
    void focusChannels() {
        // With no matches, focus goes to the categories so it never lands on an empty list.
        if (matches.isEmpty()) { groups.requestFocus(); return; }
        channels.requestFocus();
        int pos = 0;
        for (int i = 0; i < matches.size(); i++)
            if (guide.id(matches.get(i)).equals(guide.tuned)) { pos = i; break; }
        channels.setSelection(pos);
    }

    void selectGroup(int position) {
        // Repeat selection events for the same category return early, so typed search text is not
        // wiped.
        if (position == selectedGroup) return;
        selectedGroup = position; selection = ids.get(position);
        // Clearing the search may run filter() through the TextWatcher, and the explicit call
        // rebuilds the list for the new category either way. The group adapter is refreshed so the
        // accent highlight moves.
        search.setText(""); filter(); groupAdapter.notifyDataSetChanged();
    }

    void filter() {
        // Names are lower-cased with Locale.ROOT so matching does not depend on the device
        // language. An empty query is a substring of every name, so it keeps all channels.
        matches.clear(); String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (JSONObject item : all) {
            String itemId = guide.id(item);
            // A channel is skipped if Favorites is selected and its key is not a favorite, if
            // Recent is selected and its id was not watched recently, or if a plain category is
            // selected and its category_id differs. "" filters nothing.
            if ((selection.equals("@favorites") && !activity.favorites.contains(activity.key(item))) ||
                (selection.equals("@recent") && !activity.recentChannels().contains(itemId)) ||
                (!selection.isEmpty() && !selection.startsWith("@") && !selection.equals(item.optString("category_id")))) continue;
            if (item.optString("name").toLowerCase(Locale.ROOT).contains(q)) matches.add(item);
        }
        if (selection.equals("@recent")) {
            List<String> recent = activity.recentChannels();
            // Recent channels follow the order of recentChannels(); with recent = [B, A], B is
            // listed before A.
            matches.sort((a,b) -> Integer.compare(recent.indexOf(guide.id(a)), recent.indexOf(guide.id(b))));
        }
        heading.setText(activity.getString(R.string.ui_guide_category, names.get(selectedGroup)));
        // The list scrolls back to its first row after every refilter.
        channelAdapter.notifyDataSetChanged(); channels.setSelection(0);
    }

    /**
     * From the channel list or search box, Back returns to the categories; from the categories it
     * closes the guide.
     */
    void back() { idle.interacted(); if (channels.hasFocus() || search.hasFocus()) { groups.requestFocus(); groups.setSelection(selectedGroup); } else owner.closeGuide(); }
    boolean dispatch(KeyEvent e) {
        idle.interacted();
        int k = e.getKeyCode(); boolean d = e.getAction() == KeyEvent.ACTION_DOWN;
        // Keys are acted on only on ACTION_DOWN but consumed on both actions, so the matching
        // key-up does not reach other handlers. Menu repeats are ignored while the key is held.
        if (k == KeyEvent.KEYCODE_MENU) { if (d && e.getRepeatCount()==0) owner.closeGuide(); return true; }
        if (k == KeyEvent.KEYCODE_DPAD_LEFT && channels.hasFocus()) { if(d){groups.requestFocus();groups.setSelection(selectedGroup);} return true; }
        if (k == KeyEvent.KEYCODE_DPAD_RIGHT && groups.hasFocus()) { if(d) focusChannels(); return true; }
        return false;
    }
    /**
     * Rebinds only the rows on screen: child i shows adapter position getFirstVisiblePosition() +
     * i, and the bound check covers a list that has shrunk.
     */
    void refreshVisible() { for (int i=0;i<channels.getChildCount();i++) { int pos=channels.getFirstVisiblePosition()+i; if (pos<matches.size()) channelAdapter.bind(channels.getChildAt(i), matches.get(pos)); } }

    final class GroupAdapter extends BaseAdapter {
        public int getCount() { return names.size(); }
        public Object getItem(int p) { return names.get(p); }
        public long getItemId(int p) { return p; }
        public View getView(int p, View c, ViewGroup parent) {
            // Recycled labels are reused; the selected category gets the accent colour and a
            // stronger background.
            TextView label = c instanceof TextView ? (TextView)c : PlayerDesign.label(activity, "", 14, PlayerDesign.INK);
            label.setText(names.get(p)); label.setGravity(Gravity.CENTER_VERTICAL); label.setPadding(activity.dp(10),0,activity.dp(8),0); label.setSingleLine(); label.setEllipsize(TextUtils.TruncateAt.END);
            label.setLayoutParams(new AbsListView.LayoutParams(-1, activity.dp(44))); label.setTextColor(p == selectedGroup ? activity.accent : PlayerDesign.INK);
            label.setBackground(PlayerDesign.surface(p==selectedGroup ? 0xAA20343B : 0x55152127, 0)); return label;
        }
    }
    final class ChannelAdapter extends BaseAdapter {
        public int getCount() { return matches.size(); }
        public Object getItem(int p) { return matches.get(p); }
        public long getItemId(int p) { return p; }
        public View getView(int p, View c, ViewGroup parent) {
            // Row views are built only when no LinearLayout can be recycled. Each of the three
            // equal-width cells holds a two-line title above a single-line detail.
            LinearLayout row = c instanceof LinearLayout ? (LinearLayout)c : new LinearLayout(activity);
            if (!(c instanceof LinearLayout)) {
                row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(12), activity.dp(7), activity.dp(12), activity.dp(7));
                row.setLayoutParams(new AbsListView.LayoutParams(-1, activity.dp(66)));
                for (int i = 0; i < 3; i++) {
                    LinearLayout cell = activity.column(); cell.setPadding(0,0,activity.dp(10),0);
                    TextView top = PlayerDesign.label(activity, "", 13, PlayerDesign.INK); top.setMaxLines(2); top.setEllipsize(TextUtils.TruncateAt.END);
                    cell.addView(top);
                    TextView bottom = PlayerDesign.label(activity, "", 10, 0xFFAFBFBD); bottom.setSingleLine(); bottom.setPadding(0, activity.dp(3), 0, 0);
                    cell.addView(bottom); row.addView(cell, new LinearLayout.LayoutParams(0,-2,1));
                }
            }
            bind(row, matches.get(p)); return row;
        }
        void bind(View view, JSONObject item) {
            // A row counts as current when its id equals guide.tuned; that drives the PLAYING
            // marker and the accent colours.
            LinearLayout row = (LinearLayout)view; boolean current = guide.id(item).equals(guide.tuned);
            row.setBackground(PlayerDesign.surface(current ? 0xB0204546 : 0x79152127, 0));
            GuideProgram on = guide.currentProgram(item), next = guide.nextProgram(item);
            String[] values = {item.optString("name"), on == null?"No program information":on.title, next == null?"Not provided":next.title};
            // Details are the channel number or PLAYING, the current program's start–end time, and
            // the next program's start time.
            String[] details = {current ? "● PLAYING" : Integer.toString(owner.number(item)), on == null ? "" : guide.clock(on.start)+"–"+guide.clock(on.end), next == null ? "" : guide.clock(next.start)};
            // setText is skipped when the text is unchanged, which avoids resetting text views on
            // repeated refreshes of the same row.
            for (int i=0;i<3;i++) { LinearLayout cell=(LinearLayout)row.getChildAt(i); TextView top=(TextView)cell.getChildAt(0), bottom=(TextView)cell.getChildAt(1); if(!values[i].contentEquals(top.getText())) top.setText(values[i]); if(!details[i].contentEquals(bottom.getText())) bottom.setText(details[i]); top.setTextColor(i==0&&current?activity.accent:PlayerDesign.INK); bottom.setTextColor(i==0&&current?activity.accent:0xFFAFBFBD);}
            // Each bind asks the guide for program data, so rows fetch their listings as they are
            // drawn.
            guide.requestEpg(item);
        }
    }
}
