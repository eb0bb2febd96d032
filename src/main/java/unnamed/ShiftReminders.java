/*
 * Turns course dates and shift schedules into reminder times, and posts the shift-start
 * notification. buildCourseReminders expands one course into a CourseReminder per requested
 * offset, and pickNextEvent chooses the earliest one still worth showing. For shifts,
 * scheduleStartAlarm finds the next start among the loaded shifts and arms a single alarm at the
 * chosen lead time. When that alarm fires, notifyShiftStart posts the notification and then calls
 * scheduleStartAlarm again. scheduleStartAlarm instead calls notifyShiftStart at once if the lead
 * time has already passed. Two shared-preference values, the pending target and the last notified
 * start, link the two methods and keep a start from being announced twice.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/** Schedula e gestisce le notifiche promemoria turni. */
public abstract class ShiftReminders {

    /**
     * Builds one reminder per distinct accepted type for a course dated "Y-M-D". The list is empty
     * when the date lacks three numeric parts or the id is null or empty. Events are sorted by
     * fire time.
     */
    public static ArrayList buildCourseReminders(String id, String title, String subtitle, String note, String date, String time, ArrayList reminderTypes) {
      ArrayList events = new ArrayList();
      int[] dateParts = null;
      // Only the first three '-' parts are read, so extra parts are ignored. Any parse failure
      // leaves dateParts null.
      if(date != null) {
         String[] parts = date.split("-");
         if(parts.length >= 3) {
            try {
               dateParts = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
            } catch (Exception ignored) {
            }
         }
      }

      if(dateParts != null && id != null && !id.isEmpty()) {
         int[] timeParts;
         parseTime: {
            // Hour is the text before ':' (or the whole text); minute is the digits right after
            // it, cut at the first non-digit. Both are clamped, so "08:30" gives 8 and 30, and
            // "25:99" gives 23 and 59. Text shorter than four characters, or text that fails to
            // parse, falls back to midnight.
            if(time != null && time.length() >= 4) {
               try {
                  int colon = time.indexOf(':');
                  int hour = Integer.parseInt(colon < 0 ? time : time.substring(0, colon));
                  int minute = colon < 0 ? 0 : Integer.parseInt(time.substring(colon + 1).replaceAll("[^0-9].*", ""));
                  timeParts = new int[]{Math.max(0, Math.min(23, hour)), Math.max(0, Math.min(59, minute))};
                  break parseTime;
               } catch (Exception ignored) {
               }
            }

            timeParts = new int[]{0, 0};
         }

         int year = dateParts[0];
         int month = dateParts[1];
         int day = dateParts[2];
         int hour = timeParts[0];
         int minute = timeParts[1];
         Calendar courseCalendar = Calendar.getInstance();
         // clear() resets every field so nothing from the current time remains. Calendar months
         // are 0-based, hence month - 1.
         courseCalendar.clear();
         courseCalendar.set(year, month - 1, day, hour, minute, 0);
         courseCalendar.set(Calendar.MILLISECOND, 0);
         long courseStart = courseCalendar.getTimeInMillis();
         // Types are trimmed before they are added here, so a repeated type, even with different
         // surrounding spaces, yields only one reminder.
         HashSet seen = new HashSet();

         for(String type : (ArrayList<String>)reminderTypes) {
            if(type == null) {
               continue;
            }

            type = type.trim();
            // Only ora, 15m, 1h and 1g are accepted; any other value is skipped silently.
            if(!"ora".equals(type) && !"15m".equals(type) && !"1h".equals(type) && !"1g".equals(type) || !seen.add(type)) {
               continue;
            }

            year = dateParts[0];
            month = dateParts[1];
            day = dateParts[2];
            hour = timeParts[0];
            minute = timeParts[1];
            long fireAt;
            if("1g".equals(type)) {
               Calendar dayBefore = Calendar.getInstance();
               dayBefore.clear();
               // day - 1 relies on the default lenient Calendar to roll back across month and year
               // ends; for example, day 1 becomes the last day of the previous month. The reminder
               // keeps the same wall-clock time on that day.
               dayBefore.set(year, month - 1, day - 1, hour, minute, 0);
               dayBefore.set(Calendar.MILLISECOND, 0);
               fireAt = dayBefore.getTimeInMillis();
            } else {
               Calendar sameDay = Calendar.getInstance();
               sameDay.clear();
               sameDay.set(year, month - 1, day, hour, minute, 0);
               sameDay.set(Calendar.MILLISECOND, 0);
               fireAt = sameDay.getTimeInMillis();
               long advance;
               // 15m and 1h subtract 900000 and 3600000 ms. ora subtracts nothing and fires at the
               // course start.
               if("15m".equals(type)) {
                  advance = 900000L;
               } else if("1h".equals(type)) {
                  advance = 3600000L;
               } else {
                  advance = 0L;
               }

               fireAt -= advance;
            }

            // courseStart travels with each reminder because pickNextEvent measures its
            // eligibility window from it.
            CourseReminder event = new CourseReminder(id, title, subtitle, note, type, fireAt, courseStart);
            events.add(event);
         }

         Collections.sort(events, Comparator.comparingLong(new FireTimeKey()));
      }
      return events;
    }

