/*
 * Multiplexes seven unrelated jobs on an action code, with target, second and third as untyped
 * slots that each branch casts for itself. It shares text through the bridge, opens compact
 * overlay controls beside the floating orb, collapses the dock panel, and updates the voice
 * bubble. It also packs shared content URIs into a JSON payload for the main activity and shows a
 * ProcessTextActivity answer or error. By default it sets up the emoji font provider on a given
 * executor.
 */
package R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratro.app.ArtinAndroidBridge;
import com.galratro.app.ArtinFloatingService;
import com.galratro.app.LiquidGlassDockLayout;
import com.galratro.app.MainActivity;
import com.galratro.app.ProcessTextActivity;
import com.galratro.app.R;

import app.voice.VoiceTask;
import compat.DockHolder;

import kotlin.Result;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.emoji2.text.LoaderCallback;
import androidx.emoji2.text.MetadataRepoLoaderCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask2 implements Runnable {
    public final int action;
    public final Object target;
    public final Object second;
    public final Object third;

    /**
     * This overload stores the string in second and the argument before it in third, the order
     * case 0 relies on when it passes second then third to shareTextStatic.
     */
    public BackgroundTask2(Object target, Object third, String second, int action) {
        this.action = action;
        this.target = target;
        this.third = third;
        this.second = second;
    }

    /**
     * Here second and third land in the fields of the same names, the layout the non-sharing
     * branches read.
     */
    public BackgroundTask2(Object target, Object second, Object third, int action) {
        this.action = action;
        this.target = target;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ArtinAndroidBridge.shareTextStatic((ArtinAndroidBridge) this.target, (String) this.second, (String) this.third);
                break;
            case 1: {
                // The compact controls open only while the flag in target is false; the flag in
                // second is then set, and the service vibrates, hides the dock panel and drops any
                // existing overlay before building the new one.
                if (!((Ref.BooleanRef) this.target).element) {
                    ((Ref.BooleanRef) this.second).element = true;
                    ArtinFloatingService service = (ArtinFloatingService) this.third;
                    service.vibrate();
                    service.hideDockPanel();
                    service.removeOverlayView();
                    WindowManager.LayoutParams dockParams = service.dockParams;
                    if (dockParams != null) {
                        DisplayMetrics displayMetrics = service.getResources().getDisplayMetrics();
                        int orbSize = service.dpToPx(74f);
                        // The orb centre is the dock's x plus half the 74 dp orb; e.g. x 900 with
                        // a 200 px orb gives 1000, past half of a 1080 px screen, so alignRight is
                        // true.
                        int orbCenterX = dockParams.x + (orbSize / 2);
                        // place the compact controls on the side of the orb facing the screen centre
                        boolean alignRight = orbCenterX >= displayMetrics.widthPixels / 2;
                        View root = LayoutInflater.from(service).inflate(R.layout.floating_compact_controls, null);
                        ((LinearLayout) root.findViewById(R.id.compactRecord)).setOnClickListener(new FloatingServiceClickListener(service, 4));
                        ((ImageButton) root.findViewById(R.id.compactClose)).setOnClickListener(new FloatingServiceClickListener(service, 5));
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                Build.VERSION.SDK_INT >= 26
                                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                PixelFormat.TRANSLUCENT);
                        params.gravity = alignRight ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;
                        // The two sides compute x differently: on the right it is screen width
                        // minus dock x plus a 2 dp gap, e.g. 1080 − 900 = 180 px plus the gap; on
                        // the left it starts just past the orb's right edge.
                        params.x = alignRight
                                ? (displayMetrics.widthPixels - dockParams.x) + service.dpToPx(2f)
                                : (dockParams.x + orbSize) + service.dpToPx(2f);
                        params.y = RangesKt.coerceIn(dockParams.y + service.dpToPx(14f), service.dpToPx(52f), displayMetrics.heightPixels - service.dpToPx(80f));
                        root.setOnTouchListener(new FloatingServiceTouchListener(service, 1));
                        // overlayView is set before addView so a failed add can reset it to null,
                        // leaving the service with no reference to a view that never reached the
                        // window.
                        service.overlayView = root;
                        try {
                            ViewManager windowManager = service.windowManager;
                            if (windowManager == null) {
                                // A missing windowManager throws
                                // UninitializedPropertyAccessException, which the surrounding
                                // catch also absorbs, so the overlay is simply not shown.
                                Intrinsics.throwUninitializedPropertyAccessException("windowManager");
                                throw null;
                            }
                            windowManager.addView(root, params);
                            break;
                        } catch (Exception ignored) {
                            service.overlayView = null;
                        }
                    }
                }
                break;
            }
            case 2:
                // Runs only while dockVisible is false; the panel is hidden, its vertical offset
                // reset to 0 and the dock layout redrawn.
                if (!((ArtinFloatingService) this.target).dockVisible) {
                    View panel = (LinearLayout) this.second;
                    panel.setVisibility(View.GONE);
                    panel.setTranslationY(0.0f);
                    ((LiquidGlassDockLayout) this.third).invalidate();
                }
                break;
            case 3: {
                LiveVoiceSession voiceEngine = (LiveVoiceSession) this.target;
                ArtinFloatingService service = voiceEngine.service;
                String detail = (String) this.second;
                LiveState state = (LiveState) this.third;
                // The new voice state is stored and the controls refreshed first; in IDLE the
                // bubble is removed only when no screen share is active, and any other state shows
                // the detail in the bubble, with a suffix added while sharing.
                service.voiceState = state;
                service.refreshControls();
                if (state == LiveState.IDLE) {
                    if (!service.screenShareActive) {
                        service.removeBubble();
                        break;
                    }
                } else {
                    if (service.screenShareActive) {
                        detail = detail.concat(" · صفحه فعال");
                    }
                    service.showBubble(detail, false, 0L);
                    break;
                }
                break;
            }
            case 4: {
                // Each URI is handled alone and any exception only skips that item; the MIME type
                // falls back to application/octet-stream when the resolver returns none.
                ArrayList<Uri> uris = (ArrayList<Uri>) this.target;
                JSONArray attachments = new JSONArray();
                long totalSize = 0L;
                for (Uri uri : uris) {
                    try {
                        MainActivity mainActivity = (MainActivity) this.third;
                        String mime = mainActivity.getContentResolver().getType(uri);
                        if (mime == null) {
                            mime = "application/octet-stream";
                        }
                        String name = "";
                        try {
                            // The display name comes from the first row's _display_name column; a
                            // null cursor, missing column, null value or query error leaves the
                            // name empty.
                            Cursor cursor = ((MainActivity) this.third).getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                            if (cursor != null) {
                                String displayName = "";
                                try {
                                    if (cursor.moveToFirst()) {
                                        int column = cursor.getColumnIndex("_display_name");
                                        if (column >= 0) {
                                            String value = cursor.getString(column);
                                            displayName = value == null ? "" : value;
                                        }
                                    }
                                } catch (Throwable cursorThrowable) {
                                    CloseableKt.closeFinally(cursor, cursorThrowable);
                                    throw cursorThrowable;
                                }
                                CloseableKt.closeFinally(cursor, null);
                                name = displayName;
                            }
                        } catch (Exception ignored) {
                        }
                        // When the name is blank, a time-based name is built whose
                        // extension follows contains checks on the MIME type in the order png, jpeg
                        // or jpg, webp, pdf, audio, and bin otherwise.
                        String safeName = StringsKt.isBlank(name)
                                ? "shared-" + System.currentTimeMillis() + "." + (StringsKt.contains(mime, "png", false)
                                ? "png"
                                : (StringsKt.contains(mime, "jpeg", false) || StringsKt.contains(mime, "jpg", false))
                                ? "jpg"
                                : StringsKt.contains(mime, "webp", false)
                                ? "webp"
                                : StringsKt.contains(mime, "pdf", false)
                                ? "pdf"
                                : StringsKt.contains(mime, "audio", false)
                                ? "mp3"
                                : "bin")
                                : name;
                        InputStream input = ((MainActivity) this.third).getContentResolver().openInputStream(uri);
                        if (input == null) {
                            // A stream the resolver cannot open skips the file without adding
                            // anything.
                            continue;
                        }
                        byte[] bytes;
                        try {
                            // The stream is closed on both paths through closeFinally, which
                            // receives the throwable when reading fails before it is rethrown.
                            // Reading stops once the file no longer fits in what is left of the
                            // 12 MiB, so a larger file is never held in memory whole.
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            for (int n; out.size() <= 12582912L - totalSize && (n = input.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                            }
                            bytes = out.toByteArray();
                        } catch (Throwable streamThrowable) {
                            CloseableKt.closeFinally(input, streamThrowable);
                            throw streamThrowable;
                        }
                        CloseableKt.closeFinally(input, null);
                        // skip empty files and files that would push the total past 12 MiB
                        if (bytes.length != 0 && totalSize + bytes.length <= 12582912L) {
                            totalSize += bytes.length;
                            JSONObject object = new JSONObject();
                            object.put("name", safeName);
                            object.put("mime", mime);
                            object.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                            attachments.put(object);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The payload is built even when every file was skipped, so the text still reaches
                // the activity with an empty files array.
                JSONObject payload = new JSONObject();
                try {
                    payload.put("text", (String) this.second);
                    payload.put("files", attachments);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                String payloadText = payload.toString();
                Intrinsics.checkNotNullExpressionValue(payloadText, "toString(...)");
                MainActivity mainActivity = (MainActivity) this.third;
                mainActivity.runOnUiThread(new VoiceTask(mainActivity, 4, payloadText));
                break;
            }
            case 5: {
                ProcessTextActivity processTextActivity = (ProcessTextActivity) this.target;
                // Nothing is touched once the activity is finishing or destroyed.
                if (processTextActivity.isFinishing() || processTextActivity.isDestroyed()) {
                    return;
                }
                // loadingBar, answerTextView and copyButton must be set before this runs; a null
                // one raises UninitializedPropertyAccessException naming the field.
                View loadingBar = processTextActivity.loadingBar;
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                    // Unless the result held in second is a Result.Failure, it is taken as the
                    // answer string, shown and made copyable; the failure's exception then decides
                    // the error path.
                    Object result = ((Ref.ObjectRef) this.second).element;
                    if (!(result instanceof Result.Failure)) {
                        processTextActivity.answer = (String) result;
                        TextView answerTextView = processTextActivity.answerTextView;
                        String answer = processTextActivity.answer;
                        if (answerTextView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("answerTextView");
                            throw null;
                        }
                        answerTextView.setText(answer);
                        View copyButton = processTextActivity.copyButton;
                        if (copyButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("copyButton");
                            throw null;
                        }
                        copyButton.setEnabled(true);
                    }
                    Throwable throwable = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    // On a throwable, any partial text already in the StringBuilder in third
                    // becomes the copyable answer; with none, the error's localized message is
                    // shown, or a fixed fallback text when the message is null.
                    if (throwable != null) {
                        if (((StringBuilder) this.third).length() > 0) {
                            processTextActivity.answer = ((StringBuilder) this.third).toString();
                            View copyButton = processTextActivity.copyButton;
                            if (copyButton == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("copyButton");
                                throw null;
                            }
                            copyButton.setEnabled(true);
                            break;
                        } else {
                            TextView answerTextView = processTextActivity.answerTextView;
                            if (answerTextView != null) {
                                String message = throwable.getLocalizedMessage();
                                answerTextView.setText(message == null ? "خطا در دریافت پاسخ" : message);
                                break;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("answerTextView");
                                throw null;
                            }
                        }
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("loadingBar");
                    throw null;
                }
                break;
            }
            default: {
                // Sets up the emoji font provider for the holder's context: the executor is
                // assigned inside a block synchronized on the loader's lock, and loading starts
                // with a callback built from the MetadataRepoLoaderCallback and the executor.
                DockHolder dockHolder = (DockHolder) this.target;
                MetadataRepoLoaderCallback callback = (MetadataRepoLoaderCallback) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                Objects.requireNonNull(dockHolder);
                try {
                    FontRequestEmojiCompatConfig emojiProvider = MetadataRepoLoaderCallback.loadEmojiProvider((Context) dockHolder.context);
                    if (emojiProvider != null) {
                        FontRequestMetadataLoader metadataLoader = emojiProvider.metadataLoader;
                        synchronized (metadataLoader.lock) {
                            metadataLoader.executor = threadPoolExecutor;
                        }
                        emojiProvider.metadataLoader.load(new LoaderCallback(callback, threadPoolExecutor));
                        break;
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                } catch (Throwable throwable) {
                    // Any failure, including a null provider, goes to onError and the executor is
                    // shut down, so no thread is kept for a load that never starts.
                    callback.onError(throwable);
                    threadPoolExecutor.shutdown();
                    break;
                }
            }
        }
    }
}
