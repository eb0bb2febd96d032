/*
 * Drives the page bridge's speech and sound calls and checks, through the shadow text-to-speech
 * engine and audio manager, what is spoken, in which queue mode, on which stream and when. setUp
 * builds a fresh main screen and takes the bridge it registers, after resetting the app state, the
 * audio mode and the bridge's static sound fields. The engine lives in the SpeechManager instance;
 * tests make it ready by calling the init listener it was created with (engineReady), so anything
 * said before stays queued. Time moves only as the main looper is idled, which runs delayed
 * speech, focus release, retries and volume restoration.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import unnamed.FallAlarmController;
import unnamed.JsBridge;
import unnamed.SpeechManager;

/**
 * Speech and sound from the page, and the speech rules the other jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private Context app;
    private AudioManager audio;
    private JsBridge page;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        // Starts each test in normal mode, the mode in which speech reaches the engine; the call
        // test switches to in-call mode.
        audio.setMode(AudioManager.MODE_NORMAL);
        // The sound test reads alarmRingtone directly, so these statics start empty: no ringtone
        // playing and no alarm volume saved to restore.
        JsBridge.alarmRingtone = null;
        JsBridge.alarmAudioManager = null;
        JsBridge.savedAlarmVolume = null;
        // setup creates the web view, and the bridge is found on it under the name the page uses,
        // "Android".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine of the speech singleton, as the page's first call created it. */
    private static ShadowTextToSpeech engine() {
        // getInstance returns the manager the bridge uses, so its tts field is the engine the
        // page's calls reach; after a restart it is the new engine.
        return shadowOf(SpeechManager.getInstance(RuntimeEnvironment.getApplication()).tts);
    }

    private static void engineReady(int status) {
        // Does what the platform would when the engine finishes starting; idling then runs what
        // the manager posts in response, such as queued texts.
        engine().getOnInitListener().onInit(status);
        idle();
    }

    @Test
    public void pageSpeechIsQueuedUntilReadyThenSpokenInItalianOnAlarmStream_andSoundTestRestoresVolume() {
        // Both texts are held while the engine is not ready; after engineReady they come out first
        // and in order.
        page.speak("Primo", 1);
        page.speak("Secondo", 1);
        idle();
        assertTrue(engine().getSpokenTextList().isEmpty());

        engineReady(TextToSpeech.SUCCESS);
        page.speak("Terzo", 1);
        idle();
        page.beepSpeak("Quarto");
        // Looper time is run on 600 ms rather than only idled, so anything beepSpeak posts with a
        // delay has run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(List.of("Primo", "Secondo", "Terzo", "Quarto"), engine().getSpokenTextList());
        assertEquals(Locale.ITALY, engine().getCurrentLanguage());
        // The parameters of the last speak call carry the stream type.
        assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt("streamType"));
        // Other audio is ducked while speaking and given back afterwards.
        ShadowAudioManager.AudioFocusRequest duck = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, duck.durationHint);
        // One more second lets speech end and focus be given back; the abandoned request must be
        // the same object that was requested.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertSame(duck.audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());

        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The volume is set low, at 2, so the test can see it raised to the maximum while the
        // sound plays and put back to 2 afterwards.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // The device's alarm sound, as the media player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        page.alarmSoundTest(150);
        idle();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Ringtone sound = JsBridge.alarmRingtone;
        assertTrue(sound.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(sound.isPlaying());
    }

    @Test
    public void nothingIsSpokenInACallOrWhileTheBodycamRecords() {
        engineReady(TextToSpeech.SUCCESS);
        // In a call neither plain speech nor the beep-and-speak calls reach the engine; one second
        // of looper time lets delayed speech run, so its absence is real.
        audio.setMode(AudioManager.MODE_IN_CALL);
        page.speak("In chiamata", 1);
        page.beepSpeakTwice("Squillo");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        audio.setMode(AudioManager.MODE_NORMAL);
        // A static flag, set directly; speech in flush mode (0) and the beep variant are both
        // withheld while it is true.
        BodycamService.recording = true;
        page.speak("Registrazione", 0);
        page.beepSpeak("Bip");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(engine().getSpokenTextList().isEmpty());

        BodycamService.recording = false;
        // Only this text is spoken, so nothing withheld earlier was kept for later.
        page.speak("Libero", 1);
        idle();
        assertEquals(List.of("Libero"), engine().getSpokenTextList());
    }

    @Test
    public void flushDropsWhatWasQueued() {
        page.speak("Vecchio", 1);
        // stopSpeak before the engine is ready empties the waiting queue, so the ready call that
        // follows speaks nothing.
        page.stopSpeak();
        engineReady(TextToSpeech.SUCCESS);
        assertTrue(engine().getSpokenTextList().isEmpty());

        page.speak("Uno", 1);
        idle();
        // A second argument of 1 gives QUEUE_ADD and 0 gives QUEUE_FLUSH, read back as the
        // engine's last queue mode.
        assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
        page.speak("Due", 0);
        idle();
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        assertEquals(List.of("Uno", "Due"), engine().getSpokenTextList());
    }

    @Test
    public void failedSpeakIsRequeuedAndTheEngineRestarted_failedInitRetries() {
        engineReady(TextToSpeech.SUCCESS);
        TextToSpeech broken = SpeechManager.getInstance(app).tts;
        // A shut-down engine makes the next speak fail; the manager then builds a new engine and
        // keeps the text for it, while the old engine speaks nothing.
        broken.shutdown();
        page.speak("Riprova", 1);
        idle();
        TextToSpeech second = SpeechManager.getInstance(app).tts;
        assertNotSame(broken, second);
        assertTrue(shadowOf(broken).getSpokenTextList().isEmpty());

        // The new engine fails to start: it is started again 4 s later.
        engineReady(TextToSpeech.ERROR);
        // 4 s of looper time covers the retry after a failed start: a new engine object appears
        // and, once ready, speaks the text kept since the first failure.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertNotSame(second, SpeechManager.getInstance(app).tts);
        engineReady(TextToSpeech.SUCCESS);
        assertEquals(List.of("Riprova"), engine().getSpokenTextList());
    }

    @Test
    public void normalizeTextStripsEmoji() {
        // Emoji with skin tones, keycap marks and joined sequences are removed and the ends
        // trimmed; text made only of emoji becomes empty.
        assertEquals("Buongiorno", SpeechManager.normalizeText(" Buongiorno 👋🏻 "));
        assertEquals("È già l'ora", SpeechManager.normalizeText("È già l'ora ✅"));
        assertEquals("Squadra 1 pronta", SpeechManager.normalizeText("Squadra 1️⃣ pronta 👨‍🚒"));
        assertEquals("", SpeechManager.normalizeText("🚨"));
    }

    @Test
    public void alarmPromptWaitsForTheEngineAndIsDroppedByStoBene() {
        FallAlarmController alarm = FallAlarmController.getInstance(app);
        // A pre-alarm raised before the engine is ready keeps its prompt in pendingPrompt instead
        // of speaking it.
        alarm.triggerPreAlarm("Uomo a terra");
        idle();
        assertNotNull(SpeechManager.getInstance(app).pendingPrompt);
        // resetAlarm(true) drops the kept prompt, so the engine becoming ready afterwards speaks
        // nothing.
        alarm.resetAlarm(true);
        idle();
        engineReady(TextToSpeech.SUCCESS);
        assertTrue(engine().getSpokenTextList().isEmpty());

        // initTts starts a new engine that is not ready, so the second prompt waits again and is
        // spoken once, when that engine is ready.
        SpeechManager.getInstance(app).initTts();
        alarm.triggerPreAlarm("Uomo a terra");
        idle();
        assertTrue(engine().getSpokenTextList().isEmpty());
        engineReady(TextToSpeech.SUCCESS);
        List<String> spoken = engine().getSpokenTextList();
        assertEquals(1, spoken.size());
        assertTrue(spoken.get(0), spoken.get(0).startsWith("Attenzione! Uomo a terra. Stai bene? Premi STO BENE"));
        alarm.resetAlarm(false);
    }
}
