// SKELETON
package com.galratro.app;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import R.LiveState;
import R.LiveVoiceSession;
public final class ArtinFloatingService extends Service {
    public static final int NO_FLAGS = 0;
    public WindowManager windowManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LiquidGlassDockLayout dockLayout;
    public WindowManager.LayoutParams dockParams;
    public View orbIcon;
    public LinearLayout actionRow;
    public View overlayView;
    public boolean dockVisible;
    public LiveVoiceSession voiceEngine;
    public LiveState voiceState;
    public boolean screenShareActive;
    public boolean screenShareWithoutVoice;
    public android.media.projection.MediaProjection mediaProjection;
    public IBinder onBind(Intent intent) { return null; }
    public void vibrate() { throw new UnsupportedOperationException("SKELETON"); }
    public int dpToPx(float dp) { throw new UnsupportedOperationException("SKELETON"); }
    public void hideDockPanel() { throw new UnsupportedOperationException("SKELETON"); }
    public void removeOverlayView() { throw new UnsupportedOperationException("SKELETON"); }
    public void updateBubblePosition() { throw new UnsupportedOperationException("SKELETON"); }
    public void refreshControls() { throw new UnsupportedOperationException("SKELETON"); }
    public void showBubble(String text, boolean openAppOnTap, long hideAfterMs) { throw new UnsupportedOperationException("SKELETON"); }
    public static void showBubble$default(ArtinFloatingService service, String text, boolean openAppOnTap, long hideAfterMs, int mask) { throw new UnsupportedOperationException("SKELETON"); }
    public void removeBubble() { throw new UnsupportedOperationException("SKELETON"); }
    public void updateNotification(boolean voiceActive, boolean sharing) { throw new UnsupportedOperationException("SKELETON"); }
    public void stopProjection() { throw new UnsupportedOperationException("SKELETON"); }
    public void applyVoicePulse(int level) { throw new UnsupportedOperationException("SKELETON"); }
    public void startLiveVoice() { throw new UnsupportedOperationException("SKELETON"); }
    public void disableFloating() { throw new UnsupportedOperationException("SKELETON"); }
}
