/*
 * The main screen: a WebView showing the page (assets/index.html) with JsBridge under the name
 * "Android". The page does the schedule and the settings; this activity holds what the bridge and
 * the services need from a screen: permissions and settings screens, the torch, the start of the
 * bodycam and of the radar, key learning for the quick start, and the events sent to the page
 * through window.__grgpgEvent(name, payload).
 */
package it.evmedex.turnigrgpg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import unnamed.ApiCompat;
import unnamed.ApiHelper;
import unnamed.BackInvokeCallback;
import unnamed.ControlReceiver;
import unnamed.DelayedTask;
import unnamed.DialogTask;
import unnamed.DownloadStartListener;
import unnamed.EvalCallback;
import unnamed.IntegrityCheck;
import unnamed.JsBridge;
import unnamed.MainActivityDialogClickListener;
import unnamed.MainActivityTask;
import unnamed.MainActivityTextTask;
import unnamed.MediaKeyController;
import unnamed.NotificationHelper;
import unnamed.PromptDialogListener;
import unnamed.ScheduleHelper;
import unnamed.ServiceNotifier;
import unnamed.TurniWebChromeClient;
import unnamed.UpdateChecker;
import unnamed.WindowFlags;

/**
 * Static send methods reach the page only through instance, so events raised while no screen
 * exists are dropped, not queued. Bridge and service code can call them from any thread because
 * runJs moves the script to the UI thread.
 */
public class MainActivity extends Activity {

    /** Request codes of the camera permissions asked by startBodycam and startCamWatch. */
    public static final int REQ_BODYCAM = 21;
    /**
     * onRequestPermissionsResult retries the start with ask set to false. A permission still
     * denied therefore ends in a toast or a cam error event instead of a new request.
     */
    public static final int REQ_CAMWATCH = 22;

    /** True between onCreate and onDestroy. */
    public static volatile boolean active;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this object. A newer
     * screen created before the old one is destroyed keeps its reference.
     */
    public static volatile MainActivity instance;

