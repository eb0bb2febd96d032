package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.JsBridge;
import unnamed.ScheduleHelper;
import unnamed.SpeechManager;

/**
 * The shift-start reminder, start/end announcements, course reminders, widget, boot and clock
 * changes, and the end-of-shift reminder, driven by the backup the page syncs.
 * The code reads the real clock, so each test moves the default time zone to set the local time
 * of day it needs (see clockAt) and builds its shifts around that.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static final String START = "it.evmedex.turnigrgpg.START_REMINDER";
    private static final String FINE = "it.evmedex.turnigrgpg.FINE_REMINDER";
    private static final String ANNUNCI = "it.evmedex.turnigrgpg.ANNUNCI_REMINDER";
    private static final String CORSI = "it.evmedex.turnigrgpg.CORSI_REMINDER";
    private static final long DAY = 86_400_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AppState.reset();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    // ---- the shift-start reminder and its rules ----

    @Test
    public void startReminderOneHourBeforeTheShift() throws Exception {
        JsBridge page = page();
        clockAt(6, 59, 45);
        page.sync(new Backup().shift(0, "08:00", "14:00", "Porto").json());
        page.rearmStart();
        ScheduledAlarm alarm = alarm(START);
        assertEquals(at(0, "07:00"), alarm.triggerAtTime);
        assertNull(text(31));

        fire(alarm);
        assertEquals("Tra 1 ora inizia il tuo turno: 08:00–14:00 · Porto", text(31));
        assertNull(alarm(START));
    }

    @Test
    public void startReminderLeadOptionAndAbsences() throws Exception {
        JsBridge page = page();
        clockAt(6, 0, 0);
        // Today's shift is an absence ("permSind"), so tomorrow's is the next one.
        Backup week = new Backup().shift(0, "08:00", "14:00", "Porto", "permSind")
                .shift(1, "07:30", "13:30", "Sede");
        page.sync(week.put("ugl_opt_inizio_min", "30").json());
        assertEquals(at(1, "07:00"), alarm(START).triggerAtTime);
        // A lead the page does not offer keeps one hour.
        page.sync(week.put("ugl_opt_inizio_min", "45").json());
        assertEquals(at(1, "06:30"), alarm(START).triggerAtTime);
        page.sync(week.put("ugl_opt_avviso_inizio", "0").json());
        assertNull(alarm(START));
        // Two starts within the lead are each told once, the later one last.
        clockAt(23, 20, 0);
        page.sync(new Backup().shift(0, "23:40", "23:55", "Porto").shift(1, "00:10", "06:00", "Sede").json());
        assertEquals("Tra 50 minuti inizia il tuo turno: 00:10–06:00 · Sede", text(31));
        assertNull(alarm(START));
    }

    // ---- start/end announcements and their rules ----

    @Test
    public void announcementAtShiftStart() throws Exception {
        JsBridge page = page();
        clockAt(7, 59, 57);
        page.sync(new Backup().shift(0, "08:00", "14:00", "Porto").shift(1, "08:00", "14:00", "Sede").json());
        ScheduledAlarm alarm = alarm(ANNUNCI);
        assertEquals(at(0, "08:00"), alarm.triggerAtTime);

        main.pause(); // the user leaves the app
        waitPast(alarm.triggerAtTime);
        fire(alarm);
        assertEquals("Turni GRGPG – Inizio turno", title(33));
        assertEquals("Inizio turno, Porto. Fine turno alle 14:00.", text(33));
        assertEquals(at(0, "14:00"), alarm(ANNUNCI).triggerAtTime);
    }

    @Test
    public void endAnnouncementOnceWithTheNextShift() throws Exception {
        JsBridge page = page();
        clockAt(14, 0, 5);
        Backup week = new Backup().shift(1, "08:00", "14:00", "Sede");
        // With the app in front the announcement due now is only marked.
        page.sync(week.shift(0, "08:00", "14:00", "Porto").json());
        assertNull(text(34));
        main.pause();
        receive(ANNUNCI);
        assertNull(text(34));

        // A changed end time is a new announcement; the start of 08:00 is past its half hour.
        page.sync(week.shift(0, "08:00", "13:59", "Porto").json());
        assertEquals("Fine turno. Turno successivo: Sede, domani, dalle 08:00 alle 14:00.", text(34));
        assertNull(text(33));
        notifications().cancelAll();
        receive(ANNUNCI);
        assertNull(text(34));
    }

    // ---- course reminders and their rules ----

    @Test
    public void courseRemindersFromTheSyncAndTheAlarm() throws Exception {
        JsBridge page = page();
        clockAt(9, 44, 57);
        page.sync(new Backup().course("c1", "Corso BLSD", "Aula 3", 0, "10:00", "1h", "15m")
                .course("c4", "Antincendio", "", 1, "09:45", "1g").json());
        // The one-hour reminder (09:00) is due: shown at once.
        assertEquals("Turni GRGPG – Corso BLSD", title(35));
        assertEquals("Tra 1 ora, alle 10:00 · Aula 3", text(35));
        notifications().cancelAll();
        page.rearmCorsi();
        assertNull(text(35));
        ScheduledAlarm alarm = alarm(CORSI);
        assertEquals(at(0, "09:45"), alarm.triggerAtTime);

        waitPast(alarm.triggerAtTime);
        fire(alarm);
        // Two reminders due together stay on screen side by side.
        assertEquals(Arrays.asList("Domani alle 09:45", "Tra 15 minuti, alle 10:00 · Aula 3"), texts(35, Notification.EXTRA_TEXT));
        assertNull(alarm(CORSI));
    }

    @Test
    public void courseReminderTypesAndTheDayBefore() throws Exception {
        clockAt(8, 30, 5);
        // "1g" fires the day before at the course time; "2h" is no reminder type.
        Backup b = new Backup().course("c2", "Antincendio", "", 1, "08:30", "1g", "2h", "ora");
        store(b);
        receive(CORSI);
        assertEquals("Domani alle 08:30", text(35));
        assertEquals(at(1, "08:30"), alarm(CORSI).triggerAtTime);

        store(b.put("ugl_opt_corsi", "0"));
        receive(CORSI);
        assertNull(alarm(CORSI));

        // Reminders of a course that began two hours ago are dropped.
        notifications().cancelAll();
        store(new Backup().course("c3", "Primo soccorso", "", 0, "06:30", "ora", "15m"));
        receive(CORSI);
        assertNull(text(35));
        assertNull(alarm(CORSI));
    }

    // ---- the widget ----

    @Test
    public void widgetFollowsLoginAndService() throws Exception {
        clockAt(4, 29, 30);
        // Yesterday's night shift runs past midnight and is still under way.
        store(new Backup().shift(-1, "22:00", "06:00", "Porto"));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        assertWidget(id, "● SPENTO", "Avvisi audio esclusi · tocca e Accedi", null);

        page().setLogged(1);
        ServiceController<GuardService> service = Robolectric.buildService(GuardService.class).create();
        idle();
        assertWidget(id, "● ATTIVO · in servizio", "Fine tra 1h 30m (22:00 – 06:00)", "\uD83D\uDCCD Porto");

        service.destroy();
        assertWidget(id, "● SPENTO", "Tocca per riattivare", null);

        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        view.findViewById(R.id.w_sos).performClick();
        assertEquals(SosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.w_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetOffDutyShowsTheNextShift() throws Exception {
        clockAt(20, 0, 0);
        store(new Backup().shift(0, "08:00", "14:00", "Porto").shift(1, "08:00", "14:00", "Sede"));
        prefs().edit().putBoolean("logged", true).commit();
        Robolectric.buildService(GuardService.class).create();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        assertWidget(id, "● ATTIVO · fuori servizio", "Prossimo turno domani 08:00–14:00", "\uD83D\uDCCD Sede");

        store(new Backup());
        WidgetProvider.updateAll(app);
        assertWidget(id, "● ATTIVO · fuori servizio", "Nessun turno in programma", null);
    }

    // ---- boot and clock changes ----

    @Test
    public void bootRestartsTheServiceAndReArmsTheReminders() throws Exception {
        clockAt(6, 0, 0);
        store(new Backup().shift(0, "08:00", "14:00", "Porto"));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        prefs().edit().putBoolean("logged", true).putBoolean("home", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("home", true));
        assertEquals(at(0, "07:00"), alarm(START).triggerAtTime);
        assertEquals(at(0, "08:00"), alarm(ANNUNCI).triggerAtTime);
        assertEquals(at(0, "13:30"), alarm(FINE).triggerAtTime);
        assertWidget(id, "● SPENTO", "Tocca per riattivare", null);
    }

    @Test
    public void clockChangeMovesTheRemindersAndStopsWhenLoggedOut() throws Exception {
        clockAt(6, 0, 0);
        store(new Backup().shift(0, "08:00", "14:00", "Porto"));
        prefs().edit().putBoolean("home", true).commit();
        receive(START); // arms the start reminder, as an earlier sync did
        long before = alarm(START).triggerAtTime;

        clockAt(5, 0, 0); // the clock is put back one hour
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertEquals(3_600_000.0, alarm(START).triggerAtTime - before, 1000);
        assertEquals(at(0, "07:00"), alarm(START).triggerAtTime);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(prefs().getBoolean("home", false));
    }

    // ---- end-of-shift reminder (without the service) ----

    @Test
    public void endReminderOncePerShift() throws Exception {
        clockAt(5, 40, 0);
        store(new Backup().shift(-1, "22:00", "06:00", "Porto").shift(0, "22:00", "06:00", "Porto"));
        prefs().edit().putBoolean("logged", true).commit();
        receive(FINE);
        assertEquals(Arrays.asList("Attenzione! Mancano 30 minuti alla fine del servizio"), spoken());
        assertEquals(String.valueOf(at(0, "06:00")), prefs().getString("fine_last", ""));
        assertEquals(at(1, "05:30"), alarm(FINE).triggerAtTime);

        // The warning of this shift was given (here or by GuardService, same key): not again.
        receive(FINE);
        assertEquals(1, spoken().size());

        // After logout the alarm neither speaks nor arms the next one.
        prefs().edit().remove("fine_last").commit();
        page().setLogged(0);
        receive(FINE);
        assertEquals(1, spoken().size());
        assertNull(alarm(FINE));
    }

    // ---- logout ----

    @Test
    public void logoutCancelsEveryReminder() throws Exception {
        JsBridge page = page();
        clockAt(6, 0, 0);
        page.setLogged(1);
        page.sync(new Backup().shift(0, "08:00", "14:00", "Porto")
                .course("c1", "Corso BLSD", "", 1, "09:00", "1h").json());
        for (String action : new String[] {START, FINE, ANNUNCI, CORSI})
            assertNotNull(action, alarm(action));
        page.exitApp();
        idle();
        for (String action : new String[] {START, FINE, ANNUNCI, CORSI})
            assertNull(action, alarm(action));
    }

    // ---- helpers ----

    /** The bridge the main screen hands its page. */
    private JsBridge page() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return (JsBridge) shadowOf(main.get().webView).getJavascriptInterface("Android");
    }

    /** The code reads the real clock: the default time zone is moved so that the local time is h:m:s now. */
    private static void clockAt(int h, int m, int s) {
        long want = ((h * 60L + m) * 60 + s) * 1000;
        long offset = Math.floorMod(want - System.currentTimeMillis(), DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "T2"));
    }

    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    /** The local time "H:MM" of the day at offset from today, in epoch milliseconds. */
    private static long at(int offset, String hhmm) {
        Calendar c = day(offset);
        String[] p = hhmm.split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void waitPast(long time) throws InterruptedException {
        Thread.sleep(Math.max(0, time - System.currentTimeMillis() + 20));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return ScheduleHelper.getPrefs(app);
    }

    /** What a sync leaves behind (for starts that are not the page). */
    private void store(Backup b) throws Exception {
        prefs().edit().putString("backup", b.json()).commit();
    }

    private void receive(String action) {
        new AlarmReceiver().onReceive(app, new Intent(action));
        idle();
    }

    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    private void fire(ScheduledAlarm a) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(a);
        idle();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private String text(int id) {
        List<String> texts = texts(id, Notification.EXTRA_TEXT);
        return texts.isEmpty() ? null : texts.get(0);
    }

    private String title(int id) {
        return texts(id, Notification.EXTRA_TITLE).get(0);
    }

    /** The given extra of each notification shown under this id, whatever its tag, sorted. */
    private List<String> texts(int id, String extra) {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            if (n.getId() == id) out.add(String.valueOf(n.getNotification().extras.getCharSequence(extra)));
        }
        Collections.sort(out);
        return out;
    }

    /** Texts spoken so far; the engine becomes ready here, as the stored init listener is called. */
    private static List<String> spoken() {
        idle();
        ShadowTextToSpeech tts = shadowOf(SpeechManager.instance.tts);
        if (!SpeechManager.instance.ready) tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return tts.getSpokenTextList();
    }

    private void assertWidget(int id, String status, String info, String place) {
        View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(status, ((TextView) v.findViewById(R.id.w_status)).getText().toString());
        assertEquals(info, ((TextView) v.findViewById(R.id.w_info)).getText().toString());
        TextView loc = v.findViewById(R.id.w_loc);
        assertEquals(place != null, loc.getVisibility() == View.VISIBLE);
        if (place != null) assertEquals(place, loc.getText().toString());
    }

    /** The page's backup as Android.sync receives it: {"data":{"ugl_<year>_<month>":"[{...}]", ...}}. */
    private static final class Backup {
        private final JSONObject data = new JSONObject();

        /** The shift of a day (counted from today), replacing that day's entry; flags are absences. */
        Backup shift(int offset, String from, String to, String place, String... flags) throws Exception {
            Calendar c = day(offset);
            String key = "ugl_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1);
            JSONObject g = new JSONObject().put("day", c.get(Calendar.DAY_OF_MONTH))
                    .put("inizio", from).put("fine", to).put("localita", place);
            for (String f : flags) g.put(f, true);
            JSONArray month = new JSONArray(data.optString(key, "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < month.length(); i++) {
                if (month.getJSONObject(i).getInt("day") != g.getInt("day")) out.put(month.get(i));
            }
            data.put(key, out.put(g).toString());
            return this;
        }

        Backup course(String id, String title, String subtitle, int offset, String time, String... types) throws Exception {
            Calendar c = day(offset);
            JSONArray list = new JSONArray(data.optString("ugl_corsi", "[]"));
            list.put(new JSONObject().put("id", id).put("titolo", title).put("sottotitolo", subtitle).put("note", "")
                    .put("data", String.format(Locale.ROOT, "%d-%02d-%02d", c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)))
                    .put("ora", time).put("promemoria", new JSONArray(Arrays.asList(types))));
            data.put("ugl_corsi", list.toString());
            return this;
        }

        Backup put(String key, String value) throws Exception {
            data.put(key, value);
            return this;
        }

        String json() throws Exception {
            return new JSONObject().put("data", data).toString();
        }
    }
}
