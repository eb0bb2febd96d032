package unnamed;

import android.media.MediaPlayer;

import it.evmedex.turnigrgpg.SplashActivity;

public final class SplashErrorListener implements MediaPlayer.OnErrorListener {
    public final SplashActivity activity;

    /** Costruisce il listener ancorando l'activity a cui reagire. */
    public SplashErrorListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A video that cannot play ends the splash; true marks the error as handled.
        activity.openMainActivity();
        return true;
    }
}
