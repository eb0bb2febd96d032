/*
 * Receives alarm broadcasts and dispatches on the intent action. Each reminder action calls one
 * helper inside its own try/catch and returns at once. Any other action takes the asynchronous
 * path: goAsync keeps the broadcast open, a partial wake lock keeps the CPU running, and
 * BackgroundTask is posted to the main looper with the context, action and pending result.
 * handleReceive forwards an action to GuardService and then finishes the given result.
 */
package it.evmedex.turnigrgpg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import unnamed.AnnouncementUtils;
import unnamed.AppInit;
import unnamed.AppStartup;
import unnamed.BackgroundTask;
import unnamed.ShiftReminders;

/**
 * The four reminder actions are handled synchronously. Every other action is forwarded to
 * GuardService.sendAction asynchronously.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent, or one without an action, is ignored and nothing asynchronous is started.
        String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        // Each reminder call is caught on its own, so an exception is dropped instead of crashing
        // the receiver. The early return keeps these actions off the asynchronous path.
        if ("it.evmedex.turnigrgpg.START_REMINDER".equals(action)) {
            try {
                ShiftReminders.notifyShiftStart(context);
            } catch (Exception ignored) {
            }
            return;
        }
        if ("it.evmedex.turnigrgpg.CORSI_REMINDER".equals(action)) {
            try {
                AppStartup.rearmCourses(context);
            } catch (Exception ignored) {
            }
            return;
        }
        if ("it.evmedex.turnigrgpg.FINE_REMINDER".equals(action)) {
            try {
                AppInit.showEndReminder(context);
            } catch (Exception ignored) {
            }
            return;
        }
        if ("it.evmedex.turnigrgpg.ANNUNCI_REMINDER".equals(action)) {
            try {
                AnnouncementUtils.scheduleAnnouncementReminder(context);
            } catch (Exception ignored) {
            }
            return;
        }
        // goAsync keeps the broadcast alive until forwardToGuardService calls result.finish().
        final PendingResult result = goAsync();
        PowerManager.WakeLock wl = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "grgpg:rx");
        // The 20000 ms timeout makes the lock release itself after 20 seconds.
        wl.acquire(20000);
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(context, action, result, 0));
    }

    private static void forwardToGuardService(Context context, String action, PendingResult result) {
        try {
            // The application context is used because the receiver's own context is tied to this
            // single broadcast.
            GuardService.sendAction(context.getApplicationContext(), action);
        } catch (Exception ignored) {
        }
        // Reached even when GuardService.sendAction throws, so the pending broadcast is always finished.
        result.finish();
    }

    /**
     * Public entry point for the deferred work. Because it finishes the PendingResult, it must run
     * only once for each goAsync result.
     */
    public static void handleReceive(Context context, String action, PendingResult result) {
        forwardToGuardService(context, action, result);
    }
}
