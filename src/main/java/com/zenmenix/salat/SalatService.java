/*
 * Runs a foreground service that plays a voice recording at a repeating interval and keeps that
 * timing across pauses, reboots and task removal. Each command in onStartCommand edits the
 * enabled, paused, nextAt and remainingMs values in Prefs. Then reschedule points a main-thread
 * handler callback and an Alarms entry at the same nextAt. Whichever arrives first runs fireNow,
 * which plays through playRecording and moves nextAt forward by the interval, adjusted by Sched to
 * the next minute the stored schedule allows. Playback holds the player, its loudness effect and a
 * partial wake lock together, and stopPlayback releases all three.
 */
package com.zenmenix.salat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.TimeZone;

/**
 * Keeps the repeating salat schedule: a handler callback and a system alarm both target
 * Prefs.nextAt. When it fires, the service plays the recording (a custom file if one is set,
 * otherwise res/raw/salat_welcome) and arms the next fire one interval later.
 * PLAY_NOW plays once without touching the schedule.
 */
public class SalatService extends Service {

    public static final String ACTION_START    = "com.zenmenix.salat.START";
    public static final String ACTION_UPDATE   = "com.zenmenix.salat.UPDATE";   // prefs changed (interval/volume)
    public static final String ACTION_STOP     = "com.zenmenix.salat.STOP";
    public static final String ACTION_PAUSE    = "com.zenmenix.salat.PAUSE";
    public static final String ACTION_RESUME   = "com.zenmenix.salat.RESUME";
    public static final String ACTION_ALARM    = "com.zenmenix.salat.ALARM";    // exact alarm fired
    public static final String ACTION_PLAY_NOW = "com.zenmenix.salat.PLAY_NOW";
    public static final String ACTION_STOP_PLAYBACK = "com.zenmenix.salat.STOP_PLAYBACK";
    public static final String ACTION_BOOT     = "com.zenmenix.salat.BOOT";

    /**
     * Optional extras. When one is absent, onStartCommand falls back to the stored Prefs value,
     * and only ACTION_START and ACTION_UPDATE persist what was read.
     */
    public static final String EXTRA_INTERVAL  = "intervalMin";
    public static final String EXTRA_VOLUME    = "volume";
    public static final String EXTRA_REPEAT    = "repeat";

    public static final String CHANNEL_ID = "salat_foreground";
    public static final int NOTIF_ID = 4711;

    private static final String TAG = "SalatService";

    /**
     * Bound to the main looper, so fireRunnable runs on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private LoudnessEnhancer enhancer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Plays left in the current run. It is set from Prefs.repeat clamped to 1..10 and decremented
     * by the completion listener.
     */
    private int repsLeft = 0;

    // In-process fire; the alarm set through Alarms.schedule targets the same time as a backup.
    private final Runnable fireRunnable  = new Runnable() { public void run() { fireNow(); } };

