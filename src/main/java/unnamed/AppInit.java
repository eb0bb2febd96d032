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
     * per shift. Then the start of the next warning window is armed.
     */
    public static synchronized void showEndReminder(Context ctx) {
        Context app = ctx.getApplicationContext();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        Intent alarmIntent = new Intent(app, AlarmReceiver.class).setAction("it.evmedex.turnigrgpg.FINE_REMINDER");
        PendingIntent pi = PendingIntent.getBroadcast(app, 32, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try { am.cancel(pi); } catch (Exception ignored) {}
        if (!ScheduleHelper.isOptionEnabled(app, "avviso_fine")) return;

        ArrayList<long[]> intervals = new ArrayList<>();
        JSONObject data = ScheduleHelper.loadData(app);
        for (int offset = -1; offset <= 14; offset++) {
            for (Shift s : (ArrayList<Shift>) ScheduleHelper.getSlotsForDay(data, offset))
                intervals.add(new long[] { s.startMillis, s.endMillis });
        }
        SharedPreferences prefs = ScheduleHelper.getPrefs(app);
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
        if (window == null) return;
        try {
            if (ScheduleHelper.canScheduleAlarms(app))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, window[0], pi);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, window[0], pi);
        } catch (SecurityException se) {
            try {am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, window[0], pi);} catch (Exception ignored) {}
        }
    }

    /** At logout: cancels the four reminder alarms as they were armed. */
    public static void reset(Context ctx) {
        Context app = ctx.getApplicationContext();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        int[] codes = {31, 32, 33, 35};
        String[] actions = {"START_REMINDER", "FINE_REMINDER", "ANNUNCI_REMINDER", "CORSI_REMINDER"};
        for (int i = 0; i < codes.length; i++) {
            Intent intent = new Intent(app, AlarmReceiver.class).setAction("it.evmedex.turnigrgpg." + actions[i]);
            try {
                am.cancel(PendingIntent.getBroadcast(app, codes[i], intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception ignored) {}
        }
    }
}
