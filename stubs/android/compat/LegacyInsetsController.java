/*
 * Stands in for AndroidX WindowInsetsControllerCompat below API 26: the API 26 controller (the
 * navigation bar flag it clears is never set there).
 */
package compat;

public final class LegacyInsetsController extends Api26InsetsController {
    public LegacyInsetsController(android.view.Window window) {
        super(window);
    }
}
