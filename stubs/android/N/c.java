/*
 * Stand-in for AndroidX startup's StartupException: wraps whatever stopped an initializer.
 */
package N;

public final class c extends RuntimeException {
    public c(Throwable cause) {
        super(cause);
    }
}