    /**
     * Null after onDestroy; onBackPressed checks for that and sends the task to the back instead.
     */
    public WebView webView;
    /**
     * The page's file chooser callback waiting for request 11. Both onActivityResult and onDestroy
     * clear it as they answer it, so it is not answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public boolean exiting;
    /**
     * While true, onKeyDown swallows every key, and the next key press or media-button broadcast
     * becomes the quick-start key.
     */
    public volatile boolean learning;
    /**
     * Key code waiting out its 600 ms window in handleLearnKey; -1 means none, and setLearning
     * resets it on every call.
     */
    public volatile int learnKeyCode = -1;
    /**
     * releaseTorch switches the flash off only while this is true.
     */
    public boolean torchOn;
    /**
     * Main-thread handler, used for the delayed key-learning task and the task posted in onResume.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered only while learning is on; setLearning(false) unregisters it and clears this
     * field.
     */
    public ControlReceiver learnReceiver;
    /** Arguments of a start that waits for the camera permission. */
    public String pendingCam, pendingCamCfg;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        active = true;
        UpdateChecker.activityRef = new WeakReference<>(this);

        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // The page keeps its backup in localStorage.
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        // The interface is added before loadUrl, so the page's scripts can use window.Android from
        // their first run.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setWebChromeClient(new TurniWebChromeClient(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Posted instead of run inline, so it runs after onPageFinished returns. It runs
                // again on every finished load, reloads included.
                view.post(new IntegrityCheck(MainActivity.this));
            }
        });
        webView.setDownloadListener(new DownloadStartListener(this));
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);

        // From API 33 back gestures go to BackInvokeCallback; below that, onBackPressed handles
        // them.
        if (Build.VERSION.SDK_INT >= 33) {
            ApiHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokeCallback(this));
        }
        // The splash normally ran the check already; its result may be waiting for this screen.
        if (UpdateChecker.checkState == 0) {
            UpdateChecker.checkForUpdate(this, null);
        } else {
            UpdateChecker.showPendingUpdate();
        }
        // Covers a screen launched by the radar alarm; onNewIntent covers a screen that is already
        // running.
        handleCamAlarm(getIntent());
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent, not the one that first created
        // the screen.
        setIntent(intent);
        handleCamAlarm(intent);
    }

    // The radar alarm opens this screen over the lock screen and tells the page.
    private void handleCamAlarm(Intent intent) {
        // Without the camAlarm extra the launch is a normal one: no lock-screen flags and no
        // event.
        String type = intent == null ? null : intent.getStringExtra("camAlarm");
        if (type == null) return;
        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.enableShowWhenLockedMain(this);
            WindowFlags.enableTurnScreenOnMain(this);
        } else {
            // FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON, as MainActivityTask kind 6 clears them.
            getWindow().addFlags(524288 | 2097152);
        }
        // The type is quoted into a JS string literal, so quotes or backslashes in it cannot break
        // the script.
        sendEvent("camAlarm", JSONObject.quote(type));
    }

    @Override
    public final void onResume() {
        super.onResume();
        ScheduleHelper.mainResumed = true;
        handler.post(new MainActivityTask(this, 5));
        // A download that waited for the install permission goes on once it is given.
        String url = UpdateChecker.pendingUrl;
        // Below API 26 no install permission is needed. pendingUrl is cleared before the download
        // starts, so a later resume does not start it a second time.
        if (url != null && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())) {
            UpdateChecker.pendingUrl = null;
            UpdateChecker.startDownload(this, url);
        }
    }

    @Override
    public final void onPause() {
        // Cleared before GuardService.refresh, so the refresh already sees the main screen as
        // left.
        ScheduleHelper.mainResumed = false;
        // Leaving the app can make the beep at home active (GuardService.isActive).
        GuardService.refresh();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (instance == this) {
            instance = null;
            UpdateChecker.activityRef = null;
        }
        active = false;
        // Turns off a torch this screen switched on, and unregisters a learning receiver still
        // held, before the screen goes away.
        releaseTorch();
        setLearning(false);
        if (filePathCallback != null) {
            // A pending file chooser is answered with null, so the WebView is not left waiting for
            // it.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Below API 33; from 33 on BackInvokeCallback runs the same script.
        if (webView == null) moveTaskToBack(true);
        else webView.evaluateJavascript("window.__grgpgBack?window.__grgpgBack():'background'",
                new EvalCallback(this, 0));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and other keys are consumed here, so while learning they only get learned and
        // have no other effect.
        if (learning) {
            handleLearnKey(keyCode, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 returns the chosen backup file. A cancel, or a result without data, hands
        // null to the page's file input. Otherwise it hands a one-element array.
        if (requestCode == 11) {
            // The backup file chosen for the page's file input.
            ValueCallback<Uri[]> cb = filePathCallback;
            filePathCallback = null;
            if (cb != null) {
                Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
                cb.onReceiveValue(uri == null ? null : new Uri[]{uri});
            }
        } else if (requestCode == 12 && resultCode == RESULT_OK && data != null) {
            // Only a result with the "p" extra reaches the page, as a quoted string in the
            // ciePassword event.
            String p = data.getStringExtra("p");
            if (p != null) sendEvent("ciePassword", JSONObject.quote(p));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 13:
                // Start-up permissions: the battery exemption comes next.
                requestBatteryExemption();
                break;
            case 15:
                // Alert permissions: the full-screen alarm comes next.
                showFullScreenPrompt();
                break;
            case REQ_BODYCAM:
                // The retry passes ask as false, so a second denial shows a toast instead of
                // asking again in a loop.
                if (pendingCam != null) startBodycam(pendingCam, false);
                break;
            case REQ_CAMWATCH:
                // Only the config was saved for the retry, so the mode is always "radar" here.
                if (pendingCamCfg != null) startCamWatch("radar", pendingCamCfg, false);
                break;
            default:
                break;
        }
        // Runs after every permission result, whatever its code, so the page always gets fresh
        // permission flags.
        sendPermissionState();
    }

    // ---- page ----

    public final void runJs(String js) {
        // Safe from any thread only in the sense that runOnUiThread runs the script on the UI
        // thread, directly when already there.
        runOnUiThread(new MainActivityTextTask(this, js, 1));
    }

    public final void showToast(String msg) {
        runOnUiThread(new MainActivityTextTask(this, msg, 0));
    }

    public final void showMessageDialog(String title, String msg) {
        runOnUiThread(new DialogTask(this, title, msg, 0));
    }

    // Runs window.__grgpgEvent(name, payload) in the page; payload is a JS expression.
    private static void sendEvent(String name, String payload) {
        MainActivity a = instance;
        if (a != null) {
            // The name is quoted and the payload is inserted raw, so callers must pass a valid JS
            // expression. sendTorchState(true) gives
            // window.__grgpgEvent&&__grgpgEvent("torch",true), and the && guard skips the call
            // while the page has not defined the function.
            a.runJs("window.__grgpgEvent&&__grgpgEvent(" + JSONObject.quote(name) + "," + payload + ")");
        }
    }

    public static void sendTorchState(boolean on) {
        sendEvent("torch", String.valueOf(on));
    }

    public static void sendBodycamState() {
        // The boolean is written raw, for example {"recording":false}.
        sendEvent("bodycam", "{\"recording\":" + BodycamService.recording + "}");
    }

    public static void sendCamEvent(String type, String msg) {
        sendEvent("cam", "{\"type\":" + JSONObject.quote(type) + ",\"msg\":" + JSONObject.quote(msg) + "}");
    }

    public static void dispatchQuickEvent(String type, String json) {
        // json is inserted raw and must be valid JSON text, or the whole script fails in the page.
        sendEvent("quick", "{\"type\":" + JSONObject.quote(type) + ",\"data\":" + json + "}");
    }

    public static void sendSicMessage(String text) {
        sendEvent("sic", JSONObject.quote(text));
    }

    public final void sendPermissionState() {
        sendEvent("perm", buildPermissionsJson());
    }

    /** Dialogs that only close the app; "Aggiorna" downloads the given version when there is one. */
    public final void showVersionDisabled(String msg, String url) {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Versione disattivata")
                .setMessage(msg).setCancelable(false)
                .setNegativeButton("Chiudi", new MainActivityDialogClickListener(this, 3));
        // With a null url the dialog offers only Chiudi.
        if (url != null) b.setPositiveButton("Aggiorna", new PromptDialogListener(this, url, 1));
        b.show();
    }

    public final void showUnofficialCopy(String msg) {
        new AlertDialog.Builder(this).setTitle("Copia non ufficiale").setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Chiudi", new MainActivityDialogClickListener(this, 5)).show();
    }

    // ---- permissions and settings ----

    public static boolean isMiui() {
        // Build.MANUFACTURER is compared case-insensitively, so "Xiaomi" matches.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final String buildPermissionsJson() {
        try {
            // Notifications count as granted below API 33, where POST_NOTIFICATIONS is not a
            // runtime permission. Any exception, for example from a missing PowerManager, turns
            // the whole answer into {}.
            return new JSONObject()
                    .put("notif", Build.VERSION.SDK_INT < 33 || granted("android.permission.POST_NOTIFICATIONS"))
                    .put("loc", granted(Manifest.permission.ACCESS_FINE_LOCATION))
                    .put("sms", granted(Manifest.permission.SEND_SMS))
                    .put("call", granted(Manifest.permission.CALL_PHONE))
                    .put("cam", granted(Manifest.permission.CAMERA))
                    .put("mic", granted(Manifest.permission.RECORD_AUDIO))
                    .put("batt", getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName()))
                    .put("exact", ScheduleHelper.canScheduleAlarms(this))
                    .put("fsi", canUseFullScreenIntent())
                    .put("miui", isMiui())
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public final String batteryStatusJson() {
        try {
            PowerManager pm = getSystemService(PowerManager.class);
            return new JSONObject().put("ignoring", pm.isIgnoringBatteryOptimizations(getPackageName()))
                    .put("saver", pm.isPowerSaveMode()).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public final boolean canUseFullScreenIntent() {
        // The full-screen intent is an app-op the user can take away only from API 34.
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            return ServiceNotifier.checkFullScreenOp(getSystemService(AppOpsManager.class),
                    Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // An error counts as allowed, so the page is not asked to show a prompt it cannot
            // check.
            return true;
        }
    }

    public final void openFullScreenIntentSettings() {
        if (Build.VERSION.SDK_INT >= 34) {
            // API 34 and up open the full-screen intent screen for this package; lower levels fall
            // back to the app details screen.
            openSettings(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName())));
        } else {
            openSettings(appDetailsIntent());
        }
    }

    /** After the alert permissions: the full-screen alarm, then the exact alarms. */
    public final void showFullScreenPrompt() {
        // Second step of the chain that starts at request 15. When the full-screen intent is
        // already allowed, it moves straight on to the exact-alarm prompt.
        if (canUseFullScreenIntent()) {
            promptExactAlarms();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Allarme a schermo intero")
                .setMessage("Per mostrare l'allarme anche a telefono bloccato, consenti le notifiche a schermo intero.")
                .setPositiveButton("Apri impostazioni", new MainActivityDialogClickListener(this, 0))
                .setNegativeButton("Più tardi", new MainActivityDialogClickListener(this, 2))
                .show();
    }

    public final void requestBatteryExemption() {
        // An app that is already exempt gets no dialog; the request-13 chain stops here.
        if (getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) return;
        new AlertDialog.Builder(this).setTitle("Batteria")
                .setMessage("Per ricevere il segnale orario e gli allarmi anche a schermo spento, escludi Turni GRGPG dall'ottimizzazione della batteria.")
                .setPositiveButton("Consenti", new MainActivityDialogClickListener(this, 1))
                .setNegativeButton("Più tardi", null)
                .show();
    }

    public final void promptExactAlarms() {
        // Nothing is shown when alarms can already be scheduled.
        if (ScheduleHelper.canScheduleAlarms(this)) return;
        new AlertDialog.Builder(this).setTitle("Allarmi esatti")
                .setMessage("Per suonare all'ora giusta, consenti a Turni GRGPG di impostare sveglie e promemoria.")
                .setPositiveButton("Apri impostazioni", new MainActivityDialogClickListener(this, 4))
                .setNegativeButton("Più tardi", null)
                .show();
    }

    public final void requestExactAlarmSettings() {
        // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31, so nothing opens on older
        // devices.
        if (Build.VERSION.SDK_INT >= 31) {
            openSettings(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    public final void openSettings(Intent intent) {
        try {
            // A settings screen missing on the device is ignored instead of crashing the screen.
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public final Intent appDetailsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
    }

    // ---- torch and cameras ----

    /** A back camera with a flash, else any camera with one; null without. */
    public final String findFlashCameraId() {
        String any = null;
        try {
            CameraManager cm = getSystemService(CameraManager.class);
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                // Boolean.TRUE.equals also skips cameras that report no flash value at all.
                if (!Boolean.TRUE.equals(c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) continue;
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // A back camera with a flash returns at once; otherwise the first flash camera in
                // list order wins. With "0" front with flash and "1" back with flash, the result
                // is "1".
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
                if (any == null) any = id;
            }
        } catch (Exception ignored) {
        }
        return any;
    }

    public final void releaseTorch() {
        // Only a torch this screen marked as on is switched off; torchOn is cleared before the
        // attempt, so a failure is not retried.
        if (!torchOn) return;
        torchOn = false;
        try {
            // The flash camera is looked up again here instead of being stored.
            String id = findFlashCameraId();
            if (id != null) getSystemService(CameraManager.class).setTorchMode(id, false);
        } catch (Exception ignored) {
        }
    }

    public final int getDisplayRotation() {
        try {
            // getRotation gives 0 to 3, so ROTATION_270 (3) becomes 270 degrees; startBodycam
            // passes this as "deg".
            return getWindowManager().getDefaultDisplay().getRotation() * 90;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Records with camera "back" or "front"; asks for camera and microphone first when ask is set. */
    public final void startBodycam(String cam, boolean ask) {
        // Both permissions are needed; if either is missing, both are requested together.
        if (!granted(Manifest.permission.CAMERA) || !granted(Manifest.permission.RECORD_AUDIO)) {
            if (ask) {
                // Kept so the permission result can start the bodycam with the same camera; a
                // successful start clears it.
                pendingCam = cam;
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQ_BODYCAM);
            } else {
                showToast("Bodycam: servono i permessi Fotocamera e Microfono");
            }
            return;
        }
        pendingCam = null;
        startForegroundCompat(new Intent(this, BodycamService.class)
                .putExtra("cam", cam).putExtra("deg", getDisplayRotation()));
    }

    public final void startCamWatch(String mode, String cfg, boolean ask) {
        if (!granted(Manifest.permission.CAMERA)) {
            if (ask) {
                // Only cfg is kept for the retry.
                pendingCamCfg = cfg;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMWATCH);
            } else {
                sendCamEvent("error", "Serve il permesso Fotocamera");
            }
            return;
        }
        pendingCamCfg = null;
        // The service reads its config from "cfg"; "radar" is the only mode it has.
        startForegroundCompat(new Intent(this, CamWatchService.class).putExtra("cfg", cfg));
    }

    /** Stores the quick-start settings as "bcq" and arms the bodycam service, or disarms it. */
    public final void armQuickStart(String json, boolean on) {
        // The settings are saved in both cases, so disarming keeps the page's last quick-start
        // choice.
        ScheduleHelper.getPrefs(this).edit().putString("bcq", json).apply();
        if (on) {
            startForegroundCompat(new Intent(this, BodycamService.class).setAction("arm"));
        } else {
            BodycamService s = BodycamService.instance;
            // Disarming does nothing when the service is not running or not armed.
            if (s != null && BodycamService.armed) s.disarm();
        }
    }

    private void startForegroundCompat(Intent intent) {
        try {
            // From API 26 the service goes through the foreground start; a failure to start only
            // shows a toast.
            if (Build.VERSION.SDK_INT >= 26) NotificationHelper.startForegroundServiceCompat(this, intent);
            else startService(intent);
        } catch (Exception e) {
            showToast("Avvio non riuscito: " + e.getMessage());
        }
    }

    // ---- key learning for the quick start ----

    public final void setLearning(boolean on) {
        // Reset even when learning keeps its state, so a key still waiting out its window is
        // dropped.
        learnKeyCode = -1;
        // The same state twice returns early, so the receiver is never registered twice.
        if (on == learning) return;
        learning = on;
        if (on) {
            learnReceiver = new ControlReceiver(this, 2);
            IntentFilter filter = MediaKeyController.buildIntentFilter(null);
            if (Build.VERSION.SDK_INT >= 33) ApiCompat.registerReceiverCompat(this, learnReceiver, filter);
            else registerReceiver(learnReceiver, filter);
        } else if (learnReceiver != null) {
            try {
                // A receiver already gone throws here; the error is ignored and the field is still
                // cleared.
                unregisterReceiver(learnReceiver);
            } catch (Exception ignored) {
            }
            learnReceiver = null;
        }
    }

    /**
     * Side buttons often send a key code and a broadcast for the same press: the broadcast wins at
     * once, a key code is learned only if no broadcast follows within the wait.
     */
    public final void handleLearnKey(int keyCode, String action) {
        // Presses arriving after learning ended, for example from the delayed task, are ignored.
        if (!learning) return;
        if (action != null) {
            onKeyLearned(keyCode, action);
        } else {
            learnKeyCode = keyCode;
            // A broadcast within 600 ms calls onKeyLearned, which turns learning off and sets
            // learnKeyCode back to -1.
            handler.postDelayed(new DelayedTask(this, keyCode, 1), 600);
        }
    }

    /** Ends learning and hands the key to the page in the form "bcq" keeps ("i:action" or a code). */
    public final void onKeyLearned(int keyCode, String action) {
        // Learning is turned off first, so no later press can replace the key being sent.
        setLearning(false);
        try {
            // A plain key code 24 sends key "24" and keyName "KEYCODE_VOLUME_UP"; a broadcast
            // sends key "i:" plus its action, with the action as keyName.
            dispatchQuickEvent("key", new JSONObject()
                    .put("key", action != null ? "i:" + action : String.valueOf(keyCode))
                    .put("keyCode", keyCode)
                    .put("keyName", action != null ? action : KeyEvent.keyCodeToString(keyCode))
                    .toString());
        } catch (Exception ignored) {
        }
    }
}
