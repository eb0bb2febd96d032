/*
 * Wraps a context that must be the SplashActivity and updates its status line with the result of
 * an update check.
 */
package unnamed;

import android.content.ContextWrapper;
import android.view.View;

import it.evmedex.turnigrgpg.SplashActivity;

public final class SplashStatusUpdater {

    public final ContextWrapper context;

    public SplashStatusUpdater(ContextWrapper context) {
        this.context = context;
    }

    /* Aggiorna la riga di stato dello splash: 0 app aggiornata, 1 nuova versione,
       2 nessuna connessione, altrimenti la riga viene nascosta. */
    public void showUpdateStatus(int status) {
        // The cast throws ClassCastException if the updater was built with any other context.
        SplashActivity activity = (SplashActivity) context;
        // Nothing changes once the activity has navigated or while the status view is missing;
        // otherwise the dots animation is cancelled first so it doesn't overwrite the final text.
        if (activity.navigated) return;
        if (activity.statusView == null) return;
        activity.handler.removeCallbacks(activity.dotsTask);
        if (status == 0) activity.statusView.setText("✓ App aggiornata");
        else if (status == 1) activity.statusView.setText("Nuova versione disponibile");
        else if (status == 2) activity.statusView.setText("Nessuna connessione");
        else activity.statusView.setVisibility(View.GONE);
    }
}
