/*
 * Wraps two platform calls that both need API 31 or later: making a MediaRecorder bound to a
 * context, and letting a notification action run without unlocking the device.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.media.MediaRecorder;

public abstract class RecorderHelper {

    public static MediaRecorder createRecorder(Context context) {
        return new MediaRecorder(context);
    }

    public static void disableAuthRequired(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
