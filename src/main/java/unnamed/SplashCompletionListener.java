/*
 * Ends the splash when the MediaPlayer finishes playing by calling openMainActivity on the held
 * activity; the player itself is not touched.
 */
package unnamed;

import android.media.MediaPlayer;

import it.evmedex.turnigrgpg.SplashActivity;

public final class SplashCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SplashActivity activity;

    /** Costruisce il listener ancorando l'activity a cui reagire. */
    public SplashCompletionListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.openMainActivity();
    }
}
