/*
 * Hosts the web app in a full-screen WebView and manages reminder alarms that are delivered as
 * broadcasts to ReminderReceiver. Page script reaches the app through the Bridge object exposed as
 * "Echo": it stores reminder settings in the "echo" preferences or books one-off alarms. Every
 * resume records the open time and re-arms or cancels the daily comeback alarm from the stored
 * "rem_enabled" flag. All alarms go through alarm(), so an alarm booked again with the same
 * request code replaces the earlier one.
 */
package com.fenrebex.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the web app and arms the daily comeback check. */
public class MainActivity extends Activity {

    public static final String WEB_APP_URL = "https://YOUR_WEB_APP_HOST"; // placeholder

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("echo-alerts", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 1);
        // The WebView must exist before onNewIntent runs below, because that method loads the URL
        // into it.
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "Echo");
        setContentView(web);
        // Sends the launch intent through the same path as later intents, so the first page load
        // also honours "open_path".
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String path = intent.getStringExtra("open_path");
        // The path is appended directly, so it must start with "/"; for example "/flashcards"
        // loads WEB_APP_URL + "/flashcards", and a missing extra loads the root.
        web.loadUrl(WEB_APP_URL + (path != null ? path : "/"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so "last_open" always holds the time the app was last in the
        // foreground.
        getSharedPreferences("echo", MODE_PRIVATE).edit().putLong("last_open", System.currentTimeMillis()).apply();
        scheduleReminders(this);
    }

    /**
     * Needs only a Context, and the intent is identical on each call, so repeated calls resolve to
     * one PendingIntent: set() moves the single alarm to a day after now, and cancel() can find
     * it.
     */
    public static void scheduleReminders(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        PendingIntent check = alarm(ctx, 7004, new Intent().putExtra("kind", "comeback"));
        if (ctx.getSharedPreferences("echo", MODE_PRIVATE).getBoolean("rem_enabled", false)) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, check);
        } else {
            am.cancel(check);
        }
    }

    static PendingIntent alarm(Context ctx, int code, Intent extras) {
        // Extras do not count toward PendingIntent identity, so FLAG_UPDATE_CURRENT gives a
        // matching request code the newer extras. FLAG_IMMUTABLE supplies the mutability flag that
        // recent Android versions require.
        return PendingIntent.getBroadcast(ctx, code, extras.setClass(ctx, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    class Bridge {
        @JavascriptInterface
        public void setReminders(boolean enabled, boolean comeback, int due) {
            getSharedPreferences("echo", MODE_PRIVATE).edit().putBoolean("rem_enabled", enabled)
                    .putBoolean("rem_pref_comeback", comeback).putInt("rem_due", due).apply();
            scheduleReminders(MainActivity.this);
        }

        @JavascriptInterface
        public void remind(String kind, String title, String text, int nid, String path, long at) {
            // The nid serves as both request code and "nid" extra, so a second remind with the
            // same nid replaces the pending alarm. `at` is wall-clock epoch milliseconds.
            getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, at, alarm(MainActivity.this, nid,
                    new Intent().putExtra("kind", kind).putExtra("title", title).putExtra("text", text)
                            .putExtra("nid", nid).putExtra("open_path", path)));
        }
    }
}
