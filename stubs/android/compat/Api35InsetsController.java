// SKELETON
package compat;
public final class Api35InsetsController extends common.IoUtils {
    public Api35InsetsController(android.view.Window window) { }
    public void configureBars() { throw new UnsupportedOperationException("SKELETON"); }
    public void configureAppearance() { throw new UnsupportedOperationException("SKELETON"); }
}
