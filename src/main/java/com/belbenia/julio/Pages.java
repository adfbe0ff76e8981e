/*
 * Loads a catalogue of colouring pages from the pages.json asset and turns each page's drawing
 * instructions into a Page: an outline Bitmap plus numbered, coloured Part regions. init must run
 * first, because it fills CATS and NAMES and keeps the application context that build and font use
 * to reach assets. make serves pages from a small cache and otherwise calls build. build strokes
 * each polygon onto the bitmap and records it as a Part, and draws each text object straight onto
 * the bitmap. fromPhoto instead makes an outline-only Page from any Bitmap by detecting edges.
 */
package com.belbenia.julio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Procedural traceable pages: outline Bitmap + coloured parts. */
public class Pages {
    public static final int W = 800, H = 1000;
    public static final int[] PALETTE = {
        0xFFC4623C, 0xFFE8A33D, 0xFF8FA98C, 0xFF7C93A8,
        0xFFD98A9A, 0xFFB79BD6, 0xFF6E4B3A, 0xFFEFD9A7 };

    /**
     * One fillable region: its closed outline path, its palette colour, its 1-based number in
     * drawing order, and the mean of its vertices (cx, cy).
     */
    public static class Part {
        public Path path; public int color; public int number; public float cx, cy;
    }
    /**
     * w and h default to the fixed page size; only fromPhoto changes them, to the scaled photo
     * size.
     */
    public static class Page {
        public Bitmap outline; public String title = ""; public List<Part> parts = new ArrayList<>();
        public int w = W, h = H;
    }

