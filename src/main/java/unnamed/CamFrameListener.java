/*
 * Counts every frame that reaches the camera's ImageReader and, only while the service's mode is
 * "radar", passes the newest frame to the service for analysis.
 */
package unnamed;

import android.media.Image;
import android.media.ImageReader;

import it.evmedex.turnigrgpg.CamWatchService;

/** Riceve ogni frame dall'ImageReader; l'Image viene sempre chiusa. */
public final class CamFrameListener implements ImageReader.OnImageAvailableListener {
  public final CamWatchService service;

  public CamFrameListener(CamWatchService service) {
    this.service = service;
  }

  @Override
  public final void onImageAvailable(ImageReader reader) {
    CamWatchService self = this.service;

    // In modalità radar analizza solo l'ultimo frame disponibile
    Image img = null;
    try {
        // acquireLatestImage drops older queued frames, so analysis always sees the newest one.
        // Closing in finally returns the buffer to the reader, which stalls once its image limit
        // is reached.
        img = reader.acquireLatestImage();
        if (img == null) return;
        self.frameCount++;
        if ("radar".equals(CamWatchService.mode)) {
            self.analyzeFrame(img);
        }
    } catch (Exception ignored) {
    } finally {
        if (img != null) try { img.close(); } catch (Exception ignored) {}
    }

  }
}
