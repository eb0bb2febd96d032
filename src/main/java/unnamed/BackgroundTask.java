/*
 * Runs one of six jobs chosen by kind, reusing the three Object fields with a different meaning
 * for each. The jobs are: forwarding a broadcast to AlarmReceiver.handleReceive with its pending
 * result, opening a share chooser, raising a camera-watch alarm, launching the installer for a
 * downloaded package, reporting a failed download, or, for any other kind, checking a remote
 * version file. The version check runs the request on whatever thread calls run(). It stores the
 * parsed data and checkState in UpdateChecker, then posts the result through the given Handler as
 * a DelayedTask.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import it.evmedex.turnigrgpg.AlarmReceiver;
import it.evmedex.turnigrgpg.CamWatchService;
import it.evmedex.turnigrgpg.MainActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BackgroundTask implements Runnable {
    public final int kind;
    /**
     * For each kind, context, extra and payload hold: 0 Context, message, PendingResult; 1
     * JsBridge, title, share Intent; 2 CamWatchService, alarm type, text; 3 and 4 progress
     * AlertDialog, MainActivity, and the File or Exception; otherwise Context, Handler,
     * SplashStatusUpdater.
     */
    public final Object context;
    public final Object payload;
    public final Object extra;

    /**
     * Arguments come in the order context, extra, payload, kind, which differs from the field
     * order.
     */
    public BackgroundTask(Object context, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Camera-alarm shortcut: kind 2 with type "radar", so the notification gets the movement
     * title.
     */
    public BackgroundTask(CamWatchService watchService, String alertText) {
        this(watchService, "radar", alertText, 2);
    }

    /**
     * Share shortcut: kind 1, with the title as extra and the Intent as payload.
     */
    public BackgroundTask(JsBridge bridge, Intent shareIntent, String title) {
        this(bridge, title, shareIntent, 1);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String message = (String) this.extra;
                Context context = (Context) this.context;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.payload;
                AlarmReceiver.handleReceive((Context) context, message, (BroadcastReceiver.PendingResult) pendingResult);
                return;
            case 1:
                JsBridge bridge = (JsBridge) this.context;
                android.content.Intent shareIntent = android.content.Intent.createChooser((android.content.Intent) this.payload,
                        new StringBuilder().append("Condividi ").append((String) this.extra).toString());
                bridge.activity.startActivity(shareIntent);
                return;
            case 2:
                CamWatchService service = (CamWatchService) this.context;
                String type = (String) this.extra;
                String text = (String) this.payload;
                // Each step sits in its own try, so a failure in volume, ringtone, vibration,
                // notification or wake-up does not stop the later ones.
                try {
                    AudioManager am = (AudioManager) service.getSystemService(AudioManager.class);
                    // Saves the current alarm-stream volume in the service before overriding it.
                    service.savedAlarmVolume = am.getStreamVolume(android.media.AudioManager.STREAM_ALARM);
                    int volp;
                    // "volp" is a percentage clamped to 0..100. Without it, "vol" is clamped to
                    // 1..10 and multiplied by 10. Example: vol 7 gives 70, and on a stream with
                    // maximum 7 the volume becomes round(490/100f) = round(4.9) = 5.
                    if (service.settings.has("volp")) {
                        volp = Math.max(0, Math.min(100, service.settings.optInt("volp", 100)));
                    } else {
                        volp = Math.max(1, Math.min(10, service.settings.optInt("vol", 10))) * 10;
                    }
                    am.setStreamVolume(android.media.AudioManager.STREAM_ALARM, Math.round(am.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM) * volp / 100f), 0);
                } catch (Exception ignored) {
                }
                try {
                    android.net.Uri uri = android.media.RingtoneManager
                            .getDefaultUri(android.media.RingtoneManager.TYPE_ALARM);
                    // Falls back to the default ringtone when no default alarm sound is set.
                    if (uri == null)
                        uri = android.media.RingtoneManager
                                .getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
                    service.ringtone = android.media.RingtoneManager.getRingtone((Context) service, (android.net.Uri) uri);
                    if (service.ringtone != null) {
                        service.ringtone.setAudioAttributes(new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                        // Looping is set only on API 28 and above, where Ringtone supports it.
                        if (Build.VERSION.SDK_INT >= 28)
                            RingtoneHelper.setRingtoneLooping(service.ringtone);
                        service.ringtone.play();
                    }
                } catch (Exception ignored) {
                }
                // Vibration defaults to on when "vib" is missing. The pattern waits 0 ms, then
                // runs 700 on and 250 off twice; before API 26, repeat index 0 loops it from the
                // start.
                if (service.settings.optBoolean("vib", true) && service.vibrator != null) {
                    long[] pattern = new long[]{0L, 700L, 250L, 700L, 250L};
                    try {
                        if (Build.VERSION.SDK_INT >= 26) {
                            service.vibrator.vibrate(NotificationHelper.createVibrationWaveform(pattern));
                        } else {
                            service.vibrator.vibrate(pattern, 0);
                        }
                    } catch (Exception ignored) {
                    }
                }
                android.content.Intent openApp = new android.content.Intent((android.content.Context) service,
                        it.evmedex.turnigrgpg.MainActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("camAlarm", type);
                // Request code 53 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its camAlarm extra on each alarm.
                android.app.PendingIntent openPi = android.app.PendingIntent.getActivity(
                        (android.content.Context) service, 53, openApp,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
                // From API 26 the builder comes from NotificationHelper; older releases use the
                // plain constructor.
                android.app.Notification.Builder note = (Build.VERSION.SDK_INT >= 26)
                        ? NotificationHelper.newCamWatchAlarmBuilder(service)
                        : new android.app.Notification.Builder((android.content.Context) service);

                // The same PendingIntent serves as the full-screen and tap action, and setOngoing
                // keeps the alarm from being swiped away.
                note.setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setContentTitle("radar".equals(type) ? "MOVIMENTO RILEVATO" : "ATTENZIONE! Svegliati")
                        .setContentText(text).setCategory(android.app.Notification.CATEGORY_ALARM)
                        .setPriority(android.app.Notification.PRIORITY_MAX).setFullScreenIntent(openPi, true)
                        .setContentIntent(openPi).setOngoing(true);
                // The fixed id 4713 makes each new alarm replace the previous notification rather
                // than stack.
                try {
                    ((android.app.NotificationManager) service
                            .getSystemService(android.app.NotificationManager.class)).notify(4713, note.build());
                } catch (Exception ignored) {
                }
                try {
                    PowerManager pm = service.getSystemService(PowerManager.class);
                    // The wake lock turns the screen on only when it is off, and it releases
                    // itself after 10 s.
                    if (!pm.isInteractive()) {
                        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "grgpg:camalarm")
                                .acquire(10000L);
                    }
                } catch (Exception ignored) {
                }
                // The activity is launched directly only when MainActivity is both active and
                // resumed; otherwise only the notification offers it.
                if (MainActivity.active && ScheduleHelper.mainResumed) {
                    try {
                        service.startActivity(openApp);
                    } catch (Exception ignored) {
                    }
                }
                return;
            case 3:
                AlertDialog pd = (AlertDialog) this.context;
                MainActivity activity = (MainActivity) this.extra;
                File apk = (File) this.payload;
                // Any exception from dismissing the progress dialog is ignored, so the installer
                // still starts.
                try {
                    pd.dismiss();
                } catch (Exception ignored) {
                }
                try {
                    // The authority is the package name plus ".files" and must match a
                    // FileProvider declared with it. The read grant lets the installer open the
                    // content URI.
                    android.net.Uri u = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
                    activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW)
                            .setDataAndType(u, "application/vnd.android.package-archive")
                            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                    activity.showToast("Tocca \"Aggiorna\" o \"Installa\" per completare");
                } catch (Exception ie) {
                    activity.showMessageDialog("Aggiornamenti",
                            "Impossibile avviare l'installazione: " + ie.getMessage());
                }
                return;
            case 4:
                AlertDialog pdFail = (AlertDialog) this.context;
                try {
                    pdFail.dismiss();
                } catch (Exception ignored) {
                }
                Exception apkException = ((Exception) this.payload);
                String failMsg = "Download non riuscito.\n" + apkException.getMessage()
                        + "\nRiprova più tardi o scarica l'app dal sito app-site.example";
                ((MainActivity) this.extra).showMessageDialog("Aggiornamenti", failMsg);
                return;
            default:
                Context c = (Context) this.context;
                Handler uiHandler = (Handler) this.extra;
                SplashStatusUpdater dotsUpdater = (SplashStatusUpdater) this.payload;
                // 0 = up to date, 1 = update required, 2 = no network, 3 = check failed
                int result = 1;
                org.json.JSONObject json = null;
                try {
                    // The timestamp query, disabled caches and the no-cache header keep a cached
                    // copy from being returned. Connect and read each time out after 3 s.
                    URL url = new URL("https://www.app-site.example/app/versione.json?t="
                            + System.currentTimeMillis());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    if (conn.getResponseCode() == 200) {
                        java.io.InputStream in = conn.getInputStream();
                        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int nr;
                        // Reads until end of stream or until 200000 bytes are buffered. The size
                        // check comes before each write, so up to 4095 more bytes can be added.
                        while ((nr = in.read(buf)) > 0 && bo.size() < 200000)
                            bo.write(buf, 0, nr);
                        // A parse failure throws to the generic catch, giving result 3 and leaving
                        // json null.
                        json = new org.json.JSONObject(bo.toString("UTF-8").trim());
                        // upd_last is stored only after a successful parse, whatever the version.
                        ScheduleHelper.getPrefs(c).edit()
                                .putLong("upd_last", System.currentTimeMillis()).apply();
                        // A missing codice_versione reads as 0, so it counts as up to date unless
                        // blocked.
                        if (json.optInt("codice_versione", 0) <= 654 && !UpdateChecker.isBlocked(json))
                            result = 0;
                    } else {
                        result = 3;
                    }
                    try {
                        conn.disconnect();
                    } catch (Exception ignored) {
                    }
                } catch (java.net.UnknownHostException | java.net.ConnectException ignored) {
                    // Unknown host and refused connection mean no network.
                    result = 2;
                } catch (Exception ignored) {
                    // Any other error, including a connect or read timeout, gives 3.
                    result = 3;
                }
                final int finalResult = result;
                // latestUpdate is null when no response was parsed; both fields are set before the
                // result is posted.
                UpdateChecker.latestUpdate = json;
                UpdateChecker.checkState = 2;
                final SplashStatusUpdater u = dotsUpdater;
                // Hands the result and the dots updater to DelayedTask kind 3 on the handler's
                // thread.
                uiHandler.post(new DelayedTask(u, finalResult, 3));
                return;
        }
    }
}
