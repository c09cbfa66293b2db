/*
 * Stands in for ComponentActivity's API 33+ observer that, once the activity is created, routes
 * the window's OnBackInvokedDispatcher to the back dispatcher.
 */
package androidx.activity;

import androidx.lifecycle.*;

public final class OnBackInvokedObserver implements LifecycleEventObserver {
    private final OnBackPressedDispatcher dispatcher;
    private final base.LifecycleHook activity;

    public OnBackInvokedObserver(OnBackPressedDispatcher dispatcher, base.LifecycleHook activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
        }
    }
}
