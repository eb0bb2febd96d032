/*
 * Foreground service for the radar camera watch. MainActivity starts it with the page's JSON config
 * in the "cfg" extra; CamWatchTask 2 then picks the camera and opens it with an ImageReader whose
 * frames reach analyzeFrame through CamFrameListener. After the arming delay, each frame's Y plane
 * is reduced to a coarse grid of mean brightness values and compared with a reference grid; enough
 * changed cells on consecutive frames raise the alarm (BackgroundTask kind 2: ringtone, vibration,
 * notification 4713), and detection then waits for camAck (CamWatchTask 4). Camera work and the
 * posted CamWatchTasks run on the service's own HandlerThread. No motion clip is recorded.
 */
package it.evmedex.turnigrgpg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.BackgroundTask;
import unnamed.CamFrameListener;
import unnamed.CamWatchTask;
import unnamed.CameraStateCallback;
import unnamed.NotificationHelper;
import unnamed.ServiceNotifier;

public class CamWatchService extends Service {

    /** Columns and rows of the brightness grid compared between frames. */
    private static final int GRID_COLS = 12;
    private static final int GRID_ROWS = 9;
    /** A cell counts as changed when its mean brightness moves by more than this (0-255). */
    private static final int CELL_DIFF = 16;
    /** A frame counts as moving when at least this many cells changed. */
    private static final int MIN_CELLS = 2;
    /** Moving frames needed in a row before the alarm is raised. */
    private static final int MIN_FRAMES = 2;

    /** Set in onCreate and cleared in onDestroy while it still points to this object. */
    public static CamWatchService instance;
    /** "radar" while watching, null otherwise. */
    public static volatile String mode;
    /** True while frames are compared: past the arming delay and no alarm waiting for camAck. */
    public static volatile boolean detectionArmed = false;
    /** No motion clip is recorded, so this stays false. */
    public static volatile boolean recording = false;
    /** Set by the page through camPreview. */
    public static volatile boolean previewEnabled = false;
    /** State for the page, built by updateStatus. */
    public static volatile String stateJson = "{\"mode\":\"\"}";

    public HandlerThread handlerThread;
    public Handler handler;
    /** The page's config; never null. Keys: cam, delay, volp/vol, vib. */
    public JSONObject settings = new JSONObject();
    public Ringtone ringtone;
    public Vibrator vibrator;
    /** Alarm stream level before the alarm raised it; -1 means none saved. */
    public int savedAlarmVolume = -1;
    public PowerManager.WakeLock wakeLock;
    public boolean frontCamera;
    public String cameraId;
    public int sensorOrientation;
    public Size previewSize;
    /** Grid of mean brightness values the next frames are compared with; null takes a new one. */
    public int[] referenceFrame;
    /** Moving frames seen in a row. */
    public int motionCount;
    /** Time of the last alarm, 0 for none. */
    public long lastAlarmTime;
    /** Frames are compared from this time on; Long.MAX_VALUE while an alarm waits for camAck. */
    public long armTime;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public MediaRecorder mediaRecorder;
    public long frameCount;

    /**
     * Does nothing when the service is not running.
     */
    public static void stop(Context context) {
        CamWatchService s = instance;
        if (s != null) s.handler.post(new CamWatchTask(s, 1));
    }

