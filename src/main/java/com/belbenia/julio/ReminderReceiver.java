/*
 * Shows the daily reminder notification when a broadcast arrives. The text is the prompt of the
 * day from Store, preceded by the stored name when there is one, and tapping it opens
 * MainActivity. The channel is made first on each call, so the notification still has one if the
 * receiver runs before any other setup.
 */
package com.belbenia.julio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Fires the reminder notification. */
public class ReminderReceiver extends BroadcastReceiver {
    public static final String CHANNEL = "julio_reminder";

    /** Create the notification channel (idempotent; safe to call repeatedly). */
    public static void ensureChannel(Context ctx) {
        // Notification channels exist only from API 26, so older versions skip them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تذكير الرسمة",
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("تذكير مسائي برسمة النهاردة");
            // Creating a channel with an id that already exists is accepted by the system, which
            // is why calling this repeatedly works.
            nm.createNotificationChannel(ch);
        } catch (Throwable t) { /* ignore */ }
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            ensureChannel(ctx);
            String who = Store.name(ctx);
            // With an empty name the message is only the prompt; otherwise it is the name, an
            // Arabic comma and the prompt.
            String msg = (who.length() > 0 ? (who + "، ") : "") + Store.promptOfDay();
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent;
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Only the channel-taking constructor works from API 26 on, so the version picks the
            // constructor.
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, CHANNEL)
                    : new Notification.Builder(ctx);
            // The fixed id 77 passed to notify makes each reminder replace the one before instead
            // of stacking.
            b.setContentTitle("وقت رسمة النهاردة")
                    .setContentText(msg)
                    .setSmallIcon(android.R.drawable.ic_menu_edit)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(77, b.build());
        } catch (Throwable t) { /* never crash the receiver */ }
    }
}
