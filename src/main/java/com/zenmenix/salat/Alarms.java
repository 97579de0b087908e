/*
 * Owns the single pending wake-up ping that is delivered to AlarmReceiver. schedule() registers
 * it, or moves it to a new wall-clock time, and cancel() removes it. Both build their
 * PendingIntent through pi(), so they always address the same alarm.
 */
package com.zenmenix.salat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

// Alarm scheduling. Uses the *AndAllowWhileIdle variants so the ping fires even
// while the device is in Doze. On Android 12+ without exact-alarm permission an
// inexact while-idle alarm is used; if scheduling throws we fall back to set().
public final class Alarms {

    private static final String TAG = "SalatAlarms";
    /**
     * Request code shared by schedule and cancel; changing it would leave any alarm already
     * registered under the old code out of their reach.
     */
    private static final int REQ = 1001;

    private static PendingIntent pi(Context c) {
        // FLAG_UPDATE_CURRENT with a fixed request code means re-scheduling just
        // moves the one pending ping.
        return PendingIntent.getBroadcast(
                c, REQ,
                new Intent(c, AlarmReceiver.class).setAction(SalatService.ACTION_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Schedule (or re-schedule) the single pending ping at absolute wall-clock time. */
    public static void schedule(Context c, long atWallMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long at = atWallMs;
        // Never schedule in the past — clamp to a near future floor.
        if (at < System.currentTimeMillis() + 1000) {
            at = System.currentTimeMillis() + 1000;
        }
        PendingIntent pi = pi(c);
        try {
            // canScheduleExactAlarms exists only from API 31, hence the version check before
            // calling it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            // Fall back to an inexact alarm — still fires, just less precise.
            Log.w(TAG, "exact alarm failed, falling back to inexact", e);
            try { am.set(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignored) {}
        }
    }

    public static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancelling matches on the PendingIntent built by pi, so it removes the ping whatever
        // time it was set for.
        am.cancel(pi(c));
    }
}
