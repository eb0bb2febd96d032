/*
 * Dialog button handler whose kind picks a settings screen or closes the app. The button index
 * passed to onClick is ignored. Two settings kinds try a package-specific screen first and fall
 * back to a general one when starting the activity throws.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import it.evmedex.turnigrgpg.MainActivity;

public final class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                activity.openFullScreenIntentSettings();
                break;
            }
            case 1: {
                Context ctx = activity;
                try {
                    // Asks to exempt this package from battery optimization directly. If that
                    // throws, the general optimization list is opened, and an exception from that
                    // fallback is not caught.
                    Intent intent = new Intent(
                            "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            Uri.parse("package:" + ctx.getPackageName()));
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    Intent fallback = new Intent(
                            "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    ctx.startActivity(fallback);
                }
                break;
            }
            case 2: {
                activity.promptExactAlarms();
                break;
            }
            // Kinds 3 and 5 both finish the activity and remove its task.
            case 3: {
                activity.finishAndRemoveTask();
                break;
            }
            case 4: {
                activity.requestExactAlarmSettings();
                break;
            }
            case 5: {
                activity.finishAndRemoveTask();
                break;
            }
            // Every kind above 5 opens this package's screen for allowing installs from unknown
            // sources, and falls back to the security settings screen.
            default: {
                Context ctx = activity;
                try {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName()));
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    Intent fallback = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    ctx.startActivity(fallback);
                }
                break;
            }
        }
    }
}
