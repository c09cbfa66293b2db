/*
 * Stand-in for AndroidX startup's StartupException: wraps whatever stopped an initializer.
 */
package androidx.startup;

public final class StartupException extends RuntimeException {
    public StartupException(Throwable cause) {
        super(cause);
    }
}
