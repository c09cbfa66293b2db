// SKELETON
package compat;
public final class WindowInsetsHelper {
    public static final java.util.WeakHashMap viewMap = new java.util.WeakHashMap();
}
