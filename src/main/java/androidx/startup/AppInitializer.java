/*
 * Loads the classes named as keys of a metadata bundle whose value matches a string resource and
 * that implement Initializer, then runs each once, running its dependencies first. One shared
 * instance is built on first use with double-checked locking. discoverAndInitialize(Bundle) adds the
 * matching classes to the shared set discovered and calls doInitialize(Class, HashSet) for each one.
 * That call creates the class, resolves every dependency from its list recursively, and caches the
 * result in the map initialized. A set of the classes
 * still in progress catches dependency cycles.
 */
package androidx.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.galratro.app.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Creates the initializers whose class names are listed in a metadata bundle,
 * running the dependencies of each one first.
 */
public final class AppInitializer {

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance(Context) sees a fully
     * built instance.
     */
    public static volatile AppInitializer instance;
    public static final Object LOCK = new Object();

    public final Context context;
    /**
     * Discovered initializer classes; never cleared, so repeated discoverAndInitialize(Bundle) calls only add to it.
     */
    public final HashSet discovered;
    /**
     * Cache from initializer class to the value its create(Context) returned; a class found here is
     * never created again.
     */
    public final HashMap initialized;

    public AppInitializer(Context context) {
        // Holds the application context, so the long-lived instance does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverAndInitialize(Bundle bundle) {
        // Read before the null check, so the resource lookup runs even when there is no bundle.
        String startupValue = context.getString(R.string.androidx_startup);
        if (bundle == null) {
            return;
        }
        try {
            HashSet initializing = new HashSet<>();
            for (String key : bundle.keySet()) {
                // getString with a null default returns null for non-string values, so those keys
                // never match.
                if (startupValue.equals(bundle.getString(key, null))) {
                    Class<?> candidate = Class.forName(key);
                    if (Initializer.class.isAssignableFrom(candidate)) {
                        discovered.add(candidate);
                    }
                }
            }
            for (Object klass : discovered) {
                doInitialize((Class) klass, initializing);
            }
        } catch (ClassNotFoundException e) {
            // A listed class that cannot be loaded aborts the whole pass, wrapped in StartupException.
            throw new StartupException(e);
        }
    }

    public final Object doInitialize(Class klass, HashSet initializing) {
        boolean tracing = Trace.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(klass.getSimpleName());
            }
            // Example: A depends on B and B depends on A; A is added, then B, then B asks for A,
            // which is still in the set, so this throws.
            if (initializing.contains(klass)) {
                throw new IllegalStateException("Cannot initialize " + klass.getName() + ". Cycle detected.");
            }
            Object result;
            if (!initialized.containsKey(klass)) {
                initializing.add(klass);
                try {
                    Initializer initializer = (Initializer) klass.getDeclaredConstructor().newInstance();

                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Object dependency : dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                doInitialize((Class) dependency, initializing);
                            }
                        }
                    }
                    result = initializer.create(context);
                    // The class leaves the in-progress set only on success; any failure, including
                    // a cycle found deeper down, is wrapped in StartupException by the catch
                    // below.
                    initializing.remove(klass);
                    initialized.put(klass, result);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                result = initialized.get(klass);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
