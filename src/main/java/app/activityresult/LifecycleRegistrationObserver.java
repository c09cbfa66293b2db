/*
 * Reacts to lifecycle events for one result key of activity l_2. On ON_START it puts the
 * callback/contract pair into activity.e, then hands contract.a any value parked for the key in
 * f_3, then any ActivityResult saved under the key in bundle g, converted through callback.y.
 * ON_STOP removes the pair from e, and ON_DESTROY calls activity.e(key); other events do nothing.
 */
package app.activityresult;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.l_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import A.b_2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LifecycleRegistrationObserver implements LifecycleEventObserver {
    public final l_2 activity;
    public final b_2 callback;
    public final ActivityResultHandler contract;
    public final String key;

    public LifecycleRegistrationObserver(l_2 activity, String key, ActivityResultHandler contract, b_2 callback) {
        this.activity = activity;
        this.key = key;
        this.contract = contract;
        this.callback = callback;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        Object result;
        Intrinsics.checkNotNullParameter(this.activity, "this$0");
        String str = this.key;
        ActivityResultHandler contract = this.contract;
        b_2 callback = this.callback;
        l_2 activity = this.activity;
        Lifecycle.Event onStart = Lifecycle.Event.ON_START;
        Map map = activity.e;
        if (onStart == event) {
            // Map.put replaces any pair left from an earlier start, so each key has at most one
            // live pair.
            map.put(str, new ContractCallbackPair(callback, contract));
            LinkedHashMap linkedHashMap = activity.f_3;
            // The value is removed before contract.a runs, so a later ON_START cannot deliver it
            // twice.
            if (linkedHashMap.containsKey(str)) {
                Object obj = linkedHashMap.get(str);
                linkedHashMap.remove(str);
                contract.a(obj);
            }
            Bundle bundle = activity.g;
            ActivityResult pending = (ActivityResult) bundle.getParcelable(str);
            if (pending != null) {
                // The bundle entry is removed before delivery for the same reason; callback.y
                // builds the result from the stored Intent and result code.
                bundle.remove(str);
                result = callback.y(pending.data, pending.resultCode);
                contract.a(result);
                return;
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP == event) {
            map.remove(str);
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            activity.e(str);
        }
    }
}
