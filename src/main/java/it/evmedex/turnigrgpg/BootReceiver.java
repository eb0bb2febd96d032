/*
 * Starts, reschedules or stops GuardService from broadcasts, according to the stored "logged"
 * flag. A time or time-zone change only reschedules or stops it and returns. Any other action also
 * clears the "home" preference, starts or stops the service, and refreshes all widgets.
 */
package it.evmedex.turnigrgpg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ScheduleHelper;
import unnamed.AppInit;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Initialisation errors are ignored so the scheduling below still runs.
        try { AppInit.reschedule(context); } catch (Exception ignored) {}
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            if (ScheduleHelper.getPrefs(context).getBoolean("logged", false)) GuardService.refresh();
            else GuardService.stop(context);
            return;
        }
        ScheduleHelper.getPrefs(context).edit().putBoolean("home", false).apply();
        if (context.getSharedPreferences("grgpg", Context.MODE_PRIVATE).getBoolean("logged", false)) GuardService.start(context);
        else GuardService.stop(context);
        WidgetProvider.updateAll(context);
    }
}
