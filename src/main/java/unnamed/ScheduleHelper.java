/*
 * Turns the shift schedule, stored as JSON in the "grgpg" preferences under "backup", into Shift
 * objects with absolute start and end times. loadData parses the "data" object and keeps it cached
 * until the stored string changes. getSlotsForDay finds the month array and builds up to two slots
 * for one day. getSlotsAroundToday and getCurrentSlot join yesterday and today to find the slot
 * that covers the current time. The other helpers read options from the same data, format times,
 * and choose the next announcement or the next closing 30-minute window from lists that callers
 * build.
 */
package unnamed;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for the stored shift schedule. Subclasses supply the abstract compare-and-set
 * and write operations on a FeatureFlags record and its waiters.
 */
public abstract class ScheduleHelper {

    public static volatile boolean mainResumed;

    /**
     * Entries run from 0 to 23, so an hour of the day can index it directly.
     */
    public static final String[] NUMBER_WORDS = {"zero", "una", "due", "tre", "quattro", "cinque", "sei",
            "sette", "otto", "nove", "dieci", "undici", "dodici", "tredici", "quattordici",
            "quindici", "sedici", "diciassette", "diciotto", "diciannove", "venti",
            "ventuno", "ventidue", "ventitré"};
    /**
     * Index 0 is Sunday, so Calendar.DAY_OF_WEEK minus one indexes it.
     */
    public static final String[] WEEKDAY_NAMES = {"domenica", "lunedì", "martedì", "mercoledì",
            "giovedì", "venerdì", "sabato"};
    /**
     * Index 0 is January, matching Calendar.MONTH.
     */
    public static final String[] MONTH_NAMES = {"gennaio", "febbraio", "marzo", "aprile", "maggio",
            "giugno", "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre"};

    public abstract boolean casFirst(FeatureFlags record, Sentinel expect);

    public abstract boolean casNode(FeatureFlags record, WaiterNode expect, WaiterNode update);

    public abstract boolean casValue(FeatureFlags record, Object expect, Object update);

    public abstract void putNext(WaiterNode node, WaiterNode next);

    public abstract void putThread(WaiterNode node, Thread thread);

    /**
     * Yesterday comes first, so a night shift that began yesterday and runs past midnight is still
     * found.
     */
    public static ArrayList getSlotsAroundToday(Context context) {
        JSONObject data = loadData(context);
        ArrayList out = getSlotsForDay(data, -1);
        out.addAll(getSlotsForDay(data, 0));
        return out;
    }

