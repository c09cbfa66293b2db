/*
 * Singleton whose invoke() returns a new random request code on each call.
 */
package app.activityresult;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.random.Random;

public final class RequestCodeGenerator extends Lambda implements Function0 {
    public static final RequestCodeGenerator INSTANCE = new RequestCodeGenerator(0);

    public RequestCodeGenerator(int arity) {
        super(arity);
    }

    // Random request code from 65536 upwards, clear of the 16-bit range
    @Override
    public final Object invoke() {
        // A bound of 2147418112 plus 65536 gives 65536 up to 2147483647, so the sum never
        // overflows int.
        return Integer.valueOf(Random.Default.nextInt(2147418112) + 65536);
    }
}
