package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

/**
 * The alarm sound: one ringtone per tag, played on the alarm stream until stop is called for that
 * tag. ringtones holds the tags that are playing and running is true while any of them plays.
 */
public final class AlarmSound {
    public static final HashMap<String, Ringtone> ringtones = new HashMap<>();
    public static volatile boolean running = false;

    public static void setRunning(boolean on) {
        running = on;
    }

    /**
     * A null sound falls back to the default alarm, then to the default ringtone. Any failure
     * leaves the alarm silent rather than breaking it.
     */
    public static synchronized void start(Context context, String tag, Uri sound) {
        stop(tag);
        try {
            Uri uri = sound != null ? sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone == null) return;
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Before API 28 the ringtone plays once.
            if (Build.VERSION.SDK_INT >= 28) RingtoneHelper.setRingtoneLooping(ringtone);
            ringtone.play();
            ringtones.put(tag, ringtone);
            setRunning(true);
        } catch (Exception ignored) {
        }
    }

    public static synchronized void stop(String tag) {
        Ringtone ringtone = ringtones.remove(tag);
        try {
            if (ringtone != null) ringtone.stop();
        } catch (Exception ignored) {
        }
        if (ringtones.isEmpty()) setRunning(false);
    }

    /**
     * Stops every tag.
     */
    public static synchronized void reset() {
        for (Ringtone ringtone : ringtones.values()) {
            try {
                ringtone.stop();
            } catch (Exception ignored) {
            }
        }
        ringtones.clear();
        setRunning(false);
    }
}
