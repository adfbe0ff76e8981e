/*
 * The rules the jobs rest on: Store's streak, badge, challenge and time sums and its gallery
 * names; DrawView's replay, sticker place and dot size; Pages' parsing, fallback, part numbering
 * and photo size; ColorView's bucket fill and undo; ShareProvider's files and types; SoundPlayer's
 * choice of sound, volume clamp and reuse of players.
 */
package com.belbenia.julio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * As in JobsTest, each test gets a fresh Robolectric application and fresh stored state.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // Loads the catalogue from the assets before each test, so Pages.CATS, NAMES and make()
        // are ready.
        Pages.init(ctx);
    }

    /** Pages keeps its catalogue in statics; each test that swaps it loads pages.json again. */
    @After public void reloadPages() throws Exception {
        // The catalogue is nulled first, so init loads pages.json again rather than keeping a
        // catalogue that a test swapped in.
        setPagesCats(null);
        Pages.init(ctx);
    }

    static void setPagesCats(JSONArray cats) throws Exception {
        Field f = Pages.class.getDeclaredField("cats");
        f.setAccessible(true);
        // Writes the private static catalogue by reflection, bypassing init.
        f.set(null, cats);
        Field cache = Pages.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // ---- Store ----

    @Test public void streakGrowsAfterYesterdayStartsOverAfterAGapAndGivesTheBadgeAtSeven() {
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 86_400_000L));
        // A streak of 6 whose last day was yesterday needs one more full day to reach 7.
        Store.p(ctx).edit().putString("challengeDay", yesterday).putInt("streak", 6).apply();
        // 599 seconds is one short of the ten-minute challenge, so neither the challenge nor the
        // streak moves.
        Store.addDraw(ctx, 599);
        assertFalse(Store.challengeDone(ctx));
        assertEquals(6, Store.streak(ctx));
        // The last second completes today's challenge, which extends the streak to 7 and grants
        // the badge.
        Store.addDraw(ctx, 1);
        assertTrue(Store.challengeDone(ctx));
        assertEquals(7, Store.streak(ctx));
        assertTrue(Store.badge(ctx));
        Store.addDraw(ctx, 600);
        // More drawing on the same day does not count the day twice.
        assertEquals(7, Store.streak(ctx));

        Store.p(ctx).edit().clear().putString("challengeDay", "2000-01-01").putInt("streak", 6)
                .putBoolean("badge", true).apply();
        Store.addDraw(ctx, 600);
        // After a gap of many days the streak starts over at 1 and the badge is taken back.
        assertEquals(1, Store.streak(ctx));
        assertFalse(Store.badge(ctx));
    }

    @Test public void drawTimeStartsOverEachDayAndOnlyPositiveTimesAreAdded() {
        Store.p(ctx).edit().putString("drawDay", "2000-01-01").putLong("drawSec", 500).apply();
        // A stored total from another day reads as 0 today.
        assertEquals(0, Store.drawSecToday(ctx));
        Store.addDraw(ctx, 200);
        Store.addDraw(ctx, -50);
        // The negative time is ignored, and 200 seconds is not yet the challenge.
        assertEquals(200, Store.drawSecToday(ctx));
        assertFalse(Store.challengeDone(ctx));

        Store.addRelax(ctx, 30);
        Store.addRelax(ctx, 0);
        Store.addRelax(ctx, -10);
        Store.addRelax(ctx, 30);
        // Only the two positive 30-second adds count, so the total is 60.
        assertEquals(60, Store.relaxSec(ctx));
    }

    @Test public void galleryIsNewestFirstAndTheAlbumLivesInTheFileName() throws Exception {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        File first = Store.saveDrawing(ctx, b, 1);
        // Keeps the two saves apart in time so that newest-first order is defined.
        Thread.sleep(5);
        File second = Store.saveDrawing(ctx, b, 2);
        new FileOutputStream(new File(Store.drawingsDir(ctx), "notes.txt")).close();
        // The text file in the drawings folder is left out of the gallery.
        assertEquals(List.of(second, first), Store.gallery(ctx));
        assertEquals(1, Store.albumOf(first));

        Store.setAlbum(first, 3);
        File moved = Store.gallery(ctx).get(1);
        assertEquals(3, Store.albumOf(moved));
        // setAlbum renames the file: the old file is gone and the renamed one keeps its place as
        // the older entry.
        assertFalse(first.exists());

        assertEquals(0, Store.albumOf(new File("d1_9.png")));
        assertEquals(0, Store.albumOf(new File("d1_x.png")));
        // A 9 after the underscore, a non-number, or a name outside the pattern each give album 0.
        assertEquals(0, Store.albumOf(new File("autosave.png")));
    }

    // ---- DrawView ----

    static int inkAcross(Bitmap b, int x0, int y0, int dx, int dy) {
        int n = 0;
        // Steps from (x0, y0) by (dx, dy) until leaving the bitmap: (1, 0) scans a row and (0, 1)
        // a column. dx and dy must not both be 0, or the loop never ends.
        for (int x = x0, y = y0; x < b.getWidth() && y < b.getHeight(); x += dx, y += dy)
            if (Color.alpha(b.getPixel(x, y)) != 0) n++;
        return n;
    }

    @Test public void aRestoredPictureOutlivesUndoAndStickersAStickerLandsWhereTheDragEndsAndADotIsALineWide() {
        DrawView d = new DrawView(ctx);
        // layout() alone gives the view its 1200 by 1600 size, with no measure pass.
        d.layout(0, 0, 1200, 1600);
        Bitmap pic = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        new Canvas(pic).drawColor(Color.RED);
        d.restore(pic);
        JobsTest.drag(d, 300, 800, 900, 800);
        // Undo removes the pen stroke but not the restored red picture under it.
        d.undo();
        d.tool = DrawView.STICKER;
        d.color = Color.BLUE;
        JobsTest.drag(d, 300, 1200, 900, 1200);
        Bitmap b = d.bitmap();
        // The middle of the undone stroke is red again.
        assertEquals(Color.RED, b.getPixel(600, 800));
        assertEquals(Color.RED, b.getPixel(300, 1200));
        // The sticker is placed where the drag ends, and the start point stays red.
        assertEquals(Color.BLUE, b.getPixel(900, 1200));

        d.clearAll();
        d.tool = DrawView.PEN;
        d.size = 20;
        JobsTest.drag(d, 600, 400, 600, 400);
        // A tap at one point draws a dot, and a separate line is drawn at y 1000 with the same
        // size.
        JobsTest.drag(d, 100, 1000, 1100, 1000);
        b = d.bitmap();
        // The row at y 400 holds only the dot, so it measures the dot's width. The column at x 300
        // crosses the line, so it measures the line's thickness.
        int dot = inkAcross(b, 0, 400, 1, 0), line = inkAcross(b, 300, 0, 0, 1);
        assertTrue(dot + " > " + line, dot > 0 && dot <= line);
    }

    // ---- Pages ----

    @Test public void pagesParsesTheCatalogueAndNumbersEachPolygonAsAPart() throws Exception {
        JSONArray cats = new JSONObject(new String(
                ctx.getAssets().open("pages.json").readAllBytes(), "UTF-8")).getJSONArray("cats");
        assertEquals(cats.length(), Pages.CATS.length);
        assertEquals(cats.getJSONObject(2).getString("n"), Pages.CATS[2]);
        assertEquals(cats.getJSONObject(1).getJSONArray("p").length(), Pages.pageCount(1));
        // An index just past the end or below 0 gives 0 pages rather than failing.
        assertEquals(0, Pages.pageCount(cats.length()));
        assertEquals(0, Pages.pageCount(-1));
        // Repeated calls hand back the very same Page object.
        assertSame(Pages.make(1, 0), Pages.make(1, 0));

        // A line (2 vertices) is skipped, an odd last value is dropped, a text is drawn, and the
        // ninth part takes the first colour again.
        JSONArray r = new JSONArray("[[0,0,30,0],[0,0,30,0,0,30,7]]");
        // Eight more triangles bring the count of parts to nine.
        for (int i = 1; i < 9; i++) r.put(new JSONArray(new int[]{100 * i, 100, 100 * i + 50, 100, 100 * i, 150}));
        // A text entry gives its value, size and position, and is drawn into the outline rather
        // than counted as a part.
        r.put(new JSONObject("{\"v\":\"سلام\",\"s\":80,\"x\":400,\"y\":900}"));
        setPagesCats(new JSONArray().put(new JSONObject().put("n", "x")
                .put("p", new JSONArray().put(new JSONObject().put("t", "T").put("r", r)))));
        Pages.Page pg = Pages.make(0, 0);
        assertEquals("T", pg.title);
        assertEquals(9, pg.parts.size());
        Pages.Part triangle = pg.parts.get(0);
        assertEquals(1, triangle.number);
        assertEquals(10f, triangle.cx, 1e-4);
        // The centre is the mean of the triangle's three vertices: (0 + 30 + 0) / 3 = 10 on each
        // axis.
        assertEquals(10f, triangle.cy, 1e-4);
        assertEquals(9, pg.parts.get(8).number);
        // Colours cycle through the palette in part order, so the ninth part reuses the first
        // colour.
        assertEquals(Pages.PALETTE[0], pg.parts.get(8).color);
        assertEquals(Pages.PALETTE[1], pg.parts.get(1).color);
        int ink = 0;
        // Counts outline ink in a window around where the text is drawn.
        for (int x = 300; x < 500; x++) for (int y = 840; y < 910; y++)
            if (Color.alpha(pg.outline.getPixel(x, y)) > 0) ink++;
        assertTrue(ink > 100);
    }

    @Test public void inNumbersModeEachNumberOfEveryPageFillsItsOwnPartAndNoFillCoversAnother() {
        ColorView cv = new ColorView(ctx);
        // The view is at the page's own size, so each part's centre in page units is also its
        // touch point.
        cv.layout(0, 0, Pages.W, Pages.H);
        // In numbers mode a tap fills with the part's own colour, not with cv.color.
        cv.numbers = true;
        for (int c = 0; c < Pages.CATS.length; c++) for (int p = 0; p < Pages.pageCount(c); p++) {
            Pages.Page pg = Pages.make(c, p);
            cv.setPage(pg);
            for (Pages.Part pt : pg.parts)
                JobsTest.touch(cv, MotionEvent.ACTION_UP, pt.cx, pt.cy);
            // The export is checked only after every part is filled, so a fill that spilled into
            // an earlier part would show as a wrong pixel.
            Bitmap out = cv.export();
            for (Pages.Part pt : pg.parts)
                assertEquals(Pages.NAMES[c][p] + " " + pt.number, pt.color, out.getPixel((int) pt.cx, (int) pt.cy));
        }
    }

    @Test public void pagesFallBackToOneMandalaWhenTheCatalogueCannotBeRead() throws Exception {
        setPagesCats(null);
        Context broken = new ContextWrapper(ctx) {
            // Returning the wrapper itself keeps Pages on these null assets rather than reaching
            // the real application's assets.
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return null; }
        };
        Pages.init(broken);
        assertEquals(1, Pages.CATS.length);
        assertEquals(1, Pages.pageCount(0));
        Pages.Page pg = Pages.make(0, 0);
        assertEquals("", pg.title);
        assertTrue(pg.parts.isEmpty());
        // The fallback page has no title and no parts, but it still has an outline of the page's
        // full width.
        assertEquals(Pages.W, pg.outline.getWidth());
    }

    @Test public void aPhotoIsScaledToThePageWidthAndTracedAtItsEdges() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // In page units the rectangle becomes 200 to 600 across and 200 to 400 down.
        c.drawRect(100, 100, 300, 200, black);
        Pages.Page pg = Pages.fromPhoto(photo);
        assertEquals(800, pg.w);
        assertEquals(600, pg.h);
        // The rectangle's flat inside at (400, 300) and the white corner at (100, 100) stay clear,
        // while its left edge at (200, 300) is traced.
        assertEquals(0, Color.alpha(pg.outline.getPixel(400, 300)));
        assertEquals(0, Color.alpha(pg.outline.getPixel(100, 100)));
        assertEquals(255, Color.alpha(pg.outline.getPixel(200, 300)));
        assertEquals(600, Pages.fromPhoto(Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)).h);
        // A wide 1600 by 900 photo still gets height 600, while a tall 200 by 500 one scales by 4
        // to 2000.
        assertEquals(2000, Pages.fromPhoto(Bitmap.createBitmap(200, 500, Bitmap.Config.ARGB_8888)).h);
    }

    // ---- ColorView ----

    @Test public void aBucketTapFillsAWholePlainPhotoAndUndoBringsBackTheFilledPartsNumber() {
        ColorView cv = new ColorView(ctx);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF202020);
        cv.setPage(Pages.fromPhoto(photo));
        // Laid out at the photo page's own 800 by 600, so the centre touch is at the page's
        // centre.
        cv.layout(0, 0, 800, 600);
        cv.color = Color.BLUE;
        JobsTest.touch(cv, MotionEvent.ACTION_UP, 400, 300);
        // Nothing on a plain photo stops the fill, so the page takes the colour.
        int[] px = new int[790 * 590];
        // Checks the inner 790 by 590 block, leaving a 5-pixel margin at every edge.
        cv.export().getPixels(px, 0, 790, 5, 5, 790, 590);
        for (int p : px) assertEquals(Color.BLUE, p);

        cv.layout(0, 0, Pages.W, Pages.H);
        cv.numbers = true;
        cv.setPage(Pages.make(0, 0));
        Bitmap before = JobsTest.screen(cv);
        Pages.Part pt = cv.page().parts.get(0);
        JobsTest.touch(cv, MotionEvent.ACTION_UP, pt.cx, pt.cy);
        // The screen includes the parts' numbers as well as the fills, so filling a part changes
        // it.
        assertFalse(before.sameAs(JobsTest.screen(cv)));
        cv.undo();
        // Undo brings back the exact earlier screen, including the filled part's number.
        assertTrue(before.sameAs(JobsTest.screen(cv)));
    }

    // ---- ShareProvider ----

    @Test public void shareProviderServesOnlyFilesInTheShareFolder() throws Exception {
        // Registers the provider under its authority, as the manifest would.
        ShareProvider sp = Robolectric.setupContentProvider(ShareProvider.class, ShareProvider.AUTHORITY);
        File f = new File(Store.shareDir(ctx), "my drawing.png");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[]{1, 2, 3}); }
        Uri uri = ShareProvider.uriFor(ctx, f);
        // The path is the file name alone, with the space encoded as %20.
        assertEquals("content://com.belbenia.julio.files/my%20drawing.png", uri.toString());
        try (ParcelFileDescriptor pfd = sp.openFile(uri, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertEquals(3, in.readAllBytes().length);
        }

        new FileOutputStream(new File(ctx.getCacheDir(), "secret.png")).close();
        new File(ctx.getCacheDir(), "share2").mkdirs();
        new FileOutputStream(new File(ctx.getCacheDir(), "share2/a.png")).close();
        assertNull(sp.openFile(Uri.parse("content://" + ShareProvider.AUTHORITY + "/..%2Fsecret.png"), "r"));
        // Encoded ../ paths are refused both for a file in the cache and for a sibling folder
        // whose name starts like the share folder's.
        assertNull(sp.openFile(Uri.parse("content://" + ShareProvider.AUTHORITY + "/..%2Fshare2%2Fa.png"), "r"));

        Uri fresh = Uri.parse("content://" + ShareProvider.AUTHORITY + "/new.png");
        // Write-truncate mode creates a file that did not yet exist inside the share folder.
        sp.openFile(fresh, "wt").close();
        assertTrue(new File(Store.shareDir(ctx), "new.png").exists());

        assertEquals("image/jpeg", sp.getType(Uri.parse("content://" + ShareProvider.AUTHORITY + "/A.JPG")));
        // In these two cases the type goes by extension regardless of case: "JPG" maps to JPEG,
        // while "jpeg" gives PNG.
        assertEquals("image/png", sp.getType(Uri.parse("content://" + ShareProvider.AUTHORITY + "/a.jpeg")));
    }

    // ---- SoundPlayer ----

    DataSource cached(String name) {
        // Sounds are compared by path, so this must match the file name the app writes into its
        // cache.
        return DataSource.toDataSource(new File(ctx.getCacheDir(), name).getPath());
    }

    @Test public void soundPlayerPicksTheFileClampsAndKeepsTheSameTrackPlaying() throws Exception {
        // A short leftover copy counts as incomplete and is copied again.
        try (FileOutputStream o = new FileOutputStream(new File(ctx.getCacheDir(), "sound_rain-3.ogg"))) {
            // A 10-byte copy sits where rain-3 goes, and must be rewritten to the asset's full
            // length.
            o.write(new byte[10]);
        }
        SoundPlayer sp = new SoundPlayer(ctx);
        sp.playAmb("rain", 5, 1.4f);
        assertEquals(cached("sound_rain-3.ogg"), players.get(0).getDataSource());
        assertEquals(ctx.getAssets().open("sound/rain-3.ogg").readAllBytes().length,
                new File(ctx.getCacheDir(), "sound_rain-3.ogg").length());
        // Variant 5 plays rain-3, and the volume 1.4 is held at 1.
        assertEquals(1f, players.get(0).getLeftVolume(), 1e-4);

        sp.playAmb("rain", -1, -0.5f);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(cached("sound_rain-1.ogg"), players.get(1).getDataSource());
        // The change of file ends the old player. Variant -1 plays rain-1, and the volume -0.5 is
        // held at 0.
        assertEquals(0f, players.get(1).getLeftVolume(), 1e-4);

        sp.playAmb("forest", 2, 0.5f);
        sp.playAmb("forest", 0, 0.3f);
        assertEquals(3, players.size());
        assertEquals(cached("sound_forest-1.ogg"), players.get(2).getDataSource());
        // Both forest calls resolve to forest-1, so the player is kept and only its volume changes
        // to 0.3.
        assertEquals(0.3f, players.get(2).getLeftVolume(), 1e-4);

        sp.playMusic(0.5f);
        sp.playMusic(0.2f);
        // A second music call keeps the same player.
        assertEquals(4, players.size());
        assertEquals(cached("sound_music-1.ogg"), players.get(3).getDataSource());

        sp.release();
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        // release() ends both players still alive, the forest one and the music one.
        assertEquals(ShadowMediaPlayer.State.END, players.get(3).getState());
    }
}
