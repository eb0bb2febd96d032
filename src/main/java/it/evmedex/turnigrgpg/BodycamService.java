/*
 * Runs a foreground service that records camera video and audio into an MP4, and can stay armed so
 * that a hardware key, a shake or a notification button starts a recording. onStartCommand
 * dispatches on the intent action: "stop", "arm", "trigger", or anything else for an ordinary
 * recording. Each path first promotes the service to foreground with either the recording or the
 * armed notification. Recorder and camera work runs as tasks posted to workHandler's background
 * thread, while toasts and post-stop UI work go through mainHandler. State is shared with other
 * components through static volatile flags, and stopRecording is the single teardown path that
 * releases the recorder, camera, output and wake lock and resets those flags.
 */
package it.evmedex.turnigrgpg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.ApiCompat;
import unnamed.ControlReceiver;
import unnamed.ServiceNotifier;
import unnamed.VolumeKeyProvider;
import unnamed.RecorderHelper;
import unnamed.MediaKeyCallback;
import unnamed.BodycamAction;
import unnamed.ShakeListener;
import unnamed.SplashStatusUpdater;
import unnamed.MediaKeyController;
import unnamed.ServiceTask;
import unnamed.RecordingStopTask;
import unnamed.RecorderErrorListener;
import unnamed.ServiceStarter;
import unnamed.CameraStateCallback;
import unnamed.NotificationHelper;

public class BodycamService extends Service {

    private static final int NOTIF_ID = 4711;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this object, so other
     * components such as the tile can reach the running service.
     */
    public static BodycamService instance;
    /**
     * Read by onStartCommand, triggerQuickStart and the tile to refuse a second start; this class
     * clears it only in stopRecording.
     */
    public static volatile boolean recording = false;
    /**
     * Base time for the notification chronometer in epoch milliseconds; 0 means not set, and
     * buildRecordingNotification then uses the current time.
     */
    public static volatile long recordingStartMillis = 0L;
    /**
     * Taken from the camera actually opened, which may differ from the one requested; it selects
     * the orientation-hint formula in startRecording.
     */
    public static volatile boolean backCamera = false;

    /** Vero mentre un avvio rapido e' in corso: evita doppio avvio. */
    public volatile boolean quickStartActive = false;

    /** Vero mentre lo stop della registrazione e' in corso. */
    public volatile boolean stopping = false;

    /**
     * stopRecording reads this into torchWasOn for RecordingStopTask and then clears it.
     */
    public static volatile boolean torchOn = false;

    /** True finche' la modalita' di avvio rapido resta armata. */
    public static volatile boolean armed = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate and quit in onDestroy; workHandler serialises the posted recording tasks
     * and also receives the camera callbacks.
     */
    public HandlerThread handlerThread;
    public Handler workHandler;

    /**
     * Holds the key, media-session and shake listeners built on "arm"; it is released and replaced
     * on re-arm, and released on disarm or destroy.
     */
    public MediaKeyController monitor;
    public MediaRecorder mediaRecorder;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder captureRequestBuilder;
    /**
     * Recording wake lock only; the shake wake lock is kept on monitor instead.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * On API 29+ the output is outputUri plus outputDescriptor, otherwise outputFile;
     * stopRecording either publishes or deletes it and then nulls these fields.
     */
    public Uri outputUri;
    public ParcelFileDescriptor outputDescriptor;
    public File outputFile;

