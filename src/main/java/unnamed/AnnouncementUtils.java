/*
 * Turns the stored schedule into shift start and end announcements, tracks which announcement keys
 * have already been notified, and shows them as notifications. scheduleAnnouncementReminder ties
 * the parts together: it rebuilds the announcement list, lets ScheduleHelper.selectAnnouncement
 * pick the next one not yet notified, shows any that are already due, and arms one alarm for the
 * next future one. The notified keys are kept as a JSON array under annunci_notified in the grgpg
 * preferences, and the key of the next pending announcement is kept under annunci_target.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import it.evmedex.turnigrgpg.AlarmReceiver;
import it.evmedex.turnigrgpg.SplashActivity;

import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility functions for building announcements, scheduling announcement
 * reminders, showing notifications and handling announcement state.
 */
public abstract class AnnouncementUtils {

    /**
     * Adds key to the notified set and rewrites it. Only keys that buildAnnouncements still
     * produces at the current time are kept, plus key itself, so keys of shifts that have left the
     * window are dropped instead of piling up.
     */
    public static void markNotified(Context ctx, String key) {
        HashSet<String> set = loadNotifiedSet(ctx);
        set.add(key);
        HashSet<String> active = new HashSet<>();
        for (Announcement a : buildAnnouncements(ctx, System.currentTimeMillis()))
            active.add(a.key);
        JSONArray arr = new JSONArray();
        for (String k : set) {
            if (active.contains(k) || k.equals(key))
                arr.put(k);
        }
        ctx.getSharedPreferences("grgpg", Context.MODE_PRIVATE)
                .edit().putString("annunci_notified", arr.toString()).apply();
    }

