/*
 * Stands in for AndroidX ViewCompat's static view map, which MainActivity reads and never fills.
 */
package compat;

public final class WindowInsetsHelper {
    public static final java.util.WeakHashMap viewMap = new java.util.WeakHashMap();
}
