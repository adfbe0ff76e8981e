/*
 * One short test a job, through MainActivity as the app joins its classes: onboarding, the shell,
 * home, drawing, coloring, the fireplace, home's time figures, the gallery, the evening reminder,
 * autosave and opens.
 */
package com.belbenia.julio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric gives every test its own application, so the name, counts, files and shared
 * preferences from one test do not carry into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * This is the application context that Store is written through before an activity exists. It
     * is used by named() and by the tests that build their own controller.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Holds one shadow for each MediaPlayer created, in creation order. In the fireplace test,
     * index 0 is rain, 1 is fire and 2 is sea.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before public void sounds() {
        // The host knows no media, so every path the app hands MediaPlayer is taken as 2 s long.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The create listener is registered again for each test, so the indexes into players count
        // only the players made since that test began.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    // ---- helpers: find and tap what a user sees ----

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Walks the tree depth first and adds a view before its children. The list therefore follows
     * layout order, and one() returns the outermost or earliest match.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }
    /**
     * Returns null when nothing matches. Callers that need the view assert it is not null, or fail
     * at the first use.
     */
    static <T extends View> T one(View v, Class<T> type) {
        List<T> l = all(v, type, new ArrayList<>());
        return l.isEmpty() ? null : l.get(0);
    }
    /**
     * Compares the whole text exactly, with no trimming, and returns the first match in tree
     * order. Two views with the same text resolve to the earlier one.
     */
    static TextView text(View root, String s) {
        for (TextView t : all(root, TextView.class, new ArrayList<>()))
            if (t.getText().toString().equals(s)) return t;
        return null;
    }
    static boolean shows(View root, String s) { return text(root, s) != null; }
    /** The figure above a label in home's stats card. */
    static String stat(View home, String label) {
        // Relies on the label and its figure sharing a parent, with the figure as child 0. A label
        // that is absent fails here with a null pointer error.
        return ((TextView) ((ViewGroup) text(home, label).getParent()).getChildAt(0)).getText().toString();
    }
    /** Taps the text, or the nearest parent that takes taps (a nav cell, a card). */
    static void tap(View root, String s) {
        View v = text(root, s);
        assertNotNull("no text " + s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs the posted work left by the click, such as tab swaps, dialogs and toasts, so the
        // assertions see its effects.
        idle();
    }
    /**
     * Picks the list entry at index i in the latest alert dialog. The tests use it for the
     * camera's choice of source and for the gallery tile's menu.
     */
    static void dialogItem(int i) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); idle(); }
    static void dialogOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
    static void touch(View v, int action, float x, float y) {
        // Down time is 0 and event time is now, with metaState 0. The event goes straight to this
        // view, so x and y are in the view's own pixels.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * The shell is the single child of the content frame. Its child 0 is the current tab's page,
     * and its child 1 is the nav bar that tab() taps in.
     */
    static ViewGroup shell(Activity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    static View content(Activity a) { return shell(a).getChildAt(0); }
    static void tab(Activity a, String label) { tap(shell(a).getChildAt(1), label); }
    /** The top row of a tab's page: title, spacer, then icon buttons with gaps between them. */
    static ViewGroup topBar(Activity a) {
        // Icon buttons sit at even indexes after the title and spacer, with gaps at the odd ones.
        // The tests press buttons by these indexes.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) content(a)).getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    MainActivity named(String name) {
        Store.setName(ctx, name);
        // With a name already stored, the activity opens straight on the shell's home rather than
        // on onboarding.
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Draws a short pen stroke across the middle of the drawing canvas. */
    static DrawView stroke(Activity a) {
        DrawView d = one(content(a), DrawView.class);
        // Runs from a third to two thirds of the width, so the eraser test's 0.3 to 0.5 drag
        // overlaps only the left part of it.
        line(d, 1 / 3f, 2 / 3f);
        return d;
    }
    /** Drags a finger across the middle of the canvas, between two fractions of its width. */
    static void line(DrawView d, float from, float to) {
        drag(d, d.getWidth() * from, d.getHeight() / 2f, d.getWidth() * to, d.getHeight() / 2f);
    }
    /** Presses at a, moves to b unless it is the same point, and lifts there. */
    static void drag(View v, float ax, float ay, float bx, float by) {
        touch(v, MotionEvent.ACTION_DOWN, ax, ay);
        // Skipping the move makes a same-point drag a bare down and up, which RulesTest uses to
        // draw a single dot.
        if (ax != bx || ay != by) touch(v, MotionEvent.ACTION_MOVE, bx, by);
        touch(v, MotionEvent.ACTION_UP, bx, by);
    }
    /** The view drawn the way the screen draws it. */
    static Bitmap screen(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws everything the view itself paints, not only its bitmap(). That is why the eraser
        // check can compare the two.
        v.draw(new Canvas(b));
        return b;
    }
    /** What MediaPlayer is handed for a sound: its copy in the app's cache. */
    static DataSource cached(Activity a, String name) {
        // The sounds are compared by path, so this must match the file name the app writes into
        // its cache.
        return DataSource.toDataSource(new File(a.getCacheDir(), name).getPath());
    }
    static int painted(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        // Counts pixels whose alpha is not zero. For example, a 3 by 3 stroke on a clear 10 by 10
        // bitmap gives 9.
        for (int p : px) if (Color.alpha(p) != 0) n++;
        return n;
    }

    // ---- the jobs ----

    @Test public void onboardingRefusesAnEmptyNameThenStoresOneAndOpensTheShell() {
        // No name is stored, so onboarding is on screen with its EditText.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View root = a.findViewById(android.R.id.content);
        EditText et = one(root, EditText.class);
        // A name made only of spaces is refused: a toast appears and the stored name stays empty.
        et.setText("   ");
        tap(root, "يلا نبدأ");
        assertEquals("اكتب اسمك الأول", ShadowToast.getTextOfLatestToast());
        assertEquals("", Store.name(a));
        // The surrounding spaces are trimmed before the name is stored and shown in home's
        // greeting.
        et.setText("  سارة ");
        tap(root, "يلا نبدأ");
        assertEquals("سارة", Store.name(a));
        assertTrue(shows(content(a), "أهلاً يا سارة"));
    }

    @Test public void shellTabsSwitchTheContent() {
        MainActivity a = named("سارة");
        tab(a, "رسم");
        assertNotNull(one(content(a), DrawView.class));
        tab(a, "تلوين");
        assertNotNull(one(content(a), ColorView.class));
        // The drawing view is gone after the switch, which shows that each tab replaces the page
        // rather than stacking on it.
        assertNull(one(content(a), DrawView.class));
        tab(a, "المدفأة");
        assertNotNull(one(content(a), FireView.class));
        tab(a, "الرئيسية");
        assertTrue(shows(content(a), "أهلاً يا سارة"));
    }

    @Test public void homeShowsTheDayAndTheRainChipsStoreTheChoice() {
        MainActivity a = named("سارة");
        View home = content(a);
        assertTrue(shows(home, Store.promptOfDay()));
        assertTrue(shows(home, "لسه"));
        // A fresh store shows zero drawing minutes, a zero streak and no saved drawings.
        assertTrue(shows(home, "رسمتي 0 من ١٠ دقايق النهاردة"));
        assertTrue(shows(home, "أيام ورا بعض: 0 · ٧ أيام وتاخد الشارة"));
        assertTrue(shows(home, "0 رسمة محفوظة"));
        tap(home, "غزير");
        assertEquals(2, Store.rainChoice(a));
        // The typefaces are compared with ==, so Ui.font must hand back the same instance for the
        // same arguments.
        assertTrue(text(content(a), "غزير").getTypeface() == Ui.font(a, true));
    }

    @Test public void drawingStrokesUndoRedoSaveShareAndClear() {
        MainActivity a = named("سارة");
        tab(a, "رسم");
        // Drawing's buttons: undo 2, redo 4, save 6, share 8, trash 10.
        DrawView d = stroke(a);
        // The ink of the first stroke is the baseline for the undo, redo and eraser checks below.
        int ink = painted(d.bitmap());
        assertTrue(ink > 0);
        d.undo();
        assertEquals(0, painted(d.bitmap()));
        d.redo();
        // Only more than half of the first ink is required after redo, not an exact match.
        assertTrue(painted(d.bitmap()) > ink / 2);

        // The eraser takes the left part of the line; the screen still shows the rest.
        tap(content(a), "ممحاة");
        line(d, 0.3f, 0.5f);
        int left = painted(d.bitmap());
        // The eraser removes some of the line but not all of it.
        assertTrue(left > 0 && left < ink);
        assertTrue(painted(screen(d)) > 0);

        topBar(a).getChildAt(6).performClick();
        dialogOk();
        // The save goes through the confirm dialog, and a drawing saved this way lands in album 0.
        assertEquals(1, Store.gallery(a).size());
        assertEquals(0, Store.albumOf(Store.gallery(a).get(0)));

        topBar(a).getChildAt(8).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share button starts a chooser, and the send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ShareProvider.AUTHORITY, uri.getAuthority());
        // The type is resolved through the content resolver, so the stream's authority must reach
        // ShareProvider.
        assertEquals("image/png", a.getContentResolver().getType(uri));

        topBar(a).getChildAt(10).performClick();
        dialogOk();
        // The view is looked up again after the confirm, and the page left on screen reports
        // itself empty.
        assertTrue(one(content(a), DrawView.class).isEmpty());
    }

    @Test public void coloringFillsAPartUndoesSavesAndTurnsAPhotoIntoAPage() throws Exception {
        MainActivity a = named("سارة");
        tab(a, "تلوين");
        assertTrue(shows(content(a), Pages.CATS[0]));
        assertTrue(shows(content(a), Pages.NAMES[0][0]));
        ColorView cv = one(content(a), ColorView.class);
        Pages.Part part = cv.page().parts.get(0);
        float s = Math.min(cv.getWidth() / 800f, cv.getHeight() / 1000f);
        // Maps page units (800 by 1000) into the view: s is the smaller fit factor, and the
        // leftover space is split evenly. For example, a 1080 by 1500 view gives s = 1.35 and
        // offsets of 0 and 75, so a part at (400, 500) is touched at (540, 750).
        float x = (cv.getWidth() - 800 * s) / 2 + part.cx * s, y = (cv.getHeight() - 1000 * s) / 2 + part.cy * s;
        // Only an up event is sent, so the fill is made on the lift alone.
        touch(cv, MotionEvent.ACTION_UP, x, y);
        // export() is in page units, so the pixel is read at the part's centre without scaling
        // back.
        assertEquals(cv.color, cv.export().getPixel((int) part.cx, (int) part.cy));
        cv.undo();
        assertEquals(Color.WHITE, cv.export().getPixel((int) part.cx, (int) part.cy));

        // Coloring's buttons: undo 2, save 4, share 6, camera 8, trash 10.
        topBar(a).getChildAt(4).performClick();
        dialogOk();
        assertEquals(1, Store.gallery(a).size());

        topBar(a).getChildAt(8).performClick();
        // The second option of the camera dialog leads to a document pick rather than the camera.
        dialogItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://photos/1");
        // The resolver hands these PNG bytes to the app when it opens the picked URI.
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // The result is delivered with the request code of the pick that was started.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
        Pages.Page pg = one(content(a), ColorView.class).page();
        assertEquals("صورتك", pg.title);
        // A 400 by 300 photo scaled to the 800 wide page doubles to 600 high.
        assertEquals(600, pg.h);
        assertEquals("صفحة التلوين جاهزة", ShadowToast.getTextOfLatestToast());

        // The camera's photo (request 11) reaches an activity made anew while the camera was in
        // front, so it has no coloring view yet; the photo opens on the coloring tab all the same.
        MainActivity b = named("سارة");
        try (FileOutputStream o = new FileOutputStream(new File(Store.shareDir(b), "photo_1.jpg"))) {
            o.write(png.toByteArray());
        }
        // The data is null, so the photo can only come from the file written into the share
        // folder.
        b.onActivityResult(11, Activity.RESULT_OK, null);
        idle();
        assertEquals("صفحة التلوين جاهزة", ShadowToast.getTextOfLatestToast());
        assertEquals("صورتك", one(content(b), ColorView.class).page().title);
        // The coloring tab's label takes the accent colour, which marks it as the current tab.
        assertEquals(Ui.accent(), text(shell(b).getChildAt(1), "تلوين").getCurrentTextColor());
    }

    // Instrumenting the app's classes lets its System.currentTimeMillis calls read the host's clock.
    @Config(instrumentedPackages = "com.belbenia.julio")
    @Test public void fireplaceSoundsReachTheSoundPlayerAndTheTimerEnds() {
        MainActivity a = named("سارة");
        tab(a, "المدفأة");
        // Rain and fire play at the stored volumes; home stops them again.
        assertEquals(2, players.size());
        ShadowMediaPlayer rain = players.get(0), fire = players.get(1);
        assertEquals(cached(a, "sound_rain-1.ogg"), rain.getDataSource());
        assertEquals(cached(a, "sound_fire-1.ogg"), fire.getDataSource());
        assertEquals(0.65f, rain.getLeftVolume(), 1e-4);
        assertEquals(ShadowMediaPlayer.State.STARTED, fire.getState());

        tap(content(a), "بحر");
        // Choosing sea releases the rain player, ending it, and makes a new player rather than
        // reusing the old one.
        assertEquals(ShadowMediaPlayer.State.END, rain.getState());
        assertEquals(cached(a, "sound_sea-1.ogg"), players.get(2).getDataSource());
        tap(content(a), "مدفأة");
        // Tapping the fire chip here stores a fire volume of 0 and releases its player.
        assertEquals(0, Store.fireVol(a));
        assertEquals(ShadowMediaPlayer.State.END, fire.getState());

        tap(content(a), "5 دقايق");
        // Either text is accepted, depending on whether a second has ticked since the tap.
        assertTrue(shows(content(a), "5:00") || shows(content(a), "4:59"));
        // Jump the clock past the deadline and run only what is then due, rather than idling
        // through five minutes of fire animation frames.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        idle();
        assertTrue(shows(content(a), "خلص الوقت"));
        assertEquals("خلص وقت الاسترخاء، برافو عليك", ShadowToast.getTextOfLatestToast());

        tab(a, "الرئيسية");
        // Leaving for home ends the sea player as well.
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        // The 301 seconds past the timer show as 5 relax minutes.
        assertEquals("5", stat(content(a), "دقايق استرخاء"));
    }

    // Ten minutes on the drawing page, with a tool tap and a pause (the share chooser, say)
    // between, meet the challenge; the rain that plays on through the coloring page counts once,
    // as relax time.
    @Config(instrumentedPackages = "com.belbenia.julio")
    @Test public void drawingTimeAndRainTimeCountInFullOnHome() {
        Store.setName(ctx, "سارة");
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        tab(a, "رسم");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        tap(content(a), "ممحاة");
        // Pausing and resuming between the two five-minute spans must not lose either span.
        c.pause().resume();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        tab(a, "تلوين");
        tab(a, "الرئيسية");
        assertTrue(shows(content(a), "رسمتي 10 من ١٠ دقايق النهاردة"));
        assertTrue(shows(content(a), "خلص النهاردة"));
        // The ten minutes are counted once, as relax time, even though both the drawing page and
        // the rain were active.
        assertEquals("10", stat(content(a), "دقايق استرخاء"));
    }

    @Test public void galleryShowsOpensAndDeletesASavedDrawing() {
        MainActivity a = named("سارة");
        tap(content(a), "المعرض");
        assertTrue(shows(content(a), "لسه مفيش رسمات محفوظة"));
        // The drawing is saved straight through Store into album 2. Home is then reopened so its
        // count is rebuilt.
        Store.saveDrawing(a, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 2);
        tab(a, "الرئيسية");
        assertTrue(shows(content(a), "1 رسمة محفوظة"));
        tap(content(a), "المعرض");
        // The first ImageView on the gallery page is the saved drawing's tile.
        ImageView tile = one(content(a), ImageView.class);
        assertNotNull(tile.getDrawable());
        tile.performClick();
        idle();
        // Entry 2 of the tile's menu deletes the file, and the page falls back to its empty
        // message.
        dialogItem(2);
        assertTrue(Store.gallery(a).isEmpty());
        assertTrue(shows(content(a), "لسه مفيش رسمات محفوظة"));
    }

    @Test public void eveningReminderSetsTheAlarmAndTheReceiverPostsTheName() throws Exception {
        MainActivity a = named("سارة");
        one(content(a), Switch.class).setChecked(true);
        assertTrue(Store.reminder(a));
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The alarm repeats every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent runs the receiver as if the alarm had fired.
        alarm.operation.send();
        idle();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The text is the stored name, then "، ", then the same prompt that home shows today.
        assertEquals("سارة، " + Store.promptOfDay(), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ReminderReceiver.CHANNEL, n.getChannelId());

        one(content(a), Switch.class).setChecked(false);
        // Turning the switch off cancels the alarm, so none is left scheduled.
        assertNull(shadowOf(am).getNextScheduledAlarm());
        assertEquals("قفلت التذكير", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pauseAutosavesTheDrawingAndEachStartCountsAnOpen() {
        Store.setName(ctx, "سارة");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        tab(c.get(), "رسم");
        int ink = painted(stroke(c.get()).bitmap());
        // Taking the activity through pause, stop and destroy is what triggers the autosave.
        c.pause().stop().destroy();
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        // The new activity is the second start, and home shows that count.
        assertEquals(2, Store.opens(b));
        assertTrue(shows(content(b), "2"));
        tab(b, "رسم");
        DrawView d = one(content(b), DrawView.class);
        assertNotEquals(0, painted(d.bitmap()));
        // The restored ink may differ from the drawn ink by up to a tenth.
        assertEquals(ink, painted(d.bitmap()), ink / 10);
        // The restored picture is not an undo step, which matches RulesTest's restore check.
        assertFalse(d.canUndo());
        topBar(b).getChildAt(6).performClick();
        dialogOk();
        // The gallery holds only the one explicit save; the autosave is not listed.
        assertEquals(1, Store.gallery(b).size());
    }
}
