/*
 * Runnable whose mode picks the UI action: mode 0 shows a simple dialog with the stored title and
 * message, and any other value passes them to MainActivity.showVersionDisabled.
 */
package unnamed;

import android.app.AlertDialog;

import it.evmedex.turnigrgpg.MainActivity;

public final class DialogTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String title;
    public final String message;
    public DialogTask(MainActivity activity, String title, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity a = activity;
        final String t = title;
        final String m = message;
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(a)
            .setTitle(t)
            .setMessage(m)
            .setPositiveButton("OK", null)
            .show();
        return;
            }

            default: {
                activity.showVersionDisabled(title, message);
            }
        }
    }
}
