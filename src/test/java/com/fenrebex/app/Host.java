/* Host example: Robolectric stands in for the device; inputs in README. */
package com.fenrebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.notification.StatusBarNotification;
import org.junit.Test;

/**
 * Reuses AppTest's fields and helpers, driven by system properties; each step runs only when its
 * property is given.
 */
public class Host extends AppTest {
    @Test
    public void run() {
        MainActivity app = launch(System.getProperty("open_path"));
        System.out.println("loaded " + shadowOf(app.web).getLastLoadedUrl());
        // Expects "enabled,comeback,due", for example "true,true,5"; any other field count,
        // including an absent property, skips the call.
        String[] s = System.getProperty("setReminders", "").split(",");
        if (s.length == 3) page(app).setReminders(Boolean.parseBoolean(s[0]), Boolean.parseBoolean(s[1]), Integer.parseInt(s[2]));
        // Expects six "|"-separated fields, kind|title|text|nid|path|at.
        String[] r = System.getProperty("remind", "").split("\\|");
        if (r.length == 6) page(app).remind(r[0], r[1], r[2], Integer.parseInt(r[3]), r[4], Long.parseLong(r[5]));
        if (Long.getLong("away") != null) {
            // "away" is in days; after "last_open" is backdated, every scheduled alarm is fired.
            ctx.getSharedPreferences("echo", 0).edit().putLong("last_open", now - Long.getLong("away") * DAY).commit();
            fireAlarms();
        }
        if (System.getProperty("extras") != null) {
            Intent alarm = new Intent();
            for (String kv : System.getProperty("extras").split(",")) {
                // Each pair must contain "="; limit 2 keeps any further "=" in the value.
                String k = kv.split("=", 2)[0], v = kv.split("=", 2)[1];
                // Whole-number values become int extras, as "due" does in the tests, for example
                // "due=3".
                if (v.matches("-?\\d+")) alarm.putExtra(k, Integer.parseInt(v)); else alarm.putExtra(k, v);
            }
            send(alarm);
        }
        // posted() clears each notification as it is printed.
        for (StatusBarNotification n : nm.getActiveNotifications()) System.out.println(n.getId() + " " + posted(n.getId()));
        for (var a : alarms.getScheduledAlarms())
            System.out.println("alarm at " + a.getTriggerAtMs() + " " + shadowOf(a.operation).getSavedIntent().getExtras());
    }
}
