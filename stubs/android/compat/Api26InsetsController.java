/*
 * Stands in for AndroidX WindowInsetsControllerCompat below API 30: the bars are dark (#0B1020),
 * so the light status/navigation bar flags are cleared from the decor view.
 */
package compat;

import android.view.View;

public class Api26InsetsController extends common.IoUtils {
    private final View decor;

    public Api26InsetsController(android.view.Window window) {
        this.decor = window.getDecorView();
    }

    @Override
    public void configureBars() {
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void configureAppearance() {
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
