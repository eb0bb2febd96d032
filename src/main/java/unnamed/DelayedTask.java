/*
 * Runnable carrying an int value, with run choosing the action by kind. Kind 0 plays the alarm
 * sound at value percent of the alarm stream's maximum volume. Kind 1 completes key learning when
 * the key code matches. Kind 2 releases speech ducking for a generation. Any other kind updates
 * the splash status and shows a pending update.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import it.evmedex.turnigrgpg.MainActivity;

/**
 * Runnable carrying an int value; {@code kind} selects the action on {@code target}.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public final int value;

    public DelayedTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // Play the alarm sound at the given volume percentage
                int pct = value;
                Context ctx = ((JsBridge) target).activity;

                try {
                    // Called before the static JsBridge fields below are overwritten with the new
                    // ringtone, audio manager and saved volume.
                    JsBridge.stopAlarm();
                    AudioManager am = ctx.getSystemService(AudioManager.class);
                    // The level in place before the change is stored in JsBridge.savedAlarmVolume
                    // further down.
                    int saved = am.getStreamVolume(AudioManager.STREAM_ALARM);
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    am.setStreamVolume(AudioManager.STREAM_ALARM, Math.round(max * pct / 100.0F), 0);
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    // Uses the default ringtone when no default alarm sound is set.
                    if (uri == null) {
                        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }
                    Ringtone ringtone = RingtoneManager.getRingtone(ctx, uri);
                    // Stored even when null, because getRingtone can return null. Playback is
                    // skipped in that case.
                    JsBridge.alarmRingtone = ringtone;
                    JsBridge.alarmAudioManager = am;
                    JsBridge.savedAlarmVolume = saved;
                    if (ringtone != null) {
                        AudioAttributes aa = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                        ringtone.setAudioAttributes(aa);
                        ringtone.play();
                    }

                    // After 3 s a UiTask of kind 2 runs on the main thread with the same ringtone,
                    // which may be null. Any exception in this branch is swallowed.
                    new Handler(Looper.getMainLooper()).postDelayed(new UiTask(ringtone, 2), 3000L);
                } catch (Exception e) {
                }
            }

            case 1 -> {
                int keyCode = value;
                MainActivity activity = (MainActivity) target;

                // Acts only while learning is on and the pressed code equals the expected
                // learnKeyCode. Any other key is ignored.
                if (activity.learning
                        && activity.learnKeyCode == keyCode) {
                    activity.onKeyLearned(keyCode, null);
                }
            }

            case 2 -> {
                ((SpeechManager) target).releaseDuck(value);
            }

            // Also handles every kind above 2. The status update is skipped for a null target, but
            // the pending update is shown in either case.
            default -> {
                SplashStatusUpdater callback = (SplashStatusUpdater) target;
                if (callback != null) {
                    callback.showUpdateStatus(value);
                }
                UpdateChecker.showPendingUpdate();
            }
        }
    }
}
