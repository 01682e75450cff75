/*
 * Builds the login and access screens by filling the activity's root layout and storing the views
 * it creates on the activity's shared fields (user, pass, remember, signInButton, status,
 * loginLogo) for other code to read. On a MobileActivity, accessBody and build hand off to that
 * activity's own methods. Otherwise they call base() and lay out a two-column TV screen: branding
 * on the left and a panel on the right. standalone reuses accessBody for a provider-only screen
 * with no credential fields. build creates the credential form through field, wires D-pad focus
 * between its controls, and can place the root over a configured background image.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LoginUi {
    /**
     * Returns the column that the caller fills with controls. The TV layout is a horizontal row
     * whose height is 0 with weight 1, so it takes the root's spare height. Inside it, the text
     * column has weight 1 and the scroller 1.10, which gives the scroller about 1.10 / 2.10 ≈ 52%
     * of the width.
     */
    static LinearLayout accessBody(MainActivity activity, String title, String subtitle) {
        // A mobile activity supplies its own form, and none of the TV layout below is built.
        if (activity instanceof MobileActivity) return ((MobileActivity) activity).accessForm(title, subtitle);
        // Runs before any padding or child is applied, so everything below goes onto the root that
        // base() prepares.
        activity.base();
        activity.root.setPadding(activity.dp(32), activity.dp(22), activity.dp(32), activity.dp(22));
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xff162e32, 0xff0c191f, 0xff080e13}));
        LinearLayout spread = new LinearLayout(activity);
        spread.setGravity(Gravity.CENTER_VERTICAL);
        activity.root.addView(spread, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout left = activity.column();
        left.setPadding(0, 0, activity.dp(24), 0);
        spread.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        left.addView(activity.text("SIDEKICK PLAYER", 13, activity.accent));
        left.addView(activity.text(title, 29, Color.WHITE));
        left.addView(activity.text(subtitle, 16, activity.muted));
        ScrollView scroll = new ScrollView(activity);
        spread.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1.10f));
        // Filling the viewport makes content at least as tall as the scroller, so CENTER_VERTICAL
        // can center a short list of buttons.
        scroll.setFillViewport(true);
        LinearLayout content = activity.column();
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(activity.dp(4), 0, activity.dp(4), 0);
        scroll.addView(content);
        return content;
    }

    /**
     * The credential references are set to null first because this screen has none of those
     * controls, so later reads see null instead of views from an earlier build.
     */
    static void standalone(MainActivity activity) {
        activity.user = null;
        activity.pass = null;
        activity.remember = null;
        activity.signInButton = null;
        LinearLayout body = accessBody(activity,
            "Bring your TV together.",
            "Your Sidekick activation covers the player. Connect your own streaming account or playlist.");
        // Adding a provider runs through appAccess.ensure with the add as its callback, while the
        // saved-playlists button calls the playlist manager directly.
        Button add = activity.button("Add your provider", () -> activity.appAccess.ensure(() -> activity.playlistManager.add()));
        body.addView(add);
        body.addView(activity.button("Saved playlists", () -> activity.playlistManager.chooseSaved()));
        // The drawer is shown before appAccess.settings receives it.
        body.addView(activity.button("App access", () -> {
            SettingsDrawer d = new SettingsDrawer(activity);
            d.show();
            activity.appAccess.settings(d);
        }));
        // A fresh empty status view replaces the previous one, so status updates land on this
        // screen.
        activity.status = activity.text("", 14, activity.muted);
        body.addView(activity.status);
        // Being focusable in touch mode lets requestFocus succeed even in touch mode, so D-pad
        // users start on the main button.
        add.setFocusableInTouchMode(true);
        add.requestFocus();
    }

    /**
     * The TV layout puts the brand column (weight 1.10) beside the sign-in panel (weight 1) in a
     * row that fills the spare root height. The status line sits below that row.
     */
    static void build(MainActivity activity) {
        if (activity instanceof MobileActivity) { ((MobileActivity) activity).buildLogin(); return; }
        activity.base();
        activity.root.setPadding(activity.dp(46), activity.dp(22), activity.dp(46), activity.dp(16));
        activity.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xff162e32, 0xff0c191f, 0xff080e13}));
        LinearLayout split = new LinearLayout(activity);
        split.setGravity(Gravity.CENTER_VERTICAL);
        activity.root.addView(split, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout brand = activity.column();
        brand.setPadding(0, activity.dp(12), activity.dp(38), activity.dp(16));
        split.addView(brand, new LinearLayout.LayoutParams(0, -2, 1.10f));
        // The logo gets a fixed 210×52 dp box, and FIT_START keeps a wide image anchored to the
        // left.
        activity.loginLogo = new ImageView(activity);
        activity.loginLogo.setScaleType(ImageView.ScaleType.FIT_START);
        activity.loginLogo.setAdjustViewBounds(true);
        brand.addView(activity.loginLogo, new LinearLayout.LayoutParams(activity.dp(210), activity.dp(52)));
        activity.setImage(activity.loginLogo, activity.config.optString("wideLogo"));
        // If the config has no "name", the fallback "Sidekick Player" is used.
        TextView name = PlayerDesign.title(activity, activity.config.optString("name", "Sidekick Player"), 24);
        name.setPadding(0, activity.dp(8), 0, activity.dp(22));
        brand.addView(name);
        TextView eyebrow = PlayerDesign.label(activity, "MAKE YOURSELF AT HOME", 11, activity.accent);
        eyebrow.setLetterSpacing(0.16f);
        brand.addView(eyebrow);
        TextView heading = PlayerDesign.title(activity, "Your next great\nwatch starts here.", 35);
        heading.setLineSpacing(activity.dp(2), 1f);
        heading.setPadding(0, activity.dp(12), 0, activity.dp(16));
        brand.addView(heading);
        TextView sub = PlayerDesign.label(activity, "Live moments. Movie nights.\nOne more episode.", 17, 0xffafbfbd);
        sub.setLineSpacing(activity.dp(6), 1f);
        brand.addView(sub);
        TextView link = PlayerDesign.label(activity, "LIVE TV     /     MOVIES     /     SERIES", 11, activity.accent);
        link.setPadding(0, activity.dp(28), 0, 0);
        brand.addView(link);
        ScrollView scroller = new ScrollView(activity);
        // With wrap_content height and no viewport filling, the panel keeps its natural height and
        // the row's CENTER_VERTICAL centers it. Without clipping, children can draw into the
        // scroller's 4/6 dp padding.
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        scroller.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));
        split.addView(scroller, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout box = activity.column();
        box.setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(18));
        box.setBackground(PlayerDesign.surface(0xf015242b, 0xff2b4449));
        scroller.addView(box);
        box.addView(PlayerDesign.title(activity, "Welcome to your screen", 23));
        TextView prompt = PlayerDesign.label(activity, "Sign in with your service username and password.", 13, 0xffafbfbd);
        prompt.setPadding(0, activity.dp(6), 0, activity.dp(14));
        box.addView(prompt);
        // The order of these calls sets the visual order: a label and input for the username, then
        // the same for the password.
        activity.user = field(activity, box, "Username", false);
        activity.pass = field(activity, box, "Password", true);
        // Turning off state saving keeps the typed password out of the saved instance state, so it
        // is not restored when the activity is recreated.
        activity.pass.setSaveEnabled(false);
        activity.user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        activity.pass.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The username's NEXT action moves focus to the password explicitly. The password's NEXT
        // and DONE actions are handled further down.
        activity.user.setOnEditorActionListener((v, actionId, event) -> { if (actionId == EditorInfo.IME_ACTION_NEXT) { activity.pass.requestFocus(); return true; } return false; });
        LinearLayout remembered = new LinearLayout(activity);
        remembered.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(remembered);
        activity.remember = new CheckBox(activity);
        // A generated id lets the explicit focus links below refer to this box.
        activity.remember.setId(View.generateViewId());
        activity.remember.setText(R.string.ui_remember_me);
        activity.remember.setTextSize(12);
        activity.remember.setTextColor(PlayerDesign.INK);
        activity.remember.setButtonTintList(ColorStateList.valueOf(activity.accent));
        remembered.addView(activity.remember, new LinearLayout.LayoutParams(0, activity.dp(40), 1));
        CheckBox show = new CheckBox(activity);
        show.setId(View.generateViewId());
        show.setText(R.string.ui_show_password);
        show.setTextSize(12);
        show.setTextColor(0xffafbfbd);
        show.setButtonTintList(ColorStateList.valueOf(activity.accent));
        show.setContentDescription("Show password on this screen");
        remembered.addView(show, new LinearLayout.LayoutParams(-2, activity.dp(40)));
        // A null transformation shows the plain text and the password transformation masks it. The
        // selection is then set to the text length, which puts the cursor back at the end after
        // the switch.
        show.setOnCheckedChangeListener((v, checked) -> { activity.pass.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance()); activity.pass.setSelection(activity.pass.length()); });
        activity.signInButton = PlayerDesign.action(activity, "Sign in  \u2192", activity::signIn);
        activity.signInButton.setId(View.generateViewId());
        activity.signInButton.setTextColor(0xff080e11);
        activity.signInButton.setBackground(PlayerDesign.surface(activity.accent, 0));
        // When focused, the button uses PlayerDesign.INK for both surface colours. When not
        // focused, it goes back to the accent and 0, which is the background set just above.
        activity.signInButton.setOnFocusChangeListener((v, f) -> activity.signInButton.setBackground(PlayerDesign.surface(f ? PlayerDesign.INK : activity.accent, f ? PlayerDesign.INK : 0)));
        box.addView(activity.signInButton, new LinearLayout.LayoutParams(-1, activity.dp(46)));
        // An explicit D-pad graph: down from the password goes to remember, remember and show link
        // left and right, and down from either box goes to sign in.
        activity.pass.setNextFocusDownId(activity.remember.getId());
        activity.remember.setNextFocusRightId(show.getId());
        show.setNextFocusLeftId(activity.remember.getId());
        activity.remember.setNextFocusDownId(activity.signInButton.getId());
        show.setNextFocusDownId(activity.signInButton.getId());
        activity.pass.setOnEditorActionListener((v, actionId, event) -> {
            // Any other action returns false so the default editor handling still runs. NEXT and
            // DONE close the keyboard and clear the field's focus before focus moves on.
            if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) return false;
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.pass.getWindowToken(), 0);
            activity.pass.clearFocus();
            // Move focus to the remember box once the keyboard has been dismissed.
            activity.remember.post(() -> { activity.remember.setFocusableInTouchMode(true); activity.remember.requestFocus(); });
            return true;
        });
        // In managed-only mode none of the provider or demo buttons are added.
        if (!activity.managedOnly()) {
            box.addView(activity.button("Add your own provider", () -> activity.channelControls.gate(() -> {
                // Both provider buttons go through channelControls.gate. Adding a provider is also
                // routed through appAccess.ensure, but only when access exists and is not yet
                // allowed.
                if (activity.appAccess != null && !activity.appAccess.allowed()) { activity.appAccess.ensure(activity.playlistManager::add); return; }
                activity.playlistManager.add();
            })));
            box.addView(activity.button("Saved playlists", () -> activity.channelControls.gate(activity.playlistManager::chooseSaved)));
            // The demo is offered only when there is no app access or it is not required. It
            // clears the credentials, selects "TV" and builds the shell before loading that
            // section.
            if (activity.appAccess == null || !activity.appAccess.required())
                box.addView(activity.button("Explore demo", () -> {
                    activity.demo = true; activity.username = ""; activity.password = ""; activity.section = "TV"; activity.shell(); activity.loadSection();
                }));
        }
        TextView help = PlayerDesign.label(activity, "Need your login details? Contact your service provider.", 11, 0xffafbfbd);
        help.setPadding(0, activity.dp(12), 0, 0);
        box.addView(help);
        // The status line goes on the root, below the split rather than inside the panel. The
        // polite live region lets accessibility services announce its changes.
        activity.status = PlayerDesign.label(activity, "Connecting to your service…", 12, 0xffafbfbd);
        activity.status.setPadding(0, activity.dp(6), 0, 0);
        activity.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        activity.root.addView(activity.status);
        // With a configured background, the root becomes about 87% opaque (alpha 0xde = 222/255)
        // and is stacked over a CENTER_CROP image. The image is added first, so the root draws
        // above it.
        if (!activity.config.optString("loginBackground").isEmpty()) {
            FrameLayout layered = new FrameLayout(activity);
            ImageView background = new ImageView(activity);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layered.addView(background, new FrameLayout.LayoutParams(-1, -1));
            activity.setImage(background, activity.config.optString("loginBackground"));
            activity.root.setBackgroundColor(0xde080e13);
            activity.setContentView(layered);
            layered.addView(activity.root, new FrameLayout.LayoutParams(-1, -1));
        }
        // The username field starts with focus.
        activity.user.requestFocus();
    }

    /**
     * Adds a label and a single-line input to parent and returns the input. setLabelFor ties the
     * label to the input's generated id for accessibility. The field is 48 dp tall on mobile and
     * 43 dp on TV, with a 5 dp bottom margin.
     */
    static EditText field(MainActivity activity, LinearLayout parent, String label, boolean password) {
        TextView labelView = PlayerDesign.label(activity, label, 12, 0xffafbfbd);
        labelView.setPadding(0, activity.dp(4), 0, activity.dp(5));
        parent.addView(labelView);
        EditText e = new EditText(activity);
        e.setId(View.generateViewId());
        labelView.setLabelFor(e.getId());
        e.setSingleLine();
        e.setTextSize(16);
        e.setTextColor(PlayerDesign.INK);
        e.setHintTextColor(0xff7e9697);
        e.setHint(password ? "Enter your password" : "Enter your username");
        e.setPadding(activity.dp(13), 0, activity.dp(13), 0);
        // The username is typed without keyboard suggestions.
        e.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The typeface is set after the input type because the password variation switches
        // TextView to monospace, and this keeps both fields in the same sans-serif font.
        e.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        e.setBackground(PlayerDesign.surface(0xff0c171d, 0xff31464c));
        // Focus rebuilds the background, so the border shows the accent colour only while the
        // field is focused.
        e.setOnFocusChangeListener((v, focused) -> e.setBackground(PlayerDesign.surface(0xff0c171d, focused ? activity.accent : 0xff31464c)));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, activity.dp(activity instanceof MobileActivity ? 48 : 43));
        p.bottomMargin = activity.dp(5);
        parent.addView(e, p);
        return e;
    }
}
