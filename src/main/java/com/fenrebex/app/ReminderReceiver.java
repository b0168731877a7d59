/*
 * Turns an alarm broadcast into at most one notification, choosing the path by the "kind" extra. A
 * missing kind takes the legacy due-count path, "comeback" takes a preference-gated inactivity
 * check, and any other kind builds a titled reminder from extras. Every path that posts goes
 * through post, which opens MainActivity at an optional path when tapped. Rescheduling follows
 * dispatch whatever happened, because the try swallows failures.
 */
package com.fenrebex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import java.util.Calendar;

/**
 * Handles scheduled reminders: flashcards due, generic titled reminders, and the
 * "we miss you" comeback nudge. Reads settings from SharedPreferences("echo"),
 * posts into the "echo-alerts" channel, then re-arms the reminders.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Failures are caught here so control always reaches the rescheduling call below.
        try {
            String kind = intent != null ? intent.getStringExtra("kind") : null;
            // A null intent also lands here, and legacyFlashcards treats it as zero due, so
            // nothing is posted.
            if (kind == null) { legacyFlashcards(ctx, intent); }
            else if ("comeback".equals(kind)) { comeback(ctx); }
            else {
                String title = intent.getStringExtra("title");
                String text  = intent.getStringExtra("text");
                // 7002 is the fallback id, so untagged reminders replace each other rather than
                // stacking.
                int nid = intent.getIntExtra("nid", 7002);
                String path = intent.getStringExtra("open_path");
                // If title or text is missing, nothing is posted, but reminders are still
                // re-armed.
                if (title != null && text != null) post(ctx, title, text, nid, path);
            }
        } catch (Exception ignore) { }
        // Re-arm the reminders
        MainActivity.scheduleReminders(ctx);
    }

    /** Backward-compat: old "due" extra (number of flashcards due). */
    private void legacyFlashcards(Context ctx, Intent intent) {
        int due = intent != null ? intent.getIntExtra("due", 0) : 0;
        if (due > 0) {
            // For example, due=1 gives "1 flashcard", and due=3 gives "3 flashcards".
            String body = "You have " + due + " flashcard" + (due == 1 ? "" : "s")
                    + " due. A few minutes now keeps your streak alive.";
            post(ctx, "Flashcards due", body, 7001, "/flashcards");
        }
    }

    private void comeback(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("echo", Context.MODE_PRIVATE);
        if (!p.getBoolean("rem_enabled", false)) return;
        if (!p.getBoolean("rem_pref_comeback", true)) return;
        int due = p.getInt("rem_due", 0);
        long last = p.getLong("last_open", 0L);
        // No cards due, or no recorded open time, means there is nothing to nudge about.
        if (due <= 0 || last <= 0L) return;
        // Whole local days since last_open
        Calendar lc = Calendar.getInstance();
        lc.setTimeInMillis(last);
        lc.set(Calendar.HOUR_OF_DAY, 0); lc.set(Calendar.MINUTE, 0); lc.set(Calendar.SECOND, 0); lc.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0); now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0);
        // Both times are midnights, so rounding absorbs 23- or 25-hour daylight-saving days. For
        // example, a last open on Monday 22:00 checked on Thursday 08:00 gives 3 days, which
        // posts.
        long days = Math.round((now.getTimeInMillis() - lc.getTimeInMillis()) / 86400000.0);
        if (days >= 3) {
            String body = due + " flashcard" + (due == 1 ? " is" : "s are") + " waiting for you. Today's a good day to restart.";
            post(ctx, "We miss you", body, 7004, "/flashcards");
        }
    }

    private void post(Context ctx, String title, String text, int nid, String openPath) {
        try {
            Intent open = new Intent(ctx, MainActivity.class);
            if (openPath != null) open.putExtra("open_path", openPath);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using nid as the request code keeps each notification's PendingIntent distinct.
            // FLAG_UPDATE_CURRENT refreshes its open_path extra.
            PendingIntent pi = PendingIntent.getActivity(ctx, nid, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The channel-taking constructor exists only from API 26.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, "echo-alerts")
                    : new Notification.Builder(ctx);
            b.setSmallIcon(ctx.getApplicationInfo().icon)
             .setContentTitle(title)
             .setContentText(text)
             .setAutoCancel(true)
             .setContentIntent(pi);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifying with an existing nid replaces that earlier notification.
            if (nm != null) nm.notify(nid, b.build());
        } catch (Exception ignore) { }
    }
}
