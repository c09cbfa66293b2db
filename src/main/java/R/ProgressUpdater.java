/*
 * Shows one download progress snapshot on a ProgressBar and a status TextView. All values are
 * fixed at construction, so each update is a new instance that run() applies once. A negative
 * progress switches the bar to indeterminate mode and shows only the downloaded size. Otherwise
 * the bar gets the percentage, and the text shows percent, downloaded and total megabytes.
 */
package R;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

public final class ProgressUpdater implements Runnable {
    /**
     * Percentage for the bar; any negative value makes run() take the indeterminate branch and
     * skip setProgress entirely.
     */
    public final int progress;
    public final ProgressBar progressBar;
    public final long downloadedBytes;
    public final long totalBytes;
    public final TextView statusText;

    public ProgressUpdater(int downloadProgress, ProgressBar progressBar, long downloadedBytes, long totalBytes, TextView statusText) {
        this.progress = downloadProgress;
        this.progressBar = progressBar;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        int downloadProgress = this.progress;
        ProgressBar progressBar = this.progressBar;
        long downloadedBytes = this.downloadedBytes;
        TextView statusText = this.statusText;
        if (downloadProgress < 0) {
            progressBar.setIndeterminate(true);
            // Locale.US keeps the decimal separator a dot whatever the device locale is.
            statusText.setText(String.format(Locale.US, "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f... %.2f MB", Arrays.copyOf(new Object[]{Double.valueOf(downloadedBytes / 1048576.0d)}, 1)));
            return;
        }
        // Bytes become MiB by dividing by 1048576; e.g. 5242880 total and 1048576 downloaded at
        // progress 20 give a text with 20%, 1.00 and 5.00.
        double totalMb = this.totalBytes / 1048576.0d;
        progressBar.setIndeterminate(false);
        progressBar.setProgress(downloadProgress);
        statusText.setText(String.format(Locale.US, "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f... %d%% (%.2f / %.2f MB)", Arrays.copyOf(new Object[]{Integer.valueOf(downloadProgress), Double.valueOf(downloadedBytes / 1048576.0d), Double.valueOf(totalMb)}, 3)));
    }
}
