/*
 * Reacts to lifecycle events for one result key of a registry. On ON_START it puts the
 * contract/callback pair into registry.keyToCallback, then hands the callback any value parked for
 * the key in parsedPendingResults, then any ActivityResult saved under the key in the bundle
 * pendingResults, converted through contract.parseResult. ON_STOP removes the pair from
 * keyToCallback, and ON_DESTROY calls registry.unregister(key); other events do nothing.
 */
package app.activityresult;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LifecycleRegistrationObserver implements LifecycleEventObserver {
    public final ActivityResultRegistry registry;
    public final ActivityResultContract contract;
    public final ActivityResultHandler callback;
    public final String key;

    public LifecycleRegistrationObserver(ActivityResultRegistry registry, String key, ActivityResultHandler callback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        Intrinsics.checkNotNullParameter(registry, "this$0");
        Map map = registry.keyToCallback;
        if (Lifecycle.Event.ON_START == event) {
            // Map.put replaces any pair left from an earlier start, so each key has at most one
            // live pair.
            map.put(key, new ContractCallbackPair(contract, callback));
            LinkedHashMap parsedPendingResults = registry.parsedPendingResults;
            // The value is removed before the callback runs, so a later ON_START cannot deliver it
            // twice.
            if (parsedPendingResults.containsKey(key)) {
                Object obj = parsedPendingResults.get(key);
                parsedPendingResults.remove(key);
                callback.onActivityResult(obj);
            }
            Bundle bundle = registry.pendingResults;
            ActivityResult pending = bundle.getParcelable(key);
            if (pending != null) {
                // The bundle entry is removed before delivery for the same reason;
                // contract.parseResult builds the result from the stored Intent and result code.
                bundle.remove(key);
                callback.onActivityResult(contract.parseResult(pending.data, pending.resultCode));
                return;
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP == event) {
            map.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key);
        }
    }
}
