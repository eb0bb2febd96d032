package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.JsBridge;
import unnamed.ScheduleHelper;
import unnamed.SpeechManager;

/**
 * The half-hour time signal, the end-of-shift warning from the service's "ev" alarm and the beep
 * at home, from the "ev" alarm and the page's setHome. The code reads the real clock: the default
 * time zone is moved so that the local time of day is the one a test needs (see clockAt).
 */
@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

    private static final String WARNING = "Attenzione! Mancano 30 minuti alla fine del servizio";
    private static final long DAY = 86_400_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<byte[]> tones = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener toneListener = (track, pcm, format) -> {
        if (format.getSampleRate() == 44100) tones.add(pcm);
    };
    private TimeZone zone;
    private ServiceController<GuardService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AppState.reset();
        zone = TimeZone.getDefault();
        ShadowAudioTrack.addAudioDataListener(toneListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(toneListener);
        TimeZone.setDefault(zone);
    }

    // ---- the time signal ----

    @Test
    public void timeSignalOncePerHalfHourThenNextAlarm() throws Exception {
        startService();
        clockAt(14, 30, 0);
        ev();
        assertEquals(List.of("Sono le ore quattordici e trenta"), spoken());
        assertEquals(at(15, 0), evAlarm().triggerAtTime);

        ev(); // a second alarm in the same half hour
        assertEquals(1, spoken().size());
        assertEquals(at(15, 0), evAlarm().triggerAtTime);
    }

    @Test
    public void timeSignalWordsAndWindows() throws Exception {
        startService();
        int[][] times = {{0, 0}, {0, 35}, {1, 0}, {1, 30}, {9, 1}, {9, 40}, {10, 10}, {23, 7}};
        for (int[] t : times) {
            clockAt(t[0], t[1], 0);
            ev();
        }
        // 9:40 and 10:10 are outside the first ten minutes of their half hour.
        assertEquals(List.of("È mezzanotte", "È mezzanotte e 35", "È l'una", "È l'una e trenta",
                "Sono le ore nove e un minuto", "Sono le ore ventitré e sette"), spoken());
    }

    @Test
    public void timeSignalOptions() throws Exception {
        clockAt(14, 0, 0);
        store(null, null, "segnale", "0");
        startService();
        ev();
        assertTrue(spoken().isEmpty());
        // The silent alarm did not use up the half hour.
        store(null, null, "segnale", "1");
        ev();
        assertEquals(List.of("Sono le ore quattordici"), spoken());

        clockAt(14, 30, 0);
        store(null, null, "volume", "0");
        ev();
        assertEquals(1, spoken().size());
    }

    @Test
    public void evAlarmStartsTheServiceWhenDownAndDisarmsWhenLoggedOut() throws Exception {
        clockAt(8, 30, 0);
        prefs().edit().putBoolean("logged", true).commit();
        ev();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ev", started.getAction());
        service = Robolectric.buildService(GuardService.class, started).create().startCommand(0, 1);
        assertEquals(List.of("Sono le ore otto e trenta"), spoken());
        assertEquals(at(9, 0), evAlarm().triggerAtTime);

        clockAt(9, 0, 0);
        prefs().edit().putBoolean("logged", false).commit();
        ev();
        assertEquals(1, spoken().size());
        assertNull(evAlarm());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // ---- the end-of-shift warning ----

    @Test
    public void endOfShiftWarningOncePerShift() throws Exception {
        clockAt(13, 40, 0);
        store("08:00", "14:00");
        startService();
        ev();
        assertEquals(List.of(WARNING), spoken());

        ev();
        // The reminder without the service shares the key: no second warning either.
        new AlarmReceiver().onReceive(app, new Intent("it.evmedex.turnigrgpg.FINE_REMINDER"));
        assertEquals(1, spoken().size());
    }

    @Test
    public void endWarningFollowsTheTimeSignalAndArmsItsOwnAlarm() throws Exception {
        clockAt(13, 30, 0);
        store("08:00", "14:00");
        startService();
        ev();
        // At :00 and :30 the warning waits 4.5 s for the time signal.
        assertEquals(List.of("Sono le ore tredici e trenta"), spoken());
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(List.of("Sono le ore tredici e trenta", WARNING), spoken());

        // A shift ending at 14:20: the next alarm is its warning at 13:50, not 14:00.
        clockAt(13, 40, 0);
        store("08:00", "14:20");
        ev();
        assertEquals(at(13, 50), evAlarm().triggerAtTime);
        clockAt(13, 50, 0);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(evAlarm());
        assertEquals(List.of("Sono le ore tredici e trenta", WARNING, WARNING), spoken());
    }

    @Test
    public void noEndWarningForShortShiftsOrWithTheOptionOff() throws Exception {
        clockAt(13, 40, 0);
        store("13:30", "14:00");
        startService();
        ev();
        store("08:00", "14:00", "avviso_fine", "0");
        ev();
        assertTrue(spoken().isEmpty());
    }

    // ---- the beep at home ----

    @Test
    public void beepEveryHalfSecondAtHomeWhileTheAppIsAway() throws Exception {
        JsBridge page = page();
        startService();
        page.sync(backup(null, null, "bip", "1"));
        page.setHome(1);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(tones.isEmpty()); // the app is in front

        main.pause();
        idle();
        assertEquals(1, tones.size());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(3, tones.size());
        byte[] pcm = tones.get(0);
        assertEquals(50, pcm.length / 2 * 1000 / 44100); // ms
        assertEquals(800, hz(pcm), 20);

        page.setHome(0);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(3, tones.size());
    }

    @Test
    public void beepNeedsTheOptionAndVolumeAndStopsWithTheAppInFront() throws Exception {
        JsBridge page = page();
        startService();
        main.pause();
        page.setHome(1); // "bip" is off unless set
        page.sync(backup(null, null, "volume", "0", "bip", "1"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(tones.isEmpty());

        page.sync(backup(null, null, "volume", "5", "bip", "1"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(tones.size() >= 2);

        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        int heard = tones.size();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(heard, tones.size());
    }

    // ---- helpers ----

    /**
     * As RemindersTest.clockAt, but the zone moves by the least amount from the one in force, so
     * that a test moving its clock by minutes stays on the same day.
     */
    private static void clockAt(int h, int m, int s) {
        long now = System.currentTimeMillis();
        long offset = TimeZone.getDefault().getOffset(now);
        long delta = Math.floorMod(((h * 60L + m) * 60 + s) * 1000 - now - offset, DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset + (delta > DAY / 2 ? delta - DAY : delta)), "T3"));
    }

    /** Today's local time h:m in epoch milliseconds. */
    private static long at(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return ScheduleHelper.getPrefs(app);
    }

    /** The page's backup: today's shift from-to (none when null) and options as key, value pairs. */
    private static String backup(String from, String to, String... options) throws Exception {
        JSONObject data = new JSONObject();
        Calendar c = Calendar.getInstance();
        if (from != null) {
            data.put("ugl_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1), new JSONArray().put(
                    new JSONObject().put("day", c.get(Calendar.DAY_OF_MONTH)).put("inizio", from).put("fine", to)).toString());
        }
        for (int i = 0; i < options.length; i += 2) data.put("ugl_opt_" + options[i], options[i + 1]);
        return new JSONObject().put("data", data).toString();
    }

    /** What a sync leaves behind. */
    private void store(String from, String to, String... options) throws Exception {
        prefs().edit().putString("backup", backup(from, to, options)).commit();
    }

    /** Logged in, the service started as GuardService.start does (its first "ev" alarm armed). */
    private void startService() {
        prefs().edit().putBoolean("logged", true).commit();
        service = Robolectric.buildService(GuardService.class, new Intent(app, GuardService.class).setAction("rf"))
                .create().startCommand(0, 1);
        idle();
    }

    /** The main screen in front and the bridge it hands its page. */
    private JsBridge page() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return (JsBridge) shadowOf(main.get().webView).getJavascriptInterface("Android");
    }

    /** The half-hour alarm arrives. */
    private void ev() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("ev"));
        idle();
    }

    private ScheduledAlarm evAlarm() {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("ev".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** Texts spoken so far; the engine becomes ready here, as the stored init listener is called. */
    private static List<String> spoken() {
        idle();
        ShadowTextToSpeech tts = shadowOf(SpeechManager.instance.tts);
        if (!SpeechManager.instance.ready) tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return tts.getSpokenTextList();
    }

    /** The frequency of a 16-bit mono 44.1 kHz tone, from its sign changes. */
    private static double hz(byte[] pcm) {
        int changes = 0;
        short last = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            short v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            if (i > 0 && (v < 0) != (last < 0)) changes++;
            last = v;
        }
        return changes / 2.0 / (pcm.length / 2 / 44100.0);
    }
}
