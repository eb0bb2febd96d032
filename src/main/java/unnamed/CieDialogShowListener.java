/*
 * Once the dialog is shown, attaches a PasswordConfirmListener to its positive button, handing it
 * the dialog, both input fields and the activity, so that listener decides whether the dialog
 * closes.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import it.evmedex.turnigrgpg.CieActivity;

public final class CieDialogShowListener implements DialogInterface.OnShowListener {
    public final CieActivity activity;
    public final AlertDialog dialog;
    public final EditText firstInput;
    public final EditText secondInput;

    /**
     * Parameters arrive as dialog, first input, second input, activity; swapping the two inputs
     * swaps them in PasswordConfirmListener too.
     */
    public CieDialogShowListener(AlertDialog d, EditText p, EditText p2, CieActivity activity) {
        this.activity = activity;
        this.dialog = d;
        this.firstInput = p;
        this.secondInput = p2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The positive button exists only after show(). Setting the listener on the
        // button directly bypasses AlertDialog's automatic dismiss.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new PasswordConfirmListener(this.dialog, this.firstInput, this.secondInput, this.activity));
    }
}
