// SKELETON
package compat;
public final class Api26InsetsController extends common.IoUtils {
    public Api26InsetsController(android.view.Window window) { }
    public void configureBars() { throw new UnsupportedOperationException("SKELETON"); }
    public void configureAppearance() { throw new UnsupportedOperationException("SKELETON"); }
}
