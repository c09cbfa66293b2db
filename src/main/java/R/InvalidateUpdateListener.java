/*
 * Invalidates a view on every animation frame so custom drawing follows the animated values. Modes
 * 0 and 1 redraw a LiquidGlassDockLayout, and mode 2 redraws the parent of a DockHolder binding's
 * container.
 */
package R;

import android.animation.ValueAnimator;
import android.view.View;

import com.galratro.app.LiquidGlassDockLayout;

import compat.DockHolder;

import kotlin.jvm.internal.Intrinsics;

import support.DockBinding;

public final class InvalidateUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    /**
     * Held as Object and cast according to mode, so mode and target type must match: mode 2 is set
     * only by the DockHolder constructor, and the other constructor must not be given 2.
     */
    public final Object target;

    public InvalidateUpdateListener(DockHolder target, View view) {
        this.mode = 2;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(it, "it");
                ((LiquidGlassDockLayout) this.target).invalidate();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(it, "it");
                ((LiquidGlassDockLayout) this.target).invalidate();
                return;
            default:
                ((View) ((DockBinding) ((DockHolder) this.target).binding).container.getParent()).invalidate();
                return;
        }
    }

    public InvalidateUpdateListener(LiquidGlassDockLayout target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