    /**
     * The smallest YUV size at least 320 wide, which is enough for the coarse grid; 640x480 when
     * the camera lists none.
     */
    public static Size choosePreviewSize(StreamConfigurationMap map) {
        Size best = null;
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes != null) {
            for (Size s : sizes) {
                if (s.getWidth() >= 320 && (best == null
                        || s.getWidth() * s.getHeight() < best.getWidth() * best.getHeight())) best = s;
            }
        }
        return best == null ? new Size(640, 480) : best;
    }

    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        handlerThread = new HandlerThread("grgpg-camwatch");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        vibrator = getSystemService(Vibrator.class);
        // Channels must exist before any notification is posted on API 26+.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (NotificationHelper.getCamWatchChannel(nm) == null) {
                    NotificationChannel channel = NotificationHelper.createCamWatchChannel();
                    NotificationHelper.hideChannelBadge(channel);
                    nm.createNotificationChannel(channel);
                }
                if (NotificationHelper.getCamWatchAlarmChannel(nm) == null) {
                    NotificationChannel channel = NotificationHelper.createCamWatchAlarmChannel();
                    // The service plays the ringtone itself, so the channel stays silent.
                    NotificationHelper.muteChannelSound(channel);
                    NotificationHelper.setLockscreenVisibilityPublic(channel);
                    nm.createNotificationChannel(channel);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or broken config reads as {}.
        try {
            settings = new JSONObject(intent.getStringExtra("cfg"));
        } catch (Exception e) {
            settings = new JSONObject();
        }
        PendingIntent open = PendingIntent.getActivity(this, 52,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.newCamWatchBuilder(this)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_stat_grgpg)
                .setContentTitle("Radar fotocamera attivo")
                .setContentText("Allarme se la fotocamera rileva un movimento")
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                ServiceNotifier.startCamWatchForeground(this, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
            } else {
                startForeground(4712, n);
            }
        } catch (Exception e) {
            MainActivity.sendCamEvent("error", "Radar non avviabile: " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        handler.post(new CamWatchTask(this, 2));
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // A stop by the system skips stopWatching, so everything is released here as well.
        release();
        if (instance == this) instance = null;
        if (handlerThread != null) handlerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Frames go to an ImageReader; an open device is reused, otherwise the camera is opened and
     * CameraStateCallback kind 1 starts the capture. No clip is recorded, so record is unused.
     */
    public final void openCamera(CameraManager cm, boolean record) throws Exception {
        imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(new CamFrameListener(this), handler);
        Surface surface = imageReader.getSurface();
        if (cameraDevice != null) {
            startCapture(surface);
        } else {
            cm.openCamera(cameraId, new CameraStateCallback(this, surface, 1), handler);
        }
    }

    /**
     * Sends a repeating preview request to the reader's surface. Any failure ends the watch.
     */
    public final void startCapture(Surface surface) {
        try {
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        session.setRepeatingRequest(request.build(), null, handler);
                    } catch (Exception e) {
                        MainActivity.sendCamEvent("error", "Errore avvio fotocamera");
                        stopWatching();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    MainActivity.sendCamEvent("error", "Fotocamera non configurabile");
                    stopWatching();
                }
            }, handler);
        } catch (Exception e) {
            MainActivity.sendCamEvent("error", "Fotocamera non disponibile: " + e.getMessage());
            stopWatching();
        }
    }

    /**
     * Compares the frame's Y plane with referenceFrame, from armTime on. The first frame after
     * arming, and every frame without movement, becomes the new reference, so slow light changes
     * are followed; MIN_FRAMES moving frames in a row raise the alarm, after which frames are
     * ignored until camAck rearms (armTime is Long.MAX_VALUE until then).
     */
    public final void analyzeFrame(Image img) {
        long now = System.currentTimeMillis();
        if (now < armTime) return;
        if (!detectionArmed) {
            detectionArmed = true;
            updateStatus();
        }
        Image.Plane plane = img.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int w = img.getWidth();
        int h = img.getHeight();
        // Mean brightness of each cell, sampling every 4th pixel of every 4th row.
        int[] grid = new int[GRID_COLS * GRID_ROWS];
        for (int r = 0; r < GRID_ROWS; r++) {
            for (int c = 0; c < GRID_COLS; c++) {
                int sum = 0;
                int count = 0;
                for (int y = r * h / GRID_ROWS; y < (r + 1) * h / GRID_ROWS; y += 4) {
                    for (int x = c * w / GRID_COLS; x < (c + 1) * w / GRID_COLS; x += 4) {
                        sum += buf.get(y * rowStride + x * pixelStride) & 0xff;
                        count++;
                    }
                }
                grid[r * GRID_COLS + c] = count > 0 ? sum / count : 0;
            }
        }
        int changed = 0;
        int[] ref = referenceFrame;
        if (ref != null) {
            for (int i = 0; i < grid.length; i++) {
                if (Math.abs(grid[i] - ref[i]) > CELL_DIFF) changed++;
            }
        }
        if (ref == null || changed < MIN_CELLS) {
            referenceFrame = grid;
            motionCount = 0;
            return;
        }
        if (++motionCount < MIN_FRAMES) return;
        motionCount = 0;
        lastAlarmTime = now;
        armTime = Long.MAX_VALUE;
        detectionArmed = false;
        new BackgroundTask(this, "Movimento davanti alla fotocamera alle "
                + new SimpleDateFormat("HH:mm:ss", Locale.ITALY).format(new Date(now))).run();
        updateStatus();
    }

    /**
     * Builds stateJson, for example {"mode":"radar","armed":true,"alarm":false,"armAt":...,"last":0}.
     */
    public final void updateStatus() {
        try {
            JSONObject s = new JSONObject();
            s.put("mode", mode == null ? "" : mode);
            s.put("armed", detectionArmed);
            s.put("alarm", armTime == Long.MAX_VALUE);
            s.put("armAt", armTime == Long.MAX_VALUE ? 0 : armTime);
            s.put("last", lastAlarmTime);
            stateJson = s.toString();
        } catch (Exception ignored) {
        }
    }

    /**
     * Ends the watch on the handler thread; CamWatchTask 3 then removes the notification and stops
     * the service.
     */
    public final void stopWatching() {
        release();
        updateStatus();
        handler.post(new CamWatchTask(this, 3));
    }

    private void release() {
        mode = null;
        detectionArmed = false;
        releaseCamera();
        resetAlarm();
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
    }

    public final void releaseCamera() {
        try { if (captureSession != null) captureSession.close(); } catch (Exception ignored) {}
        captureSession = null;
        try { if (cameraDevice != null) cameraDevice.close(); } catch (Exception ignored) {}
        cameraDevice = null;
        try { if (imageReader != null) imageReader.close(); } catch (Exception ignored) {}
        imageReader = null;
    }

    /** Silences the alarm and removes notification 4713. */
    public final void resetAlarm() {
        new CamWatchTask(this, 0).run();
    }

    /**
     * Called by CamWatchTask when a clip ends. No clip is recorded, so there is nothing to publish;
     * a recorder left over is released.
     */
    public final void onRecordingFinished(boolean saved) {
        try { if (mediaRecorder != null) mediaRecorder.release(); } catch (Exception ignored) {}
        mediaRecorder = null;
    }
}
