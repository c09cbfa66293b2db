/*
 * Stands in for the AndroidX insets listener MainActivity builds with kind 5 (the only kind the app
 * uses): pads the view by the system bars so content drawn edge to edge stays clear of them.
 */
package compat;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class SystemBarsInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public SystemBarsInsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
