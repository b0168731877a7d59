/*
 * Robolectric tests that drive ReminderReceiver with direct broadcasts and MainActivity through a
 * real launch and its "Echo" bridge. Every helper shares one application context, its notification
 * manager, a shadowed AlarmManager and a "now" captured when the test instance is built. send()
 * and fireAlarms() idle the main looper, so receivers have run before any assertion. posted()
 * cancels the notification it reads, so a later check for the same id reports "none" unless
 * something posts it again.
 */
package com.fenrebex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), equal to AlarmManager.INTERVAL_DAY.
     */
    static final long DAY = 86400000L;
    final Context ctx = RuntimeEnvironment.getApplication();
    final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    final ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
    final long now = System.currentTimeMillis();

    void send(Intent extras) {
        ctx.sendBroadcast(extras.setClass(ctx, ReminderReceiver.class));
        // Idling the main looper delivers the queued broadcast to the receiver before send()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fireAlarms() {
        for (var a : alarms.getScheduledAlarms()) alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title|text|open_path of notification id, or "none"; clears it. */
    String posted(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        nm.cancel(id);
        // The open path comes from the notification's content intent, the intent that would reopen
        // the app.
        return n == null ? "none" : n.extras.get("android.title") + "|" + n.extras.get("android.text") + "|"
            + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_path");
    }

    String comeback(boolean enabled, boolean optedIn, int due, long lastOpen) {
        // commit() writes the values synchronously, so the receiver reads them when the broadcast
        // below arrives.
        ctx.getSharedPreferences("echo", 0).edit().putBoolean("rem_enabled", enabled)
            .putBoolean("rem_pref_comeback", optedIn).putInt("rem_due", due).putLong("last_open", lastOpen).commit();
        send(new Intent().putExtra("kind", "comeback"));
        // The comeback notification is expected under id 7004, the same number scheduleReminders
        // uses as its alarm request code.
        return posted(7004);
    }

    MainActivity launch(String openPath) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup() runs create, start and resume, so launching also writes "last_open" and re-arms
        // the comeback alarm.
        return Robolectric.buildActivity(MainActivity.class, launch.putExtra("open_path", openPath)).setup().get();
    }

    MainActivity.Bridge page(MainActivity app) {
        // Returns the same object that onCreate registered under "Echo", which is what page script
        // would call.
        return (MainActivity.Bridge) shadowOf(app.web).getJavascriptInterface("Echo");
    }

    @Test
    public void dueCountPostsFlashcardsDue() {
        // A broadcast with only a "due" extra is expected to post the flashcards notification
        // under id 7001.
        send(new Intent().putExtra("due", 1));
        assertEquals("Flashcards due|You have 1 flashcard due. A few minutes now keeps your streak alive.|/flashcards",
            posted(7001));
        send(new Intent().putExtra("due", 3));
        // The title "Flashcards due" is 14 characters and the "|" sits at index 14, so the text
        // starts at 15; "You have 3 flashcards due." is 26 characters, ending at 41.
        assertEquals("You have 3 flashcards due.", posted(7001).substring(15, 41));
        send(new Intent().putExtra("due", 0));
        assertEquals("none", posted(7001));
    }

    @Test
    public void comebackNudgesOnlyWhenEnabledOptedInDueAndAwayAndEveryBroadcastRearmsIt() {
        long away = now - 3 * DAY;
        assertEquals("We miss you|5 flashcards are waiting for you. Today's a good day to restart.|/flashcards",
            comeback(true, true, 5, away));
        // Being opted out, having zero cards due, or having been away only two days (away + DAY)
        // each suppress the nudge.
        assertEquals("none", comeback(true, false, 5, away));
        assertEquals("none", comeback(true, true, 0, away));
        assertEquals("none", comeback(true, true, 5, away + DAY));
        // Four broadcasts leave one alarm, so each re-arm replaces the last; the next assertion
        // allows one minute of drift from now + DAY.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 60000);
        assertEquals("none", comeback(false, true, 5, away));
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void launchLoadsTheWebAppAtTheOpenPath() {
        MainActivity app = launch("/flashcards");
        assertEquals(MainActivity.WEB_APP_URL + "/flashcards", shadowOf(app.web).getLastLoadedUrl());
        // An empty intent has no "open_path", so the root "/" loads.
        app.onNewIntent(new Intent());
        assertEquals(MainActivity.WEB_APP_URL + "/", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void setRemindersArmsTheComebackCheckWithTheReceiversSettings() {
        MainActivity.Bridge page = page(launch(null));
        page.setReminders(true, true, 5);
        // Written after launch, because the launch's onResume had just recorded the current time
        // as "last_open".
        ctx.getSharedPreferences("echo", 0).edit().putLong("last_open", now - 3 * DAY).commit();
        fireAlarms();
        // "We miss you" (11) + "|" (1) + "5 flashcards" (12) gives the first 24 characters.
        assertEquals("We miss you|5 flashcards", posted(7004).substring(0, 24));
        page.setReminders(false, true, 5);
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void remindArmsOneAlarmPerNidThatPostsItsTitledReminderOnlyWithTitleAndText() {
        MainActivity.Bridge page = page(launch(null));
        page.remind("study", "Old", "Old", 42, "/old", now + DAY);
        // Same nid 42, so this call replaces the first alarm and its extras.
        page.remind("study", "Study", "Deck 3", 42, "/decks/3", now + DAY);
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAlarms();
        assertEquals("Study|Deck 3|/decks/3", posted(42));
        // A null text is expected to post nothing, even though the alarm fires.
        page.remind("study", "Study", null, 42, "/decks/3", now);
        fireAlarms();
        assertEquals("none", posted(42));
    }
}