    public static final byte[] V015_S = new byte[]{(byte)48, (byte)49, (byte)53, (byte)0};
    public static final byte[] V010_P = new byte[]{(byte)48, (byte)49, (byte)48,(byte)0};
    public static final byte[] V009_O_MR1 = new byte[]{(byte)48, (byte)48, (byte)57, (byte)0};
    public static final byte[] V005_O = new byte[]{(byte)48, (byte)48, (byte)53, (byte)0};
    public static final byte[] V001_N = new byte[]{(byte)48, (byte)48, (byte)49, (byte)0};
    public static final byte[] METADATA_V001_N = new byte[]{(byte)48, (byte)48, (byte)49, (byte)0};
    public static final byte[] METADATA_V002 = new byte[]{(byte)48, (byte)48, (byte)50, (byte)0};

    /**
     * Collects the non-absence shifts of days 0 through 14, keyed by start time in milliseconds. A
     * later shift with the same start replaces an earlier one.
     */
    public static HashMap loadShiftsByStart(Context context) {
        HashMap shifts = new HashMap();
        JSONObject data = ScheduleHelper.loadData(context);

        for(int day = 0; day <= 14; ++day) {
            for(Shift shift : (ArrayList<Shift>)ScheduleHelper.getSlotsForDay(data, day)) {
                if(!shift.absence) {
                    shifts.put(shift.startMillis, shift);
                }
            }
        }

        return shifts;
    }

