/*
 * Static factories that the screens use to build their views in code. Each call returns a new
 * view, with sizes converted from dp or sp, and callers assemble layouts from col, row, the text
 * helpers, the buttons and scroll. Both button kinds go through makeButton and differ only in text
 * size (20 or 17 sp) and minimum height (60 or 48 dp). The content description is set to the
 * label, then ". ", then the description. The class holds no state, and decorateWindow acts on the
 * activity's window rather than on any single view.
 */
package com.fenvivio.bussim;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds every screen's views in code: large, readable controls on black, laid out
 * right-to-left for the Arabic text, each button with a spoken description.
 */
public final class Ui {

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private Ui() {}

    /** Lays the activity's window out right-to-left on black. */
    public static void decorateWindow(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        decor.setBackgroundColor(0xFF000000);
    }

    public static int dp(Context c, int dp) {
        // Converts dp to pixels with the screen density and rounds, e.g. 8 dp at density 2.75
        // gives 22 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    public static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Text sizes are given in sp, so they follow the user's font scale setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // Non-bold text keeps the TextView's default typeface.
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    public static TextView title(Context c, String s) {
        TextView t = text(c, s, 26, 0xFFFFD400, true);
        t.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        return t;
    }

    public static TextView small(Context c, String s, int color) {
        TextView t = text(c, s, 15, color, false);
        t.setPadding(dp(c, 6), dp(c, 4), dp(c, 6), dp(c, 4));
        return t;
    }

    public static TextView body(Context c, String s) {
        return text(c, s, 18, 0xFFFFFFFF, false);
    }

    /** A large button; TalkBack reads its label followed by desc. */
    public static Button button(Context c, String label, String desc, int bg, int fg,
                                View.OnClickListener l) {
        return makeButton(c, label, desc, bg, fg, l, 20, 60);
    }

    public static Button smallButton(Context c, String label, String desc, int bg, int fg,
                                     View.OnClickListener l) {
        return makeButton(c, label, desc, bg, fg, l, 17, 48);
    }

    private static Button makeButton(Context c, String label, String desc, int bg, int fg,
                                     View.OnClickListener l, int sp, int minDp) {
        Button b = new Button(c);
        b.setText(label);
        // Turning off all-caps shows the label exactly as passed, instead of the upper-casing some
        // button themes apply.
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        b.setTextColor(fg);
        // The corner radius is 12 dp, and the stroke width of 0 means no border is drawn.
        b.setBackground(round(bg, dp(c, 12), 0, 0));
        b.setMinHeight(dp(c, minDp));
        b.setContentDescription(label + ". " + desc);
        b.setOnClickListener(l);
        // These default params give full width with 4 dp margins; a caller that passes its own
        // params to addView replaces them, as the back buttons do with 100 dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
        b.setLayoutParams(p);
        return b;
    }

    public static GradientDrawable round(int fill, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // A stroke is drawn only for a positive width, so 0 leaves the shape borderless.
        if (strokeWidth > 0) g.setStroke(strokeWidth, strokeColor);
        return g;
    }

    public static ScrollView scroll(Context c, View child) {
        ScrollView s = new ScrollView(c);
        s.setBackgroundColor(0xFF000000);
        // fillViewport stretches the child to at least the viewport height, so short content still
        // fills the screen with its black background.
        s.setFillViewport(true);
        s.addView(child);
        return s;
    }

    public static void setLiveRegion(View v, int mode) {
        // The mode is one of View's ACCESSIBILITY_LIVE_REGION_* constants, which control whether
        // text changes on v are announced by TalkBack.
        v.setAccessibilityLiveRegion(mode);
    }
}
