/*
 * Thin wrappers around single platform calls: they build vibration attributes with alarm usage,
 * ask the status bar to offer adding a quick-settings tile under a fixed label, and register a
 * back callback at default priority.
 */
package unnamed;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.os.VibrationAttributes;
import android.window.OnBackInvokedDispatcher;

import java.util.concurrent.Executor;

public abstract class ApiHelper {
    public static VibrationAttributes createVibrationAttributes() {
        int usageAlarm = VibrationAttributes.USAGE_ALARM;
        return VibrationAttributes.createForUsage(usageAlarm);
    }

    /**
     * The system shows its own prompt, and the user's choice is reported to tileCallback on
     * executor.
     */
    public static void requestTileService(StatusBarManager statusBarManager, ComponentName componentName, Icon icon, Executor executor, TileCallback tileCallback) {
        statusBarManager.requestAddTileService(componentName, "Bodycam", icon, executor, tileCallback);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackInvokeCallback backInvokeCallback) {
        int priorityDefault = OnBackInvokedDispatcher.PRIORITY_DEFAULT;
        onBackInvokedDispatcher.registerOnBackInvokedCallback(priorityDefault, backInvokeCallback);
    }
}
