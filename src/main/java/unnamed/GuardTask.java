/*
 * Runnable holding a guard service and an action code: code 0 schedules the next run, code 1
 * speaks a warning that the shift ends in 30 minutes, and any other code stops the beep, removes
 * the foreground notification and stops the service.
 */
package unnamed;

import android.app.Service;

import it.evmedex.turnigrgpg.GuardService;

public final class GuardTask implements Runnable {
    public final GuardService service;
    public final int action;
    public GuardTask(GuardService service, int action) { this.action = action; this.service = service; }
    @Override
    public final void run() {
        switch (action) {
            case 0:
                service.scheduleNext();
                return;
            case 1:
                SpeechManager.getInstance(service)
                    .speak("Attenzione! Mancano 30 minuti alla fine del servizio");
                return;
            default:
                // The beep stops before the service leaves the foreground and stops itself.
                service.stopBeep();
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE); service.stopSelf();
        }
    }
}
