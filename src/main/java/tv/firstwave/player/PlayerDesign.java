/*
 * Static factory helpers that build styled TextViews, Buttons and rounded GradientDrawable
 * backgrounds, so every screen shares fonts, the INK text colour and the corner radius. Sizes in
 * dp are converted with px() against the system display density, not a particular Context's. Focus
 * feedback for icon buttons comes from a listener that swaps the whole background, not from a
 * state-list drawable.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Shared look of the sign-in screen and the live player panels. */
final class PlayerDesign {
    static final int INK = 0xfff2f6f5;

    /**
     * Uses the system resources' density. For example, 10 dp at density 2.0 gives 20 px, and 1.5
     * dp at density 1.0 rounds to 2.
     */
    static int px(float dp) { return Math.round(dp * Resources.getSystem().getDisplayMetrics().density); }

    static TextView title(Context context, String value, int sizeSp) {
        TextView view = label(context, value, sizeSp, INK);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    static TextView label(Context context, String value, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value); view.setTextSize(sizeSp); view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return view;
    }

    /** Rounded panel; a stroke of 0 draws no border. */
    static Drawable surface(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(px(10));
        // The border is 1.5 dp in the stroke colour. The same value 0 also means "no border", so a
        // fully transparent black stroke can never be requested.
        if (stroke != 0) shape.setStroke(px(1.5f), stroke);
        return shape;
    }

    static Button action(MainActivity activity, String value, Runnable onClick) {
        Button button = new Button(activity);
        button.setText(value); button.setAllCaps(false); button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The accent fill carries fixed dark text, and the button has no border.
        button.setTextColor(0xff080e11); button.setBackground(surface(activity.accent, 0));
        button.setFocusable(true); button.setOnClickListener(v -> onClick.run());
        return button;
    }

    /**
     * A focusable icon button. With `labelled` the label is shown beside the icon; without it the
     * label is only read out by accessibility services.
     */
    static View iconAction(Context context, String value, int drawable, boolean labelled, Runnable onClick) {
        TextView view = label(context, labelled ? value : "", 13, INK);
        Drawable icon = context.getDrawable(drawable);
        // Compound drawables are drawn at their own bounds, so the icon is sized to 18 dp first.
        // The relative variant puts it on the start side, which is the right-hand side in
        // right-to-left layouts.
        if (icon != null) { icon.setBounds(0, 0, px(18), px(18)); view.setCompoundDrawablesRelative(icon, null, null, null); }
        view.setCompoundDrawablePadding(px(6)); view.setGravity(Gravity.CENTER); view.setContentDescription(value);
        view.setFocusable(true); view.setClickable(true); view.setBackground(surface(0x55152127, 0));
        // Each focus change builds a fresh drawable; focus adds an INK border and a different
        // fill.
        view.setOnFocusChangeListener((v, focused) -> v.setBackground(surface(focused ? 0x5565e5c4 : 0x55152127, focused ? INK : 0)));
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    /** Button fill on the drawn screens: light when focused (its text turns to the background). */
    static int liveFill(MainActivity activity, boolean focused) { return focused ? INK : activity.theme.row(0xcc26343a); }
}
