/*
 * Stand-in for AndroidX startup's Initializer: a component that AppInitializer creates once at start-up,
 * after the initializers it depends on.
 */
package androidx.startup;

import android.content.Context;

import java.util.List;

public interface Initializer {
    /** The initializer classes that must run first. */
    List dependencies();

    /** Creates the component and returns it; AppInitializer keeps the value. */
    Object create(Context context);
}
