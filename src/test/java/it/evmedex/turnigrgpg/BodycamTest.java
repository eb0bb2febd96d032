/*
 * Robolectric tests that drive the bodycam as the page would, through the JsBridge, then check
 * service statics, camera shadows, rows in a stub MediaStore, notification 4711, toasts and the
 * last script run in the WebView. setUp resets static state, grants camera and microphone,
 * registers two fake cameras and the stub provider, and builds MainActivity; tearDown quits the
 * service's handler thread and clears statics. Service starts are only recorded by Robolectric, so
 * helpers hand each recorded intent to BodycamService by hand and wait for its work looper and the
 * main looper to go idle.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.service.quicksettings.Tile;
import android.util.Size;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.JsBridge;
import unnamed.MediaKeyController;

/**
 * Bodycam recording, quick start, the quick-settings tile, the torch, and the rules they
 * rest on. Cameras: "0" at the back with a flash, "1" at the front.
 */
@RunWith(RobolectricTestRunner.class)
public class BodycamTest {

    /**
     * Broadcast action for a side button; key tests send it directly to stand for a press.
     */
    private static final String PTT = "com.sonim.intent.action.PTT_KEY_DOWN";

    private Application app;
    private CameraManager cameras;
    /**
     * Registered for the "media" authority; its rows and insert counter show what the service
     * wrote for each clip.
     */
    private MediaStoreStub media;
    private MainActivity main;
    /**
     * The object the page reaches as "Android"; tests call it the way the page's JavaScript would.
     */
    private JsBridge page;

