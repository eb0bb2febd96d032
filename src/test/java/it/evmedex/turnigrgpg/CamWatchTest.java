/*
 * Robolectric tests for the camera watch, driven through the page's JsBridge and directly through
 * CamWatchService. setUp puts the service's static fields and AppState back to their starting
 * values and builds MainActivity to reach the bridge. Each test registers fake cameras on the
 * shadow CameraManager, starts the service from an Intent and runs its handler looper. It then
 * pushes synthetic luminance frames into analyzeFrame and reads the outcome from notifications,
 * alarm volume, vibration and the camState JSON. Camera choice, the arming delay, the motion
 * thresholds and the no-camera error each get their own test.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Image;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import unnamed.JsBridge;

/**
 * The radar camera watch: the page's camStart starts CamWatchService on a camera of
 * ShadowCameraManager; frames reach the analysis as Y planes, as CamFrameListener hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class CamWatchTest {
    /**
     * The 12 x 9 grid of cells lets frame() sizes map to whole cells: a side of 10 covers one cell
     * and a side of W / 2 = 60 covers 6 x 6 = 36 of the 108 cells.
     */
    private static final int W = 120, H = 90; // 10x10 pixels per grid cell

    private Application app;
    private MainActivity main;
    private JsBridge bridge;
    private CameraManager cameras;

    @Before
    public void setUp() {
        // CamWatchService keeps its state in static fields, which outlive a single test, so each
        // is reset here before anything reads it.
        AppState.reset();
        CamWatchService.instance = null;
        CamWatchService.mode = null;
        CamWatchService.detectionArmed = false;
        CamWatchService.stateJson = "{\"mode\":\"\"}";
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is the object the activity registered on its WebView under the JavaScript
        // name "Android", so calls on it follow the same path as calls from the page.
        bridge = (JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
        cameras = app.getSystemService(CameraManager.class);
    }

    @Test
    public void radarFromPageAlarmsOnMotionAckRearmsStopEnds() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // With the bridge, Robolectric only records the startService call, so the next lines fetch
        // that Intent and build the service from it by hand.
        bridge.camStart("radar", "{\"delay\":0}");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CamWatchService.class.getName(), started.getComponent().getClassName());
        ServiceController<CamWatchService> c = Robolectric.buildService(CamWatchService.class, started).create();
        CamWatchService s = c.get();
        AudioManager am = s.getSystemService(AudioManager.class);
        // The alarm stream starts at 3 so the test can later tell both that the alarm raised it to
        // the maximum and that it was put back to 3.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        c.startCommand(0, 1);
        // Camera opening and session setup are queued on the service's handler looper, so
        // cameraDevice and captureSession are only set after this idle.
        idle(s);
        assertEquals(4712, shadowOf(s).getLastForegroundNotificationId());
        // Camera "0" faces back and "1" faces front, and the configuration names no camera, so the
        // service took the front one.
        assertEquals("1", s.cameraId);
        assertTrue(s.frontCamera);
        assertNotNull(s.cameraDevice);
        assertNotNull(s.captureSession);
        assertEquals("radar", new JSONObject(bridge.camState()).getString("mode"));

        NotificationManager nm = s.getSystemService(NotificationManager.class);
        // The alarm shows as notification 4713, separate from the foreground notification 4712.
        feedStillThenMoving(s);
        Notification n = shadowOf(nm).getNotification(4713);
        assertNotNull(n);
        assertEquals("MOVIMENTO RILEVATO", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(s.vibrator).isVibrating());
        assertTrue(new JSONObject(bridge.camState()).getBoolean("alarm"));

        // Acknowledging must undo every alarm effect: the notification goes away, the volume
        // returns to 3 and vibration stops, while detection stays armed for the next feed.
        bridge.camAck();
        idle(s);
        assertNull(shadowOf(nm).getNotification(4713));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(shadowOf(s.vibrator).isVibrating());
        assertFalse(new JSONObject(bridge.camState()).getBoolean("alarm"));
        feedStillThenMoving(s);
        assertNotNull("re-armed after camAck", shadowOf(nm).getNotification(4713));

        // Stopping also undoes the alarm effects and clears the mode that camState reports, which
        // goes back to the empty string set in setUp.
        bridge.camStop();
        idle(s);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNull(shadowOf(nm).getNotification(4713));
        assertEquals("", new JSONObject(bridge.camState()).getString("mode"));
        c.destroy();
    }

    @Test
    public void noAlarmBeforeDelayOrBelowThreshold() throws Exception {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // The test never advances the clock, so with a delay of 600 the detection is still unarmed
        // when the frames arrive and no alarm follows.
        ServiceController<CamWatchService> c = start("{\"delay\":600}");
        CamWatchService s = c.get();
        NotificationManager nm = s.getSystemService(NotificationManager.class);
        feedStillThenMoving(s);
        assertNull(shadowOf(nm).getNotification(4713));
        JSONObject state = new JSONObject(bridge.camState());
        assertFalse(state.getBoolean("armed"));
        assertFalse(state.getBoolean("alarm"));
        c.destroy();

        c = start("{\"delay\":0}");
        s = c.get();
        // All cells start at 100 and then rise by 10 twice, so every cell changes but only by a
        // small step.
        s.analyzeFrame(frame(100, 100, 0));
        // A light change in every cell, under the per-cell threshold.
        s.analyzeFrame(frame(110, 110, 0));
        s.analyzeFrame(frame(120, 120, 0));
        // A big change in one cell only.
        s.analyzeFrame(frame(120, 250, 10));
        // In this pair the single 10 x 10 patch lights one cell out of 108 at 250. That is a large
        // change, but too few cells for an alarm, even though detection is armed.
        s.analyzeFrame(frame(120, 250, 10));
        assertNull(shadowOf(nm).getNotification(4713));
        assertTrue(new JSONObject(bridge.camState()).getBoolean("armed"));
        c.destroy();
    }

    @Test
    public void rearSelectsBackCameraElseFirstCamera() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        ServiceController<CamWatchService> c = start("{\"cam\":\"rear\"}");
        assertEquals("1", c.get().cameraId);
        assertFalse(c.get().frontCamera);
        c.destroy();

        // Without the front camera "0", only the back camera "1" is left, and an empty
        // configuration still ends up on it.
        shadowOf(cameras).removeCamera("0");
        c = start("{}");
        assertEquals("1", c.get().cameraId);
        assertNotNull(c.get().cameraDevice);
        c.destroy();
    }

    @Test
    public void noCameraReportsErrorAndStops() throws Exception {
        // No camera is registered here, so the service has nothing to open.
        ServiceController<CamWatchService> c = start("{}");
        // The error is passed to the page on the main looper, not on the service's handler, so
        // that looper is the one run here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertNull(CamWatchService.mode);
        String js = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"cam\"") && js.contains("Nessuna fotocamera disponibile"));
        c.destroy();
    }

    /**
     * Starts the service without the bridge: the configuration goes in as the "cfg" extra, and the
     * handler looper runs once so camera setup is done before the caller checks the result.
     */
    private ServiceController<CamWatchService> start(String cfg) {
        ServiceController<CamWatchService> c = Robolectric.buildService(CamWatchService.class,
                new Intent(app, CamWatchService.class).putExtra("cfg", cfg)).create().startCommand(0, 1);
        idle(c.get());
        return c;
    }

    private void addCamera(String id, int facing) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, cc);
    }

    /**
     * Runs whatever is queued on the looper behind the service's handler, where the camera
     * callbacks land.
     */
    private static void idle(CamWatchService s) {
        shadowOf(s.handler.getLooper()).idle();
    }

    /** A still frame, then two frames with a bright top-left block: two moving frames in a row. */
    private static void feedStillThenMoving(CamWatchService s) {
        s.analyzeFrame(frame(60, 60, 0));
        s.analyzeFrame(frame(60, 220, W / 2));
        s.analyzeFrame(frame(60, 220, W / 2));
    }

    /** A W x H luminance frame of value bg, with value patch in the top-left square of side size. */
    private static Image frame(int bg, int patch, int size) {
        // A single plane with pixel stride 1 and row stride W stores the pixel at column x and row
        // r at index r * W + x.
        byte[] y = new byte[W * H];
        Arrays.fill(y, (byte) bg);
        // Rows stop at H, and each filled row covers its first size bytes. The (byte) casts keep
        // the low 8 bits, so 220 and 250 are held as negative Java bytes.
        for (int r = 0; r < size && r < H; r++)
            Arrays.fill(y, r * W, r * W + size, (byte) patch);
        // The buffer wraps the array starting at position 0, and the plane returns this same
        // buffer on every call.
        final ByteBuffer buf = ByteBuffer.wrap(y);
        final Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return W; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buf; }
        };
        // Only the accessors the analysis can reach are filled in: the timestamp is always 0 and
        // close does nothing.
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return W; }
            @Override public int getHeight() { return H; }
            @Override public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() { }
        };
    }
}
