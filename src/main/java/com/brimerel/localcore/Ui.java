/*
 * Static helpers that build the app's Material 3 look in code: dp conversion, rounded fill and
 * stroke backgrounds, vertical and horizontal columns, spacers and dividers, a top bar, icon
 * buttons, text views in the M3 type scale, filled / text / tonal buttons, an input background
 * and a switch. Every screen and the floating assistant build their views only through these.
 * The icons are plain placeholders, so an icon button also carries a short word that says what it
 * does.
 */
package com.brimerel.localcore;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** 代码构建的 M3 控件：所有页面只用这里的积木。 */
public final class Ui {
    private Ui() {}

    /**
     * ARGB colors shared by the builders below: PRIMARY is the text button's color and the checked
     * switch track, ON_SURFACE is the top bar title, TONAL and ON_TONAL are the tonal button's
     * fill and text, and OUTLINE is the divider color.
     */
    private static final int PRIMARY = 0xFF6750A4, ON_SURFACE = 0xFF1C1B1F, TONAL = 0xFFEADDFF,
            ON_TONAL = 0xFF21005D, OUTLINE = 0xFFCAC4D0;

    /**
     * Multiplies by the display density and rounds to the nearest pixel, so every size in this
     * class is given in dp; for example, 18 dp at density 2.75 gives 49.5, which rounds to 50 px.
     */
    public static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The corner radius is converted from dp here, so callers pass dp values and never pixels.
     */
    public static GradientDrawable fill(int color, Context c, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * Starts from fill() and adds a border strokeDp wide, so the outline and the fill share the
     * same rounded corners.
     */
    public static GradientDrawable stroke(int fill, Context c, int radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable d = fill(fill, c, radiusDp);
        d.setStroke(dp(c, strokeDp), strokeColor);
        return d;
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Children are centered vertically, which keeps the top bar's title in line with icon buttons
     * of a different height.
     */
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * A fixed gap w dp wide and 1 pixel high. It carries LinearLayout.LayoutParams, so it only
     * works as a child of a LinearLayout such as row().
     */
    public static View hspace(Context c, int w) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), 1));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(OUTLINE);
        // The line is exactly 1 pixel high, not 1 dp, so it stays a hairline at any density, and
        // it spans the parent's full width.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return v;
    }

    /** 顶栏：左右两侧可为 null。 */
    public static LinearLayout topBar(Context c, String title, View left, View right) {
        LinearLayout bar = row(c);
        bar.setPadding(dp(c, 4), 0, dp(c, 8), 0);
        // The bar is at least 64 dp high, and it can grow if a side view is taller.
        bar.setMinimumHeight(dp(c, 64));
        if (left != null) bar.addView(left);
        TextView t = tv(c, title, 22, ON_SURFACE);
        // With no left view the title gets a 16 dp start inset. After a left button it only needs
        // a 4 dp gap.
        t.setPadding(dp(c, left == null ? 16 : 4), 0, 0, 0);
        t.setSingleLine(true);
        // A width of 0 with weight 1 gives the title all the space left between the side views,
        // which pushes the right view to the end. The single-line setting above keeps a long title
        // from making the bar taller.
        bar.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (right != null) bar.addView(right);
        return bar;
    }

    /** 图标占位 + 一个说明用途的字，文字用 tint 色。 */
    public static TextView iconButton(Context c, int res, int tint) {
        // The visible word comes from iconWord(res) in 13 sp medium type and the tint color. The
        // drawable is optional and only added when it loads.
        TextView b = tv(c, iconWord(res), 13, tint, true);
        Drawable d = c.getDrawable(res);
        if (d != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set here to an 18
            // dp square. Without them the icon would not show at the intended size.
            d.setBounds(0, 0, dp(c, 18), dp(c, 18));
            b.setCompoundDrawables(d, null, null, null);
            b.setCompoundDrawablePadding(dp(c, 4));
        }
        b.setGravity(Gravity.CENTER);
        // A minimum height of 48 dp keeps a usable touch target even though the content is only 18
        // dp tall.
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        b.setClickable(true);
        return b;
    }

    /**
     * Compares res with each known drawable id in turn. Any other id returns the empty string, and
     * then the button shows only its icon.
     */
    private static String iconWord(int res) {
        if (res == R.drawable.ic_back) return "返回";
        if (res == R.drawable.ic_settings) return "设置";
        if (res == R.drawable.ic_menu) return "会话";
        if (res == R.drawable.ic_add) return "新建";
        if (res == R.drawable.ic_send) return "发送";
        if (res == R.drawable.ic_chat) return "对话";
        if (res == R.drawable.ic_mic) return "语音";
        if (res == R.drawable.ic_model) return "模型";
        return "";
    }

    public static TextView tv(Context c, String s, float sp, int color) {
        return tv(c, s, sp, color, false);
    }

    /**
     * The size is in sp, so it follows the user's font scale. The medium flag chooses between the
     * two typefaces at the end of this class.
     */
    public static TextView tv(Context c, String s, float sp, int color, boolean medium) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(medium ? medium() : regular());
        return t;
    }

    /**
     * Type scale shorthands: labelLarge is 14 sp medium, bodyLarge is 16 sp regular and bodyMedium
     * is 14 sp regular.
     */
    public static TextView labelLarge(Context c, String s, int color) { return tv(c, s, 14, color, true); }
    public static TextView bodyLarge(Context c, String s, int color) { return tv(c, s, 16, color); }
    public static TextView bodyMedium(Context c, String s, int color) { return tv(c, s, 14, color); }

    /**
     * A filled button: 14 sp medium text in fg on a rounded bg fill, with 20 dp padding on the
     * sides and 10 dp above and below.
     */
    public static TextView button(Context c, String s, int bg, int fg, int radiusDp) {
        TextView b = tv(c, s, 14, fg, true);
        b.setBackground(fill(bg, c, radiusDp));
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 20), dp(c, 10), dp(c, 20), dp(c, 10));
        b.setClickable(true);
        return b;
    }

    /**
     * Unlike button(), this one has no background and no padding, only PRIMARY medium text that
     * reacts to taps.
     */
    public static TextView textButton(Context c, String s) {
        TextView b = tv(c, s, 14, PRIMARY, true);
        b.setClickable(true);
        return b;
    }

    public static TextView tonalButton(Context c, String s) { return button(c, s, TONAL, ON_TONAL, 20); }

    /** 输入框底板 */
    public static GradientDrawable fieldBox(Context c) { return stroke(0xFFFFFBFE, c, 8, 1, 0xFF79747E); }

    /**
     * setChecked runs before the listener is attached, so the initial state never calls l. Only
     * later user changes reach it.
     */
    public static Switch m3Switch(Context c, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(c);
        s.setChecked(on);
        // A ColorStateList takes the first state set that matches. The checked entry must come
        // before the empty set, because the empty set matches every state; in the other order the
        // unchecked colors would always win.
        int[][] st = {{android.R.attr.state_checked}, {}};
        s.setThumbTintList(new ColorStateList(st, new int[]{0xFFFFFFFF, 0xFF79747E}));
        s.setTrackTintList(new ColorStateList(st, new int[]{PRIMARY, 0xFFE7E0EC}));
        s.setOnCheckedChangeListener(l);
        return s;
    }

    /**
     * Each call creates the typeface by family name. The 'medium' family gives the heavier weight,
     * and the style stays NORMAL.
     */
    public static Typeface medium() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }
    public static Typeface regular() { return Typeface.create("sans-serif", Typeface.NORMAL); }
}
