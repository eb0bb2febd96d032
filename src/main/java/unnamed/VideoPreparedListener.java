package unnamed;

import android.media.MediaPlayer;

import it.evmedex.turnigrgpg.SplashActivity;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final SplashActivity activity;

    /** Costruisce il listener ancorando l'activity a cui reagire. */
    public VideoPreparedListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepareAsync has finished, so playback can start.
        mp.start();
    }
}
