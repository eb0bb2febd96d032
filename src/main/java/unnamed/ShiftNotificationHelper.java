/*
 * Static helpers that build notifications on the "grgpg_inizio" channel, create that channel and
 * set its description, and request or abandon audio focus. The same AudioFocusRequest should be
 * passed to both audio calls, because abandonAudioFocusRequest releases the request it is given.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Helper statici per il canale di notifica di inizio turno e per il focus audio.
 */
public abstract class ShiftNotificationHelper {

    public static Notification.Builder createNotificationBuilder(Context ctx) {
        return new Notification.Builder(ctx, "grgpg_inizio");
    }

    public static NotificationChannel createChannel() {
        // Importance 4 is IMPORTANCE_HIGH, which lets shift-start alerts appear as heads-up
        // notifications.
        return new NotificationChannel("grgpg_inizio", "Inizio turno", 4);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Avviso prima dell'inizio del turno");
    }

    public static void requestAudioFocus(AudioManager am, AudioFocusRequest request) {
        // The result is discarded, so callers cannot tell whether focus was granted.
        am.requestAudioFocus(request);
    }

    public static void abandonAudioFocus(AudioManager am, AudioFocusRequest request) {
        am.abandonAudioFocusRequest(request);
    }
}
