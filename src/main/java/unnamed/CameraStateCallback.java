/*
 * Receives camera device lifecycle events and sends them to one of two services, chosen by kind.
 * Kind 0 casts the service to BodycamService, and any other value casts it to CamWatchService.
 * When the camera opens, kind 0 builds a recording request aimed at the stored surface and opens a
 * capture session; that session's callback, CaptureSessionCallback, starts the recorder. Other
 * kinds hand the surface to CamWatchService.startCapture. On disconnect or error, kind 0 stores
 * the device and calls stopRecording, while other kinds close the device themselves, clear the
 * service's reference and send an error event to the main activity.
 */
package unnamed;

import android.app.Service;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.view.Surface;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.CamWatchService;
import it.evmedex.turnigrgpg.MainActivity;

import java.util.Collections;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    /**
     * Selects the target service type. The service passed in must match it, because every callback
     * casts without checking, so a mismatch throws ClassCastException.
     */
    public final int kind;
    public final Service service;
    public final Surface surface;

    public CameraStateCallback(Service service, Surface surface, int i) {
        this.kind = i;
        this.service = service;
        this.surface = surface;
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onDisconnected(CameraDevice cameraDevice) {
        switch (this.kind) {
            case 0:
                BodycamService bodycamService = (BodycamService) this.service;
                // Stores the reporting device on the service before stopRecording runs, so the
                // service's field refers to this device during the stop.
                bodycamService.cameraDevice = cameraDevice;
                bodycamService.stopRecording("Fotocamera usata da un'altra app: registrazione fermata", true);
                return;
            default:
                // A failing close is swallowed, so the reference is still cleared and the error
                // event is still sent.
                try {
                    cameraDevice.close();
                } catch (Exception unused) {
                }
                ((CamWatchService) this.service).cameraDevice = null;
                MainActivity.sendCamEvent("error", "Fotocamera usata da un'altra app");
                return;
        }
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onError(CameraDevice cameraDevice, int i) {
        switch (this.kind) {
            case 0:
                BodycamService bodycamService = (BodycamService) this.service;
                bodycamService.cameraDevice = cameraDevice;
                bodycamService.stopRecording("Errore fotocamera (" + i + ")", true);
                return;
            default:
                try {
                    cameraDevice.close();
                } catch (Exception unused) {
                }
                ((CamWatchService) this.service).cameraDevice = null;
                MainActivity.sendCamEvent("error", "Errore fotocamera (" + i + ")");
                return;
        }
    }

    @Override // android.hardware.camera2.CameraDevice.StateCallback
    public final void onOpened(CameraDevice cameraDevice) {
        switch (this.kind) {
            case 0:
                Surface surface = this.surface;
                BodycamService bodycamService = (BodycamService) this.service;
                bodycamService.cameraDevice = cameraDevice;
                try {
                    // Template 3 is CameraDevice.TEMPLATE_RECORD. The builder is kept on the
                    // service because CaptureSessionCallback later builds the repeating request
                    // from it and may strip the FPS range.
                    CaptureRequest.Builder createCaptureRequest = cameraDevice.createCaptureRequest(3);
                    bodycamService.captureRequestBuilder = createCaptureRequest;
                    createCaptureRequest.addTarget(surface);
                    // CONTROL_MODE 1 is CONTROL_MODE_AUTO. The 30 to 30 range asks auto-exposure
                    // for a constant 30 fps, and CaptureSessionCallback drops that range if the
                    // device rejects the request.
                    bodycamService.captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, 1);
                    bodycamService.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(30, 30));
                    // The session has a single output, the same surface the request targets. Its
                    // callbacks run on the service's workHandler, and passing this lets the
                    // session callback reach the service.
                    cameraDevice.createCaptureSession(Collections.singletonList(surface), new CaptureSessionCallback(this), bodycamService.workHandler);
                    return;
                } catch (Exception unused) {
                    // A failure while building the request or opening the session stops recording
                    // with false, whereas the disconnect and error paths pass true.
                    bodycamService.stopRecording("Errore fotocamera", false);
                    return;
                }
            default:
                CamWatchService camWatchService = (CamWatchService) this.service;
                camWatchService.cameraDevice = cameraDevice;
                camWatchService.startCapture(this.surface);
                return;
        }
    }
}
