/*
 * Forwards each video size report from the MediaPlayer to the splash activity's scaleVideo,
 * passing width and height in pixels unchanged; the player is not used.
 */
package unnamed;

import android.media.MediaPlayer;

import it.evmedex.turnigrgpg.SplashActivity;

public final class SplashVideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final SplashActivity activity;

    /** Costruisce il listener ancorando l'activity a cui reagire. */
    public SplashVideoSizeListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        activity.scaleVideo(width, height);
    }
}
