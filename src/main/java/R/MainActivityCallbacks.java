/*
 * Routes activity results and one launcher function back into MainActivity. onActivityResult
 * switches on kind: 0 turns a file-chooser result into the Uri array that the WebView's pending
 * file callback waits for, and 1 grants or denies a pending WebView media request from runtime
 * permission results. Kind 2 closes the overlay prompt, 3 turns on the floating icon once overlay permission
 * exists, and any other value installs a downloaded update APK. invoke(Object) hands an Intent to the
 * activity's settings launcher. Each case clears the pending activity field it uses before acting,
 * so a late or repeated result cannot reach the same request twice.
 */
package R;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.galratro.app.MainActivity;

import app.activityresult.ActivityResult;
import app.activityresult.ActivityResultHandler;
import common.IoUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import update.AppState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Activity result callbacks and the settings launcher function of MainActivity;
 * {@code kind} selects the body that runs.
 */
public final class MainActivityCallbacks implements ActivityResultHandler, Function1 {
    public final MainActivity activity;
    public final int kind;

    /** {@code kind} selects which callback body runs. */
    public MainActivityCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object item) {
        switch (kind) {
            case 0: {
                ActivityResult result = (ActivityResult) item;
                Intrinsics.checkNotNullParameter(result, "result");
                ValueCallback<Uri[]> callback = activity.filePathCallback;
                // A WebView file chooser needs exactly one onReceiveValue call per request, so the
                // field is cleared before delivery.
                activity.filePathCallback = null;
                if (callback != null) {
                    Uri[] uris = null;
                    // Any other code leaves uris null, which tells the WebView the chooser was
                    // cancelled.
                    if (result.resultCode == Activity.RESULT_OK) {
                        ArrayList uriList = new ArrayList();
                        Intent data = result.data;
                        ClipData clipData = data != null ? data.getClipData() : null;
                        // Multiple selections arrive as ClipData items and a single pick arrives
                        // in getData(); null URIs are skipped either way.
                        if (clipData != null) {
                            int itemCount = clipData.getItemCount();
                            for (int i = 0; i < itemCount; i++) {
                                ClipData.Item clipItem = clipData.getItemAt(i);
                                Uri uri = clipItem != null ? clipItem.getUri() : null;
                                if (uri != null) {
                                    uriList.add(uri);
                                }
                            }
                        } else if (data != null) {
                            Uri dataUri = data.getData();
                            if (dataUri != null) {
                                uriList.add(dataUri);
                            }
                        }
                        // A camera capture can return no data, so the activity's cameraImageUri is
                        // used only when nothing else came back.
                        if (uriList.isEmpty() && activity.cameraImageUri != null) {
                            uriList.add(activity.cameraImageUri);
                        }
                        // An empty list gives null rather than an empty array, which the WebView
                        // also treats as a cancel.
                        if (!uriList.isEmpty()) {
                            uris = (Uri[]) uriList.toArray(new Uri[0]);
                        }
                    }
                    callback.onReceiveValue(uris);
                    // cameraImageUri is cleared only when a callback was waiting.
                    activity.cameraImageUri = null;
                }
                break;
            }
            case 1: {
                Map grants = (Map) item;
                Intrinsics.checkNotNullParameter(grants, "grants");
                PermissionRequest pending = activity.pendingPermissionRequest;
                // Cleared before use, like filePathCallback, so the request is answered only once.
                activity.pendingPermissionRequest = null;
                if (pending != null) {
                    ArrayList granted = new ArrayList();
                    for (String resource : pending.getResources()) {
                        if (Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
                            // Each capture resource is kept if its permission maps to TRUE in
                            // grants, or if the permission is already held.
                            if (Intrinsics.areEqual(grants.get("android.permission.RECORD_AUDIO"), Boolean.TRUE) || activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                                granted.add(resource);
                            }
                        } else if (Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                            if (Intrinsics.areEqual(grants.get("android.permission.CAMERA"), Boolean.TRUE) || activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                                granted.add(resource);
                            }
                        } else {
                            // Resource types other than audio and video capture are granted
                            // without any permission check.
                            Intrinsics.checkNotNull(resource);
                            granted.add(resource);
                        }
                    }
                    // Example: a request for audio and video with only the camera allowed grants
                    // just VIDEO_CAPTURE; the request is denied and a long toast shown only when
                    // nothing is allowed.
                    if (!granted.isEmpty()) {
                        pending.grant((String[]) granted.toArray(new String[0]));
                    } else {
                        pending.deny();
                        Toast.makeText(activity, "\u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0645\u06a9\u0627\u0644\u0645\u0647 \u0635\u0648\u062a\u06cc \u06cc\u0627 \u062f\u0648\u0631\u0628\u06cc\u0646\u060c \u0644\u0637\u0641\u0627\u064b \u0645\u062c\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 2: {
                ((Boolean) item).booleanValue();
                // The boolean result is ignored, so the prompt closes whether or not anything was
                // granted.
                activity.showOverlayPrompt(false);
                break;
            }
            case 3: {
                ActivityResult result = (ActivityResult) item;
                Intrinsics.checkNotNullParameter(result, "it");
                activity.getClass();
                // The result code is not checked; overlay permission is read directly, and if it
                // is still missing nothing happens.
                if (Settings.canDrawOverlays(activity)) {
                    SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
                    Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                    // floating_enabled is saved in the same preferences file that holds the auth
                    // token, before the service starts.
                    prefs.edit().putBoolean("floating_enabled", true).apply();
                    IoUtils.startFloatingService(activity);
                    Toast.makeText(activity, "\u0622\u06cc\u06a9\u0648\u0646 \u0633\u0631\u06cc\u0639 \u06a9\u0646\u0627\u0631 \u0635\u0641\u062d\u0647 \u0641\u0639\u0627\u0644 \u0634\u062f", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                ActivityResult result = (ActivityResult) item;
                Intrinsics.checkNotNullParameter(result, "it");
                AppState updater = activity.autoUpdater;
                if (updater == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("autoUpdater");
                    throw null;
                }
                File file = updater.apkFile;
                if (file != null && file.exists()) {
                    // From API 26 installing needs permission to install unknown apps; without it
                    // a toast is shown and apkFile is kept, so a later result can still install
                    // it.
                    if (Build.VERSION.SDK_INT >= 26 && !updater.activity.getPackageManager().canRequestPackageInstalls()) {
                        Toast.makeText(updater.activity, "\u0628\u0631\u0627\u06cc \u0646\u0635\u0628 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc\u060c \u0645\u062c\u0648\u0632 \u00ab\u0646\u0635\u0628 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u0646\u0628\u0639\u00bb \u0644\u0627\u0632\u0645 \u0627\u0633\u062a.", Toast.LENGTH_LONG).show();
                        break;
                    } else {
                        // apkFile is cleared before install, so a repeated result cannot install
                        // the same file twice.
                        updater.apkFile = null;
                        updater.install(file);
                    }
                }
                break;
            }
        }
    }

    @Override
    public Object invoke(Object item) {
        Intent intent = (Intent) item;
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Launches nothing itself: it passes the intent to settingsLauncher.launch and returns
        // Unit as the function result.
        this.activity.settingsLauncher.launch(intent);
        return Unit.INSTANCE;
    }
}
