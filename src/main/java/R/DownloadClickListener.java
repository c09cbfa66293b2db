/*
 * Starts an update APK download when the download button in the update dialog is pressed. It first
 * switches the dialog into a busy state: the button is disabled, and the status text and an
 * indeterminate bar are shown. It then gathers a user agent and any session cookie and empties the
 * updates cache folder. Finally it hands an ApkDownloadTask to the AppState executor, so the
 * transfer runs off the click thread.
 */
package R;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import common.IoUtils;

import com.galratro.app.MainActivity;

import update.AppState;

import java.io.File;

public final class DownloadClickListener implements View.OnClickListener {
    public final Button downloadButton;
    public final Button cancelButton;
    public final TextView statusText;
    public final ProgressBar progressBar;
    public final AppState appState;
    public final UpdateInfo updateInfo;
    public final AlertDialog dialog;

    public DownloadClickListener(Button downloadButton, Button cancelButton, TextView statusText, ProgressBar progressBar, AppState appState, UpdateInfo updateInfo, AlertDialog dialog) {
        this.downloadButton = downloadButton;
        this.cancelButton = cancelButton;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.appState = appState;
        this.updateInfo = updateInfo;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        UpdateInfo update = this.updateInfo;
        Button downloadButton = this.downloadButton;
        // Disabling the button before anything else stops a second tap from starting another
        // download into the same folder.
        downloadButton.setEnabled(false);
        downloadButton.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f...");
        this.cancelButton.setText("\u0644\u063a\u0648");
        TextView statusText = this.statusText;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("\u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644 \u0648 \u062f\u0631\u06cc\u0627\u0641\u062a \u0641\u0627\u06cc\u0644 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc...");
        ProgressBar progressBar = this.progressBar;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        AppState appState = this.appState;
        MainActivity activity = appState.activity;
        String userAgent = IoUtils.getUserAgent(activity);
        String sessionCookie = null;
        // Cookies stored for the APK URL are preferred, with a fixed site URL as fallback; any
        // exception leaves sessionCookie null and the download goes ahead without it.
        try {
            String cookie = CookieManager.getInstance().getCookie(update.apkUrl);
            sessionCookie = cookie != null ? cookie : CookieManager.getInstance().getCookie("https://assistant.example/");
        } catch (Exception ignored) {
        }
        // remove previously downloaded update files
        File updatesDir = new File(activity.getCacheDir(), "updates");
        // mkdirs creates the folder on first use; if it still does not exist listFiles returns
        // null, which the check covers, and otherwise every older file is deleted so only the new
        // APK remains.
        updatesDir.mkdirs();
        File[] oldFiles = updatesDir.listFiles();
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                oldFile.delete();
            }
        }
        // The name carries the version code, e.g. versionCode 42 gives artin-update-42.apk inside
        // cacheDir/updates.
        File destination = new File(updatesDir, "artin-update-" + update.versionCode + ".apk");
        ApkDownloadTask apkDownloadTask = new ApkDownloadTask(update, destination, userAgent, sessionCookie, appState, progressBar, statusText, downloadButton, dialog);
        appState.executor.execute(apkDownloadTask);
    }
}
