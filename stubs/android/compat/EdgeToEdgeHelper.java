// SKELETON
package compat;
public final class EdgeToEdgeHelper {
    public static void applyApi35(android.view.Window window) { throw new UnsupportedOperationException("SKELETON"); }
    public static void applyApi30(android.view.Window window) { throw new UnsupportedOperationException("SKELETON"); }
}
