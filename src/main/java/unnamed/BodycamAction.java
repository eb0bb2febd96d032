/*
 * Runnable that carries one action code and, when run, performs one bodycam service step: code 1
 * disarms the service, codes 0 and 2 stop recording with no message, and any other code stops
 * recording with an error message.
 */
package unnamed;

import it.evmedex.turnigrgpg.BodycamService;

public final class BodycamAction implements Runnable {
    public final BodycamService service;
    public final int action;
    public BodycamAction(BodycamService service, int action) { this.action = action; this.service = service; }
    @Override
    public final void run() {
        switch (action) {
            case 0:
                boolean originalRecording = BodycamService.recording;
                service.stopRecording(null, true);
                return;
            case 1:
                boolean originalRecording2 = BodycamService.recording;
                service.disarm();
                return;
            case 2:
                boolean originalRecording3 = BodycamService.recording;
                service.stopRecording(null, true);
                return;
            default:
                // Codes outside 0 to 2 land here; the media recorder error listener posts code 3,
                // so a recorder failure ends the recording with the error text.
                boolean originalRecording4 = BodycamService.recording; service.stopRecording("Errore registrazione", true);
        }
    }
}
