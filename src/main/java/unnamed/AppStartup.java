/*
 * Shows the course reminders and keeps the code-built screens at a fixed font scale. rearmCourses
 * cancels the pending alarm with code 35 and collects the reminders of every stored course through
 * ShiftReminders. It shows each one that is due and records the shown keys in the "corsi_notified"
 * preference. It then arms the first future one through AppInit.arm, so the alarm calls
 * rearmCourses again. showCourseNotification posts each reminder on the "grgpg_corsi" channel as
 * notification 35, tagged with the reminder's key.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import it.evmedex.turnigrgpg.SplashActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Display settings of the screens built in code, and the course reminders.
 */
public abstract class AppStartup {

    /**
     * These screens are laid out in code with fixed sizes, so the system font scale is kept out of
     * the activity's resources. Called again from onConfigurationChanged.
     */
    public static void applyDisplaySettings(Activity activity) {
        Resources res = activity.getResources();
        // The change is made on a copy of the current configuration, not on the object the
        // resources hold.
        Configuration config = new Configuration(res.getConfiguration());
        // With a system font scale of 1.3, sp sizes would grow by 30%; at 1f they render as laid
        // out.
        config.fontScale = 1f;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Shows every due reminder of the courses in "ugl_corsi" not yet notified, each as notification
     * 35 tagged with its key, then arms the next one. Synchronized so two calls cannot show the same reminder twice.
     */
    public static synchronized void rearmCourses(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The alarm is cancelled before the option check, so turning "corsi" off leaves nothing
        // armed. pi is kept so the same broadcast can be armed again at the end.
        PendingIntent pi = AppInit.cancel(app, "CORSI_REMINDER", 35);
        if (!ScheduleHelper.isOptionEnabled(app, "corsi")) return;

        ArrayList<CourseReminder> events = new ArrayList<>();
        try {
            // A parse error ends the loop, and the courses read before it are kept.
            JSONArray courses = new JSONArray(ScheduleHelper.getDataString(app, "ugl_corsi"));
            for (int i = 0; i < courses.length(); i++) {
                JSONObject c = courses.optJSONObject(i);
                if (c == null) continue;
                ArrayList<String> types = new ArrayList<>();
                JSONArray reminders = c.optJSONArray("promemoria");
                // A course without "promemoria" gets an empty type list.
                for (int j = 0; reminders != null && j < reminders.length(); j++)
                    types.add(reminders.optString(j, null));
                events.addAll(ShiftReminders.buildCourseReminders(c.optString("id", null), c.optString("titolo", "Corso"),
                        c.optString("sottotitolo", ""), c.optString("note", ""), c.optString("data", null),
                        c.optString("ora", null), types));
            }
        } catch (Exception ignored) {}

        // A missing preference reads as "[]"; malformed JSON yields an empty set.
        SharedPreferences prefs = ScheduleHelper.getPrefs(app);
        HashSet<String> notified = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString("corsi_notified", "[]"));
            for (int i = 0; i < arr.length(); i++)
                notified.add(arr.optString(i, ""));
        } catch (Exception ignored) {}

        long now = System.currentTimeMillis();
        CourseReminder next;
        // The loop stops when no event is left or when the picked one lies in the future. That
        // event stays in next and is armed below.
        while ((next = ShiftReminders.pickNextEvent(events, now, notified)) != null && next.fireAt <= now) {
            // The key is recorded before the notification is posted, so a reminder counts as
            // notified even when posting fails or notifications are off.
            notified.add(next.key());
            showCourseNotification(app, next);
        }
        // Only keys of the current events are kept, so removed courses drop out of the stored set.
        JSONArray kept = new JSONArray();
        for (CourseReminder e : events) {
            if (notified.contains(e.key())) kept.put(e.key());
        }
        prefs.edit().putString("corsi_notified", kept.toString()).apply();
        // By the loop condition, a non-null next has fireAt later than now.
        if (next != null) AppInit.arm(app, next.fireAt, pi);
    }

    private static void showCourseNotification(Context ctx, CourseReminder event) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // From API 26 a notification needs its channel. The channel is created on every call,
        // before the enabled check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("grgpg_corsi", "Promemoria corsi", NotificationManager.IMPORTANCE_HIGH);
            NotificationHelper.setCalendarChannelDescription(ch);
            AudioAttributes audioAttrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttrs);
            NotificationHelper.enableChannelVibration(ch);
            NotificationHelper.setLockscreenVisibilityPublic(ch);
            nm.createNotificationChannel(ch);
        }
        // When the user has turned notifications off, nothing is posted, but the key is already
        // stored as notified.
        if (!nm.areNotificationsEnabled()) return;

        // "1g" fires the day before at the course time; the others on the day.
        String when;
        if ("1g".equals(event.type)) when = "Domani alle ";
        else if ("1h".equals(event.type)) when = "Tra 1 ora, alle ";
        else if ("15m".equals(event.type)) when = "Tra 15 minuti, alle ";
        else when = "Inizia alle ";
        // For type "1h" with subtitle "Aula 2", the text is "Tra 1 ora, alle " followed by the
        // formatted start and " · Aula 2".
        String text = when + ScheduleHelper.formatTime(event.courseStart)
                + (event.subtitle != null && !event.subtitle.isEmpty() ? " · " + event.subtitle : "");
        String bigText = event.note != null && !event.note.isEmpty() ? text + "\n" + event.note : text;

        Intent openIntent = new Intent(ctx, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every course notification shares request code 35 and the same intent, so they all open
        // SplashActivity.
        PendingIntent pi = PendingIntent.getActivity(ctx, 35, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, "grgpg_corsi") : new Notification.Builder(ctx);
        b.setSmallIcon(ctx.getApplicationInfo().icon).setContentTitle("Turni GRGPG – " + event.title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(bigText))
                .setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before API 26 there are no channels, so priority and defaults give the sound and
        // vibration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        try {
            // The tag is the reminder key, so each reminder gets its own notification and posting
            // the same key again replaces it.
            nm.notify(event.key(), 35, b.build());
        } catch (Exception ignored) {}
    }
}
