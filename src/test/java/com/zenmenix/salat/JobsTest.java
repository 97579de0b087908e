package com.zenmenix.salat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** One test a job of ../shared/JOBS.md, from MainActivity's registered Bridge on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static final long MIN = 60_000L;

    private Application app;
    private MainActivity activity;
    private WebView web;
    private Bridge bridge;
    private ServiceController<SalatService> service;
    private int startId;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the shadow player plays any source as one second of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.setupActivity(MainActivity.class);
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    /** Runs SalatService on the Intent the app sent last, as the system would, and returns the Intent. */
    private Intent runSent() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull("no service start was sent", sent);
        if (service == null) service = Robolectric.buildService(SalatService.class, sent).create();
        service.withIntent(sent).startCommand(0, ++startId);
        return sent;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /** App code reads the real clock, so times are compared to within a second. */
    private static void assertAbout(long expected, long actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 1000);
    }

    /** Moves the saved next fire, as if the clock had run on to {@code msLeft} before it. */
    private void leave(long msLeft) {
        Prefs.setNextAt(app, System.currentTimeMillis() + msLeft);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer lastPlayer() {
        return shadowOf(players.get(players.size() - 1));
    }

    private Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SalatService.NOTIF_ID);
    }

    @Test
    public void job01_openShowsThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("window.Android"));
        }
    }

    @Test
    public void job02_startSavesClampedSettingsAndArmsOneIntervalAhead() {
        long now = System.currentTimeMillis();
        bridge.start(30, 500, 0);
        assertEquals(SalatService.ACTION_START, runSent().getAction());
        assertTrue(Prefs.enabled(app));
        assertEquals(30, Prefs.interval(app));
        assertEquals(300, Prefs.volume(app));
        assertEquals(1, Prefs.repeat(app));
        assertAbout(now + 30 * MIN, Prefs.nextAt(app));
        assertEquals(Prefs.nextAt(app), alarm().triggerAtTime);
        assertEquals(SalatService.NOTIF_ID, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void job03_updateRestartsTheCountdownOrResetsThePausedRemainder() {
        bridge.start(30, 100, 1);
        runSent();
        leave(5 * MIN);
        bridge.update(20, 150, 2);
        runSent();
        assertEquals(150, Prefs.volume(app));
        assertAbout(System.currentTimeMillis() + 20 * MIN, Prefs.nextAt(app));
        assertEquals(Prefs.nextAt(app), alarm().triggerAtTime);

        bridge.pause();
        runSent();
        bridge.update(45, 150, 2);
        runSent();
        assertEquals(45 * MIN, Prefs.remainingMs(app));
        assertNull(alarm());
    }

    @Test
    public void job04_pauseKeepsTheRemainderAndResumeRearmsFromIt() {
        bridge.start(30, 100, 1);
        runSent();
        leave(20 * MIN);
        bridge.pause();
        runSent();
        assertTrue(Prefs.paused(app));
        assertAbout(20 * MIN, Prefs.remainingMs(app));
        assertNull(alarm());

        bridge.resume();
        runSent();
        assertFalse(Prefs.paused(app));
        assertAbout(System.currentTimeMillis() + 20 * MIN, Prefs.nextAt(app));
        assertEquals(Prefs.nextAt(app), alarm().triggerAtTime);
    }

    @Test
    public void job05_stopFromThePageAndFromTheNotification() throws Exception {
        bridge.start(30, 100, 1);
        runSent();
        bridge.stop();
        runSent();
        assertFalse(Prefs.enabled(app));
        assertEquals(0, Prefs.nextAt(app));
        assertNull(alarm());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service = null;
        bridge.start(30, 100, 1);
        runSent();
        Notification.Action stop = shown().actions[0];
        assertEquals(app.getString(R.string.notif_stop_action), stop.title);
        stop.actionIntent.send();
        assertEquals(SalatService.ACTION_STOP, runSent().getAction());
        assertFalse(Prefs.enabled(app));
        assertNull(alarm());
    }

    @Test
    public void job06_playNowPlaysTheRecordingBoostedAndRepeated() throws Exception {
        Prefs.saveConfig(app, 10, 200, 2);
        bridge.playNow();
        runSent();
        ShadowMediaPlayer bundled = lastPlayer();
        assertEquals(State.STARTED, bundled.getState());
        assertEquals(1f, bundled.getLeftVolume(), 0f);
        assertTrue(ShadowLog.getLogsForTag("SalatService").stream().anyMatch(l -> l.msg.contains("LoudnessEnhancer 602")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.STARTED, bundled.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.END, bundled.getState());

        File mine = new File(app.getFilesDir(), "mine.m4a");
        assertTrue(mine.createNewFile());
        Prefs.setRecordingPath(app, mine.getPath());
        bridge.playNow();
        runSent();
        assertEquals(DataSource.toDataSource(mine.getPath()), lastPlayer().getDataSource());
        bridge.stopPlayback();
        runSent();
        assertEquals(State.END, lastPlayer().getState());
    }

    @Test
    public void job07_alarmFirePlaysWhenAllowedAndSkipsOtherwise() throws Exception {
        bridge.start(10, 100, 1);
        runSent();
        alarm().operation.send();
        idle();
        assertEquals(SalatService.ACTION_ALARM, runSent().getAction());
        assertEquals(1, players.size());
        long fired = Prefs.lastFireAt(app);
        assertAbout(System.currentTimeMillis(), fired);
        assertEquals(fired + 10 * MIN, alarm().triggerAtTime);

        Prefs.setSchedule(app, "1;");   // enabled with no window: nothing is allowed
        Prefs.setLastFireAt(app, fired - MIN);
        alarm().operation.send();
        idle();
        runSent();
        assertEquals(1, players.size());
        assertEquals(fired - MIN, Prefs.lastFireAt(app));
        assertAbout(System.currentTimeMillis() + 10 * MIN, alarm().triggerAtTime);

        // The system refuses the service start: the next ping is armed all the same.
        Alarms.cancel(app);
        new AlarmReceiver().onReceive(new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent i) { throw new IllegalStateException("refused"); }
        }, new Intent(SalatService.ACTION_ALARM));
        assertNotNull(alarm());
        assertAbout(System.currentTimeMillis() + 10 * MIN, alarm().triggerAtTime);
        assertEquals(alarm().triggerAtTime, Prefs.nextAt(app));
    }

    @Test
    public void job08_bootRestoresTheServiceOrTheAlarmAlone() {
        Prefs.setEnabled(app, true);
        Prefs.setInterval(app, 15);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        long next = Prefs.nextAt(app);
        assertAbout(System.currentTimeMillis() + 15 * MIN, next);
        assertEquals(SalatService.ACTION_BOOT, runSent().getAction());
        assertEquals(next, alarm().triggerAtTime);

        Alarms.cancel(app);
        Prefs.setPaused(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(next, alarm().triggerAtTime);
    }

    @Test
    public void job09_theSavedScheduleGatesTheNextFire() {
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        String from = String.format("%02d:00", hour);
        String to = String.format("%02d:00", (hour + 1) % 24);
        bridge.setSchedule("{\"enabled\":true,\"windows\":[{\"from\":\"" + from + "\",\"to\":\"" + to
                + "\",\"days\":[]}],\"blocked\":{\"from\":\"\",\"to\":\"\"}}");
        assertEquals("1;" + from + "-" + to + ";", Prefs.schedule(app));

        bridge.start(1, 100, 1);
        runSent();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(Prefs.nextAt(app));
        assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
    }

    @Test
    public void job10_customRecordingIsSetAndCleared() throws Exception {
        bridge.setRecording("/sdcard/mine.m4a", "Mine");
        JSONObject state = new JSONObject(bridge.getState());
        assertEquals("/sdcard/mine.m4a", state.getString("recordingPath"));
        assertEquals("Mine", state.getString("recordingName"));
        bridge.clearRecording();
        assertEquals("", Prefs.recordingPath(app));
        assertEquals("", Prefs.recordingName(app));
    }

    @Test
    public void job11_batteryExemptionDialogOpensTheSystemRequest() {
        assertTrue(bridge.isBatteryOptimized());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertFalse(bridge.isBatteryOptimized());

        bridge.requestIgnoreBatteryOptimizations();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.battery_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.battery_body), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.battery_later), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.battery_allow), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.zenmenix.salat", request.getDataString());
    }

    @Test
    public void job12_notificationPermissionIsAskedFor() {
        bridge.requestNotificationPermission();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void job13_stateAndIdentityForThePage() throws Exception {
        bridge.start(25, 80, 3);
        runSent();
        JSONObject state = new JSONObject(bridge.getState());
        assertTrue(state.getBoolean("enabled"));
        assertEquals(25, state.getInt("intervalMin"));
        assertEquals(80, state.getInt("volume"));
        assertEquals(3, state.getInt("repeat"));
        assertEquals(Prefs.nextAt(app), state.getLong("nextAt"));
        assertEquals(app.getPackageName(), new JSONObject(bridge.appInfo()).getString("package"));
    }

    @Test
    public void job14_notificationTextFollowsTheState() {
        bridge.playNow();
        runSent();
        assertEquals(app.getString(R.string.notif_idle), shown().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("salat_foreground", shown().getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("salat_foreground"));

        bridge.start(30, 150, 1);
        runSent();
        assertEquals("Every 30 min at 150% volume", shown().extras.getString(Notification.EXTRA_TEXT));
        bridge.pause();
        runSent();
        assertEquals(app.getString(R.string.notif_paused), shown().extras.getString(Notification.EXTRA_TEXT));
    }

    // ---- Rules that the service's jobs rest on -------------------------------

    @Test
    public void pauseRemainderIsNeverNegativeAndResumeRestartsAFullInterval() {
        bridge.start(30, 100, 1);
        runSent();
        Prefs.setNextAt(app, System.currentTimeMillis() - MIN);
        bridge.pause();
        runSent();
        assertEquals(0, Prefs.remainingMs(app));
        bridge.resume();
        runSent();
        assertAbout(System.currentTimeMillis() + 30 * MIN, Prefs.nextAt(app));
    }

    @Test
    public void aSecondFireWithinFiveSecondsIsDropped() throws Exception {
        bridge.start(10, 100, 1);
        runSent();
        alarm().operation.send();
        idle();
        runSent();
        Prefs.setLastFireAt(app, System.currentTimeMillis() - 3000);
        alarm().operation.send();
        idle();
        runSent();
        assertEquals(1, players.size());
        Prefs.setLastFireAt(app, System.currentTimeMillis() - 6000);
        alarm().operation.send();
        idle();
        runSent();
        assertEquals(2, players.size());
    }
}
