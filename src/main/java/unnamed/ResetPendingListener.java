/*
 * Dialog click listener that clears the shared UpdateChecker.pendingUrl field, whichever button
 * was pressed.
 */
package unnamed;

import android.content.DialogInterface;

public final class ResetPendingListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface d, int w) {
        UpdateChecker.pendingUrl = null;
    }
}
