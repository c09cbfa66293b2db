/*
 * Runs one of two service updates when invoked: mode 0 removes the bubble, and any other mode
 * records that screen sharing has ended.
 */
package R;

import com.galratro.app.ArtinFloatingService;

import kotlin.jvm.internal.Intrinsics;

public final class FloatingServiceRunnable implements Runnable {
    public final int mode;
    public final ArtinFloatingService service;

    public FloatingServiceRunnable(ArtinFloatingService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                service.removeBubble();
                return;
            default:
                // screen sharing has ended
                service.screenShareActive = false;
                // After the projection is cleared, the notification is rebuilt with the current
                // voice-active flag and false as its second argument, and the controls are
                // refreshed.
                service.mediaProjection = null;
                LiveVoiceSession voiceEngine = service.voiceEngine;
                if (voiceEngine == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                }
                service.updateNotification(voiceEngine.active.get(), false);
                service.refreshControls();
                return;
        }
    }
}
