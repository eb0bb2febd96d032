package unnamed;

import android.content.DialogInterface;

import it.evmedex.turnigrgpg.SosActivity;

/**
 * Closes the SOS activity when its dialog is cancelled.
 */
public final class SosCancelListener implements DialogInterface.OnCancelListener {
    public final SosActivity activity;

    public SosCancelListener(SosActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Back or an outside touch ends the SOS screen instead of leaving it open without its
        // dialog.
        activity.finish();
    }
}
