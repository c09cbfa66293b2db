/*
 * Keeps one lifecycle together with an initially empty list for observers added to it.
 */
package app.activityresult;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

public final class LifecycleObserverHolder {
    public final Lifecycle lifecycle;
    public final ArrayList observers;

    public LifecycleObserverHolder(Lifecycle lifecycle) {
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        this.lifecycle = lifecycle;
        this.observers = new ArrayList();
    }
}
