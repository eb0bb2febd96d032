/*
 * Starts an activity for an intent. The constructor's argument order picks the mode: (context,
 * intent) gives mode 0 and (intent, context) gives mode 1. Mode 0 only starts the intent and
 * swallows any failure. Mode 1 first ends the fall alarm. If the alarm was active and its screen
 * is still alive, mode 1 reposts itself as mode 0 onto that screen's UI thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import it.evmedex.turnigrgpg.AlarmActivity;

import java.lang.ref.Reference;

// Modo 0: apre l'intent; modo 1: chiude l'allarme e apre l'intent dalla schermata di allarme, se visibile
public final class IntentLauncher implements Runnable {
    public final int mode;
    public final Context context;
    public final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.mode = 0;
        this.context = context;
        this.intent = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                Context context = this.context;
                Intent intent = this.intent;
                try {
                    context.startActivity(intent);
                    return;
                } catch (Exception unused) {
                    return;
                }
            default:
                Intent intent2 = this.intent;
                Context context2 = this.context;
                boolean z = FallAlarmController.alarmActive;
                // The timeout is removed and the flag is cleared before the screen is checked, so
                // the pending timeout task is gone whichever branch follows.
                FallAlarmController.mainHandler.removeCallbacks(FallAlarmController.timeoutTask);
                FallAlarmController.alarmActive = false;
                if (z) {
                    Reference reference = AlarmActivity.instance;
                    // The screen is held through a Reference and may already be collected; a
                    // finishing or destroyed activity is treated as absent.
                    AlarmActivity alarmActivity = reference == null ? null : (AlarmActivity) reference.get();
                    if (alarmActivity != null && (alarmActivity.isFinishing() || alarmActivity.isDestroyed())) {
                        alarmActivity = null;
                    }
                    if (alarmActivity != null) {
                        // Marks the screen active, then launches through a mode 0 instance whose
                        // context is the activity itself.
                        alarmActivity.active = true;
                        alarmActivity.runOnUiThread(new IntentLauncher(alarmActivity, intent2));
                        return;
                    }
                }
                // The alarm was active but no screen is live: close it, then start the intent
                // from context, ignoring failures.
                if (z) {
                    // dismiss runs only when the alarm had been active; if it was not, the intent
                    // is simply started from the stored context.
                    AlarmActivity.dismiss();
                }
                try {
                    context2.startActivity(intent2);
                    return;
                } catch (Exception unused2) {
                    return;
                }
        }
    }

    /**
     * The argument order is the reverse of the mode 0 constructor, and that order alone selects
     * mode 1.
     */
    public IntentLauncher(Intent intent, Context context) {
        this.mode = 1;
        this.intent = intent;
        this.context = context;
    }
}
