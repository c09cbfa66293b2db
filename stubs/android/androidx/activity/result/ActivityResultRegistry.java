/*
 * Stands in for AndroidX ActivityResultRegistry: request codes per key, the live callbacks of
 * started owners (keyToCallback), and results waiting for a start (parsedPendingResults parsed,
 * pendingResults raw ActivityResults). The activity subclass says how a launch (onLaunch) is
 * carried out.
 */
package androidx.activity.result;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import app.activityresult.ActivityResult;
import app.activityresult.ActivityResultHandler;
import app.activityresult.ContractActivityResultLauncher;
import app.activityresult.ContractCallbackPair;
import app.activityresult.LifecycleObserverHolder;
import app.activityresult.LifecycleRegistrationObserver;
import app.activityresult.RequestCodeGenerator;
import java.util.*;

public abstract class ActivityResultRegistry {
    public final Map rcToKey = new HashMap();
    public final Map keyToRc = new HashMap();
    /** key -> LifecycleObserverHolder */
    public final Map keyToLifecycleContainers = new HashMap();
    public final ArrayList launchedKeys = new ArrayList();
    public final Map keyToCallback = new HashMap();
    public final LinkedHashMap parsedPendingResults = new LinkedHashMap();
    public final Bundle pendingResults = new Bundle();

    public abstract void onLaunch(int requestCode, ActivityResultContract contract, Object input);

    /** Registers key with owner's lifecycle: its callback is live between ON_START and ON_STOP. */
    public final ContractActivityResultLauncher register(String key, LifecycleOwner owner, ActivityResultContract contract, ActivityResultHandler callback) {
        // Unlike AndroidX, which throws IllegalStateException when the owner is already STARTED,
        // this stub registers at any lifecycle state.
        Lifecycle lifecycle = owner.getLifecycle();
        int requestCode;
        // AndroidX keeps the request code a key already has; this stub draws a new one on every
        // register and leaves the old code mapped too.
        do {
            requestCode = (Integer) RequestCodeGenerator.INSTANCE.invoke();
        } while (rcToKey.containsKey(requestCode));
        rcToKey.put(requestCode, key);
        keyToRc.put(key, requestCode);
        LifecycleObserverHolder holder = (LifecycleObserverHolder) keyToLifecycleContainers.get(key);
        if (holder == null) {
            holder = new LifecycleObserverHolder(lifecycle);
        }
        LifecycleRegistrationObserver observer = new LifecycleRegistrationObserver(this, key, callback, contract);
        lifecycle.addObserver(observer);
        holder.observers.add(observer);
        keyToLifecycleContainers.put(key, holder);
        return new ContractActivityResultLauncher(this, key, contract);
    }

    /**
     * A raw result: parsed for a live launched callback, else parked in pendingResults. False for a
     * foreign code.
     */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = (String) rcToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        ContractCallbackPair pair = (ContractCallbackPair) keyToCallback.get(key);
        if (pair != null && launchedKeys.remove(key)) {
            pair.callback.onActivityResult(pair.contract.parseResult(data, resultCode));
        } else {
            parsedPendingResults.remove(key);
            pendingResults.putParcelable(key, new ActivityResult(data, resultCode));
        }
        return true;
    }

    /** A result known without launching: to the live callback, else parked in parsedPendingResults. */
    public final void dispatchResult(int requestCode, Object result) {
        // AndroidX returns at once for an unknown code; here the result is parked in
        // parsedPendingResults under a null key.
        String key = (String) rcToKey.get(requestCode);
        ContractCallbackPair pair = (ContractCallbackPair) keyToCallback.get(key);
        if (pair != null) {
            if (launchedKeys.remove(key)) {
                pair.callback.onActivityResult(result);
            }
        } else {
            pendingResults.remove(key);
            parsedPendingResults.put(key, result);
        }
    }

    public final void unregister(String key) {
        if (!launchedKeys.contains(key)) {
            Object requestCode = keyToRc.remove(key);
            if (requestCode != null) {
                rcToKey.remove(requestCode);
            }
        }
        keyToCallback.remove(key);
        parsedPendingResults.remove(key);
        pendingResults.remove(key);
        LifecycleObserverHolder holder = (LifecycleObserverHolder) keyToLifecycleContainers.remove(key);
        if (holder != null) {
            for (Object observer : holder.observers) {
                holder.lifecycle.removeObserver((LifecycleObserver) observer);
            }
            holder.observers.clear();
        }
    }
}
