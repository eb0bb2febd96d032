package unnamed;

import android.webkit.DownloadListener;

import it.evmedex.turnigrgpg.MainActivity;

/**
 * WebView download listener: downloads are not handled directly, the user is told to use Share.
 */
public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // URL, type and size are all ignored. Nothing is fetched, and the user only gets a toast.
        activity.showToast("Usa il pulsante Condividi per salvare il file");
    }
}
