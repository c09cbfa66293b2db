// SKELETON
package androidx.activity;
import androidx.lifecycle.*;
public final class h_2 implements LifecycleEventObserver {
    public h_2(z_2 dispatcher, base.LifecycleHook activity) { }
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) { throw new UnsupportedOperationException("SKELETON"); }
}
