/*
 * End actions of two fades, picked by kind: 0 redraws the dock layout once its panel has opened,
 * and any other kind takes MainActivity's splash overlay out of the layout (GONE) after it faded.
 */
package R;

import android.view.View;

import com.galratro.app.LiquidGlassDockLayout;
import com.galratro.app.MainActivity;

public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public MultiTaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((LiquidGlassDockLayout) target).invalidate();
                return;
            default:
                ((MainActivity) target).splashOverlay.setVisibility(View.GONE);
                return;
        }
    }
}
