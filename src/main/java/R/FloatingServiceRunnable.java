/*
 * Runs one of two service updates when invoked: mode 0 removes the bubble, and any other mode
 * records that screen sharing has ended.
 */
package R;

public final class FloatingServiceRunnable implements java.lang.Runnable {
    public final int mode;
    public final com.galratro.app.ArtinFloatingService service;

    public FloatingServiceRunnable(com.galratro.app.ArtinFloatingService service, int i) {
        this.mode = i;
        this.service = service;
    }

    @Override
    public final void run() {
        com.galratro.app.ArtinFloatingService this$0 = this.service;
        switch (this.mode) {
            case 0:
                int i = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                this$0.removeBubble();
                return;
            default:
                // screen sharing has ended
                this$0.screenShareActive = false;
                // After the projection is cleared, the notification is rebuilt with the current
                // voice-active flag and false as its second argument, and the controls are
                // refreshed.
                this$0.mediaProjection = null;
                LiveVoiceSession voiceEngine = this$0.voiceEngine;
                if (voiceEngine == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                }
                this$0.updateNotification(voiceEngine.active.get(), false);
                this$0.refreshControls();
                return;
        }
    }
}
