/*
 * Keeps one lifecycle together with an initially empty list for observers added to it.
 */
package app.activityresult;

import androidx.lifecycle.t_2;

import java.util.ArrayList;

public final class LifecycleObserverHolder {
    public final t_2 lifecycle;
    public final ArrayList observers;

    public LifecycleObserverHolder(t_2 lifecycle) {
        a0.e_2.e(lifecycle, "lifecycle");
        this.lifecycle = lifecycle;
        this.observers = new ArrayList();
    }
}
