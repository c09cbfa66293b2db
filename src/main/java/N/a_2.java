/*
 * Loads the classes named as keys of a metadata bundle whose value matches a string resource and
 * that extend b_2, then runs each once, running its dependencies first. One shared instance is
 * built on first use with double-checked locking. a(Bundle) adds the matching classes to the
 * shared set b and calls b(Class, HashSet) for each one. That call creates the class, resolves
 * every dependency from its list recursively, and caches the result in map a. A set of the classes
 * still in progress catches dependency cycles.
 */
package N;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Creates the initializers whose class names are listed in a metadata bundle,
 * running the dependencies of each one first.
 */
public final class a_2 {

    /**
     * Volatile so that a thread taking the unlocked fast path in c(Context) sees a fully built
     * instance.
     */
    public static volatile a_2 d;
    public static final Object e = new Object();

    public final Context c;
    /**
     * Discovered initializer classes; never cleared, so repeated a(Bundle) calls only add to it.
     */
    public final HashSet b;
    /**
     * Cache from initializer class to the value its b(Context) returned; a class found here is
     * never created again.
     */
    public final HashMap a;

    public a_2(Context context) {
        // Holds the application context, so the long-lived instance does not keep an activity
        // alive.
        this.c = context.getApplicationContext();
        this.b = new HashSet<>();
        this.a = new HashMap<>();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static a_2 c(Context context) {
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    d = new a_2(context);
                }
            }
        }
        return d;
    }

    public final void a(Bundle bundle) {
        // Read before the null check, so the resource lookup runs even when there is no bundle.
        String startupValue = c.getString(2131558427);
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
                    if (b_2.class.isAssignableFrom(candidate)) {
                        b.add(candidate);
                    }
                }
            }
            for (Object klass : b) {
                b((Class) klass, initializing);
            }
        } catch (ClassNotFoundException e) {
            // A listed class that cannot be loaded aborts the whole pass, wrapped in c.
            throw new c(e);
        }
    }

    public final Object b(Class klass, HashSet initializing) {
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
            if (!a.containsKey(klass)) {
                initializing.add(klass);
                try {
                    b_2 initializer = (b_2) klass.getDeclaredConstructor().newInstance();

                    List dependencies = initializer.a();
                    if (!dependencies.isEmpty()) {
                        for (Object dependency : dependencies) {
                            if (!a.containsKey(dependency)) {
                                b((Class) dependency, initializing);
                            }
                        }
                    }
                    result = initializer.b(c);
                    // The class leaves the in-progress set only on success; any failure, including
                    // a cycle found deeper down, is wrapped in c by the catch below.
                    initializing.remove(klass);
                    a.put(klass, result);
                } catch (Throwable e) {
                    throw new c(e);
                }
            } else {
                result = a.get(klass);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
