/*
 * Runnable holding a kind, a target and one boolean, with run choosing the action by kind. Kind 0
 * turns key-learning mode on or off on the bridge's activity. Kind 1 opens a battery settings
 * screen and falls back to the app details screen. Any other kind drives the camera torch of a
 * BodycamService. The first constructor serves the bridge kinds, and the second always sets kind 2
 * with a service target.
 */
package unnamed;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.provider.Settings;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.MainActivity;

/**
 * Task for JsBridge (kinds 0 and 1) and BodycamService torch (kind 2).
 */
public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 cast target to JsBridge, and every other value casts it
     * to BodycamService.
     */
    public final int kind;
    public final Object target;

    /**
     * Learning on or off for kind 0, battery saver versus the optimization list for kind 1, torch
     * on or off for kind 2.
     */
    public final boolean flag;

    public ActionTask(JsBridge acc, boolean learnKeyCode, int kind) {
        this.kind = kind;
        this.target = acc;
        this.flag = learnKeyCode;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                ((JsBridge) target).activity.setLearning(flag);
            }
            case 1 -> {
                MainActivity activity = ((JsBridge) target).activity;

                // True opens the battery saver screen, and false opens the list of apps and their
                // battery optimization state.
                Intent intent = new Intent(flag ? Settings.ACTION_BATTERY_SAVER_SETTINGS
                        : Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // If the settings screen cannot be started, for example because no activity
                    // handles it, the app details screen is opened instead.
                    activity.openSettings(activity.appDetailsIntent());
                }
            }
            default -> {
                boolean flash = flag;
                BodycamService service = (BodycamService) target;
                actionTorchImpl(service, flash);
            }
        }
    }

    public ActionTask(boolean flag, BodycamService service) {
        this.kind = 2;
        this.flag = flag;
        this.target = service;
    }

    private static void actionTorchImpl(BodycamService service, boolean flash) {
        try {
            // The static torchOn flag is set before the request is issued and reset to false if
            // any step throws, such as when the session is null.
            BodycamService.torchOn = flash;
            // The repeating request is rebuilt and reissued so the change takes effect.
            service.captureRequestBuilder.set(CaptureRequest.FLASH_MODE, flash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            service.captureSession.setRepeatingRequest(
                    service.captureRequestBuilder.build(),
                    null,
                    service.workHandler
            );
        } catch (Exception e) {
            BodycamService.torchOn = false;
        }
        // Reports the state after the attempt, so after a failure false is sent even if the torch
        // was requested on.
        MainActivity.sendTorchState(BodycamService.torchOn);
    }

}