    /**
     * A missing preference is read as an empty array. A parse error returns whatever was read
     * before it, possibly an empty set.
     */
    public static HashSet<String> loadNotifiedSet(Context ctx) {
        HashSet<String> set = new HashSet<>();
        try {
            String json = ctx.getSharedPreferences("grgpg", Context.MODE_PRIVATE)
                    .getString("annunci_notified", "[]");
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++)
                set.add(arr.optString(i, ""));
        } catch (Exception ignored) {}
        return set;
    }

    /**
     * Gathers every non-absence shift from yesterday (offset -1) through 14 days ahead, 16 days in
     * all. Each shift yields two announcements: one timed at its start and one timed at its end.
     * The now argument only affects the day wording of end announcements.
     */
    public static ArrayList<Announcement> buildAnnouncements(Context ctx, long now) {
        ArrayList<Shift> shifts = new ArrayList<>();
        JSONObject data = ScheduleHelper.loadData(ctx);
        for (int offset = -1; offset <= 14; offset++) {
            ArrayList<Shift> slots = ScheduleHelper.getSlotsForDay(data, offset);
            for (Shift s : slots) {
                if (!s.absence)
                    shifts.add(s);
            }
        }

        ArrayList<Announcement> announcements = new ArrayList<>();
        for (int i = 0; i < shifts.size(); i++) {
            Shift s = shifts.get(i);
            // A shift without an id gets one from its start time and list index. For example,
            // startMillis 1000 at index 3 gives "1000#3". Keys stay distinct within one build but
            // change if the list order changes.
            String id = s.id != null ? s.id : (s.startMillis + "#" + i);
            long st = s.startMillis;
            long en = s.endMillis;
            String startText = s.startTime;
            String endText = s.endTime;
            String loc = s.location;

            // Announcement for shift start
            {
                String body = (loc != null && !loc.isEmpty() ? "Inizio turno, " + loc : "Inizio turno");
                body += ". Fine turno alle " + endText + ".";
                // The key is S|id|startText. Because the start text is part of the key, a changed
                // start time yields a new key that is not yet marked as notified.
                announcements.add(new Announcement(st, en, true, "S|" + id + "|" + startText, "Inizio turno", body));
            }

            // Announcement for shift end: first shift starting after this one ends that is not part of the same shift id
            Shift nxt = null;
            // Takes the first shift in list order that starts at or after this shift's end,
            // skipping shifts that share its non-null id.
            for (int j = 0; j < shifts.size(); j++) {
                Shift c = shifts.get(j);
                if (c.startMillis >= en && (s.id == null || c.id == null || !c.id.equals(s.id))) {
                    nxt = c;
                    break;
                }
            }
            String body = "Fine turno. Ricordati di caricare il tuo prossimo turno.";
            if (nxt != null) {
                String nLoc = nxt.location;
                long nInizio = nxt.startMillis;
                String nIn = nxt.startTime;
                String nFi = nxt.endTime;
                // If the next shift has no start text, the generic reminder body is kept.
                if (nIn != null) {
                    String locTxt = (nLoc != null && !nLoc.isEmpty()) ? nLoc : "località non indicata";
                    StringBuilder sb = new StringBuilder();
                    sb.append("Fine turno. Turno successivo: ").append(locTxt).append(", ");
                    Calendar today = Calendar.getInstance(); today.setTimeInMillis(now);
                    Calendar nextDay = Calendar.getInstance(); nextDay.setTimeInMillis(nInizio);
                    today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
                    nextDay.set(Calendar.HOUR_OF_DAY, 0); nextDay.set(Calendar.MINUTE, 0);
                    nextDay.set(Calendar.SECOND, 0); nextDay.set(Calendar.MILLISECOND, 0);
                    // Both calendars are truncated to local midnight, so diff counts calendar
                    // days, and rounding absorbs 23 or 25 hour days. For example, now on Monday
                    // 22:00 and a next start on Wednesday 06:00 give 2, which selects the weekday
                    // and date form. A 23 hour span gives 0.958, which rounds to 1 and selects
                    // domani.
                    int diff = Math.round((nextDay.getTimeInMillis() - today.getTimeInMillis()) / 86400000f);
                    String dayStr;
                    if (diff == 0) dayStr = "oggi";
                    else if (diff == 1) dayStr = "domani";
                    else dayStr = ScheduleHelper.WEEKDAY_NAMES[nextDay.get(Calendar.DAY_OF_WEEK) - 1]
                            + " " + nextDay.get(Calendar.DAY_OF_MONTH)
                            + " " + ScheduleHelper.MONTH_NAMES[nextDay.get(Calendar.MONTH)];
                    sb.append(dayStr).append(", dalle ").append(nIn).append(" alle ").append(nFi).append(".");
                    body = sb.toString();
                }
            }
            // The end announcement uses en for both times and has the key E|id|endText.
            announcements.add(new Announcement(en, en, false, "E|" + id + "|" + endText, "Fine turno", body));
        }
        return announcements;
    }

    /**
     * Start announcements post under notification id 33 and end announcements under 34. A newer
     * announcement of the same kind therefore replaces the one still shown.
     */
    public static void showNotification(Context ctx, Announcement announcement) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // On Android 8 and later, the channel gets the default notification sound, vibration and
        // public lockscreen visibility, and is registered before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = NotificationHelper.createAnnouncementsChannel();
            NotificationHelper.setAnnouncementsDescription(ch);
            AudioAttributes audioAttrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttrs);
            NotificationHelper.enableChannelVibration(ch);
            NotificationHelper.setLockscreenVisibilityPublic(ch);
            nm.createNotificationChannel(ch);
        }
        // Returns without posting when the user has disabled notifications for the app.
        if (!nm.areNotificationsEnabled()) return;

        int reqCode = announcement.start ? 33 : 34;
        Intent openIntent = new Intent(ctx, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = "Turni GRGPG – " + announcement.title;
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? NotificationHelper.newAnnouncementsBuilder(ctx) : new Notification.Builder(ctx);
        final Notification.Builder b = builder.setSmallIcon(ctx.getApplicationInfo().icon).setContentTitle(title).setContentText(announcement.text)
                .setStyle(new Notification.BigTextStyle().bigText(announcement.text))
                .setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before Android 8 there are no channels, so priority and the default sound, vibration and
        // lights are set on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        try {
            nm.notify(announcement.start ? 33 : 34, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized so that concurrent callers don't interleave their updates to the notified set
     * and the alarm. The pending alarm is always cancelled first, so turning off the annunci
     * option leaves no alarm armed.
     */
    public static synchronized void scheduleAnnouncementReminder(Context ctx) {
        Context app = ctx.getApplicationContext();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        Intent alarmIntent = new Intent(app, AlarmReceiver.class).setAction("it.evmedex.turnigrgpg.ANNUNCI_REMINDER");
        PendingIntent pi = PendingIntent.getBroadcast(app, 0x21, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try { am.cancel(pi); } catch (Exception ignored) {}
        if (!ScheduleHelper.isOptionEnabled(app, "annunci")) return;

        long now = System.currentTimeMillis();
        // Catches up on due announcements. Each pass rebuilds the list and takes the next
        // unnotified announcement; if its time has passed, it is marked and shown. The loop stops
        // at the first future one and handles at most 20 per call.
        for (int iter = 0; iter < 20; iter++) {
            ArrayList<Announcement> list = buildAnnouncements(app, now);
            Announcement next = ScheduleHelper.selectAnnouncement(list, now, loadNotifiedSet(app));
            if (next == null || next.time > now) break;
            // Stops if selectAnnouncement returns an already notified key, which would otherwise repeat
            // until the limit.
            if (loadNotifiedSet(app).contains(next.key)) break;
            markNotified(app, next.key);
            // When ScheduleHelper.mainResumed is set, the announcement is only marked, not shown.
            if (!ScheduleHelper.mainResumed) showNotification(app, next);
        }

        // After catch-up, the next unnotified announcement is stored as annunci_target even if it
        // is already due. Only a future one gets an alarm.
        ArrayList<Announcement> finalList = buildAnnouncements(app, now);
        Announcement next = ScheduleHelper.selectAnnouncement(finalList, now, loadNotifiedSet(app));
        if (next == null) return;
        app.getSharedPreferences("grgpg", Context.MODE_PRIVATE)
                .edit().putString("annunci_target", next.key).apply();
        if (next.time <= now) return;
        // Uses an exact alarm when ScheduleHelper.canScheduleAlarms allows it, and otherwise an
        // inexact one that the system may delay. Both kinds can fire while the device is idle. A
        // SecurityException from the exact call falls back to the inexact form.
        try {
            if (ScheduleHelper.canScheduleAlarms(app))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.time, pi);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.time, pi);
        } catch (SecurityException se) {
            try {am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.time, pi);} catch (Exception ignored) {}
        }
    }

}
