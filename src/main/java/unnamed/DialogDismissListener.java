/*
 * On any dismissal, resets the shared UpdateChecker.updateDialogShown flag to false.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface d) {
        UpdateChecker.updateDialogShown = false;
    }
}
