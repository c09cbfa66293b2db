/*
 * Turns taps on the floating overlay's controls into service actions. One listener class serves
 * every button, and the mode number picks the branch. Each branch reads and writes state on the
 * shared ArtinFloatingService, mainly its LiveVoiceSession flags, screenShareActive and dock
 * visibility, then calls refreshControls or showBubble so the overlay shows the new state. Actions
 * that need sign-in first check for a non-blank auth_token in the artin_ai_native_prefs
 * preferences. Actions that need a system grant open FloatingPermissionActivity with a mode extra
 * instead of acting directly.
 */
package R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;

import com.galratro.app.ArtinFloatingService;
import com.galratro.app.FloatingPermissionActivity;
import com.galratro.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FloatingServiceClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 toggles mute, 1 toggles screen share, 2 and 3 open
     * MainActivity, 4 calls disableFloating, 5 calls removeOverlayView, and any other value
     * toggles live voice.
     */
    public final int mode;
    public final ArtinFloatingService service;

    public FloatingServiceClickListener(ArtinFloatingService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                service.vibrate();
                LiveVoiceSession voiceEngine = service.voiceEngine;
                // voiceEngine is a late-initialized property on the service; a tap that arrives
                // before it is set throws here instead of going on.
                if (voiceEngine == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                }
                // The mute flag is flipped by reading it, negating it and writing it back;
                // oldMuted then drives every later text choice, so true here means the microphone
                // is being turned back on.
                boolean oldMuted = voiceEngine.muted.get();
                boolean newMuted = !oldMuted;
                voiceEngine = service.voiceEngine;
                if (voiceEngine == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                }
                voiceEngine.muted.set(newMuted);
                // The engine state changes only when setup has finished and the assistant is not
                // speaking, so a mute toggle never overwrites a speaking state; for example,
                // oldMuted true gives LISTENING and false gives MUTED.
                if (voiceEngine.setupComplete.get()) {
                    if (!voiceEngine.speaking.get()) {
                        voiceEngine.setState(oldMuted ? LiveState.LISTENING : LiveState.MUTED, oldMuted ? "در حال گوش دادن..." : "میکروفن قطع است");
                    }
                }
                service.refreshControls();
                // The bubble depends on the session: with an active session it uses the session
                // status text and 0L, otherwise a confirmation text with a 1800 ms value, both
                // picked by the same oldMuted flag.
                voiceEngine = service.voiceEngine;
                if (voiceEngine == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                } else if (voiceEngine.active.get()) {
                    service.showBubble(oldMuted ? "در حال گوش دادن..." : "میکروفن قطع است", false, 0L);
                } else {
                    service.showBubble(oldMuted ? "میکروفن فعال" : "میکروفن روی حالت میوت", false, 1800L);
                }
                return;
            }
            case 1: {
                service.vibrate();
                // screenShareActive decides between stopping the current projection and asking for
                // a new one.
                if (service.screenShareActive) {
                    // Controls are refreshed right after stopping and before the bubble; the
                    // bubble call passes 0L while a voice session runs and 2000L otherwise.
                    service.stopProjection();
                    service.refreshControls();
                    LiveVoiceSession voiceEngine = service.voiceEngine;
                    if (voiceEngine == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                        throw null;
                    } else if (voiceEngine.active.get()) {
                        service.showBubble("اشتراک صفحه متوقف شد", false, 0L);
                    } else {
                        service.showBubble("اشتراک صفحه متوقف شد", false, 2000L);
                    }
                } else {
                    // A token that is null, empty or only whitespace counts as signed out; the
                    // trimmed text is tested with isBlank, and that branch shows a 5000 ms bubble
                    // with its boolean argument true instead of starting capture.
                    SharedPreferences prefs = service.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
                    Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                    String accessToken = prefs.getString("auth_token", "");
                    if (StringsKt.isBlank(StringsKt.trim(accessToken == null ? "" : accessToken).toString())) {
                        service.showBubble("ابتدا در اپ وارد حساب شوید (لمس کنید)", true, 5000L);
                    } else {
                        LiveVoiceSession voiceEngine = service.voiceEngine;
                        if (voiceEngine == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                            throw null;
                        }
                        // remember whether the share started without a running voice session
                        service.screenShareWithoutVoice = !voiceEngine.active.get();
                        // The dock is closed before FloatingPermissionActivity is launched in
                        // screen_share mode; projection is not started from this listener.
                        service.hideDockPanel();
                        Intent intent = new Intent(service, FloatingPermissionActivity.class);
                        intent.putExtra("mode", "screen_share");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        service.startActivity(intent);
                    }
                }
                return;
            }
            case 2: {
                // Modes 2 and 3 both close the dock and the overlay and then bring up
                // MainActivity; mode 3 also removes the bubble first.
                service.hideDockPanel();
                service.removeOverlayView();
                Intent intent = new Intent(service, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                service.startActivity(intent);
                return;
            }
            case 3: {
                service.removeBubble();
                service.hideDockPanel();
                service.removeOverlayView();
                Intent intent = new Intent(service, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                service.startActivity(intent);
                return;
            }
            case 4: {
                service.disableFloating();
                return;
            }
            case 5: {
                service.removeOverlayView();
                return;
            }
            default: {
                service.vibrate();
                // The default mode toggles live voice: an active engine is stopped, and an
                // inactive one is started only once sign-in and microphone permission are
                // confirmed.
                LiveVoiceSession voiceEngine = service.voiceEngine;
                if (voiceEngine == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                } else if (voiceEngine.active.get()) {
                    // Stopping voice always stops screen projection too, and projection is stopped
                    // first.
                    service.stopProjection();
                    voiceEngine = service.voiceEngine;
                    if (voiceEngine != null) {
                        // VoiceSessionRunnable with mode 4 runs on a new thread named
                        // ArtinLiveVoiceStop, so onClick returns without waiting for the stop; the
                        // notification, controls and bubble are updated at once, not after the
                        // thread finishes.
                        new Thread(new VoiceSessionRunnable(voiceEngine, 4), "ArtinLiveVoiceStop").start();
                        service.updateNotification(false, false);
                        service.refreshControls();
                        service.removeBubble();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                } else {
                    SharedPreferences prefs = service.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
                    Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                    String accessToken = prefs.getString("auth_token", "");
                    if (StringsKt.isBlank(StringsKt.trim(accessToken == null ? "" : accessToken).toString())) {
                        service.showBubble("ابتدا در اپ وارد حساب شوید (لمس کنید)", true, 5000L);
                    } else if (service.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        service.startLiveVoice();
                    } else {
                        Intent intent = new Intent(service, FloatingPermissionActivity.class);
                        intent.putExtra("mode", "mic_for_voice");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        service.startActivity(intent);
                    }
                }
                return;
            }
        }
    }
}