    /**
     * Stays null until init runs, and build returns an empty page while it is null; after a failed
     * load it holds an empty array.
     */
    private static JSONArray cats;
    private static Context appCtx;
    private static final Map<String, Page> CACHE = new HashMap<>();
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    public static void init(Context ctx) {
        // Only the first call does any work, so the context from the first caller is the one kept.
        if (cats != null) return;
        appCtx = ctx.getApplicationContext();
        try {
            InputStream in = appCtx.getAssets().open("pages.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close();
            JSONObject root = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            JSONArray c = root.getJSONArray("cats");
            String[] names = new String[c.length()]; String[][] pn = new String[c.length()][];
            for (int i = 0; i < c.length(); i++) {
                JSONObject cc = c.getJSONObject(i); names[i] = cc.getString("n");
                JSONArray ps = cc.getJSONArray("p"); String[] one = new String[ps.length()];
                for (int p = 0; p < ps.length(); p++) one[p] = ps.getJSONObject(p).getString("t");
                pn[i] = one;
            }
            // These are assigned only after the whole file has parsed, so a parse error never
            // leaves half-filled arrays.
            CATS = names; NAMES = pn; cats = c;
        } catch (Exception e) { cats = new JSONArray(); CATS = new String[]{ "ماندالا" }; NAMES = new String[][]{{ "ماندالا" }}; }
    }

    /**
     * Starts as empty arrays so pageCount returns 0 before init has run.
     */
    public static String[] CATS = new String[0];
    public static String[][] NAMES = new String[0][];

    /**
     * An index out of range returns 0 rather than throwing; for example, cat 7 with 3 categories
     * gives 0.
     */
    public static int pageCount(int cat) { return NAMES.length == 0 ? 0 : (cat >= 0 && cat < NAMES.length) ? NAMES[cat].length : 0; }

    /**
     * Each typeface is loaded from fonts/<name>.ttf once and memoised; a missing file is cached as
     * Typeface.DEFAULT, so the load is not retried.
     */
    private static Typeface font(String name) {
        Typeface t = FONTS.get(name);
        if (t != null) return t;
        try { t = Typeface.createFromAsset(appCtx.getAssets(), "fonts/" + name + ".ttf"); }
        catch (Exception e) { t = Typeface.DEFAULT; }
        FONTS.put(name, t);
        return t;
    }

    public static Page make(int cat, int page) {
        // A key such as "2:5" identifies category 2, page 5.
        String key = cat + ":" + page;
        Page got = CACHE.get(key);
        if (got != null) return got;
        Page pg = build(cat, page);
        // The cache holds at most four pages; a miss on the fifth clears every entry before
        // storing the new one, leaving one.
        if (CACHE.size() > 3) CACHE.clear();
        CACHE.put(key, pg);
        return pg;
    }

    private static Page build(int cat, int page) {
        Page pg = new Page();
        // Before init, the page comes back with an empty title, no parts and a null outline.
        if (cats == null) return pg;
        try {
            JSONObject catObj = cats.getJSONObject(cat);
            JSONObject pobj = catObj.getJSONArray("p").getJSONObject(page);
            pg.title = pobj.getString("t");
            JSONArray ops = pobj.getJSONArray("r");
            Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            Paint strk = new Paint(Paint.ANTI_ALIAS_FLAG);
            strk.setStyle(Paint.Style.STROKE); strk.setStrokeWidth(5f);
            strk.setStrokeCap(Paint.Cap.ROUND); strk.setStrokeJoin(Paint.Join.ROUND); strk.setColor(0xFF4A342A);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFF4A342A); text.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < ops.length(); i++) {
                Object op = ops.get(i);
                if (op instanceof JSONArray) {
                    // Values are read as x,y pairs; with 7 values nv is 3 and the last odd value
                    // is ignored, and shapes with fewer than 3 vertices are skipped.
                    JSONArray a = (JSONArray) op; int nv = a.length() / 2;
                    if (nv < 3) continue;
                    Path path = new Path(); float cx = 0, cy = 0;
                    for (int k = 0; k < nv; k++) {
                        float x = a.getInt(k * 2), y = a.getInt(k * 2 + 1);
                        if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
                        cx += x; cy += y;
                    }
                    path.close();
                    cv.drawPath(path, strk);
                    Part part = new Part();
                    part.path = path; part.number = pg.parts.size() + 1;
                    // Colours cycle through the palette; part 9 gets PALETTE[8 % 8], the same as
                    // part 1.
                    part.color = PALETTE[(part.number - 1) % PALETTE.length];
                    // The centre is the vertex average, so a triangle (0,0), (30,0), (0,30) gives
                    // (10,10).
                    part.cx = cx / nv; part.cy = cy / nv;
                    pg.parts.add(part);
                } else {
                    JSONObject t = (JSONObject) op;
                    Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    tp.setColor(0xFF4A342A); tp.setTextSize(t.getInt("s"));
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setTypeface(font(t.optString("f", "Tajawal-Bold")));
                    tp.setTextLocale(new Locale("ar"));
                    cv.drawText(t.getString("v"), t.getInt("x"), t.getInt("y"), tp);
                }
            }
            pg.outline = bmp;
        } catch (Exception e) { pg.outline = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888); }
        return pg;
    }

    public static Page fromPhoto(Bitmap src) {
        // The width is fixed at W and the height keeps the aspect ratio; a 400x300 photo becomes
        // 800x600, while 1600x900 gives 450, which the next line raises to 600.
        int tw = W, th = (int)(src.getHeight() * (W / (float) src.getWidth()));
        if (th < 600) th = 600;
        Bitmap s = Bitmap.createScaledBitmap(src, tw, th, true);
        int[] px = new int[tw * th]; s.getPixels(px, 0, tw, 0, 0, tw, th);
        int[] g = new int[tw * th];
        // Each pixel becomes a weighted greyscale value from 0 to 255.
        for (int i = 0; i < px.length; i++) { int c = px[i]; g[i] = (int)(0.299*((c>>16)&255) + 0.587*((c>>8)&255) + 0.114*(c&255)); }
        int[] sm = g.clone();
        // A 3x3 box blur evens out noise; border pixels keep their grey, so the page's edge is no
        // outline.
        for (int y = 1; y < th - 1; y++) for (int x = 1; x < tw - 1; x++) {
            int sum = 0;
            for (int ky = -1; ky <= 1; ky++) for (int kx = -1; kx <= 1; kx++) sum += g[(y+ky)*tw + (x+kx)];
            sm[y*tw+x] = sum / 9;
        }
        Bitmap outl = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        int[] ov = new int[sm.length];
        final int TH_EDGE = 26;
        // Sobel gradients on the blurred image: where the magnitude exceeds TH_EDGE the pixel gets
        // the opaque line colour, and elsewhere it stays transparent. For example, gx = 20 and gy
        // = 20 give 28, which counts as an edge.
        for (int y = 1; y < th - 1; y++) for (int x = 1; x < tw - 1; x++) {
            int gx = -sm[(y-1)*tw+x-1] - 2*sm[y*tw+x-1] - sm[(y+1)*tw+x-1]
                    +  sm[(y-1)*tw+x+1] + 2*sm[y*tw+x+1] + sm[(y+1)*tw+x+1];
            int gy = -sm[(y-1)*tw+x-1] - 2*sm[(y-1)*tw+x] - sm[(y-1)*tw+x+1]
                    +  sm[(y+1)*tw+x-1] + 2*sm[(y+1)*tw+x] + sm[(y+1)*tw+x+1];
            int mag = (int) Math.sqrt(gx*gx + gy*gy);
            ov[y*tw+x] = mag > TH_EDGE ? 0xFF4A342A : 0x00000000;
        }
        outl.setPixels(ov, 0, tw, 0, 0, tw, th);
        Page pg = new Page(); pg.title = "صورتك"; pg.outline = outl; pg.w = tw; pg.h = th;
        return pg;
    }
}
