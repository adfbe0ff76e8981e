/*
 * Builds the app's views in code: palette getters, cached Arabic fonts, dp conversion, text,
 * cards, chips, spacers, sliders and canvas-drawn icons. The color getters read the shared static
 * night flag each time they are called, so views built after the flag changes get the other
 * palette, while views already built keep their colors. Most builders pass dp sizes through dp()
 * and backgrounds through round(), so the styling stays consistent.
 */
package com.belbenia.julio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** مكوّنات واجهة مشتركة: ألوان، خطوط عربية، أزرار، شريحة ورسومات أيقونات. */
public class Ui {

    /**
     * Lazily loaded and cached for the life of the process; a failed load is not cached, so a
     * later call tries again.
     */
    private static Typeface reg, bold;

    /**
     * Read by every palette getter below; only setChip restyles an existing view.
     */
    public static boolean night = false;
    public static int bg() { return night ? 0xFF241B17 : 0xFF2B211C; }
    public static int card() { return night ? 0xFF31241D : 0xFF3A2C25; }
    public static int ink() { return night ? 0xFFF0E2D3 : 0xFFF3E7DA; }
    public static int muted() { return night ? 0xFFAD9686 : 0xFFB9A79A; }
    public static int line() { return night ? 0xFF42342B : 0xFF4A392F; }
    public static int soft() { return night ? 0xFF3A2C24 : 0xFF4A392F; }
    public static final int BRICK = 0xFFC87F4E;
    public static final int HONEY = 0xFFE0A85A;
    public static int accent() { return BRICK; }

    public static Typeface font(Context c, boolean b) {
        try {
            if (b) { if (bold == null) bold = Typeface.createFromAsset(c.getAssets(), "fonts/Tajawal-Bold.ttf"); return bold; }
            // Any failure to load the asset falls back to the system default of the matching
            // weight.
            if (reg == null) reg = Typeface.createFromAsset(c.getAssets(), "fonts/Tajawal-Regular.ttf"); return reg;
        } catch (Throwable t) { return b ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT; }
    }

