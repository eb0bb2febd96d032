/*
 * Runnable that finishes a recording stop: it pushes bodycam and torch state to the main activity,
 * reports the outcome by toast and speech, then either restores the service's armed notification
 * or stops the service.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.Service;
import android.widget.Toast;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.MainActivity;

public final class RecordingStopTask implements Runnable {
    public final BodycamService service;
    public final boolean torchWasOn;
    public final boolean saved;
    public final String errorMsg;
    
    public RecordingStopTask(BodycamService service, boolean torchWasOn, boolean saved, String errorMsg) {
        this.service = service; this.torchWasOn = torchWasOn; this.saved = saved; this.errorMsg = errorMsg;
    }
    @Override
    public final void run() {
        String message = errorMsg;
        boolean originalRecording = BodycamService.recording;
        MainActivity.sendBodycamState();
        if (torchWasOn) MainActivity.sendTorchState(false);
        // A successful save replaces any error text, so saved with an error still shows the saved
        // message.
        if (saved) message = "Registrazione salvata in Galleria";
        // With no error and no save, nothing is shown or spoken.
        if (message != null) {
            Toast.makeText(service.getApplicationContext(),
                    message, Toast.LENGTH_LONG).show();
            // Only the saved text is spoken, and never during a call; error text is only toasted.
            if (saved && !SpeechManager.isInCall(service)) {
                SpeechManager.getInstance(service).enqueue(message, false);
            }
        }
        // While armed the service stays in the foreground: stopping is cleared and notification
        // 4711 is swapped for the armed one, and a failure there is ignored.
        if (BodycamService.armed) {
            service.stopping = false;
            try { service.getSystemService(NotificationManager.class)
                    .notify(4711, service.buildArmedNotification()); }
            catch (Exception ignored) {}
        } else {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        }
    }
}