    /**
     * Binding is not supported, so the service only runs when started.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        handlerThread = new HandlerThread("grgpg-bodycam");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        // Channels must exist before any foreground notification is posted on API 26+.
        createNotificationChannels();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action and falls through to the ordinary-recording branch,
        // with camera "back" and rotation 0.
        String action = intent == null ? null : intent.getAction();
        if ("stop".equals(action)) {
            // The stop is handed to the work thread. When the service is armed but not recording,
            // it keeps running so the quick start stays available.
            if (recording) {
                workHandler.post(new BodycamAction(this, 0));
            } else if (!armed) {
                // nessuna registrazione ne' modalita' rapida pendente: esci.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        if ("arm".equals(action)) {
            // (ri)arma la modalita' di avvio rapido dalle impostazioni della bodycam
            JSONObject qs = MediaKeyController.loadSettings(this);
            // With no quick-start option enabled, arming becomes a disarm.
            if (!MediaKeyController.hasEnabledOption(qs)) {
                // non armato: spegni la modalita' e, se non registra, esci.
                disarm();
                return START_NOT_STICKY;
            }
            try {
                // If a recording is already running, its notification is kept instead of being
                // replaced by the armed one.
                Notification n = recording ? buildRecordingNotification() : buildArmedNotification();
                if (Build.VERSION.SDK_INT >= 30) {
                    ServiceNotifier.startBodycamForeground(this, n);
                } else {
                    startForeground(NOTIF_ID, n);
                }
            } catch (Exception e) {
                // Starting in foreground can throw. Arming is then abandoned, and the service
                // survives only if a recording is running.
                armed = false;
                postToast("Avvio rapido bodycam non attivabile: " + e.getMessage());
                if (!recording) stopSelf();
                return START_NOT_STICKY;
            }
            armed = true;
            // The old monitor is released first so that re-arming does not leave receivers, the
            // session or the sensor listener registered twice.
            MediaKeyController prev = monitor;
            if (prev != null) prev.release();
            monitor = new MediaKeyController(this, new SplashStatusUpdater(this));
            monitor.release();
            MediaKeyController.instance = monitor;
            // pulsante fisico: 2 o 3 clic sullo stesso tasto
            monitor.active = qs.optBoolean("vol");
            // Only 2 or 3 presses are possible: "n" equal to 2 gives 2, and any other value
            // (missing, 1, 5) gives 3.
            monitor.pressesRequired = qs.optInt("n", 3) == 2 ? 2 : 3;
            // A key of the form "i:<text>" stores the text after the prefix as customKeyAction and
            // reads the code from "keyCode" (default -1). Any other value is parsed as a key code,
            // and a non-numeric string falls back to 24, the same as the default.
            String key = qs.optString("key", "24");
            if (key.startsWith("i:")) {
                monitor.customKeyAction = key.substring(2);
                monitor.triggerKeyCode = qs.optInt("keyCode", -1);
            } else {
                monitor.customKeyAction = null;
                try { monitor.triggerKeyCode = Integer.parseInt(key); }
                catch (Exception e) { monitor.triggerKeyCode = 24; }
            }
            Context ctxArm = monitor.appContext;
            if (monitor.active) {
                // A negative code, such as the -1 default of an "i:" key, never needs the session;
                // volume up, volume down and media key codes do.
                boolean needsSession = monitor.triggerKeyCode >= 0
                        && (monitor.triggerKeyCode == KeyEvent.KEYCODE_VOLUME_UP
                            || monitor.triggerKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                            || MediaKeyController.isMediaKeyCode(monitor.triggerKeyCode));
                if (needsSession) {
                    // sessione multimediale remota per ricevere i tasti volume e multimediali
                    try {
                        // Routing playback to a remote volume provider lets the session receive
                        // volume key presses through VolumeKeyProvider. The playing state and the
                        // callback cover media buttons.
                        monitor.mediaSession = new MediaSession(ctxArm, "grgpg_bodycam_rapida");
                        monitor.mediaSession.setPlaybackToRemote(new VolumeKeyProvider(monitor));
                        monitor.mediaSession.setCallback(new MediaKeyCallback(monitor));
                        monitor.mediaSession.setPlaybackState(new PlaybackState.Builder()
                                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                                .setActions(512L)
                                .build());
                        // The screen off, screen on and user-present broadcasts go to a
                        // ControlReceiver; updateSessionActive is called once here to set the
                        // initial state.
                        monitor.screenReceiver = new ControlReceiver(monitor, 1);
                        IntentFilter sf = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                        sf.addAction(Intent.ACTION_SCREEN_ON);
                        sf.addAction(Intent.ACTION_USER_PRESENT);
                        ctxArm.registerReceiver(monitor.screenReceiver, sf);
                        monitor.updateSessionActive();
                    } catch (Exception e) {
                        // If the session cannot be built, only the session is dropped; the key
                        // receiver below is still registered.
                        monitor.mediaSession = null;
                    }
                }
                // The intent filter is built from customKeyAction, and on API 33+ registration goes
                // through ApiCompat.
                ControlReceiver keyReceiver = new ControlReceiver(monitor, 0);
                monitor.keyReceiver = keyReceiver;
                try {
                    IntentFilter filter = MediaKeyController.buildIntentFilter(monitor.customKeyAction);
                    if (Build.VERSION.SDK_INT >= 33) {
                        ApiCompat.registerReceiverCompat(ctxArm, keyReceiver, filter);
                    } else {
                        ctxArm.registerReceiver(keyReceiver, filter);
                    }
                } catch (Exception e) {
                    // The receiver reference is cleared when registration fails.
                    monitor.keyReceiver = null;
                }
            }
            if (qs.optBoolean("shake")) {
                String sens = qs.optString("sens", "media");
                // Thresholds by setting: "alta" gives 2.0, "bassa" gives 3.3, and anything else,
                // including the default "media", gives 2.6.
                monitor.shakeThreshold = "alta".equals(sens) ? 2.0f : "bassa".equals(sens) ? 3.3f : 2.6f;
                try {
                    monitor.sensorManager = ctxArm.getSystemService(SensorManager.class);
                    Sensor accel = monitor.sensorManager == null ? null
                            : monitor.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // A device with no accelerometer silently gets no shake trigger.
                    if (accel == null) {
                        monitor.sensorManager = null;
                    } else {
                        // This partial, non-reference-counted wake lock has no timeout and keeps
                        // the CPU running for sensor events while the screen is off. It stays
                        // owned by monitor.
                        monitor.wakeLock = ((PowerManager) ctxArm.getSystemService(Context.POWER_SERVICE))
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "grgpg:bodycam_scuoti");
                        monitor.wakeLock.setReferenceCounted(false);
                        monitor.wakeLock.acquire();
                        ShakeListener shakeListener = new ShakeListener(monitor);
                        monitor.shakeListener = shakeListener;
                        monitor.sensorManager.registerListener(shakeListener, accel, SensorManager.SENSOR_DELAY_GAME);
                    }
                } catch (Exception e) {
                    monitor.shakeListener = null;
                }
            }
            // Tells the UI that arming succeeded.
            MainActivity.dispatchQuickEvent("state", "{\"armed\":true}");
            return START_NOT_STICKY;
        }

        if ("trigger".equals(action)) {
            try {
                // While armed and idle, a trigger before MediaKeyController.testModeUntil is a
                // test run, so the armed notification is kept rather than a recording one.
                boolean testDrill = armed && !recording
                        && System.currentTimeMillis() < MediaKeyController.testModeUntil;
                Notification n = testDrill ? buildArmedNotification() : buildRecordingNotification();
                if (Build.VERSION.SDK_INT >= 30) {
                    ServiceNotifier.startBodycamForeground(this, n);
                } else {
                    startForeground(NOTIF_ID, n);
                }
            } catch (Exception e) {
                postToast("Avvio rapido non riuscito: apri l'app e premi BODYCAM");
                if (!recording && !armed) stopSelf();
                return START_NOT_STICKY;
            }
            String src = intent.getStringExtra("src");
            // When not armed and a recording or stop is under way, the trigger is ignored. When
            // armed, it reaches triggerQuickStart, which refuses with a vibration.
            if (!armed && (recording || stopping)) return START_NOT_STICKY;
            triggerQuickStart(src == null ? "riquadro" : src);
            // Un test o un avvio concorrente potrebbero non aver prodotto registrazione:
            // in quel caso non resta in foreground.
            if (!armed && !recording && !quickStartActive) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // nessuna modalita' rapida richiesta: avvia una registrazione ordinaria
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                ServiceNotifier.startBodycamForeground(this, buildRecordingNotification());
            } else {
                startForeground(NOTIF_ID, buildRecordingNotification());
            }
        } catch (Exception e) {
            postToast("Impossibile avviare la bodycam: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        // Skipped while a recording, a stop or a quick start is in progress. A missing "cam" extra
        // gives null here, since only a null intent defaults to "back".
        if (!recording && !stopping && !quickStartActive) {
            String cam = intent == null ? "back" : intent.getStringExtra("cam");
            int deg = intent == null ? 0 : intent.getIntExtra("deg", 0);
            workHandler.post(new ServiceTask(this, cam, deg));
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Disarms and releases the monitor first, so no new trigger can arrive during teardown.
        armed = false;
        MediaKeyController m = monitor;
        if (m != null) {
            m.release();
            monitor = null;
        }
        if (recording) {
            // Clearing stopping bypasses stopRecording's re-entry guard, so teardown always runs.
            // Passing true lets a successfully stopped file be published.
            stopping = false;
            stopRecording(null, true);
        }
        if (instance == this) instance = null;
        // quitSafely lets messages that are already due finish, but drops delayed ones such as a
        // pending QuickStartTask.
        if (handlerThread != null) handlerThread.quitSafely();
        super.onDestroy();
    }

    public final void disarm() {
        armed = false;
        MediaKeyController m = monitor;
        if (m != null) {
            m.release();
            monitor = null;
        }
        // While a recording or stop is in progress, the foreground notification is kept; only an
        // idle service exits.
        if (!recording && !stopping) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Avvio rapido della registrazione; in modalita' prova conferma soltanto senza registrare.
     */
    public final void triggerQuickStart(String src) {
        // modalita' prova: nessuna registrazione, solo la conferma
        if (System.currentTimeMillis() < MediaKeyController.testModeUntil) {
            // Calls vibratePattern with true here and with false on every refusal or failure
            // below.
            MediaKeyController.vibratePattern(this, true);
            Toast.makeText(getApplicationContext(),
                    "Prova riuscita: la bodycam partirebbe ora (nessuna registrazione)",
                    Toast.LENGTH_LONG).show();
            MainActivity.dispatchQuickEvent("test", "{\"src\":" + JSONObject.quote(src) + "}");
            return;
        }
        if (recording || stopping || quickStartActive) {
            MediaKeyController.vibratePattern(this, false);
            return;
        }
        // Any camera watch is stopped before the camera is taken; a failure there does not block
        // the start.
        if (CamWatchService.instance != null) {
            try {
                CamWatchService.stop(this);
            } catch (Exception ignored) {
            }
        }
        JSONObject qs = MediaKeyController.loadSettings(this);
        boolean front = "front".equals(qs.optString("cam", "back"));
        // Rotation comes from monitor.rotation when it is 0 or more, otherwise from MainActivity's
        // display rotation, otherwise 0.
        int deg = monitor != null ? monitor.rotation : -1;
        if (deg < 0) {
            MainActivity activity = MainActivity.instance;
            deg = activity != null ? activity.getDisplayRotation() : 0;
        }

        // Set before going foreground so that concurrent triggers are refused. It is cleared here
        // on failure, or later by stopRecording.
        quickStartActive = true;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                ServiceNotifier.startBodycamForeground(this, buildRecordingNotification());
            } else {
                startForeground(NOTIF_ID, buildRecordingNotification());
            }
        } catch (Exception e) {
            quickStartActive = false;
            MediaKeyController.vibratePattern(this, false);
            postToast("Avvio rapido non riuscito: apri l'app e premi BODYCAM");
            return;
        }

        // If CamWatchService.instance is still set after stopWatching, the start waits 700 ms;
        // otherwise it runs at once.
        long delay = CamWatchService.instance != null ? 700L : 0L;
        workHandler.postDelayed(new ServiceTask(this, front ? "front" : "back", deg), delay);
    }

    /**
     * Picks a camera, builds and prepares the MediaRecorder, then opens the camera with the
     * recorder surface. Any exception ends in stopRecording with a message and no publication.
     */
    public final void startRecording(boolean front, int deg) {
        String err = null;
        try {
            CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            int lens = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            String camId = null;
            CameraCharacteristics chars = null;
            // The first camera with the requested facing wins. If none matches, the first listed
            // camera is used; with no cameras, it toasts and returns before anything is allocated.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lens) {
                    camId = id;
                    chars = c;
                    break;
                }
            }
            if (camId == null && cm.getCameraIdList().length > 0) {
                camId = cm.getCameraIdList()[0];
                chars = cm.getCameraCharacteristics(camId);
            }
            if (camId == null) {
                postToast("Nessuna fotocamera disponibile");
                return;
            }

            Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
            backCamera = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size video = chooseVideoSize(map);
            Integer sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "grgpg:bodycam");
            // The timeout caps the lock at 6 h (21,600,000 ms), so it cannot stay held forever if
            // teardown never runs.
            wakeLock.acquire(6 * 60 * 60 * 1000L);

            mediaRecorder = Build.VERSION.SDK_INT >= 31 ? RecorderHelper.createRecorder(this) : new MediaRecorder();
            // MediaRecorder needs this order: sources, then output format, then output file and
            // encoders, and prepare last. Reordering these calls throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Sets either outputDescriptor or outputFile, and the branch below uses whichever one
            // is set.
            createOutputTarget();
            if (outputDescriptor != null) {
                mediaRecorder.setOutputFile(outputDescriptor.getFileDescriptor());
            } else {
                mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoSize(video.getWidth(), video.getHeight());
            mediaRecorder.setVideoFrameRate(30);
            // Gives 10 Mbit/s for a width of 1920 or more, otherwise 5 Mbit/s.
            mediaRecorder.setVideoEncodingBitRate(video.getWidth() >= 1920 ? 10_000_000 : 5_000_000);
            mediaRecorder.setAudioEncodingBitRate(128_000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioChannels(1);
            int orientation = sensor == null ? 90 : sensor;
            // deg is used as degrees. For example, with sensor 90 and deg 90, the back camera
            // gives (90+90)%360 = 180 and the front camera gives (90-90+360)%360 = 0. A missing
            // sensor orientation counts as 90.
            mediaRecorder.setOrientationHint(backCamera ? (orientation + deg) % 360 : (orientation - deg + 360) % 360);
            mediaRecorder.setOnErrorListener(new RecorderErrorListener(this));
            mediaRecorder.prepare();
            Surface surface = mediaRecorder.getSurface();
            // Camera callbacks run on workHandler. This method returns once the open request is
            // made, and the surface is handed to CameraStateCallback.
            cm.openCamera(camId, new CameraStateCallback(this, surface, 0), workHandler);
            return;
        } catch (SecurityException e) {
            err = "Permessi fotocamera/microfono mancanti";
        } catch (Exception e) {
            err = "Bodycam non disponibile: " + e.getMessage();
        }
        // publish false means the output is never published, so the partial file or MediaStore
        // entry is deleted.
        stopRecording(err, false);
    }

    public final void stopRecording(String message, boolean publish) {
        // Re-entry guard: only the first caller tears down.
        if (stopping) return;
        stopping = true;
        if (quickStartActive) {
            quickStartActive = false;
            MediaKeyController.vibratePattern(this, false);
        }
        boolean success = false;
        if (mediaRecorder != null) {
            // stop() is called only while recording. It can throw, for example when no data was
            // captured, and success then stays false so the file is discarded.
            if (recording) {
                try {
                    mediaRecorder.stop();
                    success = true;
                } catch (Exception ignored) {
                }
            }
            try {
                mediaRecorder.reset();
                mediaRecorder.release();
            } catch (Exception ignored) {
            }
            mediaRecorder = null;
        }
        // Recorder first, then session, camera and descriptor; the descriptor must be closed
        // before the MediaStore entry is finalised below.
        try { if (captureSession != null) captureSession.close(); } catch (Exception ignored) {}
        captureSession = null;
        try { if (cameraDevice != null) cameraDevice.close(); } catch (Exception ignored) {}
        cameraDevice = null;
        try { if (outputDescriptor != null) outputDescriptor.close(); } catch (Exception ignored) {}
        outputDescriptor = null;

        // Publishing needs both a clean stop and publish true; for example, onDestroy publishes
        // and startRecording's error path deletes.
        boolean published = success && publish;
        try {
            if (outputUri != null) {
                if (published) {
                    ContentValues values = new ContentValues();
                    // Clearing IS_PENDING makes the entry visible to other apps; otherwise the
                    // entry is deleted.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(outputUri, values, null, null);
                } else {
                    getContentResolver().delete(outputUri, null, null);
                }
            } else if (outputFile != null) {
                if (published) {
                    // Before API 29, the file is scanned so that it appears in media collections.
                    MediaScannerConnection.scanFile(this, new String[]{outputFile.getAbsolutePath()},
                            new String[]{"video/mp4"}, null);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    outputFile.delete();
                }
            }
        } catch (Exception ignored) {}
        outputUri = null;
        outputFile = null;

        // torchWasOn is captured before the flag is cleared.
        boolean torchWasOn = torchOn;
        recording = false;
        recordingStartMillis = 0L;
        torchOn = false;
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        // The UI follow-up runs on the main thread, since this method may run on the work thread.
        mainHandler.post(new RecordingStopTask(this, torchWasOn, published, message));
    }

    /**
     * Names the file Bodycam_yyyyMMdd_HHmmss.mp4 from the local time. On API 29+ it inserts a
     * pending MediaStore video under Movies/Turni GRGPG Bodycam and opens it for writing; earlier
     * versions use a File in the public Movies folder, creating the folder if needed. It throws on
     * failure, which startRecording catches.
     */
    public final void createOutputTarget() throws Exception {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY).format(new Date());
        String name = "Bodycam_" + timestamp + ".mp4";
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Turni GRGPG Bodycam");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            outputUri = getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (outputUri == null) throw new Exception("MediaStore");
            outputDescriptor = getContentResolver().openFileDescriptor(outputUri, "w");
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Turni GRGPG Bodycam");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("cartella Movies");
            outputFile = new File(dir, name);
        }
    }

    /**
     * Returns 1920x1080 as soon as it is listed, otherwise the last 1280x720 seen. With neither,
     * or a null map, it returns a new 1280x720 even if the camera does not list it.
     */
    public static Size chooseVideoSize(StreamConfigurationMap map) {
        Size best = null;
        if (map != null) {
            for (Size s : map.getOutputSizes(MediaRecorder.class)) {
                if (s.getWidth() == 1920 && s.getHeight() == 1080) return s;
                if (s.getWidth() == 1280 && s.getHeight() == 720) best = s;
            }
        }
        return best == null ? new Size(1280, 720) : best;
    }

    public final Notification buildRecordingNotification() {
        // The Stop action sends "stop" back to this service; the distinct request codes (41–45)
        // keep the PendingIntents apart.
        Intent stopIntent = new Intent(this, BodycamService.class).setAction("stop");
        PendingIntent stopPending = Build.VERSION.SDK_INT >= 26
                ? NotificationHelper.createQuickBodycamPendingIntent(this, stopIntent)
                : PendingIntent.getService(this, 41, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent openPending = PendingIntent.getActivity(this, 42,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Channels are checked on every build, as in onCreate.
        createNotificationChannels();
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = NotificationHelper.newBodycamBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_bodycam_tile)
                .setContentTitle("Bodycam in registrazione")
                .setContentText("Video e audio \u2022 tocca Stop per fermare")
                .setOngoing(true)
                .setContentIntent(openPending)
                .setUsesChronometer(true)
                .setWhen(recordingStartMillis > 0 ? recordingStartMillis : System.currentTimeMillis())
                .addAction(new Notification.Action.Builder(null, "Stop", stopPending).build());
        return b.build();
    }

    /**
     * Builds the text from the settings. For example, vol on, n 2 and shake on give "Avvio: 2 clic
     * su Volume + • scuoti forte"; nothing enabled gives "In attesa".
     */
    public final Notification buildArmedNotification() {
        JSONObject qs = MediaKeyController.loadSettings(this);
        StringBuilder how = new StringBuilder();
        if (qs.optBoolean("vol")) {
            how.append(qs.optInt("n", 3) == 2 ? 2 : 3).append(" clic su ")
                    .append(qs.optString("keyName", "Volume +"));
        }
        if (qs.optBoolean("shake")) {
            how.append(how.length() > 0 ? " \u2022 " : "").append("scuoti forte");
        }
        if (qs.optBoolean("lock")) {
            how.append(how.length() > 0 ? " \u2022 " : "").append("pulsante qui sotto");
        }
        PendingIntent open = PendingIntent.getActivity(this, 43,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        createNotificationChannels();
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = NotificationHelper.newQuickBodycamBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_bodycam_tile)
                .setContentTitle("Turni GRGPG \u2013 avvio rapido bodycam attivo")
                .setContentText(how.length() > 0 ? "Avvio: " + how : "In attesa")
                .setOngoing(true)
                .setContentIntent(open)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE);
        // Below API 26 priority is set here; from 26 on, the channel decides.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_LOW);
        // pulsante di avvio nella notifica
        if (qs.optBoolean("lock")) {
            Intent trig = new Intent(this, BodycamService.class).setAction("trigger").putExtra("src", "blocco");
            PendingIntent pi = Build.VERSION.SDK_INT >= 26
                    ? NotificationHelper.createBodycamServicePendingIntent(this, trig)
                    : PendingIntent.getService(this, 44, trig,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Action.Builder a = new Notification.Action.Builder(null, "\ud83d\udd34 Avvia bodycam", pi);
            if (Build.VERSION.SDK_INT >= 31) {
                RecorderHelper.disableAuthRequired(a);
            }
            b.addAction(a.build());
        }
        return b.build();
    }

    /**
     * Does nothing below API 26. Each channel is created only if it is missing, and errors are
     * swallowed so that building the notification can continue.
     */
    public final void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (NotificationHelper.getBodycamChannel(nm) == null) {
                nm.createNotificationChannel(NotificationHelper.createBodycamChannel());
            }
            if (NotificationHelper.getQuickBodycamChannel(nm) == null) {
                NotificationChannel channel = NotificationHelper.createQuickBodycamChannel();
                NotificationHelper.muteChannelSound(channel);
                NotificationHelper.disableVibration(channel);
                nm.createNotificationChannel(channel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Can be called from any thread; it posts ServiceStarter with the message to the main thread.
     */
    public final void postToast(final String message) {
        mainHandler.post(new ServiceStarter(this, message));
    }
}
