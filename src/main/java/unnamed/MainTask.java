/*
 * Runs one of three activity-level actions picked by id: toggling the torch (0), toggling
 * FLAG_SECURE on the window (1), or, for any other id, downloading and parsing a JSON version file
 * and passing it to a SpeechTask on the UI thread. flag carries the on/off choice for the first
 * two and, for the download, whether a failure is passed on. The download path clears
 * UpdateChecker.manualCheckRunning in a finally block when it ends.
 */
package unnamed;

import android.hardware.camera2.CameraManager;
import android.view.Window;
import android.view.WindowManager;

import it.evmedex.turnigrgpg.BodycamService;
import it.evmedex.turnigrgpg.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class MainTask implements Runnable {
    public final int id;
    public final MainActivity activity;
    public final boolean flag;

    /**
     * Shortcut for the download job (id 2) with flag set to true.
     */
    public MainTask(MainActivity activity) {
        this.id = 2;
        this.activity = activity;
        this.flag = true;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0: {
                MainActivity activity = this.activity;
                boolean flag = this.flag;
                String msg;
                // While recording with the back camera, the torch request goes to the recording
                // service on its work handler rather than being set here. The flags are read again
                // after loading the instance.
                if (BodycamService.recording && BodycamService.backCamera) {
                    BodycamService service = BodycamService.instance;
                    if (service != null && BodycamService.recording && BodycamService.backCamera) {
                        service.workHandler.post(new ActionTask(flag, service));
                        return;
                    }
                    // Reached when the instance is null or the flags changed between the two
                    // reads.
                    msg = "Torcia non disponibile durante la registrazione con fotocamera posteriore";
                } else {
                    String cameraId = activity.findFlashCameraId();
                    if (cameraId == null) {
                        msg = "Questo telefono non ha la torcia";
                    } else {
                        try {
                            CameraManager cameraManager = activity.getSystemService(CameraManager.class);
                            // torchOn is updated only after setTorchMode returns, so a thrown
                            // exception leaves it false through the catch.
                            cameraManager.setTorchMode(cameraId, flag);
                            activity.torchOn = flag;
                            return;
                        } catch (Exception ext) {
                            activity.torchOn = false;
                            msg = "Torcia non disponibile in questo momento";
                        }
                    }
                }
                // Every failure path ends here: the user sees the reason, and a torch state of
                // false is reported.
                activity.showToast(msg);
                MainActivity.sendTorchState(false);
                break;
            }
            case 1: {
                Window window = activity.getWindow();
                if (flag) {
                    // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                break;
            }
            default: {
                MainActivity activity = this.activity;
                boolean flag = this.flag;
                try {
                    try {
                        // The current time in the query makes each URL distinct. Together with
                        // no-cache and setUseCaches(false), this keeps caches along the way from
                        // serving an old copy.
                        String url = "https://updates.example/app/versione.json?t=" + System.currentTimeMillis();
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("Cache-Control", "no-cache");
                        int status = connection.getResponseCode();
                        // Non-200 statuses are turned into an exception so they take the same
                        // failure path as network and parse errors.
                        if (status != HttpURLConnection.HTTP_OK) {
                            throw new Exception("HTTP " + status);
                        }
                        InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int index;
                        while (true) {
                            index = inputStream.read(buffer);
                            if (index <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, index);
                        }
                        String string = outputStream.toString("UTF-8");
                        String data = string.trim();
                        JSONObject data2 = new JSONObject(data);
                        // upd_last records the time of the last successful fetch and parse; it is
                        // not written on failure.
                        ScheduleHelper.getPrefs(activity).edit().putLong("upd_last", System.currentTimeMillis()).apply();
                        activity.runOnUiThread(new SpeechTask(activity, data2));
                    } catch (Exception ext) {
                        // With flag true, a failure is passed on to MainActivityTask with id 8;
                        // otherwise it is dropped silently.
                        if (flag) {
                            activity.runOnUiThread(new MainActivityTask(activity, 8));
                        }
                    }
                } finally {
                    UpdateChecker.manualCheckRunning = false;
                }
                break;
            }
        }
    }

    public MainTask(MainActivity activity, boolean flag, int id) {
        this.id = id;
        this.activity = activity;
        this.flag = flag;
    }
}
