/*
 * Singleton whose a() returns a new random request code on each call.
 */
package app.activityresult;

public final class RequestCodeGenerator extends a0.f_2 implements Z.a_2 {
    public static final RequestCodeGenerator INSTANCE = new RequestCodeGenerator(0);

    public RequestCodeGenerator(int arity) {
        super(arity);
    }

    // Random request code from 65536 upwards, clear of the 16-bit range
    @Override
    public final Object a() {
        // A bound of 2147418112 plus 65536 gives 65536 up to 2147483647, so the sum never
        // overflows int.
        return Integer.valueOf(d0.e_2.b.a().nextInt(2147418112) + 65536);
    }
}
