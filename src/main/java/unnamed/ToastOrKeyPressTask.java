package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * Kind 0 shows the final alarm status on the alarm screen (target is the Activity). Kind 1 counts
 * one press of the trigger key (target is the MediaKeyController); both run on the main thread.
 */
public final class ToastOrKeyPressTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String status;

    public ToastOrKeyPressTask(Activity activity, String status, int kind) {
        this.kind = kind;
        this.target = activity;
        this.status = status;
    }

    public ToastOrKeyPressTask(MediaKeyController controller) {
        this.kind = 1;
        this.target = controller;
        this.status = null;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Toast.makeText((Activity) target, status, Toast.LENGTH_LONG).show();
                return;
            default:
                MediaKeyController c = (MediaKeyController) target;
                long now = System.currentTimeMillis();
                // The count restarts when more than 1500 ms have passed since the first press.
                if (c.keyPressCount == 0 || now - c.firstKeyPressTime > 1500) {
                    c.keyPressCount = 0;
                    c.firstKeyPressTime = now;
                }
                c.keyPressCount++;
                // pressesRequired presses inside that window trigger once and reset the count.
                if (c.keyPressCount >= c.pressesRequired) {
                    c.keyPressCount = 0;
                    c.notifyTrigger("tasto");
                }
        }
    }
}
