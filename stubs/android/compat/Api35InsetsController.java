/*
 * Stands in for AndroidX WindowInsetsControllerCompat on API 35: the API 30 controller.
 */
package compat;

public final class Api35InsetsController extends Api30InsetsController {
    public Api35InsetsController(android.view.Window window) {
        super(window);
    }
}
