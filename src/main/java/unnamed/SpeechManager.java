package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

/**
 * Owns the TextToSpeech engine, reached through getInstance. Texts wait in pendingQueue until
 * TtsInitListener marks the engine ready; SpeechTask kind 1 then speaks them in Italian on the
 * alarm stream. While anything is spoken or beeped, other audio is ducked through a transient
 * audio focus counted by duckDepth; restoreVolumeTask gives it back 400 ms after the last utterance
 * of the current generation, and watchdogTask gives it back if no utterance callback arrives.
 */
public final class SpeechManager {

    /**
     * Main-thread handler that runs every speech task.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Assigned only by getInstance.
     */
    public static SpeechManager instance;

    /**
     * The application context when built through getInstance.
     */
    public final Context context;

    public TextToSpeech tts;

    /**
     * Set by TtsInitListener once the engine is configured; cleared by initTts.
     */
    public volatile boolean ready;

    /**
     * Set by SpeechProgressListener while an utterance plays.
     */
    public volatile boolean speaking;

    /**
     * Texts waiting for the engine, as {text, "1"} (add to the queue) or {text, "0"} (flush).
     * Only touched under this object's monitor.
     */
    public final ArrayList<String[]> pendingQueue = new ArrayList<String[]>();

    /**
     * Incremented by every flush; utterance ids are "g" plus this value.
     */
    public int utteranceGeneration;

    /**
     * Ducks taken by beeps and utterances of the current generation and not yet released.
     */
    public int duckDepth;

    public final SpeechActionTask restoreVolumeTask = new SpeechActionTask(this, 5);
    public final SpeechActionTask watchdogTask = new SpeechActionTask(this, 0);

    /**
     * Failed engine starts in a row, counted by TtsInitListener.
     */
    public int initRetries;

    /**
     * The alarm prompt that arrived while the engine was not ready; TtsInitListener speaks it.
     */
    public volatile String pendingPrompt;

    /**
     * The focus request held while ducking; the same object must be abandoned.
     */
    private AudioFocusRequest focusRequest;

    public SpeechManager(Context ctx) {
        this.context = ctx;
        initTts();
        // Speech stops when a call starts ringing.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                ctx.getSystemService(AudioManager.class)
                        .addOnModeChangedListener(ctx.getMainExecutor(), new ModeChangeListener(this));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Synchronized lazy singleton on the application context.
     */
    public static synchronized SpeechManager getInstance(Context ctx) {
        if (instance == null) instance = new SpeechManager(ctx.getApplicationContext());
        return instance;
    }

    /**
     * True while the phone rings, a call is on or the bodycam records.
     */
    public static boolean isInCall(Context ctx) {
        return FallAlarmController.isInCall(ctx);
    }

    /**
     * Nothing is spoken or beeped while busy (same test as isInCall).
     */
    public static boolean isBusy(Context ctx) {
        return FallAlarmController.isInCall(ctx);
    }

    /**
     * Drops emoji and trims, so "ok👍 " becomes "ok"; may return "".
     */
    public static String normalizeText(String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(new EmojiFilter(sb));
        return sb.toString().trim();
    }

    /**
     * Plays a sine tone of hz for ms at volume (0..1), on the alarm stream when alarm is set,
     * else on the media stream. The track is released shortly after the tone ends.
     */
    public static void playTone(int hz, int ms, float volume, boolean alarm) {
        try {
            int rate = 44100;
            int n = rate * ms / 1000;
            // 16-bit little-endian mono samples.
            byte[] pcm = new byte[n * 2];
            for (int i = 0; i < n; i++) {
                short s = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 32767);
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(alarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.length)
                    .build();
            track.write(pcm, 0, pcm.length);
            track.setVolume(volume);
            track.play();
            mainHandler.postDelayed(new UiTask(track, 6), ms + 100L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Short beep on the alarm stream; it ends before SpeakTask speaks 500-550 ms later.
     */
    public static void playBeep(float volume) {
        playTone(880, 200, volume, true);
    }

    /**
     * Starts a new engine (shutting down the old one); TtsInitListener finishes the set-up.
     */
    public void initTts() {
        ready = false;
        TextToSpeech old = tts;
        if (old != null) {
            try {
                old.shutdown();
            } catch (Exception ignored) {
            }
        }
        tts = new TextToSpeech(context, new TtsInitListener(this));
    }

    /**
     * Speaks text, adding it to the engine's queue when add is set, else cutting what is spoken;
     * waits in pendingQueue while the engine is not ready.
     */
    public synchronized void enqueue(String text, boolean add) {
        if (!ready) {
            pendingQueue.add(new String[]{text, add ? "1" : "0"});
            return;
        }
        speakAsync(text, add);
    }

    public void speakAsync(String text, boolean add) {
        mainHandler.post(new SpeechTask(this, add, text, 1));
    }

    /**
     * Beep, then speak text cutting what is spoken.
     */
    public void speak(String text) {
        mainHandler.post(new SpeakTask(this, ScheduleHelper.getVolume(context), text, 0));
    }

    /**
     * Beep, then speak text after what is spoken; nothing when the volume option is 0 or busy.
     */
    public void speakIfEnabled(String text) {
        float volume = ScheduleHelper.getVolume(context);
        if (volume > 0 && !isBusy(context)) {
            mainHandler.post(new SpeakTask(this, volume, text, 1));
        }
    }

    /**
     * Speaks text at once, cutting what is spoken, with no beep.
     */
    public void speakNow(String text) {
        enqueue(text, false);
    }

    public void stopSpeaking() {
        mainHandler.post(new SpeechActionTask(this, 1));
    }

    /**
     * Drops the waiting texts and alarm prompt, stops the engine and gives the volume back.
     */
    public void stopAll() {
        synchronized (this) {
            pendingQueue.clear();
        }
        pendingPrompt = null;
        speaking = false;
        try {
            if (tts != null) tts.stop();
        } catch (Exception ignored) {
        }
        restoreVolume();
    }

    /**
     * Takes one duck; the first one requests transient audio focus so other sounds duck.
     */
    public void duckVolume() {
        duckDepth++;
        mainHandler.removeCallbacks(watchdogTask);
        mainHandler.postDelayed(watchdogTask, 5000L);
        if (focusRequest == null && Build.VERSION.SDK_INT >= 26) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
            ShiftNotificationHelper.requestAudioFocus(context.getSystemService(AudioManager.class), focusRequest);
        }
    }

    /**
     * Releases one duck of generation gen; older generations were dropped by their flush. The
     * last one schedules restoreVolumeTask 400 ms later.
     */
    public void releaseDuck(int gen) {
        if (gen != utteranceGeneration || duckDepth <= 0) return;
        duckDepth--;
        if (duckDepth == 0) {
            mainHandler.removeCallbacks(restoreVolumeTask);
            mainHandler.postDelayed(restoreVolumeTask, 400L);
        }
    }

    /**
     * Drops every duck and abandons the audio focus.
     */
    public void restoreVolume() {
        duckDepth = 0;
        mainHandler.removeCallbacks(restoreVolumeTask);
        mainHandler.removeCallbacks(watchdogTask);
        AudioFocusRequest request = focusRequest;
        focusRequest = null;
        if (request != null) {
            ShiftNotificationHelper.abandonAudioFocus(context.getSystemService(AudioManager.class), request);
        }
    }
}
