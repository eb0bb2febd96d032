package unnamed;

import android.media.MediaRecorder;

import it.evmedex.turnigrgpg.BodycamService;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final BodycamService service;
    public RecorderErrorListener(BodycamService service) { this.service = service; }
    // Un errore del MediaRecorder chiude la registrazione con messaggio d'errore.
    @Override public final void onError(MediaRecorder mr, int what, int extra) {
        // Action 3 falls into the default branch of BodycamAction. The stop runs on workHandler,
        // outside the recorder callback.
        service.workHandler.post(new BodycamAction(service, 3));
    }
}
