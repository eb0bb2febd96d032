/*
 * Handles permission and feature requests coming from the JavaScript bridge, chosen by id: 0
 * starts the bodycam, 1 routes a permission key in arg to the matching system dialog or settings
 * screen, and any other id starts a camera watch in radar mode. For runtime permissions, it
 * records in the grgpg preferences that a request was made. A later call can then tell a permanent
 * denial apart and open app settings instead. When nothing needs asking, the current state is sent
 * back through sendPermissionState.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import it.evmedex.turnigrgpg.MainActivity;

public final class PermissionTask implements Runnable {
    public final int id;
    public final JsBridge jsBridge;
    public final String arg;

    public PermissionTask(JsBridge bridge, String arg, int id) {
        this.id = id;
        this.jsBridge = bridge;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                JsBridge bridge = jsBridge;
                bridge.activity.startBodycam(arg, true);
                break;
            case 1: {
                MainActivity activity = jsBridge.activity;
                String permission;
                String[] permissions;
                // A null arg becomes the empty string, which falls to default and only reports the
                // permission state.
                switch (arg == null ? "" : arg) {
                    case "fsi_oem":
                        // If full-screen intents are already allowed, there is nothing to open, so
                        // only the state is refreshed.
                        if (activity.canUseFullScreenIntent()) {
                            activity.sendPermissionState();
                            return;
                        }
                        // When the vendor check passes, up to three editor intents are tried in
                        // order, each failure moving on to the next, with app details as the last
                        // fallback.
                        if (MainActivity.isMiui()) {
                            Intent editor = new Intent("miui.intent.action.APP_PERM_EDITOR")
                                    .putExtra("extra_pkgname", activity.getPackageName());
                            // Try the known MIUI permission editors before falling back to app details
                            try {
                                activity.startActivity(new Intent(editor)
                                        .setClassName("com.miui.securitycenter",
                                                "com.miui.permcenter.permissions.PermissionsEditorActivity"));
                            } catch (Exception e) {
                                try {
                                    activity.startActivity(new Intent(editor)
                                            .setClassName("com.miui.securitycenter",
                                                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
                                } catch (Exception e1) {
                                    try {
                                        activity.startActivity(editor);
                                    } catch (Exception e2) {
                                        activity.openSettings(activity.appDetailsIntent());
                                    }
                                }
                            }
                            return;
                        }
                        activity.openFullScreenIntentSettings();
                        return;
                    case "app":
                        activity.openSettings(activity.appDetailsIntent());
                        return;
                    case "fsi":
                        if (activity.canUseFullScreenIntent()) {
                            activity.sendPermissionState();
                            return;
                        }
                        activity.openFullScreenIntentSettings();
                        return;
                    case "loc":
                        // Only fine location is checked for the grant, but fine and coarse are
                        // requested together.
                        permission = "android.permission.ACCESS_FINE_LOCATION";
                        permissions = new String[] {
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"
                        };
                        break;
                    case "sms":
                        permission = "android.permission.SEND_SMS";
                        permissions = new String[] {"android.permission.SEND_SMS"};
                        break;
                    case "batt":
                        // Asks directly for this package to skip battery optimisations; if that
                        // intent cannot be started, the general optimisation list is opened
                        // instead.
                        try {
                            activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            activity.openSettings(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                        }
                        return;
                    case "exact":
                        activity.requestExactAlarmSettings();
                        return;
                    case "notif":
                        // POST_NOTIFICATIONS exists as a runtime permission only from API 33;
                        // older versions go to the app's notification settings.
                        if (Build.VERSION.SDK_INT >= 33) {
                            permission = "android.permission.POST_NOTIFICATIONS";
                            permissions = new String[] {"android.permission.POST_NOTIFICATIONS"};
                            break;
                        }
                        activity.openSettings(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                        return;
                    default:
                        activity.sendPermissionState();
                        return;
                }
                // 0 is PERMISSION_GRANTED, so this branch runs when the permission is missing.
                if (activity.checkSelfPermission(permission) != 0) {
                    // Already asked once and the system no longer shows the dialog: send the user to app settings
                    if (activity.getSharedPreferences("grgpg", 0).getBoolean("perm_rq_" + arg, false)
                            && !activity.shouldShowRequestPermissionRationale(permission)) {
                        activity.openSettings(activity.appDetailsIntent());
                        return;
                    }
                    // Example: the first 'sms' request finds perm_rq_sms false, stores true and
                    // shows the dialog. After the user denies it permanently, the next call finds
                    // true with no rationale and opens app details instead.
                    activity.getSharedPreferences("grgpg", 0).edit().putBoolean("perm_rq_" + arg, true).apply();
                    // 16 is the request code handed back to the activity with the result.
                    activity.requestPermissions(permissions, 16);
                    return;
                }
                activity.sendPermissionState();
                return;
            }
            default:
                jsBridge.activity.startCamWatch("radar", arg, true);
                break;
        }
    }
}
