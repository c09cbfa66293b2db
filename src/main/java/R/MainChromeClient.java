/*
 * MainActivity's WebChromeClient: the page's file chooser (through fileChooserLauncher, with a
 * camera capture offered when the page asks for one), its microphone/camera requests (VoiceTask
 * kind 5), fullscreen video in fullscreenContainer, and new windows, which get a throwaway WebView
 * that hands its first link on (MainWebViewClient kind 1).
 */
package R;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galratro.app.MainActivity;

import app.voice.VoiceTask;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still open is answered as cancelled before the new one takes its place.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        activity.cameraImageUri = null;
        Intent content = params.createIntent();
        content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        Intent chooser = Intent.createChooser(content, null);
        if (params.isCaptureEnabled()) {
            // The MediaStore entry gives the camera a content Uri to write the photo to.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "capture-" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            activity.cameraImageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        activity.fileChooserLauncher.launch(chooser);
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new VoiceTask(request, 5, activity));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.fullscreenContainer.addView(view);
        activity.fullscreenContainer.setVisibility(View.VISIBLE);
        activity.webView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        MainActivity.exitFullscreen(activity);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView window = new WebView(activity);
        window.setWebViewClient(new MainWebViewClient(activity, 1));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
        return true;
    }
}
