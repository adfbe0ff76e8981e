/*
 * Paints an animated cabin living room on a Canvas: a window with rain, a mantel shelf with a
 * candle and a box, and a stone fireplace with layered flames, rising embers and floor glow. The
 * constructor seeds random positions and speeds for the drops and embers once. After that, onDraw
 * derives all motion from seconds elapsed since construction, so the speed of the animation does
 * not depend on the frame rate. While the view is attached, a main-looper Handler invalidates it
 * every 40 ms. onDraw, drawWindow and flame all share one Paint, resetting it or restoring its
 * state as they go.
 */
package com.belbenia.julio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Vista decorativa del salón de la cabaña: ventana con gotas de lluvia,
 * repisa con una vela y una caja, y una chimenea con llamas y brasas.
 * Todo dibujado con Canvas; la animación corre por su cuenta con un Handler.
 */
public class FireView extends View {

    /** Si está activo, el fondo y el cielo de la ventana se pintan en tonos de atardecer. */
    public boolean sunset = false;

    /** Si está activo, se dibuja lluvia cayendo en la ventana. */
    public boolean rainInWindow = true;

    /**
     * Bound to the main looper, so invalidate() in the tick always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time origin for the animation: t is 0 at construction.
     */
    private final long startTime = System.currentTimeMillis();

    // Gotas de lluvia del ventanal: posición relativa y velocidad.
    private final float[] dropX = new float[46];
    /**
     * dropX and dropY lie in [0,1) as fractions of the window interior.
     */
    private final float[] dropY = new float[46];
    /**
     * dropS lies in [0.5,1.5) and scales both fall speed and streak length.
     */
    private final float[] dropS = new float[46];
    // Brasas que suben de la chimenea.
    private final float[] emberX = new float[16];
    /**
     * emberX lies in [-0.5,0.5) and sets horizontal spread, while emberY offsets each ember's
     * start in its rise cycle.
     */
    private final float[] emberY = new float[16];
    private final float[] emberS = new float[16];

