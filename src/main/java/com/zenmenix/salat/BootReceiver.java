/*
 * Restores the reminder after a reboot. It reads the saved next-play time, replaces it when
 * unusable and writes it back. It then starts SalatService with a BOOT action, or registers the
 * alarm directly through Alarms.schedule when paused or when the start throws.
 */
package com.zenmenix.salat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

// Runs at boot. Resumes the schedule from the saved wall-clock next-play target,
// gated on Prefs.enabled(), so it's a no-op whenever playback is off. Alarms do
// not survive a reboot, so they are re-registered here when the service can't
// be started.
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "SalatBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The only gate is the playback switch (Prefs.enabled).
        if (!Prefs.enabled(context)) return;

        // With the default interval of 10 minutes this is 600000 ms.
        long intervalMs = Prefs.interval(context) * 60_000L;
        long next = Prefs.nextAt(context);
        // The 5-second margin treats a target that has passed or is about to pass as stale; e.g. a
        // nextAt of 0, meaning never saved, becomes now + intervalMs.
        if (next < System.currentTimeMillis() + 5000) {
            // No usable saved target — anchor a fresh interval from now.
            next = System.currentTimeMillis() + intervalMs;
        }
        // Written back even when unchanged, so a freshly anchored target is stored for later
        // reads.
        Prefs.setNextAt(context, next);

        // The service is only started when the schedule isn't paused; otherwise
        // (or if the start is blocked) just the alarm is registered.
        boolean started = false;
        if (!Prefs.paused(context)) {
            Intent svc = new Intent(context, SalatService.class)
                    .setAction(SalatService.ACTION_BOOT);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svc);
                } else {
                    context.startService(svc);
                }
                started = true;
            } catch (Exception e) {
                // Foreground-service starts from the background may be blocked;
                // fall back to the bare alarm below.
                Log.w(TAG, "service start blocked at boot, scheduling alarm only", e);
            }
        }
        if (!started) {
            Alarms.schedule(context, next);
        }
    }
}