    /**
     * Static so it can be called with any Context. It does nothing below Android O, and it creates
     * the low-importance, silent, badge-less channel only when that channel does not exist yet, so
     * repeat calls are no-ops.
     */
    public static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(ctx.getString(R.string.channel_desc));
            ch.setShowBadge(false);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * The channel has to exist before onStartCommand posts the foreground notification on it.
     */
    @Override public void onCreate() { super.onCreate(); createChannel(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or a missing action becomes the empty string,
        // which falls through to the final armed-or-stop branch.
        String action = (intent != null && intent.getAction() != null) ? intent.getAction() : "";

        // Promote to foreground on every start command.
        startForegroundCompat(buildNotification());

        // Extras override the stored config only for this command; non-config actions read them
        // but never save them.
        int interval = intent != null ? intent.getIntExtra(EXTRA_INTERVAL, Prefs.interval(this)) : Prefs.interval(this);
        int volume   = intent != null ? intent.getIntExtra(EXTRA_VOLUME, Prefs.volume(this))    : Prefs.volume(this);
        int repeat   = intent != null ? intent.getIntExtra(EXTRA_REPEAT, Prefs.repeat(this))    : Prefs.repeat(this);

        // START clears any paused remainder and arms the first fire one full interval from now.
        // For example, at 10:00 with a 30-minute interval nextAt becomes 10:30, or the first later
        // minute the schedule allows.
        if (ACTION_START.equals(action)) {
            Prefs.saveConfig(this, interval, volume, repeat);
            Prefs.setEnabled(this, true);
            Prefs.setPaused(this, false);
            Prefs.setRemainingMs(this, 0);
            // The 60000L literal keeps the minute-to-millisecond product in long arithmetic; for
            // example, 30 minutes gives 1800000 ms.
            long next = System.currentTimeMillis() + Prefs.interval(this) * 60000L;
            Prefs.setNextAt(this, nextFire(next));
            reschedule();
        } else if (ACTION_UPDATE.equals(action)) {
            Prefs.saveConfig(this, interval, volume, repeat);
            // While running, the countdown restarts from now, so the old nextAt is dropped rather
            // than shortened. While paused, the saved remainder becomes one full new interval,
            // which is applied on resume.
            if (Prefs.enabled(this) && !Prefs.paused(this)) {
                // restart the interval from now with the new settings
                long next = System.currentTimeMillis() + Prefs.interval(this) * 60000L;
                Prefs.setNextAt(this, nextFire(next));
                reschedule();
            } else if (Prefs.paused(this)) {
                Prefs.setRemainingMs(this, Prefs.interval(this) * 60000L);
            }
            // Applies a changed volume to a recording that is already playing.
            if (player != null) { setPlayerVolume(); }
        } else if (ACTION_RESUME.equals(action)) {
            if (Prefs.enabled(this)) {
                Prefs.setPaused(this, false);
                long rem = Prefs.remainingMs(this);
                // A remainder under one second, including the zero left by START or STOP, restarts
                // a full interval instead of firing almost at once.
                if (rem < 1000) rem = Prefs.interval(this) * 60000L;
                // For example, paused with 600000 ms left and resumed at 11:00, nextAt becomes
                // 11:10, subject to the schedule.
                Prefs.setNextAt(this, nextFire(System.currentTimeMillis() + rem));
                Prefs.setRemainingMs(this, 0);
                reschedule();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (Prefs.enabled(this)) {
                Prefs.setPaused(this, true);
                long nextAt = Prefs.nextAt(this);
                long now = System.currentTimeMillis();
                // Saves the time still owed, never negative; for example, nextAt 10:30 and now
                // 10:20 stores 600000. Both the handler callback and the alarm are then removed,
                // so nothing fires while paused.
                Prefs.setRemainingMs(this, Math.max(0, nextAt - now));
                handler.removeCallbacks(fireRunnable);
                Alarms.cancel(this);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Clears all schedule state, so a later command with an unknown action finds the
            // service disabled and stops it.
            stopPlayback();
            Prefs.setEnabled(this, false);
            Prefs.setPaused(this, false);
            Prefs.setNextAt(this, 0);
            Prefs.setRemainingMs(this, 0);
            handler.removeCallbacks(fireRunnable);
            Alarms.cancel(this);
            // Removes the ongoing notification before stopping. START_NOT_STICKY asks the system
            // not to recreate the service.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        } else if (ACTION_STOP_PLAYBACK.equals(action)) {
            stopPlayback();
        } else if (ACTION_PLAY_NOW.equals(action)) {
            // Play once; the schedule is left unchanged.
            playRecording();
        } else if (ACTION_ALARM.equals(action)) {
            // fireNow re-checks enabled, paused and the 5-second guard itself, so a stale alarm
            // arriving after STOP or PAUSE does nothing.
            fireNow();
        } else if (ACTION_BOOT.equals(action)) {
            if (Prefs.enabled(this) && !Prefs.paused(this)) {
                // A stored time that is already past, or less than 5 s away, is replaced by a full
                // interval from now. A nextAt further ahead is kept as stored.
                if (Prefs.nextAt(this) < System.currentTimeMillis() + 5_000) {
                    long next = System.currentTimeMillis() + Prefs.interval(this) * 60000L;
                    Prefs.setNextAt(this, nextFire(next));
                }
                reschedule();
            }
        } else if (Prefs.enabled(this) && !Prefs.paused(this)) {
            // unknown action but we're armed: make sure an alarm exists
            if (Prefs.nextAt(this) <= System.currentTimeMillis()) {
                // Unlike BOOT, only a time at or before now is replaced, so a pending nextAt
                // survives unchanged.
                long next = System.currentTimeMillis() + Prefs.interval(this) * 60000L;
                Prefs.setNextAt(this, nextFire(next));
            }
            reschedule();
        } else {
            // The service is not armed and no known action arrived, so there is nothing to keep
            // alive.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every branch that keeps running reaches this, so the notification text follows the new
        // enabled or paused state.
        refreshNotification();
        return START_STICKY;
    }

    /**
     * Declares media playback as the foreground type on Android Q and later. A failure is only
     * logged, so the command still runs.
     */
    private void startForegroundCompat(Notification n) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, n);
        } catch (Exception e) {
            Log.w(TAG, "startForeground failed", e);
        }
    }

    /** Point the handler callback and the pending alarm at the current Prefs.nextAt, and re-render the ongoing notification. */
    private void reschedule() {
        // Removing first keeps at most one pending handler callback.
        handler.removeCallbacks(fireRunnable);
        long t = Prefs.nextAt(this);
        long delay = t - System.currentTimeMillis();
        // An overdue nextAt is clamped to zero delay, so it fires on the next pass of the looper.
        if (delay < 0) delay = 0;
        handler.postDelayed(fireRunnable, delay);
        // Alarms gets the same absolute time. fireNow's 5-second guard drops whichever of the two
        // arrives second.
        Alarms.schedule(this, t);
        refreshNotification();
    }

    /**
     * Gated in the device's default time zone, so schedule windows follow local wall-clock time.
     * The candidate comes back unchanged when it is already allowed.
     */
    private long nextFire(long candidateMs) {
        return Sched.nextAllowed(Prefs.schedule(this), candidateMs, TimeZone.getDefault());
    }

    /** Alarm or handler fired: arm the next fire, play if the schedule allows it now, and reschedule. */
    private void fireNow() {
        if (!Prefs.enabled(this) || Prefs.paused(this)) return;
        long now = System.currentTimeMillis();
        // Ignore a second fire within 5 seconds of the last one (alarm and handler can both arrive).
        if (now - Prefs.lastFireAt(this) < 5_000) return;
        // Outside the schedule, nextAt still moves on and lastFireAt is left alone, so the skipped
        // slot does not block the next real fire.
        if (!Sched.allowed(Prefs.schedule(this), now, TimeZone.getDefault())) {
            Prefs.setNextAt(this, nextFire(now + Prefs.interval(this) * 60000L));
            reschedule();
            return;
        }
        // Recorded before playing, so a fire within 5 s of this one is ignored even if playback
        // fails.
        Prefs.setLastFireAt(this, now);
        // The next slot counts from this fire, not from the old nextAt, so a late fire shifts
        // every later one.
        Prefs.setNextAt(this, nextFire(now + Prefs.interval(this) * 60000L));
        playRecording();
        reschedule();
    }

    /** Apply volume. 0–100% scales the player volume; above 100% a LoudnessEnhancer boost
        is added on top of full player volume. */
    private void setPlayerVolume() {
        if (player == null) return;
        // The stored volume is clamped to 0..300. For example, 60 gives player volume 0.6 and no
        // boost, while 150 gives full player volume plus the enhancer boost.
        int percent = Math.max(0, Math.min(300, Prefs.volume(this)));
        float g = Math.min(1f, percent / 100f);
        // An exception from setVolume is swallowed so the boost is still applied.
        try { player.setVolume(g, g); } catch (Exception ignored) {}
        applyLoudness(percent);
    }

    /** Above 100% the boost is 20·log10(percent/100) dB, given in millibels and capped at
        MAX_SAFE_GAIN_MB. At or below 100% the enhancer is disabled. */
    private static final int MAX_SAFE_GAIN_MB = 1200;   // ~+12 dB
    private void applyLoudness(int percent) {
        try {
            if (player == null) return;
            if (enhancer == null) {
                // Created lazily on the current player's audio session. stopPlayback releases and
                // nulls it, so each new player gets its own.
                enhancer = new LoudnessEnhancer(player.getAudioSessionId());
            }
            if (percent > 100) {
                // 20·log10 in dB becomes 2000·log10 in millibels. For example, 200% gives
                // round(2000·0.30103) = 602 mB and 300% gives 954 mB.
                int gain   = (int) Math.round(Math.log10(percent / 100.0) * 2000.0);
                if (gain > MAX_SAFE_GAIN_MB) gain = MAX_SAFE_GAIN_MB;
                enhancer.setTargetGain(gain);
                enhancer.setEnabled(true);
                // Logs the gain the effect reports next to the one requested.
                Log.i(TAG, "volume " + percent + "% -> LoudnessEnhancer "
                        + enhancer.getTargetGain() + " mB (asked " + gain + ")");
            } else {
                enhancer.setEnabled(false);
            }
        } catch (Throwable t) {
            // The audio effect may be unavailable; fall back to plain player volume.
            Log.w(TAG, "LoudnessEnhancer unavailable, plain volume only", t);
            try {
                // Disabling is guarded too, since the effect may already be unusable.
                if (enhancer != null) enhancer.setEnabled(false);
            } catch (Throwable ignored) {}
        }
    }

    private void playRecording() {
        // Releases any previous player, effect and wake lock, so only one recording plays at a
        // time.
        stopPlayback();
        // For example, repeat 3 plays three times: the listener takes repsLeft 3→2→1 with
        // restarts, then 0 stops playback.
        repsLeft = Math.max(1, Math.min(10, Prefs.repeat(this)));
        // The 2-minute timeout frees the lock even if stopPlayback is never reached; each new play
        // re-arms it.
        acquireWakeLock(120_000L);   // screen off: keep CPU awake for the play
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            String override = Prefs.recordingPath(this);
            // A custom path is used only when it is set, non-empty and the file exists; otherwise
            // the bundled resource plays.
            if (override != null && !override.isEmpty() && new File(override).exists()) {
                player.setDataSource(override);
            } else {
                // Built-in recording bundled in the APK
                AssetFileDescriptor afd =
                        getResources().openRawResourceFd(R.raw.salat_welcome);
                if (afd == null) throw new IllegalStateException("missing recording");
                // The resource is a slice of the APK, so its offset and length must be given. The
                // descriptor is closed once the player has its data source, or has refused it.
                try { player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
                finally { afd.close(); }
            }
            // Volume and the enhancer are set before prepare, once the player and its audio
            // session exist.
            setPlayerVolume();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    repsLeft--;
                    if (repsLeft > 0) {
                        // A failed restart ends the run and frees the player and the wake lock.
                        try { mp.seekTo(0); mp.start(); } catch (Exception e) { stopPlayback(); }
                    } else {
                        stopPlayback();
                    }
                }
            });
            // prepare is synchronous, so start can follow directly.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Any setup failure releases whatever was partly built.
            Log.w(TAG, "playback failed", e);
            stopPlayback();
        }
    }

    private void stopPlayback() {
        // Each release step has its own try, so one failure does not skip the rest. Nulling the
        // fields makes later calls no-ops.
        if (enhancer != null) { try { enhancer.release(); } catch (Exception ignored) {} enhancer = null; }
        if (player != null) {
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        // Ends the wake lock as soon as the last repetition finishes, rather than waiting for the
        // timeout.
        releaseWakeLock();
    }

    private void acquireWakeLock(long timeoutMs) {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "salat:playback");
                // Not reference-counted, so repeated acquire calls only reset the timeout and one
                // release frees the lock.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(timeoutMs);
        } catch (Exception ignored) {}
    }

    private void releaseWakeLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
    }

    /* ----------------------------- notification ----------------------------- */

    private Notification buildNotification() {
        // The text follows the state: idle when disabled, paused when paused, otherwise running
        // with the interval and volume filled into the format string.
        boolean enabled = Prefs.enabled(this);
        boolean paused  = Prefs.paused(this);
        String text;
        if (!enabled)      text = getString(R.string.notif_idle);
        else if (paused)   text = getString(R.string.notif_paused);
        else               text = getString(R.string.notif_running, Prefs.interval(this), Prefs.volume(this));

        // The two PendingIntents use different request codes. FLAG_UPDATE_CURRENT updates the
        // existing ones on each rebuild.
        PendingIntent open = PendingIntent.getActivity(this, 11,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Stop action shown on the ongoing notification.
        PendingIntent stop = PendingIntent.getService(this, 12,
                new Intent(this, SalatService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_salat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_LOW)
                .addAction(R.drawable.ic_stat_salat, getString(R.string.notif_stop_action), stop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) b.setColor(0xFFC9A44C);
        return b.build();
    }

    /**
     * Posting again under NOTIF_ID replaces the foreground notification in place; failures are
     * ignored.
     */
    private void refreshNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception ignored) {}
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // keep running; make sure the pending alarm stays registered with the system
        if (Prefs.enabled(this) && !Prefs.paused(this)) {
            long t = Prefs.nextAt(this);
            // Only a set nextAt is registered again; STOP stores 0.
            if (t > 0) Alarms.schedule(this, t);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        // The callback is removed so it cannot fire into a destroyed service, and playback and the
        // wake lock are released with it.
        handler.removeCallbacks(fireRunnable);
        stopPlayback();
        super.onDestroy();
    }

    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