    /**
     * Synchronized so concurrent callers cannot interleave the cancel and re-arm steps. Request
     * code 31 with FLAG_UPDATE_CURRENT keeps a single start alarm.
     */
    public static synchronized void scheduleStartAlarm(Context context) {
        Context app = context.getApplicationContext();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        Intent intent = (new Intent(app, AlarmReceiver.class)).setAction("it.evmedex.turnigrgpg.START_REMINDER");
        PendingIntent broadcast = PendingIntent.getBroadcast(app, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            // Cancelling before the option check means that turning the option off also clears any
            // pending alarm.
            alarmManager.cancel(broadcast);
        } catch (Exception ignored) {
        }

        if(!ScheduleHelper.isOptionEnabled(app, "avviso_inizio")) {
            return;
        }

        long now = System.currentTimeMillis();
        HashMap shifts = loadShiftsByStart(app);

        ArrayList starts = new ArrayList(shifts.keySet());
        // Lead time defaults to 60 minutes. Only stored values 15, 30, 120 or 180 override it; a
        // missing or unparsable value keeps 60.
        int leadMinutes = 60;

        int option;
        try {
            option = Integer.parseInt(ScheduleHelper.getDataString(app, "ugl_opt_inizio_min"));
            if(option == 15 || option == 30) {
                leadMinutes = option;
            } else if(option == 120) {
                leadMinutes = 120;
            } else if(option == 180) {
                leadMinutes = 180;
            }
        } catch (Exception ignored) {
        }

        long lastNotified = app.getSharedPreferences("grgpg", 0).getLong("inizio_notified", 0L);
        long nextStart = -1L;

        // Starts already notified are skipped by comparing against lastNotified, so the search
        // always moves forward in time.
        for(Long start : (ArrayList<Long>)starts) {
            // Picks the earliest start more than 2 minutes (120000 ms) ahead that is later than
            // the last notified one.
            if(start != null && start.longValue() > now + 120000L && start.longValue() > lastNotified && (nextStart < 0L || start.longValue() < nextStart)) {
                nextStart = start.longValue();
            }
        }

        long[] alarm;
        if(nextStart < 0L) {
            alarm = null;
        } else {
            // Fire time is the start minus the lead time, but never earlier than now. For example,
            // a start 90 minutes away with a 60-minute lead fires in 30 minutes, while a
            // 120-minute lead clamps it to now.
            alarm = new long[]{Math.max(now, nextStart - (long)leadMinutes * 60000L), nextStart};
        }

        if(alarm == null) {
            return;
        }

        // The target is stored before either path runs so that notifyShiftStart can find the shift
        // it should announce.
        app.getSharedPreferences("grgpg", 0).edit().putLong("inizio_target", alarm[1]).apply();
        // The lead time has already been reached, so the notice is posted at once instead of
        // arming an alarm in the past; notifyShiftStart then reschedules.
        if(alarm[0] <= now) {
            notifyShiftStart(app);
            return;
        }

        try {
            // An exact alarm is used only when allowed. Otherwise, or if exact scheduling throws
            // SecurityException, an inexact while-idle alarm is set for the same time.
            if(ScheduleHelper.canScheduleAlarms(app)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm[0], broadcast);
                return;
            }

            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm[0], broadcast);
            return;
        } catch (SecurityException ignored) {
        }

        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm[0], broadcast);
    }

    /** Notifica l'inizio del turno imminente e riprogramma l'allarme successivo. */
    public static void notifyShiftStart(Context context) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        long target = ScheduleHelper.getPrefs(app).getLong("inizio_target", 0L);
        Shift shift = (Shift)loadShiftsByStart(app).get(target);
        // Posts only if the option is still on, the target maps to a known future shift, and that
        // start was not already notified.
        if(ScheduleHelper.isOptionEnabled(app, "avviso_inizio") && shift != null && shift.startMillis > now && target != app.getSharedPreferences("grgpg", 0).getLong("inizio_notified", 0L)) {
            // Marking the start as notified before posting means a failed or suppressed post is
            // not retried. The scheduleStartAlarm call at the end then moves on to a later start.
            app.getSharedPreferences("grgpg", 0).edit().putLong("inizio_notified", target).apply();
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            if(manager != null) {
                int sdk = Build.VERSION.SDK_INT;
                // Notification channels exist from API 26 on, so the channel's sound, vibration
                // and lock-screen visibility are configured only there.
                if(sdk >= 26) {
                    NotificationChannel channel = ShiftNotificationHelper.createChannel();
                    ShiftNotificationHelper.setChannelDescription(channel);
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    NotificationHelper.enableChannelVibration(channel);
                    NotificationHelper.setLockscreenVisibilityPublic(channel);
                    manager.createNotificationChannel(channel);
                }

                if(manager.areNotificationsEnabled()) {
                    PendingIntent contentIntent = PendingIntent.getActivity(app, 31, new Intent(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Minutes until the start, rounded and at least 1. For example, 60 gives "1
                    // ora", 120 gives "2 ore", 90 gives "90 minuti" and 1 gives "1 minuto".
                    long minutes = Math.max(1L, Math.round((double)(shift.startMillis - now) / 60000.0D));
                    String delay;
                    if(minutes >= 60L && minutes % 60L == 0L) {
                        if(minutes == 60L) {
                            delay = "1 ora";
                        } else {
                            StringBuilder hours = new StringBuilder();
                            hours.append(minutes / 60L);
                            hours.append(" ore");
                            delay = hours.toString();
                        }
                    } else {
                        StringBuilder mins = new StringBuilder();
                        mins.append(minutes);
                        String unit;
                        if(minutes == 1L) {
                            unit = " minuto";
                        } else {
                            unit = " minuti";
                        }

                        mins.append(unit);
                        delay = mins.toString();
                    }

                    StringBuilder message = new StringBuilder("Tra ").append(delay).append(" inizia il tuo turno: ").append(shift.startTime).append("–").append(shift.endTime);
                    String suffix;
                    if(shift.location != null && !shift.location.isEmpty()) {
                        suffix = " · " + shift.location;
                    } else {
                        suffix = "";
                    }

                    String text = message.append(suffix).toString();
                    Notification.Builder builder;
                    if(sdk >= 26) {
                        builder = ShiftNotificationHelper.createNotificationBuilder(app);
                    } else {
                        builder = new Notification.Builder(app);
                    }

                    // The timeout passed is the time left until the shift start plus 15 minutes
                    // (900000 ms), and never less than one minute.
                    ApiCompat.setTimeoutAfter(builder.setSmallIcon(app.getApplicationInfo().icon).setContentTitle("Turni ACME – Inizio turno").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(contentIntent).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PUBLIC), Math.max(60000L, shift.startMillis - now + 900000L));
                    // Before API 26, priority, sound and vibration are set on each notification
                    // because channels do not exist there.
                    if(sdk < 26) {
                        builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
                    }

                    try {
                        // The fixed id 31 makes each new start notice replace the previous one;
                        // posting failures are ignored.
                        manager.notify(31, builder.build());
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Runs whether or not anything was posted, so the chain of start alarms continues.
        scheduleStartAlarm(app);
    }

    public static CourseReminder pickNextEvent(ArrayList events, long now, HashSet notified) {
        CourseReminder next = null;
        for (CourseReminder e : (ArrayList<CourseReminder>) events) {
            // Evento già notificato: salta
            if (notified.contains(e.key())) continue;

            // An event stays eligible after firing until two hours past its course start. For
            // example, a course at 10:00 keeps its 1h reminder (fire time 9:00) eligible until
            // 12:00. Among eligible events the smallest fire time wins, ties keep list order, and
            // null means none.
            final long MAX_DELAY_MS = 2 * 60 * 60 * 1000L;
            boolean activeNow = e.fireAt <= now && now < e.courseStart + MAX_DELAY_MS;
            boolean upcoming = e.fireAt > now;
            if (!activeNow && !upcoming) continue;
            if (next == null || e.fireAt < next.fireAt) { next = e; }
        }
        return next;
    }

}
