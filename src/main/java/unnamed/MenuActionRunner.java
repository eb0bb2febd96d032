/*
 * Runs one menu action for a JsBridge, chosen by mode. Mode 0 starts a manual update check, 1
 * raises a man-down pre-alarm, 2 runs a test of the check, and any other value asks for the
 * phone-call permission. Every action works through the bridge's MainActivity, either directly or
 * as the context for FallAlarmController.
 */
package unnamed;

import android.content.pm.PackageManager;

import it.evmedex.turnigrgpg.MainActivity;

public final class MenuActionRunner implements Runnable {
    public final int mode;
    public final JsBridge owner;

    public MenuActionRunner(JsBridge jsBridge, int i) {
        this.mode = i;
        this.owner = jsBridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.owner.activity;
                // While manualCheckRunning is set, another tap does nothing.
                if (!UpdateChecker.manualCheckRunning) {
                    // Without a network the user gets a dialog and the running flag stays clear,
                    // so a later tap can try again.
                    if (!UpdateChecker.isNetworkAvailable(mainActivity)) {
                        mainActivity.showMessageDialog("Aggiornamenti", "Nessuna connessione a internet.\nRiprova quando sei online.");
                        return;
                    } else {
                        mainActivity.showToast("Controllo aggiornamenti\u2026");
                        // The flag is set before the thread starts, so a second tap in the
                        // meantime is ignored; the check itself runs in MainTask on a new thread.
                        UpdateChecker.manualCheckRunning = true;
                        new Thread(new MainTask(mainActivity)).start();
                        return;
                    }
                }
                return;
            case 1:
                FallAlarmController.getInstance(this.owner.activity).triggerPreAlarm("Uomo a terra");
                return;
            case 2:
                FallAlarmController fallAlarmController = FallAlarmController.getInstance(this.owner.activity);
                int i = FallAlarmController.stage;
                // The test starts only when stage is 0; in any other stage the tap does nothing.
                if (i == 0) {
                    // testCheckRunning is set and the event logged before the pre-alarm is
                    // triggered, so the pre-alarm is marked as a test from its start.
                    fallAlarmController.testCheckRunning = true;
                    FallAlarmController.logEvent(fallAlarmController.context, "Prova controllo (30 s)");
                    fallAlarmController.triggerPreAlarm("Nessuna risposta al controllo");
                }
                return;
            default:
                MainActivity activity = this.owner.activity;
                // Nothing is asked if the permission is already granted; request code 31
                // identifies this request in the activity's permission result.
                if (activity.checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 31);
                }
                return;
        }
    }
}
