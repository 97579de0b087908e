/*
 * Decides whether an instant may fire under a stored schedule string, and finds the first allowed
 * minute after a given instant. allowed parses the string on every call, using hhmm for times,
 * dayListed for day tokens and inRange for windows that may wrap midnight. nextAllowed calls
 * allowed minute by minute. No state is kept between calls.
 */
package com.zenmenix.salat;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Optional schedule that gates WHEN a salat is allowed to fire. When the schedule is
 * disabled or missing, there is no restriction and the engine repeats at the configured
 * interval.
 *
 * Schedule string format (stored as one pref), sections split by ';' :
 *   1;HH:MM-HH:MM[@d1,d2]|HH:MM-HH:MM[@d1,d2]...;HH:MM-HH:MM
 * The first section is the enabled flag ("1" = enabled). The second lists the allowed
 * windows separated by '|', each optionally restricted to the listed days of week
 * (0=Sun … 6=Sat; no list = every day). The optional third section is a blocked period.
 * Times are wall-clock, 24h.
 *
 * Pure, Calendar-only logic. All entry points take the TimeZone explicitly.
 */
public final class Sched {

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private Sched() {}

    /** True when minute-of-day {@code min} falls in [from, to). A degenerate window with
     *  from == to covers the whole day (treated as no restriction rather than "empty"). */
    static boolean inRange(int min, int from, int to) {
        // For example, 08:00-08:00 admits every minute.
        if (from == to) return true;
        if (from < to) return min >= from && min < to;
        // For example, 22:00-06:00 runs from 1320 to 360: 23:30 (1410) and 05:00 (300) are inside,
        // 12:00 (720) is not.
        return min >= from || min < to;   // window wraps midnight
    }

    /** "HH:MM" → minute of day, or -1 if malformed. Tolerant of surrounding whitespace. */
    static int hhmm(String s) {
        if (s == null) return -1;
        s = s.trim();
        int c = s.indexOf(':');
        // A missing colon, or one at index 0 with no hour before it, is malformed.
        if (c <= 0) return -1;
        int h, m;
        try {
            h = Integer.parseInt(s.substring(0, c).trim());
            m = Integer.parseInt(s.substring(c + 1).trim());
        } catch (NumberFormatException e) { return -1; }
        // For example, "7:05" gives 425; hours up to 24 pass this check.
        if (h < 0 || h > 24 || m < 0 || m > 59) return -1;
        return h * 60 + m;
    }

    /** {@code daylist} is a comma list of day-of-week numbers (0=Sun … 6=Sat).
     *  True when {@code dow} is in the list; malformed entries are skipped. */
    static boolean dayListed(String daylist, int dow) {
        // For example, "1, 3,x" with dow 3 matches on the second token, and "x" is skipped.
        for (String tok : daylist.split(",")) {
            tok = tok.trim();
            if (tok.length() == 0) continue;
            int d;
            try { d = Integer.parseInt(tok); } catch (NumberFormatException e) { continue; }
            if (d == dow) return true;
        }
        return false;
    }

    /** True when {@code atMillis} is inside an allowed window (on a permitted day-of-week) and
     *  outside the blocked period. A null, empty or disabled schedule means NO RESTRICTION;
     *  an enabled schedule whose allowed list admits nothing blocks the instant. */
    public static boolean allowed(String schedule, long atMillis, TimeZone tz) {
        if (schedule == null) return true;
        schedule = schedule.trim();
        if (schedule.length() == 0) return true;
        // The -1 limit keeps trailing empty sections, so "1;08:00-12:00;" yields three parts with
        // an empty blocked section.
        String[] part = schedule.split(";", -1);
        if (part.length < 2) return true;
        // Only the exact flag "1" enables the schedule; anything else means no restriction.
        if (!"1".equals(part[0].trim())) return true;

        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(atMillis);
        int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Calendar numbers Sunday as 1, so subtracting one gives the 0..6 used in day lists.
        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;   // 0=Sun … 6=Sat

        // Allowed list (part[1]) — required when enabled: at least one window must admit the
        // instant. Each token is "HH:MM-HH:MM" or "HH:MM-HH:MM@d1,d2" (days of week).
        boolean allowedByList = false;
        String alist = part[1].trim();
        if (alist.length() > 0) {
            for (String tok : alist.split("\\|")) {
                tok = tok.trim();
                if (tok.length() == 0) continue;
                String times = tok;
                String days = "";
                int at = tok.indexOf('@');
                if (at >= 0) { times = tok.substring(0, at); days = tok.substring(at + 1); }
                // For example, "08:00-12:00@1,2,3,4,5" is skipped on Sunday (0) and Saturday (6).
                if (days.length() > 0 && !dayListed(days, dow)) continue;
                int dash = times.indexOf('-');
                // A token with no dash or an empty start is skipped rather than failing the whole
                // list.
                if (dash <= 0) continue;
                int s = hhmm(times.substring(0, dash));
                int e = hhmm(times.substring(dash + 1));
                if (s < 0 || e < 0) continue;
                if (inRange(min, s, e)) { allowedByList = true; break; }
            }
        }
        if (!allowedByList) return false;   // nothing permitted here, or empty/unparseable list

        // The blocked period takes no day list, so it applies on every day; a malformed one is
        // ignored.
        if (part.length > 2) {
            String bs = part[2].trim();
            int dash = bs.indexOf('-');
            if (bs.length() > 0 && dash > 0) {
                int s = hhmm(bs.substring(0, dash));
                int e = hhmm(bs.substring(dash + 1));
                if (s >= 0 && e >= 0 && inRange(min, s, e)) return false;   // blocked
            }
        }
        return true;
    }

    /** Earliest instant fromMillis + k minutes that is allowed, searching up to eight days
     *  ahead. Returns fromMillis itself when already allowed, and also when nothing within
     *  the search window is allowed. */
    public static long nextAllowed(String schedule, long fromMillis, TimeZone tz) {
        if (allowed(schedule, fromMillis, tz)) return fromMillis;
        long minute = 60_000L;
        long end = fromMillis + 8L * 24L * 3600_000L;
        // Steps keep the seconds offset of fromMillis, since allowed compares only hour and
        // minute. For example, with window 08:00-20:00 and no day list, starting at 21:15:30
        // returns 08:00:30 the next day. The loop makes at most 8·24·60 = 11520 checks.
        for (long t = fromMillis + minute; t <= end; t += minute) {
            if (allowed(schedule, t, tz)) return t;
        }
        return fromMillis;   // nothing allowed within the window: keep current slot, never throws
    }
}
