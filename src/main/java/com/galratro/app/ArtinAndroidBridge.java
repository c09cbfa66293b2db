/*
 * The page's ArtinAndroid object. Its @JavascriptInterface methods run on a WebView thread and
 * hop to the UI thread (toast, clipboard, share, keep-screen-on) or to the bridge's own executor
 * (downloads and base64 files saved to the public Downloads folder); the login setter stores the
 * token and session that the rest of the app reads from artin_ai_native_prefs.
 */
package com.galratro.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import R.BackgroundTask2;
import R.BridgeCallTask;
import R.BridgeTask;
import R.DockHideTask;

import common.IoUtils;

import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tied to one MainActivity. JavaScript calls arrive on a WebView thread rather than the UI thread,
 * so each method either answers at once (isOnline, setAuthToken) or hands its work to the
 * activity's UI thread or to the executor below.
 */
public final class ArtinAndroidBridge {
    public final MainActivity activity;
    /**
     * With one worker thread, downloads and base64 saves run one at a time, in the order the page
     * asked for them; shutdown() calls shutdownNow, which interrupts the running task and drops
     * any that are still queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ArtinAndroidBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showToast(String text) {
        // runOnUiThread runs the task at once if already on the UI thread and otherwise posts it,
        // so the page's call returns without waiting for the result.
        activity.runOnUiThread(new BridgeTask(this, text, 0));
    }

    @JavascriptInterface
    public void copyToClipboard(String text) {
        activity.runOnUiThread(new BridgeTask(this, text, 1));
    }

    @JavascriptInterface
    public void shareText(String text, String title) {
        // BackgroundTask2 takes the title before the text, the reverse of this method's own
        // parameter order.
        activity.runOnUiThread(new BackgroundTask2(this, title, text, 0));
    }

    @JavascriptInterface
    public void setKeepScreenOn(boolean on) {
        // Window flags belong to the activity's window, so the change is made on the UI thread.
        activity.runOnUiThread(new DockHideTask(on, this));
    }

    @JavascriptInterface
    public void downloadUrl(String url, String fileName, String token) {
        // The network fetch runs on neither the WebView thread nor the UI thread, and the page
        // gets no return value; success or failure is reported only by the message the task posts.
        executor.execute(new BridgeCallTask(this, url, fileName, token));
    }

    @JavascriptInterface
    public void saveBase64File(String base64, String fileName, String mimeType) {
        // Same class as in downloadUrl, but this is the constructor that takes the base64 string
        // before the bridge.
        executor.execute(new BridgeCallTask(base64, this, fileName, mimeType));
    }

    @JavascriptInterface
    public boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline. This runs on the JavaScript thread and answers synchronously.
        NetworkInfo info = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The web app's login: the token and session every native caller sends with its requests. */
    @JavascriptInterface
    public void setAuthToken(String token, String sessionId) {
        // apply() writes in the background. A null token or session removes that key, because
        // SharedPreferences treats putString with null as remove.
        IoUtils.getPrefs(activity).edit().putString("auth_token", token).putString("session_id", sessionId).apply();
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    public static void showToastStatic(ArtinAndroidBridge bridge, String text) {
        // Must run on a thread with a Looper; the bridge methods reach it through the UI thread.
        Toast.makeText(bridge.activity, text, Toast.LENGTH_SHORT).show();
    }

    public static void copyToClipboardStatic(ArtinAndroidBridge bridge, String text) {
        // The clip carries the fixed label "Artin". The confirmation toast is shown on the calling
        // thread, so this too expects the UI thread.
        bridge.activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Artin", text));
        showToastStatic(bridge, "متن کپی شد");
    }

    public static void shareTextStatic(ArtinAndroidBridge bridge, String text, String title) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, title);
        // createChooser shows the app picker every time, with title as its heading, even when a
        // default share target exists.
        bridge.activity.startActivity(Intent.createChooser(send, title));
    }

    public static void setKeepScreenOnStatic(boolean on, ArtinAndroidBridge bridge) {
        // The flag holds only while this window is visible; clearing it brings back the normal
        // screen timeout.
        if (on) {
            bridge.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            bridge.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Runs on the bridge's executor: fetches the file with the login and site cookie. */
    public static void downloadUrlStatic(ArtinAndroidBridge bridge, String url, String fileName, String token) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A null, empty or whitespace-only token sends no Authorization header at all.
            if (token != null && !StringsKt.isBlank(token)) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // The WebView's cookie for this one fixed origin is attached whatever host url points
            // to.
            String cookie = CookieManager.getInstance().getCookie("https://webapp.example");
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("User-Agent", IoUtils.getUserAgent(bridge.activity));
            try {
                // For an HTTP error status, HttpURLConnection.getInputStream throws, so nothing is
                // saved and the catch reports failure. getContentType may be null, and that null
                // is passed on as the MIME type.
                saveToDownloads(bridge, conn.getInputStream(), fileName, conn.getContentType());
            } finally {
                // Runs only after saveToDownloads has copied the stream and closed it.
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any failure, whether a bad URL, a network error or a storage error, posts the same
            // single failure message back to the UI thread.
            bridge.activity.runOnUiThread(new BridgeTask(bridge, "دانلود فایل انجام نشد", 0));
        }
    }

    /** Runs on the bridge's executor: the page's blob:/data: file, decoded. */
    public static void saveBase64FileStatic(ArtinAndroidBridge bridge, String base64, String fileName, String mimeType) {
        try {
            // The whole file is decoded into memory first. Malformed base64 makes decode throw
            // IllegalArgumentException, which the catch below turns into the failure message.
            saveToDownloads(bridge, new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)), fileName, mimeType);
        } catch (Exception e) {
            bridge.activity.runOnUiThread(new BridgeTask(bridge, "ذخیره فایل انجام نشد", 0));
        }
    }

    private static void saveToDownloads(ArtinAndroidBridge bridge, InputStream in, String fileName, String mimeType) throws Exception {
        OutputStream out;
        // From API 29 the file goes through a MediaStore Downloads entry. Older versions write
        // directly into the public Downloads directory.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = bridge.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            out = bridge.activity.getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The mkdirs result is ignored; when the directory already exists it simply returns
            // false.
            dir.mkdirs();
            // On this path an existing file with the same name is overwritten.
            out = new FileOutputStream(new File(dir, fileName));
        }
        // try-with-resources closes both streams even when the copy throws; the copy uses an
        // 8192-byte buffer.
        try (InputStream source = in; OutputStream sink = out) {
            ByteStreamsKt.copyTo(source, sink, 8192);
        }
        // The success message is posted only after both streams have closed.
        bridge.activity.runOnUiThread(new BridgeTask(bridge, "فایل در پوشه دانلودها ذخیره شد: " + fileName, 0));
    }
}
