/*
 * Builds, in code, a screen for recovering a password with the electronic identity card (CIE). The
 * screen asks for the card's 6-digit CAN, shows a status line and turns on NFC reader mode only
 * while the activity is resumed. Reader mode hands any tag that appears to a CieTagCallback built
 * with this activity. The static helpers decide whether a stored user name matches a surname and a
 * given name, ignoring case, accents, spacing and punctuation.
 */
package it.evmedex.turnigrgpg;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.Security;
import java.text.Normalizer;
import java.util.Locale;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import unnamed.ActivityClickListener;
import unnamed.AppStartup;
import unnamed.CieTagCallback;
import unnamed.ScheduleHelper;

public class CieActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;
    public String user;
    public NfcAdapter nfcAdapter;
    public EditText codeInput;
    public TextView statusView;
    public volatile boolean busy = false;

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        AppStartup.applyDisplaySettings(this);
        try {
            // Any provider already registered as "BC" is removed, and Bouncy Castle is put at
            // position 1 so that JCA lookups naming no provider prefer it. Any failure is
            // swallowed so the screen still opens.
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        } catch (Throwable ignored) {
        }
        // Holds the registered user name read under the "ugl_user" key.
        user = ScheduleHelper.getDataString(this, "ugl_user");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 80, 48, 48);
        root.setBackgroundColor(Color.parseColor("#0B1228"));
        TextView title = new TextView(this);
        title.setText("Recupero password con CIE");
        title.setTextSize(22);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView help = new TextView(this);
        help.setTextColor(Color.parseColor("#DDDDEE"));
        help.setTextSize(15);
        help.setPadding(0, 30, 0, 20);
        help.setText("1) Inserisci il CAN: le 6 cifre stampate in basso a destra sul fronte della Carta d'Identità Elettronica.\n2) Appoggia la CIE sul retro del telefono e non muoverla finché non compare l'esito.\n\nIl nome e cognome della CIE devono corrispondere a quelli registrati nell'app.");
        root.addView(help);
        codeInput = new EditText(this);
        codeInput.setHint("CAN (6 cifre)");
        // A numeric keypad with the password variation keeps the typed CAN digits hidden.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        codeInput.setTextColor(Color.WHITE);
        codeInput.setHintTextColor(Color.GRAY);
        codeInput.setTextSize(22);
        codeInput.setGravity(Gravity.CENTER);
        root.addView(codeInput);
        statusView = new TextView(this);
        statusView.setTextColor(Color.parseColor("#FFD54A"));
        statusView.setTextSize(16);
        statusView.setPadding(0, 30, 0, 30);
        statusView.setGravity(Gravity.CENTER);
        root.addView(statusView);
        Button cancel = new Button(this);
        cancel.setText("Annulla");
        cancel.setOnClickListener(new ActivityClickListener(this, 0));
        root.addView(cancel);
        setContentView(root);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Chooses the first message from the NFC state: no adapter, adapter turned off, or ready
        // and waiting.
        if (nfcAdapter == null) {
            statusView.setText("Questo telefono non ha NFC: recupero con CIE non disponibile.");
        } else if (!nfcAdapter.isEnabled()) {
            statusView.setText("Attiva l'NFC nelle impostazioni del telefono, poi torna qui.");
        } else {
            statusView.setText("In attesa della CIE…");
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        AppStartup.applyDisplaySettings(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This is checked again on every resume. If the user turned NFC on in settings and came
        // back, reading starts and the earlier message is replaced.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            statusView.setText("In attesa della CIE…");
            Bundle options = new Bundle();
            // Reader mode is limited to NFC-A and NFC-B and skips the NDEF check and the platform
            // sounds. The presence check runs every 1000 ms.
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
            nfcAdapter.enableReaderMode(this, new CieTagCallback(this),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    options);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Reader mode is released whenever the screen leaves the foreground, and any exception is
        // swallowed so pausing never fails.
        if (nfcAdapter != null) {
            try {
                nfcAdapter.disableReaderMode(this);
            } catch (Exception ignored) {
            }
        }
    }

    public static String normalizeName(String s) {
        if (s == null)
            return "";
        // Decomposes accented letters, drops the combining marks, upper-cases in the root locale
        // and keeps only A–Z. For example, "D'Angelò Maria" becomes "DANGELOMARIA", and null
        // becomes "".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z]", "");
    }

    public static String cleanText(String s) {
        if (s == null)
            return "";
        // Turns each '<' into a space, trims, and collapses runs of whitespace. For example,
        // "ROSSI<<MARIO" becomes "ROSSI MARIO".
        return s.replace('<', ' ').trim().replaceAll("\\s+", " ");
    }

    /**
     * Returns false when the user name has nothing left after normalizing, or when both of the
     * other two are empty. All three inputs pass through normalizeName, so case, accents, spaces
     * and punctuation never affect the result.
     */
    public static boolean matchesName(String userName, String cs, String ns) {
        String m = normalizeName(userName);
        String c = normalizeName(cleanText(cs));
        String n = normalizeName(cleanText(ns));
        if (m.isEmpty() || (c.isEmpty() && n.isEmpty()))
            return false;
        // Exact match in either order. For user "Mario Rossi", m is "MARIOROSSI" and nc is
        // "MARIOROSSI", so the result is true.
        String cn = c + n, nc = n + c;
        if (m.equals(cn) || m.equals(nc))
            return true;
        // When the two card parts together reach 20 letters, the user name only has to start with
        // them, in either order.
        if (cn.length() >= 20 && (m.startsWith(cn) || m.startsWith(nc)))
            return true;
        // Fallback when both parts are present: m must contain n, must contain c (at most its
        // first 30 letters), and may be at most 2 letters longer than c+n. For example, m
        // "MARIOXROSSI" has 11 letters against 10 and contains both parts, so the result is true.
        return !n.isEmpty() && !c.isEmpty() && m.contains(n)
                && m.contains(c.length() > 3 ? c.substring(0, Math.min(c.length(), 30)) : c)
                && m.length() <= cn.length() + 2;
    }
}
