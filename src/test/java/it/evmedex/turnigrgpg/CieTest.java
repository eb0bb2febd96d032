/*
 * Robolectric tests for password recovery through the CIE card, from the bridge's cieRecover to
 * the JavaScript event that hands the new password to the page. setUser stores the registered user
 * as JSON under the "backup" preference, which CieActivity reads back. A UiTask of kind 3 stands
 * in for a successful card read and opens the new-password dialog, whose rules and cancel path are
 * checked. The remaining tests cover the status text for each NFC state, the static name-matching
 * rules, and the CAN and busy checks made when a tag is discovered.
 */
package it.evmedex.turnigrgpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import unnamed.JsBridge;
import unnamed.ScheduleHelper;
import unnamed.UiTask;

/**
 * Password recovery with the CIE, from the page's cieRecover to the "ciePassword" event; the
 * name rules of CieActivity.matchesName and the CAN check of CieTagCallback. The card itself (PACE,
 * DG1) cannot be simulated: the steps around it run.
 */
@RunWith(RobolectricTestRunner.class)
public class CieTest {

    @Before
    public void setUp() {
        AppState.reset();
        // Both the shadow hardware flag and the NFC system feature are set so that
        // NfcAdapter.getDefaultAdapter returns an adapter in the tests.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /**
     * The name is pasted into the JSON text without escaping. The names used contain only
     * apostrophes, which JSON allows inside a string. commit writes synchronously, so the value is
     * in place before the activity starts.
     */
    private static void setUser(String user) {
        ScheduleHelper.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("backup", "{\"data\":{\"ugl_user\":\"" + user + "\"}}").commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The adapter's enabled state has to be set before the activity is built, because the status
     * text and reader mode are chosen as the activity starts.
     */
    private static CieActivity openCie(boolean nfcOn) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(nfc).setEnabled(nfcOn);
        return Robolectric.buildActivity(CieActivity.class).setup().get();
    }

    @Test
    public void cieRecoverHandsTheNewPasswordToThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge bridge = (JsBridge) shadowOf(main.webView).getJavascriptInterface("Android");
        ShadowActivity mainShadow = shadowOf(main);

        // No registered user: a dialog, and no CIE screen.
        bridge.cieRecover();
        // The user check ends in a dialog before any activity is started, so there is no started
        // Intent to find.
        idle();
        assertEquals("Nessun utente registrato in questa app.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(mainShadow.getNextStartedActivity());

        setUser("Nicolò D'Amico");
        bridge.cieRecover();
        idle();
        // Request code 12 is how MainActivity later recognises this result when receiveResult
        // delivers it.
        ShadowActivity.IntentForResult started = mainShadow.getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        assertEquals(CieActivity.class.getName(), started.intent.getComponent().getClassName());

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(nfc).setEnabled(true);
        CieActivity cie = Robolectric.buildActivity(CieActivity.class, started.intent).setup().get();
        // The user reaches CieActivity through the started Intent, accents and apostrophe
        // unchanged, and with NFC enabled the activity goes into reader mode to wait for the card.
        assertEquals("Nicolò D'Amico", cie.user);
        assertEquals("In attesa della CIE…", cie.statusView.getText().toString());
        assertTrue(shadowOf(nfc).isInReaderMode());

        // The card matched: CieTagCallback runs UiTask kind 3 on the UI thread.
        cie.runOnUiThread(new UiTask(cie, 3));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Identità verificata ✔", cie.statusView.getText().toString());
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        // The dialog's view is a LinearLayout whose first child is the password field and whose
        // second is the confirmation field.
        EditText pass = (EditText) fields.getChildAt(0), again = (EditText) fields.getChildAt(1);

        // "abc" has 3 characters, under the minimum of 4, so the error is set on the first field
        // and the activity does not finish.
        pass.setText("abc");
        again.setText("abc");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Almeno 4 caratteri", String.valueOf(pass.getError()));
        assertFalse(cie.isFinishing());

        // The two fields differ, so the error lands on the confirmation field and the dialog stays
        // open.
        pass.setText("segreto1");
        again.setText("segreto2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Le password non coincidono", String.valueOf(again.getError()));
        assertTrue(dialog.isShowing());
        assertFalse(cie.isFinishing());

        // Once both fields match, the activity finishes with RESULT_OK and puts the password in
        // the extra "p".
        again.setText("segreto1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(cie.isFinishing());
        assertFalse(dialog.isShowing());
        ShadowActivity cieShadow = shadowOf(cie);
        assertEquals(Activity.RESULT_OK, cieShadow.getResultCode());
        Intent result = cieShadow.getResultIntent();
        assertEquals("segreto1", result.getStringExtra("p"));

        // MainActivity hands it to the page.
        mainShadow.receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("window.__grgpgEvent&&__grgpgEvent(\"ciePassword\",\"segreto1\")",
                shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void cancelClosesWithoutPassword() {
        setUser("Mario Rossi");
        CieActivity cie = openCie(true);
        // Run directly because the test thread is Robolectric's main thread, which is where the
        // dialog must be built.
        new UiTask(cie, 3).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cie.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cie).getResultCode());
    }

    @Test
    public void screenReportsNfcState() {
        setUser("Mario Rossi");
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        // With NFC off the status asks the user to enable it, and reader mode is not entered.
        CieActivity off = openCie(false);
        assertEquals("Attiva l'NFC nelle impostazioni del telefono, poi torna qui.",
                off.statusView.getText().toString());
        assertFalse(shadowOf(nfc).isInReaderMode());

        // Once the hardware flag is cleared the activity is built directly, and its status reports
        // that NFC is absent altogether.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        CieActivity none = Robolectric.buildActivity(CieActivity.class).setup().get();
        assertEquals("Questo telefono non ha NFC: recupero con CIE non disponibile.",
                none.statusView.getText().toString());
    }

    @Test
    public void matchesNameRules() {
        // Accents, apostrophes and '<' fillers do not count; either name order matches.
        assertTrue(CieActivity.matchesName("Nicolò D'Amico", "D<AMICO", "NICOLO"));
        assertTrue(CieActivity.matchesName("d'amico nicolo", "D<AMICO", "NICOLO"));
        assertFalse(CieActivity.matchesName("Mario Bianchi", "ROSSI", "MARIO"));
        // From 20 combined letters the registered name may go on past the card's names.
        assertTrue(CieActivity.matchesName("Buonarroti Alessandro Maria", "BUONARROTI", "ALESSANDRO"));
        assertFalse(CieActivity.matchesName("Buonarroti Francesca Maria", "BUONARROTI", "FRANCESCA"));
        // Otherwise both parts must appear, with at most two letters more.
        assertTrue(CieActivity.matchesName("Mario De Rossi", "ROSSI", "MARIO"));
        assertFalse(CieActivity.matchesName("Mario Del Rossi", "ROSSI", "MARIO"));
        // Empty parts.
        assertFalse(CieActivity.matchesName(null, "ROSSI", "MARIO"));
        // Once the apostrophe is dropped nothing is left, so this counts as an empty name.
        // Likewise "<<" becomes an empty surname when its fillers are removed.
        assertFalse(CieActivity.matchesName("'", "ROSSI", "MARIO"));
        assertFalse(CieActivity.matchesName("Mario Rossi", "<<", null));
        // With an empty given name only the surname is needed, and "Mario" adds 5 letters, over
        // the limit of two.
        assertTrue(CieActivity.matchesName("Rossi", "ROSSI", ""));
        assertFalse(CieActivity.matchesName("Rossi Mario", "ROSSI", ""));
    }

    @Test
    public void tagNeedsSixDigitCanAndIsoDep() {
        setUser("Mario Rossi");
        CieActivity cie = openCie(true);
        ShadowNfcAdapter nfc = shadowOf(cie.nfcAdapter);
        Tag tag = ShadowNfcAdapter.createMockTag();

        // Each value fails the six-digit rule in a different way: empty, 5 digits, 7 digits, and a
        // letter among the digits. Each is refused before any reading starts, so busy stays false.
        for (String can : new String[] {"", "12345", "1234567", "12a456"}) {
            cie.codeInput.setText(can);
            nfc.dispatchTagDiscovered(tag);
            idle();
            assertEquals(can, "Inserisci prima il CAN di 6 cifre, poi riappoggia la CIE.",
                    cie.statusView.getText().toString());
            assertFalse(cie.busy);
        }

        // A valid CAN, but the tag is not an ISO-DEP card.
        cie.codeInput.setText(" 123456 ");
        nfc.dispatchTagDiscovered(tag);
        idle();
        assertEquals("Lettura non riuscita: controlla il CAN e tieni ferma la CIE, poi riprova.",
                cie.statusView.getText().toString());
        assertFalse(cie.busy);

        // A tag seen during a reading is ignored.
        cie.statusView.setText("");
        // "1" would normally bring up the CAN message. The status staying empty shows that a busy
        // activity ignores the tag before any check is made.
        cie.codeInput.setText("1");
        cie.busy = true;
        nfc.dispatchTagDiscovered(tag);
        idle();
        assertEquals("", cie.statusView.getText().toString());
        assertTrue(cie.busy);
    }
}
