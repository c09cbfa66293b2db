/*
 * Stands in for AndroidX ActivityResultRegistry: request codes per key, the live callbacks of
 * started owners (e), and results waiting for a start (f_3 parsed, g raw ActivityResults).
 * The activity subclass says how a launch (b) is carried out.
 */
package androidx.activity;

import android.content.Intent;
import android.os.Bundle;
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

public abstract class l_2 {
    /** request code -> key */
    public final Map a = new HashMap();
    public final Map b_3 = new HashMap();
    /** key -> LifecycleObserverHolder */
    public final Map c = new HashMap();
    public final ArrayList d = new ArrayList();
    public final Map e = new HashMap();
    public final LinkedHashMap f_3 = new LinkedHashMap();
    public final Bundle g = new Bundle();

    public abstract void b(int requestCode, A.b_2 contract, Object input);

    /** Registers key with owner's lifecycle: its callback is live between ON_START and ON_STOP. */
    public final ContractActivityResultLauncher c(String key, LifecycleOwner owner, A.b_2 contract, ActivityResultHandler callback) {
        Lifecycle lifecycle = owner.getLifecycle();
        int requestCode;
        do {
            requestCode = (Integer) RequestCodeGenerator.INSTANCE.invoke();
        } while (a.containsKey(requestCode));
        a.put(requestCode, key);
        b_3.put(key, requestCode);
        LifecycleObserverHolder holder = (LifecycleObserverHolder) c.get(key);
        if (holder == null) {
            holder = new LifecycleObserverHolder(lifecycle);
        }
        LifecycleRegistrationObserver observer = new LifecycleRegistrationObserver(this, key, callback, contract);
        lifecycle.addObserver(observer);
        holder.observers.add(observer);
        c.put(key, holder);
        return new ContractActivityResultLauncher(this, key, contract);
    }

    /** A raw result: parsed for a live launched callback, else parked in g. False for a foreign code. */
    public final boolean a(int requestCode, int resultCode, Intent data) {
        String key = (String) a.get(requestCode);
        if (key == null) {
            return false;
        }
        ContractCallbackPair pair = (ContractCallbackPair) e.get(key);
        if (pair != null && d.remove(key)) {
            pair.callback.a(pair.contract.y(data, resultCode));
        } else {
            f_3.remove(key);
            g.putParcelable(key, new ActivityResult(data, resultCode));
        }
        return true;
    }

    /** A result known without launching: to the live callback, else parked in f_3. */
    public final void a(int requestCode, Object result) {
        String key = (String) a.get(requestCode);
        ContractCallbackPair pair = (ContractCallbackPair) e.get(key);
        if (pair != null) {
            if (d.remove(key)) {
                pair.callback.a(result);
            }
        } else {
            g.remove(key);
            f_3.put(key, result);
        }
    }

    public final void e(String key) {
        if (!d.contains(key)) {
            Object requestCode = b_3.remove(key);
            if (requestCode != null) {
                a.remove(requestCode);
            }
        }
        e.remove(key);
        f_3.remove(key);
        g.remove(key);
        LifecycleObserverHolder holder = (LifecycleObserverHolder) c.remove(key);
        if (holder != null) {
            for (Object observer : holder.observers) {
                holder.lifecycle.removeObserver((LifecycleObserver) observer);
            }
            holder.observers.clear();
        }
    }
}
