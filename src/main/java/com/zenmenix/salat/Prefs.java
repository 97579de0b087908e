/*
 * Wraps one private SharedPreferences file with typed getters and setters, one key per value, each
 * getter returning a default when its key is absent. Numeric settings are clamped on write through
 * clamp. Null strings are stored as empty strings, so values written through these setters are
 * never null. Every write uses apply().
 */
package com.zenmenix.salat;

import android.content.Context;
import android.content.SharedPreferences;

// Single store for all reminder state, persisted so it survives the process
// being killed and is readable from BootReceiver. Times are wall-clock epoch
// millis.
public final class Prefs {

    private static final String NAME = "salat_native";

    /**
     * Public so callers can read or batch their own edits; such edits bypass the clamping below.
     */
    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ---- Reads -------------------------------------------------------------

    public static boolean enabled(Context c)  { return sp(c).getBoolean("enabled", false); }
    public static boolean paused(Context c)   { return sp(c).getBoolean("paused", false); }

    /**
     * Defaults when nothing is saved are a 10-minute interval, volume 100 and one repeat. The
     * nextAt default of 0 lies in the past, which BootReceiver treats as no saved target.
     */
    public static int interval(Context c)     { return sp(c).getInt("intervalMin", 10); }
    public static int volume(Context c)       { return sp(c).getInt("volume", 100); }
    public static int repeat(Context c)       { return sp(c).getInt("repeat", 1); }
    public static long nextAt(Context c)      { return sp(c).getLong("nextAt", 0L); }
    public static long lastFireAt(Context c)  { return sp(c).getLong("lastFireAt", 0L); }
    public static long remainingMs(Context c) { return sp(c).getLong("remainingMs", 0L); }
    public static int firesToday(Context c)   { return sp(c).getInt("firesToday", 0); }
    public static String schedule(Context c)  { return sp(c).getString("schedule", ""); }
    public static String recordingPath(Context c) { return sp(c).getString("recordingPath", ""); }
    public static String recordingName(Context c) { return sp(c).getString("recordingName", ""); }

    // ---- Writes ------------------------------------------------------------

    public static void setEnabled(Context c, boolean v)  { sp(c).edit().putBoolean("enabled", v).apply(); }
    /**
     * apply() updates the in-memory copy at once and persists to disk in the background, so a
     * following read in the same process sees the new value.
     */
    public static void setPaused(Context c, boolean v)   { sp(c).edit().putBoolean("paused", v).apply(); }

    /**
     * Ranges are interval 1..1440 minutes, volume 0..300 and repeat 1..10; e.g. setInterval(0)
     * stores 1 and setVolume(500) stores 300.
     */
    public static void setInterval(Context c, int v)     { sp(c).edit().putInt("intervalMin", clamp(v, 1, 1440)).apply(); }
    public static void setVolume(Context c, int v)       { sp(c).edit().putInt("volume", clamp(v, 0, 300)).apply(); }
    public static void setRepeat(Context c, int v)       { sp(c).edit().putInt("repeat", clamp(v, 1, 10)).apply(); }
    public static void setNextAt(Context c, long v)      { sp(c).edit().putLong("nextAt", v).apply(); }
    public static void setLastFireAt(Context c, long v)  { sp(c).edit().putLong("lastFireAt", v).apply(); }
    public static void setRemainingMs(Context c, long v) { sp(c).edit().putLong("remainingMs", v).apply(); }
    public static void setFiresToday(Context c, int v)   { sp(c).edit().putInt("firesToday", v).apply(); }
    public static void setSchedule(Context c, String v)  { sp(c).edit().putString("schedule", v == null ? "" : v).apply(); }
    public static void setRecordingPath(Context c, String v) { sp(c).edit().putString("recordingPath", v == null ? "" : v).apply(); }
    public static void setRecordingName(Context c, String v) { sp(c).edit().putString("recordingName", v == null ? "" : v).apply(); }

    /**
     * Saves all three settings in one edit with the same ranges as the individual setters, so a
     * reader never sees only some of them updated.
     */
    public static void saveConfig(Context c, int intervalMin, int volume, int repeat) {
        sp(c).edit()
                .putInt("intervalMin", clamp(intervalMin, 1, 1440))
                .putInt("volume", clamp(volume, 0, 300))
                .putInt("repeat", clamp(repeat, 1, 10))
                .apply();
    }

    /**
     * Returns v bounded to lo..hi; e.g. clamp(12, 1, 10) returns 10 and clamp(-3, 0, 300) returns
     * 0.
     */
    private static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
