/*
 * Exercises the main activity under Robolectric by calling the JavaScript bridge it registers
 * under the name "Android" and the WebView's chrome client directly, then checks the effects:
 * shared preferences, scheduled alarms, started services and activities, dialogs, toasts, window
 * flags and the last script evaluated in the WebView. setUp resets static state and builds a fresh
 * activity before each test, so each test begins from the same start. Started services and
 * activities sit in shadow queues that each read empties, so assertions must read them in the
 * order the actions happened. Helpers at the end build a backup JSON and a one-page PDF, find
 * alarms by action, drain the main looper and poll for scripts posted from worker threads.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubHttpsServer;
import unnamed.JsBridge;
import unnamed.ScheduleHelper;
import unnamed.UpdateChecker;

/**
 * The main screen and its page: sign in/out and sync, page helpers, permissions and settings,
 * secure screen and exit. The page is played by calling the
 * "Android" bridge that MainActivity registered; what the page gets back is the script the
 * WebView stand-in evaluated last.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Action of the shift reminder alarm; alarmAt matches alarms by the action of their saved
     * intent.
     */
    private static final String START_REMINDER = "it.evmedex.turnigrgpg.START_REMINDER";

    private Application app;
    private MainActivity main;
    private ShadowWebView web;
    /**
     * The object the page would call; calling its methods here plays the page without running any
     * script.
     */
    private JsBridge bridge;
    /**
     * The preferences are obtained through the same ScheduleHelper.getPrefs call the app code
     * uses, so reads here see what the bridge wrote.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Static fields outlive the activity within one JVM run, so they are reset before each new
        // activity is built.
        AppState.reset();
        UpdateChecker.prompted = false;
        // androidx's FileProvider keeps the roots of the first test's data folder in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app = RuntimeEnvironment.getApplication();
        // setup() drives the activity through create, start and resume, so the WebView and its
        // bridge exist before the shadow is read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(main.webView);
        // The cast fails at once if the object registered as "Android" is not a JsBridge.
        bridge = (JsBridge) web.getJavascriptInterface("Android");
        prefs = ScheduleHelper.getPrefs(app);
    }

    // Sign in/out: the page syncs its backup, signs in (GuardService in the foreground), sets home, signs out.
    @Test
    public void syncAndLoginStartGuardServiceLogoutStopsIt() throws Exception {
        // One clock reading feeds both the backup and the expected alarm, so both agree on which
        // day is tomorrow.
        Calendar now = Calendar.getInstance();
        String backup = backup(now);
        bridge.sync(backup);
        assertEquals(backup, prefs.getString("backup", null));
        // Reminders re-armed from the new data: tomorrow's 08:00 shift, 60 minutes before.
        Calendar at = (Calendar) now.clone();
        // add() rolls over the month and year, the same way backup() moves to tomorrow.
        at.add(Calendar.DAY_OF_MONTH, 1);
        // Keeps tomorrow's date and sets 07:00:00, one hour before the 08:00 shift: at 14:30 the
        // expected alarm is the next day at 07:00:00.000.
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 7, 0, 0);
        // set(y, m, d, h, min, s) leaves the milliseconds copied from now, so they are zeroed to
        // match an alarm on a whole second.
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarmAt(START_REMINDER));

        bridge.setLogged(1);
        assertTrue(prefs.getBoolean("logged", false));
        // Robolectric only records started services, and this read takes the intent off that
        // queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GuardService.class.getName(), started.getComponent().getClassName());
        // The recorded intent is run by hand: onCreate, then onStartCommand with flags 0 and start
        // id 1.
        ServiceController<GuardService> sc = Robolectric.buildService(GuardService.class, started).create()
                .startCommand(0, 1);
        GuardService service = sc.get();
        // Lets tasks the service posted to the main looper run before its foreground state is
        // checked.
        idle();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(alarmAt("ev") > System.currentTimeMillis());

        bridge.setHome(1);
        assertTrue(prefs.getBoolean("home", false));

        // Signing out is expected to stop the foreground state, stop the service itself and cancel
        // the "ev" alarm; alarmAt gives -1 when no alarm with that action is scheduled.
        bridge.setLogged(0);
        idle();
        assertFalse(prefs.getBoolean("logged", true));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(-1, alarmAt("ev"));
        // Runs onDestroy so the service's own cleanup also runs before the test ends.
        sc.destroy();
    }

    // Sign-in rules: invalid JSON is refused; a second sign-in while running refreshes, it starts nothing.
    @Test
    public void syncRefusesInvalidJsonAndLoginWhileRunningOnlyRefreshes() throws Exception {
        String backup = backup(Calendar.getInstance());
        bridge.sync(backup);
        // A cut-off object and text that is not JSON must both leave the first stored backup
        // unchanged.
        bridge.sync("{\"data\":");
        bridge.sync("non json");
        assertEquals(backup, prefs.getString("backup", null));
        // The backup's first shift starts and ends at this hour, which backup() describes as a
        // 24-hour shift, so a current slot is expected to be found now.
        assertNotNull(ScheduleHelper.getCurrentSlot(app));

        bridge.setLogged(1);
        ServiceController<GuardService> sc = Robolectric.buildService(GuardService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        // With the service already started, a second sign-in adds nothing to the started-service
        // queue.
        bridge.setLogged(1);
        assertNull(shadowOf(app).getNextStartedService());
        sc.destroy();
    }

    // The page's backup export goes to the share chooser as a content:// uri of the app.
    @Test
    public void shareFileOpensChooserWithContentUri() throws Exception {
        String json = "{\"data\":{\"ugl_user\":\"Mario\"}}";
        // The name holds a space and a '?'; the URI check below expects both to become '_' in the
        // shared file's name.
        bridge.shareFile("backup turni?.json", "application/json",
                Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        idle();
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT; the typed getParcelableExtra
        // form is the API 33 overload.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(uri.toString(), uri.toString().startsWith("content://it.evmedex.turnigrgpg.files/share/s"));
        assertTrue(uri.toString(), uri.toString().endsWith("/backup_turni_.json"));
        // Reading the URI back through the content resolver shows the provider serves the bytes
        // that were decoded from the Base64 text.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(json, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // No name: no chooser, an error toast.
        bridge.shareFile(null, "application/json", "e30=");
        idle();
        // otherActivity skips the permission intents Robolectric records, so null means nothing
        // else was started.
        assertNull(otherActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore condivisione"));
    }

    // The news feed comes back to the page's callback as a JS string.
    @Test
    public void fetchNewsHandsFeedTextToPage() throws Exception {
        // The temporary folder is the stub server's root; the feed is written under rss/search,
        // the path of the request below.
        Path www = Files.createTempDirectory("www");
        Files.createDirectories(www.resolve("rss"));
        String feed = "<rss><channel><item><title>Vigilanza: novità</title></item></channel></rss>";
        Files.writeString(www.resolve("rss/search"), feed);
        try (StubHttpsServer server = new StubHttpsServer(www)) {
            // HttpsURLConnection connections opened after this use the stub server's socket
            // factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
            bridge.fetchNews("https://news.google.com/rss/search?q=vigilanza&hl=it", "app.onNews");
            // JSONObject.quote turns the feed into a quoted, escaped literal that is valid as a JS
            // string; awaitScript polls because the fetch runs on a worker thread.
            assertEquals("app.onNews(" + JSONObject.quote(feed) + ")", awaitScript("app.onNews("));
        }
    }

    /*
     * Page helper rules: callbacks must be identifiers, news only from news.google.com; renderPdf answers
     * its callback with an array of PNG data URLs. Robolectric cannot render PDF pages (its
     * PdfRenderer fails in ParcelFileDescriptor.detachFd: FileDescriptor.getOwnerId$ is missing on
     * the JVM), so here the answer is checked for its form, not for the one page.
     */
    @Test
    public void pageCallbacksMustBeIdentifiersAndNewsOnlyFromGoogleNews() throws Exception {
        String pdf = Base64.encodeToString(onePagePdf(), Base64.NO_WRAP);
        // The last script before the refused calls; it must still be the last one after them.
        String before = web.getLastEvaluatedJavascript();
        // Refused callbacks: one with ';' and parentheses, one starting with a digit, and below
        // one with a call in it; dotted names such as app.onNews are accepted.
        bridge.renderPdf(pdf, "alert(1);x");
        bridge.renderPdf(pdf, "1abc");
        bridge.fetchNews("https://news.google.com/rss", "app.onNews(1)");
        // Refused URLs: another host, plain http, and a host that only begins with the news host's
        // name.
        bridge.fetchNews("https://example.com/rss", "app.onNews");
        bridge.fetchNews("http://news.google.com/rss", "app.onNews");
        bridge.fetchNews("https://news.google.com.example.com/rss", "app.onNews");
        // Waits for any worker a refused call might have started, then drains the looper, so a
        // late script would still show up.
        joinWorkers();
        idle();
        assertEquals(before, web.getLastEvaluatedJavascript());

        bridge.renderPdf(pdf, "app.onPdf");
        String js = awaitScript("app.onPdf(");
        // Takes the text between "app.onPdf(" and the final ')', and the JSONArray constructor
        // throws if it is not a JSON array.
        new JSONArray(js.substring("app.onPdf(".length(), js.length() - 1));
    }

    // Alert, confirm and prompt of the page become native dialogs that answer the page.
    @Test
    public void jsDialogsAnswerThePage() {
        WebChromeClient chrome = web.getWebChromeClient();
        List<JsResult> done = new ArrayList<>();
        // done::add is the receiver told when the dialog confirms, so the list records which
        // results reached the page.
        JsResult alert = new JsResult(done::add);
        // Returning true means the client shows its own dialog and answers the result itself.
        assertTrue(chrome.onJsAlert(main.webView, "file:///android_asset/index.html", "Turno salvato", alert));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turno salvato", shadowOf(d).getMessage().toString());
        // A dialog that cannot be cancelled cannot be dismissed without an answer, so the page is
        // always answered.
        assertFalse(shadowOf(d).isCancelable());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(done.contains(alert) && alert.getResult());

        JsResult confirm = new JsResult(done::add);
        chrome.onJsConfirm(main.webView, "file:///android_asset/index.html", "Cancellare il turno?", confirm);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Robolectric's JsResult records a cancel without telling the receiver.
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
        // Since the cancel is only recorded on the shadow, the receiver list stays without it.
        assertFalse(done.contains(confirm));

        JsPromptResult prompt = new JsPromptResult(done::add);
        chrome.onJsPrompt(main.webView, "file:///android_asset/index.html", "Località?", "Sede", prompt);
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt dialog's view is the input field, prefilled with the page's default value.
        EditText input = (EditText) shadowOf(d).getView();
        assertEquals("Sede", input.getText().toString());
        input.setText("Magazzino");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(done.contains(prompt));
        // The answer is the edited text, not the default.
        assertEquals("Magazzino", prompt.getStringResult());
    }

    // Page helper rules: the file chooser answered, cancelled, and replaced while pending.
    @Test
    public void fileChooserAnsweredCancelledOrReplaced() {
        WebChromeClient chrome = web.getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        // Returning true means the activity takes over the chooser and will call the callback
        // later.
        assertTrue(chrome.onShowFileChooser(main.webView, first::add, null));
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, req.requestCode);
        // The started intent is a chooser wrapping an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        Intent pick = req.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // receiveResult delivers the answer to the activity's onActivityResult with the request's
        // intent.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // The callback is called exactly once, with a one-element array holding the picked URI.
        assertEquals(1, first.size());
        assertArrayEquals(new Uri[]{chosen}, first.get(0));

        List<Uri[]> second = new ArrayList<>();
        chrome.onShowFileChooser(main.webView, second::add, null);
        req = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled pick answers the callback once, with null rather than an empty array.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));

        List<Uri[]> pending = new ArrayList<>();
        List<Uri[]> newer = new ArrayList<>();
        chrome.onShowFileChooser(main.webView, pending::add, null);
        // A second chooser while one is pending answers the older callback with null at once and
        // leaves the newer one waiting.
        chrome.onShowFileChooser(main.webView, newer::add, null);
        assertEquals(1, pending.size());
        assertNull(pending.get(0));
        assertTrue(newer.isEmpty());
        // The first callback, already answered, is not called again.
        assertEquals(1, first.size());
    }

    // Back asks the page; when the page does not keep it, the day is saved and the app goes back.
    @Test
    public void backAsksThePageElseGoesToBackground() {
        pressBack();
        assertEquals("window.__grgpgBack?window.__grgpgBack():'background'", web.getLastEvaluatedJavascript());
        // The page's answer comes back JSON-encoded, so the value is quoted, as in "\"handled\"".
        ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("\"handled\"");
        // "handled" means the page kept the back press, so the task stays in front.
        assertFalse(shadowOf(main).isTaskMovedToBack());

        pressBack();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"background\"");
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // After going to the background the page is asked to save the day; errors in that script
        // are caught there.
        assertEquals("try{window.autoSaveDay&&autoSaveDay('background')}catch(e){}", web.getLastEvaluatedJavascript());
        // Back only moves the task away; the activity is not finished.
        assertFalse(main.isFinishing());
    }

    // The permission state as JSON, and the request or settings screen for each ask.
    @Test
    public void permissionStateRequestsAndSettingsScreens() throws Exception {
        JSONObject state = new JSONObject(bridge.permState());
        // Without grants both flags start false.
        assertFalse(state.getBoolean("sms"));
        assertFalse(state.getBoolean("exact"));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        assertTrue(new JSONObject(bridge.permState()).getBoolean("sms"));

        bridge.permAsk("loc");
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        // 16 is the code of a single ask, here for both fine and coarse location.
        assertEquals(16, r.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, r.requestedPermissions);
        bridge.openPermissions();
        r = shadowOf(main).getLastRequestedPermission();
        // Opening permissions asks for notifications under 13, the start-up code.
        assertEquals(13, r.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, r.requestedPermissions);

        assertFalse(bridge.exactOk());
        bridge.openExact();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextActivity().getAction());
        // The shadow's answer to canScheduleExactAlarms is what exactOk reports.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(bridge.exactOk());

        // "saver" and "opt" open two different battery settings screens.
        bridge.bcOpenBattery("saver");
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, nextActivity().getAction());
        bridge.bcOpenBattery("opt");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity().getAction());
        assertFalse(new JSONObject(bridge.bcBatteryState()).getBoolean("ignoring"));
        // The "ignoring" flag follows the power manager's exemption for this package.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(new JSONObject(bridge.bcBatteryState()).getBoolean("ignoring"));
    }

    // Permission rules: a permission asked before and now refused for good opens the app's settings; a
    // granted one or an unknown name only sends the state to the page.
    @Test
    public void permAskSecondRefusalOpensAppSettingsGrantedSendsState() {
        bridge.permAsk("sms");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(16, asked.requestCode);
        bridge.permAsk("sms");
        // The second ask made no new request: the same request object is still the last one.
        assertEquals(asked, shadowOf(main).getLastRequestedPermission());
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's package through a "package:" URI.
        assertEquals("package:it.evmedex.turnigrgpg", settings.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Overwrites the last script so the check below only passes if the ask sent a new one.
        main.webView.evaluateJavascript("x", null);
        bridge.permAsk("sms");
        idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("__grgpgEvent(\"perm\",{"));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"sms\":true"));
        main.webView.evaluateJavascript("x", null);
        // An unknown name must still answer with the state, and neither request a permission nor
        // start an activity.
        bridge.permAsk("nonsense");
        idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("__grgpgEvent(\"perm\",{"));
        assertEquals(asked, shadowOf(main).getLastRequestedPermission());
        assertNull(otherActivity());
    }

    // Permission rules: what follows each permission answer, by request code.
    @Test
    public void permissionAnswersForEachRequestCode() {
        String[] notif = {Manifest.permission.POST_NOTIFICATIONS};
        int[] ok = {PackageManager.PERMISSION_GRANTED};
        // 13 (start-up): the battery exemption comes next.
        main.onRequestPermissionsResult(13, notif, ok);
        idle();
        assertEquals("Batteria", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // 15 (alert permissions): full-screen alarms are allowed here, so the exact alarms come next.
        main.onRequestPermissionsResult(15, notif, ok);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allarmi esatti", shadowOf(d).getTitle().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextActivity().getAction());
        // 16 (one permission) and 31 (calls): only the state to the page.
        for (int code : new int[]{16, 31}) {
            // Resets the last script so each loop round sees only its own answer.
            main.webView.evaluateJavascript("x", null);
            main.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE}, ok);
            idle();
            assertTrue(web.getLastEvaluatedJavascript().startsWith("window.__grgpgEvent&&__grgpgEvent(\"perm\","));
            // Neither code starts a service.
            assertNull(shadowOf(app).getNextStartedService());
        }
        // Camera requests: refused -> told; granted -> the service starts with the page's choice.
        bridge.bodycamStart("front");
        bridge.camStart("radar", "{\"delay\":5}");
        assertEquals(MainActivity.REQ_CAMWATCH, shadowOf(main).getLastRequestedPermission().requestCode);
        // Two denials, one for each of the two permissions asked.
        int[] no = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        main.onRequestPermissionsResult(MainActivity.REQ_BODYCAM, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, no);
        idle();
        assertEquals("Bodycam: servono i permessi Fotocamera e Microfono", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(MainActivity.REQ_CAMWATCH, new String[]{Manifest.permission.CAMERA}, no);
        // Neither refusal started a service.
        assertNull(shadowOf(app).getNextStartedService());

        // The shadow grants match the answer array, so the app's own permission state agrees with
        // the answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(MainActivity.REQ_BODYCAM, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, new int[]{0, 0});
        Intent bodycam = shadowOf(app).getNextStartedService();
        assertEquals(BodycamService.class.getName(), bodycam.getComponent().getClassName());
        // The service gets the camera choice given to bodycamStart.
        assertEquals("front", bodycam.getStringExtra("cam"));
        main.onRequestPermissionsResult(MainActivity.REQ_CAMWATCH, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent radar = shadowOf(app).getNextStartedService();
        assertEquals(CamWatchService.class.getName(), radar.getComponent().getClassName());
        // The page's config JSON is passed to the service unchanged, as the "cfg" extra.
        assertEquals("{\"delay\":5}", radar.getStringExtra("cfg"));
    }

    // The secure flag follows the page; exit signs out, drops the reminders and closes the task.
    @Test
    public void secureScreenAndExitLogsOutAndFinishes() throws Exception {
        bridge.setSecure(true);
        // FLAG_SECURE is one bit of the window flags, so it is tested with a mask.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        bridge.setSecure(false);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // A backup, sign-in and home are set first so a reminder is armed before exit.
        bridge.sync(backup(Calendar.getInstance()));
        bridge.setLogged(1);
        bridge.setHome(1);
        // alarmAt gives -1 when none is found, so a positive time proves the reminder is armed.
        assertTrue(alarmAt(START_REMINDER) > 0);
        bridge.exitApp();
        idle();
        assertFalse(prefs.getBoolean("logged", true));
        assertFalse(prefs.getBoolean("home", true));
        assertEquals(-1, alarmAt(START_REMINDER));
        // The last script tells the page the torch is off.
        assertEquals("window.__grgpgEvent&&__grgpgEvent(\"torch\",false)", web.getLastEvaluatedJavascript());
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----

    /** A backup with a 24-hour shift from this hour of today and a shift tomorrow 08:00-14:00. */
    private static String backup(Calendar today) throws Exception {
        // The ugl_user value only gives the data object a user field alongside the shift months.
        JSONObject data = new JSONObject().put("ugl_user", "Mario Rossi");
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Zero-pads the current hour: at 9 in the morning it gives "09:00", and the today shift
        // then runs from 09:00 to 09:00.
        String hour = String.format(Locale.ITALY, "%02d:00", today.get(Calendar.HOUR_OF_DAY));
        addShift(data, today, hour, hour);
        addShift(data, tomorrow, "08:00", "14:00");
        return new JSONObject().put("data", data).toString();
    }

    /**
     * Appends one shift to the month key of the day, keeping shifts already stored for that month.
     */
    private static void addShift(JSONObject data, Calendar day, String from, String to) throws Exception {
        // Keys are "ugl_" plus year and month; Calendar months count from 0, so 1 is added;
        // tomorrow can land in the next month's key.
        String key = "ugl_" + day.get(Calendar.YEAR) + "_" + (day.get(Calendar.MONTH) + 1);
        // Each month is stored as JSON text, not a nested array; a missing key starts an empty
        // array.
        JSONArray month = new JSONArray(data.optString(key, "[]"));
        month.put(new JSONObject().put("day", day.get(Calendar.DAY_OF_MONTH))
                .put("inizio", from).put("fine", to).put("localita", "Sede"));
        // Written back as a string, the form the app reads from the backup.
        data.put(key, month.toString());
    }

    /** The trigger time of the pending alarm with this action, or -1. */
    private long alarmAt(String action) {
        // Alarms set with a listener have no PendingIntent, hence the null check; the first alarm
        // whose saved intent has the action wins.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                return a.triggerAtTime;
        }
        return -1;
    }

    private static byte[] onePagePdf() {
        // The three objects form the smallest page tree: catalog, page list with one kid, and a
        // 200 x 100 page.
        String[] objs = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        // Byte offsets of each object for the cross-reference table; ASCII text makes character
        // count equal byte count.
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // The header "%PDF-1.4\n" is 9 characters, so object 1 starts at offset 9.
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj").append(objs[i]).append("endobj\n");
        }
        int xref = sb.length();
        // The table lists objects 0 to 3; entry 0 is the free head with generation 65535.
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets)
            sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        // Size is 4, Root points at object 1, and startxref gives the byte offset of the "xref"
        // keyword.
        sb.append("trailer<</Size ").append(objs.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** The system back gesture: the window's top back callback, as on API 33+. */
    private void pressBack() {
        // Calls the topmost registered back callback directly, which is what the system gesture
        // reaches.
        main.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback()
                .onBackInvoked();
        // Runs the script evaluation the back press posted, so the test can read it.
        idle();
    }

    private static void click(AlertDialog d, int which) {
        // Clicking the real button runs its listener; idle runs what that listener posts.
        d.getButton(which).performClick();
        idle();
    }

    private Intent nextActivity() {
        Intent i = otherActivity();
        assertNotNull(i);
        return i;
    }

    /** The last started activity that is not Robolectric's permission dialog, or null. */
    private Intent otherActivity() {
        // Each read removes an intent from the queue, so later calls only see later starts.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Skips the permission request intents that Robolectric records as started activities.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) return i;
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper up to the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the bridge's worker threads (news, PDF) to end. */
    private static void joinWorkers() throws InterruptedException {
        // The set holds only threads alive now; those already done need no wait.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each worker is waited on for up to 20 seconds.
            if (t.getName().startsWith("grgpg-")) t.join(20000);
        }
    }

    /** Runs the main looper until the page got a script starting with prefix (20 s at most). */
    private String awaitScript(String prefix) throws InterruptedException {
        // 800 rounds of 25 ms sleep add up to 20 seconds at most.
        for (int i = 0; i < 800; i++) {
            // Scripts posted from worker threads only run when the main looper is drained.
            idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(25);
        }
        fail("the page got no " + prefix);
        // Never reached, since fail throws; it only satisfies the return type.
        return null;
    }
}