    /**
     * Shared by every drawing step, so each section must set or reset the state it depends on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FireView(Context context) {
        super(context);
        for (int i = 0; i < dropX.length; i++) {
            dropX[i] = (float) Math.random();
            dropY[i] = (float) Math.random();
            // Adding 0.5 keeps every speed at 0.5 or more, so no drop or ember stands still.
            dropS[i] = 0.5f + (float) Math.random();
        }
        for (int i = 0; i < emberX.length; i++) {
            emberX[i] = (float) (Math.random() - 0.5);
            emberY[i] = (float) Math.random();
            emberS[i] = 0.5f + (float) Math.random();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ticking starts only once the view is attached; the runnable then re-posts itself.
        handler.postDelayed(tick, 40);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing pending ticks stops the self-posting loop, so a detached view is no longer
        // invalidated.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Requests onDraw; re-posting after 40 ms repeats this until removeCallbacks is
            // called.
            invalidate();
            handler.postDelayed(this, 40); // ~25 fps
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        float t = (System.currentTimeMillis() - startTime) / 1000f;
        int w = getWidth();
        int h = getHeight();
        // Before layout the size is 0, and all the proportional geometry below would collapse.
        if (w == 0 || h == 0) return;

        // Fondo: atardecer o noche.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setShader(new LinearGradient(0, 0, 0, h,
                sunset ? 0xFF3A2118 : 0xFF2A1A12,
                sunset ? 0xFF1A0F0A : 0xFF140C08,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        float hearthX = w * 0.50f;
        float hearthY = h * 0.86f;
        // For example, with w=1080 and h=1920 this gives min(669.6, 998.4) = 669.6, so on a tall
        // screen the width sets the size.
        float hs = Math.min(w * 0.62f, h * 0.52f); // tamaño de la chimenea
        float mantleH = hs * 1.15f;                 // altura hasta la repisa

        // Resplandor cálido detrás de la chimenea.
        float glowY = hearthY - mantleH * 0.25f;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setShader(new RadialGradient(hearthX, glowY, hs * 1.1f,
                new int[]{0x55FF9A3C, 0x1AFF7A2A, 0x00000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(hearthX, glowY, hs * 1.1f, paint);
        paint.setShader(null);

        // Continuing the example: hearthY=1651.2 and mantleH=770, so shelfY ≈ 881.2, the top of
        // the stone arch.
        float shelfY = hearthY - mantleH;

        // ----- VENTANA con lluvia (arriba a la izquierda) -----
        drawWindow(canvas, w * 0.06f, h * 0.08f, w * 0.30f, h * 0.30f, t);

        // ----- REPISA de la chimenea -----
        float ledge = h * 0.045f;
        // The board is raised by ledge above shelfY, so it sits over the arch rather than cutting
        // into it.
        float topY = shelfY - ledge;
        paint.reset();
        paint.setAntiAlias(true);
        // Tabla de la repisa
        paint.setColor(0xFF6B4433);
        canvas.drawRoundRect(new RectF(hearthX - hs * 0.78f, topY,
                hearthX + hs * 0.78f, topY + h * 0.028f), 10, 10, paint);
        // Sombra inferior de la tabla
        paint.setColor(0xFF543325);
        canvas.drawRect(hearthX - hs * 0.78f, topY + h * 0.022f,
                hearthX + hs * 0.78f, topY + h * 0.032f, paint);

        // Vela sobre la repisa con su llama parpadeando.
        paint.setColor(0xFFE8D6BE);
        canvas.drawRoundRect(new RectF(hearthX - hs * 0.52f, topY - h * 0.055f,
                hearthX - hs * 0.47f, topY), 4, 4, paint);
        paint.setColor(0xFFFFC46A);
        // The candle flame radius pulses by ±15% at 7 rad/s.
        canvas.drawCircle(hearthX - hs * 0.495f, topY - h * 0.062f,
                h * 0.008f * (1f + (float) Math.sin(t * 7f) * 0.15f), paint);

        // Caja sobre la repisa.
        paint.setColor(0xFF8C5A3F);
        canvas.drawRoundRect(new RectF(hearthX + hs * 0.40f, topY - ledge,
                hearthX + hs * 0.56f, topY), 6, 6, paint);

        // ----- CHIMENEA (cuerpo de piedra con hueco donde arde el leño) -----
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xFF4A2C1E); // piedra
        Path stone = new Path();
        stone.moveTo(hearthX - hs / 2, hearthY);
        stone.lineTo(hearthX - hs / 2, shelfY + hs * 0.3f);
        // The two quadratic curves round the shoulders and meet at the centre of shelfY.
        stone.quadTo(hearthX - hs / 2, shelfY, hearthX, shelfY);
        stone.quadTo(hearthX + hs / 2, shelfY, hearthX + hs / 2, shelfY + hs * 0.3f);
        stone.lineTo(hearthX + hs / 2, hearthY);
        stone.close();
        canvas.drawPath(stone, paint);

        // Interior del hueco, casi negro, donde queda el fuego.
        float openW = hs * 0.74f;
        paint.setColor(0xFF0D0705);
        Path opening = new Path();
        opening.moveTo(hearthX - openW / 2, hearthY);
        opening.lineTo(hearthX - openW / 2, shelfY + hs * 0.34f);
        opening.quadTo(hearthX - openW / 2, shelfY + hs * 0.10f,
                hearthX, shelfY + hs * 0.10f);
        opening.quadTo(hearthX + openW / 2, shelfY + hs * 0.10f,
                hearthX + openW / 2, shelfY + hs * 0.34f);
        opening.lineTo(hearthX + openW / 2, hearthY);
        opening.close();
        canvas.drawPath(opening, paint);

        // Leños.
        paint.setColor(0xFF5A3524);
        canvas.drawRoundRect(new RectF(hearthX - openW * 0.34f, hearthY - h * 0.035f,
                hearthX + openW * 0.30f, hearthY - h * 0.012f), 10, 10, paint);
        paint.setColor(0xFF734533);
        canvas.drawRoundRect(new RectF(hearthX - openW * 0.26f, hearthY - h * 0.055f,
                hearthX + openW * 0.24f, hearthY - h * 0.033f), 9, 9, paint);

        // ----- LLAMAS de la chimenea (capas de color) -----
        float flameW = hs * 0.44f;
        float flameH = mantleH * 0.62f;
        // Flames go from largest and deepest orange to smallest and palest, each drawn over the
        // last. Each has a time offset so they don't flicker in lockstep.
        flame(canvas, hearthX, hearthY - ledge, flameW * 1.02f, flameH * 1.12f, t, 0.90f, 0xFFFF7A1F);
        flame(canvas, hearthX - flameW * 0.26f, hearthY - h * 0.04f, flameW * 0.66f, flameH * 0.82f, t + 1.7f, 0.85f, 0xFFF79A2A);
        flame(canvas, hearthX + flameW * 0.24f, hearthY - h * 0.04f, flameW * 0.62f, flameH * 0.78f, t + 2.9f, 0.80f, 0xFFF79A2A);
        flame(canvas, hearthX, hearthY - h * 0.048f, flameW * 0.52f, flameH * 0.74f, t + 0.6f, 0.95f, 0xFFFFC24A);
        flame(canvas, hearthX, hearthY - h * 0.05f, flameW * 0.26f, flameH * 0.42f, t + 1.2f, 0.95f, 0xFFFFE9A8);

        // Brasas subiendo por la chimenea.
        float emberBaseY = hearthY - h * 0.05f;
        for (int i = 0; i < emberX.length; i++) {
            // phase cycles from 0 to 1 at 0.22 + emberS·0.16 cycles per second. For example,
            // emberS=1, emberY=0.3 and t=2 give (0.76+0.3) % 1 = 0.06, just above the base.
            float phase = ((t * (0.22f + emberS[i] * 0.16f)) + emberY[i]) % 1f;
            // The spread grows from 0.5 to 1.2 times emberX·flameW as the ember rises, plus a sine
            // wobble phased by index i.
            float ex = hearthX + emberX[i] * flameW * (0.5f + 0.7f * phase)
                    + (float) Math.sin(t * 2.2f + i) * flameW * 0.06f;
            float ey = emberBaseY - phase * flameH * 1.25f;
            // Alpha fades from 200 at the base to 0 at the top; the check skips embers that have
            // fully faded.
            int a = (int) (200 * (1f - phase));
            if (a > 0) {
                // Puts the alpha in the top byte over a fixed orange RGB.
                paint.setColor((a << 24) | 0x00FFB055);
                canvas.drawCircle(ex, ey, h * 0.004f * emberS[i] * 2.2f, paint);
            }
        }

        // Resplandor sobre el suelo.
        paint.reset();
        paint.setAntiAlias(true);
        // Drawn last, so the glow tints the logs and flames as well as the floor.
        paint.setShader(new RadialGradient(hearthX, hearthY, hs * 0.95f,
                new int[]{0x66FF8A2A, 0x00000000},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(hearthX, hearthY, hs * 0.95f, paint);
        paint.setShader(null);
    }

    /** Dibuja la ventana del salón con su cielo y, si procede, lluvia cayendo. */
    private void drawWindow(Canvas c, float x, float y, float ww, float wh, float t) {
        // Resetting also returns the style to FILL for the sky gradient.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setShader(new LinearGradient(x, y, x, y + wh,
                sunset ? 0xFF6B3A2E : 0xFF101A2A,
                sunset ? 0xFFE0913F : 0xFF243449,
                Shader.TileMode.CLAMP));
        c.drawRoundRect(new RectF(x, y, x + ww, y + wh), 14, 14, paint);
        paint.setShader(null);

        // Lluvia (sólo si está activada).
        if (rainInWindow) {
            paint.setColor(0x88BFD8E8);
            paint.setStrokeWidth(2.2f);
            for (int i = 0; i < dropX.length; i++) {
                // The 8 px inset on each side keeps drops inside the rounded frame.
                float gx = x + 8 + dropX[i] * (ww - 16);
                // Wraps with % 1 at 0.35·dropS window-heights per second. For example, dropY=0.9,
                // dropS=1 and t=1 give 1.25 % 1 = 0.25.
                float gy = y + ((dropY[i] + t * 0.35f * dropS[i]) % 1f) * (wh - 14);
                // Each streak slants 2 px left and is 12·dropS px long.
                c.drawLine(gx, gy, gx - 2f, gy + dropS[i] * 12f, paint);
            }
        }
        // Marco y cruz de la ventana.
        paint.setColor(0x664A342A);
        // Stroke mode outlines the frame instead of filling over the sky and rain.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        c.drawRoundRect(new RectF(x, y, x + ww, y + wh), 14, 14, paint);
        c.drawLine(x + ww / 2, y, x + ww / 2, y + wh, paint);
        c.drawLine(x, y + wh / 2, x + ww, y + wh / 2, paint);
        // Returns the shared paint to fill mode for later drawing.
        paint.setStyle(Paint.Style.FILL);
    }

    /** Dibuja una llama como una gota alargada que oscila con el tiempo. */
    private void flame(Canvas c, float cx, float baseY, float w, float h,
                       float t, float amount, int color) {
        // Vaivén, inclinación de la punta y pulso de altura: la llama "respira".
        float sway = (float) Math.sin(t * 3.1f + cx * 0.01f) * w * 0.10f;
        float lean = (float) Math.sin(t * 5.7f + 1.3f) * w * 0.05f;
        // pulse changes the height by ±10%, and tipY follows it.
        float pulse = 1f + (float) Math.sin(t * 8.3f) * 0.10f;
        float tipY = baseY - h * pulse;

        Path p = new Path();
        // Starts at the bottom-left; two cubics climb to the tip and back down, and close() seals
        // the base.
        p.moveTo(cx - w * 0.5f, baseY);
        // Lado izquierdo
        p.cubicTo(cx - w * 0.62f, baseY - h * 0.42f, cx - w * 0.22f + sway, baseY - h * 0.62f, cx + lean, tipY);
        // Lado derecho
        p.cubicTo(cx + w * 0.24f + sway, baseY - h * 0.62f, cx + w * 0.6f, baseY - h * 0.4f, cx + w * 0.5f, baseY);
        p.close();

        paint.reset();
        // reset() clears the anti-alias flag given in the constructor, so it is set again.
        paint.setAntiAlias(true);
        paint.setColor(color);
        // Overrides the colour's own alpha; for example, amount 0.9 gives 229.
        paint.setAlpha((int) (255 * amount));
        c.drawPath(p, paint);
        // Restores full opacity so the next user of the shared paint is not faded.
        paint.setAlpha(255);
    }
}
