/*
 * Invalidates a view on every animation frame so custom drawing follows the animated values. Modes
 * 0 and 1 redraw a LiquidGlassDockLayout, and mode 2 redraws the parent of a DockHolder binding's
 * container.
 */
package R;

public final class InvalidateUpdateListener implements android.animation.ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    /**
     * Held as Object and cast according to mode, so mode and target type must match: mode 2 is set
     * only by the DockHolder constructor, and the other constructor must not be given 2.
     */
    public final java.lang.Object target;

    public InvalidateUpdateListener(compat.DockHolder target, android.view.View view) {
        this.mode = 2;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(android.animation.ValueAnimator it) {
        switch (this.mode) {
            case 0:
                java.lang.Object obj = this.target;
                int i = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
                ((com.galratro.app.LiquidGlassDockLayout) obj).invalidate();
                return;
            case 1:
                java.lang.Object obj2 = this.target;
                int i2 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
                ((com.galratro.app.LiquidGlassDockLayout) obj2).invalidate();
                return;
            default:
                ((android.view.View) ((support.DockBinding) ((compat.DockHolder) this.target).binding).container.getParent()).invalidate();
                return;
        }
    }

    public InvalidateUpdateListener(com.galratro.app.LiquidGlassDockLayout target, int i) {
        this.mode = i;
        this.target = target;
    }
}