    @Before
    public void setUp() {
        // AppState.reset covers only the shared statics, so the bodycam, key and camera-watch
        // statics are cleared here as well.
        AppState.reset();
        BodycamService.instance = null;
        BodycamService.armed = false;
        BodycamService.backCamera = false;
        BodycamService.recordingStartMillis = 0;
        BodycamService.torchOn = false;
        MediaKeyController.instance = null;
        // Zero means no quick-test window is open, so triggers record instead of just confirming.
        MediaKeyController.testModeUntil = 0;
        CamWatchService.instance = null;

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        cameras = app.getSystemService(CameraManager.class);
        // Camera "0" faces back, has a flash and lists three video sizes, so the 1920x1080 choice
        // can be checked.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true,
                sizes(1280, 720, 1920, 1080, 640, 480)));
        // Camera "1" faces front, has no flash and no stream map, so size choice gets null for it.
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false, null));
        // Using the "media" authority routes MediaStore inserts, updates, deletes and file opens
        // to the stub.
        media = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is read from the WebView's registered interfaces, so tests call the same
        // object the page would.
        page = (JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        // Quitting the handler thread stops the service's work looper, so no thread or queued work
        // carries into the next test.
        BodycamService s = BodycamService.instance;
        if (s != null) s.handlerThread.quit();
        BodycamService.instance = null;
        BodycamService.recording = false;
        BodycamService.armed = false;
        MediaKeyController.testModeUntil = 0;
        MainActivity.instance = null;
        MainActivity.active = false;
    }

    @Test
    public void j11_pageStartsBackCameraRecordingAndStopPublishesIt() throws Exception {
        // Asks for the back camera, which is "0" here.
        page.bodycamStart("back");
        BodycamService svc = startedService();

        assertTrue(BodycamService.recording);
        assertEquals("0", svc.cameraDevice.getId());
        ShadowMediaRecorder rec = shadowOf(svc.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        // 1920 wide because camera "0" lists 1920x1080, the size chooseVideoSize prefers.
        assertEquals(1920, rec.getVideoWidth());
        // 10_000_000 bits per second, that is 10 Mbit/s.
        assertEquals(10_000_000, rec.getVideoEncodingBitRate());
        // Output name and folder: a pending MediaStore video until the stop.
        ContentValues clip = media.rows.values().iterator().next();
        // Display name is "Bodycam_", eight digits, an underscore, six digits and ".mp4".
        assertTrue(clip.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Bodycam_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("Movies/Turni GRGPG Bodycam", clip.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING 1 keeps the clip hidden from other apps while it is being written.
        assertEquals(1, (int) clip.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(lastScript().contains("\"bodycam\",{\"recording\":true}"));
        // 4711 is the notification id the service uses in every test here.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        assertEquals("Bodycam in registrazione", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", n.actions[0].title.toString());

        // Sends the Stop action's PendingIntent as a tap would; it arrives as a new service start,
        // so startedService delivers it.
        n.actions[0].actionIntent.send();
        startedService();

        assertFalse(BodycamService.recording);
        // clip is the ContentValues object stored in the stub, and update merges into that same
        // object, so the stop's write is seen here.
        assertEquals(0, (int) clip.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(lastScript().contains("\"bodycam\",{\"recording\":false}"));
        assertEquals("Registrazione salvata in Galleria", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j12_twoVolumeUpPressesStartARecordingOneDoesNot() {
        // Volume-key start needing two presses; the "Avvio" notification text names the key and
        // the count.
        BodycamService svc = arm("{\"vol\":true,\"n\":2}");
        assertTrue(BodycamService.armed);
        assertEquals("Avvio: 2 clic su Volume +", notificationText());
        assertTrue(lastScript().contains("{\"type\":\"state\",\"data\":{\"armed\":true}}"));

        // Volume key presses reach the armed media session as onAdjustVolume calls, so the
        // session's private provider is fetched by reflection and called directly.
        VolumeProvider volumeKeys = ReflectionHelpers.getField(svc.monitor.mediaSession, "mVolumeProvider");
        // One press is below the count of 2, so nothing records.
        volumeKeys.onAdjustVolume(AudioManager.ADJUST_RAISE);
        settle(svc);
        assertFalse(BodycamService.recording);

        // The second press completes the count and starts recording on the back camera "0".
        volumeKeys.onAdjustVolume(AudioManager.ADJUST_RAISE);
        settle(svc);
        assertTrue(BodycamService.recording);
        assertEquals("0", svc.cameraDevice.getId());
    }

    @Test
    public void j13_tileFollowsSettingAndRecordingAndATapRecords() {
        BodycamTileService tileService = Robolectric.buildService(BodycamTileService.class).create().get();
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        // Before any setting is saved the tile is unavailable with subtitle "Disattivato".
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());
        assertEquals("Disattivato", tile.getSubtitle());

        BodycamService svc = arm("{\"tile\":true,\"lock\":true}");
        // The tile is refreshed only in onStartListening, so it is called again after each change
        // before the tile is read.
        tileService.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Tocca per registrare", tile.getSubtitle());

        // A tap on an armed tile starts a recording; the tile then shows it as active.
        tileService.onClick();
        settle(svc);
        assertTrue(BodycamService.recording);
        tileService.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("In registrazione", tile.getSubtitle());
    }

    @Test
    public void j14_torchOnAndOffThroughTheCameraManager() {
        // With no recording the torch goes through the CameraManager on camera "0", the only one
        // with a flash, and MainActivity tracks it in torchOn.
        page.torch(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(main.torchOn);
        page.torch(false);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(main.torchOn);
    }

    @Test
    public void torchRidesOnTheRecordingOnlyWithTheBackCamera() {
        page.bodycamStart("back");
        BodycamService svc = startedService();
        // While camera "0" records, the torch is set in the capture request instead, so
        // MainActivity's own torchOn stays false while the page is still told the torch is on.
        page.torch(true);
        settle(svc);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) svc.captureRequestBuilder.get(CaptureRequest.FLASH_MODE));
        assertFalse(main.torchOn);
        assertTrue(lastScript().contains("\"torch\",true"));
        // Stopping with the torch on tells the page that it is off.
        page.bodycamStop();
        settle(svc);
        assertTrue(lastScript().contains("\"torch\",false"));

        // A front recording leaves camera "0" free, so the torch goes back to the CameraManager.
        page.bodycamStart("front");
        startedService();
        page.torch(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // With camera "0" gone no flash is left; the request ends in a toast and the page is told
        // the torch is off.
        shadowOf(cameras).removeCamera("0");
        page.torch(true);
        // The toast is posted to the main thread, so it runs before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Questo telefono non ha la torcia", ShadowToast.getTextOfLatestToast());
        assertTrue(lastScript().contains("\"torch\",false"));
    }

    @Test
    public void keySettingFormsAndKeyLearning() {
        // Learning: a key code is reported after the wait, a side-button broadcast at once.
        page.bcKeyLearn(true);
        // Volume down is key code 25, the value learning reports.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // 600 ms of fake time lets the learning wait run out before the report is checked.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(lastScript().contains("\"key\":\"25\""));
        page.bcKeyLearn(true);
        app.sendBroadcast(new Intent(PTT));
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast key is reported as "i:" plus its action, and learning mode ends with it.
        assertTrue(lastScript().contains("\"key\":\"i:" + PTT + "\""));
        assertFalse(main.learning);

        // "i:<action>": the action's broadcast counts as a press, the code comes from "keyCode".
        BodycamService svc = arm("{\"vol\":true,\"key\":\"i:" + PTT + "\",\"keyCode\":-1}");
        // With an "i:" key the service listens for that broadcast and takes the key code from the
        // "keyCode" field.
        assertEquals(PTT, svc.monitor.customKeyAction);
        assertEquals(-1, svc.monitor.triggerKeyCode);
        // No media session is made when the key is a broadcast, so volume keys are not taken over.
        assertNull(svc.monitor.mediaSession);
        app.sendBroadcast(new Intent(PTT));
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast counts one press, below the required count, so nothing starts.
        assertEquals(1, svc.monitor.keyPressCount);

        // A key code, and a value that is no number (volume up).
        arm("{\"vol\":true,\"key\":\"25\"}");
        assertEquals(KeyEvent.KEYCODE_VOLUME_DOWN, svc.monitor.triggerKeyCode);
        assertNull(svc.monitor.customKeyAction);
        // "abc" is no key code, so volume up is used instead; with no "n" given three presses are
        // required.
        arm("{\"vol\":true,\"key\":\"abc\"}");
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, svc.monitor.triggerKeyCode);
        assertEquals(3, svc.monitor.pressesRequired);
    }

    @Test
    public void shakeThresholdsByTheSensitivitySetting() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        // A 60 s test window turns each trigger into a toast instead of a recording, so toasts
        // count the triggers.
        page.bcQuickTest(60);
        // Sensitivity name and its threshold in g; an empty name gets the same 2.6 as "media".
        String[][] cases = {{"alta", "2.0"}, {"media", "2.6"}, {"bassa", "3.3"}, {"", "2.6"}};
        for (String[] c : cases) {
            BodycamService svc = arm("{\"shake\":true,\"sens\":\"" + c[0] + "\"}");
            float g = Float.parseFloat(c[1]);
            int toasts = ShadowToast.shownToastCount();
            // Three separate peaks 0.05 g below the threshold must not trigger.
            shake(svc, accel, g - 0.05f, 3);
            // The sensitivity name is the assertion message, so a failure shows which case broke.
            assertEquals(c[0], toasts, ShadowToast.shownToastCount());
            // Samples within 150 ms of a counted peak are one shake.
            for (int i = 0; i < 3; i++) shadowOf(sensors).sendSensorEventToListeners(event(accel, g + 0.05f));
            // Events are handled on the main thread, so it runs them before the toast count is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], toasts, ShadowToast.shownToastCount());
            // Two more spaced peaks 0.05 g above the threshold make exactly one trigger.
            shake(svc, accel, g + 0.05f, 2);
            assertEquals(c[0], toasts + 1, ShadowToast.shownToastCount());
        }
        // Each trigger in the test window also tells the page, with source "scuoti" for a shake.
        assertTrue(lastScript().contains("{\"type\":\"test\",\"data\":{\"src\":\"scuoti\"}}"));
    }

    @Test
    public void triggersWithinFiveSecondsAreDropped() {
        BodycamService svc = arm("{\"vol\":true,\"n\":2}");
        // The test window makes each trigger show one toast, which the counts below rely on.
        page.bcQuickTest(60);
        int toasts = ShadowToast.shownToastCount();
        press(svc, 2);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // A second trigger straight after the first is dropped, so no new toast.
        press(svc, 2);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Moving the last trigger 5000 ms into the past has the same effect as waiting five
        // seconds, so the next pair triggers again.
        svc.monitor.lastTriggerTime -= 5000;
        press(svc, 2);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void testWindowConfirmsWithoutRecording() throws Exception {
        BodycamService svc = arm("{\"lock\":true}");
        // The window is capped at 120 s.
        long before = System.currentTimeMillis();
        page.bcQuickTest(300);
        long after = System.currentTimeMillis();
        assertTrue(MediaKeyController.testModeUntil >= before + 120_000
                && MediaKeyController.testModeUntil <= after + 120_000);

        Notification armed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        // The first action of the armed notification is the start button.
        assertEquals("\ud83d\udd34 Avvia bodycam", armed.actions[0].title.toString());
        // Inside the test window the start button only confirms: toast, page event "blocco", no
        // recorder and no MediaStore row.
        armed.actions[0].actionIntent.send();
        startedService();
        assertEquals("Prova riuscita: la bodycam partirebbe ora (nessuna registrazione)",
                ShadowToast.getTextOfLatestToast());
        assertTrue(lastScript().contains("{\"type\":\"test\",\"data\":{\"src\":\"blocco\"}}"));
        assertFalse(BodycamService.recording);
        assertNull(svc.mediaRecorder);
        assertTrue(media.rows.isEmpty());
        // After the test the armed notification shows its start text again.
        assertEquals("Avvio: pulsante qui sotto", notificationText());

        // A window of 0 ends the test mode, so the same button now starts a real recording.
        page.bcQuickTest(0);
        armed.actions[0].actionIntent.send();
        startedService();
        assertTrue(BodycamService.recording);
    }

    @Test
    public void quickActivityNeedsPermissionsThenTriggersTheService() {
        // Camera stays granted from setUp; only the microphone is denied, which is enough to block
        // the start.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Intent fromTile = new Intent(app, BodycamQuickActivity.class).putExtra("src", "riquadro");
        BodycamQuickActivity a = Robolectric.buildActivity(BodycamQuickActivity.class, fromTile).setup().get();
        // The activity finishes at once, with a toast and no service start when a permission is
        // missing.
        assertTrue(a.isFinishing());
        assertEquals("Bodycam: apri Turni GRGPG e consenti Fotocamera e Microfono", ShadowToast.getTextOfLatestToast());
        // null means no service start was recorded.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a = Robolectric.buildActivity(BodycamQuickActivity.class, fromTile).setup().get();
        assertTrue(a.isFinishing());
        // With both permissions it starts a recording straight away, without arming the quick
        // start.
        startedService();
        assertTrue(BodycamService.recording);
        assertFalse(BodycamService.armed);
    }

    @Test
    public void cameraChoiceFrontFallbackAndNone() {
        // Front asked and available: camera "1" is used and backCamera stays false.
        page.bodycamStart("front");
        BodycamService svc = startedService();
        assertEquals("1", svc.cameraDevice.getId());
        assertFalse(BodycamService.backCamera);
        page.bodycamStop();
        settle(svc);

        // With no front camera left the request falls back to the back camera "0" and backCamera
        // turns true.
        shadowOf(cameras).removeCamera("1");
        page.bodycamStart("front");
        svc = startedService();
        assertEquals("0", svc.cameraDevice.getId());
        assertTrue(BodycamService.backCamera);
        page.bodycamStop();
        settle(svc);

        // With no camera at all the start fails before any clip is created, so the insert counter
        // does not move.
        shadowOf(cameras).removeCamera("0");
        int clips = media.inserted;
        page.bodycamStart("back");
        startedService();
        assertFalse(BodycamService.recording);
        assertEquals("Nessuna fotocamera disponibile", ShadowToast.getTextOfLatestToast());
        assertEquals(clips, media.inserted);
    }

    @Test
    public void chooseVideoSizePrefersFullHdThen720p() {
        // 1920x1080 is taken whenever it is listed, whatever the order.
        assertEquals(new Size(1920, 1080), BodycamService.chooseVideoSize(sizes(1280, 720, 1920, 1080, 640, 480)));
        // Without full HD, 1280x720 is taken when listed.
        assertEquals(new Size(1280, 720), BodycamService.chooseVideoSize(sizes(640, 480, 1280, 720, 320, 240)));
        // 1280x720 is still returned when it is not listed, and also for a null map.
        assertEquals(new Size(1280, 720), BodycamService.chooseVideoSize(sizes(640, 480)));
        assertEquals(new Size(1280, 720), BodycamService.chooseVideoSize(null));
    }

    @Test
    public void cameraErrorWhileOpeningDeletesThePartialClip() throws Exception {
        page.bodycamStart("back");
        // Lets bodycamStart post its service start so the intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // The service is only created here, not started, so the blocking task can be queued on its
        // work thread first.
        BodycamService svc = Robolectric.buildService(BodycamService.class, start).create().get();
        // Hold the work thread so that the error is queued before the camera's onOpened.
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the work thread until the gate opens, so the next two tasks queue up behind it.
        svc.workHandler.post(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Queues the camera opening on the held work thread.
        svc.onStartCommand(start, 0, 1);
        svc.workHandler.post(() -> {
            // The shadow camera manager keeps the last open request's callback and device in
            // static fields, read here by reflection.
            CameraDevice.StateCallback cb = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
            CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
            // Queued after the opening, so the error comes before onOpened once the thread runs.
            cb.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        });
        // Releases the work thread: the opening runs, then the error.
        gate.countDown();
        settle(svc);

        // One row was inserted and then deleted, so the partial clip leaves nothing behind.
        assertEquals(1, media.inserted);
        assertTrue(media.rows.isEmpty());
        assertFalse(BodycamService.recording);
        assertNull(svc.mediaRecorder);
        // 4 is the value of ERROR_CAMERA_DEVICE, the code passed above.
        assertEquals("Errore fotocamera (4)", ShadowToast.getTextOfLatestToast());
        assertTrue(lastScript().contains("\"bodycam\",{\"recording\":false}"));
    }

    // ---- helpers ----

    /** Hands the next service intent the app sent to BodycamService, as the system does. */
    private BodycamService startedService() {
        // startService calls made from posted tasks must run before the intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BodycamService.class.getName(), intent.getComponent().getClassName());
        BodycamService svc = BodycamService.instance;
        // A service that stopped itself is destroyed; the next start makes a new one.
        if (svc != null && shadowOf(svc).isStoppedBySelf()) svc.onDestroy();
        svc = BodycamService.instance;
        // Built from the intent only when no service exists, that is at the first start or after
        // the destroy above.
        if (svc == null) svc = Robolectric.buildService(BodycamService.class, intent).create().get();
        // Called by hand because Robolectric does not deliver starts; every call passes start id
        // 1.
        svc.onStartCommand(intent, 0, 1);
        settle(svc);
        return svc;
    }

    /** The page saves the quick-start settings and arms the service. */
    private BodycamService arm(String json) {
        page.bcQuickConfig(json, true);
        return startedService();
    }

    private static void settle(BodycamService svc) {
        // Work on one looper can post to the other and back, so four paired passes cover chains
        // that hop between them up to that depth.
        for (int i = 0; i < 4; i++) {
            shadowOf(svc.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses volume up on the armed media session. */
    private static void press(BodycamService svc, int times) {
        // The same reflection as in j12: volume presses reach the session's provider as
        // onAdjustVolume.
        VolumeProvider keys = ReflectionHelpers.getField(svc.monitor.mediaSession, "mVolumeProvider");
        for (int i = 0; i < times; i++) keys.onAdjustVolume(AudioManager.ADJUST_RAISE);
        // Presses are counted on the main thread, so it runs them before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Separate peaks of g, each counted as if 200 ms had passed since the last one. */
    private static void shake(BodycamService svc, Sensor accel, float g, int peaks) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        for (int i = 0; i < peaks; i++) {
            // Moving the last shake 200 ms back puts each peak outside the 150 ms merge window
            // without waiting.
            svc.monitor.lastShakeTime -= 200;
            shadowOf(sensors).sendSensorEventToListeners(event(accel, g));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.hardware.SensorEvent event(Sensor accel, float g) {
        // Only the z axis carries the force, g times standard gravity, so g is in multiples of
        // gravity.
        return SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[]{0f, 0f, g * SensorManager.GRAVITY_EARTH}).build();
    }

    private String lastScript() {
        // evaluateJavascript calls are posted to the main thread, so it runs them before the last
        // script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.webView).getLastEvaluatedJavascript();
    }

    private String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static CameraCharacteristics camera(int facing, boolean flash, StreamConfigurationMap map) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Every fake camera reports a sensor orientation of 90 degrees.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Without a map, as for the front camera, size choice gets null.
        if (map != null) s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        return c;
    }

    /** A stream map listing the given video sizes (width, height pairs). */
    private static StreamConfigurationMap sizes(int... wh) {
        // Values are read in pairs; an odd last value is ignored.
        StreamConfiguration[] out = new StreamConfiguration[wh.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = new StreamConfiguration(0x22, wh[2 * i], wh[2 * i + 1], false);
        }
        // No stall or frame durations are listed.
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        return new StreamConfigurationMap(out, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false);
    }

    /** Test-only "media" provider: Robolectric has none. Rows by uri, files in the cache folder. */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * Insertion order is kept, so iterator().next() in j11 gives the first clip.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Counts every insert, deleted rows included, so ids never repeat and tests can compare
         * totals before and after.
         */
        int inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and go up with each insert.
            Uri item = ContentUris.withAppendedId(uri, ++inserted);
            // A copy is stored, so later changes by the caller do not reach the row.
            rows.put(item, new ContentValues(values));
            return item;
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges into the stored object, which is why earlier references to a row see the
            // update.
            rows.get(uri).putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            // 1 when the row existed, 0 otherwise.
            return rows.remove(uri) == null ? 0 : 1;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each clip's bytes go to a file in the cache folder named after its id.
            File f = new File(getContext().getCacheDir(), "clip" + uri.getLastPathSegment() + ".mp4");
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Queries are not served.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
    }
}
