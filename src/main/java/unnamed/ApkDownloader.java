/*
 * Runs off the UI thread to download an APK over HTTP into outputFile, posting progress to the
 * activity's UI thread whenever the percentage changes. After the download, it checks that the
 * archive's package name matches the running app. On success it hands the file to a BackgroundTask
 * with code 3. Any failure, including a non-200 reply or a mismatched package, hands the exception
 * to a BackgroundTask with code 4 instead.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.evmedex.turnigrgpg.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an APK from {@code url} into {@code outputFile}, updating the
 * progress bar / text as bytes come in.
 */
public final class ApkDownloader implements Runnable {

    public final File outputFile;
    public final String url;
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final AlertDialog dialog;
    public ApkDownloader(File outputFile, String url, MainActivity activity,
                         ProgressBar progressBar, TextView progressText, AlertDialog dialog) {
        this.outputFile = outputFile;
        this.url = url;
        this.activity = activity;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Exception errore = null;
        try {
            // Removes any earlier download before the new one is written.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            // Appends a t query parameter holding the current time, joined with & when the URL
            // already has a query, so caches along the way return a fresh copy.
            HttpURLConnection c = (HttpURLConnection) new URL(url +
                    (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Il server ha risposto " + c.getResponseCode());
            }
            // The content length is -1 when the server does not send one, and then no progress is
            // posted.
            long total = c.getContentLengthLong();
            long letti = 0;
            try (InputStream is = c.getInputStream();
                 FileOutputStream fos = new FileOutputStream(outputFile)) {
                byte[] buf = new byte[65536];
                int n;
                int ultimaPct = -1;
                while ((n = is.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                    letti += n;
                    if (total > 0) {
                        // For example, 3,000,000 of 20,000,000 bytes gives 15. Only integer
                        // percentage changes reach the UI, so at most 101 updates are posted.
                        int pct = (int) (letti * 100 / total);
                        if (pct != ultimaPct) {
                            ultimaPct = pct;
                            final int fPct = pct;
                            final long fLetti = letti, fTot = total;
                            activity.runOnUiThread(new ProgressUpdate(progressBar, fPct, progressText, fLetti, fTot));
                        }
                    }
                }
            }
            // Verifica che sia davvero la nostra app prima di installare
            PackageInfo pi = activity.getPackageManager().getPackageArchiveInfo(
                    outputFile.getAbsolutePath(), 0);
            // A null result means the file could not be parsed as an APK.
            if (pi == null || !activity.getPackageName().equals(pi.packageName)) {
                throw new Exception("Il file scaricato non è valido");
            }
            activity.runOnUiThread(new BackgroundTask(dialog, activity, outputFile, 3));
            return;
        } catch (Exception ex) {
            errore = ex;
        }
        final Exception fErrore = errore;
        activity.runOnUiThread(new BackgroundTask(dialog, activity, fErrore, 4));
    }
}
