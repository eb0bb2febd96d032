/*
 * Holds the state for hands-free bodycam triggers: a media session, broadcast receivers, a shake
 * listener and a wake lock, plus counters that other classes in the package update directly.
 * Settings come from a JSON string in preferences. Triggers reach the bodycam service through
 * notifyTrigger, which enforces a cooldown, and postTrigger hops onto the main thread first.
 * release undoes each registration in turn and clears the fields, and updateSessionActive ties the
 * media session's active state to the screen state.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.KeyEvent;

import it.evmedex.turnigrgpg.BodycamService;

import org.json.JSONObject;

public final class MediaKeyController {
    /**
     * Vendor broadcast actions for side, push-to-talk and emergency buttons; buildIntentFilter
     * adds every entry.
     */
    public static final String[] KEY_ACTIONS = {
        "android.intent.action.PTT.down",
        "android.intent.action.SOS.down",
        "android.intent.action.SOS",
        "com.sonim.intent.action.PTT_KEY_DOWN",
        "com.sonim.intent.action.SOS_KEY_DOWN",
        "com.sonim.intent.action.YELLOW_KEY_DOWN",
        "com.sonim.intent.action.GREEN_KEY_DOWN",
        "com.runbo.ptt.key.down",
        "com.runbo.sos.key.down",
        "com.ruggear.intent.action.SOS",
        "com.ruggear.intent.action.PTT.down",
        "com.kyocera.intent.action.SOS_BUTTON",
        "com.kyocera.intent.action.PTT_BUTTON",
        "com.kyocera.android.intent.action.PTT_BUTTON",
        "com.kodiak.intent.action.KEYCODE_SOS",
        "com.kodiak.intent.action.PTT_BUTTON",
        "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY",
        "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY",
        "com.zello.ptt.down",
        "com.symbol.button.L2",
        "com.symbol.button.R2" };
    public static MediaKeyController instance;

    private static final long TRIGGER_COOLDOWN_MS = 5000;

    public final SplashStatusUpdater callback;
    /**
     * Bound to the main looper, so the trigger and shake tasks posted here run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * MediaKeyCallback compares each key-down event against this; the default is volume up.
     */
    public int triggerKeyCode = KeyEvent.KEYCODE_VOLUME_UP;
    public int pressesRequired = 3;
    public String customKeyAction = null;

    public MediaSession mediaSession;
    public ControlReceiver keyReceiver, screenReceiver;
    public SensorManager sensorManager;
    public ShakeListener shakeListener;
    public boolean active = false;

    public int keyPressCount = 0;
    public long firstKeyPressTime = 0;
    /**
     * Epoch milliseconds of the last forwarded trigger; starting at 0 lets the first trigger pass
     * the cooldown.
     */
    public long lastTriggerTime = 0;

    /**
     * Written by ShakeListener: shakeCount counts hits within 1500 ms of firstShakeTime, and
     * lastShakeTime keeps hits at least 150 ms apart.
     */
    public int shakeCount = 0;
    public long firstShakeTime = 0;
    public long lastShakeTime = 0;
    /**
     * In multiples of Earth gravity: ShakeListener ignores readings whose total acceleration is
     * under 2.6 g.
     */
    public float shakeThreshold = 2.6f;

    public final Context appContext;
    // Rotazione del device in gradi (0/90/180/270), -1 finché non rilevata.
    public volatile int rotation = -1;

    public PowerManager.WakeLock wakeLock;
    public static volatile long testModeUntil = 0;

    public MediaKeyController(final Context context, final SplashStatusUpdater callback) {
        // Only the application context is kept here, and release unregisters receivers through
        // this same context.
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    public static JSONObject loadSettings(final Context context) {
        // A missing key reads as "{}" and any failure yields an empty object, so callers always
        // get a JSONObject whose opt lookups fall back to defaults.
        try { return new JSONObject(ScheduleHelper.getPrefs(context).getString("bcq", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * The playback keys a media session reports; the volume keys, including the default trigger
     * key, are not in this set.
     */
    public static boolean isMediaKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
            || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    // true se almeno un'opzione è abilitata.
    public static boolean hasEnabledOption(final JSONObject settings) {
        // optBoolean gives false for absent keys, so an empty settings object enables nothing.
        return settings.optBoolean("vol")
            || settings.optBoolean("lock")
            || settings.optBoolean("shake");
    }

    // Filtro dei broadcast dei pulsanti laterali riconosciuti.
    public static IntentFilter buildIntentFilter(final String extra) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : KEY_ACTIONS) filter.addAction(action);
        // Azione aggiuntiva configurata dall'utente.
        if (extra != null && !extra.isEmpty()) {
            // Any exception from the extra action is swallowed, so the built-in actions still form
            // a usable filter.
            try { filter.addAction(extra); } catch (Exception ignored) {}
        }
        return filter;
    }

    // Vibrazioni notifica
    public static void vibratePattern(final Context context, final boolean success) {
        try {
            final Vibrator vibrator;
            // From API 31 the default vibrator comes from VibratorManager; older releases fetch
            // the Vibrator service directly.
            if (Build.VERSION.SDK_INT >= 31) {
                vibrator = context.getSystemService(VibratorManager.class).getDefaultVibrator();
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Tre impulsi lunghi oppure due impulsi brevi.
            final long[] pattern = success
                ? new long[]{0, 700, 150, 700, 150, 700}
                : new long[]{0, 120, 100, 120};
            // Patterns alternate off and on durations, starting with a 0 ms delay. The success
            // pattern lasts 2400 ms in total, the other 340 ms.
            if (Build.VERSION.SDK_INT >= 26) {
                // Ampiezza massima sugli impulsi, zero sulle pause.
                final int[] amplitudes = new int[pattern.length];
                // Odd indexes are the on-durations, so they get full amplitude 255 and the pauses
                // stay 0; the success pattern yields {0,255,0,255,0,255}.
                for (int i = 1; i < pattern.length; i += 2) amplitudes[i] = 255;
                final VibrationEffect effect = ApiCompat.createWaveform(pattern, amplitudes);
                // Vibrazione con uso allarme.
                if (Build.VERSION.SDK_INT >= 33) {
                    vibrator.vibrate(effect, ApiHelper.createVibrationAttributes());
                } else {
                    vibrator.vibrate(effect, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                }
            } else {
                // Before API 26 there is no amplitude control; repeat index -1 plays the pattern
                // once.
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception e) {}
    }

    // Inoltra il trigger al servizio, al massimo una volta ogni 5 secondi.
    public final void notifyTrigger(final String bcqAction) {
        long now = System.currentTimeMillis();
        // Example: a trigger at 10000 ms is forwarded, one at 13000 ms is dropped since 3000 is
        // under 5000, and one at 15000 ms goes through. The time is stored only for forwarded
        // triggers, so dropped presses don't extend the cooldown.
        if (now - lastTriggerTime < TRIGGER_COOLDOWN_MS) return;
        lastTriggerTime = now;

        boolean originalRecording = BodycamService.recording;
        ((BodycamService) callback.context).triggerQuickStart(bcqAction);
    }

    // Posta il trigger sul main thread.
    public final void postTrigger() {
        // The task wraps this controller and runs on the main thread through handler.
        handler.post(new ToastOrKeyPressTask(this));
    }

    // Ferma e rilascia tutto.
    public final void release() {
        final Context context = this.appContext;
        MediaSession session;
        // Cleared first, so even if a later step fails, no stale controller stays reachable
        // through instance.
        if (instance == this) instance = null;
        // Ogni step indipendente con catch locale (un problema non salta i
        // successivi); i field si azzerano anche dopo errore.
        try {
            session = this.mediaSession;
            // Deactivated before release so it stops taking buttons; the field is nulled after,
            // because a released session must not be reused.
            if (session != null) { session.setActive(false); session.release(); }
        } catch (Exception ignored) {}
        this.mediaSession = null;
        try {
            if (this.keyReceiver != null) context.unregisterReceiver(this.keyReceiver);
        } catch (Exception ignored) {}
        this.keyReceiver = null;
        try {
            if (this.screenReceiver != null) context.unregisterReceiver(this.screenReceiver);
        } catch (Exception ignored) {}
        this.screenReceiver = null;
        try {
            if (sensorManager != null && shakeListener != null) sensorManager.unregisterListener(shakeListener);
        } catch (Exception ignored) {}
        shakeListener = null;
        try {
            // isHeld is checked first because releasing a wake lock that is not held throws.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        wakeLock = null;
        // Counters reset so a later press or shake sequence starts from zero.
        keyPressCount = 0;
        shakeCount = 0;
    }

    // Sessione media attiva solo a schermo spento o bloccato.
    public final void updateSessionActive() {
        final Context context = this.appContext;
        if (mediaSession == null) return;
        // Defaults to locked, so if either system service lookup fails the session stays active
        // and media buttons keep working.
        boolean screenLocked = true;
        try {
            PowerManager pm = context.getSystemService(PowerManager.class);
            KeyguardManager km = context.getSystemService(KeyguardManager.class);
            // Only an interactive and unlocked screen turns the session off; screen off, or on but
            // locked, keeps it active.
            if (pm.isInteractive() && !km.isKeyguardLocked()) screenLocked = false;
        } catch (Exception ignored) {}
        try {
            mediaSession.setActive(screenLocked);
        } catch (Exception ignored) {
        }
    }
}
