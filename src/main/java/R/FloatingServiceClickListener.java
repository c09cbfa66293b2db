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

public final class FloatingServiceClickListener implements android.view.View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 toggles mute, 1 toggles screen share, 2 and 3 open
     * MainActivity, 4 calls disableFloating, 5 calls removeOverlayView, and any other value
     * toggles live voice.
     */
    public final int mode;
    public final com.galratro.app.ArtinFloatingService service;

    public FloatingServiceClickListener(com.galratro.app.ArtinFloatingService service, int i) {
        this.mode = i;
        this.service = service;
    }

    @Override
    public final void onClick(android.view.View it) {
        switch (this.mode) {
            case 0: {
                int i = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                com.galratro.app.ArtinFloatingService this$0 = this.service;
                this$0.vibrate();
                LiveVoiceSession voiceEngine = this$0.voiceEngine;
                // voiceEngine is a late-initialized property on the service; a tap that arrives
                // before it is set throws here instead of going on.
                if (voiceEngine == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                }
                // The mute flag is flipped by reading it, negating it and writing it back;
                // oldMuted then drives every later text choice, so true here means the microphone
                // is being turned back on.
                boolean oldMuted = voiceEngine.muted.get();
                boolean newMuted = !oldMuted;
                LiveVoiceSession access$getVoiceEngine$p = this$0.voiceEngine;
                if (access$getVoiceEngine$p == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                }
                access$getVoiceEngine$p.muted.set(newMuted);
                // The engine state changes only when setup has finished and the assistant is not
                // speaking, so a mute toggle never overwrites a speaking state; for example,
                // oldMuted true gives LISTENING and false gives MUTED.
                if (access$getVoiceEngine$p.setupComplete.get()) {
                    if (!access$getVoiceEngine$p.speaking.get()) {
                        access$getVoiceEngine$p.setState(oldMuted ? LiveState.LISTENING : LiveState.MUTED, oldMuted ? "در حال گوش دادن..." : "میکروفن قطع است");
                    }
                }
                this$0.refreshControls();
                // The bubble depends on the session: with an active session it uses the session
                // status text and 0L, otherwise a confirmation text with a 1800 ms value, both
                // picked by the same oldMuted flag.
                LiveVoiceSession access$getVoiceEngine$p2 = this$0.voiceEngine;
                if (access$getVoiceEngine$p2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                } else if (access$getVoiceEngine$p2.active.get()) {
                    this$0.showBubble(oldMuted ? "در حال گوش دادن..." : "میکروفن قطع است", false, 0L);
                } else {
                    this$0.showBubble(oldMuted ? "میکروفن فعال" : "میکروفن روی حالت میوت", false, 1800L);
                }
                return;
            }
            case 1: {
                int i2 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                com.galratro.app.ArtinFloatingService this$02 = this.service;
                this$02.vibrate();
                // screenShareActive decides between stopping the current projection and asking for
                // a new one.
                if (this$02.screenShareActive) {
                    // Controls are refreshed right after stopping and before the bubble; the
                    // bubble call passes 0L while a voice session runs and 2000L otherwise.
                    this$02.stopProjection();
                    this$02.refreshControls();
                    LiveVoiceSession voiceEngine2 = this$02.voiceEngine;
                    if (voiceEngine2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                        throw null;
                    } else if (voiceEngine2.active.get()) {
                        this$02.showBubble("اشتراک صفحه متوقف شد", false, 0L);
                    } else {
                        this$02.showBubble("اشتراک صفحه متوقف شد", false, 2000L);
                    }
                } else {
                    // A token that is null, empty or only whitespace counts as signed out; the
                    // trimmed text is tested with isBlank, and that branch shows a 5000 ms bubble
                    // with its boolean argument true instead of starting capture.
                    android.content.SharedPreferences prefs = this$02.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", 0);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                    java.lang.String accessToken = prefs.getString("auth_token", "");
                    if (kotlin.text.StringsKt.isBlank(kotlin.text.StringsKt.trim(accessToken == null ? "" : accessToken).toString())) {
                        this$02.showBubble("ابتدا در اپ وارد حساب شوید (لمس کنید)", true, 5000L);
                    } else {
                        LiveVoiceSession voiceEngine3 = this$02.voiceEngine;
                        if (voiceEngine3 == null) {
                            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                            throw null;
                        }
                        // remember whether the share started without a running voice session
                        this$02.screenShareWithoutVoice = !voiceEngine3.active.get();
                        // The dock is closed before FloatingPermissionActivity is launched in
                        // screen_share mode; projection is not started from this listener.
                        this$02.hideDockPanel();
                        int flags = com.galratro.app.FloatingPermissionActivity.NO_FLAGS;
                        android.content.Intent intent = new android.content.Intent(this$02, com.galratro.app.FloatingPermissionActivity.class);
                        intent.putExtra("mode", "screen_share");
                        intent.addFlags(268500992);
                        this$02.startActivity(intent);
                    }
                }
                return;
            }
            case 2: {
                int i3 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                com.galratro.app.ArtinFloatingService this$03 = this.service;
                // Modes 2 and 3 both close the dock and the overlay and then bring up
                // MainActivity; mode 3 also removes the bubble first.
                this$03.hideDockPanel();
                this$03.removeOverlayView();
                android.content.Intent intent$iv$iv = new android.content.Intent(this$03, com.galratro.app.MainActivity.class);
                intent$iv$iv.addFlags(268566528);
                this$03.startActivity(intent$iv$iv);
                return;
            }
            case 3: {
                int i4 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                com.galratro.app.ArtinFloatingService this$04 = this.service;
                this$04.removeBubble();
                this$04.hideDockPanel();
                this$04.removeOverlayView();
                android.content.Intent intent$iv$iv2 = new android.content.Intent(this$04, com.galratro.app.MainActivity.class);
                intent$iv$iv2.addFlags(268566528);
                this$04.startActivity(intent$iv$iv2);
                return;
            }
            case 4: {
                int i5 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                com.galratro.app.ArtinFloatingService this$05 = this.service;
                this$05.disableFloating();
                return;
            }
            case 5: {
                int i6 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                com.galratro.app.ArtinFloatingService this$06 = this.service;
                this$06.removeOverlayView();
                return;
            }
            default: {
                int i7 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                com.galratro.app.ArtinFloatingService this$07 = this.service;
                this$07.vibrate();
                // The default mode toggles live voice: an active engine is stopped, and an
                // inactive one is started only once sign-in and microphone permission are
                // confirmed.
                LiveVoiceSession voiceEngine4 = this$07.voiceEngine;
                if (voiceEngine4 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                } else if (voiceEngine4.active.get()) {
                    // Stopping voice always stops screen projection too, and projection is stopped
                    // first.
                    this$07.stopProjection();
                    LiveVoiceSession access$getVoiceEngine$p3 = this$07.voiceEngine;
                    if (access$getVoiceEngine$p3 != null) {
                        // VoiceSessionRunnable with mode 4 runs on a new thread named
                        // ArtinLiveVoiceStop, so onClick returns without waiting for the stop; the
                        // notification, controls and bubble are updated at once, not after the
                        // thread finishes.
                        new java.lang.Thread(new VoiceSessionRunnable(access$getVoiceEngine$p3, 4), "ArtinLiveVoiceStop").start();
                        this$07.updateNotification(false, false);
                        this$07.refreshControls();
                        this$07.removeBubble();
                        return;
                    }
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("voiceEngine");
                    throw null;
                } else {
                    android.content.SharedPreferences prefs2 = this$07.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", 0);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(prefs2, "getSharedPreferences(...)");
                    java.lang.String accessToken2 = prefs2.getString("auth_token", "");
                    if (kotlin.text.StringsKt.isBlank(kotlin.text.StringsKt.trim(accessToken2 == null ? "" : accessToken2).toString())) {
                        this$07.showBubble("ابتدا در اپ وارد حساب شوید (لمس کنید)", true, 5000L);
                    } else if (this$07.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                        this$07.startLiveVoice();
                    } else {
                        int flags = com.galratro.app.FloatingPermissionActivity.NO_FLAGS;
                        android.content.Intent intent$iv$iv3 = new android.content.Intent(this$07, com.galratro.app.FloatingPermissionActivity.class);
                        intent$iv$iv3.putExtra("mode", "mic_for_voice");
                        intent$iv$iv3.addFlags(268500992);
                        this$07.startActivity(intent$iv$iv3);
                    }
                }
                return;
            }
        }
    }
}
