/*
 * Keeps the app's settings, progress counters and saved drawings in one place, using a single
 * private SharedPreferences file named "julio" and two folders: a lasting drawings folder under
 * app files and a share folder under the cache. Drawing time is added through addDraw, which
 * resets the counter on each new local day and, once a day passes 600 seconds, records that day,
 * updates the streak and sets the badge. Each saved drawing's file name holds its save time and
 * album number. gallery sorts by that name, albumOf reads the number back, and setAlbum rewrites
 * only that number.
 */
package com.belbenia.julio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Store {

    /**
     * Album numbers stored in file names are indexes into this array, and index 0 is the default
     * album.
     */
    public static final String[] ALBUMS = {"بدون ألبوم", "بحبها", "هدايا", "تدريبات"};

    public static SharedPreferences p(Context c) {
        return c.getSharedPreferences("julio", Context.MODE_PRIVATE);
    }

    public static String name(Context c) { return p(c).getString("name", ""); }
    public static void setName(Context c, String v) { p(c).edit().putString("name", v).apply(); }

    public static boolean night(Context c) { return p(c).getBoolean("night", false); }
    public static void setNight(Context c, boolean v) { p(c).edit().putBoolean("night", v).apply(); }
    public static boolean rainAuto(Context c) { return p(c).getBoolean("rainAuto", true); }
    public static void setRainAuto(Context c, boolean v) { p(c).edit().putBoolean("rainAuto", v).apply(); }
    public static int rainVol(Context c) { return p(c).getInt("rainVol", 65); }
    public static int fireVol(Context c) { return p(c).getInt("fireVol", 55); }
    /**
     * Callers must pass "rainVol" or "fireVol" as the key, because those are the only keys the two
     * volume getters read.
     */
    public static void setVol(Context c, String key, int v) { p(c).edit().putInt(key, v).apply(); }
    public static int rainChoice(Context c) { return p(c).getInt("rainChoice", 0); }
    public static void setRainChoice(Context c, int v) { p(c).edit().putInt("rainChoice", v).apply(); }
    /** الخلفية الصوتية المختارة، والافتراضي "rain" */
    public static String ambience(Context c) { return p(c).getString("ambience", "rain"); }
    public static void setAmbience(Context c, String v) { p(c).edit().putString("ambience", v).apply(); }
    public static boolean music(Context c) { return p(c).getBoolean("music", false); }
    public static void setMusic(Context c, boolean v) { p(c).edit().putBoolean("music", v).apply(); }
    public static boolean reminder(Context c) { return p(c).getBoolean("reminder", false); }
    public static void setReminder(Context c, boolean v) { p(c).edit().putBoolean("reminder", v).apply(); }

    /* ===== التقدم والإنجازات ===== */

    public static String today() {
        // Formats in the device's default time zone, so the day changes at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** يزيد عداد مرات دخول التطبيق */
    public static void addOpen(Context c) {
        SharedPreferences s = p(c);
        // Reads the count and writes it back plus one; apply() updates the in-memory value at
        // once, so opens() sees the new count straight away.
        s.edit().putInt("opens", s.getInt("opens", 0) + 1).apply();
    }
    public static int opens(Context c) { return p(c).getInt("opens", 0); }

    /** مجموع ثواني الاسترخاء، محفوظ محلياً */
    public static long relaxSec(Context c) { return p(c).getLong("relaxSec", 0); }
    public static void addRelax(Context c, long sec) {
        if (sec <= 0) return;
        SharedPreferences s = p(c);
        s.edit().putLong("relaxSec", s.getLong("relaxSec", 0) + sec).apply();
    }

    /** ثواني الرسم اليوم (10 دقائق = تحدي يوم مكتمل) */
    public static long drawSecToday(Context c) {
        String t = today();
        // Returns 0 when the stored day is not today but does not clear it; addDraw does the
        // reset.
        if (!t.equals(p(c).getString("drawDay", ""))) return 0;
        return p(c).getLong("drawSec", 0);
    }
    public static void addDraw(Context c, long sec) {
        if (sec <= 0) return;
        SharedPreferences s = p(c);
        String t = today();
        if (!t.equals(s.getString("drawDay", ""))) {
            // apply() updates the in-memory preferences at once, so the read below already sees
            // drawSec as 0 for the new day.
            s.edit().putString("drawDay", t).putLong("drawSec", 0).apply();
        }
        long total = s.getLong("drawSec", 0) + sec;
        s.edit().putLong("drawSec", total).apply();
        // The challengeDay check makes this block run at most once per day, on the call that takes
        // the total to 600 seconds or more.
        if (total >= 600 && !t.equals(s.getString("challengeDay", ""))) {
            String y = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date(System.currentTimeMillis() - 86_400_000L));
            String last = s.getString("challengeDay", "");
            int streak = s.getInt("streak", 0);
            // A first completion starts at 1, and completing the day right after yesterday's adds
            // one. Any gap resets to 1; for example, streak 6 with yesterday completed becomes 7.
            streak = last.length() == 0 ? 1 : (last.equals(y) ? streak + 1 : 1);
            s.edit().putString("challengeDay", t).putInt("streak", streak)
                    .putBoolean("badge", streak >= 7).apply();
        }
    }

    public static boolean challengeDone(Context c) { return today().equals(p(c).getString("challengeDay", "")); }
    public static int streak(Context c) { return p(c).getInt("streak", 0); }
    public static boolean badge(Context c) { return p(c).getBoolean("badge", false); }

    public static String promptOfDay() {
        // Counts whole days since the epoch in UTC, so the prompt changes at UTC midnight, not at
        // the local midnight used by today().
        int idx = (int) (System.currentTimeMillis() / 86_400_000L);
        if (idx < 0) idx = -idx;
        // With 24 prompts, day index 50 gives 50 % 24 = 2, the third prompt.
        return PROMPTS[idx % PROMPTS.length];
    }

    private static final String[] PROMPTS = {
            "ارسم قطة نايمة على السجادة", "ارسم شمس بتغيب ورا الجبل",
            "ارسم بوكيه ورد في مزهرية", "ارسم بيت صغير وشجرة جنبه",
            "ارسم مركب بتمشي في النيل", "ارسم فراشة على زهرة",
            "ارسم كوباية شاي وشباك مطر", "ارسم القمر والنجوم",
            "ارسم عصفور على غصن", "ارسم سلة فواكه",
            "ارسم مدفأة وكرسي قدامها", "ارسم قوس قزح بعد المطر",
            "ارسم سمكة ملونة في بحر", "ارسم حديقة فيها ورود كتير",
            "ارسم بنت شايلة بالونة", "ارسم حصان في مرعى",
            "ارسم غيمة بتمطر على مدينة", "ارسم فانوس رمضان",
            "ارسم شاطئ ورمل وموج", "ارسم شجرة كبيرة فيها طيور",
            "ارسم كوباية قهوة وكتاب", "ارسم سلحفاة على العشب",
            "ارسم قلب فيه ورود", "ارسم برج عالي وشبابيك مضيئة",
    };

    /* ===== الاستوديو: المجلد والمعرض والألبومات ===== */

    /** مجلد الرسومات الدائم داخل تخزين التطبيق (بياناته تُحذف مع إلغاء التثبيت). */
    public static File drawingsDir(Context c) {
        File d = new File(c.getFilesDir(), "drawings");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File shareDir(Context c) {
        File d = new File(c.getCacheDir(), "share");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** يحفظ رسمة بصيغة PNG في الألبوم المحدد ويعيد ملفها، أو null عند الفشل. */
    public static File saveDrawing(Context c, Bitmap finalBmp, int album) {
        // Current millisecond times have the same number of digits, so sorting these names as text
        // also sorts them by save time.
        File f = new File(drawingsDir(c), "d" + System.currentTimeMillis() + "_" + album + ".png");
        try {
            FileOutputStream out = new FileOutputStream(f);
            finalBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** كل الرسومات: الأحدث أولاً. كل عنصر يحمل رقم ألبومه في اسم الملف. */
    public static List<File> gallery(Context c) {
        List<File> out = new ArrayList<>();
        File[] fs = drawingsDir(c).listFiles();
        if (fs != null) {
            // Sorting Files orders them by path, which matches save order given the naming in
            // saveDrawing; walking backwards puts the newest first.
            Arrays.sort(fs);
            for (int i = fs.length - 1; i >= 0; i--)
                if (fs[i].getName().endsWith(".png")) out.add(fs[i]);
        }
        return out;
    }

    /** رقم الألبوم من جزء الاسم بعد آخر "_" قبل آخر ".". افتراضي 0 (بدون ألبوم). */
    public static int albumOf(File f) {
        String n = f.getName();
        int u = n.lastIndexOf('_');
        int dot = n.lastIndexOf('.');
        // Names without an underscore before the extension, such as autosave-style names, fall
        // back to album 0.
        if (u < 0 || dot <= u) return 0;
        try {
            // For "d123_2.png" the text between '_' and '.' is "2", giving album 2. Values outside
            // ALBUMS, or text that is not a number, give 0.
            int a = Integer.parseInt(n.substring(u + 1, dot));
            return (a >= 0 && a < ALBUMS.length) ? a : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** تغيير ألبوم رسمة: إعادة تسمية الملف بنفس الوقت. */
    public static void setAlbum(File f, int album) {
        String n = f.getName();
        int u = n.lastIndexOf('_');
        int dot = n.lastIndexOf('.');
        if (u < 0 || dot <= u) return;
        // Keeps the prefix through the underscore, including the timestamp, so the drawing's place
        // in gallery() stays the same; the album number is not range-checked here.
        File to = new File(f.getParentFile(), n.substring(0, u + 1) + album + n.substring(dot));
        try { f.renameTo(to); } catch (Exception ignored) {}
    }

    /** ملف الاستعادة التلقائية للرسمة الحالية. */
    public static File autosaveFile(Context c) { return new File(c.getFilesDir(), "autosave.png"); }

    public static void autosave(Context c, Bitmap finalBmp) {
        try {
            // Writes over the same file each time, so only the latest state is kept; errors are
            // ignored.
            FileOutputStream out = new FileOutputStream(autosaveFile(c));
            finalBmp.compress(Bitmap.CompressFormat.PNG, 92, out);
            out.close();
        } catch (Exception ignored) { }
    }

    /** يدمج الرسمة فوق خلفية بيضاء بدل البيكسلات الشفافة. */
    public static Bitmap flatten(Bitmap bmp) {
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        // Filling white first and drawing the source on top makes transparent pixels white; the
        // source bitmap is left unchanged.
        cv.drawColor(android.graphics.Color.WHITE);
        cv.drawBitmap(bmp, 0, 0, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
