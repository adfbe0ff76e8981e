/*
 * Draws a fixed set of named line icons on an Android Canvas, tracing each shape on a 24-unit grid
 * that is multiplied by a scale factor for each call. draw sets up the caller's Paint as a rounded
 * stroke, picks a shape by comparing the name string, and issues path, line, circle and rect
 * calls. starPath and heartPath build closed Paths that draw reuses for the star and heart icons.
 * Branches with solid parts switch the paint to FILL and back to STROKE. The Paint keeps the
 * stroke settings after the call, and an unknown or null name draws nothing.
 */
package com.belbenia.julio;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Vector icons drawn with Canvas primitives, sized in a 0-24 coordinate space.
 * Scales to any size.
 */
public class Icons {

    /**
     * Draws the named icon into a size x size box at the canvas origin. Uses the
     * given paint (caller sets color); stroke width adapts to the requested size.
     */
    public static void draw(Canvas c, String name, float size, Paint p) {
        p.setStyle(Paint.Style.STROKE);
        // Stroke width is 8.5% of the box, with a floor of 1.4 px. For example, size 24 gives
        // 2.04, while size 12 would give 1.02 and is raised to 1.4.
        p.setStrokeWidth(Math.max(1.4f, size * 0.085f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setAntiAlias(true);
        // Converts grid units to pixels. With size 48, s is 2, so grid point (12, 4) lands at
        // pixel (24, 8) and the whole icon fills the 48 x 48 box.
        float s = size / 24f;
        Path path = new Path();

        // The roof is an open polyline and the walls are a U open at the top, so the two shapes
        // only meet visually where the roof overhangs.
        if ("home".equals(name)) {
            path.moveTo(4 * s, 11 * s);
            path.lineTo(12 * s, 4 * s);
            path.lineTo(20 * s, 11 * s);
            c.drawPath(path, p);
            // A new Path is made after each drawPath in multi-part icons, so the next drawPath
            // does not paint the earlier segments a second time.
            path = new Path();
            path.moveTo(6 * s, 10 * s);
            path.lineTo(6 * s, 20 * s);
            path.lineTo(18 * s, 20 * s);
            path.lineTo(18 * s, 10 * s);
            c.drawPath(path, p);
            // door
            c.drawLine(10 * s, 20 * s, 10 * s, 15 * s, p);
            c.drawLine(10 * s, 15 * s, 14 * s, 15 * s, p);
            c.drawLine(14 * s, 15 * s, 14 * s, 20 * s, p);
        } else if ("brush".equals(name)) {
            // Closed-looking outline of a brush: a curved tip at lower left, a diagonal handle up
            // to (17, 6), a 2-unit cap, and a return along a parallel edge to the starting point.
            path.moveTo(5 * s, 19 * s);
            path.cubicTo(7 * s, 19 * s, 8 * s, 17 * s, 9 * s, 15 * s);
            path.lineTo(17 * s, 6 * s);
            path.lineTo(19 * s, 8 * s);
            path.lineTo(10 * s, 16 * s);
            path.cubicTo(8.5f * s, 17.5f * s, 7 * s, 19 * s, 5 * s, 19 * s);
            c.drawPath(path, p);
        } else if ("palette".equals(name)) {
            RectF oval = new RectF(3.5f * s, 4 * s, 20.5f * s, 20 * s);
            c.drawOval(oval, p);
            // Only the three paint dots are filled. The style goes back to STROKE so the caller's
            // paint ends in the same state as for stroke-only icons.
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(9 * s, 9.5f * s, 1.5f * s, p);
            c.drawCircle(15 * s, 9 * s, 1.5f * s, p);
            c.drawCircle(8 * s, 15 * s, 1.5f * s, p);
            p.setStyle(Paint.Style.STROKE);
        } else if ("flame".equals(name)) {
            path.moveTo(12 * s, 3 * s);
            path.cubicTo(16 * s, 8 * s, 18.5f * s, 11 * s, 18.5f * s, 14.5f * s);
            path.cubicTo(18.5f * s, 18.5f * s, 15.5f * s, 21 * s, 12 * s, 21 * s);
            path.cubicTo(8.5f * s, 21 * s, 5.5f * s, 18.5f * s, 5.5f * s, 14.5f * s);
            path.cubicTo(5.5f * s, 11 * s, 8 * s, 8.5f * s, 12 * s, 3 * s);
            c.drawPath(path, p);
        } else if ("moon".equals(name)) {
            RectF o = new RectF(5 * s, 3 * s, 21 * s, 21 * s);
            // addArc starts a new contour at the 60 degree point and sweeps 240 degrees clockwise,
            // since Android angles grow toward +y. The cubicTo then continues from where the arc
            // ends, and close() joins back to the arc's start to form the crescent's inner edge.
            path.addArc(o, 60, 240);
            path.cubicTo(13 * s, 19 * s, 12 * s, 6 * s, 12 * s, 4 * s);
            path.close();
            c.drawPath(path, p);
        } else if ("sun".equals(name)) {
            c.drawCircle(12 * s, 12 * s, 5 * s, p);
            for (int i = 0; i < 8; i++) {
                // Eight rays sit 45 degrees apart and run from radius 7.5 to 10, leaving a
                // 2.5-unit gap outside the 5-unit disc. For i = 2, a is pi/2, so the ray runs
                // straight down from grid (12, 19.5) to (12, 22).
                double a = Math.PI * i / 4.0;
                float x1 = (float) (12 * s + Math.cos(a) * 7.5 * s);
                float y1 = (float) (12 * s + Math.sin(a) * 7.5 * s);
                float x2 = (float) (12 * s + Math.cos(a) * 10 * s);
                float y2 = (float) (12 * s + Math.sin(a) * 10 * s);
                c.drawLine(x1, y1, x2, y2, p);
            }
        } else if ("undo".equals(name) || "redo".equals(name)) {
            boolean right = "redo".equals(name);
            float flip = right ? -1f : 1f;
            // save and restore bracket the mirror so the scale never leaks into the caller's
            // canvas. For redo, scale(-1, 1) about x = 12s mirrors the box in place, so grid x 6
            // maps to 18. For undo the flip is 1 and nothing changes.
            c.save();
            c.scale(flip, 1f, 12 * s, 12 * s);
            path.moveTo(7 * s, 12 * s);
            path.lineTo(15 * s, 12 * s);
            path.cubicTo(19 * s, 12 * s, 19 * s, 18 * s, 15 * s, 18 * s);
            path.lineTo(11 * s, 18 * s);
            c.drawPath(path, p);
            path = new Path();
            path.moveTo(10 * s, 8 * s);
            path.lineTo(6 * s, 12 * s);
            path.lineTo(10 * s, 16 * s);
            c.drawPath(path, p);
            c.restore();
        } else if ("save".equals(name)) {
            // The body is a rounded square. The top rect is the shutter and the bottom rect is the
            // label; both share edges with the body.
            c.drawRoundRect(new RectF(4 * s, 4 * s, 20 * s, 20 * s), 3 * s, 3 * s, p);
            c.drawRect(8 * s, 4 * s, 16 * s, 10 * s, p);
            c.drawRect(8 * s, 14 * s, 16 * s, 20 * s, p);
        } else if ("share".equals(name)) {
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(6 * s, 12 * s, 2.2f * s, p);
            c.drawCircle(17 * s, 6.5f * s, 2.2f * s, p);
            c.drawCircle(17 * s, 17.5f * s, 2.2f * s, p);
            p.setStyle(Paint.Style.STROKE);
            c.drawLine(8 * s, 11 * s, 15 * s, 7.5f * s, p);
            c.drawLine(8 * s, 13 * s, 15 * s, 16.5f * s, p);
        } else if ("trash".equals(name)) {
            c.drawLine(4 * s, 7 * s, 20 * s, 7 * s, p);
            c.drawLine(9 * s, 7 * s, 9 * s, 4 * s, p);
            c.drawLine(9 * s, 4 * s, 15 * s, 4 * s, p);
            c.drawLine(15 * s, 4 * s, 15 * s, 7 * s, p);
            path.moveTo(6.5f * s, 7 * s);
            path.lineTo(7.5f * s, 20 * s);
            path.lineTo(16.5f * s, 20 * s);
            path.lineTo(17.5f * s, 7 * s);
            c.drawPath(path, p);
            c.drawLine(10.5f * s, 10 * s, 10.5f * s, 17 * s, p);
            c.drawLine(13.5f * s, 10 * s, 13.5f * s, 17 * s, p);
        } else if ("camera".equals(name)) {
            c.drawRoundRect(new RectF(3 * s, 7 * s, 21 * s, 19 * s), 3 * s, 3 * s, p);
            c.drawCircle(12 * s, 13 * s, 3.6f * s, p);
            c.drawLine(8 * s, 7 * s, 9.5f * s, 4.5f * s, p);
            c.drawLine(9.5f * s, 4.5f * s, 14 * s, 4.5f * s, p);
            c.drawLine(14 * s, 4.5f * s, 15 * s, 7 * s, p);
        } else if ("image".equals(name)) {
            c.drawRoundRect(new RectF(3.5f * s, 5 * s, 20.5f * s, 19 * s), 2.5f * s, 2.5f * s, p);
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(8.5f * s, 9.5f * s, 1.6f * s, p);
            p.setStyle(Paint.Style.STROKE);
            path.moveTo(4.5f * s, 17 * s);
            path.lineTo(9.5f * s, 12 * s);
            path.lineTo(13 * s, 15 * s);
            path.lineTo(16 * s, 12.5f * s);
            path.lineTo(19.5f * s, 16 * s);
            c.drawPath(path, p);
        } else if ("star".equals(name)) {
            // Outer radius 9 and inner radius 4 give five spikes reaching grid y 3 at the top.
            path = starPath(12 * s, 12 * s, 9 * s, 4 * s);
            c.drawPath(path, p);
        } else if ("plus".equals(name)) {
            c.drawLine(12 * s, 5 * s, 12 * s, 19 * s, p);
            c.drawLine(5 * s, 12 * s, 19 * s, 12 * s, p);
        } else if ("timer".equals(name)) {
            // The clock face is centred one unit below the box centre, leaving room for the crown
            // line at y 3.5. The two hands run from the centre up and toward the lower right.
            c.drawCircle(12 * s, 13 * s, 7.5f * s, p);
            c.drawLine(12 * s, 13 * s, 12 * s, 8.5f * s, p);
            c.drawLine(12 * s, 13 * s, 15 * s, 14.5f * s, p);
            c.drawLine(9.5f * s, 3.5f * s, 14.5f * s, 3.5f * s, p);
        } else if ("grid".equals(name)) {
            c.drawRect(4 * s, 4 * s, 10.5f * s, 10.5f * s, p);
            c.drawRect(13.5f * s, 4 * s, 20 * s, 10.5f * s, p);
            c.drawRect(4 * s, 13.5f * s, 10.5f * s, 20 * s, p);
            c.drawRect(13.5f * s, 13.5f * s, 20 * s, 20 * s, p);
        } else if ("play".equals(name)) {
            p.setStyle(Paint.Style.FILL);
            path.moveTo(8 * s, 5 * s);
            path.lineTo(19 * s, 12 * s);
            path.lineTo(8 * s, 19 * s);
            path.close();
            c.drawPath(path, p);
            p.setStyle(Paint.Style.STROKE);
        } else if ("pause".equals(name)) {
            p.setStyle(Paint.Style.FILL);
            c.drawRoundRect(new RectF(7 * s, 5 * s, 10.5f * s, 19 * s), 1.2f * s, 1.2f * s, p);
            c.drawRoundRect(new RectF(13.5f * s, 5 * s, 17 * s, 19 * s), 1.2f * s, 1.2f * s, p);
            p.setStyle(Paint.Style.STROKE);
        } else if ("check".equals(name)) {
            path.moveTo(5 * s, 12.5f * s);
            path.lineTo(10 * s, 17.5f * s);
            path.lineTo(19 * s, 6.5f * s);
            c.drawPath(path, p);
        } else if ("chevron".equals(name)) {
            path.moveTo(15 * s, 6 * s);
            path.lineTo(9 * s, 12 * s);
            path.lineTo(15 * s, 18 * s);
            c.drawPath(path, p);
        } else if ("eraser".equals(name)) {
            path.moveTo(6 * s, 17 * s);
            path.lineTo(13 * s, 6 * s);
            path.lineTo(19 * s, 10 * s);
            path.lineTo(12 * s, 19 * s);
            path.lineTo(8 * s, 19 * s);
            path.close();
            c.drawPath(path, p);
            // Separates the eraser's tip from its body, running across the diagonal band.
            c.drawLine(10.5f * s, 12.5f * s, 16 * s, 16 * s, p);
        } else if ("shapes".equals(name)) {
            c.drawRect(4 * s, 13 * s, 11 * s, 20 * s, p);
            c.drawCircle(16.5f * s, 16.5f * s, 3.6f * s, p);
            path.moveTo(12 * s, 4 * s);
            path.lineTo(16 * s, 10.5f * s);
            path.lineTo(8 * s, 10.5f * s);
            path.close();
            c.drawPath(path, p);
        } else if ("drop".equals(name)) {
            // Water-drop outline: round bowl tapering to a point.
            path.moveTo(12 * s, 3.5f * s);
            path.cubicTo(16 * s, 9 * s, 18 * s, 12 * s, 18 * s, 15 * s);
            path.cubicTo(18 * s, 18.5f * s, 15.3f * s, 20.5f * s, 12 * s, 20.5f * s);
            path.cubicTo(8.7f * s, 20.5f * s, 6 * s, 18.5f * s, 6 * s, 15 * s);
            path.cubicTo(6 * s, 12 * s, 8 * s, 9 * s, 12 * s, 3.5f * s);
            c.drawPath(path, p);
        } else if ("dots".equals(name)) {
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(6 * s, 12 * s, 1.8f * s, p);
            c.drawCircle(12 * s, 12 * s, 1.8f * s, p);
            c.drawCircle(18 * s, 12 * s, 1.8f * s, p);
            p.setStyle(Paint.Style.STROKE);
        } else if ("heart".equals(name)) {
            // With w = 9s and centre y 13s, the tip falls at grid y 20.65 and the top notch at
            // 9.85.
            path = heartPath(12 * s, 13 * s, 9 * s);
            c.drawPath(path, p);
        }
    }

    /**
     * Builds a closed five-point star with 10 vertices, alternating between outer radius ro at
     * even i and inner radius ri at odd i.
     */
    public static Path starPath(float cx, float cy, float ro, float ri) {
        Path out = new Path();
        for (int i = 0; i < 10; i++) {
            // Vertices are 36 degrees apart, starting straight up at -pi/2. i = 0 is (cx, cy -
            // ro), and i = 1 sits at -54 degrees on the inner radius.
            double a = -Math.PI / 2 + Math.PI * i / 5.0;
            float r = (i % 2 == 0) ? ro : ri;
            float x = (float) (cx + Math.cos(a) * r);
            float y = (float) (cy + Math.sin(a) * r);
            // The first vertex starts the contour, and close() joins the last inner vertex (i = 9,
            // at 234 degrees) back to the top tip.
            if (i == 0) out.moveTo(x, y);
            else out.lineTo(x, y);
        }
        out.close();
        return out;
    }

    /** Heart around (cx, cy), scaled by w. */
    public static Path heartPath(float cx, float cy, float w) {
        // Two mirrored cubics start at the bottom tip (cx, cy + 0.85w), rise over the left lobe to
        // the notch at (cx, cy - 0.35w), and return over the right lobe. The lobes stay narrower
        // than the 1.5w reach of their control points.
        Path h = new Path();
        h.moveTo(cx, cy + 0.85f * w);
        h.cubicTo(cx - 1.5f * w, cy - 0.25f * w, cx - 0.55f * w, cy - 1.15f * w, cx, cy - 0.35f * w);
        h.cubicTo(cx + 0.55f * w, cy - 1.15f * w, cx + 1.5f * w, cy - 0.25f * w, cx, cy + 0.85f * w);
        // The second curve already ends at the tip, so close() only marks the contour closed. The
        // tip is then drawn as a round join rather than two end caps.
        h.close();
        return h;
    }
}
