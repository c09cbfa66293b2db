/*
 * Stands in for AndroidX WindowInsetsControllerCompat on API 30+: the bars are dark (#0B1020),
 * so their light-icon appearance is turned off.
 */
package compat;

import android.view.WindowInsetsController;

public class Api30InsetsController extends common.IoUtils {
    private final android.view.Window window;

    public Api30InsetsController(android.view.Window window) {
        this.window = window;
    }

    @Override
    public void configureBars() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public void configureAppearance() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
