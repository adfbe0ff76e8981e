/*
 * Runs the whole app from one activity. On first launch it shows a name form; after that it shows
 * a shell with a content frame above a four-cell bottom bar, and every tab switch clears the frame
 * and builds that tab's page again from scratch. The drawing, coloring and fireplace views are
 * kept in fields and moved into each new page, so their state survives rebuilds. Each switch also
 * calls applyAudio to pick the sounds for the new tab. Drawing time and sound-playing time are
 * measured from start fields, added to Store on tab switch, pause and destroy, and opened again on
 * resume. Dialogs cover saving, sharing, photo import, gallery actions and the daily reminder.
 */
package com.belbenia.julio;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * onActivityResult matches REQ_CAMERA and REQ_PICK to tell camera results from picker results;
     * REQ_NOTIF is passed with the notification permission request.
     */
    private static final int REQ_CAMERA = 11;
    private static final int REQ_PICK = 12;
    private static final int REQ_NOTIF = 21;

    /**
     * Both arrays hold four slots, one per bottom-bar cell. showShell fills them, and switchTab
     * then recolors slots 0 to 3, so showShell must run before switchTab.
     */
    private final TextView[] navLabels = new TextView[4];
    private final View[] navIcons = new View[4];

    /**
     * Current tab: 0 home, 1 drawing, 2 coloring, 3 fireplace. applyAudio reads it to choose the
     * sounds, and doSave reads it to decide whether to rebuild home.
     */
    private int tab = 0;
    private FrameLayout content;
    private LinearLayout nav;
    private SoundPlayer sound;
    /**
     * Created on the first showDraw and kept for the life of the activity, so the canvas keeps its
     * content when its page is rebuilt after every tool, color or size tap.
     */
    private DrawView draw;
    /**
     * drawTool indexes the six tool chips (0 to 5); drawShape is used only when the tool is 4 and
     * drawSticker only when it is 5. All three are copied into draw at the end of showDraw.
     */
    private int drawTool = 0;
    private int drawShape = 0;
    private int drawSticker = 0;
    /**
     * Kept across rebuilds like draw; showColor gives it a page only when it has none yet, so a
     * photo-based page stays until the user picks another.
     */
    private ColorView colors;
    /**
     * colorCat indexes Pages.CATS and Pages.NAMES. colorIdx indexes the names inside that category
     * and is reset to 0 whenever the category changes, so it stays within range.
     */
    private int colorCat = 0;
    private int colorIdx = 0;
    /**
     * Remembered here so the coloring-by-numbers choice can be applied again after each setPage.
     */
    private boolean colorNumbers = false;
    private FireView fire;
    /**
     * Wall-clock millisecond at which some sound started, or 0 when no listening interval is open;
     * flushRelax turns it into seconds for Store.
     */
    private long audioStart = 0;
    /**
     * Set when the drawing page is built or resumed with no interval open; trackDrawTime adds the
     * elapsed seconds to Store and sets it back to 0.
     */
    private long drawStart = 0;
    /**
     * Absolute deadline in milliseconds for the fireplace timer; 0 means no timer, and ticker
     * stops rescheduling once it sees 0.
     */
    private long timerEnd = 0;
    /**
     * Points to the label on the most recently built fireplace page, because showFire makes a new
     * one each time and ticker writes to whatever this field holds.
     */
    private TextView timerLabel;
    private final Handler handler = new Handler();
    /**
     * Counts down by posting itself on handler every 500 ms while time remains. Example: with
     * 125000 ms left, 125000 / 60000 gives 2 minutes and 125000 % 60000 / 1000 gives 5 seconds, so
     * the label reads 2:05.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
            // Lets a run that was already posted end without rescheduling when the stop chip has
            // cleared timerEnd.
            if (timerEnd <= 0) return;
            long left = timerEnd - System.currentTimeMillis();
            // When the deadline has passed, timerEnd is cleared first so later runs do nothing.
            // The label and a toast then report the end, and the audio is reapplied for the
            // current tab.
            if (left <= 0) {
                timerEnd = 0;
                if (timerLabel != null) timerLabel.setText("خلص الوقت");
                applyAudio();
                toast("خلص وقت الاسترخاء، برافو عليك");
            } else if (timerLabel != null) {
                timerLabel.setText(String.format("%d:%02d",
                    left / 60000,
                    left % 60000 / 1000));
                // A half-second period means the shown second changes at most about half a second
                // late.
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pages.init runs before any page is built, since the coloring and drawing screens read
        // Pages.PALETTE, CATS and NAMES.
        Pages.init(this);
        sound = new SoundPlayer(this);
        // Store.addOpen runs once on each onCreate; the home page later shows Store.opens.
        Store.addOpen(this);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the name field on the
        // onboarding card is not hidden behind it.
        getWindow().setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // An empty stored name sends the user to onboarding, whose start button saves the name and
        // then calls showShell itself.
        if (Store.name(this).length() == 0) showOnboarding();
        else showShell();
    }

    private void showShell() {
        // Builds the full shell and replaces the activity's content view. The home rain chips call
        // it again, so each call also makes a new content frame and nav bar, refills the nav
        // arrays and returns to tab 0.
        LinearLayout root = Ui.col(this);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Ui.bg());

        content = new FrameLayout(this);
        // Width MATCH_PARENT, height 0 and weight 1 give the content frame all the height the
        // nav bar leaves over.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        nav = Ui.row(this);
        nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        nav.setBackgroundColor(Ui.card());
        nav.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 8));
        String[] labels = {"الرئيسية", "رسم", "تلوين", "المدفأة"};
        String[] icons  = {"home", "brush", "palette", "flame"};
        // idx is a final copy of the loop index, so each cell's click handler switches to its own
        // tab.
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            LinearLayout cell = Ui.col(this);
            cell.setGravity(Gravity.CENTER);
            View ic = Ui.icon(this, icons[i], Ui.muted(), 24);
            // The icon and label are stored so switchTab can recolor them without searching the
            // nav bar.
            navIcons[i] = ic;
            TextView lb = Ui.tv(this, labels[i], 11, Ui.muted(), false);
            navLabels[i] = lb;
            cell.addView(ic);
            cell.addView(lb);
            cell.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 2));
            cell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { switchTab(idx); }
            });
            nav.addView(cell, Ui.lpw(1));
        }
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        // styleWindow is called after setContentView so the bar colors are set once the shell is
        // the window's content.
        styleWindow();

        // The shell always opens on home, whichever tab was showing before it was rebuilt.
        switchTab(0);
    }

    private void styleWindow() {
        // Sets the status and navigation bar colors and clears the light-status-bar flag among the
        // decor view's system UI flags, keeping the other bits. Any Throwable is swallowed, so a
        // failure just leaves the window's default look.
        try {
            getWindow().setStatusBarColor(Ui.bg());
            getWindow().setNavigationBarColor(Ui.card());
            View dv = getWindow().getDecorView();
            int fl = dv.getSystemUiVisibility();
            fl &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            dv.setSystemUiVisibility(fl);
        } catch (Throwable e) {}
    }

    private void switchTab(int t) {
        // أي وقت رسم محفوظ ولسه منتقلش لقسم ثاني نحسبه الأول
        trackDrawTime();
        // tab is set before applyAudio, which picks the sounds from this value, and before the page
        // is built.
        tab = t;
        for (int i = 0; i < 4; i++) {
            boolean sel = (i == t);
            navLabels[i].setTextColor(sel ? Ui.accent() : Ui.muted());
            navLabels[i].setTypeface(Ui.font(this, sel));
            View ic = navIcons[i];
            // Only Ui.IconView icons carry a color field, so other icon views keep their color.
            // invalidate makes the changed field show up, since a plain field write does not
            // redraw.
            if (ic instanceof Ui.IconView) {
                ((Ui.IconView) ic).color = sel ? Ui.accent() : Ui.muted();
                ic.invalidate();
            }
        }
        // Sound is reapplied on every switch, before the page is built; for example leaving the
        // fireplace for home stops all three sound channels and stores the listening time that
        // home then shows.
        applyAudio();
        // The old page is removed here because showHome adds to content directly rather than going
        // through putScreen.
        content.removeAllViews();
        if (t == 0) showHome();
        else if (t == 1) showDraw();
        else if (t == 2) showColor();
        else showFire();
    }

    // -------------------------------------------------------------------------
    // الاسم
    private void showOnboarding() {
        // Builds a centered card holding the logo, the name prompt, an input field and a start
        // button, and sets it as the whole content view without the shell or nav bar.
        LinearLayout root = Ui.col(this);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Ui.bg());
        root.setGravity(Gravity.CENTER);
        root.setPadding(Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24), Ui.dp(this, 24));

        LinearLayout card = Ui.card(this);
        card.setGravity(Gravity.CENTER);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 26), Ui.dp(this, 20), Ui.dp(this, 26));
        card.addView(Ui.icon(this, "flame", Ui.BRICK, 54));
        add(card, Ui.tv(this, "Julio", 26, Ui.ink(), true), 10, Gravity.CENTER);
        add(card, Ui.tv(this, "مساحتك الهادية للرسم والتلوين", 14, Ui.muted(), false), 4, Gravity.CENTER);
        add(card, Ui.tv(this, "إيه اسمك؟", 16, Ui.ink(), true), 22, Gravity.CENTER);

        // Declared final so the start button's Runnable can read the text when tapped.
        final EditText et = new EditText(this);
        et.setHint("اكتب اسمك");
        et.setTextSize(17);
        et.setTypeface(Ui.font(this, false));
        et.setGravity(Gravity.CENTER);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setBackground(Ui.round(this, Ui.soft(), 14f, 0, 0));
        et.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        add(card, et, 14, Gravity.CENTER);

        add(card, Ui.pill(this, "يلا نبدأ", Ui.BRICK, 0xFFFFFFFF, true, new Runnable() {
            public void run() {
                // The input is trimmed, so a name of only spaces becomes empty and is refused with
                // a toast; "  Sara " is saved as "Sara".
                String nm = et.getText().toString().trim();
                if (nm.length() == 0) { toast("اكتب اسمك الأول"); return; }
                // The name is stored before showShell, so onCreate finds a non-empty name and
                // skips onboarding on later launches.
                Store.setName(MainActivity.this, nm);
                showShell();
            }
        }), 18, Gravity.CENTER);

        add(card, Ui.tv(this, "التطبيق شغال من غير نت خالص", 12, Ui.muted(), false), 14, Gravity.CENTER);
        root.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        styleWindow();
    }

    // -------------------------------------------------------------------------
    // الرئيسية
    private void showHome() {
        // Builds the home page straight into content inside its own ScrollView, so it skips
        // putScreen's height clamping and layout logging.
        ScrollView sv = new ScrollView(this);
        LinearLayout page = Ui.col(this);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 20));

        LinearLayout top = Ui.row(this);
        LinearLayout logo = Ui.row(this);
        logo.addView(Ui.icon(this, "flame", Ui.BRICK, 26));
        logo.addView(Ui.gap(this, 8));
        LinearLayout lt = Ui.col(this);
        lt.addView(Ui.tv(this, "Julio", 20, Ui.ink(), true));
        lt.addView(Ui.tv(this, "مساحتك الهادية", 11, Ui.muted(), false));
        logo.addView(lt);
        top.addView(logo);
        top.addView(Ui.hsp(this, 1));
        page.addView(top);

        // The greeting card replaces the card background from Ui.card with its own rounded fill
        // and clips its children to that shape.
        LinearLayout greetBox = Ui.card(this);
        greetBox.setBackground(Ui.round(this, 0xFF35281F, 20f, 0, 0));
        Ui.clip(greetBox);
        greetBox.addView(Ui.tv1(this,
            "أهلاً يا " + Store.name(this), 20, Ui.ink(), true));
        greetBox.addView(Ui.tv(this,
            "رسمة النهاردة مستنياك",
            13, Ui.muted(), false));
        add(page, greetBox, 14);

        LinearLayout bigRow = Ui.row(this);
        bigRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Each big card passes the tab index it opens (1 drawing, 2 coloring, 3 fireplace) and
        // switches with switchTab, so nav colors and audio follow.
        bigRow.addView(bigCard("brush", "ارسم", "قلم وفرش وألوان", 1), Ui.lpw(1));
        bigRow.addView(Ui.gap(this, 10));
        bigRow.addView(bigCard("palette", "لوّن", "صفحات جاهزة", 2), Ui.lpw(1));
        bigRow.addView(Ui.gap(this, 10));
        bigRow.addView(bigCard("flame", "المدفأة", "نار ومطر", 3), Ui.lpw(1));
        add(page, bigRow, 12);

        LinearLayout daily = Ui.card(this);
        LinearLayout dh = Ui.row(this);
        dh.addView(Ui.icon(this, "star", Ui.HONEY, 20));
        dh.addView(Ui.gap(this, 8));
        dh.addView(Ui.tv(this, "رسمة اليوم", 15, Ui.ink(), true));
        daily.addView(dh);
        TextView dp = Ui.tv(this, Store.promptOfDay(), 15, Ui.ink(), false);
        // The prompt of the day is cut to two lines with a trailing ellipsis, so a long prompt
        // cannot stretch the card.
        dp.setMaxLines(2);
        dp.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams dpLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dpLp.topMargin = Ui.dp(this, 4);
        daily.addView(dp, dpLp);
        add(page, daily, 12);

        LinearLayout chal = Ui.card(this);
        LinearLayout ch = Ui.row(this);
        ch.addView(Ui.icon(this, "timer", Ui.BRICK, 20));
        ch.addView(Ui.gap(this, 8));
        ch.addView(Ui.tv(this, "تحدي ١٠ دقايق", 15, Ui.ink(), true));
        ch.addView(Ui.hsp(this, 1));
        // Store.challengeDone is read twice, once for the status text and once for its color.
        ch.addView(Ui.tv(this, Store.challengeDone(this) ? "خلص النهاردة" : "لسه",
            12, Store.challengeDone(this) ? 0xFF9CC08F : Ui.muted(), true));
        chal.addView(ch);
        long sec = Store.drawSecToday(this);
        // Whole minutes drawn today are capped at 10 to match the ten-minute goal; 780 seconds
        // gives 13, which is shown as 10.
        chal.addView(Ui.tv(this, "رسمتي " + Math.min(sec / 60, 10)
            + " من ١٠ دقايق النهاردة", 13, Ui.muted(), false));
        LinearLayout barWrap = new LinearLayout(this);
        barWrap.setBackground(Ui.round(this, Ui.soft(), 8f, 0, 0));
        View bar = new View(this);
        bar.setBackground(Ui.round(this, Ui.BRICK, 8f, 0, 0));
        // Progress is the percentage of 600 seconds, capped at 100. For example 150 s gives 25,
        // and 900 s gives 150, which is capped to 100.
        int prog = (int) Math.min(100, sec * 100 / 600);
        // The filled and empty parts share the bar by weight, each kept at least 1 percent so
        // neither weight is zero. For example prog 25 gives 0.25 and 0.75; prog 0 gives 0.01 and
        // 1.0.
        LinearLayout.LayoutParams fw = new LinearLayout.LayoutParams(0, Ui.dp(this, 8), Math.max(prog, 1) / 100f);
        LinearLayout.LayoutParams rw = new LinearLayout.LayoutParams(0, Ui.dp(this, 8), Math.max(1, 100 - prog) / 100f);
        barWrap.addView(bar, fw);
        barWrap.addView(new View(this), rw);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 8));
        bp.topMargin = Ui.dp(this, 10);
        chal.addView(barWrap, bp);
        TextView streak = Ui.tv1(this, "أيام ورا بعض: " + Store.streak(this)
            + " · " + (Store.badge(this) ? "معاك شارة الأسبوع" : "٧ أيام وتاخد الشارة"),
            12, Ui.muted(), false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = Ui.dp(this, 10);
        chal.addView(streak, sp);
        add(page, chal, 12);

        LinearLayout stats = Ui.card(this);
        LinearLayout sr = Ui.row(this);
        sr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sr.addView(statBox("مرات الفتح", String.valueOf(Store.opens(this))), Ui.lpw(1));
        // Seconds become whole minutes by integer division, so 119 seconds shows as 1.
        sr.addView(statBox("دقايق استرخاء", String.valueOf(Store.relaxSec(this) / 60)), Ui.lpw(1));
        stats.addView(sr);
        add(page, stats, 12);

        // The count comes from the same Store.gallery list that showGallery displays.
        int gc = Store.gallery(this).size();
        LinearLayout go = Ui.card(this);
        LinearLayout gr = Ui.row(this);
        gr.addView(Ui.icon(this, "image", Ui.ink(), 22));
        gr.addView(Ui.gap(this, 10));
        LinearLayout gt = Ui.col(this);
        gt.addView(Ui.tv1(this, "المعرض", 15, Ui.ink(), true));
        gt.addView(Ui.tv1(this, gc + " رسمة محفوظة", 12, Ui.muted(), false));
        gr.addView(gt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        gr.addView(Ui.icon(this, "chevron", Ui.muted(), 18));
        go.addView(gr);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showGallery(); }
        });
        add(page, go, 12);

        LinearLayout more = Ui.card(this);
        more.addView(Ui.tv(this, "المزيد", 15, Ui.ink(), true));
        LinearLayout rr = Ui.row(this);
        rr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rr.addView(Ui.tv1(this, "صوت المطر", 13, Ui.ink(), false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        String[] rn = {"هادي", "متوسط", "غزير"};
        // The stored rain choice is read once, and the chip whose index equals it is drawn as
        // selected.
        final int rc = Store.rainChoice(this);
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            rr.addView(Ui.chip(this, rn[i], rc == idx, new Runnable() {
                public void run() {
                    // The new rain choice is stored, then the whole shell is rebuilt so the chip
                    // selection is redrawn; that rebuild lands back on home.
                    Store.setRainChoice(MainActivity.this, idx);
                    showShell();
                    applyAudio();
                }
            }));
            rr.addView(Ui.gap(this, 6));
        }
        add(more, rr, 10);
        // The switch starts from the stored reminder setting; toggling it goes to setReminder,
        // which schedules or cancels the evening alarm.
        add(more, switchRow("تذكير مسائي بالرسمة", Store.reminder(this), new SwitchListener() {
            public void onChanged(boolean on) { setReminder(on); }
        }), 4);
        add(page, more, 12);

        sv.addView(page);
        content.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Builds one big home shortcut card: an icon, a centered title and subtitle, and a
     * one-pixel-wide border line. Tapping it switches to the target tab.
     */
    private View bigCard(String icon, String title, String sub, final int target) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12));
        c.setGravity(Gravity.CENTER);
        c.setBackground(Ui.round(this, Ui.card(), 18f, Ui.line(), 1));
        c.addView(Ui.icon(this, icon, Ui.accent(), 24));
        TextView t = Ui.tv1(this, title, 14, Ui.ink(), true);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.topMargin = Ui.dp(this, 4);
        c.addView(t, tp);
        TextView s = Ui.tv1(this, sub, 10, Ui.muted(), false);
        s.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = Ui.dp(this, 2);
        c.addView(s, sp);
        c.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchTab(target); }
        });
        return c;
    }

    /**
     * Builds a centered stat box with the value in large accent text above a small muted label.
     */
    private View statBox(String label, String value) {
        LinearLayout b = Ui.col(this);
        b.setGravity(Gravity.CENTER);
        b.addView(Ui.tv(this, value, 20, Ui.accent(), true));
        b.addView(Ui.tv(this, label, 11, Ui.muted(), false));
        return b;
    }

    /**
     * Lets switchRow report a change without knowing what the switch controls.
     */
    private interface SwitchListener { void onChanged(boolean b); }

    private View switchRow(String label, boolean on, final SwitchListener cb) {
        LinearLayout r = Ui.row(this);
        r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        r.addView(Ui.tv1(this, label, 13, Ui.ink(), false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch sw = new Switch(this);
        // The checked state is set before the listener is attached, so building the row never
        // calls cb.
        sw.setChecked(on);
        // The thumb tint is set inside a try, so if the call throws the switch keeps its default
        // thumb color.
        try { sw.setThumbTintList(ColorStateList.valueOf(Ui.accent())); } catch (Throwable e) {}
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                cb.onChanged(checked);
            }
        });
        r.addView(sw);
        return r;
    }

    // -------------------------------------------------------------------------
    // الرسم
    private void showDraw() {
        // The canvas is made once. On creation it is seeded from the autosave file, and decodeFile
        // gives null when that file is missing or cannot be decoded, in which case the canvas
        // starts empty.
        if (draw == null) {
            draw = new DrawView(this);
            // نستعيد آخر رسمة اتحفظت تلقائي من الجلسة اللي فاتت
            Bitmap st = BitmapFactory.decodeFile(Store.autosaveFile(this).getPath());
            if (st != null) draw.restore(st);
        }
        // Opens the drawing-time interval that trackDrawTime closes on tab switch, gallery, pause
        // or destroy; a rebuild after a tap on the page keeps the one already open.
        if (drawStart == 0) drawStart = System.currentTimeMillis();
        // The same DrawView is added to a freshly built page, and Android throws if a view that
        // already has a parent is added again, so it is first taken out of its old page.
        detach(draw);

        LinearLayout page = Ui.col(this);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.setGravity(Gravity.TOP);
        page.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 8));

        LinearLayout top = Ui.row(this);
        top.addView(Ui.tv(this, "رسم", 18, Ui.ink(), true));
        top.addView(Ui.hsp(this, 1));
        // The undo and redo icons are dimmed from canUndo and canRedo at build time; each tap
        // rebuilds the page so the dimming matches the new history.
        top.addView(Ui.iconBtn(this, "undo", draw.canUndo() ? Ui.ink() : Ui.muted(), 20, 8,
            Ui.soft(), new Runnable() { public void run() { draw.undo(); showDraw(); } }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "redo", draw.canRedo() ? Ui.ink() : Ui.muted(), 20, 8,
            Ui.soft(), new Runnable() { public void run() { draw.redo(); showDraw(); } }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "save", Ui.ink(), 20, 8, Ui.soft(), new Runnable() { public void run() { askSave(true); } }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "share", Ui.ink(), 20, 8, Ui.soft(), new Runnable() {
            // Shares the current drawing exported with false as its argument. In askSave that
            // argument is the transparent-background switch's value.
            public void run() { shareBitmap(draw.export(false), "رسمتي من Julio"); }
        }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "trash", Ui.ink(), 20, 8, Ui.soft(), new Runnable() { public void run() { confirmClearDraw(); } }));
        page.addView(top);

        LinearLayout canvasWrap = Ui.col(this);
        canvasWrap.setBackground(Ui.round(this, 0xFFFFFFFF, 18f, Ui.line(), 1));
        Ui.clip(canvasWrap);
        canvasWrap.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        // The canvas takes 46 percent of the screen height in pixels; on a 2000-pixel-high screen
        // that is 920 pixels.
        int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.46f);
        canvasWrap.addView(draw, new LinearLayout.LayoutParams(MATCH_PARENT, h));
        page.addView(canvasWrap, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout tools = Ui.row(this);
        tools.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Each tool chip only sets drawTool and rebuilds; the new tool reaches the canvas through
        // the assignments at the end of this method.
        tools.addView(toolChip("قلم", drawTool == 0, new Runnable() { public void run() { drawTool = 0; showDraw(); } }));
        tools.addView(Ui.gap(this, 6));
        tools.addView(toolChip("مائي", drawTool == 1, new Runnable() { public void run() { drawTool = 1; showDraw(); } }));
        tools.addView(Ui.gap(this, 6));
        tools.addView(toolChip("ناعم", drawTool == 2, new Runnable() { public void run() { drawTool = 2; showDraw(); } }));
        tools.addView(Ui.gap(this, 6));
        tools.addView(toolChip("ممحاة", drawTool == 3, new Runnable() { public void run() { drawTool = 3; showDraw(); } }));
        tools.addView(Ui.gap(this, 6));
        tools.addView(toolChip("أشكال", drawTool == 4, new Runnable() { public void run() { drawTool = 4; showDraw(); } }));
        tools.addView(Ui.gap(this, 6));
        tools.addView(toolChip("ملصقات", drawTool == 5, new Runnable() { public void run() { drawTool = 5; showDraw(); } }));
        add(page, hscroll(tools), 8);

        // The shape row is built only for tool 4, and the sticker row below only for tool 5, so
        // other tools show neither.
        if (drawTool == 4) {
            LinearLayout shapeRow = Ui.row(this);
            shapeRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            String[] snm = {"خط", "مربع", "دايرة", "مثلث", "قلب", "نجمة"};
            for (int i = 0; i < 6; i++) {
                final int s = i;
                shapeRow.addView(toolChip(snm[i], drawShape == s, new Runnable() {
                    public void run() { drawShape = s; showDraw(); }
                }));
                shapeRow.addView(Ui.gap(this, 6));
            }
            add(page, shapeRow, 6);
        }

        if (drawTool == 5) {
            LinearLayout stk = Ui.row(this);
            stk.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            String[] ls = {"نجمة", "قلب", "وردة", "قمر", "سحابة"};
            for (int i = 0; i < 5; i++) {
                final int s = i;
                stk.addView(toolChip(ls[i], drawSticker == s, new Runnable() {
                    public void run() { drawSticker = s; showDraw(); }
                }));
                stk.addView(Ui.gap(this, 6));
            }
            add(page, stk, 6);
        }

        LinearLayout swatches = Ui.row(this);
        swatches.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Builds one round swatch per palette color; the swatch equal to draw.color gets a 2.5 ink
        // border, and tapping another sets the canvas color and rebuilds to move that border.
        for (int i = 0; i < Pages.PALETTE.length; i++) {
            final int col = Pages.PALETTE[i];
            View sw = new View(this);
            int s = Ui.dp(this, 30);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.rightMargin = Ui.dp(this, 6);
            sw.setBackground(Ui.round(this, col, 15f,
                draw.color == col ? Ui.ink() : 0, draw.color == col ? 2.5f : 0));
            sw.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { draw.color = col; showDraw(); }
            });
            swatches.addView(sw, lp);
        }
        add(page, hscroll(swatches), 8);

        LinearLayout sz = Ui.row(this);
        sz.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sz.addView(Ui.icon(this, "brush", Ui.muted(), 18));
        LinearLayout.LayoutParams szp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        // The slider runs to 60, but values under 3 are raised to 3, so a slider at 0 still gives
        // a 3-unit brush.
        sz.addView(Ui.seek(this, 60, draw.size, new Ui.Callback() {
            public void onValue(int v) { draw.size = Math.max(3, v); }
        }), szp);
        page.addView(sz);

        page.addView(rainRow());

        // The chosen tool, shape and sticker are copied into the canvas last, after every chip has
        // been built from the same field values.
        draw.tool = drawTool;
        draw.shape = drawShape;
        draw.sticker = drawSticker;
        putScreen(page);
    }

    /**
     * Builds the switch row for rain while drawing. The switch starts from Store.rainAuto before
     * its listener is attached, and a change is stored and applied at once through applyAudio,
     * which plays rain on tabs 1 and 2 when this setting is on.
     */
    private View rainRow() {
        LinearLayout r = Ui.row(this);
        r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r.setBackground(Ui.round(this, 0xFF33261E, 14f, 0, 0));
        Ui.clip(r);
        r.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        r.addView(Ui.icon(this, "drop", Ui.BRICK, 18));
        r.addView(Ui.gap(this, 8));
        TextView t = Ui.tv1(this, "صوت المطر شغال وانت بترسم", 12, Ui.ink(), false);
        r.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch sw = new Switch(this);
        sw.setChecked(Store.rainAuto(this));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean on) {
                Store.setRainAuto(MainActivity.this, on);
                applyAudio();
            }
        });
        r.addView(sw);
        return r;
    }

    private TextView toolChip(String text, boolean on, Runnable click) {
        // Kept as a short name for Ui.chip so the many tool-row calls stay brief.
        return Ui.chip(this, text, on, click);
    }

    private void confirmClearDraw() {
        // Asks for confirmation before clearing. Confirming clears the canvas and rebuilds the
        // page so undo and redo reflect the cleared state; the null negative listener only closes
        // the dialog.
        new AlertDialog.Builder(this)
            .setTitle("تمسح الرسمة كلها؟")
            .setPositiveButton("امسح", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { draw.clearAll(); showDraw(); }
            })
            .setNegativeButton("لا", null).show();
    }

    // -------------------------------------------------------------------------
    // التلوين
    private void showColor() {
        // The coloring view is made once, and a page is loaded only when it has none, so returning
        // to this tab keeps the current page and its fills.
        if (colors == null) colors = new ColorView(this);
        if (colors.page() == null) {
            colors.setPage(Pages.make(colorCat, colorIdx));
            colors.numbers = colorNumbers;
        }
        // Taken out of the previous page for the same reason as the drawing view: a view can have
        // only one parent.
        detach(colors);

        LinearLayout page = Ui.col(this);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.setGravity(Gravity.TOP);
        page.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 8));

        LinearLayout top = Ui.row(this);
        top.addView(Ui.tv(this, "تلوين", 18, Ui.ink(), true));
        top.addView(Ui.hsp(this, 1));
        top.addView(Ui.iconBtn(this, "undo", colors.canUndo() ? Ui.ink() : Ui.muted(),
            20, 8, Ui.soft(), new Runnable() { public void run() { colors.undo(); } }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "save", Ui.ink(), 20, 8, Ui.soft(), new Runnable() { public void run() { askSave(false); } }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "share", Ui.ink(), 20, 8, Ui.soft(), new Runnable() {
            public void run() { shareBitmap(colors.export(), "لوّنتها في Julio"); }
        }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "camera", Ui.ink(), 20, 8, Ui.soft(), new Runnable() { public void run() { askPhoto(); } }));
        top.addView(Ui.gap(this, 6));
        top.addView(Ui.iconBtn(this, "trash", Ui.ink(), 20, 8, Ui.soft(), new Runnable() { public void run() { colors.clearAll(); } }));
        page.addView(top);

        LinearLayout cats = Ui.row(this);
        cats.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Builds one chip per category, each at least 80 dp wide. Picking one resets colorIdx to
        // 0, loads that category's first page and rebuilds.
        for (int i = 0; i < Pages.CATS.length; i++) {
            final int ci = i;
            TextView chip = Ui.chip(this, Pages.CATS[i], colorCat == ci, new Runnable() {
                public void run() {
                    colorCat = ci;
                    colorIdx = 0;
                    colors.setPage(Pages.make(colorCat, colorIdx));
                    showColor();
                }
            });
            chip.setSingleLine(true);
            chip.setMinWidth(Ui.dp(this, 80));
            chip.setMinimumWidth(Ui.dp(this, 80));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.leftMargin = Ui.dp(this, 4);
            lp.rightMargin = Ui.dp(this, 4);
            cats.addView(chip, lp);
        }
        add(page, hscroll(cats), 6);

        ScrollView sv = new ScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout names = Ui.row(this);
        names.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The page names shown are those of the current category, and the chip at colorIdx is
        // drawn as selected.
        String[] nm = Pages.NAMES[colorCat];
        for (int i = 0; i < nm.length; i++) {
            final int ni = i;
            names.addView(Ui.chip(this, nm[i], colorIdx == ni, new Runnable() {
                // numbers is set again right after setPage, so the new page follows the current
                // coloring-by-numbers switch.
                public void run() { colorIdx = ni; colors.setPage(Pages.make(colorCat, colorIdx)); colors.numbers = colorNumbers; showColor(); }
            }));
            names.addView(Ui.gap(this, 6));
        }
        sv.addView(names);
        add(page, sv, 6);

        LinearLayout nrow = Ui.row(this);
        nrow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        nrow.addView(Ui.tv1(this, "تلوين بالأرقام", 12, Ui.ink(), false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        final Switch nswitch = new Switch(this);
        // The numbers switch is set before its listener is attached, so building it does not
        // trigger a rebuild. A change updates both the field and the view.
        nswitch.setChecked(colorNumbers);
        nswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean b) {
                colorNumbers = b; colors.numbers = b; showColor();
            }
        });
        nrow.addView(nswitch);
        nrow.addView(Ui.chip(this, "شارك الصفحة", false, new Runnable() {
            public void run() {
                // Shares exportBlank's image, not export's, paired with a message that invites
                // others to color it.
                shareBitmap(colors.exportBlank(), "صفحة تلوين من Julio، لوّنها انت كمان");
            }
        }));
        add(page, nrow, 4);

        LinearLayout cw = Ui.col(this);
        cw.setBackground(Ui.round(this, 0xFFFFFFFF, 18f, Ui.line(), 1));
        Ui.clip(cw);
        cw.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        // The coloring area takes 40 percent of the screen height in pixels, a bit less than the
        // drawing canvas's 46 percent.
        int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.40f);
        cw.addView(colors, new LinearLayout.LayoutParams(MATCH_PARENT, h));
        page.addView(cw, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout pal = Ui.row(this);
        pal.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Same swatch pattern as the drawing page, but it sets colors.color and uses 28 dp
        // swatches with a 14f corner radius.
        for (int i = 0; i < Pages.PALETTE.length; i++) {
            final int col = Pages.PALETTE[i];
            View v = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28));
            lp.rightMargin = Ui.dp(this, 6);
            v.setBackground(Ui.round(this, col, 14f,
                colors.color == col ? Ui.ink() : 0, colors.color == col ? 2.5f : 0));
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View x) { colors.color = col; showColor(); }
            });
            pal.addView(v, lp);
        }
        add(page, pal, 8);
        putScreen(page);
    }

    // -------------------------------------------------------------------------
    // الصور والكاميرا
    private void askPhoto() {
        String[] opts = {"صوّر بالكاميرا", "اختار من الصور"};
        // Offers a choice: item 0 starts the camera and any other item opens the image picker.
        new AlertDialog.Builder(this)
            .setTitle("صفحة تلوين من صورة")
            .setItems(opts, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    if (w == 0) capture(); else pick();
                }
            }).show();
    }

    private void capture() {
        try {
            // Each capture gets a fresh name from the current millisecond in Store.shareDir. The
            // path is not kept in a field, so onActivityResult looks for the newest photo_ file
            // instead.
            File f = new File(Store.shareDir(this), "photo_" + System.currentTimeMillis() + ".jpg");
            Uri uri = ShareProvider.uriFor(this, f);
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The URI from ShareProvider is passed as EXTRA_OUTPUT with write and read grants, so
            // the camera app can write the full-size image into that file.
            it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(it, REQ_CAMERA);
        } catch (ActivityNotFoundException e) {
            toast("مفيش كاميرا على الجهاز، اختار من الصور");
        } catch (Throwable t) {
            toast("مش قادر أفتح الكاميرا");
        }
    }

    private void pick() {
        try {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            startActivityForResult(it, REQ_PICK);
        } catch (Throwable t) {
            toast("مش قادر أفتح الصور");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored
        // without a message.
        if (res != RESULT_OK) return;
        Bitmap bmp = null;
        try {
            if (req == REQ_CAMERA) {
                // Picks the photo_ file with the latest lastModified time. For example, if
                // photo_100.jpg was written before photo_200.jpg, photo_200.jpg is decoded.
                File[] list = Store.shareDir(this).listFiles();
                File newest = null;
                if (list != null) {
                    for (File f : list) {
                        if (f.getName().startsWith("photo_")) {
                            if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
                        }
                    }
                }
                if (newest != null) bmp = BitmapFactory.decodeFile(newest.getPath());
            } else if (req == REQ_PICK && data != null && data.getData() != null) {
                // Picker results are read through the content resolver from the returned URI, and
                // the stream is closed after decoding.
                InputStream is = getContentResolver().openInputStream(data.getData());
                try { bmp = BitmapFactory.decodeStream(is); }
                finally { if (is != null) is.close(); }
            }
            if (bmp != null) {
                // The bitmap becomes a coloring page through Pages.fromPhoto, and coloring by
                // numbers is turned off in both the field and the view before the page is rebuilt.
                // An activity made anew while the camera was in front has no coloring view and
                // shows home, so the view is made here and the coloring tab is opened.
                if (colors == null) colors = new ColorView(this);
                colors.setPage(Pages.fromPhoto(bmp));
                colorNumbers = false;
                colors.numbers = false;
                switchTab(2);
                toast("صفحة التلوين جاهزة");
            } else {
                toast("مش لاقي الصورة");
            }
        } catch (Throwable t) {
            toast("حصلت مشكلة في الصورة");
        }
    }

    // -------------------------------------------------------------------------
    // المدفأة
    private void showFire() {
        // The fire view is made once and moved into each new page, and it takes 52 percent of the
        // screen height.
        if (fire == null) fire = new FireView(this);
        detach(fire);

        LinearLayout page = Ui.col(this);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        int fh = (int) (getResources().getDisplayMetrics().heightPixels * 0.52f);
        page.addView(fire, new LinearLayout.LayoutParams(MATCH_PARENT, fh));

        LinearLayout pan = Ui.col(this);
        pan.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        pan.setBackground(Ui.round(this, 0xE6F7EADA, 20f, 0, 0));
        pan.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));

        LinearLayout head = Ui.row(this);
        head.addView(Ui.icon(this, "flame", Ui.BRICK, 20));
        head.addView(Ui.gap(this, 8));
        head.addView(Ui.tv(this, "المدفأة", 16, Ui.ink(), true));
        head.addView(Ui.hsp(this, 1));
        // A new label is made on each rebuild and stored in timerLabel, so ticker's next run
        // writes to this one.
        timerLabel = Ui.tv1(this, timerEnd > 0 ? "شغال" : "مؤقت", 12, Ui.muted(), true);
        head.addView(timerLabel);
        head.addView(Ui.gap(this, 8));
        // The sunset flag lives on the FireView itself, so it keeps its value across rebuilds of
        // this page.
        head.addView(Ui.chip(this, fire.sunset ? "غروب" : "ليل", false, new Runnable() {
            public void run() { fire.sunset = !fire.sunset; showFire(); }
        }));
        pan.addView(head);

        LinearLayout amb = Ui.row(this);
        amb.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // ak holds the keys stored by Store.setAmbience and compared with Store.ambience; an holds
        // the labels shown for them at the same indexes.
        String[] ak = {"rain", "sea", "forest"};
        String[] an = {"مطر", "بحر", "غابة"};
        String cur = Store.ambience(this);
        for (int i = 0; i < 3; i++) {
            final String k = ak[i];
            amb.addView(Ui.chip(this, an[i], cur.equals(k), new Runnable() {
                public void run() { Store.setAmbience(MainActivity.this, k); showFire(); applyAudio(); }
            }));
            amb.addView(Ui.gap(this, 6));
        }
        // mus is read when the page is built, and each tap stores its opposite; the page is
        // rebuilt after every tap, so the captured value matches what is stored.
        final boolean mus = Store.music(this);
        amb.addView(Ui.chip(this, "موسيقى", mus, new Runnable() {
            public void run() { Store.setMusic(MainActivity.this, !mus); showFire(); applyAudio(); }
        }));
        amb.addView(Ui.gap(this, 6));
        amb.addView(Ui.chip(this, "مدفأة", Store.fireVol(this) > 0, new Runnable() {
            // The fireplace chip toggles the fire volume between 0 and 55: a volume of 30 becomes
            // 0, and 0 becomes 55.
            public void run() { Store.setVol(MainActivity.this, "fireVol", Store.fireVol(MainActivity.this) > 0 ? 0 : 55); showFire(); applyAudio(); }
        }));
        add(pan, hscroll(amb), 8);

        LinearLayout rch = Ui.row(this);
        rch.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rch.addView(Ui.tv1(this, "صوت المطر", 12, Ui.muted(), false));
        rch.addView(Ui.gap(this, 8));
        String[] rn = {"هادي", "متوسط", "غزير"};
        int rc = Store.rainChoice(this);
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            rch.addView(Ui.chip(this, rn[i], rc == idx, new Runnable() {
                // Choosing a rain strength also makes rain the ambience, so the chosen strength is
                // heard straight away on this tab.
                public void run() { Store.setRainChoice(MainActivity.this, idx); Store.setAmbience(MainActivity.this, "rain"); showFire(); applyAudio(); }
            }));
            rch.addView(Ui.gap(this, 6));
        }
        add(pan, rch, 8);

        LinearLayout vr = Ui.row(this);
        vr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        vr.addView(Ui.tv(this, "صوت المطر", 12, Ui.muted(), false));
        vr.addView(Ui.seek(this, 100, Store.rainVol(this), new Ui.Callback() {
            // Each slider move stores the rain volume (0 to 100) and reapplies audio, so the level
            // changes while dragging.
            public void onValue(int v) { Store.setVol(MainActivity.this, "rainVol", v); applyAudio(); }
        }), Ui.lpw(1));
        add(pan, vr, 4);

        LinearLayout vf = Ui.row(this);
        vf.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        vf.addView(Ui.tv(this, "صوت النار", 12, Ui.muted(), false));
        vf.addView(Ui.seek(this, 100, Store.fireVol(this), new Ui.Callback() {
            // Moving the fire slider to 0 turns the fire sound off, because applyAudio plays it
            // only above 0.004: 0 gives 0.0 and is off, 1 gives 0.01 and is on.
            public void onValue(int v) { Store.setVol(MainActivity.this, "fireVol", v); applyAudio(); }
        }), Ui.lpw(1));
        add(pan, vf, 2);

        LinearLayout tt = Ui.row(this);
        tt.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tt.addView(Ui.icon(this, "timer", Ui.muted(), 18));
        tt.addView(Ui.gap(this, 6));
        int[] mins = {5, 10, 20};
        for (int i = 0; i < 3; i++) {
            final int m = mins[i];
            tt.addView(Ui.chip(this, m + " دقايق", false, new Runnable() {
                public void run() {
                    // The deadline is now plus m minutes, computed in long; a 10-minute chip gives
                    // now + 600000 ms.
                    timerEnd = System.currentTimeMillis() + m * 60000L;
                    // Any pending ticker run is removed before posting again, so a second tap
                    // restarts the countdown instead of running two chains side by side.
                    handler.removeCallbacks(ticker);
                    handler.post(ticker);
                }
            }));
            tt.addView(Ui.gap(this, 6));
        }
        tt.addView(Ui.chip(this, "إيقاف المؤقت", false, new Runnable() {
            // Clearing timerEnd makes the next pending ticker run return at once, and the label
            // goes back to its idle text.
            public void run() { timerEnd = 0; if (timerLabel != null) timerLabel.setText("مؤقت"); }
        }));
        add(pan, tt, 8);

        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The control panel is inset 10 dp on each side and 8 dp below the fire view.
        pp.setMargins(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), 0);
        page.addView(pan, pp);
        putScreen(page);
    }

    // -------------------------------------------------------------------------
    // المعرض
    private void showGallery() {
        // Records drawing time before the gallery replaces the page. tab is left as it was, so
        // applyAudio and doSave still treat the user as on that tab.
        trackDrawTime();
        content.removeAllViews();
        ScrollView sv = new ScrollView(this);
        LinearLayout page = Ui.col(this);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 20));

        LinearLayout top = Ui.row(this);
        top.addView(Ui.iconBtn(this, "chevron", Ui.ink(), 20, 8, Ui.soft(), new Runnable() {
            public void run() { switchTab(0); }
        }));
        top.addView(Ui.gap(this, 10));
        top.addView(Ui.tv(this, "المعرض", 18, Ui.ink(), true));
        page.addView(top);

        final List<File> files = Store.gallery(this);
        // An empty list shows a placeholder card; the grid that follows then gets no rows.
        if (files.isEmpty()) {
            LinearLayout ec = Ui.card(this);
            ec.setGravity(Gravity.CENTER);
            ec.addView(Ui.icon(this, "image", Ui.muted(), 30));
            TextView et = Ui.tv(this, "لسه مفيش رسمات محفوظة", 14, Ui.muted(), false);
            et.setGravity(Gravity.CENTER);
            ec.addView(et);
            add(page, ec, 14);
        }

        LinearLayout grid = Ui.row(this);
        grid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The grid starts as a row from Ui.row and is turned vertical, so it stacks the rows made
        // below.
        grid.setOrientation(LinearLayout.VERTICAL);
        int size = Ui.dp(this, 100);
        LinearLayout row = null;
        for (int i = 0; i < files.size(); i++) {
            // A new row starts at every third file (i = 0, 3, 6, ...), so seven files make rows of
            // 3, 3 and 1. i = 0 always creates the first row before it is used.
            if (i % 3 == 0) {
                row = Ui.row(this);
                row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                grid.addView(row);
            }
            final File f = files.get(i);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.round(this, Ui.soft(), 12f, 0, 0));
            // Each tile decodes a downsampled copy aimed at 240 pixels wide; when that decode
            // fails the tile keeps only its rounded background.
            Bitmap t = thumb(f, 240);
            if (t != null) iv.setImageBitmap(t);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = Ui.dp(this, 6);
            lp.bottomMargin = Ui.dp(this, 6);
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openDrawing(f); }
            });
            row.addView(iv, lp);
        }
        add(page, grid, 12);
        sv.addView(page);
        content.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void openDrawing(final File f) {
        String[] opts = {"مشاركة", "ألبوم", "حذف"};
        // Item 0 decodes the full file and shares it, item 1 asks for an album, and any other item
        // deletes the file and rebuilds the gallery. The result of delete is not checked.
        new AlertDialog.Builder(this).setItems(opts, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                if (w == 0) {
                    Bitmap bm = BitmapFactory.decodeFile(f.getPath());
                    if (bm != null) shareBitmap(bm, "رسمة من Julio");
                } else if (w == 1) {
                    pickAlbum(f);
                } else {
                    f.delete();
                    showGallery();
                }
            }
        }).show();
    }

    private void pickAlbum(final File f) {
        // The tapped index w is used as a position in Store.ALBUMS, stored for the file with
        // Store.setAlbum, and the gallery is rebuilt.
        new AlertDialog.Builder(this)
            .setTitle("تحفظ في ألبوم")
            .setItems(Store.ALBUMS, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    Store.setAlbum(f, w);
                    showGallery();
                }
            }).show();
    }

    private Bitmap thumb(File f, int target) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only the image size, so the full bitmap is not loaded just to
            // choose a sample size.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            int s = 1;
            while (o.outWidth / s > target) s *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = s;
            return BitmapFactory.decodeFile(f.getPath(), o);
        } catch (Throwable t) {
            // Any Throwable, including running out of memory, gives null, which the gallery treats
            // as no thumbnail.
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // حفظ ومشاركة
    private void askSave(final boolean fromDraw) {
        LinearLayout box = Ui.col(this);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 4));
        box.addView(Ui.tv(this, "تحفظ في ألبوم", 13, Ui.ink(), true));
        LinearLayout arow = Ui.row(this);
        arow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // album and chips are final arrays so the chip Runnables can change the selected album and
        // restyle every chip from inside the anonymous class.
        final int[] album = { 0 };
        final TextView[] chips = new TextView[Store.ALBUMS.length];
        for (int i = 0; i < Store.ALBUMS.length; i++) {
            final int idx = i;
            chips[i] = Ui.chip(this, Store.ALBUMS[i], i == 0, new Runnable() {
                public void run() {
                    album[0] = idx;
                    // Tapping a chip marks only itself as selected, which keeps exactly one album
                    // chip highlighted.
                    for (int j = 0; j < chips.length; j++) Ui.setChip(chips[j], j == idx);
                }
            });
            arow.addView(chips[i]);
            arow.addView(Ui.gap(this, 6));
        }
        box.addView(arow);
        // The switch is always created, but it is added to the dialog only when saving from the
        // drawing page, and it is read only on that path.
        final Switch trans = new Switch(this);
        if (fromDraw) {
            LinearLayout trow = Ui.row(this);
            trow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            trow.addView(Ui.tv(this, "خلفية شفافة (PNG)", 13, Ui.ink(), false));
            trow.addView(Ui.hsp(this, 1));
            trow.addView(trans);
            box.addView(trow);
        }
        new AlertDialog.Builder(this)
            .setTitle("حفظ الرسمة")
            .setView(box)
            .setPositiveButton("احفظ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // A drawing is exported with the transparency choice; a coloring page always
                    // uses colors.export.
                    Bitmap b = fromDraw ? draw.export(trans.isChecked()) : colors.export();
                    doSave(b, album[0]);
                }
            })
            .setNegativeButton("إلغاء", null).show();
    }

    private void doSave(Bitmap b, int album) {
        // A null bitmap (nothing to export) stops the save with a toast before any file is
        // written.
        if (b == null) { toast("مفيش حاجة تتحفظ"); return; }
        boolean ok = false;
        // First saves into the app's own gallery through Store.saveDrawing; a non-null file counts
        // as success even if the public copy below fails.
        File f = Store.saveDrawing(this, b, album);
        if (f != null) ok = true;
        String where = "المعرض";
        try {
            // On API 29 and up a second copy goes to the shared Pictures/Julio folder through
            // MediaStore with a timestamped PNG name; no storage permission is requested for this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "julio_" + System.currentTimeMillis() + ".png");
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Julio");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    OutputStream os = getContentResolver().openOutputStream(uri);
                    b.compress(Bitmap.CompressFormat.PNG, 100, os);
                    if (os != null) os.close();
                    ok = true;
                    where = "الصور";
                }
            } else {
                // Below API 29 the copy is written to Pictures/Julio inside the app's external
                // files directory, and MediaScannerConnection is asked to index it.
                File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Julio");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, "julio_" + System.currentTimeMillis() + ".png");
                FileOutputStream fos = new FileOutputStream(out);
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                MediaScannerConnection.scanFile(this, new String[]{out.getAbsolutePath()}, new String[]{"image/png"}, null);
                ok = true;
                where = "الصور";
            }
        } catch (Throwable t) {}
        if (ok) toast("اتحفظت في " + where);
        else toast("مش قادر أحفظ، جرّب تاني");
        // The home page is rebuilt only when home is the current tab, since that is the page
        // showing the gallery count.
        if (tab == 0) showHome();
    }

    private void shareBitmap(Bitmap b, String text) {
        if (b == null) { toast("مفيش حاجة تتبعت"); return; }
        try {
            // The image is written as a timestamped PNG into shareDir, because ACTION_SEND
            // receivers need a URI to a file rather than a Bitmap.
            File f = new File(Store.shareDir(this), "share_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            Uri uri = ShareProvider.uriFor(this, f);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("image/png");
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.putExtra(Intent.EXTRA_TEXT, text);
            // The read grant lets the app chosen in the chooser open the ShareProvider URI; any
            // failure in writing or launching gives one toast.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(it, "ابعتها فين؟"));
        } catch (Throwable t) {
            toast("مش قادر أشارك الصورة");
        }
    }

    // -------------------------------------------------------------------------
    // الصوت والاستراحة
    private void applyAudio() {
        // Drawing and coloring (tabs 1 and 2) can play only rain, and only when rainAuto is on.
        // The fireplace (tab 3) plays the stored ambience, fire and music. Home sets nothing, so
        // every channel is stopped there.
        boolean drawC = (tab == 1 || tab == 2);
        boolean fireC = (tab == 3);
        // Stored volumes run from 0 to 100 and are scaled to 0.0 to 1.0 for the player.
        float rv = Store.rainVol(this) / 100f;
        float fv = Store.fireVol(this) / 100f;
        String amb = null;
        boolean fireOn = false;
        boolean musOn = false;
        if (drawC) {
            amb = Store.rainAuto(this) ? "rain" : null;
        } else if (fireC) {
            amb = Store.ambience(this);
            fireOn = fv > 0.004f;
            musOn = Store.music(this);
        }
        if (amb != null) sound.playAmb(amb, Store.rainChoice(this), rv);
        else sound.stopAmb();
        // Music follows the rain volume but never drops below a 0.4 base before the 0.7 scale:
        // rain 0.2 gives 0.7 × 0.4 = 0.28, and rain 0.8 gives 0.56.
        if (musOn) sound.playMusic(0.7f * Math.max(rv, 0.4f));
        else sound.stopMusic();
        if (fireOn) sound.playFire(fv);
        else sound.stopFire();

        // A listening interval opens when the first sound starts and keeps its start time while
        // the sound mix changes; it is closed and stored only when everything has stopped.
        if (amb != null || musOn || fireOn) {
            if (audioStart == 0) audioStart = System.currentTimeMillis();
        } else {
            flushRelax();
        }
    }

    private void flushRelax() {
        // Elapsed time is stored in whole seconds by integer division, so 95400 ms adds 95.
        // Resetting audioStart to 0 keeps the same interval from being counted twice.
        if (audioStart > 0) {
            Store.addRelax(this, (System.currentTimeMillis() - audioStart) / 1000);
            audioStart = 0;
        }
    }

    private void trackDrawTime() {
        // Same pattern as flushRelax, for drawing time; a start of 0 means nothing to record.
        if (drawStart > 0) {
            Store.addDraw(this, (System.currentTimeMillis() - drawStart) / 1000);
            drawStart = 0;
        }
    }

    // -------------------------------------------------------------------------
    // التذكير
    private void setReminder(boolean on) {
        // The setting is stored before any alarm work, so the switch state is saved even if
        // scheduling then fails.
        Store.setReminder(this, on);
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The enable and disable paths build the same PendingIntent (request code 5, the same
            // receiver intent), so am.cancel matches the alarm set earlier. FLAG_IMMUTABLE is
            // required for PendingIntents on Android 12 and up.
            PendingIntent pi = PendingIntent.getBroadcast(this, 5,
                new Intent(this, ReminderReceiver.class), flags);
            if (on) {
                ReminderReceiver.ensureChannel(this);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 19);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                // If 19:00 today has already passed, the first alarm moves to tomorrow: at 20:15
                // it is set for the next day at 19:00, while at 18:00 it stays today.
                if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
                // An inexact daily repeat lets the system batch the alarm, so it can arrive
                // somewhat after 19:00.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pi);
                askNotifPermission();
                toast("هفكرك كل يوم ٧ بالليل");
            } else {
                am.cancel(pi);
                toast("قفلت التذكير");
            }
        } catch (Throwable t) {
            toast("مش قادر أظبط التذكير");
        }
    }

    private void askNotifPermission() {
        try {
            // Notification permission exists as a runtime request only from API 33. A check result
            // other than PERMISSION_GRANTED triggers the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            }
        } catch (Throwable t) {}
    }

    // -------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // Both timers are closed here because onDestroy is not always reached after onPause.
        trackDrawTime();
        flushRelax();
        // The canvas bitmap is autosaved on every pause, and showDraw reads that file back the
        // next time the view is created.
        if (draw != null) Store.autosave(this, draw.bitmap());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intervals that onPause closed open again: drawing when its page is shown, and
        // listening when applyAudio finds a sound on for this tab.
        if (tab == 1 && drawStart == 0) drawStart = System.currentTimeMillis();
        applyAudio();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound player is released, both timers are recorded, and the ticker is removed so the
        // handler does not run it after the activity is gone.
        if (sound != null) sound.release();
        trackDrawTime();
        flushRelax();
        handler.removeCallbacks(ticker);
    }

    // -------------------------------------------------------------------------
    // مساعدات شكل
    private void detach(View v) {
        // Removes the view from its current parent if it has one, so the same instance can be
        // added to a new page.
        if (v != null && v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
    }

    private View hscroll(View inner) {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The inner row gets WRAP_CONTENT width, so it can be wider than the screen and scroll
        // sideways.
        hs.addView(inner, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return hs;
    }

    private void putScreen(View v) {
        // Puts a built page into content inside a vertical ScrollView. After layout it logs the
        // shell, content and page sizes under the JulioDiag tag.
        content.removeAllViews();
        // MATCH_PARENT heights inside a scroll view are turned into WRAP_CONTENT;
        // fillViewport still stretches short pages to the full height.
        clampHeights(v, "screen");
        ScrollView sv = new ScrollView(this);
        // fillViewport makes a page shorter than the screen stretch to full height.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The logging is posted so it runs after the first layout pass, when getWidth and
        // getHeight hold real sizes. Each caller passes a LinearLayout, so the ViewGroup cast
        // holds.
        sv.post(new Runnable() {
            public void run() {
                View shell = (View) content.getParent();
                Log.i("JulioDiag", "shell " + shell.getWidth() + "x" + shell.getHeight()
                    + " content " + content.getWidth() + "x" + content.getHeight());
                logTree("screen", (ViewGroup) v);
                dumpTree("", v, 0);
            }
        });
    }

    /** Recursively turns MATCH_PARENT heights into WRAP_CONTENT, leaving widths
     *  alone, and logs every change. */
    private void clampHeights(View v, String path) {
        // Plain views have no children, so the recursion stops at them.
        if (!(v instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = vg.getChildAt(i);
            ViewGroup.LayoutParams lpx = c.getLayoutParams();
            if (lpx != null && lpx.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                lpx.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                c.setLayoutParams(lpx);
                Log.i("JulioDiag", "CLAMPED " + path + "/" + i + " "
                    + c.getClass().getSimpleName());
            }
            // Child paths are built from indexes, so a clamped view logs as, for example,
            // screen/2/0, the first child of the page's third child.
            clampHeights(c, path + "/" + i);
        }
    }

    /**
     * Logs one line per view, with its indent shown as dots. Depth 0 is the page, and children are
     * followed only while depth is below 3, so four levels are logged. A depth-2 child has tag
     * .0.1 and logs as "  tree ...0.1 TextView 300x40 lp=-2/-2".
     */
    private void dumpTree(String tag, View v, int depth) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        StringBuilder sb = new StringBuilder("  tree ");
        for (int i = 0; i < depth; i++) sb.append('.');
        sb.append(tag).append(' ').append(v.getClass().getSimpleName())
          .append(' ').append(v.getWidth()).append('x').append(v.getHeight())
          .append(" lp=").append(lp == null ? "null" : lp.width + "/" + lp.height);
        Log.i("JulioDiag", sb.toString());
        if (depth < 3 && v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                dumpTree(tag + "." + i, vg.getChildAt(i), depth + 1);
        }
    }

    /** Logs the size and layout params of a group and of its direct children. */
    private void logTree(String tag, ViewGroup parent) {
        // Everything goes into one log line, with children separated by " | " after the group's
        // own size and its child count n.
        StringBuilder sb = new StringBuilder(tag).append(' ')
            .append(parent.getClass().getSimpleName()).append(' ')
            .append(parent.getWidth()).append('x').append(parent.getHeight())
            .append(" n=").append(parent.getChildCount());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            sb.append(" | ").append(i).append(':').append(c.getClass().getSimpleName())
              .append(' ').append(c.getWidth()).append('x').append(c.getHeight())
              .append(" lp=").append(lp == null ? "null"
              : lp.width + "/" + lp.height);
        }
        Log.i("JulioDiag", sb.toString());
    }

    private void add(LinearLayout parent, View v, int topDp) {
        // Adds the view at full width with wrap-content height and a top margin of topDp converted
        // to pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        parent.addView(v, lp);
    }

    private void add(LinearLayout parent, View v, int topDp, int gravity) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        // Same as the three-argument add, but also sets layout_gravity, which the onboarding card
        // uses to center its children.
        lp.gravity = gravity;
        parent.addView(v, lp);
    }

    private void toast(String s) {
        // Shows a short toast with the given text.
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
