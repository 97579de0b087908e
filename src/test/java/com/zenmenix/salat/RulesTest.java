package com.zenmenix.salat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** The rules that the jobs rest on: Sched's windows, Prefs' ranges and the page's schedule JSON. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** 2026-12-21 is a Monday (day 1); {@code day} 0 is the Sunday before it. */
    private static long at(int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(2026, Calendar.DECEMBER, 20 + day, hour, minute, second);
        return c.getTimeInMillis();
    }

    private static boolean allowed(String schedule, int day, int hour, int minute) {
        return Sched.allowed(schedule, at(day, hour, minute, 0), UTC);
    }

    @Test
    public void schedWindowsWrapMidnightAndEqualEndsCoverTheDay() {
        assertTrue(allowed("1;22:00-06:00", 1, 23, 30));
        assertTrue(allowed("1;22:00-06:00", 1, 5, 0));
        assertFalse(allowed("1;22:00-06:00", 1, 6, 0));
        assertFalse(allowed("1;22:00-06:00", 1, 12, 0));
        assertTrue(allowed("1;08:00-08:00", 1, 3, 0));
    }

    @Test
    public void schedDayListsLimitAWindowToTheirDays() {
        String weekdays = "1;08:00-12:00@1,2,3,4,5";
        assertTrue(allowed(weekdays, 1, 9, 0));
        assertFalse(allowed(weekdays, 0, 9, 0));
        assertFalse(allowed(weekdays, 6, 9, 0));
        assertTrue(allowed("1;08:00-12:00@x, 0", 0, 9, 0));
        assertTrue(allowed("1;08:00-12:00@6|08:00-12:00@0", 0, 9, 0));
    }

    @Test
    public void schedBlockedPeriodWinsOverTheWindowsOnEveryDay() {
        String lunch = "1;08:00-20:00@0,1;13:00-14:00";
        assertFalse(allowed(lunch, 0, 13, 30));
        assertFalse(allowed(lunch, 1, 13, 0));
        assertTrue(allowed(lunch, 1, 14, 0));
        assertTrue(allowed("1;08:00-20:00;", 1, 13, 30));
    }

    @Test
    public void schedMalformedPartsAreSkippedAndDisabledMeansNoLimit() {
        assertFalse(allowed("1;8-12", 1, 9, 0));
        assertFalse(allowed("1;25:00-26:00", 1, 9, 0));
        assertFalse(allowed("1;", 1, 9, 0));
        assertTrue(allowed("1;8-12|08:00-12:00", 1, 9, 0));
        assertTrue(allowed("1;08:00-20:00;13:00", 1, 13, 30));
        assertTrue(allowed("0;08:00-09:00", 1, 12, 0));
        assertTrue(allowed("", 1, 12, 0));
        assertTrue(allowed(null, 1, 12, 0));
        assertEquals(425, Sched.hhmm(" 7:05 "));
        assertEquals(-1, Sched.hhmm(":30"));
        assertEquals(-1, Sched.hhmm("12:60"));
    }

    @Test
    public void schedNextAllowedFindsTheNextOpenMinute() {
        String day = "1;08:00-20:00";
        assertEquals(at(2, 8, 0, 30), Sched.nextAllowed(day, at(1, 21, 15, 30), UTC));
        assertEquals(at(1, 9, 0, 0), Sched.nextAllowed(day, at(1, 9, 0, 0), UTC));
        assertEquals(at(1, 9, 0, 0), Sched.nextAllowed("1;", at(1, 9, 0, 0), UTC));
    }

    @Test
    public void prefsClampEachSettingToItsRange() {
        Context c = RuntimeEnvironment.getApplication();
        Prefs.setInterval(c, 0);
        Prefs.setVolume(c, 500);
        Prefs.setRepeat(c, 12);
        assertEquals(1, Prefs.interval(c));
        assertEquals(300, Prefs.volume(c));
        assertEquals(10, Prefs.repeat(c));
        Prefs.saveConfig(c, 2000, -5, 0);
        assertEquals(1440, Prefs.interval(c));
        assertEquals(0, Prefs.volume(c));
        assertEquals(1, Prefs.repeat(c));
    }

    @Test
    public void scheduleJsonBecomesSchedString() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.sendSchedule("{\"enabled\":true,\"windows\":[{\"from\":\"08:00\",\"to\":\"12:00\",\"days\":[1,2,3]},"
                + "{\"from\":\"22:00\",\"to\":\"06:00\"}],\"blocked\":{\"from\":\"13:00\",\"to\":\"14:00\"}}");
        assertEquals("1;08:00-12:00@1,2,3|22:00-06:00;13:00-14:00", Prefs.schedule(activity));
        activity.sendSchedule("{\"enabled\":false,\"windows\":[{\"from\":\"08:00\",\"to\":\"12:00\",\"days\":[]}]}");
        assertEquals("0;08:00-12:00;", Prefs.schedule(activity));
        activity.sendSchedule("not json");
        assertEquals("0;08:00-12:00;", Prefs.schedule(activity));
    }
}
