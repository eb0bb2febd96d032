/*
 * Two-stage runnable. Mode 0 posts a mode 1 copy with the same context and message to the main
 * looper 3 seconds later, and mode 1 passes the message to
 * FallAlarmController.callEmergencyNumber.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DelayedNotifier implements Runnable {
    public final int mode;
    public final Context context;
    public final String message;

    public DelayedNotifier(Context context, String str, int i) {
        this.mode = i;
        this.context = context;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                // A new Handler on the main looper is made each time, so the call happens on the
                // main thread whichever thread ran mode 0.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedNotifier(this.context, this.message, 1), 3000L);
                return;
            default:
                FallAlarmController.callEmergencyNumber(this.context, this.message);
                return;
        }
    }
}