    /**
     * Checks each slot as the half-open range [start, end); yesterday's slots are tried before
     * today's. Returns null when no slot matches, which includes the case where no data is stored.
     */
    public static Shift getCurrentSlot(Context context) {
        long now = System.currentTimeMillis();
        Iterator it = getSlotsAroundToday(context).iterator();
        while (it.hasNext()) {
            Shift slot = (Shift) it.next();
            if (now >= slot.startMillis && now < slot.endMillis) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The last parsed "data" object and the exact string it came from; only the synchronized
     * loadData writes them.
     */
    public static JSONObject cachedData;
    public static String cachedJson;

    /**
     * The stored string is compared with the cached one, so JSON is parsed again only after the
     * preference changes. A missing preference gives "{}", which has no "data" and so yields null.
     * Unparsable JSON also yields null, and that null stays cached for the same string. All
     * callers share the returned object.
     */
    public static synchronized JSONObject loadData(Context context) {
        String json = getPrefs(context).getString("backup", "{}");
        if (!json.equals(cachedJson)) {
            try {
                cachedData = new JSONObject(json).optJSONObject("data");
            } catch (Exception e) {
                cachedData = null;
            }
            cachedJson = json;
        }
        return cachedData;
    }

    /**
     * Takes today's midnight and adds dayOffset days to get the year, month and day. The month in
     * the key is one-based, so 3 March 2024 reads "ugl_2024_3". The value is a JSON array stored
     * as a string, and only the first entry whose "day" matches is used. Any parse error is
     * swallowed, and the method returns whatever slots it had already added.
     */
    public static ArrayList getSlotsForDay(JSONObject data, int dayOffset) {
        ArrayList out = new ArrayList();
        if (data == null) return out;
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        String key = "ugl_" + day.get(Calendar.YEAR) + "_" + (day.get(Calendar.MONTH) + 1);
        try {
            String arr = data.optString(key, null);
            if (arr == null) return out;
            JSONArray monthArr = new JSONArray(arr);
            for (int i = 0; i < monthArr.length(); i++) {
                JSONObject turno = monthArr.optJSONObject(i);
                if (turno != null && turno.optInt("day", -1) == day.get(Calendar.DAY_OF_MONTH)) {
                    // Each entry holds two optional slots, the second under keys ending in 2; a
                    // slot is kept only when both of its times parse.
                    String[][] slotPairs = { { turno.optString("inizio", null), turno.optString("fine", null), turno.optString("localita", "") }, { turno.optString("inizio2", null), turno.optString("fine2", null), turno.optString("localita2", "") } };
                    for (int s = 0; s < 2; s++) {
                        String inizio = slotPairs[s][0];
                        String fine = slotPairs[s][1];
                        String localita = slotPairs[s][2];
                        int startMin = parseMinutes(inizio);
                        int endMin = parseMinutes(fine);
                        if (startMin >= 0 && endMin >= 0) {
                            Shift slot = new Shift();
                            // onLeave covers only ferie, mal and rip, while absence is set by any
                            // of the seven keys below, so permesso alone marks an absence without
                            // onLeave.
                            slot.onLeave = turno.optBoolean("ferie") || turno.optBoolean("mal") || turno.optBoolean("rip");
                            String[] absKeys = {"rip", "ferie", "permesso", "mal", "permSind", "ripRec", "permRec"};
                            boolean absence = false;
                            for (int ak = 0; ak < absKeys.length; ak++) {
                                if (turno.optBoolean(absKeys[ak])) {
                                    absence = true;
                                    break;
                                }
                            }
                            slot.absence = absence;
                            // Year, month and day are not zero-padded, and the slot index is
                            // appended: the second slot on 5 March 2024 gets "2024-3-5#1".
                            slot.id = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH) + "#" + s;
                            // Minutes after local midnight are turned into milliseconds: "07:30"
                            // gives 450 min, or 27,000,000 ms after midnight.
                            slot.startMillis = (((long) startMin) * 60 * 1000) + day.getTimeInMillis();
                            // For "22:00" to "06:00", startMin=1320 and endMin=360. Since endMin <= startMin, 24 h is
                            // added and the slot ends at 06:00 the next day. Equal times give a
                            // 24-hour slot.
                            slot.endMillis = (((long) endMin) * 60 * 1000) + day.getTimeInMillis() + ((endMin <= startMin) ? 24 * 60 * 60 * 1000 : 0);
                            slot.startTime = inizio;
                            slot.endTime = fine;
                            slot.location = localita != null ? localita.trim() : "";
                            out.add(slot);
                        }
                    }
                    break;
                }
            }
        } catch (Exception ignored) {

        }
        return out;
    }

    /**
     * Accepts one- or two-digit hours and two-digit minutes, so "7:05" gives 425. The values are
     * not range-checked, so "25:99" gives 1599. Null or any other shape returns -1, and
     * getSlotsForDay then skips that slot.
     */
    public static int parseMinutes(String hhmm) {
        if (hhmm == null || !hhmm.matches("^\\d{1,2}:\\d{2}$")) return -1;
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("grgpg", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no data is stored or the key is missing; a stored value that is not a
     * string comes back as its string form.
     */
    public static String getDataString(Context context, String key) {
        JSONObject data = loadData(context);
        return (data != null && data.has(key)) ? data.optString(key, null) : null;
    }

    /**
     * Options are stored under "ugl_opt_<key>" and count as on only when the value is "1". An
     * option that is not set defaults to on, except "bip", which defaults to off.
     */
    public static boolean isOptionEnabled(Context context, String key) {
        String v = getDataString(context, "ugl_opt_".concat(key));
        return v == null ? !"bip".equals(key) : "1".equals(v);
    }

    /**
     * The stored step is clamped to 0–10 and divided by ten: "7" gives 0.7, "15" gives 1.0 and
     * "-3" gives 0. A missing or non-numeric value makes parseInt throw, and the method falls back
     * to 1.0, full volume.
     */
    public static float getVolume(Context context) {
        try {
            String v = getDataString(context, "ugl_opt_volume");
            int step = Math.max(0, Math.min(10, Integer.parseInt(v)));
            return step / 10f;
        } catch (Exception e) { return 1f; }
    }

    public static boolean canScheduleAlarms(Context context) {
        // Below API 31 exact alarms need no check; from API 31 on, AlarmManager reports whether
        // this app may schedule them.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    /**
     * Uses the device's default time zone and a zero-padded 24-hour clock, so 7:05 in the evening
     * gives "19:05".
     */
    public static String formatTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return String.format(Locale.ITALY, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Returns the earliest-starting unseen slot that began less than 30 minutes ago and
     *  has not ended, else the unseen slot starting soonest; null if there is none. */
    public static Announcement selectAnnouncement(ArrayList slots, long now, HashSet seen) {
        Announcement candidate = null;
        Announcement nextUp = null;
        long dueWindowMs = 1800000L;
        for (Object o : slots) {
            Announcement a = (Announcement) o;
            // Null entries, entries without a key and keys already in seen are all skipped.
            if (a == null || a.key == null || seen.contains(a.key)) continue;
            // An entry is due from its time until 1,800,000 ms, or 30 minutes, later, and a start
            // entry also stops being due once its slot has ended. For example, with time 8:00, end
            // 8:15 and now 8:20, the entry is neither due nor upcoming, so it is dropped.
            if (a.time <= now && now < a.time + dueWindowMs && (!a.start || now < a.endMillis)) {
                if (candidate == null || a.time < candidate.time) {
                    candidate = a;
                }
            } else if (a.time > now) {
                if (nextUp == null || a.time < nextUp.time) {
                    nextUp = a;
                }
            }
        }
        // A due entry always wins over an upcoming one, even when the upcoming one is closer to
        // now.
        return candidate != null ? candidate : nextUp;
    }

    /** Returns [now, end] when the last 30 minutes of an interval are under way, else
     *  [start, end] of the next such 30-minute window; null if none. Intervals of 30 minutes
     *  or less, already over or ending at lastToneMs are skipped. */
    public static long[] findInterval(ArrayList slots, long now, long lastToneMs) {
        // -1 means nothing has been found yet; every end kept is later than now, so any real value
        // is positive.
        long bestEnd = -1;
        long nextStart = -1;
        long nextEnd = -1;
        for (Object o : slots) {
            long[] s = (long[]) o;
            if (s == null || s.length < 2) continue;
            long end = s[1];
            long start = s[0];
            long intervalMs = 1800000L;
            // An interval whose end equals lastToneMs is skipped, so passing the end of an
            // interval already handled leaves it out.
            if (end - start <= intervalMs || end == lastToneMs || end <= now) continue;
            long windowStart = end - intervalMs;
            // Once windowStart <= now, at most 30 minutes remain and start is already passed. At 13:40 the
            // result is [now, 14:00], and at 10:00 it is [13:30, 14:00].
            if (windowStart <= now && now >= start && end - now <= 1805000L) {
                // window under way: prefer the one ending first
                if (bestEnd < 0 || end < bestEnd) bestEnd = end;
            } else if (windowStart > now) {
                if (nextStart < 0 || windowStart < nextStart) {
                    nextStart = windowStart;
                    nextEnd = end;
                }
            }
        }
        // A window that is under way wins; otherwise the upcoming window that starts first is
        // returned together with its end.
        if (bestEnd > 0) return new long[] { now, bestEnd };
        return nextStart >= 0 ? new long[] { nextStart, nextEnd } : null;
    }
}
