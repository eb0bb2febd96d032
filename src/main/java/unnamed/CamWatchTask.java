/*
 * Runs one camera-watch step on a CamWatchService, selected by action: 0 silences the alarm, 1
 * stops watching, 2 starts watching, 3 stops the service, 4 rearms after an alarm, and any other
 * value finishes an active recording. The state these steps read and reset lives in fields of the
 * service and in static fields of CamWatchService, so the same task object carries no data of its
 * own beyond the service and the action. Start picks a camera, holds a wake lock and sets the
 * arming time before opening the camera; if anything fails it sends an error event and calls
 * stopWatching.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.Service;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.PowerManager;

import it.evmedex.turnigrgpg.CamWatchService;
import it.evmedex.turnigrgpg.MainActivity;

public final class CamWatchTask implements Runnable {
    public final CamWatchService service;
    public final int action;

    public CamWatchTask(CamWatchService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            // Each cleanup step has its own try block, so one failing system call does not skip
            // the later ones, and the fields are cleared even when stop or cancel throws.
            case 0:
                // Ferma suoneria e vibrazione dell'allarme
                try {
                    if (service.ringtone != null) service.ringtone.stop();
                } catch (Exception e) {
                }
                service.ringtone = null;
                try {
                    if (service.vibrator != null) service.vibrator.cancel();
                } catch (Exception e) {
                }
                // Ripristina il volume dello stream allarme, se era stato salvato
                try {
                    // A savedAlarmVolume of -1 means nothing was saved; resetting it to -1
                    // afterwards keeps a second silence call from restoring the volume again.
                    if (service.savedAlarmVolume >= 0)
                        service.getSystemService(AudioManager.class).setStreamVolume(
                                AudioManager.STREAM_ALARM, service.savedAlarmVolume, 0);
                } catch (Exception e) {
                }
                service.savedAlarmVolume = -1;
                // Rimuove la notifica di allarme
                try {
                    service.getSystemService(NotificationManager.class).cancel(4713);
                } catch (Exception e) {
                }
                break;

            case 1:
                service.stopWatching();
                break;

            case 2:
                service.releaseCamera();
                service.resetAlarm();
                CamWatchService.mode = "radar";
                // This default text is what gets reported when a SecurityException is thrown,
                // because that handler leaves err unchanged; any other exception replaces it with
                // its own message.
                String err = "Permesso fotocamera mancante";
                try {
                    PowerManager pm = service.getSystemService(PowerManager.class);
                    // The wake lock is created once and reused, acquire is skipped while it is
                    // already held, and the timeout of 12 * 60 * 60 * 1000 = 43,200,000 ms
                    // releases it after 12 hours at the latest.
                    if (service.wakeLock == null)
                        service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "agendaservizi:camwatch");
                    if (!service.wakeLock.isHeld()) service.wakeLock.acquire(12 * 60 * 60 * 1000L);

                    CameraManager cm = service.getSystemService(CameraManager.class);
                    // Cerca la fotocamera con l'orientamento richiesto;
                    // se non c'e', ripiega sulla prima disponibile.
                    int wanted = "rear".equals(service.settings.optString("cam", "front"))
                            ? CameraCharacteristics.LENS_FACING_BACK
                            : CameraCharacteristics.LENS_FACING_FRONT;
                    // frontCamera follows the requested facing; the fallback below does not update
                    // it.
                    service.frontCamera = wanted == CameraCharacteristics.LENS_FACING_FRONT;
                    service.cameraId = null;
                    CameraCharacteristics cc = null;
                    for (String id : cm.getCameraIdList()) {
                        CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                        Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                        if (facing != null && facing == wanted) {
                            service.cameraId = id;
                            cc = ch;
                            break;
                        }
                    }
                    // With no camera of the wanted facing, the first listed id is used, for
                    // example a rear camera when front was requested; an empty list leaves
                    // cameraId null and leads to the error branch.
                    if (service.cameraId == null && cm.getCameraIdList().length > 0) {
                        service.cameraId = cm.getCameraIdList()[0];
                        cc = cm.getCameraCharacteristics(service.cameraId);
                    }
                    if (service.cameraId == null) {
                        MainActivity.sendCamEvent("error", "Nessuna fotocamera disponibile");
                        service.stopWatching();
                        return;
                    }
                    // When the sensor reports no orientation, 270 degrees is assumed for a front
                    // request and 90 for a rear one.
                    Integer ori = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    service.sensorOrientation = ori != null ? ori : (service.frontCamera ? 270 : 90);
                    service.previewSize = CamWatchService.choosePreviewSize(
                            cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
                    service.referenceFrame = null;
                    service.motionCount = 0;
                    service.lastAlarmTime = 0;
                    CamWatchService.detectionArmed = false;
                    long now = System.currentTimeMillis();
                    if ("radar".equals(CamWatchService.mode)) {

                        // The arming delay comes from the delay setting in seconds, default 10,
                        // with negative values clamped to 0: delay 10 gives armTime = now + 10,000
                        // ms, delay -5 gives armTime = now.
                        service.armTime = now + Math.max(0,
                                service.settings.optInt("delay", 10)) * 1000L;
                    } else {

                        service.armTime = 0;
                        CamWatchService.detectionArmed = true;
                    }
                    // Returning here skips the shared error report below, which only the catch
                    // blocks reach.
                    service.openCamera(cm, false);
                    service.updateStatus();
                    return;
                } catch (SecurityException se) {
                } catch (Exception e) {
                    err = "Fotocamera non disponibile: " + e.getMessage();
                }
                MainActivity.sendCamEvent("error", err);
                service.stopWatching();
                return;

            case 3:
                // STOP_FOREGROUND_REMOVE drops the foreground notification before the service
                // stops itself.
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
                break;

            case 4:
                // In modalita' radar riarma il ritardo di attivazione
                service.resetAlarm();
                // Only radar mode gets a new arming delay and a cleared reference frame; in other
                // modes armTime and the reference frame stay as they are.
                if ("radar".equals(CamWatchService.mode)) {

                    service.armTime = System.currentTimeMillis() + Math.max(0,
                            service.settings.optInt("delay", 10)) * 1000L;
                    service.referenceFrame = null;
                }
                service.updateStatus();
                break;

            default:
                // Does nothing unless a recording is active. A stop call that throws counts as a
                // failed save, and recording is cleared in both cases before onRecordingFinished
                // is told the outcome.
                if (CamWatchService.recording) {
                    boolean savedOk;
                    try {
                        service.mediaRecorder.stop();
                        savedOk = true;
                    } catch (Exception e) {
                        savedOk = false;
                    }
                    CamWatchService.recording = false;
                    service.onRecordingFinished(savedOk);
                    // Chiude sessione di cattura e lettore immagini, poi
                    // riapre la fotocamera
                    try {
                        // Session and reader are closed and nulled before openCamera runs again,
                        // so it does not find the old ones.
                        if (service.captureSession != null) service.captureSession.close();
                    } catch (Exception e) {
                    }
                    service.captureSession = null;
                    try {
                        if (service.imageReader != null) service.imageReader.close();
                    } catch (Exception e) {
                    }
                    service.imageReader = null;
                    try {
                        // The camera is reopened only while a mode is still set; if reopening
                        // fails, watching stops but the saved or warn event below is still sent.
                        if (CamWatchService.mode != null)
                            service.openCamera(service.getSystemService(CameraManager.class), false);
                    } catch (Exception e) {
                        MainActivity.sendCamEvent("error", "Fotocamera non disponibile: " + e.getMessage());
                        service.stopWatching();
                    }
                    MainActivity.sendCamEvent(savedOk ? "saved" : "warn", savedOk
                            ? "Video allarme salvato in Galleria (Agenda Servizi Bodycam)"
                            : "Video non salvato");
                    service.updateStatus();
                }
                break;
        }
    }
}
