/*
 * Drives the alarm features through Robolectric. Each test stores a logged-in backup with duty(),
 * grants the permissions it needs, and then feeds accelerometer samples, alarm broadcasts or
 * bridge calls. It then advances the main looper and reads the outcome from notifications, the
 * shadow SMS and telecom managers, started intents and the "sic_log" preference. Several
 * FallAlarmController and AlarmActivity fields are static and live on from one test to the next,
 * so setUp clears them before anything runs. An SMS sent after a location lookup finishes on a
 * thread named "grgpg-sms", so settle() must run before an SMS is asserted.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.FallAlarmController;
import unnamed.JsBridge;
import unnamed.AlarmSound;
import unnamed.ScheduleHelper;
import unnamed.SpeechManager;

/**
 * Man down, the periodic check, the alarm screen, SOS, safety tests and the log, and the rules they
 * rest on. The alarm code reads the real clock (System.currentTimeMillis): the sample series
 * sleeps for real, and a countdown is ended by moving FallAlarmController.deadlineMillis.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FallAlarmTest.SmsParts.class)
public class FallAlarmTest {

    /** Robolectric leaves SmsManager.divideMessage to the platform, which has no SMS service here. */
    @Implements(SmsManager.class)
    public static class SmsParts extends ShadowSmsManager {
        /**
         * Hands the whole text back as a single part, so sending goes ahead with one message
         * instead of reaching the platform splitter.
         */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(List.of(text));
        }
    }

    /**
     * The reason a periodic check puts into FallAlarmController.reason, and which the SMS and log
     * lines then quote.
     */
    private static final String CHECK = "Nessuna risposta al controllo";
    /**
     * The status after sending to both numbers duty() stores: "333 1234567" appears as 3331234567
     * and "+39 347-765 4321" as +393477654321.
     */
    private static final String SENT_BOTH = "SMS di emergenza inviato a 3331234567, +393477654321";

    private Application app;
    private SharedPreferences prefs;
    private ShadowSmsManager sms;
    private ShadowLocationManager gps;
    private Sensor accel;

    @Before
    public void setUp() {
        // Resets run before any static field is touched, so a previous test's alarm, countdown
        // deadline, open screen or ringtones cannot leak into this one.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = ScheduleHelper.getPrefs(app);
        FallAlarmController.alarmActive = false;
        FallAlarmController.statusText = null;
        FallAlarmController.reason = null;
        FallAlarmController.deadlineMillis = 0;
        FallAlarmController.keepAlarmNotification = false;
        AlarmActivity.instance = null;
        AlarmActivity.resumed = false;
        AlarmSound.ringtones.clear();
        // Telephony and messaging are declared present; the SMS assertions in these tests depend
        // on the sending path being reachable.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        sms = shadowOf(app.getSystemService(SmsManager.class));
        // Cleared so that an assertNull on the last sent message only sees messages from the
        // current test.
        sms.clearLastSentTextMessageParams();
        gps = shadowOf(app.getSystemService(LocationManager.class));
        // Location is switched on with both providers, so requests can receive fixes from
        // simulateLocation; the SOS test relies on GPS being enabled yet not asked.
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    // ---- man down ----

    @Test
    public void fallSeriesRaisesPreAlarmAndTimeoutTextsBothNumbersWithPosition() throws Exception {
        // "ugl_opt_uat" set to "1" turns man-down sensing on; sensitivitySetsReachTheDetector
        // shows that "0" turns it off.
        duty("ugl_opt_uat", "1");
        grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        startGuard();

        // The magnitude is about 0.52 m/s², below every free-fall threshold (3.0 or 3.5). It lasts
        // 250 ms, which is longer than the 120 ms and 200 ms minimums.
        sample(0.3f, 0.3f, 0.3f);          // free fall ...
        Thread.sleep(250);
        // sqrt(400 + 400 + 100) = 30, above the 17.5 and 25.0 impact thresholds.
        sample(20f, 20f, 10f);             // ... an impact of 30 m/s² ...
        // Still samples of about 9.8 m/s² arrive every 100 ms. The loop stops as soon as the
        // pre-alarm fires, with a cap of 40 rounds, about 4 s.
        for (int i = 0; i < 40 && FallAlarmController.stage == 0; i++) {
            Thread.sleep(100);
            sample(0.1f, 0.2f, 9.8f);      // ... then stillness
        }
        // Stage 2 is where every pre-alarm in these tests lands; a reset or an expired countdown
        // returns it to 0.
        assertEquals(2, FallAlarmController.stage);
        assertEquals("Uomo a terra", FallAlarmController.reason);
        // Notification 77 carries the pre-alarm; 78 reports the SMS or call outcome.
        Notification n = notification(77);
        assertEquals("Uomo a terra! Stai bene?", title(n));
        assertTrue(text(n).startsWith("SMS di emergenza tra "));
        assertEquals("STO BENE", n.actions[0].title.toString());

        // The screen is built from the intent the pre-alarm started, so it gets the same extras.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        idle();
        assertEquals("Uomo a terra!\nStai bene?", screen.statusText.getText().toString());
        // The countdown is read back from the screen; the bound allows for the real seconds spent
        // sampling, up to 30.
        int left = Integer.parseInt(screen.countdownText.getText().toString());
        assertTrue("countdown " + left, left > 20 && left <= 30);

        // The countdown runs out; a GPS fix arrives while the SMS waits for the position.
        FallAlarmController.deadlineMillis = System.currentTimeMillis() - 1;
        // 600 ms of looper time lets the countdown task see the deadline already passed, end the
        // pre-alarm and start sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, FallAlarmController.stage);
        // A fresh 8 m GPS fix with age 0 completes the position lookup that the SMS is waiting on.
        gps.simulateLocation(fix("gps", 45.4642, 9.19, 8, 0));
        // The SMS goes out on the "grgpg-sms" thread, so it must be joined before the text is
        // read.
        settle();

        // Coordinates are written with six decimals: 9.19 becomes 9.190000.
        assertTrue(lastSms().contains("(Uomo a terra). Posizione: https://maps.google.com/?q=45.464200,9.190000"));
        // The last destination is the second number, so sms2 is sent after sms1.
        assertEquals("+393477654321", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(SENT_BOTH, title(notification(78)));
        // Index 0 is the newest log line.
        assertTrue(log()[0].endsWith("Uomo a terra: " + SENT_BOTH));
    }

    // ---- periodic check ----

    @Test
    public void periodicCheckPreAlarmAnsweredFromNotificationElseSmsWhenUnanswered() throws Exception {
        // "ugl_ctrl_min" = "15" puts the check alarm 15 minutes after the service starts.
        duty("ugl_opt_ctrl", "1", "ugl_ctrl_min", "15");
        grant(Manifest.permission.SEND_SMS); // no location permission: the SMS goes without waiting
        long before = System.currentTimeMillis();
        GuardService guard = startGuard();
        // The trigger must fall between start plus 15 min and now plus 15 min, because real time
        // passes during startGuard.
        ScheduledAlarm check = ctrlAlarm();
        assertTrue(check.triggerAtTime >= before + 15 * 60_000L
                && check.triggerAtTime <= System.currentTimeMillis() + 15 * 60_000L);

        // The saved intent of the alarm's PendingIntent is broadcast by hand, standing in for the
        // alarm firing.
        app.sendBroadcast(shadowOf(check.operation).getSavedIntent());
        idle();
        assertEquals(2, FallAlarmController.stage);
        assertEquals(CHECK, FallAlarmController.reason);
        Notification n = notification(77);
        assertEquals("Controllo periodico: stai bene?", title(n));

        // Answered from the notification's button, which reaches the service.
        guard.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        // After STO BENE the stage is 0, notification 77 is cancelled, the log records the reason
        // and no SMS leaves.
        assertEquals(0, FallAlarmController.stage);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(77));
        assertTrue(log()[0].endsWith("STO BENE (" + CHECK + ")"));
        assertNull(sms.getLastSentTextMessageParams());

        // The next check, re-armed, goes unanswered.
        app.sendBroadcast(shadowOf(ctrlAlarm().operation).getSavedIntent());
        // ctrlAlarm() finds the check alarm again, which shows that answering re-armed it.
        idle();
        assertEquals(2, FallAlarmController.stage);
        // Moving the deadline into the past ends the countdown on the next looper pass.
        FallAlarmController.deadlineMillis = System.currentTimeMillis() - 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        // Without location permission the text says that no position is available, and it is sent
        // without waiting.
        assertTrue(lastSms().contains("(" + CHECK + "). Posizione non disponibile"));
        // The status line gains " – posizione non disponibile" when the SMS carried no position.
        assertTrue(log()[0].endsWith(CHECK + ": " + SENT_BOTH + " – posizione non disponibile"));
    }

    // ---- alarm screen ----

    @Test
    public void alarmScreenStoBeneResetsAndLogs_sendNowTextsPositionAndShowsStatus() throws Exception {
        // No extra keys: both numbers and today's shift only.
        duty();
        grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        FallAlarmController alarm = FallAlarmController.getInstance(app);
        // The pre-alarm is raised directly, with no sensing involved.
        alarm.triggerPreAlarm("Uomo a terra");
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        idle();
        assertEquals("STO BENE", screen.confirmButton.getText().toString());
        // STO BENE resets the alarm, closes the screen and logs the reason.
        screen.confirmButton.performClick();
        assertEquals(0, FallAlarmController.stage);
        assertTrue(screen.isFinishing());
        assertTrue(log()[0].endsWith("STO BENE (Uomo a terra)"));

        // No fix comes in 15 s: the newest last known position is sent.
        gps.setLastKnownLocation("gps", fix("gps", 41.9, 12.5, 30, 600_000));
        gps.setLastKnownLocation("network", fix("network", 45.4642, 9.19, 40, 5_000));
        alarm.triggerPreAlarm("Uomo a terra");
        screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        idle();
        // Send now ends the pre-alarm at once. The screen stays open showing the search text until
        // the SMS is done.
        screen.sendNowButton.performClick();
        idle();
        assertEquals(0, FallAlarmController.stage);
        assertEquals("Cerco la posizione e invio l'SMS…", screen.detailText.getText().toString());
        assertFalse(screen.isFinishing());
        // 15 s of looper time with no fix arriving ends the fresh-fix wait, and the last known
        // position is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        settle();
        // A send from the button adds ", richiesta dalla guardia" to the reason.
        assertTrue(lastSms().contains("(Uomo a terra, richiesta dalla guardia). Posizione: "
                + "https://maps.google.com/?q=45.464200,9.190000"));
        // The result is shown as a toast prefixed with a check mark; about 300 ms later the screen
        // closes.
        assertEquals("✅ " + SENT_BOTH, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen.isFinishing());
    }

    // ---- SOS ----

    @Test
    public void pageSosTextsPosition_widgetSosSpeaksAndDials112OnlyAfterConfirm() throws Exception {
        duty();
        grant(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page reaches the app through the bridge registered under the name "Android".
        JsBridge page = (JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");

        assertTrue(page.sosSms());
        idle();
        // Coarse permission only: the network is asked, GPS is not.
        assertTrue(gps.getLocationUpdateListeners("gps").isEmpty());
        gps.simulateLocation(fix("network", 45.4642, 9.19, 20, 0));
        settle();
        assertTrue(lastSms().contains("(SOS). Posizione: https://maps.google.com/?q=45.464200,9.190000"));
        // The outcome is pushed to the page as JavaScript that carries "sic" and the status text.
        assertTrue(shadowOf(main.webView).getLastEvaluatedJavascript().contains("\"sic\",\"" + SENT_BOTH + "\""));
        // "SOS premuto" is logged before the result, so it sits one line below the newest.
        assertTrue(log()[1].endsWith("SOS premuto"));
        // A null value removes both numbers from the backup.
        duty("ugl_sms1", null, "ugl_sms2", null);
        assertFalse(page.sosSms());

        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Clicking the widget's w_sos view starts SosActivity.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.w_sos).performClick();
        Intent sos = shadowOf(app).getNextStartedActivity();
        assertEquals(SosActivity.class.getName(), sos.getComponent().getClassName());
        SosActivity screen = Robolectric.buildActivity(SosActivity.class, sos).setup().get();
        idle();
        // The shadow engine never initialises on its own, so success is reported by hand to let
        // speech start.
        shadowOf(SpeechManager.instance.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 1 s the announcement has been spoken, and no activity has been started yet.
        assertEquals("S O S, 112, Numero Unico Emergenze", shadowOf(SpeechManager.instance.tts).getLastSpokenText());
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CHIAMA 112", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Only the confirm button opens the dialler with tel:112, using ACTION_DIAL, and the SOS
        // screen then finishes.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:112"), dial.getData());
        assertTrue(screen.isFinishing());
    }

    // ---- safety tests and log ----

    @Test
    public void pageSafetyTestsStartPreAlarms_logNewestFirst30Lines_shiftAndPermissions() throws Exception {
        duty();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge page = (JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");

        // safetyTest raises the man-down pre-alarm; safetyTestCtrl raises the check one once
        // resetAlarm(true) has cleared it.
        page.safetyTest();
        assertEquals(2, FallAlarmController.stage);
        assertEquals("Uomo a terra! Stai bene?", title(notification(77)));
        FallAlarmController.getInstance(app).resetAlarm(true);
        page.safetyTestCtrl();
        assertEquals(CHECK, FallAlarmController.reason);
        assertEquals("Controllo periodico: stai bene?", title(notification(77)));
        page.safetyTestCtrl(); // an alarm in progress is not restarted
        // The log comes back newest first.
        String[] lines = page.safetyLog().split("\n");
        // Robolectric's NotificationManager refuses full-screen intents, which the first alarm logs.
        String[] expected = {"Pre-allarme: " + CHECK, "Prova controllo (30 s)", "STO BENE (Uomo a terra)",
                "Schermo intero NON consentito da Android", "Pre-allarme: Uomo a terra"};
        // Each entry follows a prefix and a space, so only its text part is compared.
        for (int i = 0; i < expected.length; i++) assertTrue(lines[i], lines[i].contains(" " + expected[i]));
        // No other lines exist: the five entries are the whole log so far.
        assertEquals(expected.length, lines.length);

        // 31 more entries are logged, the last of them spread over two lines.
        for (int i = 1; i <= 30; i++) FallAlarmController.logEvent(app, "evento " + i);
        FallAlarmController.logEvent(app, "riga uno\nriga due");
        lines = page.safetyLog().split("\n");
        // The log is capped at 30 lines. The two-line entry takes 2 lines, evento 30 down to
        // evento 3 take 28, and evento 1 and 2 and the older safety lines drop out.
        assertEquals(30, lines.length);
        assertTrue(lines[0].endsWith(" riga uno"));
        // A continuation line keeps no prefix.
        assertEquals("riga due", lines[1]);
        assertTrue(lines[29].endsWith(" evento 3"));

        // In shift needs both a login and a shift today in the backup: logging out, or a backup
        // with empty data, makes it false.
        assertTrue(page.safetyInShift());
        prefs.edit().putBoolean("logged", false).commit();
        assertFalse(page.safetyInShift());
        prefs.edit().putBoolean("logged", true).putString("backup", "{\"data\":{}}").commit();
        assertFalse(page.safetyInShift());

        // Safety permissions are requested together under request code 15.
        page.safetyPerms();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(15, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                asked.requestedPermissions);
        // The phone call permission is asked separately, under code 31, and is reported only once
        // granted.
        assertFalse(page.callPermOk());
        page.askCallPerm();
        asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(31, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        grant(Manifest.permission.CALL_PHONE);
        assertTrue(page.callPermOk());
    }

    // ---- rules ----

    @Test
    public void sensitivitySetsReachTheDetector() throws Exception {
        // Each sensitivity word sets five detector values: free-fall threshold, its minimum time,
        // impact threshold, the minimum time after impact and the lying time.
        duty("ugl_opt_uat", "1", "ugl_uat_sens", "alta");
        startGuard();
        FallAlarmController d = FallAlarmController.instance;
        assertTrue(d.sensing);
        assertDetector(d, 3.5, 120, 17.5, 1000, 30_000);
        duty("ugl_opt_uat", "1", "ugl_uat_sens", "bassa");
        // refresh re-reads the backup into the same controller instance d; idle() lets it apply.
        GuardService.refresh();
        idle();
        assertDetector(d, 3.0, 300, 32.5, 2000, 120_000);
        duty("ugl_opt_uat", "1", "ugl_uat_sens", "media");
        GuardService.refresh();
        idle();
        assertDetector(d, 3.0, 200, 25.0, 1500, 60_000);
        duty("ugl_opt_uat", "0");
        GuardService.refresh();
        idle();
        // "ugl_opt_uat" = "0" stops the sensing on the same instance.
        assertFalse(d.sensing);
    }

    @Test
    public void detectorIgnoresFallWithMovement_lyingStillAlarmsOnceUntilMoved() throws Exception {
        duty("ugl_opt_uat", "1");
        startGuard();
        FallAlarmController d = FallAlarmController.instance;
        // Free fall and impact, but the phone keeps moving afterwards.
        sample(0.3f, 0.3f, 0.3f);
        Thread.sleep(250);
        sample(20f, 20f, 10f);
        // After the impact the magnitude swings between 4 and 16 m/s² for 18 × 100 ms, so the
        // stillness needed after an impact never comes.
        for (int i = 0; i < 18; i++) {
            Thread.sleep(100);
            sample(0f, 0f, i % 2 == 0 ? 4f : 16f);
        }
        assertEquals(0, FallAlarmController.stage);
        // impactEndMs back at 0 shows the impact was dropped, not just delayed.
        assertEquals(0, d.impactEndMs);

        // The lying time is cut to 300 ms, so lieStill's 350 ms pause is long enough.
        d.immobilityMs = 300;
        lieStill();
        assertEquals(2, FallAlarmController.stage);
        // After STO BENE, lying on undisturbed raises no new alarm.
        d.resetAlarm(true);
        lieStill();
        assertEquals("still after STO BENE", 0, FallAlarmController.stage);
        // sqrt(16 + 16 + 144) ≈ 13.3 m/s² counts as movement and re-arms the lying-still alarm.
        sample(4f, 4f, 12f); // moved
        lieStill();
        assertEquals(2, FallAlarmController.stage);
    }

    @Test
    public void numbersCleaned_smsWithoutNumbersOrPermission() throws Exception {
        // Counts completion callbacks: each sendSmsAndLocation call below runs it once, even when
        // nothing is sent.
        AtomicInteger done = new AtomicInteger();
        Runnable after = done::incrementAndGet;
        // With "12-345" as the only number, the send is treated as having no number set.
        duty("ugl_sms1", "12-345", "ugl_sms2", null);
        FallAlarmController.alarmActive = true;
        FallAlarmController.sendSmsAndLocation(app, "Prova", false, after);
        assertEquals(1, done.get());
        assertTrue(log()[0].endsWith("Prova: nessun numero SMS impostato"));
        assertEquals("Nessun numero SMS impostato", FallAlarmController.statusText);

        // Numbers with spaces, dashes, brackets and dots; the compose URI below shows them
        // cleaned.
        duty("ugl_sms1", "333 12-34 56", "ugl_sms2", "+39 (347) 765.4321");
        FallAlarmController.sendSmsAndLocation(app, "Prova", false, after);
        assertEquals(2, done.get());
        // SEND_SMS is not granted in this test, so a failure notification 78 is posted.
        assertTrue(log()[0].endsWith("Prova: permesso SMS mancante"));
        assertEquals("SMS NON inviato", title(notification(78)));

        // Through the messaging app no SMS permission is needed; no location permission either.
        FallAlarmController.sendSmsAndLocation(app, "Prova", true, after);
        // The messaging-app path also finishes through settle before the callback count is
        // checked.
        settle();
        assertEquals(3, done.get());
        assertNull(sms.getLastSentTextMessageParams());
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        // Both cleaned numbers are joined with a comma in one smsto URI.
        assertEquals("smsto:333123456,+393477654321", compose.getDataString());
        assertTrue(compose.getStringExtra("sms_body").contains("(Prova). Posizione non disponibile"));
        // Notification 79 tells the user to tap it and press send.
        assertEquals("SMS di emergenza pronto: tocca e premi INVIA", title(notification(79)));
    }

    @Test
    public void emergencyActionTokens() throws Exception {
        // Each row is the "ugl_sic_azioni" value followed by the expected sms, call and avviso
        // flags.
        String[][] cases = { // ugl_sic_azioni, then sms / call / avviso enabled
                {null, "1", "0", "0"}, {" ", "1", "0", "0"}, {"foo", "1", "0", "0"},
                {"call, avviso", "0", "1", "1"}, {"foo,call", "0", "1", "0"}, {"sms,call", "1", "1", "0"}};
        for (String[] c : cases) {
            duty("ugl_sic_azioni", c[0]);
            String got = (FallAlarmController.isActionEnabled(app, "sms") ? "1" : "0")
                    + (FallAlarmController.isActionEnabled(app, "call") ? "1" : "0")
                    + (FallAlarmController.isActionEnabled(app, "avviso") ? "1" : "0");
            // Empty, blank or unknown values fall back to SMS only. Tokens are split on commas
            // with spaces trimmed, and unknown ones are ignored: "foo,call" gives 010, with no
            // SMS.
            assertEquals("azioni " + c[0], c[1] + c[2] + c[3], got);
        }
    }

    @Test
    public void callOnlyTimeoutCallsInSpeakerphone_callOrderAndMissingNumberOrPermission() throws Exception {
        // With call as the only action, the timeout dials instead of texting.
        duty("ugl_sic_azioni", "call");
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        AudioManager audio = app.getSystemService(AudioManager.class);
        FallAlarmController.getInstance(app).triggerPreAlarm("Uomo a terra");
        FallAlarmController.deadlineMillis = System.currentTimeMillis() - 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The call goes to the first number with the speakerphone extra set.
        ShadowTelecomManager.OutgoingCallRecord call = telecom().getLastOutgoingCall();
        assertEquals("3331234567", call.address.getSchemeSpecificPart());
        assertTrue(call.extras.getBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE));
        assertNull(sms.getLastSentTextMessageParams());
        assertTrue(log()[0].endsWith("Uomo a terra: Chiamata automatica in vivavoce a 3331234567"));
        // Speakerphone is turned off by hand; within 3 s the code has turned it back on.
        audio.setSpeakerphoneOn(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.isSpeakerphoneOn());

        // "ugl_sic_call" picks the target. "sms2" gives the second number. "co" uses "ugl_telCO"
        // cleaned ("02 1234" to 021234), but falls back to the first number when that is only
        // "12". A first number of "--" falls back to the second.
        assertEquals("+393477654321", callWith("ugl_sic_call", "sms2"));
        assertEquals("021234", callWith("ugl_sic_call", "co", "ugl_telCO", "02 1234"));
        assertEquals("3331234567", callWith("ugl_sic_call", "co", "ugl_telCO", "12"));
        assertEquals("+393477654321", callWith("ugl_sms1", "--"));

        // Calls made so far; the two failures below must add none.
        int calls = telecom().getAllOutgoingCalls().size();
        duty("ugl_sms1", null, "ugl_sms2", null);
        FallAlarmController.callEmergencyNumber(app, "Prova");
        assertTrue(log()[0].endsWith("Prova: chiamata automatica NON partita – nessun numero"));
        duty();
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        FallAlarmController.callEmergencyNumber(app, "Prova");
        assertTrue(log()[0].endsWith("Prova: chiamata automatica NON partita – permesso Telefono mancante"));
        // A missing permission also posts failure notification 78.
        assertEquals("Chiamata NON partita", title(notification(78)));
        assertEquals(calls, telecom().getAllOutgoingCalls().size());
    }

    @Test
    public void whatsAppNeedsTheAppAndNormalisesNumbers() throws Exception {
        // "ugl_wa_also" asks for WhatsApp as well; without the app installed, only a log line is
        // written.
        duty("ugl_wa_also", "1");
        String[] numbers = {"333 1234567", "12345", "0041 12 345 67 89"};
        FallAlarmController.sendWhatsApp(app, numbers, "SOS testo", false);
        assertTrue(log()[0].endsWith("WhatsApp non installato: inviato solo l'SMS"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(81));

        PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        // The business package alone is enough to send.
        shadowOf(app.getPackageManager()).installPackage(business);
        FallAlarmController.sendWhatsApp(app, numbers, "SOS testo", false);
        Intent chat = shadowOf(notification(81).contentIntent).getSavedIntent();
        assertEquals("com.whatsapp.w4b", chat.getPackage());
        // A national number gets the 39 prefix, so "333 1234567" becomes 393331234567; the text is
        // URL-encoded as SOS%20testo.
        assertEquals("https://api.whatsapp.com/send?phone=393331234567&text=SOS%20testo", chat.getDataString());
        // "0041 …" loses its 00 and becomes 41123456789.
        assertTrue(shadowOf(notification(82).contentIntent).getSavedIntent().getDataString()
                .contains("phone=41123456789&"));
        // "12345" yields no chat and takes no id, so the third number lands on 82 and 83 stays
        // empty.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(83));
        // A leading + is dropped. 11 digits are kept, while 7 digits and 16 digits give null.
        assertEquals("41123456789", FallAlarmController.normalizePhone("+41 12 345 67 89"));
        assertEquals("33312345678", FallAlarmController.normalizePhone("33312345678"));
        assertNull(FallAlarmController.normalizePhone("+1234567"));
        assertNull(FallAlarmController.normalizePhone("+1234567890123456"));
    }

    // ---- helpers ----

    /**
     * A logged-in backup with all-day shifts yesterday, today and tomorrow, the two SMS numbers
     * and the given keys (a null value removes the key).
     */
    private void duty(String... kv) throws Exception {
        // The two default numbers, written with spaces and a dash so that cleaning is exercised.
        JSONObject data = new JSONObject().put("ugl_sms1", "333 1234567").put("ugl_sms2", "+39 347-765 4321");
        // Yesterday, today and tomorrow each get a 0:00–0:00 shift under their month key
        // ugl_<year>_<1-based month>.
        for (int d = -1; d <= 1; d++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, d);
            String key = "ugl_" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1);
            // The month read back is the one already stored, so days of the same month add up;
            // near a month's edge, yesterday or tomorrow falls under a different key.
            JSONArray month = new JSONArray(data.optString(key, "[]"));
            month.put(new JSONObject().put("day", c.get(Calendar.DAY_OF_MONTH))
                    .put("inizio", "0:00").put("fine", "0:00"));
            data.put(key, month.toString());
        }
        // Keys and values come in pairs; a null value removes the key.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) data.remove(kv[i]);
            else data.put(kv[i], kv[i + 1]);
        }
        // commit writes at once, so code run straight afterwards reads the new backup.
        prefs.edit().putString("backup", new JSONObject().put("data", data).toString())
                .putBoolean("logged", true).commit();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** GuardService started as GuardService.start does, with an accelerometer on the device. */
    private GuardService startGuard() {
        // The accelerometer is added before the service is created, so the service can find and
        // register with it.
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accel);
        Intent start = new Intent(app, GuardService.class).setAction("rf");
        GuardService s = Robolectric.buildService(GuardService.class, start).create().startCommand(0, 1).get();
        idle();
        return s;
    }

    private void sample(float x, float y, float z) {
        // Timestamps come from System.nanoTime, so the detector sees real intervals between
        // samples.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    /** 20 flat still samples fill the window, then a last one after the (shortened) lying time. */
    private void lieStill() throws InterruptedException {
        // 20 samples of about 9.8 m/s² fill the window; the sample after 350 ms passes the 300 ms
        // lying time.
        for (int i = 0; i < 20; i++) sample(0.1f, 0.1f, 9.8f);
        Thread.sleep(350);
        sample(0.1f, 0.1f, 9.8f);
    }

    private static void assertDetector(FallAlarmController d, double fall, long fallMs, double impact,
            long afterMs, long stillMs) {
        assertEquals(fall, d.threshFall, 0);
        assertEquals(fallMs, d.freeFallMinMs);
        assertEquals(impact, d.threshImpact, 0);
        assertEquals(afterMs, d.impactMinMs);
        assertEquals(stillMs, d.immobilityMs);
    }

    private static Location fix(String provider, double lat, double lon, float accuracy, long age) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // The fix time is set age milliseconds before now.
        l.setTime(System.currentTimeMillis() - age);
        return l;
    }

    private ScheduledAlarm ctrlAlarm() {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The check alarm is recognised by the "ctrl" action of its saved intent; alarms
            // without an operation are skipped.
            if (a.operation != null && "ctrl".equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        // No check alarm fails the test here.
        throw new AssertionError("no ctrl alarm");
    }

    private String callWith(String... kv) throws Exception {
        // The given keys are stored over the default backup before the call is placed.
        duty(kv);
        FallAlarmController.callEmergencyNumber(app, "Prova");
        return telecom().getLastOutgoingCall().address.getSchemeSpecificPart();
    }

    private ShadowTelecomManager telecom() {
        return shadowOf(app.getSystemService(TelecomManager.class));
    }

    private String lastSms() {
        ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
        // Fails with a message rather than a NullPointerException when nothing was sent.
        assertTrue("no SMS sent", p != null);
        return p.getText();
    }

    private String[] log() {
        // With no log stored, this returns a single empty string.
        return prefs.getString("sic_log", "").split("\n");
    }

    private Notification notification(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        assertTrue("no notification " + id, n != null);
        return n;
    }

    private static String title(Notification n) {
        // A missing title comes back as the string "null".
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        // A missing text comes back as the string "null".
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, waits for the SMS sending thread, then runs what it posted. */
    private static void settle() throws InterruptedException {
        idle();
        // Every thread named "grgpg-sms" is waited on for up to 10 s each; the second idle then
        // runs what it posted to the main looper.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("grgpg-sms")) t.join(10_000);
        }
        idle();
    }
}
