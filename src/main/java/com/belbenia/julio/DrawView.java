/*
 * Freehand drawing surface backed by one bitmap of fixed logical size. Each touch gesture records
 * a Stroke holding a copy of the current tool settings and its points in canvas coordinates.
 * Freehand tools paint each new segment straight into the bitmap. Shapes and stickers are shown by
 * replay, which clears the bitmap, lays down the restored picture and redraws the first `shown`
 * strokes. Undo and redo only move `shown`, and starting a new gesture discards the strokes beyond
 * it. onDraw and toCanvas share the same fit-and-center mapping between view and canvas.
 */
package com.belbenia.julio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {
    /**
     * Tool ids, matched against Stroke.tool in drawStroke; any other value falls through to the
     * pen branch.
     */
    public static final int PEN = 0, WATER = 1, SOFT = 2, ERASER = 3, SHAPE = 4, STICKER = 5;

    /**
     * Settings are copied at touch-down so that later changes to the public fields do not alter
     * replayed strokes; each point is a two-element array holding canvas x and y.
     */
    public static class Stroke {
        int tool, color, size, shape, sticker;
        final List<float[]> pts = new ArrayList<>();
    }

    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * strokes[0..shown) are visible, and strokes[shown..] form the redo tail.
     */
    private int shown = 0;            // cuántos trazos se muestran (para deshacer/rehacer)
    private Stroke current;
    private Bitmap bmp;
    private Canvas bitmapCanvas;
    private Bitmap base;              // imagen restaurada, debajo de los trazos
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int tool = PEN;
    public int color = Ui.BRICK;
    public int size = 12;
    public int shape = 0;
    public int sticker = 0;
    public boolean numbersOn = false;

    /**
     * Logical canvas size; touches and exports use this size, whatever the view size.
     */
    private int w = 1200, h = 1600;

    public DrawView(Context context) {
        super(context);
        // Software rendering is required for the BlurMaskFilter used by the soft tool.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        newCanvas(w, h, null);
    }

    /**
     * Resets the bitmap and the whole stroke history; a base image is scaled to fill the canvas,
     * so a 600x800 image is stretched by 2, and kept for replay.
     */
    private void newCanvas(int nw, int nh, Bitmap base) {
        w = nw; h = nh;
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bmp);
        strokes.clear();
        shown = 0;
        if (base != null) {
            RectF dst = new RectF(0, 0, w, h);
            paint.setFilterBitmap(true);
            bitmapCanvas.drawBitmap(base, null, dst, paint);
            paint.setFilterBitmap(false);
        }
        this.base = base == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, false);
        invalidate();
    }

    /** Restaura un dibujo guardado sobre un lienzo transparente. */
    public void restore(Bitmap saved) {
        // The saved image is kept as the base that every replay lays down under the strokes.
        if (saved == null) return;
        newCanvas(w, h, saved);
    }

    public Bitmap bitmap() { return bmp; }
    /**
     * Still false after undoing everything while redo is possible, because the strokes remain
     * recorded.
     */
    public boolean isEmpty() { return shown == 0 && strokes.isEmpty(); }

    public void clearAll() { newCanvas(w, h, null); }

    public boolean canUndo() { return shown > 0; }
    public boolean canRedo() { return shown < strokes.size(); }

    public void undo() {
        if (!canUndo()) return;
        shown--;
        replay();
    }

    public void redo() {
        if (!canRedo()) return;
        shown++;
        replay();
    }

    private void replay() {
        // Replay starts from a fully transparent bitmap with the restored picture, if any, under
        // the recorded strokes.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (base != null) bitmapCanvas.drawBitmap(base, 0, 0, null);
        for (int i = 0; i < shown; i++) drawStroke(bitmapCanvas, strokes.get(i), true);
        invalidate();
    }

    /**
     * Resetting the shared paint first keeps an eraser transfer mode or mask filter from an
     * earlier stroke from leaking into this one.
     */
    private void paintFor(Stroke s, boolean erase) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(s.color);
        paint.setStrokeWidth(s.size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (erase) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void drawStroke(Canvas c, Stroke s, boolean forReplay) {
        if (s.pts.isEmpty()) return;

        if (s.tool == STICKER) {
            float[] p0 = s.pts.get(s.pts.size() - 1);
            // The last point is used, so the sticker follows the drag and lands where the finger
            // lifts; for example, a size of 12 gives a sticker size of 38.4.
            drawSticker(c, s.sticker, p0[0], p0[1], s.size * 3.2f, s.color);
            return;
        }

        if (s.tool == SHAPE) {
            // Shapes need a start and an end point, so a plain tap records a stroke that draws
            // nothing.
            if (s.pts.size() < 2) return;
            float[] a = s.pts.get(0), b = s.pts.get(s.pts.size() - 1);
            Path p = shapePath(s.shape, a[0], a[1], b[0], b[1]);
            paintFor(s, false);
            c.drawPath(p, paint);
            return;
        }

        if (s.tool == ERASER) {
            // The CLEAR transfer mode makes the covered pixels transparent; it does not paint a
            // color.
            paintFor(s, true);
            Path p = new Path();
            p.moveTo(s.pts.get(0)[0], s.pts.get(0)[1]);
            for (int i = 1; i < s.pts.size(); i++) p.lineTo(s.pts.get(i)[0], s.pts.get(i)[1]);
            if (s.pts.size() == 1) c.drawPoint(s.pts.get(0)[0], s.pts.get(0)[1], paint);
            else c.drawPath(p, paint);
            return;
        }

        if (s.tool == WATER) {
            // acuarela: manchas dispersas y muy transparentes, sin blur
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(s.color);
            paint.setAlpha(16);
            for (int i = 0; i < s.pts.size(); i++) {
                float[] p = s.pts.get(i);
                // Each point stamps four circles at alpha 16; for example, a size of 12 gives a
                // radius of 10.2 and offsets within ±9.6. Math.random makes a replayed stroke
                // differ from the first drawing.
                for (int k = 0; k < 4; k++) {
                    float dx = (float) ((Math.random() - 0.5) * s.size * 1.6f);
                    float dy = (float) ((Math.random() - 0.5) * s.size * 1.6f);
                    c.drawCircle(p[0] + dx, p[1] + dy, s.size * 0.85f, paint);
                }
            }
            return;
        }

        if (s.tool == SOFT) {
            // trazo suave: grueso, semitransparente y difuminado
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(s.color);
            paint.setAlpha(140);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s.size * 1.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The blur radius is 0.7 times the size, on a stroke 1.5 times wider at alpha 140.
            paint.setMaskFilter(new BlurMaskFilter(s.size * 0.7f, BlurMaskFilter.Blur.NORMAL));
            Path p = new Path();
            p.moveTo(s.pts.get(0)[0], s.pts.get(0)[1]);
            for (int i = 1; i < s.pts.size(); i++) p.lineTo(s.pts.get(i)[0], s.pts.get(i)[1]);
            if (s.pts.size() == 1) c.drawPoint(s.pts.get(0)[0], s.pts.get(0)[1], paint);
            else c.drawPath(p, paint);
            // Removes the blur so that later paint use, such as onDraw's bitmap draw, does not get
            // it.
            paint.setMaskFilter(null);
            return;
        }

        // PEN
        paintFor(s, false);
        // A single point would make an empty path, so a dot as wide as the line is drawn instead,
        // through the paint's round cap.
        if (s.pts.size() == 1) {
            c.drawPoint(s.pts.get(0)[0], s.pts.get(0)[1], paint);
        } else {
            Path p = new Path();
            p.moveTo(s.pts.get(0)[0], s.pts.get(0)[1]);
            for (int i = 1; i < s.pts.size(); i++) p.lineTo(s.pts.get(i)[0], s.pts.get(i)[1]);
            c.drawPath(p, paint);
        }
    }

    private Path shapePath(int shape, float ax, float ay, float bx, float by) {
        Path p = new Path();
        // The drag endpoints are put in order, so dragging in any direction gives the same box.
        float l = Math.min(ax, bx), r = Math.max(ax, bx), t = Math.min(ay, by), bo = Math.max(ay, by);
        if (shape == 1) p.addRect(l, t, r, bo, Path.Direction.CW);
        else if (shape == 2) {
            p.addOval(new RectF(l, t, r, bo), Path.Direction.CW);
        } else if (shape == 3) {
            p.moveTo((l + r) / 2f, t);
            p.lineTo(r, bo);
            p.lineTo(l, bo);
            p.close();
        } else if (shape == 4) {
            // The heart uses half the longer side of the box as its size.
            p = Icons.heartPath((l + r) / 2f, (t + bo) / 2f, Math.max(r - l, bo - t) / 2f);
        } else if (shape == 5) {
            float s = Math.max(r - l, bo - t);
            // For example, a 200x100 box gives an outer radius of 100 and an inner radius of about
            // 45.5.
            p = Icons.starPath((l + r) / 2f, (t + bo) / 2f, s / 2f, s / 4.4f);
        } else { // recta
            // A straight line keeps the real drag direction from the first point to the last, not
            // the box.
            p.moveTo(ax, ay);
            p.lineTo(bx, by);
        }
        return p;
    }

    /** Dibuja un sticker coloreado centrado en (cx,cy). */
    public void drawSticker(Canvas c, int idx, float cx, float cy, float size, int color) {
        // A new Paint is used here, so the shared paint's state is left alone.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        if (idx == 0) {
            c.drawPath(Icons.starPath(cx, cy, size, size * 0.45f), p);
        } else if (idx == 1) {
            c.drawPath(Icons.heartPath(cx, cy, size), p);
        } else if (idx == 2) { // flor
            // Six petals are spaced 60 degrees apart around the center.
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3;
                c.drawCircle((float) (cx + Math.cos(a) * size * 0.55f), (float) (cy + Math.sin(a) * size * 0.55f),
                        size * 0.45f, p);
            }
            // The center is drawn in a fixed color, whatever color was chosen.
            p.setColor(0xFFE8A33D);
            c.drawCircle(cx, cy, size * 0.35f, p);
        } else if (idx == 3) { // luna
            Path moon = new Path();
            moon.addCircle(cx, cy, size, Path.Direction.CW);
            Path cut = new Path();
            cut.addCircle(cx + size * 0.45f, cy - size * 0.2f, size * 0.9f, Path.Direction.CW);
            // Cutting out an offset circle leaves a crescent.
            moon.op(cut, Path.Op.DIFFERENCE);
            c.drawPath(moon, p);
        } else { // nube
            // Three overlapping circles form the top of the shape, and the rectangle fills in a
            // flat bottom.
            c.drawCircle(cx - size * 0.5f, cy, size * 0.45f, p);
            c.drawCircle(cx, cy - size * 0.15f, size * 0.6f, p);
            c.drawCircle(cx + size * 0.55f, cy + size * 0.05f, size * 0.42f, p);
            c.drawRect(cx - size * 0.5f, cy, cx + size * 0.55f, cy + size * 0.45f, p);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Same mapping as toCanvas; the bitmap is scaled to fit and centered.
        float s = Math.min(getWidth() / (float) w, getHeight() / (float) h);
        float ox = (getWidth() - w * s) / 2f, oy = (getHeight() - h * s) / 2f;
        c.save();
        c.translate(ox, oy);
        c.scale(s, s);
        // A stroke leaves its transfer mode or alpha on the shared paint; the bitmap is shown as
        // it is.
        paint.reset();
        paint.setFilterBitmap(true);
        c.drawBitmap(bmp, 0, 0, paint);
        c.restore();
    }

    private float[] toCanvas(float vx, float vy) {
        float s = Math.min(getWidth() / (float) w, getHeight() / (float) h);
        float ox = (getWidth() - w * s) / 2f, oy = (getHeight() - h * s) / 2f;
        // Inverts the onDraw mapping; with s = 0.5 and oy = 100, view point (300, 600) maps to
        // canvas (600, 1000), and points outside the canvas are kept.
        return new float[]{(vx - ox) / s, (vy - oy) / s};
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float[] p = toCanvas(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // dibujar después de deshacer descarta lo rehacible
                while (strokes.size() > shown) strokes.remove(strokes.size() - 1);
                // A new gesture removes the redo tail before recording its stroke, then makes it
                // visible by setting shown to the new size.
                current = new Stroke();
                current.tool = tool;
                current.color = color;
                current.size = size;
                current.shape = shape;
                current.sticker = sticker;
                current.pts.add(p);
                strokes.add(current);
                shown = strokes.size();
                // Freehand tools paint right away, so a tap leaves a mark.
                if (tool == PEN || tool == ERASER || tool == WATER || tool == SOFT) drawStroke(bitmapCanvas, current, false);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return true;
                float[] prev = current.pts.get(current.pts.size() - 1);
                // Moves shorter than 1.2 canvas units in summed x and y distance are dropped; for
                // example, (10, 10) to (10.5, 10.5) gives 1.0.
                if (Math.abs(prev[0] - p[0]) + Math.abs(prev[1] - p[1]) < 1.2f) return true;
                current.pts.add(p);
                if (tool == PEN || tool == ERASER || tool == WATER || tool == SOFT) {
                    // Only the newest segment is drawn, which avoids redrawing the whole stroke on
                    // each move.
                    Stroke seg = new Stroke();
                    seg.tool = current.tool;
                    seg.color = current.color;
                    seg.size = current.size;
                    seg.pts.add(prev);
                    seg.pts.add(p);
                    drawStroke(bitmapCanvas, seg, false);
                    invalidate();
                } else {
                    replay();           // formas y stickers: vista previa del arrastre
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Shapes and stickers get a final replay so the finished stroke is shown.
                if (current != null && (tool == SHAPE || tool == STICKER)) replay();
                current = null;
                return true;
        }
        return super.onTouchEvent(e);
    }

    /** Imagen del dibujo, transparente o sobre papel. */
    public Bitmap export(boolean transparent) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // Unless a transparent image is asked for, the drawing is laid on a solid paper color.
        if (!transparent) c.drawColor(0xFFFFFDF8);
        c.drawBitmap(bmp, 0, 0, null);
        return out;
    }
}