    public static int dp(Context c, float v) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 14 dp at density 2.75 gives
        // 38.5 + 0.5, which becomes 39.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static TextView tv(Context c, String s, float sp, int color, boolean bld) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(font(c, bld));
        t.setIncludeFontPadding(false);
        return t;
    }

    /** سطر واحد لا يتجاوز العرض (يمنع النصوص من الخروج عن حدود صندوقها). */
    public static TextView fit(TextView t) {
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return t;
    }

    public static TextView tv1(Context c, String s, float sp, int color, boolean bld) {
        return fit(tv(c, s, sp, color, bld));
    }

    public static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * r and sw are in dp; a stroke is drawn only when sw is positive.
     */
    public static GradientDrawable round(Context c, int fill, float r, int stroke, float sw) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(fill); g.setCornerRadius(dp(c, r));
        if (sw > 0) g.setStroke(dp(c, sw), stroke);
        return g;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setBackground(round(c, card(), 18, 0, 0));
        int p = dp(c, 14); l.setPadding(p, p, p, p);
        // كلّ بطاقة تقصّ ما بداخلها لضمان عدم خروج أي نص.
        clip(l);
        return l;
    }

    /** يضبط قصّ الأبناء لمجموعة العرض (للإصدارات القديمة والحديثة معاً). */
    public static <T extends ViewGroup> T clip(T g) {
        // Caught as Throwable so that a missing method on older platforms only skips clipping and
        // does not crash.
        try { g.setClipChildren(true); g.setClipToPadding(true); g.setClipToOutline(true); }
        catch (Throwable ignored) { }
        return g;
    }

    /** شارة ملوّنة مع نص. */
    public static TextView pill(Context c, String s, int fill, int textColor, boolean bld, final Runnable tap) {
        TextView t = tv(c, s, 13, textColor, bld);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(c, fill, 14, 0, 0));
        int hp = dp(c, 14), vp = dp(c, 9);
        t.setPadding(hp, vp, hp, vp);
        // With a null tap the pill stays a plain label.
        if (tap != null) { t.setClickable(true); t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tap.run(); } }); }
        return t;
    }

    public static TextView chip(Context c, String s, boolean active, final Runnable tap) {
        return pill(c, s, active ? accent() : soft(), active ? 0xFFFFFFFF : ink(), active, tap);
    }
    public static void setChip(TextView t, boolean active) {
        // Uses the same colors and font weight as chip(), so an existing chip can be toggled
        // without rebuilding it.
        t.setBackground(round(t.getContext(), active ? accent() : soft(), 14, 0, 0));
        t.setTextColor(active ? 0xFFFFFFFF : ink());
        t.setTypeface(font(t.getContext(), active));
    }

    /** أيقونة بالرسم على Canvas (بدون صور/إيموجي). */
    public static View icon(Context c, String name, int color, int sizeDp) {
        IconView v = new IconView(c, name, color);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    /** زر أيقونة داخل خلفية مدوّرة. sizeDp حجم الأيقونة، padDp الحشوة حولها. */
    public static View iconBtn(Context c, String name, int color, int sizeDp, int padDp, int bgFill, final Runnable tap) {
        LinearLayout box = new LinearLayout(c);
        box.setGravity(Gravity.CENTER);
        box.setBackground(round(c, bgFill, 14, 0, 0));
        box.addView(icon(c, name, color, sizeDp));
        // The finished box is sizeDp plus twice padDp on each side.
        int p = dp(c, padDp); box.setPadding(p, p, p, p);
        if (tap != null) { box.setClickable(true); box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tap.run(); } }); }
        return box;
    }

    public static View spacer(Context c, int h) { View v = new View(c); v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, h))); return v; }

    /** مسافة مرنة أفقية (وزن). */
    public static View hsp(Context c, float weight) {
        View v = new View(c);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 1);
        p.weight = weight;
        v.setLayoutParams(p);
        return v;
    }

    /** مسافة أفقية ثابتة بعرض dp (تمنع التصاق العناصر بلا حد أدنى). */
    public static View gap(Context c, int w) { View v = new View(c); v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), 1)); return v; }
    /**
     * Math.max keeps the line at least one pixel high on low-density screens.
     */
    public static View divider(Context c) { View v = new View(c); v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 1)))); v.setBackgroundColor(line()); return v; }

    public interface Callback { void onValue(int v); }

    public static SeekBar seek(Context c, int max, int value, final Callback cb) {
        SeekBar s = new SeekBar(c);
        s.setMax(max); s.setProgress(value);
        // Tinting sits in a try block so that a missing method only leaves the default look.
        try { s.setProgressTintList(android.content.res.ColorStateList.valueOf(accent())); s.setThumbTintList(android.content.res.ColorStateList.valueOf(accent())); } catch (Throwable ignored) {}
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Fires for every change, whether by the user or by code. The listener is attached
            // after setProgress, so the starting value does not call cb.
            public void onProgressChanged(SeekBar s, int v, boolean f) { cb.onValue(v); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        return s;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    /**
     * A width of 0 with a weight lets the row share its free width among the weighted children.
     */
    public static LinearLayout.LayoutParams lpw(float weight) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT); p.weight = weight; return p; }

    /** رسم أيقونة واحدة على Canvas. */
    public static class IconView extends View {
        public String name; public int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public IconView(Context c, String n, int col) { super(c); name = n; color = col; }
        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(color);
            // Draws in a centered square of 82% of the shorter side; for a 40 by 40 view, s is
            // 32.8 and the offset is 3.6 on each axis.
            float s = Math.min(getWidth(), getHeight()) * 0.82f;
            canvas.save();
            canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
            Icons.draw(canvas, name, s, paint);
            // Restoring undoes the translate, so the canvas is left as it was before onDraw.
            canvas.restore();
        }
    }
}
