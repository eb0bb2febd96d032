/*
 * Checks both password fields when the dialog button is clicked. If they pass, it returns the
 * password to CieActivity's caller and closes the dialog and the activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import it.evmedex.turnigrgpg.CieActivity;

/** Validates the password and its confirmation, then returns the password as the activity result. */
public final class PasswordConfirmListener implements View.OnClickListener {
    public final CieActivity activity;
    public final EditText passwordField;
    public final EditText confirmField;
    public final AlertDialog dialog;

    public PasswordConfirmListener(AlertDialog dialog, EditText passwordField, EditText confirmField, CieActivity activity) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String p1 = passwordField.getText().toString();
        String p2 = confirmField.getText().toString();
        // A failed check sets an error on the relevant field and returns. Since dismiss is only
        // reached on success, the dialog stays open for correction.
        if (p1.length() < 4) { passwordField.setError("Almeno 4 caratteri"); return; }
        if (!p1.equals(p2))  { confirmField.setError("Le password non coincidono"); return; }
        // The password is carried in the result intent under the extra named p.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("p", p1));
        dialog.dismiss();
        activity.finish();
    }
}
