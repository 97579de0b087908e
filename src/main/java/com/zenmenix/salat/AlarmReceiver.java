/*
 * Receives the ping that Alarms schedules and forwards it to SalatService as an ALARM action, but
 * only when Prefs shows playback enabled and not paused. On API 26 and up the service is started
 * as a foreground service.
 */
package com.zenmenix.salat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

// The interval alarm ping. When playback is enabled and not paused, every ping
// hands an ALARM action to the service so it can play.
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "SalatAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both checks read persisted Prefs, so a ping already registered before the user disabled
        // or paused playback is dropped here.
        if (!Prefs.enabled(context)) return;
        if (Prefs.paused(context)) return;
        Intent svc = new Intent(context, SalatService.class)
                .setAction(SalatService.ACTION_ALARM);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception e) {
            // Background service starts can be blocked; arm the next ping one interval on, as the
            // service would, so the reminders go on.
            Log.w(TAG, "could not start service from alarm", e);
            long next = System.currentTimeMillis() + Prefs.interval(context) * 60_000L;
            Prefs.setNextAt(context, next);
            Alarms.schedule(context, next);
        }
    }
}
