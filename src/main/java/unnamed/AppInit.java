package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import it.evmedex.turnigrgpg.AlarmReceiver;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Arms and cancels the reminder alarms: shift start (31), end of shift (32), announcements (33)
 * and courses (35).
 */
public abstract class AppInit {

    /** Re-arms every reminder from the stored data, after a sync, at boot and on clock changes. */
    public static void reschedule(Context ctx) {
        ShiftReminders.scheduleStartAlarm(ctx);
        AnnouncementUtils.scheduleAnnouncementReminder(ctx);
        AppStartup.rearmCourses(ctx);
        showEndReminder(ctx);
    }

    /**
     * The 30-minutes-to-the-end warning when the service is not there to give it. "fine_last"
     * holds the end of the last warned shift, as GuardService writes it, so only one of them warns
     * per shift. Then the start of the next warning window is armed. Nothing while "logged" is
     * false.
     */
    public static synchronized void showEndReminder(Context ctx) {
        Context app = ctx.getApplicationContext();
        PendingIntent pi = cancel(app, "FINE_REMINDER", 32);
        SharedPreferences prefs = ScheduleHelper.getPrefs(app);
        if (!prefs.getBoolean("logged", false) || !ScheduleHelper.isOptionEnabled(app, "avviso_fine")) return;

        ArrayList<long[]> intervals = new ArrayList<>();
        JSONObject data = ScheduleHelper.loadData(app);
        for (int offset = -1; offset <= 14; offset++) {
            for (Shift s : (ArrayList<Shift>) ScheduleHelper.getSlotsForDay(data, offset))
                intervals.add(new long[] { s.startMillis, s.endMillis });
        }
        long lastTone;
        try {
            lastTone = Long.parseLong(prefs.getString("fine_last", ""));
        } catch (NumberFormatException e) {
            lastTone = 0L;
        }
        long now = System.currentTimeMillis();
        long[] window = ScheduleHelper.findInterval(intervals, now, lastTone);
        // findInterval answers [now, end] while a window is under way.
        if (window != null && window[0] == now) {
            prefs.edit().putString("fine_last", String.valueOf(window[1])).apply();
            SpeechManager.getInstance(app).speak("Attenzione! Mancano 30 minuti alla fine del servizio");
            window = ScheduleHelper.findInterval(intervals, now, window[1]);
        }
        if (window != null) arm(app, window[0], pi);
    }

    /** At logout: cancels the four reminder alarms as they were armed. */
    public static void reset(Context ctx) {
        Context app = ctx.getApplicationContext();
        cancel(app, "START_REMINDER", 31);
        cancel(app, "FINE_REMINDER", 32);
        cancel(app, "ANNUNCI_REMINDER", 33);
        cancel(app, "CORSI_REMINDER", 35);
    }

    /** Cancels the reminder broadcast of this action and code; returns it for arming again. */
    static PendingIntent cancel(Context app, String action, int code) {
        Intent intent = new Intent(app, AlarmReceiver.class).setAction("it.evmedex.turnigrgpg." + action);
        PendingIntent pi = PendingIntent.getBroadcast(app, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try { app.getSystemService(AlarmManager.class).cancel(pi); } catch (Exception ignored) {}
        return pi;
    }

    /** Arms a reminder, exact when the app may schedule exact alarms. */
    static void arm(Context app, long at, PendingIntent pi) {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        try {
            if (ScheduleHelper.canScheduleAlarms(app))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException se) {
            try {am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);} catch (Exception ignored) {}
        }
    }
}
