// SKELETON
package compat;
public final class Api30InsetsController extends common.IoUtils {
    public Api30InsetsController(android.view.Window window) { }
    public void configureBars() { throw new UnsupportedOperationException("SKELETON"); }
    public void configureAppearance() { throw new UnsupportedOperationException("SKELETON"); }
}
