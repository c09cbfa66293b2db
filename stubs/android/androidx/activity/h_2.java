/*
 * Stands in for ComponentActivity's API 33+ observer that, once the activity is created, routes
 * the window's OnBackInvokedDispatcher to the back dispatcher (z_2).
 */
package androidx.activity;

import androidx.lifecycle.*;

public final class h_2 implements LifecycleEventObserver {
    private final z_2 dispatcher;
    private final base.LifecycleHook activity;

    public h_2(z_2 dispatcher, base.LifecycleHook activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            dispatcher.c(activity.getOnBackInvokedDispatcher());
        }
    }
}
