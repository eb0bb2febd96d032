/*
 * Runnable bound to MainActivity whose kind picks one self-contained action. The actions are
 * startup permission prompts, SOS-related permissions, password recovery through CieActivity, a
 * quick settings tile request, exact alarm settings, a permission state push, clearing lock-screen
 * window flags, a full logout teardown, and an update-failure dialog. The only state involved is
 * the activity and the static service fields read during logout.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.WindowManager;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.BodycamTileService;
import it.evmedex.turnigrgpg.CamWatchService;
import it.evmedex.turnigrgpg.CieActivity;
import it.evmedex.turnigrgpg.GuardService;
import it.evmedex.turnigrgpg.MainActivity;
import it.evmedex.turnigrgpg.R;
import it.evmedex.turnigrgpg.WidgetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Unified task for MainActivity; {@code kind} selects the action.
 */
public final class MainActivityTask implements Runnable {
    /**
     * Values 0 to 7 select a case, and any other value shows the update-failure dialog.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Notification permission (API 33+), storage permission (below API 29), otherwise battery exemption
                int sdk = Build.VERSION.SDK_INT;
                // A result of 0 from checkSelfPermission means granted. Notifications are asked
                // for first on API 33 and above, using request code 13.
                if (sdk >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    activity.requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 13);
                } else if (sdk < 29
                        && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    activity.requestPermissions(new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, 13);
                } else {
                    // Runs only when neither permission has to be requested.
                    activity.requestBatteryExemption();
                }
                break;
            }
            case 1: {
                // Collects the permissions among SMS, fine location and coarse location that are
                // not yet granted, plus notifications on API 33 and above.
                List<String> list = new ArrayList<>();
                String[] perms = {
                        "android.permission.SEND_SMS",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION",
                };
                for (String p : perms) {
                    if (activity.checkSelfPermission(p) != 0) {
                        list.add(p);
                    }
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        list.add("android.permission.POST_NOTIFICATIONS");
                    }
                }
                if (!list.isEmpty()) {
                    // A zero-length array lets toArray allocate a String[] of the right size.
                    // Request code 15 is used.
                    String[] arr = new String[0];
                    activity.requestPermissions(list.toArray(arr), 15);
                } else {
                    // When everything is already granted, the full-screen intent prompt follows
                    // directly.
                    activity.showFullScreenPrompt();
                }
                break;
            }
            case 2: {
                // A non-blank value under "ugl_user" is required. A null, empty or whitespace-only
                // value shows a message instead of launching CieActivity with request code 12.
                String user = ScheduleHelper.getDataString(activity, "ugl_user");
                if (user == null || user.trim().isEmpty()) {
                    activity.showMessageDialog("Recupero password",
                            "Nessun utente registrato in questa app.");
                } else {
                    Intent cieIntent = new Intent(activity, CieActivity.class);
                    activity.startActivityForResult(cieIntent, 12);
                }
                break;
            }
            case 3: {
                // The tile request needs API 33 or above. On success the break inside the try
                // skips the failure event below.
                if (Build.VERSION.SDK_INT >= 33) {
                    try {
                        StatusBarManager sbm = activity.getSystemService(StatusBarManager.class);
                        ComponentName name =
                                new ComponentName(activity, BodycamTileService.class);
                        Icon icon = Icon.createWithResource(activity, R.drawable.ic_bodycam_tile);
                        Executor ex = activity.getMainExecutor();
                        TileCallback callback = new TileCallback();
                        ApiHelper.requestTileService(sbm, name, icon, ex, callback);
                        break;
                    } catch (Exception e) {
                    }
                }
                // Tile request unavailable or failed
                MainActivity.dispatchQuickEvent("tile", "{\"result\":-1}");
                break;
            }
            case 4: {
                activity.requestExactAlarmSettings();
                break;
            }
            case 5: {
                // Skipped when the WebView is absent or the activity is finishing.
                if (activity.webView != null) {
                    if (!activity.isFinishing()) {
                        activity.sendPermissionState();
                    }
                }
                break;
            }
            case 6: {
                // API 27 and above clears show-when-locked and turn-screen-on through WindowFlags.
                // Older levels clear the same two window flags directly.
                if (Build.VERSION.SDK_INT >= 27) {
                    WindowFlags.disableShowWhenLockedMain(activity);
                    WindowFlags.disableTurnScreenOnMain(activity);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
                break;
            }
            case 7: {
                // Logout: clear flags, stop services and alarms, then close the task
                try {
                    android.content.SharedPreferences p =
                            activity.getSharedPreferences("grgpg", 0);
                    android.content.SharedPreferences.Editor ed = p.edit();
                    ed = ed.putBoolean("logged", false).putBoolean("home", false);
                    ed.commit();
                } catch (Exception e) {
                }
                try {
                    SpeechManager sm = SpeechManager.getInstance(activity);
                    sm.stopAll();
                } catch (Exception e) {
                }
                try {
                    JsBridge.stopAlarm();
                } catch (Exception e) {
                }
                try {
                    GuardService.stop(activity);
                } catch (Exception e) {
                }
                try {
                    BodycamService service = BodycamService.instance;
                    // The service's work handler gets a BodycamAction of kind 2 only when a
                    // service instance exists and it is recording or not armed.
                    if (service != null
                            && (BodycamService.recording || !BodycamService.armed)) {
                        service.workHandler.post(new BodycamAction(service, 2));
                    }
                } catch (Exception e) {
                }
                try {
                    CamWatchService.stop(activity);
                } catch (Exception e) {
                }
                // Unlike the surrounding steps, these two calls are not wrapped in a try.
                activity.releaseTorch();
                MainActivity.sendTorchState(false);
                try {
                    NotificationManager nm = activity.getSystemService(NotificationManager.class);
                    // Removes the notification with id 1.
                    nm.cancel(1);
                } catch (Exception e) {
                }
                try {
                    WidgetProvider.updateAll(activity);
                } catch (Exception e) {
                }
                try {
                    AppInit.reset(activity);
                } catch (Exception e) {
                }
                // Runs last, after every cleanup step.
                activity.finishAndRemoveTask();
                break;
            }
            default: {
                activity.showMessageDialog("Aggiornamenti",
                        "Impossibile controllare gli aggiornamenti.\n"
                                + "Verifica la connessione a internet e riprova.");
                break;
            }
        }
    }
}
