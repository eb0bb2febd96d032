/*
 * Finishes starting the bodycam once the session opened by CameraStateCallback is configured. It
 * stores the session, starts a repeating request from the service's builder, then starts the media
 * recorder and publishes the recording state. The owner's service is always treated as a
 * BodycamService, and every failure ends in stopRecording with false.
 */
package unnamed;

import android.app.NotificationManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.MainActivity;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraStateCallback owner;

    public CaptureSessionCallback(CameraStateCallback cameraStateCallback) {
        super();
        this.owner = cameraStateCallback;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        BodycamService bodycamService = (BodycamService) this.owner.service;
        boolean z = BodycamService.recording;
        bodycamService.stopRecording("Fotocamera non configurabile", false);
    }

    @Override
    public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
        Exception exc;
        ((BodycamService) this.owner.service).captureSession = cameraCaptureSession;
        try {
            // The first attempt uses the request as built, including the fixed 30 fps range.
            cameraCaptureSession.setRepeatingRequest(((BodycamService) this.owner.service).captureRequestBuilder.build(), null, ((BodycamService) this.owner.service).workHandler);
        } catch (Exception e) {
            // On failure the auto-exposure FPS range is cleared and the request is retried once,
            // so a device that rejects 30 to 30 still records at its default rate. A second
            // failure stops recording and the recorder is never started.
            try {
                ((BodycamService) this.owner.service).captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, null);
                cameraCaptureSession.setRepeatingRequest(((BodycamService) this.owner.service).captureRequestBuilder.build(), null, ((BodycamService) this.owner.service).workHandler);
            } catch (Exception e2) {
                exc = e2;
                ((BodycamService) this.owner.service).stopRecording("Errore avvio registrazione", false);
                return;
            }
        }
        // The recorder starts only after the repeating request is running.
        try {
            ((BodycamService) this.owner.service).mediaRecorder.start();
            BodycamService.recording = true;
            // quickStartActive is consumed here, so the confirmation vibration plays once per
            // quick start.
            if (((BodycamService) this.owner.service).quickStartActive) {
                ((BodycamService) this.owner.service).quickStartActive = false;
                MediaKeyController.vibratePattern((BodycamService) this.owner.service, true);
            }
            ((BodycamService) this.owner.service).mainHandler.post(new UiTask(this, 1));
            BodycamService.recordingStartMillis = System.currentTimeMillis();
            BodycamService.torchOn = false;
            ((BodycamService) this.owner.service).getSystemService(NotificationManager.class).notify(4711, ((BodycamService) this.owner.service).buildRecordingNotification());
            MainActivity.sendBodycamState();
        } catch (Exception e3) {
            exc = e3;
            ((BodycamService) this.owner.service).stopRecording("Errore avvio registrazione", false);
        }
    }
}
