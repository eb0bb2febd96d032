/*
 * Thin wrappers around platform calls: three of them put services into the foreground with fixed
 * notification ids and service types, and one checks the app-op for full-screen intents. The guard
 * service uses id 1 in both of its methods, the camera-watch service uses 4712 and the bodycam
 * service uses 4711, so each service keeps its own notification. The three-argument
 * startForeground needs API 29 or later.
 */
package unnamed;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.pm.ServiceInfo;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.CamWatchService;
import it.evmedex.turnigrgpg.GuardService;

public abstract class ServiceNotifier {

    /**
     * Returns the AppOpsManager mode, such as MODE_ALLOWED, for that uid and package, and reports
     * a denial as a mode rather than throwing.
     */
    public static int checkFullScreenOp(AppOpsManager appOps, int uid, String pkg) {
        return appOps.unsafeCheckOpNoThrow("android:use_full_screen_intent", uid, pkg);
    }

    public static void startGuardForegroundWithType(GuardService guardService, Notification notification, int serviceType) {
        guardService.startForeground(1, notification, serviceType);
    }

    public static void startGuardForeground(GuardService guardService, Notification notification) {
        // The special-use type needs API 34 or later.
        guardService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void startCamWatchForeground(CamWatchService camWatchService, Notification notification, int type) {
        camWatchService.startForeground(4712, notification, type);
    }

    public static void startBodycamForeground(BodycamService bodycamService, Notification notification) {
        // Microphone and camera are declared together so the service may use both while in the
        // foreground.
        bodycamService.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
    }
}
