/*
 * Stands in for AndroidX WindowCompat.setDecorFitsSystemWindows(window, false): content is drawn
 * behind the system bars (the same window call on API 30 and 35).
 */
package compat;

public final class EdgeToEdgeHelper {
    public static void applyApi35(android.view.Window window) {
        applyApi30(window);
    }

    public static void applyApi30(android.view.Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
