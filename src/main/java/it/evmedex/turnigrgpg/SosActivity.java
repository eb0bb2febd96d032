/*
 * Reads an SOS phrase aloud through the speech queue when it opens, and asks in a dialog whether
 * to call 112. The call and cancel buttons use SosDialogClickListener with codes 0 and 1, and
 * dismissing the dialog goes to SosCancelListener.
 */
package it.evmedex.turnigrgpg;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import unnamed.SosCancelListener;
import unnamed.SosDialogClickListener;
import unnamed.SpeechManager;

public class SosActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        SpeechManager.getInstance(this).enqueue("S O S, 112, Numero Unico Emergenze", false);
        new AlertDialog.Builder(this).setTitle("SOS 112")
                .setMessage("Vuoi chiamare il 112 – Numero Unico Emergenze?")
                .setPositiveButton("CHIAMA 112", new SosDialogClickListener(this, 0)).setNegativeButton("Annulla", new SosDialogClickListener(this, 1))
                .setOnCancelListener(new SosCancelListener(this)).show();
    }
}
