package unnamed;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the download progress of the update: the bar turns determinate at pct and the label gives
 * the megabytes read.
 */
public final class ProgressUpdate implements Runnable {
    public final ProgressBar bar;
    public final int pct;
    public final TextView label;
    public final long read;
    public final long total;

    public ProgressUpdate(ProgressBar bar, int pct, TextView label, long read, long total) {
        this.bar = bar;
        this.pct = pct;
        this.label = label;
        this.read = read;
        this.total = total;
    }

    @Override
    public final void run() {
        bar.setIndeterminate(false);
        bar.setProgress(pct);
        // 1048576 = 1024 * 1024 bytes per MB.
        label.setText(String.format(Locale.ITALY, "Download in corso\u2026 %d%% (%.1f di %.1f MB)",
                pct, read / 1048576.0, total / 1048576.0));
    }
}
