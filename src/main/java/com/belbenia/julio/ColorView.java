/*
 * Lets the user color a page in one of two ways. On a page with parts, a tap fills the whole part
 * under the finger, using the part's own color in numbers mode and the chosen color otherwise. On
 * a page with no parts, a tap flood-fills from that pixel up to the outline. setPage must run
 * first: it builds one Region per part, a fresh transparent fill bitmap and the filled flags that
 * the drawing, tap and completion code all share. Before each change, a copy of the fill bitmap and
 * of the filled flags is saved so that undo can restore them.
 */
package com.belbenia.julio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorView extends View {
    private Pages.Page page;
    private Bitmap colorBmp;               // lienzo donde se rellena el color
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for flood fills, and for part fills when numbers mode is off.
     */
    public int color = Pages.PALETTE[0];
    public boolean numbers = false;        // true = colorear por números
    public Runnable onComplete;            // se llama al completar todo

    // relleno por partes: una Region por parte de la página
    private final List<Region> regions = new ArrayList<>();
    /**
     * Holds copies of the fill bitmap taken before each change, oldest first, capped at four
     * entries.
     */
    private final List<Bitmap> undoStack = new ArrayList<>();
    private final List<boolean[]> undoFilled = new ArrayList<>();   // las marcas de cada copia

    /**
     * Software layer rendering for this view.
     */
    public ColorView(Context c) { super(c); setLayerType(LAYER_TYPE_SOFTWARE, null); }

    /**
     * Clipping each part's path to the page rectangle keeps regions inside the page, and region i
     * stays aligned with part i and filled[i].
     */
    public void setPage(Pages.Page p) {
        this.page = p;
        colorBmp = Bitmap.createBitmap(p.w, p.h, Bitmap.Config.ARGB_8888);
        regions.clear();
        undoStack.clear();
        undoFilled.clear();
        filled = new boolean[p.parts.size()];
        for (Pages.Part part : p.parts) {
            Region r = new Region();
            r.setPath(part.path, new Region(0, 0, p.w, p.h));
            regions.add(r);
        }
        invalidate();
    }

    public Pages.Page page() { return page; }

    public boolean canUndo() { return !undoStack.isEmpty(); }

    /**
     * The fill bitmap and the filled flags that went with it are swapped back together.
     */
    public void undo() {
        if (undoStack.isEmpty()) return;
        colorBmp = undoStack.remove(undoStack.size() - 1);
        filled = undoFilled.remove(undoFilled.size() - 1);
        invalidate();
    }

    private void pushUndo() {
        try {
            // Taking a mutable copy keeps the snapshot separate from later drawing, and any
            // failure, including running out of memory, just skips this undo point.
            Bitmap copy = colorBmp.copy(Bitmap.Config.ARGB_8888, true);
            undoFilled.add(filled.clone());
            undoStack.add(copy);
            while (undoStack.size() > 4) { undoStack.remove(0); undoFilled.remove(0); }
        } catch (Throwable ignored) { }
    }

    /**
     * The old fill is saved for undo before being replaced by a blank bitmap.
     */
    public void clearAll() {
        if (page == null) return;
        pushUndo();
        colorBmp = Bitmap.createBitmap(page.w, page.h, Bitmap.Config.ARGB_8888);
        if (filled != null) Arrays.fill(filled, false);
        invalidate();
    }

    /**
     * filled[i] is true once part i has been painted; it hides that part's number and drives the
     * completion check.
     */
    private boolean[] filled;

    @Override
    protected void onDraw(Canvas c) {
        if (page == null) return;
        // Fits the page inside the view and centers it; for example, a 600x1000 view with a
        // 1200x1600 page gives s = min(0.5, 0.625) = 0.5, ox = 0 and oy = 100.
        float s = Math.min(getWidth() / (float) page.w, getHeight() / (float) page.h);
        float ox = (getWidth() - page.w * s) / 2f, oy = (getHeight() - page.h * s) / 2f;
        c.save();
        c.translate(ox, oy);
        c.scale(s, s);
        paint.reset();
        paint.setColor(Color.WHITE);
        c.drawRect(0, 0, page.w, page.h, paint);
        paint.setFilterBitmap(true);
        c.drawBitmap(colorBmp, 0, 0, paint);
        // The outline is drawn over the fill so that painted areas never cover the lines.
        c.drawBitmap(page.outline, 0, 0, paint);

        if (numbers && page.parts.size() > 0) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(0x99000000);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(38);
            for (int i = 0; i < page.parts.size(); i++) {
                // Numbers are only drawn for parts still unfilled; the bounds check covers a part
                // list longer than the flags.
                if (filled != null && i < filled.length && filled[i]) continue;
                Pages.Part pt = page.parts.get(i);
                c.drawText(String.valueOf(pt.number), pt.cx, pt.cy + 13, paint);
            }
        }
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (page == null) return true;
        // Only the finger lift paints, and returning true for the other actions keeps the gesture
        // coming to this view.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
        float s = Math.min(getWidth() / (float) page.w, getHeight() / (float) page.h);
        float ox = (getWidth() - page.w * s) / 2f, oy = (getHeight() - page.h * s) / 2f;
        // This inverts the onDraw mapping; with s = 0.5, ox = 0 and oy = 100, a tap at (300, 600)
        // maps to page point (600, 1000).
        int cx = (int) ((e.getX() - ox) / s), cy = (int) ((e.getY() - oy) / s);
        // Taps in the letterbox margins are ignored, and no undo point is made for them.
        if (cx < 0 || cy < 0 || cx >= page.w || cy >= page.h) return true;
        pushUndo();

        // buscar la parte tocada (en lugar del balde de pintura)
        if (!page.parts.isEmpty()) {
            for (int i = 0; i < regions.size(); i++) {
                // The first region that contains the point wins, so where parts overlap, the
                // earlier part in the list takes the tap.
                if (regions.get(i).contains(cx, cy)) {
                    Pages.Part pt = page.parts.get(i);
                    paint.reset();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    // In numbers mode, the part's own color is used and the chosen color is
                    // ignored.
                    paint.setColor(numbers ? pt.color : color);
                    new Canvas(colorBmp).drawPath(pt.path, paint);
                    if (filled != null) filled[i] = true;
                    break;
                }
            }
        } else {
            flood(cx, cy, color);   // página sin partes: balde de pintura
        }
        invalidate();

        // ¿se completó todo el dibujo?
        if (page.parts.size() > 0 && filled != null) {
            // This runs after every tap, so once all parts are filled, onComplete fires again on
            // each later tap.
            boolean all = true;
            for (boolean f : filled) if (!f) { all = false; break; }
            if (all && onComplete != null) onComplete.run();
        }
        return true;
    }

    /** Relleno por lienzo: se detiene en las líneas del contorno. */
    private void flood(int sx, int sy, int newColor) {
        // Both bitmaps are read into flat arrays, where pixel (x, y) is at index y*w + x.
        int w = page.w, h = page.h;
        int[] px = new int[w * h];
        colorBmp.getPixels(px, 0, w, 0, 0, w, h);
        int[] outline = new int[w * h];
        page.outline.getPixels(outline, 0, w, 0, 0, w, h);
        // The fill spreads only through pixels that exactly match the starting pixel's color.
        int target = px[sy * w + sx];
        // If the start is already the new color, nothing changes; without this check, painted
        // pixels would keep matching the target.
        if (target == newColor) return;
        int[] stack = new int[w * h];
        int sp = push(px, outline, stack, 0, sy * w + sx, target, newColor);
        while (sp > 0) {
            int idx = stack[--sp];
            // Recovers the coordinates from the index; for example, with w = 1200, index 2401
            // gives x = 1 and y = 2.
            int x = idx % w, y = idx / w;
            if (x > 0) sp = push(px, outline, stack, sp, idx - 1, target, newColor);
            if (x < w - 1) sp = push(px, outline, stack, sp, idx + 1, target, newColor);
            if (y > 0) sp = push(px, outline, stack, sp, idx - w, target, newColor);
            if (y < h - 1) sp = push(px, outline, stack, sp, idx + w, target, newColor);
        }
        colorBmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /**
     * Colors pixel n and pushes it when it still has the target color and is not outline; a pixel
     * colored when pushed is never pushed again, so the w*h stack always has room. Returns the new
     * stack size.
     */
    private static int push(int[] px, int[] outline, int[] stack, int sp, int n, int target,
                            int newColor) {
        if (px[n] != target) return sp;
        // Outline pixels with alpha above 60 block the fill and keep their color.
        if (outline[n] >>> 24 > 60) return sp; // pared del contorno
        px[n] = newColor;
        stack[sp] = n;
        return sp + 1;
    }

    /**
     * Produces a page-sized, flattened copy in the same order as the screen: white, then fill,
     * then outline.
     */
    public Bitmap export() {
        if (page == null) return null;
        Bitmap b = Bitmap.createBitmap(page.w, page.h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        c.drawBitmap(colorBmp, 0, 0, null);
        c.drawBitmap(page.outline, 0, 0, null);
        return b;
    }

    /**
     * Same as export, but with no fill, giving the uncolored page.
     */
    public Bitmap exportBlank() {
        if (page == null) return null;
        Bitmap b = Bitmap.createBitmap(page.w, page.h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        c.drawBitmap(page.outline, 0, 0, null);
        return b;
    }
}
