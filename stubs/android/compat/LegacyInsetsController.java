// SKELETON
package compat;
public final class LegacyInsetsController extends common.IoUtils {
    public LegacyInsetsController(android.view.Window window) { }
    public void configureBars() { throw new UnsupportedOperationException("SKELETON"); }
    public void configureAppearance() { throw new UnsupportedOperationException("SKELETON"); }
}
