/*
 * Exposes app functions to the WebView page as @JavascriptInterface methods. The WebView calls
 * them on its own background thread, so anything that touches views, dialogs or permissions is
 * wrapped in a small Runnable chosen by a mode number and sent through runOnUiThread or a Handler.
 * Preference reads and writes go straight through ScheduleHelper.getPrefs. Changes to login and
 * home state end in a GuardService start, stop or refresh. Test-alarm state lives in static
 * fields, so stopAlarm can undo it without an instance.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.CamWatchService;
import it.evmedex.turnigrgpg.GuardService;
import it.evmedex.turnigrgpg.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public final class JsBridge {

    /**
     * Static state shared with stopAlarm(): it is set while a test alarm plays and cleared
     * when it stops.
     */
    public static Ringtone alarmRingtone;
    /**
     * Alarm stream volume to put back when the test alarm stops; null means there is nothing to
     * restore.
     */
    public static Integer savedAlarmVolume;
    /**
     * Audio manager used for that restore; stopAlarm changes the volume only when both this and
     * savedAlarmVolume are set.
     */
    public static AudioManager alarmAudioManager;

    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    // ferma il suono di prova e ripristina il volume salvato dello stream allarme
    public static void stopAlarm() {
        // Each step has its own try, so a failure while stopping the ringtone still restores the
        // volume. All three fields are cleared afterwards, so a second call does nothing.
        try {
            Ringtone r = alarmRingtone;
            if (r != null && r.isPlaying()) {
                alarmRingtone.stop();
            }
        } catch (Exception ignored) {}
        alarmRingtone = null;
        try {
            AudioManager am = alarmAudioManager;
            if (am != null) {
                Integer v = savedAlarmVolume;
                if (v != null) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, v, 0);
                }
            }
        } catch (Exception ignored) {}
        alarmAudioManager = null;
        savedAlarmVolume = null;
    }

    @JavascriptInterface
    public void saveAutoBackup(String json) {
        // volutamente vuoto: nessun salvataggio automatico
    }

    @JavascriptInterface
    public String versionName() { return "6.2.7"; }

    @JavascriptInterface
    public boolean isPlay() { return false; }

    @JavascriptInterface
    public void checkUpdates() {
        // Bridge calls arrive off the main thread, hence the hop to the UI thread here and in the
        // other UI actions below.
        activity.runOnUiThread(new MenuActionRunner(this, 0));
    }

    @JavascriptInterface public void torch(boolean on) {
        activity.runOnUiThread(new MainTask(activity, on, 0));
    }

    @JavascriptInterface public boolean sosSms() {
        // With no numbers configured, nothing is logged or sent, and the false result lets the
        // page report it.
        if (FallAlarmController.getSmsNumbers(activity).length == 0) return false;
        FallAlarmController.logEvent(activity, "SOS premuto");
        FallAlarmController.sendSmsAndLocation(activity, "SOS", false, null);
        return true;
    }

    @JavascriptInterface
    public void sync(String json) {
        try { new JSONObject(json); } catch (Exception e) { return; } // sanity: rifiuta JSON non valido
        synchronized (ScheduleHelper.class) {
            // commit writes synchronously, and the cached JSON and parsed data are cleared after
            // it. The next read therefore loads the new backup before rescheduling runs.
            ScheduleHelper.getPrefs(activity).edit().putString("backup", json == null ? "{}" : json).commit();
            synchronized (ScheduleHelper.class) { ScheduleHelper.cachedJson = null; ScheduleHelper.cachedData = null; }
        }
        try { AppInit.reschedule(activity); } catch (Exception ignored) {}
        GuardService.refresh();
    }

    @JavascriptInterface
    public void setLogged(int val) {
        // The flag is written only when it changes; any val other than 1, such as 0 or 2, counts
        // as logged out.
        boolean wasLogged = ScheduleHelper.getPrefs(activity).getBoolean("logged", false);
        if (wasLogged != (val == 1)) {
            ScheduleHelper.getPrefs(activity).edit().putBoolean("logged", (val == 1)).commit();
        }
        if (val == 1) {
            // If the user was already logged in and the service is running, a refresh is enough; a
            // new login or a stopped service gets a start. Example: wasLogged false and val 1
            // writes true and calls start.
            if (wasLogged && GuardService.running) {
                GuardService.refresh();
            } else {
                GuardService.start(activity);
            }
        } else {
            // fuori turno: ferma la voce e il servizio
            SpeechManager.getInstance(activity).stopAll();
            GuardService.stop(activity);
        }
    }

    @JavascriptInterface
    public void setHome(int val) {
        SharedPreferences localPrefs = ScheduleHelper.getPrefs(activity);
        // Returns before writing when the stored flag already matches, so repeated calls do not
        // refresh the guard service.
        if (localPrefs.getBoolean("home", false) == (val == 1)) return;
        ScheduleHelper.getPrefs(activity).edit().putBoolean("home", (val == 1)).apply();
        GuardService.refresh();
    }

    @JavascriptInterface
    public void setSecure(boolean on) {
        activity.runOnUiThread(new MainTask(activity, on, 1));
    }

    // il valore passato non conta: rimuove sempre la preferenza
    @JavascriptInterface
    public void setSplash(boolean on) {
        ScheduleHelper.getPrefs(activity).edit().remove("splash").apply();
    }

    @JavascriptInterface public boolean exactOk() {
        return ScheduleHelper.canScheduleAlarms(activity);
    }

    @JavascriptInterface public void openExact() {
        activity.runOnUiThread(new MainActivityTask(activity, 4));
    }

    @JavascriptInterface
    public void cieRecover() {
        activity.runOnUiThread(new MainActivityTask(activity, 2));
    }

    @JavascriptInterface
    public String safetyLog() {
        return ScheduleHelper.getPrefs(activity).getString("sic_log", "");
    }

    @JavascriptInterface public void safetyTest() {
        activity.runOnUiThread(new MenuActionRunner(this, 1));
    }

    @JavascriptInterface public void safetyTestCtrl() {
        activity.runOnUiThread(new MenuActionRunner(this, 2));
    }

    @JavascriptInterface
    public void exitApp() {
        // una sola uscita anche con chiamate ripetute
        synchronized (activity) {
            // Synchronizing on the activity makes the check and the set one step, so two
            // concurrent calls cannot both pass.
            if (activity.exiting) return;
            activity.exiting = true;
        }
        try { SpeechManager.getInstance(activity).stopAll(); } catch (Exception ignored) {}
        // Speech is stopped here on the bridge thread before the exit action is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new MainActivityTask(activity, 7));
    }

    @JavascriptInterface
    public void askCallPerm() {
        activity.runOnUiThread(new MenuActionRunner(this, 3));
    }

    @JavascriptInterface
    public boolean callPermOk() {
        return activity.checkSelfPermission(android.Manifest.permission.CALL_PHONE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public boolean safetyInShift() {
        // With no current slot this returns false without reading the logged flag.
        if (ScheduleHelper.getCurrentSlot(activity) == null) return false;
        // in turno solo se registrato
        return ScheduleHelper.getPrefs(activity).getBoolean("logged", false);
    }

    @JavascriptInterface
    public void safetyPerms() {
        activity.runOnUiThread(new MainActivityTask(activity, 1));
    }

    @JavascriptInterface
    public void safetyRefresh() {
        GuardService.refresh();
    }

    @JavascriptInterface
    public void renderPdf(String pdfBase64, String fn) {
        // Null arguments are ignored. The fn pattern requires a letter, _ or $ first, then
        // letters, digits, _, $ or dots: ui.showPdf passes, alert(1) does not.
        if (pdfBase64 == null || fn == null) return;
        if (!fn.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) return; // solo nomi di funzione
        // Rendering runs as ContentTask mode 1 on a named worker thread, so the bridge call
        // returns at once.
        new Thread(new ContentTask(this, pdfBase64, fn, 1), "grgpg-pdfprev").start();
    }

    // scrive il file ricevuto in base64 nella cache e lo condivide tramite FileProvider
    @JavascriptInterface
    public void shareFile(String name, String mime, String b64) {
        try {
            File d = new File(activity.getCacheDir(), "share");
            d.mkdirs();
            // pulizia sessioni precedenti (oltre 1h)
            long now = System.currentTimeMillis();
            File[] old = d.listFiles();
            // Only session subdirectories older than 3,600,000 ms (one hour) are removed. Their
            // files are deleted first because File.delete fails on a non-empty directory.
            if (old != null) for (File f : old) {
                if (f.isDirectory() && now - f.lastModified() > 3600_000) {
                    File[] inner = f.listFiles(); if (inner != null) for (File g : inner) g.delete();
                    f.delete();
                }
            }
            // Each call gets its own directory, named s plus the current time in milliseconds.
            String session = "s" + now;
            File dir = new File(d, session);
            dir.mkdirs();
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore. So turni marzo.pdf is saved as turni_marzo.pdf, and slashes cannot add
            // path levels.
            String safe = name.replaceAll("[^A-Za-z0-9._\\-]", "_");
            File f = new File(dir, safe);
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(Base64.decode(b64, Base64.DEFAULT));
            }
            // The authority is the package name plus .files. getUriForFile throws
            // IllegalArgumentException if no FileProvider with that authority covers the cache
            // path, and that lands in the catch below.
            Uri uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".files", f);
            Intent share = new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, safe)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.runOnUiThread(new BackgroundTask(this, share, safe));
        } catch (Exception e) {
            // Any failure, including invalid base64, ends in a toast showing the exception
            // message.
            activity.showToast("Errore condivisione: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String permState() {
        return activity.buildPermissionsJson();
    }

    @JavascriptInterface
    public void permAsk(String which) {
        activity.runOnUiThread(new PermissionTask(this, which, 1));
    }

    @JavascriptInterface
    public void openPermissions() {
        activity.runOnUiThread(new MainActivityTask(activity, 0));
    }

    @JavascriptInterface
    public void fetchNews(String url, String fn) {
        // Null arguments are ignored; fn must match the same name pattern as in renderPdf.
        if (url == null || fn == null) return;
        if (!url.startsWith("https://news.google.com/")) return; // solo feed notizie
        if (!fn.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) return; // solo nomi di funzione JS
        new Thread(new ContentTask(this, url, fn, 0), "grgpg-news").start();
    }

    @JavascriptInterface
    public void rearmStart() {
        try { ShiftReminders.scheduleStartAlarm(activity); } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void rearmCorsi() {
        try { synchronized (AppStartup.class) { AppStartup.rearmCourses(activity); } } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void camStart(String mode, String cfg) {
        if (!"radar".equals(mode)) return; // unica modalità accettata
        // A missing config becomes an empty JSON object before it reaches PermissionTask mode 2.
        if (cfg == null) cfg = "{}";
        activity.runOnUiThread(new PermissionTask(this, cfg, 2));
    }

    @JavascriptInterface
    public void camPreview(boolean aDim) {
        CamWatchService.previewEnabled = aDim;
    }

    @JavascriptInterface
    public void camScreen(boolean screenOn, float brightness) {
        activity.runOnUiThread(new ScreenTask(activity, screenOn, brightness));
    }

    @JavascriptInterface
    public String camState() {
        // With no active mode, the page gets an object whose mode is empty instead of stateJson.
        return CamWatchService.mode != null ? CamWatchService.stateJson : "{\"mode\":\"\"}";
    }

    @JavascriptInterface
    public double camFreeMb() {
        // If StatFs fails, Long.MAX_VALUE stays, so free space reads as effectively unlimited.
        // Dividing by 1048576.0 gives MiB, for example 524288000 bytes gives 500.0.
        long bytes = Long.MAX_VALUE;
        try { android.os.StatFs sf = new android.os.StatFs(android.os.Environment.getExternalStorageDirectory().getPath());
              bytes = sf.getAvailableBytes(); } catch (Exception ignored) {}
        return bytes / 1048576.0;
    }

    @JavascriptInterface
    public void camAck() {
        // The service task is posted only when an instance exists; the UI action mode 6 runs
        // either way.
        CamWatchService cs = CamWatchService.instance;
        if (cs != null) cs.handler.post(new CamWatchTask(cs, 4));
        activity.runOnUiThread(new MainActivityTask(activity, 6));
    }

    @JavascriptInterface
    public void camStop() {
        MainActivity a = activity;
        CamWatchService.stop(a);
        a.runOnUiThread(new ScreenTask(a, false, -1.0f));
        a.runOnUiThread(new MainActivityTask(a, 6));
    }

    @JavascriptInterface
    public void bcOpenBattery(String which) {
        // Only the exact string saver yields true; null or anything else yields false.
        activity.runOnUiThread(new ActionTask(this, "saver".equals(which), 1));
    }

    @JavascriptInterface
    public void bcKeyLearn(boolean on) {
        activity.runOnUiThread(new ActionTask(this, on, 0));
    }

    @JavascriptInterface
    public void bcQuickConfig(String key, boolean on) {
        activity.runOnUiThread(new SpeechTask(this, key, on));
    }

    @JavascriptInterface
    public String bcQuickState() {
        try {
            // armed is reported only when the flag is set and a service instance exists, and
            // tileApi is true from API level 33. A JSONException returns {}.
            return new JSONObject().put("armed", BodycamService.armed && BodycamService.instance != null)
                    .put("tileApi", Build.VERSION.SDK_INT >= 33).toString();
        } catch (Exception e) { return "{}"; }
    }

    /**
     * Example: sec 300 sets the end to now plus 120000 ms, and sec 30 sets it to now plus 30000
     * ms.
     */
    @JavascriptInterface
    public void bcQuickTest(int sec) {
        // finestra di prova di al massimo 120 s; 0 o meno la chiude
        MediaKeyController.testModeUntil = sec <= 0 ? 0 : System.currentTimeMillis() + Math.min(120, sec) * 1000L;
    }

    @JavascriptInterface
    public void bcAddTile() {
        activity.runOnUiThread(new MainActivityTask(activity, 3));
    }

    @JavascriptInterface
    public boolean bodycamRecording() {
        return BodycamService.recording;
    }

    @JavascriptInterface
    public void bodycamStart(String facing) {
        // Any facing other than front, including null, selects back.
        String side = !"front".equals(facing) ? "back" : "front";
        activity.runOnUiThread(new PermissionTask(this, side, 0));
    }

    @JavascriptInterface
    public void bodycamStop() {
        BodycamService svc = BodycamService.instance;
        // The stop action, BodycamAction mode 2, is posted while recording or when not armed; an
        // armed but idle service is left alone.
        if (svc != null && (BodycamService.recording || !BodycamService.armed)) {
            svc.workHandler.post(new BodycamAction(svc, 2));
        }
    }

    @JavascriptInterface
    public String bcBatteryState() {
        return activity.batteryStatusJson();
    }

    @JavascriptInterface
    public void warmAudio() {
        SpeechManager speech = SpeechManager.getInstance(activity);
        SpeechManager.mainHandler.post(new SpeechActionTask(speech, 2));
    }

    @JavascriptInterface
    public void beepSpeakTwice(String message) {
        SpeechManager.getInstance(activity).speak(message);
    }

    @JavascriptInterface
    public void beepSpeak(String message) {
        SpeechManager.getInstance(activity).speakIfEnabled(message);
    }

    @JavascriptInterface
    public void alarmSoundTest(int level) {
        // The level is clamped to 0..100, so 150 becomes 100 and -5 becomes 0, before DelayedTask
        // mode 0 runs on the UI thread.
        final int v = Math.max(0, Math.min(100, level));
        activity.runOnUiThread(new DelayedTask(this, v, 0));
    }

    @JavascriptInterface
    public void speak(String message, int level) {
        SpeechManager.getInstance(activity).enqueue(message, level == 1);
    }

    @JavascriptInterface
    public void stopSpeak() {
        try { SpeechManager.getInstance(activity).stopAll(); } catch (Exception ignored) {}
    }
}
