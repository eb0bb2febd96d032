/*
 * Handles the two buttons of the alarm screen, chosen by mode: mode 0 clears the fall alarm
 * through FallAlarmController and closes the activity, while any other mode sends the SMS at once
 * and refreshes the screen's ticking runnable.
 */
package unnamed;

import android.view.View;

import it.evmedex.turnigrgpg.AlarmActivity;

// Pulsanti della schermata di allarme: chiusura oppure invio immediato.
public final class AlarmClickListener implements View.OnClickListener {
    public final int mode;
    public final AlarmActivity activity;

    /** Costruisce il listener ancorando l'activity a cui reagire. */
    public AlarmClickListener(AlarmActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                FallAlarmController.getInstance(activity).resetAlarm(true);
                activity.finish();
                break;
            default:
                // Both buttons are disabled first, so repeated taps cannot send the SMS twice.
                activity.sendNowButton.setEnabled(false);
                activity.confirmButton.setEnabled(false);
                FallAlarmController.getInstance(activity).sendSmsNow();
                // Removing pending callbacks before posting leaves a single queued tick and runs
                // it now rather than at its next scheduled time.
                activity.handler.removeCallbacks(activity.tickRunnable);
                activity.handler.post(activity.tickRunnable);
                break;
        }
    }
}
