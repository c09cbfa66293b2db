/*
 * Stand-in for AndroidX startup's Initializer: a component that N.a_2 creates once at start-up,
 * after the initializers it depends on.
 */
package N;

import android.content.Context;

import java.util.List;

public interface b_2 {
    /** The initializer classes that must run first. */
    List a();

    /** Creates the component and returns it; N.a_2 keeps the value. */
    Object b(Context context);
}
