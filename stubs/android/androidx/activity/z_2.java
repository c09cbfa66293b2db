// SKELETON
package androidx.activity;
public final class z_2 {
    public final void a(androidx.lifecycle.LifecycleOwner owner, OnBackPressedCallback callback) { throw new UnsupportedOperationException("SKELETON"); }
}
