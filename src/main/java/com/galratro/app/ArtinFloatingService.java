/*
 * The floating orb over other apps: a foreground service that shows the orb window (floating_dock,
 * drawn by LiquidGlassDockLayout) at the side and height saved in orb_edge_right / orb_y_ratio, its
 * dock panel, the status bubble beside the orb and the foreground notification. It owns the live
 * voice session and the screen share (a MediaProjection whose frames go to the session about once a
 * second); FloatingPermissionActivity hands it the screen-capture grant and the microphone go-ahead
 * through start intents with ACTION_SCREEN_SHARE and ACTION_LIVE_VOICE.
 */
package com.galratro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import R.BackgroundTask2;
import R.DockDragTouchListener;
import R.FloatingServiceClickListener;
import R.FloatingServiceRunnable;
import R.FloatingServiceTouchListener;
import R.InvalidateUpdateListener;
import R.LiveState;
import R.LiveVoiceSession;
import R.VoiceSessionRunnable;
import app.voice.VoiceTask;
import common.IoUtils;

import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import java.io.ByteArrayOutputStream;

/**
 * All code here runs on the main thread except the voice threads it starts. Every window (orb
 * dock, bubble, overlay) is added through windowManager, so removeWindows must run before the
 * service goes away.
 */
public final class ArtinFloatingService extends Service {
    public static final String ACTION_SCREEN_SHARE = "com.galratro.app.action.SCREEN_SHARE";
    public static final String ACTION_LIVE_VOICE = "com.galratro.app.action.LIVE_VOICE";
    /**
     * TYPE_APPLICATION_OVERLAY is required from API 26; older versions use TYPE_PHONE. Both the
     * dock and the bubble use it.
     */
    static final int OVERLAY_TYPE = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    public WindowManager windowManager;
    /**
     * Carries the bubble hide timer, the projection stop callback, screen frames and the orb pulse
     * updates.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LiquidGlassDockLayout dockLayout;
    public WindowManager.LayoutParams dockParams;
    public View orbIcon;
    public LinearLayout actionRow;
    public View overlayView;
    public boolean dockVisible;
    public LiveVoiceSession voiceEngine;
    public LiveState voiceState = LiveState.IDLE;
    public boolean screenShareActive;
    /**
     * When true, a granted screen share also starts the voice session (see startProjection).
     */
    public boolean screenShareWithoutVoice;
    public MediaProjection mediaProjection;
    TextView voiceButton, muteButton, shareButton, bubble;
    View liveGlow;
    WindowManager.LayoutParams bubbleParams;
    /**
     * A single instance, so removeCallbacks can cancel whatever hide is still pending before a new
     * bubble is shown.
     */
    final FloatingServiceRunnable bubbleHide = new FloatingServiceRunnable(this, 0);
    VirtualDisplay virtualDisplay;
    ImageReader imageReader;
    /**
     * Uptime in milliseconds of the last frame sent. It starts at 0, so the first frame after
     * setup always passes the one-second check.
     */
    long lastFrameAt;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Created before refreshControls runs, since refreshControls reads its active and muted
        // flags.
        voiceEngine = new LiveVoiceSession(this);
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("artin_floating", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Goes into the foreground at once, before any window is built, with no voice or sharing
        // type.
        updateNotification(false, false);
        dockLayout = (LiquidGlassDockLayout) LayoutInflater.from(this).inflate(R.layout.floating_dock, null);
        orbIcon = dockLayout.findViewById(R.id.orb_aiguru);
        liveGlow = dockLayout.findViewById(R.id.orb_aiguru_live_glow);
        actionRow = dockLayout.findViewById(R.id.actionRow);
        voiceButton = dockLayout.findViewById(R.id.dockVoice);
        muteButton = dockLayout.findViewById(R.id.dockMute);
        shareButton = dockLayout.findViewById(R.id.dockShare);
        dockLayout.findViewById(R.id.dockOpenApp).setOnClickListener(new FloatingServiceClickListener(this, 2));
        muteButton.setOnClickListener(new FloatingServiceClickListener(this, 0));
        shareButton.setOnClickListener(new FloatingServiceClickListener(this, 1));
        voiceButton.setOnClickListener(new FloatingServiceClickListener(this, 6));
        dockLayout.setOnTouchListener(new FloatingServiceTouchListener(this, 0));
        // not focusable, told of outside touches, free to overhang the screen edge by a few dp
        dockParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, OVERLAY_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        dockParams.gravity = Gravity.TOP | Gravity.START;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SharedPreferences prefs = IoUtils.getPrefs(this);
        int orbWidth = dpToPx(74f);
        // Right edge: with density 2 and width 1080, orbWidth = 148 and dpToPx(2) = 4, so x = 1080
        // - 148 + 4 = 936 and the orb overhangs the edge by 4px. Left edge: x = -4.
        dockParams.x = prefs.getBoolean("orb_edge_right", true) ? metrics.widthPixels - orbWidth + dpToPx(2f) : -dpToPx(2f);
        // Default ratio 0.35 on a 2340px-high screen gives y = 819.
        dockParams.y = (int) (prefs.getFloat("orb_y_ratio", 0.35f) * metrics.heightPixels);
        Ref.BooleanRef dragged = new Ref.BooleanRef();
        Ref.BooleanRef handled = new Ref.BooleanRef();
        // The Ref holders are shared mutable state between the listener and the BackgroundTask2 it
        // is given; the scaled touch slop is passed in as well.
        orbIcon.setOnTouchListener(new DockDragTouchListener(new Ref.FloatRef(), new Ref.FloatRef(), new Ref.IntRef(), dockParams,
                new Ref.IntRef(), dragged, handled, dockLayout, this, new BackgroundTask2(dragged, handled, this, 1),
                ViewConfiguration.get(this).getScaledTouchSlop(), orbWidth));
        refreshControls();
        // Added only after its params and listeners are set, so the first layout already uses the
        // saved position.
        windowManager.addView(dockLayout, dockParams);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the intent can be null; the service then only restores the
        // orb created in onCreate.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_SCREEN_SHARE.equals(action)) {
            // A missing result_code falls back to 0.
            startProjection(intent.getIntExtra("result_code", 0), intent.getParcelableExtra("data"));
        } else if (ACTION_LIVE_VOICE.equals(action)) {
            startLiveVoice();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Windows come off first and the projection is released next. Stopping an active voice
        // session goes to its own thread so onDestroy does not wait for it.
        removeWindows();
        stopProjection();
        if (voiceEngine.active.get()) {
            new Thread(new VoiceSessionRunnable(voiceEngine, 4), "ArtinLiveVoiceStop").start();
        }
        super.onDestroy();
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // A single 18 ms pulse; before API 26 the plain duration overload is used.
            vibrator.vibrate(VibrationEffect.createOneShot(18L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(18L);
        }
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel: 74dp at density 2.75 is 203.5 + 0.5 = 204px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void hideDockPanel() {
        dockVisible = false;
        // Fades out and rises 8dp over 160 ms, invalidating the dock on every frame; the end
        // action runs once the animation finishes.
        actionRow.animate().alpha(0f).translationY(-dpToPx(8f)).setDuration(160L)
                .setUpdateListener(new InvalidateUpdateListener(dockLayout, 0))
                .withEndAction(new BackgroundTask2(this, actionRow, dockLayout, 2)).start();
    }

    public void removeOverlayView() {
        removeWindow(overlayView);
        // Set to null so that later removals skip it.
        overlayView = null;
    }

    /** Puts the bubble beside the orb, on the side facing the screen centre. */
    public void updateBubblePosition() {
        if (bubble == null) {
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        // dpToPx(37) is half the 74dp orb, so this compares the orb's centre with the screen
        // middle. Example: width 1080, density 2, x 936 gives 1010 >= 540, so the orb is on the
        // right.
        boolean orbRight = dockParams.x + dpToPx(37f) >= width / 2;
        bubbleParams.gravity = orbRight ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;
        // With END gravity, x counts from the right edge: 1080 - 936 + 8 = 152, which puts the
        // bubble 8px left of the orb. On the left side, 78dp is the 74dp orb plus a 4dp gap.
        bubbleParams.x = orbRight ? width - dockParams.x + dpToPx(4f) : dockParams.x + dpToPx(78f);
        bubbleParams.y = dockParams.y + dpToPx(16f);
        // A bubble that is not yet attached gets only its params here; showBubble adds it
        // afterwards.
        if (bubble.getParent() != null) {
            windowManager.updateViewLayout(bubble, bubbleParams);
        }
    }

    public void refreshControls() {
        boolean live = voiceEngine.active.get();
        boolean muted = voiceEngine.muted.get();
        // Three labels: one when idle, one while CONNECTING, and one for every other live state.
        // The colour follows a similar split, with SPEAKING getting its own.
        voiceButton.setText(!live ? "ویس چت" : voiceState == LiveState.CONNECTING ? "در حال اتصال" : "پایان ویس");
        voiceButton.setBackgroundColor(!live ? 0xFF2563EB : voiceState == LiveState.SPEAKING ? 0xFF7C3AED : 0xFFDC2626);
        muteButton.setText(muted ? "میکروفن قطع" : "میکروفن");
        muteButton.setBackgroundColor(muted ? 0xFFD97706 : 0xFF334155);
        shareButton.setText(screenShareActive ? "توقف اشتراک" : "اشتراک صفحه");
        shareButton.setBackgroundColor(screenShareActive ? 0xFF059669 : 0xFF334155);
        dockLayout.setLiveActive(live);
        // The glow view is shown only while a session is active.
        liveGlow.setVisibility(live ? View.VISIBLE : View.GONE);
    }

    /** Shows text beside the orb; a tap opens the app when asked; hideAfterMs 0 keeps it up. */
    public void showBubble(String text, boolean openAppOnTap, long hideAfterMs) {
        // Cancels an earlier timer so that it cannot hide the new text too early.
        mainHandler.removeCallbacks(bubbleHide);
        if (bubble == null) {
            // Built lazily. removeBubble sets it to null, so the next call builds a fresh view.
            bubble = new TextView(this);
            bubble.setTextColor(0xFFF8FAFC);
            bubble.setTextSize(13f);
            bubble.setBackgroundColor(0xE60F172A);
            bubble.setMaxWidth(dpToPx(220f));
            bubble.setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f));
            bubbleParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    OVERLAY_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        bubble.setText(text);
        // A null listener leaves the bubble with nothing to open.
        bubble.setOnClickListener(openAppOnTap ? new FloatingServiceClickListener(this, 3) : null);
        // a bubble that opens nothing lets touches through to the app below
        bubbleParams.flags = openAppOnTap ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        updateBubblePosition();
        // Added only once; later calls update the text and position in place.
        if (bubble.getParent() == null) {
            windowManager.addView(bubble, bubbleParams);
        }
        // A zero or negative delay keeps the bubble up until removeBubble.
        if (hideAfterMs > 0) {
            mainHandler.postDelayed(bubbleHide, hideAfterMs);
        }
    }

    public void removeBubble() {
        mainHandler.removeCallbacks(bubbleHide);
        removeWindow(bubble);
        bubble = null;
    }

    public void updateNotification(boolean voiceActive, boolean sharing) {
        // The channel-aware builder is needed from API 26, where the channel is created in
        // onCreate.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "artin_floating") : new Notification.Builder(this);
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name))
                .setContentText(voiceActive ? (sharing ? "ویس چت و اشتراک صفحه فعال است" : "ویس چت فعال است")
                        : sharing ? "اشتراک صفحه فعال است" : "آیکون شناور فعال است")
                .setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= 29) {
            // Sharing plus voice on API 30+ gives MEDIA_PROJECTION | MICROPHONE. On API 29 voice
            // alone gives 0, because the microphone type needs API 30. Every call reuses id 1, so
            // the notification is replaced.
            startForeground(1, notification, (sharing ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0)
                    | (voiceActive && Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
        } else {
            startForeground(1, notification);
        }
    }

    public void stopProjection() {
        if (virtualDisplay != null) {
            // The virtual display is released before the reader whose surface it draws into is
            // closed.
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // The field is cleared before stop() so that the onStop callback, which calls this method
        // again, finds it null and does not stop the projection twice.
        MediaProjection projection = mediaProjection;
        mediaProjection = null;
        screenShareActive = false;
        if (projection != null) {
            projection.stop();
        }
    }

    /** level 0..100 from the live audio; 0 brings the orb back to rest. */
    public void applyVoicePulse(int level) {
        // level 100 gives 1.09, level 50 gives 1.045 and level 0 gives 1.0; a level of 150 is
        // clamped to 100.
        float scale = 1f + RangesKt.coerceIn(level, 0, 100) * 0.0009f;
        // Can be called from any thread; the view change itself runs on the main looper.
        mainHandler.post(() -> dockLayout.setOrbPulseScale(scale));
    }

    public void startLiveVoice() {
        // Only the caller that flips active from false to true goes on; a second call while a
        // session is live returns here.
        if (!voiceEngine.active.compareAndSet(false, true)) {
            return;
        }
        voiceEngine.setState(LiveState.CONNECTING, "در حال اتصال...");
        updateNotification(true, screenShareActive);
        refreshControls();
        // The connection runs on its own named thread, with the model name passed in.
        new Thread(new VoiceTask(voiceEngine, 3, "gemini-live-2.5-flash-preview"), "ArtinLiveVoiceConnect").start();
    }

    public void disableFloating() {
        // removeWindows runs here and again in onDestroy; removeWindow tolerates views that are
        // already gone.
        IoUtils.getPrefs(this).edit().putBoolean("floating_enabled", false).apply();
        removeWindows();
        stopSelf();
    }

    /** Keeps the screen-capture grant: the foreground type first, then the projection and its frames. */
    void startProjection(int resultCode, Intent data) {
        // The state and the foreground notification with the media-projection type are in place
        // before getMediaProjection is called.
        screenShareActive = true;
        updateNotification(voiceEngine.active.get(), true);
        mediaProjection = getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data);
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // stopped here or by the system: free the capture, then clear the state
                mediaProjection = null;
                stopProjection();
                mainHandler.post(new FloatingServiceRunnable(ArtinFloatingService.this, 1));
            }
        }, mainHandler);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Frames are half size: 1080x2340 becomes 540x1170. The reader holds at most 2 images.
        imageReader = ImageReader.newInstance(metrics.widthPixels / 2, metrics.heightPixels / 2, PixelFormat.RGBA_8888, 2);
        // The listener runs on the main handler, so sendFrame and lastFrameAt stay on the main
        // thread.
        imageReader.setOnImageAvailableListener(this::sendFrame, mainHandler);
        // AUTO_MIRROR makes the virtual display mirror the default screen into the reader's
        // surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("ArtinScreenShare", metrics.widthPixels / 2, metrics.heightPixels / 2,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        refreshControls();
        if (screenShareWithoutVoice) {
            startLiveVoice();
        }
    }

    /** Sends the newest screen frame to the live session as JPEG, at most once a second. */
    void sendFrame(ImageReader reader) {
        // acquireLatestImage drops older queued frames and returns null when none is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Frames that come within a second of the last one, or before the session setup is
        // complete, are dropped but still closed below.
        if (now - lastFrameAt >= 1000L && voiceEngine.setupComplete.get()) {
            lastFrameAt = now;
            Image.Plane plane = image.getPlanes()[0];
            // Rows can be padded: a rowStride of 2176 with a pixelStride of 4 gives a
            // 544-pixel-wide bitmap. The crop below trims it back to 540.
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight()).compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
            // Each frame goes out as one realtimeInput video message holding the base64 JPEG,
            // encoded at quality 60 with no line breaks.
            voiceEngine.enqueueMessage("{\"realtimeInput\":{\"video\":{\"data\":\"" + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
                    + "\",\"mimeType\":\"image/jpeg\"}}}");
        }
        // Every acquired image is closed; the reader would throw IllegalStateException once its 2
        // images were held.
        image.close();
    }

    void removeWindows() {
        removeBubble();
        removeOverlayView();
        // The dock is removed last, after the bubble and overlay windows.
        removeWindow(dockLayout);
    }

    void removeWindow(View view) {
        if (view != null) {
            try {
                // removeView throws when the view is not attached to this window manager.
                windowManager.removeView(view);
            } catch (Exception ignored) {
                // never added, or already gone
            }
        }
    }
}
