/*
 * Runs the update flow against a local HTTPS stub serving files from a temporary folder, www,
 * where json() writes the version data at "app/versione.json". Each test points
 * HttpsURLConnection's default SSL socket factory at the stub before calling into UpdateChecker.
 * The check and download finish off the main looper, so the helpers poll: check waits for
 * manualCheckRunning to clear, while awaitDialog and awaitActivity idle the looper and sleep in 25
 * ms steps, 800 times at most. setUp clears UpdateChecker's static flags and pending URL so that
 * no earlier test's dialog or waiting download changes what the next one sees.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubHttpsServer;
import unnamed.JsBridge;
import unnamed.UpdateChecker;

/**
 * Updates from the page's checkUpdates against the stub update server: the dialogs for a new,
 * the same and a disabled version, the download with its progress, the package check and the
 * installer through the FileProvider. The APK served is the build's resources file, which carries
 * the app's package name.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The type the installer intent must carry for the downloaded package.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private JsBridge bridge;
    private Path www;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // These statics outlive one activity: the splash test shows an offer made only once,
        // check() polls manualCheckRunning, and pendingUrl holds the download that waits for the
        // install permission.
        UpdateChecker.prompted = false;
        UpdateChecker.updateDialogShown = false;
        UpdateChecker.manualCheckRunning = false;
        UpdateChecker.pendingUrl = null;
        // androidx's FileProvider keeps the roots of the first test's data folder in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        bridge = (JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
        // A new folder per test; "app" matches the path part of the addresses the tests request.
        www = Files.createTempDirectory("www");
        Files.createDirectories(www.resolve("app"));
    }

    // A newer version -> dialog with the notes; "Aggiorna ora" asks for the install permission,
    // then downloads, checks the package and opens the installer.
    @Test
    public void checkUpdatesOffersNewVersionAndInstallsDownload() throws Exception {
        // Code 655 is above the one the up-to-date test treats as current (654), so a dialog
        // listing the notes is offered.
        json("{\"codice_versione\":655,\"versione\":\"6.2.8\",\"novita\":[\"Nuovo widget\",\"Correzioni\"],"
                + "\"apk\":\"https://updates.example/app/TurniGRGPG-6.2.8.apk\"}");
        Path apk = www.resolve("app/TurniGRGPG-6.2.8.apk");
        // Saved under the file name the apk address asks for, so the stub serves it at that path.
        Files.copy(Paths.get("target/turnigrgpg-resources.ap_"), apk);
        try (StubHttpsServer server = new StubHttpsServer(www)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
            bridge.checkUpdates();
            // The toast shows at once; the dialog needs the network answer, hence awaitDialog.
            assertEquals("Controllo aggiornamenti\u2026", ShadowToast.getTextOfLatestToast());
            AlertDialog d = awaitDialog();
            assertEquals("Aggiornamento disponibile – versione 6.2.8", title(d));
            assertTrue(message(d).startsWith("Novità:\n• Nuovo widget\n• Correzioni\n"));
            click(d, AlertDialog.BUTTON_POSITIVE);

            d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Serve un permesso", title(d));
            // Without the install permission the positive button first asks for it and opens the
            // system settings; granting it on the shadow package manager and resuming the activity
            // lets the flow go on with the download.
            click(d, AlertDialog.BUTTON_POSITIVE);
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
            controller.pause().resume();

            // The progress dialog shows while the download runs; the installer intent only follows
            // once the file passes the package check.
            assertEquals("Scarico l'aggiornamento", title(ShadowAlertDialog.getLatestAlertDialog()));
            Intent install = awaitActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(APK_MIME, install.getType());
            Uri uri = install.getData();
            // The URI does not follow the served name: TurniGRGPG-6.2.8.apk is offered as
            // download/TurniGRGPG.apk under the app's provider authority.
            assertEquals("content://it.evmedex.turnigrgpg.files/download/TurniGRGPG.apk", uri.toString());
            // Reading through the content resolver shows the provider maps the URI to the
            // downloaded file, byte for byte equal to what was served.
            try (InputStream in = main.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(apk), in.readAllBytes());
            }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tocca"));
            // Cleared once the waiting download was taken up after resume.
            assertNull(UpdateChecker.pendingUrl);
        }
    }

    // Update branches: same version, server without the file, this version disabled (with and without
    // a newer one to install).
    @Test
    public void checkUpdatesUpToDateUnreachableOrDisabled() throws Exception {
        try (StubHttpsServer server = new StubHttpsServer(www)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
            // A code the app treats as current gives the up-to-date dialog with the version name.
            json("{\"codice_versione\":654,\"versione\":\"6.2.7\"}");
            AlertDialog d = check();
            assertEquals("Aggiornamenti", title(d));
            assertEquals("Hai già l'ultima versione (6.2.7).", message(d));

            // With the file gone the stub cannot serve it, and the check ends in the failure
            // message.
            Files.delete(www.resolve("app/versione.json"));
            d = check();
            assertTrue(message(d).startsWith("Impossibile controllare gli aggiornamenti."));

            // bloccata given as one number that names this version: the dialog cannot be cancelled
            // and its positive button is hidden.
            json("{\"codice_versione\":654,\"versione\":\"6.2.7\",\"bloccata\":654}");
            d = check();
            assertEquals("Versione disattivata", title(d));
            assertFalse(shadowOf(d).isCancelable());
            assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

            // bloccata as an array blocks the same way; with a newer code on offer, the positive
            // button reads "Aggiorna", and the negative one finishes the activity.
            json("{\"codice_versione\":655,\"versione\":\"6.2.8\",\"bloccata\":[653,654]}");
            d = check();
            assertEquals("Versione disattivata", title(d));
            assertTrue(message(d).endsWith("Installa la versione 6.2.8."));
            assertEquals("Aggiorna", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            click(d, AlertDialog.BUTTON_NEGATIVE);
            assertTrue(main.isFinishing());
        }
    }

    // Update rules: the download is refused when the file is no package of this app, when the server
    // has no file, and when the address is not https.
    @Test
    public void downloadRefusesForeignFileMissingFileAndPlainHttp() throws Exception {
        // Plain text under an .apk name: the server returns it, but the package check rejects it.
        Files.writeString(www.resolve("app/other.apk"), "not a package");
        // Granted up front so startDownload goes straight to the download, with no permission
        // dialog in between.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        try (StubHttpsServer server = new StubHttpsServer(www)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
            UpdateChecker.startDownload(main, "https://updates.example/app/other.apk");
            AlertDialog d = awaitDialog();
            assertEquals("Download non riuscito.\nIl file scaricato non è valido\n"
                    + "Riprova più tardi o scarica l'app dal sito app-site.example", message(d));

            UpdateChecker.startDownload(main, "https://updates.example/app/missing.apk");
            assertTrue(message(awaitDialog()).startsWith("Download non riuscito.\nIl server ha risposto 404"));
        }
        // Outside the stub block and with plain http: refused before any connection, and no
        // installer is started.
        UpdateChecker.startDownload(main, "http://updates.example/app/other.apk");
        assertEquals("Indirizzo di download non valido.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // An entry that more data follows, as in an archive, is read up to its own end.
    @Test
    public void inflateStopsAtTheEntryEnd() throws Exception {
        byte[] text = "versione 6.2.8".getBytes("UTF-8");
        byte[] entry = UpdateChecker.deflate(text);
        Path file = www.resolve("entry.bin");
        Files.write(file, entry);
        // 100 zero bytes after the compressed entry imitate more archive data; inflate gets the
        // compressed and plain sizes and must return only the original text.
        Files.write(file, new byte[100], StandardOpenOption.APPEND);
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            assertArrayEquals(text, UpdateChecker.inflate(in, entry.length, text.length));
        }
    }

    // The splash's result waits for the main screen; a mandatory update cannot be put off,
    // and it is offered once.
    @Test
    public void splashResultIsOfferedOnceOnMainScreen() throws Exception {
        // Set as the splash would leave its result; a main screen built afterwards shows the
        // offer, and "obbligatorio" makes it uncancellable with no negative button.
        UpdateChecker.latestUpdate = new JSONObject("{\"codice_versione\":656,\"versione\":\"6.3.0\",\"obbligatorio\":true}");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aggiornamento disponibile – versione 6.3.0", title(d));
        assertTrue(message(d).contains("Questo aggiornamento è obbligatorio."));
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(d.isShowing());
        d.dismiss();
        // A second main screen shows nothing new: the latest dialog is still the dismissed one, so
        // the offer is made once, and the first screen keeps running.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(next.isFinishing());
    }

    // ---- helpers ----

    private void json(String text) throws Exception {
        Files.writeString(www.resolve("app/versione.json"), text);
    }

    /** The page's checkUpdates; returns the dialog it ends in. */
    private AlertDialog check() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        bridge.checkUpdates();
        // Up to 800 × 25 ms = 20 s for the background check to clear its flag, then an idle lets
        // the result dialog posted to the main looper appear.
        for (int i = 0; i < 800 && UpdateChecker.manualCheckRunning; i++)
            Thread.sleep(25);
        assertFalse(UpdateChecker.manualCheckRunning);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The result must be a new dialog, not the one left by an earlier check.
        assertTrue(d != before && d.isShowing());
        return d;
    }

    /** Runs the main looper until a new dialog shows (20 s at most). */
    private static AlertDialog awaitDialog() throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 800; i++) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // before may be null when no dialog has shown yet, hence the null check on d as well.
            if (d != before && d != null && d.isShowing()) return d;
            Thread.sleep(25);
        }
        fail("no dialog");
        return null;
    }

    /** Runs the main looper until an activity is started (20 s at most). */
    private Intent awaitActivity() throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            idle();
            // getNextStartedActivity takes the intent off the list, so each started activity is
            // returned once.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        // The last dialog's message goes into the failure, so a download error shows in the
        // report.
        fail("no activity started; last dialog: " + message(ShadowAlertDialog.getLatestAlertDialog()));
        return null;
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    private static String message(AlertDialog d) {
        // Null-safe, since awaitActivity may fail with no dialog shown.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs what the button's handler posts, such as the next dialog.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
