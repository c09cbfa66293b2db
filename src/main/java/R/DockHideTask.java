/*
 * Holds one of two deferred jobs, chosen by constructor. Action 0 applies a keep-screen-on value
 * through the bridge. Action 1 resets the floating service's voice pulse and, when its boolean is
 * true, also restores the orb scale, stops projection and refreshes the notification and controls.
 */
package R;

import com.galratro.app.ArtinAndroidBridge;
import com.galratro.app.ArtinFloatingService;
import com.galratro.app.LiquidGlassDockLayout;

public final class DockHideTask implements Runnable {
    public final int action;
    public final Object target;
    public final boolean flag;

    public DockHideTask(boolean keepOn, ArtinAndroidBridge bridge) {
        this.action = 0;
        this.flag = keepOn;
        this.target = bridge;
    }

    public DockHideTask(LiveVoiceSession voiceEngine, boolean projectionConsumed) {
        this.action = 1;
        this.target = voiceEngine;
        this.flag = projectionConsumed;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ArtinAndroidBridge.setKeepScreenOnStatic(this.flag, (ArtinAndroidBridge) this.target);
                return;
            default:
                LiveVoiceSession voiceEngine = (LiveVoiceSession) this.target;
                // The pulse reset to 0 always runs; the teardown below runs only when the flag
                // given as projectionConsumed is true, and a null dockLayout just skips the orb
                // reset.
                ArtinFloatingService service = voiceEngine.service;
                service.applyVoicePulse(0);
                if (this.flag) {
                    LiquidGlassDockLayout dockLayout = service.dockLayout;
                    if (dockLayout != null) {
                        dockLayout.setOrbPulseScale(1.0f);
                    }
                    service.stopProjection();
                    service.updateNotification(false, false);
                    service.refreshControls();
                    return;
                }
                return;
        }
    }
}
