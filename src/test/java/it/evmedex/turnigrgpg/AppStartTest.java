/*
 * Drives the app's cold start under Robolectric with native graphics: a local stub HTTPS server
 * answers the update check, and the main looper's fake clock runs the splash timer.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubHttpsServer;
import unnamed.UpdateChecker;

/**
 * The README's start command: the launcher intent opens SplashActivity, which shows the
 * update state from the stub server, then MainActivity with the page and the "Android" bridge.
 * Prints the activity in front and writes a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensSplashThenMainScreen() throws Exception {
        // Web root served by the stub; app/versione.json announces version code 655, and the
        // splash reports it as a new version.
        Path www = Files.createTempDirectory("www");
        Files.createDirectories(www.resolve("app"));
        Files.writeString(www.resolve("app/versione.json"),
                "{\"codice_versione\":655,\"versione\":\"6.2.8\",\"note\":\"Correzioni\"}");
        try (StubHttpsServer server = new StubHttpsServer(www)) {
            // HttpsURLConnection instances created from here on use the stub server's socket
            // factory, so the update request reaches the local server.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
            // AppState.reset sets checkState to 2, so it must come first; the 0 written next then
            // lets the splash run its own check.
            AppState.reset();
            UpdateChecker.checkState = 0;
            Context ctx = RuntimeEnvironment.getApplication();
            // Resolved from the manifest's launcher entry, so this also checks that SplashActivity
            // is the launcher activity.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            assertNotNull(launch);
            assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

            SplashActivity splash = (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launch)
                    .setup().get();
            front(splash);
            // The check runs off the main thread, so this polls real time: at most 100 waits of 50
            // ms (5 s) until checkState reaches 2.
            for (int i = 0; i < 100 && UpdateChecker.checkState != 2; i++)
                Thread.sleep(50);
            // Runs the main-thread work the check posted, including the status text update
            // asserted next.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Nuova versione disponibile", splash.statusView.getText().toString());
            screen(splash, "1-splash");

            // The splash ends by itself after 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            assertTrue(splash.isFinishing());
            // Robolectric only records started activities, so the splash's intent is read here and
            // used to build MainActivity by hand.
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            front(main);
            ShadowWebView web = shadowOf(main.webView);
            // The page is loaded from the packaged assets, not from the network.
            assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
            // The page's "Android" object must be a JsBridge for the page to call native code.
            assertTrue(web.getJavascriptInterface("Android") instanceof unnamed.JsBridge);
            screen(main, "2-main");
        }
    }

    /**
     * Prints which activity the test has brought forward at this step.
     */
    private static void front(Activity a) {
        System.out.println("In front: " + a.getClass().getSimpleName());
    }

    /**
     * The decor view has no size until it is measured and laid out, so both use the exact
     * 1080x1920 of the bitmap it is drawn into.
     */
    private static void screen(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        // The result is ignored; an existing folder is fine, and a failure shows up when the file
        // is opened.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
