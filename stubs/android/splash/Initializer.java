/*
 * Stands in for AndroidX SplashScreen on API 31+: the same post-splash theme switch as DockHolder.
 */
package splash;

public final class Initializer extends compat.DockHolder {
    public Initializer(android.app.Activity activity) {
        super(0, activity);
    }
}
